/*
 * Makes Sodium's WorldSlice report certain chains as air to anything that reads block states
 * through it, for both the BlockPos lookup and the x, y, z lookup. Each hook lets the original
 * lookup run. It then swaps a vertical-chain result for the default air state when
 * ClientLanternChainHelper says to hide it, passing the slice itself as the block getter.
 */
package dev.ixdevan.swinginglanterns.mixin.client.sodium;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.WorldSlice", remap = false)
public class SodiumCaffeinemcWorldSliceMixin {

    // Hidden chains are reported as air
    @Inject(method = "method_8320", at = @At("RETURN"), cancellable = true, remap = false)
    private void swinginglanterns$hideChain(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        // Casting this to BlockGetter works only if the target class implements it; otherwise a
        // ClassCastException is thrown at runtime.
        if (LanternChainHelper.isVerticalChain(state)
                && ClientLanternChainHelper.shouldHideChain((BlockGetter) this, pos, state)) {
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
        }
    }

    @Inject(target = @Desc(value = "getBlockState", args = {int.class, int.class, int.class}, ret = BlockState.class), at = @At("RETURN"), cancellable = true, remap = false)
    private void swinginglanterns$hideChain(int x, int y, int z, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        if (LanternChainHelper.isVerticalChain(state)
                && ClientLanternChainHelper.shouldHideChain((BlockGetter) this, x, y, z, state)) {
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
        }
    }
}
