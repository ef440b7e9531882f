/*
 * Makes Create contraptions rebuild their cached simplified entity colliders whenever
 * LanternPlayerCollisionControl's collider stamp changes. Each contraption remembers the stamp it
 * last saw. At the start of getSimplifiedEntityColliders it compares that against the current
 * stamp, and only on a mismatch does it call CreateContraptionColliders.invalidate.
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
@Mixin(targets = {
        "com.simibubi.create.content.contraptions.Contraption",
        "com.zurrtum.create.content.contraptions.Contraption"
}, remap = false)
public abstract class ContraptionCollidersMixin {
    // Seeded at construction, so a new contraption skips invalidation until the stamp changes
    // afterwards.
    @Unique
    private int swinginglanterns$passThroughStamp = LanternPlayerCollisionControl.contraptionColliderStamp();

    // require = 0 lets either Create variant load even if this method is missing.
    @Inject(method = "getSimplifiedEntityColliders", at = @At("HEAD"), require = 0, remap = false)
    private void swinginglanterns$rebuildAfterPassThroughChange(CallbackInfoReturnable<Object> cir) {
        int stamp = LanternPlayerCollisionControl.contraptionColliderStamp();
        if (stamp != swinginglanterns$passThroughStamp) {
            // Recorded before invalidating, so repeated calls under the same stamp do nothing.
            swinginglanterns$passThroughStamp = stamp;
            CreateContraptionColliders.invalidate(this);
        }
    }
}
