/*
 * Turns hidden vertical chains into air in the WorldSlice of the me/jellysquid Sodium package,
 * covering three lookup entry points: the method named method_8320 and the BlockPos and int
 * overloads of getBlockState. Each hook runs at RETURN, keeps every state that is not a vertical
 * chain, and otherwise asks the chain helper with the slice cast to BlockGetter as the world. A
 * cast that fails at runtime would throw ClassCastException, so the target must implement
 * BlockGetter.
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
@Mixin(
    targets = "me/jellysquid/mods/sodium/client/world/WorldSlice",
    remap = false
)
public class SodiumWorldSliceMixin {
    /**
     * method_8320 is matched by that literal name because remapping is off; its handler does the
     * same check as the BlockPos getBlockState hook.
     */
    @Inject(method = "method_8320", at = @At("RETURN"), cancellable = true, remap = false)
    private void swinginglanterns$hideChainLegacy(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        var state = cir.getReturnValue();

        if (LanternChainHelper.isVerticalChain(state) &&
                ClientLanternChainHelper.shouldHideChain((BlockGetter)this, pos, state)) {
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Replacing the return value with air's default state makes callers of this lookup see an
     * empty block at that position.
     */
    @Inject(
            target = @Desc(value = "getBlockState", args = { BlockPos.class }, ret = BlockState.class),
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
     * The int overload hands its coordinates to a helper overload that takes x, y and z directly,
     * without creating a BlockPos.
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
