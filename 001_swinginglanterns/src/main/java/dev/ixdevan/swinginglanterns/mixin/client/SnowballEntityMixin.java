/*
 * Forwards each snowball hit result to ProjectileImpactHooks.trackProjectileCollision at the start
 * of the snowball's own onHit.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.render.ProjectileImpactHooks;

import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Traccia l'impatto delle palle di neve per la hitbox della lanterna. */
@Mixin(Snowball.class)
public class SnowballEntityMixin {

    /**
     * Snowball declares its own onHit, so this injection targets that override directly rather
     * than the Projectile version.
     */
    @Inject(method = "onHit", at = @At("HEAD"))
    private void swinginglanterns$trackSnowballLanternHit(HitResult hitResult, CallbackInfo ci) {
        Snowball self = (Snowball) (Object) this;
        ProjectileImpactHooks.trackProjectileCollision(self, hitResult);
    }
}
