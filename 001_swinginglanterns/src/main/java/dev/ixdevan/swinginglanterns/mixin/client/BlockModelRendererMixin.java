/*
 * Adjusts each block tessellated by the model block renderer through two hooks at method entry.
 * One hook cancels the whole call when ClientLanternChainHelper says the chain should be hidden.
 * The other replaces the model argument. For full-size moving-block states it unwraps the
 * microscopic form. It wraps the model for static lanterns that qualify, and otherwise leaves the
 * model as passed.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides chain blocks and swaps static lantern models for microscopic variants.
 */
@Mixin(ModelBlockRenderer.class)
public class BlockModelRendererMixin {

    @Inject(method = "tesselateBlock", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$hideStaticLanternAndChain(BlockQuadOutput output, float x, float y, float z,
            BlockAndTintGetter level, BlockPos pos, BlockState state, BlockStateModel model, long seed,
            CallbackInfo ci) {
        if (ClientLanternChainHelper.shouldHideChain(level, pos, state)) {
            ci.cancel();
        }
    }

    /**
     * ordinal = 0 selects the first BlockStateModel parameter, the model being drawn. The ignored
     * parameter exists only to match the target's full signature.
     */
    @ModifyVariable(method = "tesselateBlock", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private BlockStateModel swinginglanterns$renderStaticLanternMicroscopically(BlockStateModel model,
            BlockQuadOutput output, float x, float y, float z,
            BlockAndTintGetter level, BlockPos pos, BlockState state, BlockStateModel ignored, long seed) {
        // The moving-block check runs first, so a full-size moving block gets the unwrapped model
        // even when the static-lantern test would also pass.
        if (level instanceof MovingBlockRenderState
                && ClientLanternRenderHelper.isFullSizeMovingBlockRenderState(level)) {
            return ClientLanternRenderHelper.unwrapMicroscopic(model);
        }
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(level, pos, state)) {
            return model;
        }
        return ClientLanternRenderHelper.wrapMicroscopic(model);
    }

}
