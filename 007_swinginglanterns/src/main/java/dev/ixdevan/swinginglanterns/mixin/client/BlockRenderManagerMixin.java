/*
 * Applies the same chain-hiding and microscopic-lantern checks at the dispatcher's renderBlock
 * entry. It also wraps the model that getModel returns for static lanterns that should render
 * microscopically. renderBlock is cancelled for hidden chains; otherwise its part list is wrapped
 * before vanilla draws it.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import java.util.List;

import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockRenderDispatcher.class)
public class BlockRenderManagerMixin {

    @Inject(method = "renderBlock",
            at = @At("HEAD"),
            cancellable = true)
    private void swinginglanterns$skipChain(BlockState state, BlockPos pos, BlockAndTintGetter world, PoseStack matrices, VertexConsumer consumer, boolean checkSides, List<BlockModelPart> parts, CallbackInfo ci) {
        // As in the model renderer hook, a hidden chain is never wrapped, because cancellation
        // ends the check.
        if (ClientLanternChainHelper.shouldHideChain(world, pos, state)) {
            ci.cancel();
        } else if (ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(world, state)) {
            ClientLanternRenderHelper.wrapPartsMicroscopically(parts);
        }
    }
    /**
     * This check takes only the state, since getModel receives no world. The renderBlock check
     * above also takes the world.
     */
    @Inject(method = "getModel",
            at = @At("RETURN"),
            cancellable = true)
    private void swinginglanterns$wrapStaticLanternModel(BlockState state, CallbackInfoReturnable<BlockStateModel> cir) {
        if (ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(state)) {
            BlockStateModel original = cir.getReturnValue();
            // A null model passes through unchanged rather than being wrapped.
            if (original != null) {
                cir.setReturnValue(ClientLanternRenderHelper.wrapMicroscopic(original));
            }
        }
    }
}
