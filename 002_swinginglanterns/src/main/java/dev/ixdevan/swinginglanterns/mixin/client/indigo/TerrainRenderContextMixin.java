/*
 * Shrinks a block's model in Indigo terrain meshing. Inside bufferModel, just before the call
 * named by the target, the pose stack is scaled around the block centre when
 * ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically accepts the state.
 */
package dev.ixdevan.swinginglanterns.mixin.client.indigo;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net/fabricmc/fabric/impl/client/indigo/renderer/render/TerrainRenderContext", remap = false)
public abstract class TerrainRenderContextMixin {

    @Shadow
    private PoseStack matrixStack;

    @Inject(method = "bufferModel", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_23760()Lnet/minecraft/class_4587$class_4665;", shift = At.Shift.BEFORE))
    private void swinginglanterns$microScaleStaticLanternInIndigo(BlockStateModel model, BlockState state, BlockPos pos, CallbackInfo ci) {
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(state)) {
            return;
        }

        // Translating, scaling and translating back keeps the block centre fixed: a corner at 0
        // maps to 0.5 + (0 - 0.5) * 0.0001 = 0.49995, and a corner at 1 maps to 0.50005.
        this.matrixStack.translate(0.5f, 0.5f, 0.5f);
        this.matrixStack.scale(0.0001f, 0.0001f, 0.0001f);
        this.matrixStack.translate(-0.5f, -0.5f, -0.5f);
    }
}
