/*
 * Injects at the start of ThrownEgg's onHit so that each egg collision, with the egg and its hit
 * result, reaches ProjectileImpactHooks.trackProjectileCollision before the egg's own hit handling
 * runs.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.render.ProjectileImpactHooks;

import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ThrownEgg.class)
public class ThrownEggMixin {
    /**
     * ThrownEgg's own collision handler gets its own HEAD hook, so tracking happens before that
     * handler runs.
     */
    @Inject(method = "onHit", at = @At("HEAD"))
    private void swinginglanterns$trackEggLanternHit(HitResult hitResult, CallbackInfo ci) {
        // The cast goes through Object because this class is not a ThrownEgg at compile time; once
        // merged into ThrownEgg at runtime, the cast holds.
        ThrownEgg self = (ThrownEgg) (Object) this;
        ProjectileImpactHooks.trackProjectileCollision(self, hitResult);
    }
}
