/*
 * Turns a client-side projectile hit on a supported hanging lantern, or on a vertical chain above
 * one, into an impact stored in ProjectileImpactTracker under the lantern's position. Null input,
 * very slow arrows, server worlds and non-block hits are dropped. A unit horizontal push direction
 * is then chosen by falling back through the projectile's motion, the hit face, the offset to the
 * lantern and the projectile's yaw.
 */
package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side hook that records projectile hits on hanging lanterns or the
 * vertical chains they hang from.
 */
public final class ProjectileImpactHooks {
    private ProjectileImpactHooks() {}

    public static void trackProjectileCollision(Projectile projectile, HitResult hitResult) {
        if (projectile == null || hitResult == null) {
            return;
        }

        // An arrow moving slower than 0.02 blocks per tick (0.02 squared is 0.0004) records
        // nothing; other projectiles skip this check.
        if (projectile instanceof AbstractArrow) {
            Vec3 delta = projectile.getDeltaMovement();
            double speedSq = delta.x * delta.x + delta.y * delta.y + delta.z * delta.z;
            if (speedSq < 0.0004) {
                return;
            }
        }

        Level world = projectile.level();
        if (world == null || !world.isClientSide()) {
            return;
        }

        if (!(hitResult instanceof BlockHitResult blockHit)) {
            return;
        }

        BlockPos lanternPos = resolveLanternPos(world, blockHit.getBlockPos());
        if (lanternPos == null) {
            return;
        }

        Vec3 delta = projectile.getDeltaMovement();

        float dirX = 0.0F;
        float dirZ = 0.0F;
        // Motion is normalised in the horizontal plane only: a delta of (0.3, -0.1, 0.4) gives
        // speed 0.5 and direction (0.6, 0.8).
        float horizontalSpeed = (float) Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        if (horizontalSpeed > 0.0001F) {
            float inv = 1.0F / horizontalSpeed;
            dirX = (float) (delta.x * inv);
            dirZ = (float) (delta.z * inv);
        }

        // First fallback is the opposite of the hit face's horizontal normal, so a hit on the
        // north face (0, 0, -1) pushes toward +Z; up and down faces have no horizontal part and
        // fall through.
        if ((dirX * dirX + dirZ * dirZ) < 0.0001F) {
            Direction normal = blockHit.getDirection();
            float normalX = normal.getStepX();
            float normalZ = normal.getStepZ();
            float normalLenSq = normalX * normalX + normalZ * normalZ;
            if (normalLenSq > 0.0001F) {
                float inv = Mth.invSqrt(normalLenSq);
                dirX = -normalX * inv;
                dirZ = -normalZ * inv;
            }
        }

        // Next fallback is the direction from the projectile to the lantern's block centre.
        if ((dirX * dirX + dirZ * dirZ) < 0.0001F) {
            double dx = lanternPos.getX() + 0.5D - projectile.getX();
            double dz = lanternPos.getZ() + 0.5D - projectile.getZ();
            float lenSq = (float) (dx * dx + dz * dz);
            if (lenSq > 0.0001F) {
                float inv = Mth.invSqrt(lenSq);
                dirX = (float) (dx * inv);
                dirZ = (float) (dz * inv);
            }
        }

        if ((dirX * dirX + dirZ * dirZ) < 0.0001F) {
            // Last fallback is the horizontal facing from the yaw in degrees; a yaw of 0 gives (0,
            // 1).
            float yawRad = projectile.getYRot() * ((float) Math.PI / 180.0F);
            dirX = -Mth.sin(yawRad);
            dirZ = Mth.cos(yawRad);
        }

        if ((dirX * dirX + dirZ * dirZ) < 0.0001F) {
            return;
        }

        // The measured horizontal speed is stored even when the direction came from a fallback, so
        // it can be near zero.
        ProjectileImpactTracker.recordImpact(
                lanternPos,
                horizontalSpeed,
                dirX,
                dirZ,
                world.getGameTime()
        );
    }

    private static BlockPos resolveLanternPos(Level world, BlockPos hitPos) {
        BlockState hitState = world.getBlockState(hitPos);
        if (LanternChainHelper.isSupportedHangingLantern(hitState)) {
            return hitPos;
        }

        if (!LanternChainHelper.isVerticalChain(hitState)) {
            return null;
        }

        // Follow the chain down to the lantern hanging at its end
        BlockPos.MutableBlockPos cursor = hitPos.mutable();
        // At most 32 blocks are walked; the first non-chain block must be a supported hanging
        // lantern, otherwise, or if all 32 are chain, null is returned.
        for (int i = 0; i < 32; i++) {
            cursor.move(Direction.DOWN);
            BlockState belowState = world.getBlockState(cursor);
            if (!LanternChainHelper.isVerticalChain(belowState)) {
                return LanternChainHelper.isSupportedHangingLantern(belowState) ? cursor.immutable() : null;
            }
        }

        return null;
    }
}
