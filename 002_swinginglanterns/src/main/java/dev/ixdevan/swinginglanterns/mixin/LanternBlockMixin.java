package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Attaches lantern block entities to hanging vanilla lanterns.
 * - Creates SwingingLanternBlockEntity for hanging lanterns only.
 * - Registers no ticker for this BE.
 * - Stand lanterns remain unchanged.
 */
@Mixin(LanternBlock.class)
public abstract class LanternBlockMixin extends Block implements EntityBlock {

	/**
	 * Exists only so the class compiles as a Block subclass.
	 */
	protected LanternBlockMixin(BlockBehaviour.Properties settings) {
		super(settings);
	}

	/** Creates a block entity only for hanging vanilla lanterns. */
	@Override
	public BlockEntity newBlockEntity(
			BlockPos pos,
			BlockState state
	) {
		// Standing lanterns get no block entity, matching hasBlockEntity reporting false for them.
		if (!(state.hasProperty(LanternBlock.HANGING) && state.getValue(LanternBlock.HANGING))) return null;

		// Also defers to isValid, so a FORCE_DISABLE override suppresses the entity for a hanging
		// lantern.
		if (
				!SwingingLanternBlockEntityTypes.LANTERN.isValid(
						state
				)
		) return null;

		return new SwingingLanternBlockEntity(pos, state);
	}

	/** Keeps the default block render shape. */
	@Override
	protected RenderShape getRenderShape(
			BlockState state
	) {
		return super.getRenderShape(
				state
		);
	}

	/** No ticker is registered for lantern block entities. */
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
			Level world,
			BlockState state,
			BlockEntityType<T> type
	) {
		// With a null ticker, the world never gives these block entities per-tick updates.
		return null;
	}
}
