/*
 * Intervenes at the start of Sodium's BlockRenderer.renderModel in two ways. A cancel skips the
 * whole block when ClientLanternChainHelper.shouldHideChainCached returns true. A rewrite of the
 * model argument wraps it with ClientLanternRenderHelper.wrapMicroscopic when the state passes
 * shouldRenderStaticLanternMicroscopically.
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
@Mixin(targets = "net/caffeinemc/sodium/client/render/chunk/compile/pipeline/BlockRenderer", remap = false)
public class SodiumModernBlockRendererMixin {

    @Inject(method = "renderModel", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$skipStaticAndChain(BlockStateModel model, BlockState state, BlockPos pos, BlockPos origin, CallbackInfo ci) {
        if (ClientLanternChainHelper.shouldHideChainCached(pos, state)) {
            // Cancelling at head means no quads are produced for this position.
            ci.cancel();
        }
    }

    /**
     * argsOnly with ordinal 0 selects the first BlockStateModel parameter; the trailing parameters
     * are the target's captured arguments, and the returned model is the one renderModel then
     * uses.
     */
    @ModifyVariable(method = "renderModel", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private BlockStateModel swinginglanterns$renderStaticLanternMicroscopically(BlockStateModel originalModel, BlockStateModel model, BlockState state, BlockPos pos, BlockPos origin) {
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(state)) {
            return originalModel;
        }

        return ClientLanternRenderHelper.wrapMicroscopic(originalModel);
    }
}
