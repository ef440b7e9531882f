/*
 * Brackets each Player.canChangeIntoPose call for the collision code. At the method's head it
 * hands the player to LanternPlayerCollisionControl.beginPoseFit, and when the method returns it
 * calls endPoseFit.
 */
package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.util.LanternPlayerCollisionControl;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PlayerPoseFitMixin {
    @Inject(method = "canChangeIntoPose", at = @At("HEAD"))
    private void swinginglanterns$beginPoseFit(Pose pose, CallbackInfoReturnable<Boolean> cir) {
        LanternPlayerCollisionControl.beginPoseFit((Player) (Object) this);
    }

    /**
     * RETURN runs before every normal return of the check, so each begin is paired with an end. An
     * exception thrown inside the check skips this callback.
     */
    @Inject(method = "canChangeIntoPose", at = @At("RETURN"))
    private void swinginglanterns$endPoseFit(Pose pose, CallbackInfoReturnable<Boolean> cir) {
        LanternPlayerCollisionControl.endPoseFit();
    }
}
