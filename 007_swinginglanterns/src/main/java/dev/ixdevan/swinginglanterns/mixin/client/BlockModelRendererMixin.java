/*
 * Runs before the model block renderer draws a block's parts. Chains that ClientLanternChainHelper
 * says to hide are skipped entirely. Otherwise, static lanterns flagged for microscopic rendering
 * have their part list wrapped before vanilla draws it.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import java.util.List;

import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelBlockRenderer.class)
public class BlockModelRendererMixin {

    @Inject(method = "render",
            at = @At("HEAD"),
            cancellable = true)
    private void swinginglanterns$skipChain(BlockAndTintGetter world, List<BlockModelPart> parts, BlockState state, BlockPos pos, PoseStack matrices, VertexConsumer consumer, boolean checkSides, int light, CallbackInfo ci) {
        // Hiding takes priority, so a hidden chain is never wrapped.
        if (ClientLanternChainHelper.shouldHideChain(world, pos, state)) {
            ci.cancel();
        } else if (ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(world, state)) {
            // The wrap returns nothing and the call is not cancelled, so vanilla goes on to render
            // whatever the wrap left in the passed list.
            ClientLanternRenderHelper.wrapPartsMicroscopically(parts);
        }
    }
}
