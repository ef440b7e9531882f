/*
 * Simulates a hanging lantern on the client as a two-part pendulum: a chain that tilts about its
 * top pivot, and a lantern that tilts relative to the chain, with all angles in degrees and
 * velocities in degrees per tick. updateFromEntityCollisions is the per-frame entry point. It
 * consumes stored projectile impacts, samples nearby moving entities, integrates the swing in
 * substeps, and pushes the lantern back out of solid blocks. applyBlockHitImpulse and
 * applyManualHitImpulse add hand-hit pushes that the next frame integrates. Each lantern keeps its
 * own mutable State, while the attack-key tap tracker is static and shared by every lantern.
 */
package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.config.LanternConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds no instance state. Everything per lantern is passed in as a State, and the static fields
 * below are either constants or the shared attack-key tracker.
 */
final class LanternCollisionPhysics {
    /**
     * Entities whose horizontal speed is below 0.01 blocks per tick give no push. The squared form
     * below is compared against squared speed so no square root is needed for the rejection.
     */
    private static final float COLLISION_MIN_HORIZONTAL_SPEED = 0.01f;
    private static final float COLLISION_MIN_HORIZONTAL_SPEED_SQ = COLLISION_MIN_HORIZONTAL_SPEED
            * COLLISION_MIN_HORIZONTAL_SPEED;
    /**
     * Contact with the lantern body needs both the horizontal distance and the vertical distance
     * to the lantern centre to be below this value.
     */
    private static final float COLLISION_LANTERN_RADIUS = 0.95f;
    private static final float COLLISION_LANTERN_RADIUS_SQ = COLLISION_LANTERN_RADIUS * COLLISION_LANTERN_RADIUS;
    /**
     * Contact with the chain is looser vertically (0.85, hard-coded at the use sites) but narrower
     * horizontally than lantern contact.
     */
    private static final float COLLISION_CHAIN_RADIUS = 0.65f;
    private static final float COLLISION_CHAIN_RADIUS_SQ = COLLISION_CHAIN_RADIUS * COLLISION_CHAIN_RADIUS;
    /**
     * Converts entity speed into a tilt impulse. For example, a player (box volume 0.648) moving
     * 0.1 blocks per tick at the minimum overlap factor 0.2 gives 0.1 * 0.2 * 0.648 * 70 = 0.907
     * at multiplier 1.
     */
    private static final float COLLISION_FORCE_SCALE = 70.0f;
    private static final float COLLISION_CHAIN_FORCE_SCALE = 0.98f;
    /**
     * Each axis of a summed collision impulse is clamped to plus or minus this value, and
     * getCollisionWindSuppression normalizes against it.
     */
    private static final float COLLISION_MAX_IMPULSE = 10.0f;
    /**
     * After an entity impulse, sampling is blocked until this many ticks have been subtracted.
     */
    private static final int COLLISION_COOLDOWN_TICKS = 2;
    /**
     * These defaults populate DEFAULT_PHYSICS_TUNING. When a config exists, getPhysicsTuning
     * replaces the tunable ones with clamped config values.
     */
    private static final float BLOCK_HIT_IMPULSE = 3.55f;
    private static final float PENDULUM_GRAVITY = 1.36f;
    private static final float PENDULUM_DAMPING = 0.058f;
    private static final float PENDULUM_CHAIN_INERTIA_FACTOR = 0.20f;
    private static final float PENDULUM_LENGTH_SCALE_PER_CHAIN = 0.62f;
    /**
     * Cross-coupling fractions: a chain impulse also adds 30 percent of itself to the lantern
     * velocity, and a lantern impulse adds 24 percent to the chain velocity.
     */
    private static final float CHAIN_TO_LANTERN_TRANSFER = 0.30f;
    private static final float LANTERN_TO_CHAIN_TRANSFER = 0.24f;
    private static final float CHAIN_VELOCITY_TO_RELATIVE_LAG = 0.043f;
    private static final float LANTERN_RELATIVE_GRAVITY_MULTIPLIER = 1.20f;
    private static final float LANTERN_RELATIVE_DAMPING_MULTIPLIER = 0.96f;
    /**
     * Half-width and half-height of the axis-aligned box used for block collision; the resulting
     * box is 0.43 wide and 0.63 tall.
     */
    private static final float LANTERN_COLLIDER_RADIUS = 0.215f;
    private static final float LANTERN_COLLIDER_HALF_HEIGHT = 0.315f;
    /**
     * Bisection steps in findMaxNonCollidingScale. Nine halvings resolve the allowed tilt fraction
     * to 1/512.
     */
    private static final int COLLIDER_BINARY_SEARCH_STEPS = 9;
    private static final float COLLIDER_VELOCITY_DAMPING = 0.86f;
    /**
     * Thresholds for getEnvironmentConstraintStride. Below the skip pair, only the last substep
     * checks blocks; below the medium pair, every second substep does.
     */
    private static final float COLLIDER_CHECK_SKIP_ANGLE = 0.35f;
    private static final float COLLIDER_CHECK_SKIP_SPEED = 0.07f;
    private static final float COLLIDER_CHECK_MEDIUM_ANGLE = 12.0f;
    private static final float COLLIDER_CHECK_MEDIUM_SPEED = 2.40f;
    /**
     * Motion below both idle epsilons counts as rest in isSimulationIdle, provided no hit or wind
     * effect is still decaying.
     */
    private static final float IDLE_ANGLE_EPSILON = 0.0008f;
    private static final float IDLE_SPEED_EPSILON = 0.0015f;
    private static final float COLLIDER_CHECK_SKIP_ANGLE_SQ = COLLIDER_CHECK_SKIP_ANGLE * COLLIDER_CHECK_SKIP_ANGLE;
    private static final float COLLIDER_CHECK_SKIP_SPEED_SQ = COLLIDER_CHECK_SKIP_SPEED * COLLIDER_CHECK_SKIP_SPEED;
    private static final float COLLIDER_CHECK_MEDIUM_ANGLE_SQ = COLLIDER_CHECK_MEDIUM_ANGLE * COLLIDER_CHECK_MEDIUM_ANGLE;
    private static final float COLLIDER_CHECK_MEDIUM_SPEED_SQ = COLLIDER_CHECK_MEDIUM_SPEED * COLLIDER_CHECK_MEDIUM_SPEED;
    private static final float IDLE_ANGLE_EPSILON_SQ = IDLE_ANGLE_EPSILON * IDLE_ANGLE_EPSILON;
    private static final float IDLE_SPEED_EPSILON_SQ = IDLE_SPEED_EPSILON * IDLE_SPEED_EPSILON;
    /**
     * Subtracted from box maxima before flooring, so a box ending exactly on a block boundary does
     * not scan the next cell. For example, a maxX of 3.0 floors to 2 rather than 3.
     */
    private static final float BOX_MAX_EPSILON = 1.0E-7f;
    /**
     * Wind suppression loses 0.02 per tick, so the 0.98 set by a hand hit falls to zero after
     * about 49 ticks unless it is raised again.
     */
    private static final float WIND_SUPPRESSION_DECAY_PER_TICK = 0.02f;
    private static final float WIND_SUPPRESSION_FROM_HAND_HIT = 0.98f;
    private static final float WIND_SUPPRESSION_FROM_COLLISION_MIN = 0.30f;
    private static final float WIND_SUPPRESSION_FROM_COLLISION_MAX = 0.72f;
    /**
     * Largest substep in ticks. getPhysicsSubsteps blends from 0.35 down to 0.22 as chains get
     * longer.
     */
    private static final float PHYSICS_MAX_SUBSTEP_TICKS = 0.35f;
    private static final float PHYSICS_LONG_CHAIN_SUBSTEP_TICKS = 0.22f;
    /**
     * The chain speed cap grows by 0.55 per chain link; the lantern's relative speed has a fixed
     * cap. Both are soft caps, applied in stabilizeAngularVelocities.
     */
    private static final float CHAIN_MAX_ANGULAR_SPEED_BASE = 9.0f;
    private static final float CHAIN_MAX_ANGULAR_SPEED_PER_LINK = 0.55f;
    private static final float LANTERN_MAX_ANGULAR_SPEED = 13.0f;
    /**
     * Fraction of speed above a cap that is kept. It is 35 percent normally and rises toward 86
     * percent while a hand hit relaxes the limiter.
     */
    private static final float SPEED_LIMIT_OVERFLOW_RETENTION_BASE = 0.35f;
    private static final float SPEED_LIMIT_OVERFLOW_RETENTION_HIT_RELAXED = 0.86f;
    /**
     * The relax value fades at 0.03 per tick, so a full value of 1.0 lasts about 33 ticks.
     */
    private static final float HAND_HIT_LIMITER_RELAX_DECAY_PER_TICK = 0.03f;
    private static final float HAND_HIT_MAX_SPEED_RELAX_MULTIPLIER = 0.18f;
    private static final float HAND_HIT_CHAIN_BOOST_SCALE = 0.68f;
    private static final float HAND_HIT_OSCILLATION_DECAY_PER_TICK = 0.0055f;
    private static final float HAND_HIT_DAMPING_MIN_SCALE = 0.30f;
    private static final float HAND_HIT_RELATIVE_DAMPING_MIN_SCALE = 0.28f;
    /**
     * Weights that turn total angle and total speed into a 0 to 1 activity, which holds wind
     * suppression up while a hand-hit oscillation is still running.
     */
    private static final float HAND_HIT_WIND_ACTIVITY_ANGLE_WEIGHT = 0.024f;
    private static final float HAND_HIT_WIND_ACTIVITY_VELOCITY_WEIGHT = 0.13f;
    /**
     * Total tilt starts being compressed past the soft start and never exceeds the max. Both
     * limits are blended toward lower values for long chains.
     */
    private static final float TOTAL_TILT_SOFT_START_BASE = 52.0f;
    private static final float TOTAL_TILT_SOFT_START_MIN = 42.0f;
    private static final float TOTAL_TILT_MAX_BASE = 74.0f;
    private static final float TOTAL_TILT_MAX_MIN = 62.0f;
    private static final float TOTAL_TILT_OUTWARD_BRAKE = 0.40f;
    /**
     * The smallest fraction of a new hit or projectile impulse that is still applied when the
     * lantern is already at maximum tilt.
     */
    private static final float IMPULSE_HEADROOM_MIN = 0.12f;
    /**
     * The allowed lantern tilt relative to the chain grows by 1.35 degrees per link up to a cap of
     * 34. Beyond it, 55 percent of the excess is kept.
     */
    private static final float RELATIVE_ANGLE_MAX_BASE = 16.0f;
    private static final float RELATIVE_ANGLE_MAX_PER_LINK = 1.35f;
    private static final float RELATIVE_ANGLE_MAX_CAP = 34.0f;
    private static final float RELATIVE_ANGLE_OVERFLOW_COMPRESSION = 0.55f;
    private static final float RELATIVE_ANGLE_DAMPING = 0.93f;
    /**
     * Governs how far the lantern may fold back against the chain's tilt before
     * stabilizeRelativeLanternOffset pulls it back.
     */
    private static final float RELATIVE_REVERSE_PARALLEL_RATIO = 1.05f;
    private static final float RELATIVE_REVERSE_VELOCITY_DAMPING = 0.90f;
    /**
     * An attack press counts as a quick tap only if it is released within 300 ms. The tap must
     * then be consumed within 220 ms.
     */
    private static final long QUICK_HIT_MAX_DURATION_MS = 300L;
    private static final long QUICK_HIT_WINDOW_MS = 220L;
    /**
     * The player-collision latch is dropped once more than four ticks pass without player contact.
     * This also suppresses repeated hit sounds during continuous contact.
     */
    private static final int PLAYER_COLLISION_RELEASE_TICKS = 4;
    /**
     * Squared camera distances of 12, 20, 30 and 46 blocks. They set the level of detail for
     * collision sampling and collider-check stride.
     */
    private static final double PHYSICS_LOD_NEAR_DISTANCE_SQ = 12.0 * 12.0;
    private static final double PHYSICS_LOD_MID_DISTANCE_SQ = 20.0 * 20.0;
    private static final double PHYSICS_LOD_FAR_DISTANCE_SQ = 30.0 * 30.0;
    private static final double PHYSICS_LOD_CULL_DISTANCE_SQ = 46.0 * 46.0;
    /**
     * Ticks between entity-collision samples at each distance band. Active lanterns always use the
     * near interval.
     */
    private static final int COLLISION_SAMPLE_INTERVAL_NEAR = 1;
    private static final int COLLISION_SAMPLE_INTERVAL_MID = 2;
    private static final int COLLISION_SAMPLE_INTERVAL_FAR = 3;
    private static final int COLLISION_SAMPLE_INTERVAL_CULL = 5;
    /**
     * Default number of ticks physics stays forced awake after an impulse. The config can set this
     * between 20 and 400.
     */
    private static final int PHYSICS_WAKE_TICKS = 140;
    /**
     * If motion stays above these thresholds after integrating, the wake window keeps being
     * extended.
     */
    private static final float PHYSICS_WAKE_ANGLE_THRESHOLD = 0.16f;
    private static final float PHYSICS_WAKE_SPEED_THRESHOLD = 0.045f;
    private static final float PHYSICS_WAKE_ANGLE_THRESHOLD_SQ = PHYSICS_WAKE_ANGLE_THRESHOLD
            * PHYSICS_WAKE_ANGLE_THRESHOLD;
    private static final float PHYSICS_WAKE_SPEED_THRESHOLD_SQ = PHYSICS_WAKE_SPEED_THRESHOLD
            * PHYSICS_WAKE_SPEED_THRESHOLD;
    /**
     * If motion is above these thresholds, collision is sampled every tick regardless of distance.
     */
    private static final float COLLISION_ACTIVE_ANGLE_THRESHOLD = 4.0f;
    private static final float COLLISION_ACTIVE_SPEED_THRESHOLD = 0.90f;
    private static final float COLLISION_ACTIVE_ANGLE_THRESHOLD_SQ = COLLISION_ACTIVE_ANGLE_THRESHOLD
            * COLLISION_ACTIVE_ANGLE_THRESHOLD;
    private static final float COLLISION_ACTIVE_SPEED_THRESHOLD_SQ = COLLISION_ACTIVE_SPEED_THRESHOLD
            * COLLISION_ACTIVE_SPEED_THRESHOLD;
    /**
     * Broad-phase radius and vertical margin used to test the local player against a sleeping
     * lantern before the exact contact test.
     */
    private static final float SLEEP_WAKE_PLAYER_BROAD_RADIUS = 2.35f;
    private static final float SLEEP_WAKE_PLAYER_BROAD_RADIUS_SQ = SLEEP_WAKE_PLAYER_BROAD_RADIUS
            * SLEEP_WAKE_PLAYER_BROAD_RADIUS;
    private static final float SLEEP_WAKE_PLAYER_VERTICAL_MARGIN = 1.30f;
    /**
     * Stored projectile impacts older than six ticks are not consumed. The impulse scales with
     * horizontal speed and is clamped between 0.35 and 3.25.
     */
    private static final int PROJECTILE_IMPACT_MAX_AGE_TICKS = 6;
    private static final float PROJECTILE_IMPULSE_SCALE = 0.34f;
    private static final float PROJECTILE_MAX_IMPULSE = 3.25f;
    private static final float PROJECTILE_MIN_HORIZONTAL_SPEED = 0.02f;
    /**
     * Used whenever SwingingLanterns.CONFIG is null.
     */
    private static final PhysicsTuning DEFAULT_PHYSICS_TUNING = new PhysicsTuning(
            BLOCK_HIT_IMPULSE,
            PENDULUM_GRAVITY,
            PENDULUM_DAMPING,
            CHAIN_VELOCITY_TO_RELATIVE_LAG,
            LANTERN_RELATIVE_DAMPING_MULTIPLIER,
            HAND_HIT_OSCILLATION_DECAY_PER_TICK,
            HAND_HIT_DAMPING_MIN_SCALE,
            HAND_HIT_RELATIVE_DAMPING_MIN_SCALE,
            PHYSICS_WAKE_TICKS
    );
    /**
     * Attack-key edge tracker shared by all lanterns. Long.MIN_VALUE and null mean no press or tap
     * is currently recorded.
     */
    private static boolean attackWasPressed = false;
    private static long attackPressStartMs = Long.MIN_VALUE;
    private static BlockPos attackPressTarget = null;
    private static long lastQuickTapMs = Long.MIN_VALUE;
    private static BlockPos lastQuickTapPos = null;
    /**
     * Lets updateAttackTapTracker run once per millisecond even when many lanterns call it in the
     * same frame. Without it, a release edge could be seen by one lantern and then overwritten.
     */
    private static long lastAttackTrackerUpdateMs = Long.MIN_VALUE;

    private LanternCollisionPhysics() {
    }

    /**
     * Per-frame update for one lantern. The order is fixed: projectile impact, then the
     * far-and-idle cull, then delta time, then the sleep check, then throttled entity sampling,
     * then substep integration, zero snapping, and wake extension. Impulses are added to
     * velocities before integration, so a push sampled this frame moves the lantern in the same
     * frame.
     */
    static void updateFromEntityCollisions(
            Level world,
            BlockPos pos,
            State state,
            int chainCount,
            double renderTimeTicks,
            long worldTime
    ) {
        // Disabled physics resets everything, then stamps the current time. Re-enabling therefore
        // starts with a zero delta instead of a huge one.
        if (!isPhysicsEnabled()) {
            state.resetPhysics();
            state.lastPhysicsTime = renderTimeTicks;
            return;
        }

        float forceMultiplier = getPassiveImpactForceMultiplier();
        PhysicsTuning tuning = getPhysicsTuning();
        boolean hadImpulseThisFrame = false;

        // Runs before the cull check. The impulse raises velocities and wind suppression, so
        // isSimulationIdle fails and the lantern is not culled this frame.
        if (applyStoredProjectileImpact(
                world,
                pos,
                state,
                chainCount,
                forceMultiplier,
                worldTime,
                tuning.wakeTicks()
        )) {
            hadImpulseThisFrame = true;
        }

        double cameraDistanceSq = getCameraDistanceSq(pos);
        // Beyond 46 blocks, a lantern that is unlatched and at rest is zeroed and skipped. The
        // time is stamped so no delta builds up while culled.
        if (cameraDistanceSq > PHYSICS_LOD_CULL_DISTANCE_SQ
                && !state.playerCollisionLatched
                && isSimulationIdle(state)) {
            clearMicroMotion(state);
            state.lastPhysicsTime = renderTimeTicks;
            return;
        }

        // On the first update after construction or reset, the delta becomes zero rather than NaN.
        if (Double.isNaN(state.lastPhysicsTime)) {
            state.lastPhysicsTime = renderTimeTicks;
        }

        double deltaTicks = renderTimeTicks - state.lastPhysicsTime;

        // A negative delta, from time moving backward, is ignored. A gap longer than 10 ticks,
        // such as after a pause, is cut to 10.
        if (deltaTicks < 0.0) {
            deltaTicks = 0.0;
        } else if (deltaTicks > 10.0) {
            deltaTicks = 10.0;
        }

        state.lastPhysicsTime = renderTimeTicks;

        // The lantern sleeps only when its wake window has passed, no player contact is latched,
        // and it is effectively at rest.
        boolean sleeping = !isPhysicsForcedAwake(state, worldTime)
                && !state.playerCollisionLatched
                && isSimulationIdle(state);

        if (sleeping) {
            // While sleeping, only the local player is tested, which avoids an entity query.
            // Without contact, the lantern stays zeroed and the method returns before sampling or
            // integrating.
            if (!tryWakeFromSleepingPlayerContact(
                    world,
                    pos,
                    state,
                    chainCount,
                    forceMultiplier,
                    worldTime,
                    tuning.wakeTicks()
            )) {
                clearMicroMotion(state);
                return;
            }
            hadImpulseThisFrame = true;
        }

        // A missing previous sample gives Long.MAX_VALUE, so the first call always samples.
        // Math.max keeps the count at zero or above if world time goes backward.
        int collisionSampleInterval = getCollisionSampleIntervalTicks(state, chainCount, cameraDistanceSq);
        long ticksSinceSample = state.lastCollisionSampleTick == Long.MIN_VALUE
                ? Long.MAX_VALUE
                : Math.max(0L, worldTime - state.lastCollisionSampleTick);

        if (ticksSinceSample >= collisionSampleInterval) {
            // The cooldown is reduced by the real number of ticks between samples, so sparse
            // sampling does not stretch it. For example, an interval of 3 with a cooldown of 2
            // clears the cooldown at once.
            int elapsedTicks = state.lastCollisionSampleTick == Long.MIN_VALUE
                    ? collisionSampleInterval
                    : (int) Math.max(1L, ticksSinceSample);
            state.lastCollisionSampleTick = worldTime;

            // The latch drops only after more than PLAYER_COLLISION_RELEASE_TICKS without contact.
            // It is checked before sampling, so contact in this sample re-latches it with a sound.
            if (state.playerCollisionLatched
                    && (worldTime - state.lastPlayerCollisionTick) > PLAYER_COLLISION_RELEASE_TICKS) {
                state.playerCollisionLatched = false;
            }

            if (state.collisionCooldownTicks > 0) {
                state.collisionCooldownTicks = Math.max(0, state.collisionCooldownTicks - elapsedTicks);
            }

            if (state.collisionCooldownTicks == 0) {
                CollisionImpulse impulse = sampleCollisionImpulse(
                        world,
                        pos,
                        state,
                        chainCount,
                        forceMultiplier
                );

                // The hit sound plays only on the transition into the latched state. Continuous
                // contact is therefore heard once.
                if (impulse.fromPlayer()) {
                    state.lastPlayerCollisionTick = worldTime;
                    if (!state.playerCollisionLatched) {
                        playLanternHitSound(world, pos);
                        state.playerCollisionLatched = true;
                    }
                }

                if (impulse.hasImpulse()) {
                    hadImpulseThisFrame = true;
                    wakePhysics(state, worldTime, tuning.wakeTicks());
                    // With no chains, both the inertia and boost factors are 1. With 4 chains they
                    // are about 0.556 and 1.68, so an impulse is scaled by about 0.93.
                    float inertiaScale = getInertiaScale(chainCount);
                    float chainBoost = getChainImpulseBoost(chainCount);

                    float chainImpulseX = impulse.chainTiltX() * inertiaScale * chainBoost;
                    float chainImpulseZ = impulse.chainTiltZ() * inertiaScale * chainBoost;
                    float lanternImpulseX = impulse.lanternTiltX() * inertiaScale * chainBoost;
                    float lanternImpulseZ = impulse.lanternTiltZ() * inertiaScale * chainBoost;

                    // Without chain blocks there is no chain pendulum, so the whole push goes to
                    // the lantern.
                    if (chainCount <= 0) {
                        lanternImpulseX += chainImpulseX;
                        lanternImpulseZ += chainImpulseZ;
                        chainImpulseX = 0.0f;
                        chainImpulseZ = 0.0f;
                    }

                    // Each side receives its own impulse plus a share of the other's: 24 percent
                    // of the lantern impulse goes to the chain, and 30 percent of the chain
                    // impulse goes to the lantern.
                    state.chainVelocityX += chainImpulseX + (lanternImpulseX * LANTERN_TO_CHAIN_TRANSFER);
                    state.chainVelocityZ += chainImpulseZ + (lanternImpulseZ * LANTERN_TO_CHAIN_TRANSFER);
                    state.lanternVelocityX += lanternImpulseX + (chainImpulseX * CHAIN_TO_LANTERN_TRANSFER);
                    state.lanternVelocityZ += lanternImpulseZ + (chainImpulseZ * CHAIN_TO_LANTERN_TRANSFER);
                    state.windSuppression = Math.max(state.windSuppression, getCollisionWindSuppression(impulse));
                    // Blocks the next sampled impulse for two ticks, so one pass does not add
                    // force on consecutive samples.
                    state.collisionCooldownTicks = COLLISION_COOLDOWN_TICKS;
                }
            }
        }

        // Impulses from this frame stay in the velocities and are integrated on the next frame
        // with a positive delta.
        if (deltaTicks <= 0.0) {
            return;
        }

        // Zeroes leftover residue so a resting lantern renders exactly straight.
        if (!hadImpulseThisFrame && isSimulationIdle(state)) {
            clearMicroMotion(state);
            return;
        }

        float dt = (float) deltaTicks;
        // For example, a one-tick frame with no chains uses a max step of 0.35, giving ceil(2.857)
        // = 3 substeps of about 0.333 ticks each.
        int substeps = getPhysicsSubsteps(dt, chainCount);
        int colliderCheckStride = getEnvironmentConstraintStride(state, chainCount, substeps, cameraDistanceSq);
        float stepDt = dt / substeps;

        for (int i = 0; i < substeps; i++) {
            // The order matters: integrate, cap speeds, limit the lantern's fold relative to the
            // chain, compress total tilt, and only then test blocks against the final pose of the
            // substep.
            integratePendulumStep(state, chainCount, stepDt, tuning);
            stabilizeAngularVelocities(state, chainCount);
            stabilizeRelativeLanternOffset(state, chainCount);
            stabilizeTotalTilt(state, chainCount);

            // Blocks are always checked on the last substep. When the stride is below the substep
            // count, they are also checked on every stride-th substep from 0. With 4 substeps and
            // stride 2, substeps 0, 2 and 3 are checked.
            if ((i == substeps - 1 || (colliderCheckStride < substeps && i % colliderCheckStride == 0))
                    && shouldCheckEnvironmentCollider(state, chainCount)) {
                applyEnvironmentColliderConstraints(world, pos, state, chainCount);
            }
        }

        // During a hand-hit oscillation, tiny values are kept so a slow, decaying swing is not cut
        // off.
        boolean allowZeroSnap = state.handHitOscillation <= 0.0f;

        // Each axis is snapped separately, and only when both its angle and its velocity are below
        // 0.001.
        if (allowZeroSnap && Math.abs(state.chainAngleX) < 0.001f && Math.abs(state.chainVelocityX) < 0.001f) {
            state.chainAngleX = 0.0f;
            state.chainVelocityX = 0.0f;
        }

        if (allowZeroSnap && Math.abs(state.chainAngleZ) < 0.001f && Math.abs(state.chainVelocityZ) < 0.001f) {
            state.chainAngleZ = 0.0f;
            state.chainVelocityZ = 0.0f;
        }

        if (allowZeroSnap && Math.abs(state.lanternAngleX) < 0.001f && Math.abs(state.lanternVelocityX) < 0.001f) {
            state.lanternAngleX = 0.0f;
            state.lanternVelocityX = 0.0f;
        }

        if (allowZeroSnap && Math.abs(state.lanternAngleZ) < 0.001f && Math.abs(state.lanternVelocityZ) < 0.001f) {
            state.lanternAngleZ = 0.0f;
            state.lanternVelocityZ = 0.0f;
        }

        // An impulse, latch, hit effect, or enough residual motion pushes the wake deadline
        // forward. This keeps the lantern out of sleep on later frames.
        if (hadImpulseThisFrame || shouldKeepPhysicsAwake(state)) {
            wakePhysics(state, worldTime, tuning.wakeTicks());
        }
    }

    /**
     * Adds a hand-hit push while the block shows breaking progress. It acts only when a stage is
     * active now or was active before, at most once per world tick, and only if a quick attack tap
     * on this exact position is waiting. The push points horizontally away from the camera entity.
     */
    static void applyBlockHitImpulse(
            State state,
            BlockPos pos,
            int chainCount,
            int previousCrumble,
            int crumbleStage,
            long worldTime
    ) {
        if (!isPhysicsEnabled()) {
            return;
        }

        float forceMultiplier = getHitForceMultiplier();
        if (forceMultiplier <= 0.0f) {
            return;
        }

        PhysicsTuning tuning = getPhysicsTuning();
        // Negative stages on both sides mean no breaking progress, so nothing is applied.
        boolean hitActive = crumbleStage >= 0 || previousCrumble >= 0;
        // Shares lastBlockHitImpulseTick with applyManualHitImpulse, so the two paths cannot both
        // push in the same tick.
        if (!hitActive || state.lastBlockHitImpulseTick == worldTime) {
            return;
        }

        long nowMs = Util.getMillis();
        // The tracker must be updated before the tap is consumed, so that a release happening this
        // millisecond is already recorded.
        updateAttackTapTracker(nowMs);
        if (!consumeQuickTapFor(pos, nowMs)) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }

        // The camera entity is preferred over the player, so the push direction follows the
        // current view.
        Entity source = client.getCameraEntity() != null ? client.getCameraEntity() : client.player;
        if (source == null) {
            return;
        }

        double dx = (pos.getX() + 0.5) - source.getX();
        double dz = (pos.getZ() + 0.5) - source.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        // A viewer almost exactly above or below the lantern gives no usable horizontal direction,
        // so no push is applied.
        if (length <= 1.0E-4) {
            return;
        }

        double invLength = 1.0 / length;
        float dirX = (float) (dx * invLength);
        float dirZ = (float) (dz * invLength);

        float inertiaScale = getInertiaScale(chainCount);
        float chainBoost = getChainImpulseBoost(chainCount) * HAND_HIT_CHAIN_BOOST_SCALE;
        float headroom = getImpulseHeadroomFactor(state, chainCount);
        // The pair (-dirZ, dirX) is mapped onto the angle axes so that, through getPendulumPoint,
        // the lantern moves along (dirX, dirZ), away from the viewer. With no chains, multiplier 1
        // and full headroom, the size is 3.55 * 1 * 0.68 = 2.414 degrees per tick.
        float impulseX = (-dirZ) * tuning.blockHitImpulse() * inertiaScale * forceMultiplier * chainBoost * headroom;
        float impulseZ = dirX * tuning.blockHitImpulse() * inertiaScale * forceMultiplier * chainBoost * headroom;

        state.lanternVelocityX += impulseX;
        state.lanternVelocityZ += impulseZ;
        // Only chains that exist receive the 24 percent share. Otherwise the chain velocity stays
        // untouched.
        if (chainCount > 0) {
            state.chainVelocityX += impulseX * LANTERN_TO_CHAIN_TRANSFER;
            state.chainVelocityZ += impulseZ * LANTERN_TO_CHAIN_TRANSFER;
        }

        // Relaxing the speed limiter lets a hand hit overshoot the normal cap. Its strength is 1.0
        // up to 3 chains and falls to 0.62 at 11 or more.
        state.handHitLimiterRelax = getHandHitRelaxIntensity(chainCount);
        state.handHitOscillation = 1.0f;
        // The high suppression value keeps the hit swing dominant over wind, and the oscillation
        // term keeps it up while the swing is still large.
        state.windSuppression = Math.max(state.windSuppression, WIND_SUPPRESSION_FROM_HAND_HIT);
        wakePhysics(state, worldTime, tuning.wakeTicks());
        state.lastBlockHitImpulseTick = worldTime;
    }

    /**
     * Same push as applyBlockHitImpulse, but without the crumble-stage and quick-tap gates. It
     * still respects the config multiplier and the once-per-tick limit.
     */
    static void applyManualHitImpulse(
            State state,
            BlockPos pos,
            int chainCount,
            long worldTime
    ) {
        if (!isPhysicsEnabled()) {
            return;
        }

        float forceMultiplier = getHitForceMultiplier();
        if (forceMultiplier <= 0.0f) {
            return;
        }

        if (state.lastBlockHitImpulseTick == worldTime) {
            return;
        }

        PhysicsTuning tuning = getPhysicsTuning();
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }
        Entity source = client.getCameraEntity() != null ? client.getCameraEntity() : client.player;
        if (source == null) {
            return;
        }

        double dx = (pos.getX() + 0.5) - source.getX();
        double dz = (pos.getZ() + 0.5) - source.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length <= 1.0E-4) {
            return;
        }

        double invLength = 1.0 / length;
        float dirX = (float) (dx * invLength);
        float dirZ = (float) (dz * invLength);

        float inertiaScale = getInertiaScale(chainCount);
        float chainBoost = getChainImpulseBoost(chainCount) * HAND_HIT_CHAIN_BOOST_SCALE;
        float headroom = getImpulseHeadroomFactor(state, chainCount);
        float impulseX = (-dirZ) * tuning.blockHitImpulse() * inertiaScale * forceMultiplier * chainBoost * headroom;
        float impulseZ = dirX * tuning.blockHitImpulse() * inertiaScale * forceMultiplier * chainBoost * headroom;

        state.lanternVelocityX += impulseX;
        state.lanternVelocityZ += impulseZ;
        if (chainCount > 0) {
            state.chainVelocityX += impulseX * LANTERN_TO_CHAIN_TRANSFER;
            state.chainVelocityZ += impulseZ * LANTERN_TO_CHAIN_TRANSFER;
        }

        state.handHitLimiterRelax = getHandHitRelaxIntensity(chainCount);
        state.handHitOscillation = 1.0f;
        state.windSuppression = Math.max(state.windSuppression, WIND_SUPPRESSION_FROM_HAND_HIT);
        wakePhysics(state, worldTime, tuning.wakeTicks());
        state.lastBlockHitImpulseTick = worldTime;
    }

    /**
     * Accepts null so callers can reset without first checking for a state. Otherwise it clears
     * all motion, timers and latches.
     */
    static void reset(State state) {
        if (state == null) {
            return;
        }
        state.resetPhysics();
    }

    /**
     * Consumes at most one recorded impact for this position that is no older than six ticks. It
     * applies the impact as a lantern-only push along the projectile's horizontal direction and
     * returns whether anything was applied.
     */
    private static boolean applyStoredProjectileImpact(
            Level world,
            BlockPos pos,
            State state,
            int chainCount,
            float forceMultiplier,
            long worldTime,
            int wakeTicks
    ) {
        ProjectileImpactTracker.Impact impact = ProjectileImpactTracker.consumeImpact(
                pos,
                worldTime,
                PROJECTILE_IMPACT_MAX_AGE_TICKS
        );
        if (impact == null) {
            return false;
        }

        float dirLenSq = impact.directionX() * impact.directionX() + impact.directionZ() * impact.directionZ();
        // The impact has already been consumed at this point, so an impact with no usable
        // direction is dropped.
        if (dirLenSq < 1.0E-4f) {
            return false;
        }

        float dirInvLen = Mth.invSqrt(dirLenSq);
        float dirX = impact.directionX() * dirInvLen;
        float dirZ = impact.directionZ() * dirInvLen;

        // For example, a horizontal speed of 0.05 at multiplier 1 gives 0.05 * 70 * 0.34 = 1.19. A
        // speed of 1.5 gives 35.7, which is clamped to 3.25.
        float effectiveSpeed = Math.max(PROJECTILE_MIN_HORIZONTAL_SPEED, impact.horizontalSpeed());
        float headroom = getImpulseHeadroomFactor(state, chainCount);
        float baseTilt = Mth.clamp(
                effectiveSpeed * COLLISION_FORCE_SCALE * PROJECTILE_IMPULSE_SCALE * forceMultiplier,
                0.35f,
                PROJECTILE_MAX_IMPULSE
        );

        float lanternTiltX = (-dirZ) * baseTilt * headroom;
        float lanternTiltZ = dirX * baseTilt * headroom;
        // Chain tilts are zero and fromPlayer is false, so a projectile never sets the player
        // latch.
        CollisionImpulse impulse = new CollisionImpulse(
                0.0f,
                0.0f,
                lanternTiltX,
                lanternTiltZ,
                false
        );

        float inertiaScale = getInertiaScale(chainCount);
        float chainBoost = getChainImpulseBoost(chainCount);
        float lanternImpulseX = impulse.lanternTiltX() * inertiaScale * chainBoost;
        float lanternImpulseZ = impulse.lanternTiltZ() * inertiaScale * chainBoost;

        state.lanternVelocityX += lanternImpulseX;
        state.lanternVelocityZ += lanternImpulseZ;
        if (chainCount > 0) {
            state.chainVelocityX += lanternImpulseX * LANTERN_TO_CHAIN_TRANSFER;
            state.chainVelocityZ += lanternImpulseZ * LANTERN_TO_CHAIN_TRANSFER;
        }

        state.windSuppression = Math.max(state.windSuppression, getCollisionWindSuppression(impulse));
        // Stamping the sample tick delays ordinary entity sampling by a full interval, and the
        // cooldown is only ever raised. Together they keep a projectile push from being followed
        // at once by an entity push.
        state.collisionCooldownTicks = Math.max(state.collisionCooldownTicks, COLLISION_COOLDOWN_TICKS);
        state.lastCollisionSampleTick = worldTime;

        playLanternHitSound(world, pos);
        wakePhysics(state, worldTime, wakeTicks);
        return true;
    }

    /**
     * Detects press and release edges of the attack key. A press records its start time and the
     * targeted block. A release within QUICK_HIT_MAX_DURATION_MS on a targeted block becomes the
     * pending quick tap for that block.
     */
    private static void updateAttackTapTracker(long nowMs) {
        if (nowMs == lastAttackTrackerUpdateMs) {
            return;
        }
        lastAttackTrackerUpdateMs = nowMs;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.options == null) {
            return;
        }

        boolean pressed = client.options.keyAttack.isDown();
        BlockPos targetedPos = null;
        if (client.hitResult instanceof BlockHitResult blockHit) {
            targetedPos = blockHit.getBlockPos();
        }

        if (pressed && !attackWasPressed) {
            attackPressStartMs = nowMs;
            // A copy is stored so later changes to the hit result's position cannot alter the
            // remembered target.
            attackPressTarget = targetedPos == null ? null : targetedPos.immutable();
        } else if (!pressed && attackWasPressed) {
            // If the start of the press was never seen, the duration is treated as unbounded, so
            // no tap is recorded.
            long duration = attackPressStartMs == Long.MIN_VALUE ? Long.MAX_VALUE : nowMs - attackPressStartMs;
            if (duration <= QUICK_HIT_MAX_DURATION_MS && attackPressTarget != null) {
                lastQuickTapMs = nowMs;
                lastQuickTapPos = attackPressTarget;
            }
            attackPressStartMs = Long.MIN_VALUE;
            attackPressTarget = null;
        }

        attackWasPressed = pressed;

        // A tap that has not been consumed within 220 ms is dropped even if no lantern ever asks
        // for it.
        if (lastQuickTapMs != Long.MIN_VALUE && (nowMs - lastQuickTapMs) > QUICK_HIT_WINDOW_MS) {
            lastQuickTapMs = Long.MIN_VALUE;
            lastQuickTapPos = null;
        }
    }

    /**
     * One-shot check: it returns true only for the pending tap's own position while the tap is
     * fresh, and clears it on success. A different position leaves the tap waiting for its own
     * lantern.
     */
    private static boolean consumeQuickTapFor(BlockPos pos, long nowMs) {
        if (lastQuickTapMs == Long.MIN_VALUE || lastQuickTapPos == null) {
            return false;
        }

        if ((nowMs - lastQuickTapMs) > QUICK_HIT_WINDOW_MS) {
            lastQuickTapMs = Long.MIN_VALUE;
            lastQuickTapPos = null;
            return false;
        }

        if (!lastQuickTapPos.equals(pos)) {
            return false;
        }

        lastQuickTapMs = Long.MIN_VALUE;
        lastQuickTapPos = null;
        return true;
    }

    /**
     * Wake test for a sleeping lantern that looks only at the local player. Cheap checks run first
     * (alive, moving, within a broad column and height range), then the same lantern and chain
     * contact math as sampleCollisionImpulse. On contact it applies the push, latches, and wakes
     * the lantern.
     */
    private static boolean tryWakeFromSleepingPlayerContact(
            Level world,
            BlockPos pos,
            State state,
            int chainCount,
            float forceMultiplier,
            long worldTime,
            int wakeTicks
    ) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return false;
        }

        Player player = client.player;
        // Dead or spectating players never push.
        if (!player.isAlive() || player.isSpectator()) {
            return false;
        }

        Vec3 velocity = player.getDeltaMovement();
        double speedSq = velocity.x * velocity.x + velocity.z * velocity.z;
        if (speedSq < COLLISION_MIN_HORIZONTAL_SPEED_SQ) {
            return false;
        }

        double pivotX = pos.getX() + 0.5;
        double pivotZ = pos.getZ() + 0.5;
        double broadDx = player.getX() - pivotX;
        double broadDz = player.getZ() - pivotZ;
        // Broad test around the block column's centre, before any pendulum positions are computed.
        if ((broadDx * broadDx + broadDz * broadDz) > SLEEP_WAKE_PLAYER_BROAD_RADIUS_SQ) {
            return false;
        }

        double playerY = player.getY();
        // The height window runs from 1.3 below the lantern block to 1.3 above the pivot. With 2
        // chains at y 64, that is 62.7 to 68.3.
        double minWakeY = (pos.getY() - SLEEP_WAKE_PLAYER_VERTICAL_MARGIN);
        double maxWakeY = (pos.getY() + chainCount + 1.0 + SLEEP_WAKE_PLAYER_VERTICAL_MARGIN);
        if (playerY < minWakeY || playerY > maxWakeY) {
            return false;
        }

        // The pivot is the top of the topmost chain block. At rest, the chain end then sits on the
        // top face of the lantern block, and the lantern centre (length chainCount + 0.5) sits at
        // the block's middle.
        double pivotY = pos.getY() + chainCount + 1.0;
        Vec3 chainEnd = getPendulumPoint(pivotX, pivotY, pivotZ, Math.max(0.0, chainCount), state.chainAngleX, state.chainAngleZ);
        Vec3 lanternCenter = getPendulumPoint(pivotX, pivotY, pivotZ, Math.max(0.5, chainCount + 0.5), state.angleX(), state.angleZ());

        double playerDx = player.getX() - lanternCenter.x;
        double playerDz = player.getZ() - lanternCenter.z;
        // A second horizontal test, this time against the swung lantern centre, using a fixed
        // squared radius.
        if ((playerDx * playerDx + playerDz * playerDz) > 4.4099994f) {
            return false;
        }

        AABB playerBox = player.getBoundingBox();
        Vec3 playerCenter = playerBox.getCenter();
        double volume = (playerBox.maxX - playerBox.minX)
                * (playerBox.maxY - playerBox.minY)
                * (playerBox.maxZ - playerBox.minZ);
        // Box volume is used as a rough mass and clamped to between 0.6 and 2.6. A standard 0.6 by
        // 1.8 by 0.6 player gives 0.648.
        float massScale = (float) Mth.clamp(volume, 0.6, 2.6);

        double lanternDx = playerCenter.x - lanternCenter.x;
        double lanternDz = playerCenter.z - lanternCenter.z;
        double lanternHorizontalDistanceSq = lanternDx * lanternDx + lanternDz * lanternDz;
        float verticalToLantern = (float) Math.abs(playerCenter.y - lanternCenter.y);
        boolean lanternContact = lanternHorizontalDistanceSq < COLLISION_LANTERN_RADIUS_SQ
                && verticalToLantern < COLLISION_LANTERN_RADIUS;

        double nearestChainX = chainEnd.x;
        double nearestChainY = chainEnd.y;
        double nearestChainZ = chainEnd.z;
        double chainLeverT = 1.0;
        double chainSegmentX = chainEnd.x - pivotX;
        double chainSegmentY = chainEnd.y - pivotY;
        double chainSegmentZ = chainEnd.z - pivotZ;
        double chainSegmentLengthSq = chainSegmentX * chainSegmentX
                + chainSegmentY * chainSegmentY
                + chainSegmentZ * chainSegmentZ;
        // Projects the player centre onto the segment from pivot to chain end. The clamped
        // parameter t gives both the nearest chain point and a lever arm: t is 0 at the pivot and
        // 1 at the lantern.
        if (chainCount > 0 && chainSegmentLengthSq > 1.0E-6) {
            double dot = (playerCenter.x - pivotX) * chainSegmentX
                    + (playerCenter.y - pivotY) * chainSegmentY
                    + (playerCenter.z - pivotZ) * chainSegmentZ;
            chainLeverT = Mth.clamp(dot / chainSegmentLengthSq, 0.0, 1.0);
            nearestChainX = pivotX + (chainSegmentX * chainLeverT);
            nearestChainY = pivotY + (chainSegmentY * chainLeverT);
            nearestChainZ = pivotZ + (chainSegmentZ * chainLeverT);
        }

        double chainDx = playerCenter.x - nearestChainX;
        double chainDy = playerCenter.y - nearestChainY;
        double chainDz = playerCenter.z - nearestChainZ;
        double chainHorizontalDistanceSq = chainDx * chainDx + chainDz * chainDz;
        float verticalToChain = (float) Math.abs(chainDy);
        // Chain contact needs chain blocks, a horizontal distance under 0.65 and a vertical
        // distance under 0.85 to the nearest chain point.
        boolean chainContact = chainCount > 0
                && chainHorizontalDistanceSq < COLLISION_CHAIN_RADIUS_SQ
                && verticalToChain < 0.85f;

        if (!lanternContact && !chainContact) {
            return false;
        }

        // The speed is at least 0.01 here because of the earlier rejection, so the inverse is
        // finite.
        float speed = (float) Math.sqrt(speedSq);
        float invSpeed = 1.0f / speed;
        float dirX = (float) (velocity.x * invSpeed);
        float dirZ = (float) (velocity.z * invSpeed);

        float chainTiltX = 0.0f;
        float chainTiltZ = 0.0f;
        float lanternTiltX = 0.0f;
        float lanternTiltZ = 0.0f;

        if (lanternContact) {
            float lanternHorizontalDistance = (float) Math.sqrt(lanternHorizontalDistanceSq);
            float radial = 1.0f - (lanternHorizontalDistance / COLLISION_LANTERN_RADIUS);
            float vertical = 1.0f - Math.min(1.0f, verticalToLantern / COLLISION_LANTERN_RADIUS);
            // The overlap factor is the product of the radial and vertical closeness, with a floor
            // of 0.2. Even a grazing contact therefore gives a fifth of the full-overlap push.
            float force = speed * Math.max(0.2f, radial * vertical) * massScale * COLLISION_FORCE_SCALE * forceMultiplier;
            lanternTiltX += (-dirZ) * force;
            lanternTiltZ += dirX * force;
        }

        if (chainContact) {
            float chainHorizontalDistance = (float) Math.sqrt(chainHorizontalDistanceSq);
            float radial = 1.0f - (chainHorizontalDistance / COLLISION_CHAIN_RADIUS);
            float vertical = 1.0f - Math.min(1.0f, verticalToChain / 0.85f);
            // Contact close to the pivot has little leverage. The lever is clamped to 0.15 to
            // 0.95, so it always scales the push by at least 0.15 and at most 0.95.
            float lever = (float) Mth.clamp(chainLeverT, 0.15, 0.95);
            float force = speed * Math.max(0.12f, radial * vertical) * lever * massScale * COLLISION_FORCE_SCALE * COLLISION_CHAIN_FORCE_SCALE * forceMultiplier;
            chainTiltX += (-dirZ) * force;
            chainTiltZ += dirX * force;
        }

        // Each axis is clamped to COLLISION_MAX_IMPULSE before the inertia and boost scaling.
        CollisionImpulse impulse = new CollisionImpulse(
                Mth.clamp(chainTiltX, -COLLISION_MAX_IMPULSE, COLLISION_MAX_IMPULSE),
                Mth.clamp(chainTiltZ, -COLLISION_MAX_IMPULSE, COLLISION_MAX_IMPULSE),
                Mth.clamp(lanternTiltX, -COLLISION_MAX_IMPULSE, COLLISION_MAX_IMPULSE),
                Mth.clamp(lanternTiltZ, -COLLISION_MAX_IMPULSE, COLLISION_MAX_IMPULSE),
                true
        );

        if (!impulse.hasImpulse()) {
            return false;
        }

        float inertiaScale = getInertiaScale(chainCount);
        float chainBoost = getChainImpulseBoost(chainCount);

        float chainImpulseX = impulse.chainTiltX() * inertiaScale * chainBoost;
        float chainImpulseZ = impulse.chainTiltZ() * inertiaScale * chainBoost;
        float lanternImpulseX = impulse.lanternTiltX() * inertiaScale * chainBoost;
        float lanternImpulseZ = impulse.lanternTiltZ() * inertiaScale * chainBoost;

        if (chainCount <= 0) {
            lanternImpulseX += chainImpulseX;
            lanternImpulseZ += chainImpulseZ;
            chainImpulseX = 0.0f;
            chainImpulseZ = 0.0f;
        }

        state.chainVelocityX += chainImpulseX + (lanternImpulseX * LANTERN_TO_CHAIN_TRANSFER);
        state.chainVelocityZ += chainImpulseZ + (lanternImpulseZ * LANTERN_TO_CHAIN_TRANSFER);
        state.lanternVelocityX += lanternImpulseX + (chainImpulseX * CHAIN_TO_LANTERN_TRANSFER);
        state.lanternVelocityZ += lanternImpulseZ + (chainImpulseZ * CHAIN_TO_LANTERN_TRANSFER);
        state.windSuppression = Math.max(state.windSuppression, getCollisionWindSuppression(impulse));
        state.collisionCooldownTicks = COLLISION_COOLDOWN_TICKS;
        // Stamping the sample tick and player tick here makes the regular sampler in this same
        // frame wait a full interval. The latch also starts counting from now.
        state.lastCollisionSampleTick = worldTime;
        state.lastPlayerCollisionTick = worldTime;
        if (!state.playerCollisionLatched) {
            playLanternHitSound(world, pos);
            state.playerCollisionLatched = true;
        }

        wakePhysics(state, worldTime, wakeTicks);
        return true;
    }

    /**
     * Collects every live entity in a box around the pivot, chain end and lantern. Each moving
     * entity adds lantern and chain tilt contributions, and the sums are clamped. fromPlayer
     * records whether any player made contact.
     */
    private static CollisionImpulse sampleCollisionImpulse(
            Level world,
            BlockPos pos,
            State state,
            int chainCount,
            float forceMultiplier
    ) {
        double pivotX = pos.getX() + 0.5;
        double pivotY = pos.getY() + chainCount + 1.0;
        double pivotZ = pos.getZ() + 0.5;
        Vec3 chainEnd = getPendulumPoint(pivotX, pivotY, pivotZ, Math.max(0.0, chainCount), state.chainAngleX, state.chainAngleZ);
        Vec3 lanternCenter = getPendulumPoint(pivotX, pivotY, pivotZ, Math.max(0.5, chainCount + 0.5), state.angleX(), state.angleZ());

        // The box pads the pendulum 1.2 blocks horizontally and 0.95 vertically around the chain
        // end and lantern. It also always reaches 0.25 below the lantern block and 0.55 above the
        // pivot.
        double minX = Math.min(Math.min(pivotX, chainEnd.x), lanternCenter.x) - 1.2;
        double minY = Math.min(pos.getY() - 0.25, Math.min(chainEnd.y, lanternCenter.y) - 0.95);
        double minZ = Math.min(Math.min(pivotZ, chainEnd.z), lanternCenter.z) - 1.2;
        double maxX = Math.max(Math.max(pivotX, chainEnd.x), lanternCenter.x) + 1.2;
        double maxY = Math.max(pivotY + 0.55, Math.max(chainEnd.y, lanternCenter.y) + 0.95);
        double maxZ = Math.max(Math.max(pivotZ, chainEnd.z), lanternCenter.z) + 1.2;
        AABB box = new AABB(minX, minY, minZ, maxX, maxY, maxZ);

        // A null excluded entity means no entity is skipped, so the local player is included like
        // any other.
        List<Entity> entities = world.getEntities(
                (Entity) null,
                box,
                candidate -> candidate != null && candidate.isAlive() && !candidate.isRemoved()
        );

        // With no entities at all, ZERO is returned without computing the chain segment.
        if (entities.isEmpty()) {
            return CollisionImpulse.ZERO;
        }

        float chainImpulseX = 0.0f;
        float chainImpulseZ = 0.0f;
        float lanternImpulseX = 0.0f;
        float lanternImpulseZ = 0.0f;
        boolean fromPlayer = false;

        double chainSegmentX = chainEnd.x - pivotX;
        double chainSegmentY = chainEnd.y - pivotY;
        double chainSegmentZ = chainEnd.z - pivotZ;
        double chainSegmentLengthSq = chainSegmentX * chainSegmentX
                + chainSegmentY * chainSegmentY
                + chainSegmentZ * chainSegmentZ;

        for (Entity entity : entities) {
            AABB entityBox = entity.getBoundingBox();
            Vec3 entityPos = entityBox.getCenter();

            double volume = (entityBox.maxX - entityBox.minX)
                    * (entityBox.maxY - entityBox.minY)
                    * (entityBox.maxZ - entityBox.minZ);
            float massScale = (float) Mth.clamp(volume, 0.6, 2.6);

            double lanternDx = entityPos.x - lanternCenter.x;
            double lanternDz = entityPos.z - lanternCenter.z;
            double lanternHorizontalDistanceSq = lanternDx * lanternDx + lanternDz * lanternDz;
            float verticalToLantern = (float) Math.abs(entityPos.y - lanternCenter.y);
            boolean lanternContact = lanternHorizontalDistanceSq < COLLISION_LANTERN_RADIUS_SQ
                    && verticalToLantern < COLLISION_LANTERN_RADIUS;

            double nearestChainX = chainEnd.x;
            double nearestChainY = chainEnd.y;
            double nearestChainZ = chainEnd.z;
            double chainLeverT = 1.0;
            if (chainCount > 0 && chainSegmentLengthSq > 1.0E-6) {
                double dot = (entityPos.x - pivotX) * chainSegmentX
                        + (entityPos.y - pivotY) * chainSegmentY
                        + (entityPos.z - pivotZ) * chainSegmentZ;
                chainLeverT = Mth.clamp(dot / chainSegmentLengthSq, 0.0, 1.0);
                nearestChainX = pivotX + (chainSegmentX * chainLeverT);
                nearestChainY = pivotY + (chainSegmentY * chainLeverT);
                nearestChainZ = pivotZ + (chainSegmentZ * chainLeverT);
            }

            double chainDx = entityPos.x - nearestChainX;
            double chainDy = entityPos.y - nearestChainY;
            double chainDz = entityPos.z - nearestChainZ;
            double chainHorizontalDistanceSq = chainDx * chainDx + chainDz * chainDz;
            float verticalToChain = (float) Math.abs(chainDy);
            boolean chainContact = chainCount > 0
                    && chainHorizontalDistanceSq < COLLISION_CHAIN_RADIUS_SQ
                    && verticalToChain < 0.85f;

            boolean isPlayerEntity = entity instanceof Player;
            Vec3 velocity = entity.getDeltaMovement();
            double speedSq = velocity.x * velocity.x + velocity.z * velocity.z;
            // Contact is computed first, but slow entities are skipped before any force is added.
            // Standing entities therefore never push.
            if (speedSq < COLLISION_MIN_HORIZONTAL_SPEED_SQ) {
                continue;
            }

            float speed = (float) Math.sqrt(speedSq);
            float invSpeed = 1.0f / speed;
            float dirX = (float) (velocity.x * invSpeed);
            float dirZ = (float) (velocity.z * invSpeed);

            // Perpendicular direction gives a torque-like tilt force.
            if (lanternContact) {
                float lanternHorizontalDistance = (float) Math.sqrt(lanternHorizontalDistanceSq);
                float radial = 1.0f - (lanternHorizontalDistance / COLLISION_LANTERN_RADIUS);
                float vertical = 1.0f - Math.min(1.0f, verticalToLantern / COLLISION_LANTERN_RADIUS);
                float force = speed * Math.max(0.2f, radial * vertical) * massScale * COLLISION_FORCE_SCALE * forceMultiplier;
                lanternImpulseX += (-dirZ) * force;
                lanternImpulseZ += dirX * force;
                if (isPlayerEntity) {
                    fromPlayer = true;
                }
            }

            if (chainContact) {
                float chainHorizontalDistance = (float) Math.sqrt(chainHorizontalDistanceSq);
                float radial = 1.0f - (chainHorizontalDistance / COLLISION_CHAIN_RADIUS);
                float vertical = 1.0f - Math.min(1.0f, verticalToChain / 0.85f);
                float lever = (float) Mth.clamp(chainLeverT, 0.15, 0.95);
                float force = speed * Math.max(0.12f, radial * vertical) * lever * massScale * COLLISION_FORCE_SCALE * COLLISION_CHAIN_FORCE_SCALE * forceMultiplier;
                chainImpulseX += (-dirZ) * force;
                chainImpulseZ += dirX * force;
                if (isPlayerEntity) {
                    fromPlayer = true;
                }
            }
        }

        // Clamping is applied to the totals after summing, so a crowd of entities still cannot
        // exceed plus or minus 10 on any axis.
        chainImpulseX = Mth.clamp(chainImpulseX, -COLLISION_MAX_IMPULSE, COLLISION_MAX_IMPULSE);
        chainImpulseZ = Mth.clamp(chainImpulseZ, -COLLISION_MAX_IMPULSE, COLLISION_MAX_IMPULSE);
        lanternImpulseX = Mth.clamp(lanternImpulseX, -COLLISION_MAX_IMPULSE, COLLISION_MAX_IMPULSE);
        lanternImpulseZ = Mth.clamp(lanternImpulseZ, -COLLISION_MAX_IMPULSE, COLLISION_MAX_IMPULSE);

        return new CollisionImpulse(
                chainImpulseX,
                chainImpulseZ,
                lanternImpulseX,
                lanternImpulseZ,
                fromPlayer
        );
    }

    /**
     * Converts degree tilts into a world point at the given distance below the pivot: angleZ
     * swings along +X and angleX along -Z. For example, a length of 1.5 with angleZ 30 gives x =
     * pivot + 0.75 and y = pivot - 1.299.
     */
    private static Vec3 getPendulumPoint(
            double pivotX,
            double pivotY,
            double pivotZ,
            double length,
            float angleX,
            float angleZ
    ) {
        float xRad = (float) Math.toRadians(angleX);
        float zRad = (float) Math.toRadians(angleZ);
        double x = pivotX + length * Math.sin(zRad);
        double y = pivotY - length * Math.cos(zRad) * Math.cos(xRad);
        double z = pivotZ - length * Math.cos(zRad) * Math.sin(xRad);
        return new Vec3(x, y, z);
    }

    /**
     * Mutable swing state for one lantern. Chain angles are the chain's own tilt, and lantern
     * angles are measured relative to the chain. The absolute lantern tilt is their sum.
     * Long.MIN_VALUE and NaN mean that an event has not happened yet.
     */
    static final class State {
        private float chainAngleX = 0.0f;
        private float chainAngleZ = 0.0f;
        private float chainVelocityX = 0.0f;
        private float chainVelocityZ = 0.0f;
        private float lanternAngleX = 0.0f;
        private float lanternAngleZ = 0.0f;
        private float lanternVelocityX = 0.0f;
        private float lanternVelocityZ = 0.0f;
        /**
         * NaN until the first update. updateFromEntityCollisions uses this to start from a zero
         * delta.
         */
        private double lastPhysicsTime = Double.NaN;
        private long lastCollisionSampleTick = Long.MIN_VALUE;
        private int collisionCooldownTicks = 0;
        /**
         * World tick of the last hand-hit push, used to allow at most one per tick.
         */
        private long lastBlockHitImpulseTick = Long.MIN_VALUE;
        private float handHitLimiterRelax = 0.0f;
        /**
         * Set to 1 by a hand hit and decayed in integratePendulumStep. While positive, it lowers
         * damping, blocks zero snapping and idle detection, and softens the tilt brake.
         */
        private float handHitOscillation = 0.0f;
        /**
         * Read through windSuppression(). It is raised by impulses and decays at 0.02 per tick.
         */
        private float windSuppression = 0.0f;
        private long lastPlayerCollisionTick = Long.MIN_VALUE;
        private boolean playerCollisionLatched = false;
        /**
         * Physics may not sleep at or before this world tick. wakePhysics only ever moves it
         * later.
         */
        private long physicsWakeUntilTick = Long.MIN_VALUE;

        /**
         * Absolute tilt of the lantern: the chain tilt plus the lantern's tilt relative to the
         * chain.
         */
        float angleX() {
            return chainAngleX + lanternAngleX;
        }

        float angleZ() {
            return chainAngleZ + lanternAngleZ;
        }

        float chainAngleX() {
            return chainAngleX;
        }

        float chainAngleZ() {
            return chainAngleZ;
        }

        float windSuppression() {
            return windSuppression;
        }

        /**
         * Unlike clearMicroMotion, this also clears timing, cooldowns, latches and the wake
         * deadline, so the next update behaves like the first.
         */
        private void resetPhysics() {
            chainAngleX = 0.0f;
            chainAngleZ = 0.0f;
            chainVelocityX = 0.0f;
            chainVelocityZ = 0.0f;
            lanternAngleX = 0.0f;
            lanternAngleZ = 0.0f;
            lanternVelocityX = 0.0f;
            lanternVelocityZ = 0.0f;
            lastPhysicsTime = Double.NaN;
            lastCollisionSampleTick = Long.MIN_VALUE;
            collisionCooldownTicks = 0;
            lastBlockHitImpulseTick = Long.MIN_VALUE;
            handHitLimiterRelax = 0.0f;
            handHitOscillation = 0.0f;
            windSuppression = 0.0f;
            lastPlayerCollisionTick = Long.MIN_VALUE;
            playerCollisionLatched = false;
            physicsWakeUntilTick = Long.MIN_VALUE;
        }
    }

    /**
     * Tilt impulses before inertia and chain-boost scaling, split into chain and lantern parts.
     * fromPlayer drives the player latch and hit sound.
     */
    private record CollisionImpulse(
            float chainTiltX,
            float chainTiltZ,
            float lanternTiltX,
            float lanternTiltZ,
            boolean fromPlayer
    ) {
        private static final CollisionImpulse ZERO = new CollisionImpulse(0.0f, 0.0f, 0.0f, 0.0f, false);

        /**
         * Any single component above 1e-4 counts, so a push along one axis only is still applied.
         */
        private boolean hasImpulse() {
            return Math.abs(chainTiltX) > 1.0E-4f
                    || Math.abs(chainTiltZ) > 1.0E-4f
                    || Math.abs(lanternTiltX) > 1.0E-4f
                    || Math.abs(lanternTiltZ) > 1.0E-4f;
        }
    }

    /**
     * The chain pendulum gets longer with each link: 2 chains give 2.24. Gravity is divided by
     * this value and damping by its square root, so longer chains swing more slowly.
     */
    private static float getLengthScale(int chainCount) {
        int clamped = Math.max(0, chainCount);
        return 1.0f + clamped * PENDULUM_LENGTH_SCALE_PER_CHAIN;
    }

    /**
     * Heavier response for more chains: 1/(1 + 0.2n), floored at a value blended from 0.68 to
     * 0.46. For 2 chains the result is 0.714; for 5 chains, 0.5 is raised to the floor of 0.625.
     */
    private static float getInertiaScale(int chainCount) {
        int clamped = Math.max(0, chainCount);
        float value = 1.0f / (1.0f + clamped * PENDULUM_CHAIN_INERTIA_FACTOR);
        float longChain = getLongChainFactor(chainCount);
        float minValue = Mth.lerp(longChain, 0.68f, 0.46f);
        return Mth.clamp(value, minValue, 1.0f);
    }

    /**
     * Compensates long chains with a larger push: 1.24 + 0.22 times the square root of n, capped
     * between 2.10 and 1.72 for long chains. For 4 chains the result is 1.68. No chains gives
     * exactly 1.
     */
    private static float getChainImpulseBoost(int chainCount) {
        if (chainCount <= 0) {
            return 1.0f;
        }
        float clamped = Math.max(0, chainCount);
        float boost = 1.24f + ((float) Math.sqrt(clamped) * 0.22f);
        float longChain = getLongChainFactor(chainCount);
        float maxBoost = Mth.lerp(longChain, 2.10f, 1.72f);
        return Mth.clamp(boost, 1.24f, maxBoost);
    }

    /**
     * Substeps are limited to between 1 and 12. A clamped 10-tick frame with no chains would need
     * 29 and gets 12, so each step is then longer than the nominal maximum.
     */
    private static int getPhysicsSubsteps(float deltaTicks, int chainCount) {
        float longChain = getLongChainFactor(chainCount);
        float maxStep = Mth.lerp(longChain, PHYSICS_MAX_SUBSTEP_TICKS, PHYSICS_LONG_CHAIN_SUBSTEP_TICKS);
        int steps = (int) Math.ceil(deltaTicks / Math.max(0.05f, maxStep));
        return Mth.clamp(steps, 1, 12);
    }

    private static float getHandHitRelaxIntensity(int chainCount) {
        float longChain = getLongChainFactor(chainCount);
        return Mth.lerp(longChain, 1.0f, 0.62f);
    }

    /**
     * Maps chain count onto 0 to 1: 0 at 3 or fewer chains, 1 at 11 or more. For example, 7 chains
     * give 0.5. Many limits blend on this value.
     */
    private static float getLongChainFactor(int chainCount) {
        float value = (Math.max(0, chainCount) - 3.0f) / 8.0f;
        return Mth.clamp(value, 0.0f, 1.0f);
    }

    /**
     * Any decaying hit or wind effect keeps the lantern active, even when it is hanging still.
     */
    private static boolean isSimulationIdle(State state) {
        if (state.handHitLimiterRelax > 0.0f
                || state.handHitOscillation > 0.0f
                || state.windSuppression > 0.0f) {
            return false;
        }
        return getCombinedAngleMagnitudeSq(state) <= IDLE_ANGLE_EPSILON_SQ
                && getCombinedVelocityMagnitudeSq(state) <= IDLE_SPEED_EPSILON_SQ;
    }

    /**
     * Zeroes only angles and velocities. Timers, latches and the wake deadline are kept, unlike
     * resetPhysics.
     */
    private static void clearMicroMotion(State state) {
        state.chainAngleX = 0.0f;
        state.chainAngleZ = 0.0f;
        state.chainVelocityX = 0.0f;
        state.chainVelocityZ = 0.0f;
        state.lanternAngleX = 0.0f;
        state.lanternAngleZ = 0.0f;
        state.lanternVelocityX = 0.0f;
        state.lanternVelocityZ = 0.0f;
    }

    /**
     * Picks how often, in substeps, blocks are tested. Calm motion tests only the last substep;
     * moderate motion with 5 or fewer chains tests every second one; anything else tests every
     * one. Camera distance then raises the minimum stride.
     */
    private static int getEnvironmentConstraintStride(
            State state,
            int chainCount,
            int substeps,
            double cameraDistanceSq
    ) {
        if (substeps <= 1) {
            return 1;
        }

        float angleMagSq = getCombinedAngleMagnitudeSq(state);
        float speedMagSq = getCombinedVelocityMagnitudeSq(state);

        int stride;
        if (angleMagSq < COLLIDER_CHECK_SKIP_ANGLE_SQ && speedMagSq < COLLIDER_CHECK_SKIP_SPEED_SQ) {
            stride = substeps;
        } else if (angleMagSq < COLLIDER_CHECK_MEDIUM_ANGLE_SQ
                && speedMagSq < COLLIDER_CHECK_MEDIUM_SPEED_SQ
                && chainCount <= 5) {
            stride = 2;
        } else {
            stride = 1;
        }

        if (cameraDistanceSq > PHYSICS_LOD_FAR_DISTANCE_SQ) {
            // Beyond the far distance, motion under these fixed squared limits checks only the
            // last substep. Otherwise it checks at least every third substep.
            if (angleMagSq < 282.24f && speedMagSq < 16.6464f) {
                return substeps;
            }
            return Math.min(substeps, Math.max(stride, 3));
        }

        if (cameraDistanceSq > PHYSICS_LOD_MID_DISTANCE_SQ) {
            return Math.min(substeps, Math.max(stride, 2));
        }

        // Between the near and mid distances, a stride of 1 is relaxed to 2 when motion stays
        // under these fixed squared limits.
        if (cameraDistanceSq > PHYSICS_LOD_NEAR_DISTANCE_SQ
                && stride == 1
                && angleMagSq < 207.36002f
                && speedMagSq < 11.2896f) {
            return 2;
        }

        return stride;
    }

    /**
     * Skips block tests when the lantern is nearly straight and slow. Lanterns without chains use
     * slightly tighter thresholds, so they are tested a little sooner.
     */
    private static boolean shouldCheckEnvironmentCollider(State state, int chainCount) {
        float angleThreshold = chainCount > 0 ? COLLIDER_CHECK_SKIP_ANGLE : 0.28f;
        float speedThreshold = chainCount > 0 ? COLLIDER_CHECK_SKIP_SPEED : 0.056f;
        float angleMagSq = getCombinedAngleMagnitudeSq(state);
        float speedMagSq = getCombinedVelocityMagnitudeSq(state);
        return angleMagSq > angleThreshold * angleThreshold
                || speedMagSq > speedThreshold * speedThreshold;
    }

    private static float getCombinedAngleMagnitudeSq(State state) {
        float totalX = state.angleX();
        float totalZ = state.angleZ();
        return totalX * totalX + totalZ * totalZ;
    }

    private static float getCombinedVelocityMagnitudeSq(State state) {
        float totalVelocityX = state.chainVelocityX + state.lanternVelocityX;
        float totalVelocityZ = state.chainVelocityZ + state.lanternVelocityZ;
        return totalVelocityX * totalVelocityX + totalVelocityZ * totalVelocityZ;
    }

    private static float getCombinedAngleMagnitude(State state) {
        return Mth.sqrt(getCombinedAngleMagnitudeSq(state));
    }

    private static float getCombinedVelocityMagnitude(State state) {
        return Mth.sqrt(getCombinedVelocityMagnitudeSq(state));
    }

    /**
     * An active lantern (latched, hit-affected, or moving beyond the active thresholds) samples
     * every tick. Otherwise the interval grows with camera distance, and lanterns with more than 3
     * chains are sampled less often in the 20 to 30 block band.
     */
    private static int getCollisionSampleIntervalTicks(
            State state,
            int chainCount,
            double cameraDistanceSq
    ) {
        float angleMagSq = getCombinedAngleMagnitudeSq(state);
        float speedMagSq = getCombinedVelocityMagnitudeSq(state);
        boolean active = state.playerCollisionLatched
                || state.handHitOscillation > 0.0f
                || state.handHitLimiterRelax > 0.0f
                || angleMagSq > COLLISION_ACTIVE_ANGLE_THRESHOLD_SQ
                || speedMagSq > COLLISION_ACTIVE_SPEED_THRESHOLD_SQ;
        if (active) {
            return COLLISION_SAMPLE_INTERVAL_NEAR;
        }

        if (cameraDistanceSq > PHYSICS_LOD_CULL_DISTANCE_SQ) {
            return COLLISION_SAMPLE_INTERVAL_CULL;
        }
        if (cameraDistanceSq > PHYSICS_LOD_FAR_DISTANCE_SQ) {
            return COLLISION_SAMPLE_INTERVAL_FAR;
        }
        if (cameraDistanceSq > PHYSICS_LOD_MID_DISTANCE_SQ) {
            return chainCount > 3 ? COLLISION_SAMPLE_INTERVAL_FAR : COLLISION_SAMPLE_INTERVAL_MID;
        }
        if (cameraDistanceSq > PHYSICS_LOD_NEAR_DISTANCE_SQ) {
            return COLLISION_SAMPLE_INTERVAL_MID;
        }
        return COLLISION_SAMPLE_INTERVAL_NEAR;
    }

    /**
     * The deadline is only ever extended. A non-positive tick count still wakes the lantern for
     * one tick.
     */
    private static void wakePhysics(State state, long worldTime, int ticks) {
        long wakeUntil = worldTime + Math.max(1, ticks);
        state.physicsWakeUntilTick = Math.max(state.physicsWakeUntilTick, wakeUntil);
    }

    /**
     * Inclusive of the deadline tick; the sentinel means the lantern was never woken.
     */
    private static boolean isPhysicsForcedAwake(State state, long worldTime) {
        return state.physicsWakeUntilTick != Long.MIN_VALUE && worldTime <= state.physicsWakeUntilTick;
    }

    /**
     * Decides after integration whether the lantern is still moving enough to push its wake window
     * further.
     */
    private static boolean shouldKeepPhysicsAwake(State state) {
        float angleMagSq = getCombinedAngleMagnitudeSq(state);
        float speedMagSq = getCombinedVelocityMagnitudeSq(state);
        return state.playerCollisionLatched
                || state.handHitOscillation > 0.0f
                || state.handHitLimiterRelax > 0.0f
                || angleMagSq > PHYSICS_WAKE_ANGLE_THRESHOLD_SQ
                || speedMagSq > PHYSICS_WAKE_SPEED_THRESHOLD_SQ;
    }

    /**
     * Squared distance from the camera entity, or the player, to the block centre. Without a
     * client or camera it returns 0, which puts the lantern in the nearest detail band.
     */
    private static double getCameraDistanceSq(BlockPos pos) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return 0.0;
        }

        Entity cameraEntity = client.getCameraEntity() != null ? client.getCameraEntity() : client.player;
        if (cameraEntity == null) {
            return 0.0;
        }

        double dx = pos.getX() + 0.5 - cameraEntity.getX();
        double dy = pos.getY() + 0.5 - cameraEntity.getY();
        double dz = pos.getZ() + 0.5 - cameraEntity.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * One semi-implicit Euler step: each velocity is updated from gravity and damping first, and
     * the angle then advances with the new velocity. The chain step runs before the lantern step
     * so the lantern lag uses the chain's updated velocity. Decays are scaled by stepDt, so they
     * do not depend on the substep count.
     */
    private static void integratePendulumStep(
            State state,
            int chainCount,
            float stepDt,
            PhysicsTuning tuning
    ) {
        float lengthScale = getLengthScale(chainCount);
        float hitOscillation = Mth.clamp(state.handHitOscillation, 0.0f, 1.0f);
        // A full hand-hit oscillation cuts damping to the tuned minimum scale, 0.30 for the chain
        // by default. The swing after a hit therefore lasts longer.
        float chainDampingScale = Mth.lerp(hitOscillation, 1.0f, tuning.handHitDampingMinScale());
        float relativeDampingScale = Mth.lerp(hitOscillation, 1.0f, tuning.handHitRelativeDampingMinScale());

        // For 2 chains, the chain gravity is 1.36 / 2.24 = 0.607 and the damping is 0.058 / 1.497
        // = 0.0388.
        float chainGravity = tuning.pendulumGravity() / lengthScale;
        float chainDamping = (tuning.pendulumDamping() / Mth.sqrt(lengthScale)) * chainDampingScale;
        float chainAccelX = (-chainGravity * Mth.sin((float) Math.toRadians(state.chainAngleX)))
                - (chainDamping * state.chainVelocityX);
        float chainAccelZ = (-chainGravity * Mth.sin((float) Math.toRadians(state.chainAngleZ)))
                - (chainDamping * state.chainVelocityZ);

        state.chainVelocityX += chainAccelX * stepDt;
        state.chainVelocityZ += chainAccelZ * stepDt;
        state.chainAngleX += state.chainVelocityX * stepDt;
        state.chainAngleZ += state.chainVelocityZ * stepDt;

        // The lantern's own relative pendulum is short. With no chains its scale is 0.8, giving a
        // relative gravity of 1.632 / 0.8 = 2.04, so it swings faster than the chain.
        float relativeLengthScale = 0.8f + (chainCount * 0.16f);
        float relativeGravity = (tuning.pendulumGravity() * LANTERN_RELATIVE_GRAVITY_MULTIPLIER) / relativeLengthScale;
        float relativeDamping = (tuning.pendulumDamping() * tuning.lanternRelativeDampingMultiplier())
                / Mth.sqrt(relativeLengthScale)
                * relativeDampingScale;

        // Chain motion pushes the lantern's relative velocity the opposite way, so the lantern
        // trails behind the chain's swing.
        state.lanternVelocityX -= state.chainVelocityX * tuning.chainVelocityToRelativeLag() * stepDt;
        state.lanternVelocityZ -= state.chainVelocityZ * tuning.chainVelocityToRelativeLag() * stepDt;

        float lanternAccelX = (-relativeGravity * Mth.sin((float) Math.toRadians(state.lanternAngleX)))
                - (relativeDamping * state.lanternVelocityX);
        float lanternAccelZ = (-relativeGravity * Mth.sin((float) Math.toRadians(state.lanternAngleZ)))
                - (relativeDamping * state.lanternVelocityZ);

        state.lanternVelocityX += lanternAccelX * stepDt;
        state.lanternVelocityZ += lanternAccelZ * stepDt;
        state.lanternAngleX += state.lanternVelocityX * stepDt;
        state.lanternAngleZ += state.lanternVelocityZ * stepDt;

        // Decays are taken per tick times stepDt and clamped at zero.
        state.handHitLimiterRelax = Math.max(0.0f, state.handHitLimiterRelax - (HAND_HIT_LIMITER_RELAX_DECAY_PER_TICK * stepDt));
        state.handHitOscillation = Math.max(0.0f, state.handHitOscillation - (tuning.handHitOscillationDecayPerTick() * stepDt));
        state.windSuppression = Math.max(0.0f, state.windSuppression - (WIND_SUPPRESSION_DECAY_PER_TICK * stepDt));

        // While an oscillation lasts, wind suppression is kept at activity times oscillation. For
        // example, 20 degrees of tilt at 2 degrees per tick gives 0.48 + 0.26 = 0.74 activity.
        if (state.handHitOscillation > 0.0f) {
            float totalAngleX = state.angleX();
            float totalAngleZ = state.angleZ();
            float totalAngleMag = Mth.sqrt(totalAngleX * totalAngleX + totalAngleZ * totalAngleZ);
            float totalVelocityX = state.chainVelocityX + state.lanternVelocityX;
            float totalVelocityZ = state.chainVelocityZ + state.lanternVelocityZ;
            float totalVelocityMag = Mth.sqrt(totalVelocityX * totalVelocityX + totalVelocityZ * totalVelocityZ);
            float activity = Mth.clamp(
                    (totalAngleMag * HAND_HIT_WIND_ACTIVITY_ANGLE_WEIGHT) + (totalVelocityMag * HAND_HIT_WIND_ACTIVITY_VELOCITY_WEIGHT),
                    0.0f,
                    1.0f
            );
            float heldSuppression = activity * state.handHitOscillation;
            state.windSuppression = Math.max(state.windSuppression, heldSuppression);
        }
    }

    /**
     * Caps chain speed and relative lantern speed separately, scaling each velocity vector so its
     * direction is kept. A relaxed limiter raises the caps by up to 18 percent and keeps more of
     * the overflow.
     */
    private static void stabilizeAngularVelocities(State state, int chainCount) {
        float relax = Mth.clamp(state.handHitLimiterRelax, 0.0f, 1.0f);
        float maxSpeedScale = 1.0f + (HAND_HIT_MAX_SPEED_RELAX_MULTIPLIER * relax);
        float overflowRetention = Mth.lerp(relax, SPEED_LIMIT_OVERFLOW_RETENTION_BASE, SPEED_LIMIT_OVERFLOW_RETENTION_HIT_RELAXED);

        float chainMax = (CHAIN_MAX_ANGULAR_SPEED_BASE + (Math.max(0, chainCount) * CHAIN_MAX_ANGULAR_SPEED_PER_LINK)) * maxSpeedScale;
        float chainSpeed = Mth.sqrt((state.chainVelocityX * state.chainVelocityX) + (state.chainVelocityZ * state.chainVelocityZ));
        if (chainSpeed > chainMax) {
            // For example, a chain with no links and no relax has a cap of 9. A speed of 12
            // becomes 9 + 3 * 0.35 = 10.05.
            float compressed = softCompressSpeed(chainSpeed, chainMax, overflowRetention);
            float scale = compressed / chainSpeed;
            state.chainVelocityX *= scale;
            state.chainVelocityZ *= scale;
        }

        float lanternMax = LANTERN_MAX_ANGULAR_SPEED * maxSpeedScale;
        float lanternSpeed = Mth.sqrt((state.lanternVelocityX * state.lanternVelocityX) + (state.lanternVelocityZ * state.lanternVelocityZ));
        if (lanternSpeed > lanternMax) {
            float compressed = softCompressSpeed(lanternSpeed, lanternMax, overflowRetention);
            float scale = compressed / lanternSpeed;
            state.lanternVelocityX *= scale;
            state.lanternVelocityZ *= scale;
        }
    }

    /**
     * Keeps a clamped fraction of the speed above the cap instead of cutting it off hard. Speeds
     * at or below the cap are returned unchanged.
     */
    private static float softCompressSpeed(float speed, float maxSpeed, float overflowRetention) {
        if (speed <= maxSpeed) {
            return speed;
        }

        float overflow = speed - maxSpeed;
        return maxSpeed + (overflow * Mth.clamp(overflowRetention, 0.0f, 1.0f));
    }

    /**
     * Maps the largest tilt component onto 0.30 to 0.72. For example, a tilt of 5 is half of
     * COLLISION_MAX_IMPULSE, which gives 0.51.
     */
    private static float getCollisionWindSuppression(CollisionImpulse impulse) {
        float maxTilt = Math.max(
                Math.max(Math.abs(impulse.chainTiltX()), Math.abs(impulse.chainTiltZ())),
                Math.max(Math.abs(impulse.lanternTiltX()), Math.abs(impulse.lanternTiltZ()))
        );
        float normalized = Mth.clamp(maxTilt / Math.max(0.001f, COLLISION_MAX_IMPULSE), 0.0f, 1.0f);
        return Mth.lerp(normalized, WIND_SUPPRESSION_FROM_COLLISION_MIN, WIND_SUPPRESSION_FROM_COLLISION_MAX);
    }

    private static float getTotalTiltSoftStart(int chainCount) {
        float longChain = getLongChainFactor(chainCount);
        return Mth.lerp(longChain, TOTAL_TILT_SOFT_START_BASE, TOTAL_TILT_SOFT_START_MIN);
    }

    private static float getTotalTiltMax(int chainCount) {
        float longChain = getLongChainFactor(chainCount);
        return Mth.lerp(longChain, TOTAL_TILT_MAX_BASE, TOTAL_TILT_MAX_MIN);
    }

    /**
     * Scales new pushes down as the total tilt nears its maximum. The factor is 1 up to the soft
     * start, then falls linearly to 0.12. With no chains (52 to 74), a tilt of 63 gives t = 0.5
     * and a factor of 0.56.
     */
    private static float getImpulseHeadroomFactor(State state, int chainCount) {
        float totalX = state.angleX();
        float totalZ = state.angleZ();
        float magnitude = Mth.sqrt(totalX * totalX + totalZ * totalZ);
        float softStart = getTotalTiltSoftStart(chainCount);
        float maxTilt = getTotalTiltMax(chainCount);

        if (magnitude <= softStart) {
            return 1.0f;
        }

        float t = Mth.clamp((magnitude - softStart) / Math.max(0.001f, maxTilt - softStart), 0.0f, 1.0f);
        return Mth.lerp(t, 1.0f, IMPULSE_HEADROOM_MIN);
    }

    /**
     * Compresses total tilt above the soft start on an exponential curve that approaches the max.
     * Chain and lantern angles are scaled together, so their ratio is kept. Outward velocity is
     * then braked, with 58 percent taken from the chain and 42 percent from the lantern.
     */
    private static void stabilizeTotalTilt(State state, int chainCount) {
        float totalX = state.angleX();
        float totalZ = state.angleZ();
        float magnitude = Mth.sqrt(totalX * totalX + totalZ * totalZ);

        float softStart = getTotalTiltSoftStart(chainCount);
        float maxTilt = getTotalTiltMax(chainCount);
        if (magnitude <= softStart || magnitude <= 1.0E-4f) {
            return;
        }

        float range = Math.max(0.001f, maxTilt - softStart);
        float overflow = magnitude - softStart;
        // With no chains, a tilt of 63 has an overflow of 11 in a range of 22. It becomes 52 + 22
        // * (1 - e^-0.5), which is about 60.66.
        float compressed = softStart + (range * (1.0f - (float) Math.exp(-overflow / range)));
        float targetMagnitude = Math.min(compressed, maxTilt);
        float scale = targetMagnitude / magnitude;

        state.chainAngleX *= scale;
        state.chainAngleZ *= scale;
        state.lanternAngleX *= scale;
        state.lanternAngleZ *= scale;

        float nx = totalX / magnitude;
        float nz = totalZ / magnitude;
        float combinedVelocityX = state.chainVelocityX + state.lanternVelocityX;
        float combinedVelocityZ = state.chainVelocityZ + state.lanternVelocityZ;
        float outwardVelocity = combinedVelocityX * nx + combinedVelocityZ * nz;
        if (outwardVelocity <= 0.0f) {
            return;
        }

        float hitOsc = Mth.clamp(state.handHitOscillation, 0.0f, 1.0f);
        float hitBrakeScale = Mth.lerp(hitOsc, 1.0f, 0.38f);
        // The brake uses the overflow from before compression. An overflow of 11 in 22 gives 0.5 *
        // 0.4 = 0.2, softened by up to 0.38 during a hand-hit oscillation and capped at 0.9.
        float brake = Mth.clamp((overflow / range) * TOTAL_TILT_OUTWARD_BRAKE * hitBrakeScale, 0.0f, 0.9f);
        float chainShare = 0.58f;
        float lanternShare = 1.0f - chainShare;
        state.chainVelocityX -= nx * outwardVelocity * brake * chainShare;
        state.chainVelocityZ -= nz * outwardVelocity * brake * chainShare;
        state.lanternVelocityX -= nx * outwardVelocity * brake * lanternShare;
        state.lanternVelocityZ -= nz * outwardVelocity * brake * lanternShare;
    }

    /**
     * Keeps the lantern from bending too far relative to the chain, and from folding hard against
     * the chain's tilt. The first part softly compresses relative tilt above a per-chain limit.
     * The second pulls the lantern back when it lies far opposite the chain while still moving
     * that way and the chain is fast.
     */
    private static void stabilizeRelativeLanternOffset(State state, int chainCount) {
        float longChain = getLongChainFactor(chainCount);
        // For 2 chains the limit is 16 + 2.7 = 18.7. Long chains are reduced by up to 20 percent,
        // but the limit never drops below 12.
        float maxRelative = RELATIVE_ANGLE_MAX_BASE + (Math.max(0, chainCount) * RELATIVE_ANGLE_MAX_PER_LINK);
        maxRelative = Mth.clamp(maxRelative, RELATIVE_ANGLE_MAX_BASE, RELATIVE_ANGLE_MAX_CAP);
        maxRelative *= Mth.lerp(longChain, 1.0f, 0.80f);
        maxRelative = Math.max(12.0f, maxRelative);

        float relativeMag = Mth.sqrt((state.lanternAngleX * state.lanternAngleX) + (state.lanternAngleZ * state.lanternAngleZ));
        if (relativeMag > maxRelative) {
            float overflow = relativeMag - maxRelative;
            float compressed = maxRelative + (overflow * RELATIVE_ANGLE_OVERFLOW_COMPRESSION);
            float scale = compressed / relativeMag;
            state.lanternAngleX *= scale;
            state.lanternAngleZ *= scale;
            float hitOsc = Mth.clamp(state.handHitOscillation, 0.0f, 1.0f);
            // Velocity damping at the limit is 0.93 normally and eases to 0.99 during a hand-hit
            // oscillation, so hit swings lose less energy.
            float relativeDamping = Mth.lerp(hitOsc, RELATIVE_ANGLE_DAMPING, 0.99f);
            state.lanternVelocityX *= relativeDamping;
            state.lanternVelocityZ *= relativeDamping;
        }

        float chainMag = Mth.sqrt((state.chainAngleX * state.chainAngleX) + (state.chainAngleZ * state.chainAngleZ));
        if (chainMag <= 1.0E-4f) {
            return;
        }

        float nx = state.chainAngleX / chainMag;
        float nz = state.chainAngleZ / chainMag;
        float relativeParallel = (state.lanternAngleX * nx) + (state.lanternAngleZ * nz);
        float reverseParallelRatio = Mth.lerp(longChain, RELATIVE_REVERSE_PARALLEL_RATIO, 0.86f);
        // With a chain tilt of 10 and 3 or fewer chains, minParallel is -10.5 and the guard is
        // -15. A relative parallel tilt of -20 is then moved by (-10.5 + 20) * 0.45 = 4.275.
        float minParallel = -chainMag * reverseParallelRatio;
        float reverseGuard = minParallel - Math.min(10.0f, chainMag * 0.45f);
        float chainVelocityMag = Mth.sqrt((state.chainVelocityX * state.chainVelocityX) + (state.chainVelocityZ * state.chainVelocityZ));
        float relativeVelocityParallel = (state.lanternVelocityX * nx) + (state.lanternVelocityZ * nz);
        float reverseVelocityThreshold = Mth.lerp(longChain, -1.0f, -0.70f);
        float chainVelocityThreshold = Mth.lerp(longChain, 1.2f, 0.90f);
        boolean unstableReverse = relativeParallel < reverseGuard
                && relativeVelocityParallel < reverseVelocityThreshold
                && chainVelocityMag > chainVelocityThreshold;

        if (unstableReverse) {
            float adjust = (minParallel - relativeParallel) * 0.45f;
            state.lanternAngleX += nx * adjust;
            state.lanternAngleZ += nz * adjust;
            state.lanternVelocityX *= RELATIVE_REVERSE_VELOCITY_DAMPING;
            state.lanternVelocityZ *= RELATIVE_REVERSE_VELOCITY_DAMPING;
        }
    }

    /**
     * Pushes the lantern out of solid blocks. If the absolute tilt collides, bisection finds the
     * largest fraction of that tilt that is free. The angles are scaled to it, velocities are
     * damped by scale times 0.86, and outward radial velocity is removed separately from the chain
     * and the lantern.
     */
    private static void applyEnvironmentColliderConstraints(
            Level world,
            BlockPos lanternPos,
            State state,
            int chainCount
    ) {
        float totalAngleX = state.angleX();
        float totalAngleZ = state.angleZ();
        // A lantern that is already straight is never tested. This also assumes the rest pose
        // itself is free.
        if (Math.abs(totalAngleX) <= 1.0E-4f && Math.abs(totalAngleZ) <= 1.0E-4f) {
            return;
        }

        if (!collidesWithEnvironment(world, lanternPos, chainCount, totalAngleX, totalAngleZ)) {
            return;
        }

        float maxScale = findMaxNonCollidingScale(world, lanternPos, chainCount, totalAngleX, totalAngleZ);
        if (maxScale >= 0.999f) {
            return;
        }

        state.chainAngleX *= maxScale;
        state.chainAngleZ *= maxScale;
        state.lanternAngleX *= maxScale;
        state.lanternAngleZ *= maxScale;

        // For example, a free fraction of 0.6 scales all velocities by 0.516.
        float velocityScale = Mth.clamp(maxScale * COLLIDER_VELOCITY_DAMPING, 0.0f, 1.0f);
        state.chainVelocityX *= velocityScale;
        state.chainVelocityZ *= velocityScale;
        state.lanternVelocityX *= velocityScale;
        state.lanternVelocityZ *= velocityScale;

        float correctedX = state.angleX();
        float correctedZ = state.angleZ();
        float magnitude = Mth.sqrt(correctedX * correctedX + correctedZ * correctedZ);
        if (magnitude > 1.0E-4f) {
            float nx = correctedX / magnitude;
            float nz = correctedZ / magnitude;
            removeOutwardVelocity(state, nx, nz, false);
            removeOutwardVelocity(state, nx, nz, true);
        }
    }

    /**
     * Removes only the component of the chosen velocity that points along the tilt direction (nx,
     * nz). Inward and sideways motion are kept, so the lantern can still swing back or slide along
     * a wall.
     */
    private static void removeOutwardVelocity(State state, float nx, float nz, boolean relativeLantern) {
        float vx = relativeLantern ? state.lanternVelocityX : state.chainVelocityX;
        float vz = relativeLantern ? state.lanternVelocityZ : state.chainVelocityZ;
        float radialVelocity = vx * nx + vz * nz;
        if (radialVelocity > 0.0f) {
            vx -= nx * radialVelocity;
            vz -= nz * radialVelocity;
        }

        if (relativeLantern) {
            state.lanternVelocityX = vx;
            state.lanternVelocityZ = vz;
        } else {
            state.chainVelocityX = vx;
            state.chainVelocityZ = vz;
        }
    }

    /**
     * Bisection over the fraction of the given tilt, from 0 (straight) to 1 (full tilt). It
     * returns low, which is always either 0 or a fraction tested free, so the result errs toward
     * less tilt. If every tested fraction collides, it returns 0.
     */
    private static float findMaxNonCollidingScale(
            Level world,
            BlockPos lanternPos,
            int chainCount,
            float angleX,
            float angleZ
    ) {
        float low = 0.0f;
        float high = 1.0f;

        for (int i = 0; i < COLLIDER_BINARY_SEARCH_STEPS; i++) {
            float mid = (low + high) * 0.5f;
            if (collidesWithEnvironment(world, lanternPos, chainCount, angleX * mid, angleZ * mid)) {
                high = mid;
            } else {
                low = mid;
            }
        }

        return low;
    }

    /**
     * Scans every block cell that the lantern's collider box overlaps at the given tilt. It skips
     * the lantern's own column, air, and empty collision shapes, and returns true at the first
     * overlap with a real collision box.
     */
    private static boolean collidesWithEnvironment(
            Level world,
            BlockPos lanternPos,
            int chainCount,
            float angleX,
            float angleZ
    ) {
        AABB lanternBox = getLanternColliderBox(lanternPos, chainCount, angleX, angleZ);
        int minX = Mth.floor(lanternBox.minX);
        int minY = Mth.floor(lanternBox.minY);
        int minZ = Mth.floor(lanternBox.minZ);
        int maxX = Mth.floor(lanternBox.maxX - BOX_MAX_EPSILON);
        int maxY = Mth.floor(lanternBox.maxY - BOX_MAX_EPSILON);
        int maxZ = Mth.floor(lanternBox.maxZ - BOX_MAX_EPSILON);

        int lanternX = lanternPos.getX();
        int lanternY = lanternPos.getY();
        int lanternZ = lanternPos.getZ();

        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // The lantern's own block and its chain blocks always lie inside the box at
                    // rest. Without this skip, every tilt would collide.
                    if (isLanternAssemblyBlock(lanternX, lanternY, lanternZ, chainCount, x, y, z)) {
                        continue;
                    }

                    mutablePos.set(x, y, z);
                    BlockState state = world.getBlockState(mutablePos);
                    if (state.isAir()) {
                        continue;
                    }

                    VoxelShape shape = state.getCollisionShape(world, mutablePos);
                    if (shape.isEmpty()) {
                        continue;
                    }

                    if (intersectsVoxelShape(lanternBox, shape, x, y, z)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Uses strict inequalities, so boxes that only touch on a face do not count as overlapping.
     */
    private static boolean intersectsVoxelShape(
            AABB lanternBox,
            VoxelShape shape,
            int blockX,
            int blockY,
            int blockZ
    ) {
        double lanternMinX = lanternBox.minX;
        double lanternMinY = lanternBox.minY;
        double lanternMinZ = lanternBox.minZ;
        double lanternMaxX = lanternBox.maxX;
        double lanternMaxY = lanternBox.maxY;
        double lanternMaxZ = lanternBox.maxZ;

        for (AABB localBox : shape.toAabbs()) {
            double minX = localBox.minX + blockX;
            double minY = localBox.minY + blockY;
            double minZ = localBox.minZ + blockZ;
            double maxX = localBox.maxX + blockX;
            double maxY = localBox.maxY + blockY;
            double maxZ = localBox.maxZ + blockZ;

            if (maxX > lanternMinX
                    && minX < lanternMaxX
                    && maxY > lanternMinY
                    && minY < lanternMaxY
                    && maxZ > lanternMinZ
                    && minZ < lanternMaxZ) {
                return true;
            }
        }

        return false;
    }

    /**
     * True for the lantern block and the chainCount blocks directly above it in the same x and z
     * column; dy ranges from 0 to chainCount.
     */
    private static boolean isLanternAssemblyBlock(
            int lanternX,
            int lanternY,
            int lanternZ,
            int chainCount,
            int blockX,
            int blockY,
            int blockZ
    ) {
        if (blockX != lanternX || blockZ != lanternZ) {
            return false;
        }

        if (blockY == lanternY) {
            return true;
        }

        int dy = blockY - lanternY;
        return dy > 0 && dy <= chainCount;
    }

    /**
     * Places an axis-aligned box at the lantern centre, using the same point formula as
     * getPendulumPoint with length chainCount + 0.5. The box is not rotated with the tilt.
     */
    private static AABB getLanternColliderBox(
            BlockPos lanternPos,
            int chainCount,
            float angleX,
            float angleZ
    ) {
        double pivotX = lanternPos.getX() + 0.5;
        double pivotY = lanternPos.getY() + chainCount + 1.0;
        double pivotZ = lanternPos.getZ() + 0.5;
        double length = chainCount + 0.5;
        float xRad = (float) Math.toRadians(angleX);
        float zRad = (float) Math.toRadians(angleZ);

        double centerX = pivotX + length * Math.sin(zRad);
        double centerY = pivotY - length * Math.cos(zRad) * Math.cos(xRad);
        double centerZ = pivotZ - length * Math.cos(zRad) * Math.sin(xRad);

        return new AABB(
                centerX - LANTERN_COLLIDER_RADIUS,
                centerY - LANTERN_COLLIDER_HALF_HEIGHT,
                centerZ - LANTERN_COLLIDER_RADIUS,
                centerX + LANTERN_COLLIDER_RADIUS,
                centerY + LANTERN_COLLIDER_HALF_HEIGHT,
                centerZ + LANTERN_COLLIDER_RADIUS
        );
    }

    /**
     * Tunable physics parameters resolved for one update call. The config can change them between
     * calls.
     */
    private record PhysicsTuning(
            float blockHitImpulse,
            float pendulumGravity,
            float pendulumDamping,
            float chainVelocityToRelativeLag,
            float lanternRelativeDampingMultiplier,
            float handHitOscillationDecayPerTick,
            float handHitDampingMinScale,
            float handHitRelativeDampingMinScale,
            int wakeTicks
    ) {
    }

    /**
     * Reads the config on every call and clamps each value to a working range. For example, a
     * configured gravity of 5 becomes 3.0 and wake ticks of 10 become 20.
     */
    private static PhysicsTuning getPhysicsTuning() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        if (cfg == null) {
            return DEFAULT_PHYSICS_TUNING;
        }
        return new PhysicsTuning(
                Mth.clamp(cfg.physicsBlockHitImpulse, 0.5f, 6.0f),
                Mth.clamp(cfg.physicsPendulumGravity, 0.3f, 3.0f),
                Mth.clamp(cfg.physicsPendulumDamping, 0.01f, 0.25f),
                Mth.clamp(cfg.physicsChainVelocityToRelativeLag, 0.0f, 0.15f),
                Mth.clamp(cfg.physicsLanternRelativeDampingMultiplier, 0.25f, 1.5f),
                Mth.clamp(cfg.physicsHandHitOscillationDecayPerTick, 0.001f, 0.04f),
                Mth.clamp(cfg.physicsHandHitDampingMinScale, 0.1f, 1.0f),
                Mth.clamp(cfg.physicsHandHitRelativeDampingMinScale, 0.1f, 1.0f),
                Mth.clamp(cfg.physicsWakeTicks, 20, 400)
        );
    }

    /**
     * Without a config this returns 0, and both hand-hit methods return early on 0. Hand hits
     * therefore need a config.
     */
    private static float getHitForceMultiplier() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        float value = cfg != null ? cfg.hitSwingForceMultiplier : 0.0f;
        return Mth.clamp(value, 0.0f, 2.0f);
    }

    /**
     * Physics stays on when no config is loaded.
     */
    private static boolean isPhysicsEnabled() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        return cfg == null || cfg.physicsEnabled;
    }

    /**
     * A zero or negative configured multiplier falls back to 1, so turning hand hits off does not
     * stop entity and projectile pushes.
     */
    private static float getPassiveImpactForceMultiplier() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        float value = cfg != null ? cfg.hitSwingForceMultiplier : 1.0f;
        if (value <= 0.0f) {
            return 1.0f;
        }
        return Mth.clamp(value, 0.0f, 2.0f);
    }

    /**
     * Uses the hit sound of whatever block state is at the position, in the BLOCKS category at
     * volume 0.8 and pitch 1.0.
     */
    private static void playLanternHitSound(Level world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        SoundEvent sound = state.getSoundType().getHitSound();
        Minecraft client = Minecraft.getInstance();
        // Sound is played at the block centre, through the local player when there is one.
        if (client != null && client.player != null) {
            world.playSound(client.player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, SoundSource.BLOCKS, 0.8f, 1.0f);
        } else {
            world.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, SoundSource.BLOCKS, 0.8f, 1.0f);
        }
    }
}
