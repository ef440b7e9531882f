/*
 * Mixes into Create's Contraption class under either of its two package names; @Pseudo and require
 * = 0 let the mod load without Create. Each contraption keeps the last collider stamp it saw from
 * LanternPlayerCollisionControl. At the start of getSimplifiedEntityColliders it compares that
 * stamp with the current one and passes itself to CreateContraptionColliders.invalidate when they
 * differ.
 */
package dev.ixdevan.swinginglanterns.mixin.create;

import dev.ixdevan.swinginglanterns.util.CreateContraptionColliders;
import dev.ixdevan.swinginglanterns.util.LanternPlayerCollisionControl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {"com.simibubi.create.content.contraptions.Contraption",
        "com.zurrtum.create.content.contraptions.Contraption"}, remap = false)
public abstract class ContraptionCollidersMixin {
    @Unique
    private int swinginglanterns$passThroughStamp = LanternPlayerCollisionControl.contraptionColliderStamp();

    @Inject(method = "getSimplifiedEntityColliders", at = @At("HEAD"), remap = false, require = 0)
    private void swinginglanterns$rebuildAfterPassThroughChange(CallbackInfoReturnable<Object> cir) {
        int stamp = LanternPlayerCollisionControl.contraptionColliderStamp();
        // The stored stamp is updated before invalidating, so one stamp change triggers at most
        // one invalidate per contraption.
        if (stamp != swinginglanterns$passThroughStamp) {
            this.swinginglanterns$passThroughStamp = stamp;
            CreateContraptionColliders.invalidate(this);
        }
    }
}
