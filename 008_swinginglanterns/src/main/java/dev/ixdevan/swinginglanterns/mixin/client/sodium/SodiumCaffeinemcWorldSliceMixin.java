/*
 * Makes the caffeinemc Sodium WorldSlice report air in place of vertical chains the chain helper
 * says to hide, for both getBlockState overloads. Each hook runs at RETURN, inspects the state the
 * slice produced and replaces it only when it is a vertical chain and shouldHideChain agrees, so
 * every other state passes through unchanged. The slice itself is cast to BlockGetter and handed
 * to the helper as the world to query.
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
@Mixin(targets = "net/caffeinemc/mods/sodium/client/world/WorldSlice", remap = false)
public class SodiumCaffeinemcWorldSliceMixin {
    @Inject(
            target = @Desc(value = "getBlockState", args = {BlockPos.class}, ret = BlockState.class),
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private void swinginglanterns$hideChain(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        var state = cir.getReturnValue();

        if (LanternChainHelper.isVerticalChain(state) &&
                ClientLanternChainHelper.shouldHideChain((BlockGetter)this, pos, state)) {
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * The int overload passes x, y and z straight to a matching helper overload, so no BlockPos is
     * built.
     */
    @Inject(
            target = @Desc(value = "getBlockState", args = { int.class, int.class, int.class }, ret = BlockState.class),
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private void swinginglanterns$hideChainXYZ(int x, int y, int z, CallbackInfoReturnable<BlockState> cir) {
        var state = cir.getReturnValue();

        if (LanternChainHelper.isVerticalChain(state) &&
                ClientLanternChainHelper.shouldHideChain((BlockGetter)this, x, y, z, state)) {
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
        }
    }
}
