package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.util.ClientFreeChains;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands every block change of the client level, with its old and new state, to the free chains
 * and wall lanterns, so a chain or lantern placed or broken after the chunk loaded is taken or
 * released.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelBlockChangedMixin {

    /**
     * TAIL runs after the level renderer has been told of the change.
     */
    @Inject(method = "sendBlockUpdated(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;I)V",
            at = @At("TAIL"))
    private void swinginglanterns$onBlockChanged(BlockPos pos, BlockState oldState, BlockState newState, int flags,
                                                 CallbackInfo ci) {
        ClientFreeChains.onBlockChanged((ClientLevel) (Object) this, pos, oldState, newState);
    }
}
