/*
 * Hides lantern chains in Sodium's world slice under its older package name, at three entry
 * points: the method named method_8320 and the two getBlockState overloads. Each hook reads the
 * returned state and checks that it is a vertical chain. It then asks the helper with this slice
 * as the BlockGetter and, on a match, returns the hidden chain terrain state. None of the three
 * sets require.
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

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.world.WorldSlice", remap = false)
public class SodiumWorldSliceMixin {

    /**
     * With remap = false the name is used exactly as written, so this only matches a target method
     * carrying that literal name.
     */
    @Inject(method = "method_8320", at = @At("RETURN"), cancellable = true, remap = false)
    private void swinginglanterns$hideChainLegacy(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        // The chain test comes first so the helper only runs for vertical chains.
        if (LanternChainHelper.isVerticalChain(state)
                && ClientLanternChainHelper.shouldHideChain((BlockGetter) this, pos, state)) {
            cir.setReturnValue(ClientLanternChainHelper.hiddenChainTerrainState(state));
        }
    }

    /**
     * Selected by descriptor, so only the getBlockState overload taking a BlockPos is hooked here.
     */
    @Inject(
        target = @Desc(value = "getBlockState", args = BlockPos.class, ret = BlockState.class),
        at = @At("RETURN"),
        cancellable = true,
        remap = false
    )
    private void swinginglanterns$hideChain(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        // Same guard and replacement as the other hooks, so all entry points agree on which chains
        // are hidden.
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
        // Coordinates are passed straight to the helper's int overload rather than wrapped in a
        // BlockPos.
        if (LanternChainHelper.isVerticalChain(state)
                && ClientLanternChainHelper.shouldHideChain((BlockGetter) this, x, y, z, state)) {
            cir.setReturnValue(ClientLanternChainHelper.hiddenChainTerrainState(state));
        }
    }
}
