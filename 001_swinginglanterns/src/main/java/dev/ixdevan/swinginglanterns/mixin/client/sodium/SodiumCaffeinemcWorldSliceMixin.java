/*
 * Hides lantern chains at the return of both getBlockState overloads on this Sodium slice, the
 * BlockPos form and the x, y, z form, so callers get the same answer whichever they use. Each hook
 * first checks that the returned state is a vertical chain and only then asks the helper, passing
 * this slice as the BlockGetter; on a match the returned state is replaced.
 */
package dev.ixdevan.swinginglanterns.mixin.client.sodium;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides vertical chains that belong to a lantern from Sodium's chunk builder: the state returned
 * by {@code WorldSlice.getBlockState} is swapped for the hidden chain terrain state.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.WorldSlice", remap = false)
public class SodiumCaffeinemcWorldSliceMixin {

    @Inject(
        target = @Desc(value = "getBlockState", args = BlockPos.class, ret = BlockState.class),
        at = @At("RETURN"),
        cancellable = true,
        remap = false
    )
    private void swinginglanterns$hideChain(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        // The vertical-chain test guards the helper call so the level lookup only runs for chains;
        // the cast assumes the slice is a BlockGetter at runtime.
        if (LanternChainHelper.isVerticalChain(state)
                && ClientLanternChainHelper.shouldHideChain((BlockGetter) this, pos, state)) {
            cir.setReturnValue(ClientLanternChainHelper.hiddenChainTerrainState(state));
        }
    }

    @Inject(
        target = @Desc(value = "getBlockState", args = {int.class, int.class, int.class}, ret = BlockState.class),
        at = @At("RETURN"),
        cancellable = true,
        remap = false
    )
    private void swinginglanterns$hideChainXYZ(int x, int y, int z, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        // Raw coordinates go to the helper's int overload, so no BlockPos is built here.
        if (LanternChainHelper.isVerticalChain(state)
                && ClientLanternChainHelper.shouldHideChain((BlockGetter) this, x, y, z, state)) {
            cir.setReturnValue(ClientLanternChainHelper.hiddenChainTerrainState(state));
        }
    }
}
