/*
 * Injects at the very start of the block-state projectile-hit callback and forwards each
 * projectile and its block hit result to ProjectileImpactHooks.trackProjectileCollision. It adds
 * tracking only and leaves vanilla handling unchanged.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.render.ProjectileImpactHooks;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cattura l'impatto dei projectile vanilla sui blocchi per la hitbox della lanterna. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public class AbstractBlockStateClientMixin {

    /**
     * HEAD placement runs the tracking before any vanilla logic, so an early return in the vanilla
     * body cannot skip it. The injection never cancels.
     */
    @Inject(method = "onProjectileHit", at = @At("HEAD"))
    private void swinginglanterns$trackVanillaProjectileHitbox(
            Level world,
            BlockState state,
            BlockHitResult hit,
            Projectile projectile,
            CallbackInfo ci) {
        ProjectileImpactHooks.trackProjectileCollision(projectile, hit);
    }
}
