/*
 * Block entity for swinging lanterns that reports whether its block state is hanging and supplies
 * a fixed per-position swing phase. The phase is computed once in the constructor from a hash of
 * the coordinates, so the same position always yields the same offset.
 */
package dev.ixdevan.swinginglanterns.blockentity;

import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SwingingLanternBlockEntity extends BlockEntity {
	private final float phaseOffset;

	public SwingingLanternBlockEntity(BlockPos pos, BlockState state) {
		super(SwingingLanternBlockEntityTypes.LANTERN, pos, state);
		this.phaseOffset = computePhaseOffset(pos);
	}

	public boolean isHanging() {
		BlockState state = this.getBlockState();
		// Block states without the HANGING property count as not hanging.
		return state.getOptionalValue(LanternBlock.HANGING).orElse(false);
	}

	public float getPhaseOffset() {
		return this.phaseOffset;
	}

	// Deterministic per-position phase in [0, 2π] so neighbouring lanterns swing out of sync
	private static float computePhaseOffset(BlockPos pos) {
		long value = coordinateHash(pos.getX(), pos.getY(), pos.getZ());
		value ^= value >> 16;
		// Masking keeps the low 10 bits, which are always in 0..1023 even for a negative hash, so
		// dividing by 1023 gives 1024 steps from 0 to 1 inclusive. For example, 512 gives about
		// 0.5 and a phase near π.
		float normalized = (value & 1023L) / 1023.0F;
		return normalized * (float) (Math.PI * 2.0);
	}

	private static long coordinateHash(int x, int y, int z) {
		// Multiplication binds tighter than XOR here, and long products wrap on overflow without
		// error, which only mixes the bits further.
		long value = (long) x * 3129871L ^ (long) z * 116129781L ^ (long) y;
		value = value * value * 42317861L + value * 11L;
		return value >> 16;
	}

}
