/*
 * Renders swinging lanterns with the shared renderer, widening the render bounding box so a
 * lantern hanging from a chain and swinging stays visible. For example, two chain links give a
 * swing of 0.5 + 0.25 × 2 = 1.0. The unit cube is grown up by 3, which gives y from 0 to 4, and is
 * then inflated to x from −1 to 2 and y from −0.5 to 4.5.
 */
package dev.ixdevan.swinginglanterns.neoforge.client;

import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns;
import dev.ixdevan.swinginglanterns.client.render.SwingingLanternRenderer;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public class NeoForgeSwingingLanternRenderer extends SwingingLanternRenderer {
	public NeoForgeSwingingLanternRenderer(BlockEntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public AABB getRenderBoundingBox(BlockEntity blockEntity) {
		int chainCount = chainCount(blockEntity);
		double horizontalSwing = 0.5D + 0.25D * chainCount;
		return new AABB(blockEntity.getBlockPos())
				.expandTowards(0.0D, chainCount + 1.0D, 0.0D)
				.inflate(horizontalSwing, 0.5D, horizontalSwing);
	}

	/**
	 * A lantern block entity supplies its own render chain count, and Aurora-driven states count
	 * as zero. Anything else counts the chain blocks above it in the world, or zero when the
	 * entity has no level yet.
	 */
	private static int chainCount(BlockEntity blockEntity) {
		if (blockEntity instanceof SwingingLanternBlockEntity lantern) {
			return lantern.getRenderChainCount();
		}
		if (AuroraWallLanterns.isDriven(blockEntity.getBlockState())) {
			return 0;
		}
		Level level = blockEntity.getLevel();
		return level == null ? 0 : LanternChainHelper.countChainAbove(level, blockEntity.getBlockPos());
	}
}
