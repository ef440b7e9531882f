/*
 * Adapts Sodium's block renderer under its other package name using two HEAD hooks on renderModel
 * instead of a wrap. One cancels the call for chains the cached check says to hide, and the other
 * swaps the model argument for a wrapped one on static lanterns. No level is captured here, so
 * only the cached chain check is used.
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
@Mixin(targets = "net.caffeinemc.sodium.client.render.chunk.compile.pipeline.BlockRenderer", remap = false)
public class SodiumModernBlockRendererMixin {
    /**
     * Cancelling at HEAD skips the whole method, so nothing is drawn for that block.
     */
    @Inject(method = "renderModel", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$skipStaticAndChain(BlockStateModel model, BlockState state, BlockPos pos,
                                                     BlockPos origin, CallbackInfo ci) {
        if (ClientLanternChainHelper.shouldHideChainCached(pos, state)) {
            ci.cancel();
        }
    }

    /**
     * argsOnly with ordinal 0 selects the first BlockStateModel parameter, the model; the
     * remaining target arguments follow so the state can be read.
     */
    @ModifyVariable(method = "renderModel", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private BlockStateModel swinginglanterns$renderStaticLanternMicroscopically(BlockStateModel originalModel,
                                                                                BlockStateModel model,
                                                                                BlockState state,
                                                                                BlockPos pos,
                                                                                BlockPos origin) {
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(state)) {
            // States that are not static lanterns keep the original model.
            return originalModel;
        }

        return ClientLanternRenderHelper.wrapMicroscopic(originalModel);
    }
}
