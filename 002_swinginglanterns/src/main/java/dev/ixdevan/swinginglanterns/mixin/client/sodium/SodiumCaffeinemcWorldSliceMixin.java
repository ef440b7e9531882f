/*
 * Both getBlockState overloads of the caffeinemc WorldSlice are hooked at return. Each passes the
 * slice itself, the position and the looked-up state to ClientLanternChainHelper.shouldHideChain
 * and swaps in the default air state on true, so a reader using either overload sees the same
 * answer.
 */
package dev.ixdevan.swinginglanterns.mixin.client.sodium;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/world/WorldSlice", remap = false)
public class SodiumCaffeinemcWorldSliceMixin {

    // Reports chains that should be hidden as air in the Sodium world slice.

    @Inject(method = "getBlockState", at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$hideChain(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        // The cast through Object is needed because the mixin class itself does not implement
        // BlockGetter; at runtime this is the slice instance.
        if (ClientLanternChainHelper.shouldHideChain((BlockGetter) (Object) this, pos, state)) {
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
        }
    }

    @Inject(method = "getBlockState", at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$hideChainXYZ(int x, int y, int z, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        // A BlockPos is built from the coordinates so the helper takes one position form for both
        // overloads.
        if (ClientLanternChainHelper.shouldHideChain((BlockGetter) (Object) this, new BlockPos(x, y, z), state)) {
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
        }
    }
}
