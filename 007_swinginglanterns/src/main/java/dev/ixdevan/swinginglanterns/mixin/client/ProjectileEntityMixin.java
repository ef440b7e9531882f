/*
 * Before any projectile runs its hit handling, passes the projectile and its hit result to the
 * impact hooks, so lantern hits are tracked for each projectile type that reaches this shared
 * method.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.render.ProjectileImpactHooks;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Projectile.class)
public class ProjectileEntityMixin {
    @Inject(method = "onHit", at = @At("HEAD"))
    private void swinginglanterns$trackProjectileLanternHit(HitResult hitResult, CallbackInfo ci) {
        Projectile self = (Projectile) (Object) this;
        ProjectileImpactHooks.trackProjectileCollision(self, hitResult);
    }
}
