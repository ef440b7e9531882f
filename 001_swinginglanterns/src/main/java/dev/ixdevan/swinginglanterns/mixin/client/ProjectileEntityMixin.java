/*
 * Forwards every hit result a projectile receives to
 * ProjectileImpactHooks.trackProjectileCollision, before the projectile's own onHit logic runs.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.render.ProjectileImpactHooks;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Traccia l'impatto dei projectile generici per la hitbox della lanterna. */
@Mixin(Projectile.class)
public class ProjectileEntityMixin {

    @Inject(method = "onHit", at = @At("HEAD"))
    private void swinginglanterns$trackProjectileLanternHit(HitResult hitResult, CallbackInfo ci) {
        // The double cast turns the mixin instance into its target Projectile, so it can be passed
        // on as the colliding entity.
        Projectile self = (Projectile) (Object) this;
        ProjectileImpactHooks.trackProjectileCollision(self, hitResult);
    }
}
