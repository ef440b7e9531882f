/*
 * Applies the same air substitution for chains as the caffeinemc slice mixin, aimed at the older
 * me/jellysquid WorldSlice package. Three return hooks cover getBlockState by its intermediary
 * name, by its plain name, and the int-coordinate overload. Each passes the slice, position and
 * returned state to ClientLanternChainHelper.shouldHideChain and returns the default air state on
 * true. @Pseudo lets the mixin load when that class does not exist.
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
@Mixin(targets = "me/jellysquid/mods/sodium/client/world/WorldSlice", remap = false)
public class SodiumWorldSliceMixin {

    // Reports chains that should be hidden as air in the Sodium world slice.

    // getBlockState(BlockPos) under its intermediary name
    @Inject(method = "method_8320", at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$hideChainLegacy(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        // The double cast lets the handler treat the target instance as a BlockGetter, since the
        // mixin class alone does not implement it.
        if (ClientLanternChainHelper.shouldHideChain((BlockGetter) (Object) this, pos, state)) {
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
        }
    }

    @Inject(method = "getBlockState", at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$hideChain(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        if (ClientLanternChainHelper.shouldHideChain((BlockGetter) (Object) this, pos, state)) {
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
        }
    }

    @Inject(method = "getBlockState", at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$hideChainXYZ(int x, int y, int z, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        // The coordinates are wrapped in a new BlockPos so all three hooks call the helper the
        // same way.
        if (ClientLanternChainHelper.shouldHideChain((BlockGetter) (Object) this, new BlockPos(x, y, z), state)) {
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
        }
    }
}
