/*
 * Hooks block tessellation at its start in two ways. One injection cancels drawing of chains that
 * ClientLanternChainHelper marks as hidden. The other replaces the model argument before the
 * method body reads it. For static hanging lanterns it substitutes a microscopic wrapper. For
 * full-size moving block render states it strips that wrapper again. This keeps each lantern drawn
 * once, either at full size or shrunk.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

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

@Mixin(ModelBlockRenderer.class)
public class BlockModelRendererMixin {

    /**
     * Cancels tessellation of chains that should be hidden. Static hanging
     * lanterns are not cancelled here; their model is shrunk instead.
     */
    @Inject(method = "tesselateBlock", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$hideStaticLanternAndChain(
            BlockQuadOutput output,
            float x, float y, float z,
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state,
            BlockStateModel model,
            long random,
            CallbackInfo ci
    ) {
        // Cancelling at HEAD skips the whole method, so no quads are emitted for this state at
        // this position.
        if (ClientLanternChainHelper.shouldHideChain(level, pos, state)) {
            ci.cancel();
            return;
        }

        if (!LanternChainHelper.isSupportedHangingLantern(state)) return;
    }

    /**
     * Swaps the model for a microscopic one on static lanterns, and unwraps it
     * again for full-size moving block render states.
     */
    @ModifyVariable(
            method = "tesselateBlock",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private BlockStateModel swinginglanterns$renderStaticLanternMicroscopically(
            BlockStateModel model,
            BlockQuadOutput output,
            float x, float y, float z,
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state,
            BlockStateModel inputModel,
            long random
    ) {
        // Full-size moving render states return here with the wrapper removed, before the static
        // check below can wrap them again.
        if (level instanceof MovingBlockRenderState && ClientLanternRenderHelper.isFullSizeMovingBlockRenderState(level)) {
            return ClientLanternRenderHelper.unwrapMicroscopic(model);
        }
        // Every other state keeps its original model unless the helper asks for microscopic
        // rendering at this position.
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(level, pos, state)) return model;
        // The returned model replaces the first BlockStateModel argument, which is ordinal 0, so
        // the original method tessellates the wrapper instead.
        return ClientLanternRenderHelper.wrapMicroscopic(model);
    }
}
