/*
 * Cancels the static tessellation of a block in another mod's sub-level renderer whenever a client
 * helper judges it should be skipped, consulted at the start of each call. The target class is
 * named by string, so the hook applies only when that class is present.
 */
package dev.ixdevan.swinginglanterns.neoforge.mixin.client.sable;

import dev.ixdevan.swinginglanterns.neoforge.client.util.SableCompatClientHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.neoforge.platform.SableSubLevelRenderPlatformImpl", remap = false)
public class SableSubLevelRenderPlatformImplMixin {
    /**
     * Injecting at HEAD with cancellable allows the whole method body to be skipped; require = 0
     * lets loading continue if the method is not found.
     */
    @Inject(method = "tesselateBlock", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void swinginglanterns$skipStaticSubLevelLantern(
        @Coerce Object blockAndTintGetter,
        @Coerce Object bakedModel,
        @Coerce Object blockState,
        @Coerce Object pos,
        @Coerce Object poseStack,
        @Coerce Object vertexConsumer,
        @Coerce Object random,
        long randomSeed,
        int overlayCoords,
        @Coerce Object renderType,
        CallbackInfo ci
    ) {
        // The remaining parameters are taken only to match the target signature.
        if (SableCompatClientHelper.shouldSkipStaticSubLevelBlock(blockAndTintGetter, pos, blockState)) {
            ci.cancel();
        }
    }
}
