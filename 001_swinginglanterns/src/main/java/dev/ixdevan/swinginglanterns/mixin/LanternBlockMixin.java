/*
 * Makes the vanilla lantern block act as a block entity holder so that hanging lanterns can carry
 * a SwingingLanternBlockEntity. Entity creation depends on the creation guard, the hanging
 * property and the lantern block entity type's isValid check, which BlockEntityTypeMixin extends.
 * Lanterns that should be fully hidden get an invisible render shape, and no ticker is ever
 * supplied.
 */
package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;
import dev.ixdevan.swinginglanterns.util.LanternBlockEntityCreationGuard;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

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

@Mixin(LanternBlock.class)
public abstract class LanternBlockMixin extends Block implements EntityBlock {

    /**
     * Block has no no-argument constructor, so the mixin must declare one that forwards the
     * properties for the class to compile.
     */
    protected LanternBlockMixin(BlockBehaviour.Properties settings) {
        super(settings);
    }

    /**
     * Returns a SwingingLanternBlockEntity for hanging lanterns that the lantern
     * BlockEntityType accepts, unless creation is currently guarded.
     */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The guard is checked before the state, so no entity is made for any state while it
        // reports creation in progress.
        if (LanternBlockEntityCreationGuard.isCreating()) return null;
        // hasProperty comes first because getValue fails on states that lack the HANGING property.
        if (state.hasProperty(LanternBlock.HANGING) && state.getValue(LanternBlock.HANGING)) {
            // isValid goes through BlockEntityTypeMixin, so a FORCE_DISABLE override rejects even
            // a hanging vanilla lantern here and yields no entity.
            if (!SwingingLanternBlockEntityTypes.LANTERN.isValid(state)) return null;
            return new SwingingLanternBlockEntity(pos, state);
        }
        return null;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        if (LanternChainHelper.shouldHideStaticLanternEntirely(state)) return RenderShape.INVISIBLE;
        return super.getRenderShape(state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // A null ticker means the block itself schedules no per-tick work for these entities.
        return null;
    }
}
