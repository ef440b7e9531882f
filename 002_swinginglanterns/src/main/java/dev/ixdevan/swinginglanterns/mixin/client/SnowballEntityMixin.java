/*
 * Hooks Snowball's own onHit override at its head and forwards the hit result to
 * ProjectileImpactHooks; vanilla snowball handling then continues unchanged.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.render.ProjectileImpactHooks;

import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Snowball.class)
public class SnowballEntityMixin {

    @Inject(
        method = "onHit",
        at = @At("HEAD")
    )
    private void swinginglanterns$trackSnowballLanternHit(
        HitResult hitResult,
        CallbackInfo ci
    ) {
        // The mixin instance is the snowball itself, so this cast yields the entity passed to the
        // hooks.
        Snowball self = (Snowball) (Object) this;
        ProjectileImpactHooks.trackProjectileCollision(
            self,
            hitResult
        );
    }
}
