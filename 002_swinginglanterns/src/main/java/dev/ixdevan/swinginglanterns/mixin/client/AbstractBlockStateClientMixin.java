/*
 * Reports each projectile hit on a block to ProjectileImpactHooks before the block state's own
 * onProjectileHit logic runs.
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

@Mixin(BlockBehaviour.BlockStateBase.class)
public class AbstractBlockStateClientMixin {

    /**
     * Injected at HEAD without cancelling, so vanilla handling still follows; this catches block
     * hits routed through the block state, alongside the Projectile.onHit hook in
     * ProjectileEntityMixin.
     */
    @Inject(
        method = "onProjectileHit",
        at = @At("HEAD")
    )
    private void swinginglanterns$trackVanillaProjectileHitbox(
        Level world,
        BlockState state,
        BlockHitResult hit,
        Projectile projectile,
        CallbackInfo ci
    ) {
        ProjectileImpactHooks.trackProjectileCollision(projectile, hit);
    }
}
