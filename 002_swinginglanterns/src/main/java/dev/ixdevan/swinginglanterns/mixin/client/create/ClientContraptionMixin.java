/*
 * Replaces the result of Create's client contraption getRenderedBlocks with whatever
 * CreateCompatClientHelper.filterRenderedBlocks returns for it. @Pseudo and require = 0 let the
 * game load without error when Create or that method is absent.
 */
package dev.ixdevan.swinginglanterns.mixin.client.create;

import dev.ixdevan.swinginglanterns.client.util.CreateCompatClientHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com/simibubi/create/content/contraptions/render/ClientContraption", remap = false)
public class ClientContraptionMixin {

    @Inject(method = "getRenderedBlocks", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void swinginglanterns$hideStaticLanternBlocks(CallbackInfoReturnable<Object> cir) {
        // Runs at each return, after Create has built the full result.
        cir.setReturnValue(CreateCompatClientHelper.filterRenderedBlocks(cir.getReturnValue()));
    }
}
