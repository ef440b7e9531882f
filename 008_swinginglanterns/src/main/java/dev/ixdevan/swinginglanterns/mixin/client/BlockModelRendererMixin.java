/*
 * Adjusts block tessellation for hanging lanterns and their chains. A HEAD injection cancels the
 * whole call for chain blocks that ClientLanternChainHelper says to hide. A HEAD argument modifier
 * swaps the model: it removes the microscopic wrapper for full-size moving-block render states,
 * and adds it for static lanterns that should render microscopically. Both act before the method
 * body reads its arguments.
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

    @Inject(method = "tesselateBlock", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$hideStaticLanternAndChain(
            BlockQuadOutput output,
            float originX,
            float originY,
            float originZ,
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state,
            BlockStateModel model,
            long seed,
            CallbackInfo ci) {
        // Cancelling skips every quad for the block, so a hidden chain produces no geometry at
        // this position.
        if (ClientLanternChainHelper.shouldHideChain(level, pos, state)) {
            ci.cancel();
            return;
        }

        if (!LanternChainHelper.isSupportedHangingLantern(state)) {
            return;
        }
    }

    /**
     * argsOnly with ordinal 0 selects the single BlockStateModel parameter. Whatever this method
     * returns replaces the model the body tessellates.
     */
    @ModifyVariable(
            method = "tesselateBlock",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private BlockStateModel swinginglanterns$renderStaticLanternMicroscopically(
            BlockStateModel originalModel,
            BlockQuadOutput output,
            float originX,
            float originY,
            float originZ,
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state,
            BlockStateModel model,
            long seed
    ) {
        // Casting level to Object lets the instanceof test compile however the two types are
        // declared. Only moving-block states that the helper reports as full size take the first
        // branch.
        if ((Object) level instanceof MovingBlockRenderState
                && ClientLanternRenderHelper.isFullSizeMovingBlockRenderState(level)) {
            // Full-size moving renders get the plain model back, so a model wrapped earlier, for
            // example by the model-set lookup hook, is drawn at normal size.
            return ClientLanternRenderHelper.unwrapMicroscopic(originalModel);
        }
        // Otherwise the position-aware check, which also takes level and pos, decides whether the
        // static lantern is wrapped.
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(level, pos, state)) {
            return originalModel;
        }
        return ClientLanternRenderHelper.wrapMicroscopic(originalModel);
    }
}
