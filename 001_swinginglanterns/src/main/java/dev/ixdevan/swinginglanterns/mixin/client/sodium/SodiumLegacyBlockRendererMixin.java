/*
 * Hooks renderModel in the block renderer of the me/jellysquid Sodium package: at the start of
 * each call it either skips the block outright or swaps the model that will be drawn. @Pseudo lets
 * the mixin load when that class is absent. The skip uses only the cached chain check, which needs
 * nothing but the position and state.
 */
package dev.ixdevan.swinginglanterns.mixin.client.sodium;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
    targets = "me/jellysquid/mods/sodium/client/render/chunk/compile/pipeline/BlockRenderer",
    remap = false
)
public class SodiumLegacyBlockRendererMixin {
    /**
     * Cancelling at HEAD means no part of this block's model is drawn by the renderer.
     */
    @Inject(
        method = "renderModel",
        at = @At("HEAD"),
        cancellable = true
    )
    private void swinginglanterns$skipStaticAndChain(
        BlockStateModel model,
        BlockState state,
        BlockPos pos,
        BlockPos origin,
        CallbackInfo ci
    ) {
        if (ClientLanternChainHelper.shouldHideChainCached(pos, state)) {
            ci.cancel();
        }
    }

    /**
     * argsOnly with ordinal 0 selects the first BlockStateModel parameter, and the returned value
     * replaces it before the method body reads it; the handler also receives the other arguments
     * but consults only the state. When the state does not qualify, the original model passes
     * through unchanged.
     */
    @ModifyVariable(
        method = "renderModel",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private BlockStateModel swinginglanterns$renderStaticLanternMicroscopically(
        BlockStateModel original,
        BlockStateModel model,
        BlockState state,
        BlockPos pos,
        BlockPos origin
    ) {
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(state)) {
            return original;
        }

        return ClientLanternRenderHelper.wrapMicroscopic(original);
    }
}
