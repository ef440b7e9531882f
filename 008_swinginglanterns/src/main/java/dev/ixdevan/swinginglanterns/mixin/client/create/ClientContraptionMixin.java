/*
 * Connects Create contraption client rendering to the lantern helpers at three points:
 * construction, render-level setup, and the rendered-block query. Two package paths are targeted,
 * and each injection uses require = 0, so a missing method is skipped silently instead of failing
 * the load. ensureContraptionLanterns runs both after construction and after
 * setupRenderLevelAndRenderedBlockEntities returns, so the helper sees the contraption again once
 * setup has finished.
 */
package dev.ixdevan.swinginglanterns.mixin.client.create;

import dev.ixdevan.swinginglanterns.client.util.CreateCompatClientHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {"com/simibubi/create/content/contraptions/render/ClientContraption", "com/zurrtum/create/client/content/contraptions/render/ClientContraption"}, remap = false)
public class ClientContraptionMixin {
    // At RETURN the constructor has finished, and the helper calls run in a fixed order: report,
    // then register, then ensure lanterns for this contraption.
    @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
    private void swinginglanterns$registerContraptionFrame(CallbackInfo ci) {
        CreateCompatClientHelper.reportContraptionConstructed(this);
        CreateCompatClientHelper.registerClientContraption(this);
        CreateCompatClientHelper.ensureContraptionLanterns(this);
    }

    @Inject(method = "setupRenderLevelAndRenderedBlockEntities", at = @At("RETURN"), remap = false, require = 0)
    private void swinginglanterns$installContraptionLanterns(CallbackInfo ci) {
        CreateCompatClientHelper.ensureContraptionLanterns(this);
    }

    @Inject(
        method = "getRenderedBlocks",
        at = @At("RETURN"),
        cancellable = true,
        remap = false,
        require = 0
    )
    private void swinginglanterns$hideStaticLanternBlocks(CallbackInfoReturnable<Object> cir) {
        // The return value is handled as Object, so no compile-time reference to Create's return
        // type is needed; whatever filterRenderedBlocks returns becomes the caller's result.
        cir.setReturnValue(CreateCompatClientHelper.filterRenderedBlocks(this, cir.getReturnValue()));
    }
}
