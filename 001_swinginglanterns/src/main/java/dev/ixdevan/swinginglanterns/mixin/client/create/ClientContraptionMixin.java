/*
 * Hooks Create's client-side contraption render class, under either of two package names, so the
 * compat helper can track each contraption and control which blocks it renders. Construction
 * reports and registers the instance and then sets up its lanterns. The render-level setup hook
 * runs that lantern setup again. The rendered-block list is replaced with the helper's filtered
 * version.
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
@Mixin(targets = {
    "com.simibubi.create.content.contraptions.render.ClientContraption",
    "com.zurrtum.create.client.content.contraptions.render.ClientContraption"
}, remap = false)
public class ClientContraptionMixin {

    // Injecting at RETURN means the constructor body has finished before the helper sees this
    // instance; require = 0 skips the hook if no match exists.
    @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
    private void swinginglanterns$registerContraptionFrame(CallbackInfo ci) {
        CreateCompatClientHelper.reportContraptionConstructed(this);
        CreateCompatClientHelper.registerClientContraption(this);
        CreateCompatClientHelper.ensureContraptionLanterns(this);
    }

    @Inject(method = "setupRenderLevelAndRenderedBlockEntities", at = @At("RETURN"), remap = false, require = 0)
    private void swinginglanterns$installContraptionLanterns(CallbackInfo ci) {
        // ensureContraptionLanterns runs both after construction and here, so it must cope with
        // being called more than once for the same contraption.
        CreateCompatClientHelper.ensureContraptionLanterns(this);
    }

    @Inject(method = "getRenderedBlocks", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void swinginglanterns$hideStaticLanternBlocks(CallbackInfoReturnable<Object> cir) {
        // Whatever the original returned, null included, goes to the helper, and the helper's
        // result is what callers receive.
        cir.setReturnValue(CreateCompatClientHelper.filterRenderedBlocks(this, cir.getReturnValue()));
    }
}
