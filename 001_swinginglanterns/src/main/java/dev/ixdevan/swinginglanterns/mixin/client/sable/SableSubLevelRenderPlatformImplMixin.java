/*
 * Wraps the Sable sub-level platform's tesselateBlock method, in either its Fabric or its NeoForge
 * class, so that blocks picked by the lantern helper are drawn under an extra pose scale. The
 * arguments arrive as Object through @Coerce and go to the original call unchanged on every path.
 * Only the PoseStack is touched, and only around that single call. @Pseudo lets the mixin load
 * even when neither target class exists.
 */
package dev.ixdevan.swinginglanterns.mixin.client.sable;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = {
        "dev.ryanhcode.sable.fabric.platform.SableSubLevelRenderPlatformImpl",
        "dev.ryanhcode.sable.neoforge.platform.SableSubLevelRenderPlatformImpl"
}, remap = false)
public class SableSubLevelRenderPlatformImplMixin {

    // require = 1 makes mixin application fail unless this wrap lands on tesselateBlock in a
    // target that is present.
    @WrapMethod(method = "tesselateBlock", remap = false, require = 1)
    private void swinginglanterns$renderStaticLanternMicroscopically(
            @Coerce Object blockAndTintGetter,
            @Coerce Object bakedModel,
            @Coerce Object blockState,
            @Coerce Object pos,
            @Coerce Object poseStack,
            @Coerce Object vertexConsumer,
            @Coerce Object randomSource,
            long seed,
            int packedOverlay,
            @Coerce Object renderType,
            Operation<Void> original
    ) {
        // If the coerced state is not a BlockState or the pose argument is not a PoseStack, the
        // block renders as usual with no scaling.
        if (!(blockState instanceof BlockState state) || !(poseStack instanceof PoseStack matrices)) {
            original.call(blockAndTintGetter, bakedModel, blockState, pos, poseStack, vertexConsumer, randomSource, seed, packedOverlay, renderType);
            return;
        }

        // Blocks the helper does not pick still go through the original call with the pose stack
        // untouched.
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(state)) {
            original.call(blockAndTintGetter, bakedModel, blockState, pos, poseStack, vertexConsumer, randomSource, seed, packedOverlay, renderType);
            return;
        }

        // Render the static lantern inside a scaled pose, always restoring the pose afterwards
        ClientLanternRenderHelper.pushStaticLanternMicroScale(matrices);
        try {
            original.call(blockAndTintGetter, bakedModel, blockState, pos, poseStack, vertexConsumer, randomSource, seed, packedOverlay, renderType);
        } finally {
            matrices.popPose();
        }
    }
}
