/*
 * Hooks the block model renderer used for static block geometry in two ways, both at the start of
 * render. One injection cancels drawing of any block that the chain helper says to hide. The other
 * swaps the model argument for a microscopic wrapper when the render helper says a static lantern
 * should be drawn that way. Both decisions come from client helpers given the world, position or
 * state being rendered.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelBlockRenderer.class)
public class BlockModelRendererMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$skipChain(
            BlockAndTintGetter world,
            BakedModel model,
            BlockState state,
            BlockPos pos,
            PoseStack matrices,
            VertexConsumer consumer,
            boolean cull,
            RandomSource random,
            long seed,
            int overlay,
            CallbackInfo ci
    ) {
        // The hide check is bypassed while a full-size render is active, so the chain is still
        // drawn in that mode. Otherwise cancelling skips the whole vanilla render call for this
        // block.
        if (!ClientLanternRenderHelper.isFullSizeRenderActive() && ClientLanternChainHelper.shouldHideChain(world, pos, state)) {
            ci.cancel();
        }
    }

    /**
     * ordinal 0 selects the first BakedModel parameter of render, which is the model argument. The
     * returned value replaces it for the rest of the method.
     */
    @ModifyVariable(
            method = "render",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private BakedModel swinginglanterns$renderStaticLanternMicroscopically(
            BakedModel originalModel,
            BlockAndTintGetter world,
            BakedModel model,
            BlockState state,
            BlockPos pos,
            PoseStack matrices,
            VertexConsumer consumer,
            boolean cull,
            RandomSource random,
            long seed,
            int overlay
    ) {
        // Any block the helper rejects keeps its model unchanged.
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(world, state)) {
            return originalModel;
        }

        // Drawing then proceeds with the wrapped model in place of the original, using the same
        // state, pose and consumer.
        return ClientLanternRenderHelper.wrapMicroscopic(originalModel);
    }
}
