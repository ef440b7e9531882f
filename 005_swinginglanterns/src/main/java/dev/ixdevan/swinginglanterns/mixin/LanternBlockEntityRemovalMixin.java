/*
 * Runs on the server after a block state is replaced. It removes the swinging lantern block entity
 * at that position unless the new state can still own it.
 */
package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Removes a leftover {@link SwingingLanternBlockEntity} on the server when a
 * block state is replaced by one that may not own it.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class LanternBlockEntityRemovalMixin {

    @Inject(
            method = "onStateReplaced(Lnet/minecraft/world/World;Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/block/BlockState;Z)V",
            at = @At("TAIL")
    )
    private void swinginglanterns$removeOrphanedLanternBlockEntity(
            Level world,
            BlockPos pos,
            BlockState newState,
            boolean moved,
            CallbackInfo ci
    ) {
        if (world.isClientSide()) {
            return;
        }

        BlockState oldState = (BlockState) (Object) this;
        // Each early return leaves vanilla handling in place: either there is no entity to clean
        // up, or the same block keeps a state that has a block entity.
        if (!oldState.hasBlockEntity()) {
            return;
        }

        if (oldState.is(newState.getBlock()) && newState.hasBlockEntity()) {
            return;
        }

        // CHECK fetches an existing block entity without creating one.
        BlockEntity blockEntity = world.getChunkAt(pos).getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
        if (!(blockEntity instanceof SwingingLanternBlockEntity)) {
            return;
        }

        // Example: a hanging vanilla lantern replaced by its standing state gets past the
        // same-block check, because the new state has no block entity. This test then fails, and
        // the entity is removed.
        if (newState.hasBlockEntity()
                && LanternChainHelper.isSupportedHangingLantern(newState)
                && LanternChainHelper.mayOwnBlockEntity(newState)) {
            return;
        }

        world.removeBlockEntity(pos);
    }
}
