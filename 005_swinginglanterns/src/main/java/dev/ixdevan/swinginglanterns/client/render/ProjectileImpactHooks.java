/*
 * Converts projectile hits and explosions into lantern impacts recorded through
 * ProjectileImpactTracker. A projectile hit is resolved to a lantern, either directly or by
 * walking down a vertical chain. It then gets a horizontal shot direction from a series of
 * fallbacks and is recorded with its chain offset and link index. An explosion is scaled by config
 * into a radius and a speed and recorded once in LanternExplosionBurstQueue. applyRadialBurst then
 * records an outward impulse on every lantern in a cube around the blast. Projectile calls made on
 * a server level are redirected to the client level, but only when both are in the same dimension.
 */
package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.physics.LanternExplosionBurstQueue;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves projectile and explosion collisions into lantern physics impacts.
 */
public final class ProjectileImpactHooks {
    /**
     * Explosions weaker than this produce no burst.
     */
    private static final float MIN_EXPLOSION_POWER = 1.0f;
    private static final double EXPLOSION_RADIUS_PER_POWER = 2.0;
    private static final double EXPLOSION_SPEED_PER_POWER = 0.80;
    private static final double EXPLOSION_RADIUS_BASE = 0.60;
    private static final double EXPLOSION_SPEED_BASE = 0.50;
    /**
     * The cap keeps the scan in applyRadialBurst to at most 17 blocks per side, since ceil(8.0)
     * gives offsets from -8 to 8.
     */
    private static final double EXPLOSION_MAX_RADIUS = 8.0;

    private ProjectileImpactHooks() {
    }

    public static void trackProjectileCollision(Projectile projectile, HitResult hitResult) {
        if (projectile == null || hitResult == null) {
            return;
        }
        if (projectile instanceof AbstractArrow) {
            Vec3 velocity = projectile.getDeltaMovement();
            double ownSpeedSq = velocity.x * velocity.x + velocity.y * velocity.y + velocity.z * velocity.z;
            // The threshold is a squared speed, so arrows moving slower than 0.02 blocks per tick
            // are ignored.
            if (ownSpeedSq < 0.0004) {
                return;
            }
        }
        Level projectileLevel = projectile.getCommandSenderWorld();
        if (projectileLevel == null) {
            return;
        }
        Level level = projectileLevel;
        // A server-side level is swapped for the client level so the impact is recorded where the
        // client reads it. It is dropped when no client level exists or the dimensions differ.
        if (!projectileLevel.isClientSide()) {
            Minecraft minecraft = Minecraft.getInstance();
            Level clientLevel = minecraft == null ? null : minecraft.level;
            if (clientLevel == null || clientLevel.dimension() != projectileLevel.dimension()) {
                return;
            }
            level = clientLevel;
        }

        if (!(hitResult instanceof BlockHitResult blockHitResult)) {
            return;
        }
        ResolvedTarget target = resolveTarget(level, blockHitResult.getBlockPos());
        if (target == null) {
            return;
        }

        Vec3 velocity = projectile.getDeltaMovement();
        // The shot direction is the normalized horizontal velocity. If that is too short, the
        // following blocks fall back in turn to the reversed face normal, then the direction from
        // the projectile to the lantern, then the projectile's yaw.
        float horizontalSpeed = (float) Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        float shotDirX = 0.0f;
        float shotDirZ = 0.0f;
        if (horizontalSpeed > 1.0e-4f) {
            float inv = 1.0f / horizontalSpeed;
            shotDirX = (float) (velocity.x * inv);
            shotDirZ = (float) (velocity.z * inv);
        }

        // For a top or bottom face the normal has no horizontal part, so this step leaves the
        // direction at zero and the next fallback runs.
        if (shotDirX * shotDirX + shotDirZ * shotDirZ < 1.0e-4f) {
            float nx = blockHitResult.getDirection().getStepX();
            float nz = blockHitResult.getDirection().getStepZ();
            float normalLengthSq = nx * nx + nz * nz;
            if (normalLengthSq > 1.0e-4f) {
                float inv = Mth.invSqrt(normalLengthSq);
                shotDirX = -nx * inv;
                shotDirZ = -nz * inv;
            }
        }

        if (shotDirX * shotDirX + shotDirZ * shotDirZ < 1.0e-4f) {
            // The direction points toward the lantern block's centre, not toward the hit point.
            double toLanternX = target.lanternPos().getX() + 0.5 - projectile.getX();
            double toLanternZ = target.lanternPos().getZ() + 0.5 - projectile.getZ();
            float horizontalToLanternSq = (float) (toLanternX * toLanternX + toLanternZ * toLanternZ);
            if (horizontalToLanternSq > 1.0e-4f) {
                float inv = Mth.invSqrt(horizontalToLanternSq);
                shotDirX = (float) (toLanternX * inv);
                shotDirZ = (float) (toLanternZ * inv);
            }
        }

        if (shotDirX * shotDirX + shotDirZ * shotDirZ < 1.0e-4f) {
            // (-sin, cos) of the yaw is the forward vector, so yaw 0 gives (0, 1), which faces +Z.
            float yawRad = projectile.getYRot() * Mth.DEG_TO_RAD;
            shotDirX = -Mth.sin(yawRad);
            shotDirZ = Mth.cos(yawRad);
        }

        if (shotDirX * shotDirX + shotDirZ * shotDirZ < 1.0e-4f) {
            return;
        }

        Vec3 hit = blockHitResult.getLocation();
        // The velocity is passed in full 3D while the shot direction is horizontal only. The
        // projectile id and game time are passed so the tracker can tell sources and ticks apart.
        ProjectileImpactTracker.recordImpact(level, target.lanternPos(),
                velocity.x, velocity.y, velocity.z,
                shotDirX, shotDirZ,
                hit.x, hit.y, hit.z,
                target.offsetX(),
                target.offsetY(),
                target.offsetZ(),
                target.linkIndex(),
                projectile.getId(),
                level.getGameTime());
    }

    /**
     * Starts an explosion burst on the client for lanterns around the blast.
     */
    public static void applyExplosionBurst(Level level, double x, double y, double z, float power) {
        // Logging runs before validation, so rejected explosions are logged too.
        if (diagnosticsEnabled()) {
            SwingingLanterns.LOGGER.info(
                    "[SL-BOTTO] esplosione potenza={} a ({}, {}, {}) soglia={} attivo={}",
                    power, x, y, z, MIN_EXPLOSION_POWER, isExplosionBurstEnabled());
        }
        // Server levels, NaN or infinite power, and power below 1.0 are all dropped.
        if (level == null || !level.isClientSide() || !Float.isFinite(power) || power < MIN_EXPLOSION_POWER) {
            return;
        }
        if (!isExplosionBurstEnabled()) {
            return;
        }

        // Example with both scales at 1 and power 4: radius = 0.6 + 2.0 × 4 = 8.6, clamped to 8.0;
        // speed = 0.5 + 0.8 × 4 = 3.7, which has no cap.
        double radius = Math.min(
                (EXPLOSION_RADIUS_BASE + EXPLOSION_RADIUS_PER_POWER * power) * burstRadiusScale(),
                EXPLOSION_MAX_RADIUS);
        double speed = (EXPLOSION_SPEED_BASE + EXPLOSION_SPEED_PER_POWER * power) * burstForceScale();

        LanternExplosionBurstQueue.record(x, y, z, radius, speed, level.getGameTime());
        // The burst is queued and also applied at once, with -1 passed in place of an entity id.
        applyRadialBurst(level, x, y, z, radius, speed, -1);
    }

    private static boolean diagnosticsEnabled() {
        dev.ixdevan.swinginglanterns.config.LanternConfig cfg = dev.ixdevan.swinginglanterns.SwingingLanterns.CONFIG;
        // Unlike the other config checks, a null config turns diagnostics off.
        return cfg != null && cfg.debugOverlayKeybindEnabled;
    }

    /**
     * Only logs the given stage label, and only when diagnostics are on.
     */
    public static void reportExplosionPacket(String stage) {
        if (diagnosticsEnabled()) {
            SwingingLanterns.LOGGER.info("[SL-BOTTO] pacchetto: {}", stage);
        }
    }

    private static boolean isExplosionBurstEnabled() {
        dev.ixdevan.swinginglanterns.config.LanternConfig cfg = dev.ixdevan.swinginglanterns.SwingingLanterns.CONFIG;
        // Both the master physics switch and the burst switch must be on.
        return cfg == null || (cfg.physicsEnabled && cfg.physicsExplosionBurstEnabled);
    }

    private static double burstForceScale() {
        dev.ixdevan.swinginglanterns.config.LanternConfig cfg = dev.ixdevan.swinginglanterns.SwingingLanterns.CONFIG;
        return cfg == null ? 1.0 : clampBurstScale(cfg.physicsExplosionBurstForce);
    }

    private static double burstRadiusScale() {
        dev.ixdevan.swinginglanterns.config.LanternConfig cfg = dev.ixdevan.swinginglanterns.SwingingLanterns.CONFIG;
        return cfg == null ? 1.0 : clampBurstScale(cfg.physicsExplosionBurstRadius);
    }

    /**
     * NaN or infinity becomes 1.0, and other values are clamped to 0..3, so 5.0 becomes 3.0 and
     * -1.0 becomes 0.0.
     */
    private static double clampBurstScale(float value) {
        if (!Float.isFinite(value)) {
            return 1.0;
        }
        return Math.max(0.0f, Math.min(3.0f, value));
    }

    /**
     * actorId is forwarded unchanged to recordImpact for every lantern found, so callers pick the
     * id that the impacts carry.
     */
    public static void applyRadialBurst(Level level,
                                        double originX,
                                        double originY,
                                        double originZ,
                                        double radius,
                                        double speed,
                                        int actorId) {
        // Example: radius 2.3 gives bound 3 and a 7×7×7 scan of 343 blocks. The cube's corners lie
        // beyond the radius, so distance is left for speedAt to judge.
        int bound = (int) Math.ceil(radius);
        int cx = (int) Math.floor(originX);
        int cy = (int) Math.floor(originY);
        int cz = (int) Math.floor(originZ);
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        long gameTick = level.getGameTime();
        for (int dx = -bound; dx <= bound; dx++) {
            for (int dy = -bound; dy <= bound; dy++) {
                for (int dz = -bound; dz <= bound; dz++) {
                    scan.set(cx + dx, cy + dy, cz + dz);
                    BlockState state = level.getBlockState(scan);
                    boolean driven = LanternChainHelper.isSupportedHangingLantern(state)
                            || dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns.isDriven(state);
                    // Only lanterns are pushed here; chains are skipped.
                    if (!driven) {
                        continue;
                    }
                    double lx = scan.getX() + 0.5;
                    double ly = scan.getY() + 0.5;
                    double lz = scan.getZ() + 0.5;
                    double rx = lx - originX, ry = ly - originY, rz = lz - originZ;
                    double distance = Math.sqrt(rx * rx + ry * ry + rz * rz);
                    double v = LanternExplosionBurstQueue.speedAt(distance, radius, speed);
                    // Lanterns for which speedAt returns zero or less get no impulse.
                    if (v <= 0.0) {
                        continue;
                    }
                    // Radial direction origin->lantern (outward impulse), world space.
                    double wx, wy, wz;
                    // A lantern exactly at the blast origin has no radial direction, so +X is
                    // used.
                    if (distance > 1.0e-4) {
                        double inv = 1.0 / distance;
                        wx = rx * inv;
                        wy = ry * inv;
                        wz = rz * inv;
                    } else {
                        wx = 1.0;
                        wy = 0.0;
                        wz = 0.0;
                    }
                    // Normalized horizontal projection of the radial direction.
                    float hx = (float) wx;
                    float hz = (float) wz;
                    // A blast straight above or below leaves no horizontal part, so the swing
                    // direction falls back to +X.
                    float horizontalLen = (float) Math.sqrt(wx * wx + wz * wz);
                    if (horizontalLen > 1.0e-4f) {
                        hx /= horizontalLen;
                        hz /= horizontalLen;
                    } else {
                        hx = 1.0f;
                        hz = 0.0f;
                    }
                    // The hit point is the lantern's centre, with zero offsets and link index -1,
                    // matching a direct lantern hit in resolveTarget.
                    ProjectileImpactTracker.recordImpact(level, scan.immutable(),
                            wx * v, wy * v, wz * v,
                            hx, hz,
                            lx, ly, lz,
                            0, 0, 0,
                            -1,
                            actorId,
                            gameTick);
                }
            }
        }
    }

    /**
     * A direct lantern or driven wall-lantern hit resolves to itself. A vertical chain is followed
     * downward to the lantern it holds, and anything else yields null.
     */
    private static ResolvedTarget resolveTarget(Level level, BlockPos hitPos) {
        BlockState hitState = level.getBlockState(hitPos);
        if (LanternChainHelper.isSupportedHangingLantern(hitState)
                || dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns.isDriven(hitState)) {
            return new ResolvedTarget(hitPos.immutable(), 0, 0, 0, -1);
        }
        if (!LanternChainHelper.isVerticalChain(hitState)) {
            return null;
        }

        BlockPos.MutableBlockPos probe = hitPos.mutable();
        // The walk stops after 32 blocks, so a longer chain resolves to null.
        for (int i = 0; i < 32; i++) {
            probe.move(Direction.DOWN);
            BlockState state = level.getBlockState(probe);
            if (LanternChainHelper.isVerticalChain(state)) {
                continue;
            }
            if (!LanternChainHelper.isSupportedHangingLantern(state)) {
                // The first non-chain block below must be a supported hanging lantern; otherwise
                // the chain holds nothing that swings.
                return null;
            }

            BlockPos lanternPos = probe.immutable();
            int offsetX = hitPos.getX() - lanternPos.getX();
            int offsetY = hitPos.getY() - lanternPos.getY();
            int offsetZ = hitPos.getZ() - lanternPos.getZ();
            // The probe only moves down, so offsetX and offsetZ are always 0. Example: a chain hit
            // two blocks above the lantern gives offsetY 2 and linkIndex 1, and the chain directly
            // above gives linkIndex 0.
            return new ResolvedTarget(lanternPos, offsetX, offsetY, offsetZ, Math.max(0, offsetY - 1));
        }
        return null;
    }

    /**
     * Holds the lantern that swings, the struck block's offset from it, and the chain link index,
     * which is -1 for a direct hit.
     */
    private record ResolvedTarget(BlockPos lanternPos, int offsetX, int offsetY, int offsetZ, int linkIndex) {
    }
}
