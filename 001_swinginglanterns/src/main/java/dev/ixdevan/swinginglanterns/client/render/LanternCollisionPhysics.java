/*
 * Drives client-side physics for hanging lanterns. Each frame, updateFromEntityCollisions takes
 * one lantern's State and collects impulses from queued projectile impacts, contraption explosion
 * bursts, sweeps of live and vanished projectiles, touching entities and server-authored swings.
 * It feeds them to that State's LanternXpbdSolver, then steps the solver in fixed substeps, adding
 * environment and neighbour contacts on selected substeps. Distance, idle and wake-deadline checks
 * decide whether a lantern is simulated at all. Static tables are shared by every lantern: the
 * per-tick projectile list, last-seen and credited projectile ids, and a neighbour capsule
 * registry cleared once per render frame. Lanterns carried by a moving frame map points,
 * directions and impulses between world and local coordinates, through a virtual level or a
 * LanternFrameTransform.
 */
package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.api.SwingEvent;
import dev.ixdevan.swinginglanterns.api.SwingListener;
import dev.ixdevan.swinginglanterns.client.addon.AddonBodies;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns;
import dev.ixdevan.swinginglanterns.client.debug.LanternPerformanceTracker.PhysicsMetrics;
import dev.ixdevan.swinginglanterns.client.util.AddonSwingMath;
import dev.ixdevan.swinginglanterns.client.util.ClientWallLanterns;
import dev.ixdevan.swinginglanterns.client.util.CreateCompatClientHelper;
import dev.ixdevan.swinginglanterns.client.util.FreeChainColumns;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.client.util.LanternRenderClock;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.physics.LanternAssemblyMapping;
import dev.ixdevan.swinginglanterns.physics.LanternCollisionMath;
import dev.ixdevan.swinginglanterns.physics.LanternEntityCollisionProbe;
import dev.ixdevan.swinginglanterns.physics.LanternExplosionBurstQueue;
import dev.ixdevan.swinginglanterns.physics.LanternFrameTransform;
import dev.ixdevan.swinginglanterns.physics.LanternHandHitQueue;
import dev.ixdevan.swinginglanterns.physics.LanternHitForce;
import dev.ixdevan.swinginglanterns.physics.LanternNeighbourRegistry;
import dev.ixdevan.swinginglanterns.physics.LanternPhysicsDebug;
import dev.ixdevan.swinginglanterns.physics.LanternPhysicsMath;
import dev.ixdevan.swinginglanterns.physics.LanternPhysicsTuning;
import dev.ixdevan.swinginglanterns.physics.LanternPhysicsTuningCache;
import dev.ixdevan.swinginglanterns.physics.LanternRemoteSwingCooldown;
import dev.ixdevan.swinginglanterns.physics.LanternServerSwingQueue;
import dev.ixdevan.swinginglanterns.physics.LanternSimulationClock;
import dev.ixdevan.swinginglanterns.physics.LanternWindForce;
import dev.ixdevan.swinginglanterns.physics.LanternXpbdSolver;
import dev.ixdevan.swinginglanterns.registry.AddonSwingEvents;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;
import dev.ixdevan.swinginglanterns.util.LanternPlayerCollisionControl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds only static methods. Per-lantern data lives in the nested State, while the static fields
 * below are caches and registries shared by every lantern updated through this class.
 */
final class LanternCollisionPhysics {
    /**
     * Normalises an entity impulse into a wind-suppression amount. An impulse of magnitude 0.07
     * gives 0.5, which getEntityCollisionWindSuppression maps to lerp(0.5, 0.3, 0.72) = 0.51.
     */
    private static final double ENTITY_COLLISION_MAX_LANTERN_IMPULSE = 0.14D;
    /**
     * Added to the simulation distance when the projectile query box is built around the camera
     * entity. With a base distance of 64 and a scaling of 1, the box is inflated by 68 blocks on
     * each side.
     */
    private static final double PROJECTILE_SWEEP_PADDING = 4.0D;
    /**
     * Together with projectileCacheLevel, this keys the cached projectile list, so every lantern
     * updated in the same tick and level reuses one entity query. Long.MIN_VALUE forces the next
     * call to query again.
     */
    private static long projectileCacheTick = Long.MIN_VALUE;
    /**
     * Lets the diagnostic header be logged once per world tick instead of once per lantern that
     * sweeps in that tick.
     */
    private static long diagnosticHeaderTick = Long.MIN_VALUE;
    /**
     * Used only by the diagnostic log: a projectile closer than this to the lantern body is logged
     * even when its sweep misses.
     */
    private static final double DIAGNOSTIC_NEAR_DISTANCE = 3.0D;
    /**
     * A vanished projectile is swept forward for min(3 ticks, 1.5 / speed) ticks of its last
     * velocity, so the sweep is never longer than 1.5 blocks. At speed 3 that is 0.5 ticks (1.5
     * blocks); at speed 0.2 it is 3 ticks (0.6 blocks).
     */
    private static final double VANISH_LOOKAHEAD_TICKS = 3.0D;
    private static final double VANISH_LOOKAHEAD_MAX_BLOCKS = 1.5D;
    /**
     * Compared by reference. When the level changes, projectilesThisTick clears the last-seen and
     * credited tables, the vanished list and the hand-hit and remote-cooldown queues.
     */
    private static Level projectileCacheLevel;
    private static List<Entity> projectileCache = List.of();
    /**
     * Maps projectile id to {x, y, z, vx, vy, vz, radius, id} from the previous refresh. Index 7
     * repeats the id so an array taken out of the map still identifies its projectile.
     */
    private static final Map<Integer, double[]> LAST_SEEN_PROJECTILES = new HashMap<>();
    /**
     * Arrays of projectiles that were present in the previous refresh and missing from the current
     * one. The whole list is replaced on every refresh.
     */
    private static List<double[]> vanishedProjectiles = List.of();
    /** Proiettili che hanno gia' colpito una lanterna: non vengono accreditati una seconda volta. */
    private static final Set<Integer> CREDITED_PROJECTILES = new HashSet<>();
    /**
     * Caps the magnitude of every projectile, stored-impact and explosion impulse. An over-long
     * vector is rescaled along its own direction, so an impulse of 0.64 is halved to 0.32.
     */
    private static final double PROJECTILE_SWEEP_MAX_IMPULSE = 0.32D;
    /** Quanto attorcigliamento prende un colpo fuori asse. */
    private static final double STRUCK_TWIST_PER_TORQUE = 4.0D;
    /**
     * The per-blow change of twist velocity is clamped to ±0.12, then the resulting velocity to
     * ±0.30. A very off-centre blow therefore cannot spin the lantern arbitrarily fast.
     */
    private static final double MAX_STRUCK_TWIST_KICK = 0.12D;
    private static final double MAX_STRUCK_TWIST_VELOCITY = 0.30D;
    /**
     * struckTwist clamps the angle to ±45 degrees and reflects the velocity with 30% kept, so the
     * lantern bounces off this limit.
     */
    private static final double MAX_STRUCK_TWIST = Math.toRadians(45.0D);
    /**
     * Used as the spring constant k in struckTwist. Since the undamped period is 2π/√k, the twist
     * oscillates with a period of 28 units of the render time passed in.
     */
    private static final double STRUCK_TWIST_STIFFNESS = Math.pow(Math.PI * 2.0D / 28.0D, 2.0D);
    private static final double STRUCK_TWIST_DAMPING = 0.053855874061539306D;
    /**
     * After an entity impulse, entity sampling pauses for this many world ticks. The pause is
     * counted down by the ticks elapsed between sampling opportunities.
     */
    private static final int COLLISION_COOLDOWN_TICKS = 2;
    /**
     * These five values, with the hand-hit and wake values below, form DEFAULT_PHYSICS_TUNING,
     * which seeds the tuning cache read through getPhysicsTuning.
     */
    private static final float BLOCK_HIT_IMPULSE = 3.55F;
    private static final float PENDULUM_GRAVITY = 1.36F;
    private static final float PENDULUM_DAMPING = 0.058F;
    private static final float CHAIN_VELOCITY_TO_RELATIVE_LAG = 0.043F;
    private static final float LANTERN_RELATIVE_DAMPING_MULTIPLIER = 0.96F;
    /**
     * Capsule radius for every chain segment in environment contacts, neighbour contacts, entity
     * probing and the look-ray test. The lantern segment uses the body profile's capsule radius
     * instead.
     */
    private static final float CHAIN_CAPSULE_RADIUS = 0.055F;
    /**
     * Extra distance added to a lantern's reach when collecting neighbour capsules, so neighbours
     * just outside the geometric reach are still gathered.
     */
    private static final double NEIGHBOUR_REACH_MARGIN = 0.5D;
    /**
     * Restitution and friction passed to the solver for lantern-to-lantern contacts; the two
     * constants below play the same role for block contacts.
     */
    private static final float LANTERN_NEIGHBOUR_RESTITUTION = 0.05F;
    private static final float LANTERN_NEIGHBOUR_FRICTION = 0.30F;
    private static final float ENVIRONMENT_RESTITUTION = 0.08F;
    private static final float ENVIRONMENT_FRICTION = 0.22F;
    /**
     * In beginXpbdStep, the frame's horizontal velocity times this factor is subtracted from the
     * apparent force, so a carried lantern trails behind its direction of travel.
     */
    private static final float MOVING_FRAME_AIR_DRAG = 0.038F;
    /**
     * Squared speed 0.0004 means a frame speed above 0.02 per tick counts as moving. Any non-zero
     * spin also counts, see isCarriedByMovingFrame.
     */
    private static final double MOVING_FRAME_AWAKE_SPEED_SQ = 0.0004D;
    /**
     * Caps the horizontal frame force at gravity × tan(38°), about 0.78 of gravity, so sudden
     * accelerations cannot tilt the lantern past roughly 38 degrees from frame force alone.
     */
    private static final float MAX_FRAME_FORCE_TILT = 38.0F;
    /**
     * Weight given to each new acceleration estimate in updateMovingFrame's exponential smoothing.
     * The remaining 62% is carried over from the previous estimate.
     */
    private static final float MOVING_FRAME_ACCELERATION_SMOOTHING = 0.38F;
    /**
     * Thresholds for how often environment contacts run. Below the skip pair, contacts run only on
     * the last substep; below the medium pair with at most five chains, on every second substep.
     */
    private static final float COLLIDER_CHECK_SKIP_ANGLE = 0.35F;
    private static final float COLLIDER_CHECK_SKIP_SPEED = 0.07F;
    private static final float COLLIDER_CHECK_MEDIUM_ANGLE = 12.0F;
    private static final float COLLIDER_CHECK_MEDIUM_SPEED = 2.4F;
    /**
     * A state whose combined angle and velocity are both under these values counts as at rest in
     * isSimulationIdle and in the far-distance skip.
     */
    private static final float IDLE_ANGLE_EPSILON = 0.0008F;
    private static final float IDLE_SPEED_EPSILON = 0.0015F;
    /**
     * Squared copies, so the checks compare against squared magnitudes without taking square
     * roots.
     */
    private static final float COLLIDER_CHECK_SKIP_ANGLE_SQ = COLLIDER_CHECK_SKIP_ANGLE * COLLIDER_CHECK_SKIP_ANGLE;
    private static final float COLLIDER_CHECK_SKIP_SPEED_SQ = COLLIDER_CHECK_SKIP_SPEED * COLLIDER_CHECK_SKIP_SPEED;
    private static final float COLLIDER_CHECK_MEDIUM_ANGLE_SQ = COLLIDER_CHECK_MEDIUM_ANGLE * COLLIDER_CHECK_MEDIUM_ANGLE;
    private static final float COLLIDER_CHECK_MEDIUM_SPEED_SQ = COLLIDER_CHECK_MEDIUM_SPEED * COLLIDER_CHECK_MEDIUM_SPEED;
    private static final float IDLE_ANGLE_EPSILON_SQ = IDLE_ANGLE_EPSILON * IDLE_ANGLE_EPSILON;
    private static final float IDLE_SPEED_EPSILON_SQ = IDLE_SPEED_EPSILON * IDLE_SPEED_EPSILON;
    /**
     * Subtracted before flooring the upper block bound, so a capsule whose extent ends exactly on
     * a block face, such as x = 3.0, does not also scan block 3.
     */
    private static final float BOX_MAX_EPSILON = 1.0e-7F;
    /**
     * Wind suppression decays by this amount per tick of step time, 0.004 per 0.2-tick substep.
     * Suppression of 0.98 from a hand hit therefore lasts about 245 substeps.
     */
    private static final float WIND_SUPPRESSION_DECAY_PER_TICK = 0.02F;
    private static final float WIND_SUPPRESSION_FROM_HAND_HIT = 0.98F;
    /**
     * Entity contacts set suppression between these bounds according to impulse size; projectile,
     * explosion and stored impacts always use the maximum.
     */
    private static final float WIND_SUPPRESSION_FROM_COLLISION_MIN = 0.3F;
    private static final float WIND_SUPPRESSION_FROM_COLLISION_MAX = 0.72F;
    /**
     * Per-tick decays of the hand-hit limiter relax and hand-hit oscillation. The oscillation
     * value is the default here, overridable through the tuning.
     */
    private static final float HAND_HIT_LIMITER_RELAX_DECAY_PER_TICK = 0.03F;
    private static final float HAND_HIT_OSCILLATION_DECAY_PER_TICK = 0.0055F;
    /**
     * Lower bounds on damping scale while a hand hit is active, carried into the tuning record for
     * the solver.
     */
    private static final float HAND_HIT_DAMPING_MIN_SCALE = 0.30F;
    private static final float HAND_HIT_RELATIVE_DAMPING_MIN_SCALE = 0.28F;
    /**
     * The player-contact latch is released at a sampling opportunity once more than 8 world ticks
     * have passed since the last player contact.
     */
    private static final int PLAYER_COLLISION_RELEASE_TICKS = 8;
    /**
     * Per-tick entity displacements larger than this, or non-finite ones, are treated as zero by
     * clampEntityDelta.
     */
    private static final double MAX_ENTITY_TICK_DELTA = 8.0D;
    /**
     * Squared camera distances of 12, 20, 30 and 46 blocks. They select the entity sampling
     * interval and the environment contact stride, and the last one sets the idle far-distance
     * skip.
     */
    private static final double PHYSICS_LOD_NEAR_DISTANCE_SQ = 144.0D;
    private static final double PHYSICS_LOD_MID_DISTANCE_SQ = 400.0D;
    private static final double PHYSICS_LOD_FAR_DISTANCE_SQ = 900.0D;
    private static final double PHYSICS_LOD_CULL_DISTANCE_SQ = 46.0D * 46.0D;
    /**
     * World ticks between entity samples for the near, mid, far and culled bands. Any active
     * lantern samples every tick regardless.
     */
    private static final int COLLISION_SAMPLE_INTERVAL_NEAR = 1;
    private static final int COLLISION_SAMPLE_INTERVAL_MID = 2;
    private static final int COLLISION_SAMPLE_INTERVAL_FAR = 3;
    private static final int COLLISION_SAMPLE_INTERVAL_CULL = 5;
    /**
     * Default number of world ticks a lantern stays forced awake after an impulse; wakePhysics
     * pushes the deadline forward by this tuning value.
     */
    private static final int PHYSICS_WAKE_TICKS = 140;
    /**
     * Above these squared angle or speed magnitudes, shouldKeepPhysicsAwake extends the wake
     * deadline after a simulated update.
     */
    private static final float PHYSICS_WAKE_ANGLE_THRESHOLD = 0.16F;
    private static final float PHYSICS_WAKE_SPEED_THRESHOLD = 0.045F;
    private static final float PHYSICS_WAKE_ANGLE_THRESHOLD_SQ = PHYSICS_WAKE_ANGLE_THRESHOLD * PHYSICS_WAKE_ANGLE_THRESHOLD;
    private static final float PHYSICS_WAKE_SPEED_THRESHOLD_SQ = PHYSICS_WAKE_SPEED_THRESHOLD * PHYSICS_WAKE_SPEED_THRESHOLD;
    /**
     * Above these squared magnitudes, a lantern counts as active and has its entities sampled
     * every tick, whatever its distance.
     */
    private static final float COLLISION_ACTIVE_ANGLE_THRESHOLD = 4.0F;
    private static final float COLLISION_ACTIVE_SPEED_THRESHOLD = 0.90F;
    private static final float COLLISION_ACTIVE_ANGLE_THRESHOLD_SQ = COLLISION_ACTIVE_ANGLE_THRESHOLD * COLLISION_ACTIVE_ANGLE_THRESHOLD;
    private static final float COLLISION_ACTIVE_SPEED_THRESHOLD_SQ = COLLISION_ACTIVE_SPEED_THRESHOLD * COLLISION_ACTIVE_SPEED_THRESHOLD;
    /** Eta' massima (tick) di un impatto registrato prima che venga scartato. */
    private static final int PROJECTILE_IMPACT_MAX_AGE_TICKS = 6;
    /**
     * Argument order must match the LanternPhysicsTuning constructor; a swapped pair would
     * silently exchange two tunings of the same type.
     */
    private static final LanternPhysicsTuning DEFAULT_PHYSICS_TUNING = new LanternPhysicsTuning(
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
     * Returns tuning derived from the config passed in, falling back on DEFAULT_PHYSICS_TUNING;
     * every physics path reads it through getPhysicsTuning.
     */
    private static final LanternPhysicsTuningCache PHYSICS_TUNING_CACHE =
        new LanternPhysicsTuningCache(DEFAULT_PHYSICS_TUNING);
    /** Massa del nodo di aggancio, come frazione della massa del corpo. */
    private static final double HANGER_NODE_MASS_PER_BODY_MASS = 0.5D;
    /**
     * Simulation distance used when no config is loaded. Otherwise the configured distance is
     * clamped to the config's bounds, then scaled by the client's entity distance scaling.
     */
    private static final double STATIC_LOD_BASE_DISTANCE = 64.0D;

    /**
     * Not instantiable: all entry points are static and take the lantern's State explicitly.
     */
    private LanternCollisionPhysics() {
    }

    /**
     * Per-frame update for one lantern. The steps run in this order: publish capsules, apply
     * queued impacts, check whether distance or sleep lets the lantern skip, sweep projectiles,
     * sample entities, apply server swings, then run the substeps. Each early return synchronises
     * the simulation clock, so skipped time is not handed to a later advance. Returns what the
     * update did, for the performance overlay.
     */
    static PhysicsMetrics updateFromEntityCollisions(Level world, BlockPos pos, State state, int chainCount, double renderTimeTicks, long worldTime) {
        // Timestamp taken before any work, so every returned PhysicsMetrics reports the full time
        // of this call, including early returns.
        long startNs = Util.getNanos();
        // With physics disabled, the lantern is zeroed each frame and the clock is kept in step.
        // Re-enabling physics then starts from rest without a backlog of substeps.
        if (!isPhysicsEnabled()) {
            state.resetPhysics();
            state.simulationClock.synchronize(renderTimeTicks);
            return PhysicsMetrics.DISABLED;
        }
        // getPassiveImpactForceMultiplier returns 1.0, so passive impacts from projectiles,
        // explosions and entities are unscaled here. Hand hits use the configured hit multiplier
        // instead.
        float forceMultiplier = getPassiveImpactForceMultiplier();
        LanternPhysicsTuning tuning = getPhysicsTuning();
        // The solver must match the current chain count before its angles are copied into State.
        // The idle and distance checks below read those copied fields.
        state.solver.ensureTopology(chainCount);
        state.synchronizeFromSolver();
        // Le capsule si pubblicano PRIMA di ogni ritorno anticipato: i vicini devono vederle
        // anche quando questa lanterna dorme.
        publishNeighbourCapsules(state, pos, chainCount);
        // Registers this lantern with the debug recorder before any early return, with a flag
        // saying whether it rides a moving frame (virtual level or transform).
        LanternPhysicsDebug.offerSubject(
            pos.asLong(), chainCount, state.frameVirtualLevel() != null || state.frameTransform != null);
        LanternPhysicsDebug.beginUpdate();
        // Set by any source that applied an impulse this update. It blocks the distance and idle
        // skips and keeps the lantern awake at the end.
        boolean hadImpulseThisFrame = false;
        // Stored impacts run first. When one applies, the live projectile sweep further down is
        // skipped for this update, so a hit reported by the tracker is not also swept again.
        boolean storedProjectileImpact = applyStoredProjectileImpact(world, pos, state, chainCount,
            forceMultiplier, worldTime, tuning.wakeTicks());
        if (storedProjectileImpact) hadImpulseThisFrame = true;
        if (applyContraptionExplosionBursts(world, pos, state, chainCount, forceMultiplier, worldTime,
                tuning.wakeTicks())) hadImpulseThisFrame = true;
        // Finche' un colpo del server aspetta in coda non c'e' ragione di congelare la simulazione.
        boolean serverSwingPending = state.body.serverAuthoredSwings()
                && LanternServerSwingQueue.hasPending(pos.asLong());
        // The lantern counts as far only when its distance means something: it has a world anchor,
        // there is no client, or it sits in the client's level. Otherwise its block position is
        // local to another level.
        double cameraDistanceSq = getCameraDistanceSq(state, pos);
        reportLevelOnce(world, state);
        // Senza ancora, in un livello diverso da quello del client la posizione e' locale e la
        // distanza dalla camera non ha significato.
        boolean lodDistanceIsMeaningful = Double.isFinite(state.worldAnchorX)
            || Minecraft.getInstance() == null
            || world == Minecraft.getInstance().level;
        // Beyond the simulation distance (64 blocks at default settings) and with nothing pending,
        // the lantern stops. Small residual motion is cleared, and the clock is synchronised so no
        // substep backlog builds up.
        if (lodDistanceIsMeaningful && !hadImpulseThisFrame && !serverSwingPending && cameraDistanceSq > getStaticLodDistanceSq() && !state.playerCollisionLatched) {
            if (getCombinedAngleMagnitudeSq(state) > IDLE_ANGLE_EPSILON_SQ || getCombinedVelocityMagnitudeSq(state) > IDLE_SPEED_EPSILON_SQ) {
                clearMicroMotion(state);
            }
            state.simulationClock.synchronize(renderTimeTicks);
            return metrics(startNs, false, true, false, 0, 0, 0);
        }
        // Lontana e gia' a riposo: niente da simulare.
        if (lodDistanceIsMeaningful && !hadImpulseThisFrame && !serverSwingPending
                && cameraDistanceSq > PHYSICS_LOD_CULL_DISTANCE_SQ && !state.playerCollisionLatched
                && isSimulationIdle(state)) {
            // This second skip covers lanterns within the simulation distance but beyond 46 blocks
            // that are already idle. With the default 64-block distance, idle lanterns between 46
            // and 64 blocks stop here.
            clearMicroMotion(state);
            state.simulationClock.synchronize(renderTimeTicks);
            return metrics(startNs, false, true, false, 0, 0, 0);
        }
        // advance consumes the render time and returns the number of fixed substeps due. From here
        // on, returns do not need to synchronise the clock.
        int substeps = state.simulationClock.advance(renderTimeTicks);
        // A lantern sleeps when its wake deadline has passed, no player contact is latched, no
        // swing is pending and every idle condition holds.
        boolean sleeping = !isPhysicsForcedAwake(state, worldTime) && !state.playerCollisionLatched && isSimulationIdle(state)
                && !serverSwingPending;
        if (sleeping) {
            // A sleeping lantern still samples entity contact on every frame, ignoring the sample
            // interval and cooldown. A player walking into a resting lantern therefore wakes it at
            // once.
            if (!tryWakeFromSleepingPlayerContact(world, pos, state, chainCount, forceMultiplier, worldTime, tuning.wakeTicks())) {
                clearMicroMotion(state);
                state.simulationClock.synchronize(renderTimeTicks);
                return metrics(startNs, true, false, false, 0, 0, 0);
            }
            hadImpulseThisFrame = true;
        }
        if (isProjectileDiagnosticsEnabled() && storedProjectileImpact) {
            SwingingLanterns.LOGGER.info("[SL-PROJ] t={} impatto da blocco applicato, sweep saltato", worldTime);
        }
        // The client level is queried even for lanterns in a virtual level, because the
        // projectiles that can reach them exist in the client's world.
        if (!storedProjectileImpact) {
            Level projectileLevel = Minecraft.getInstance() != null
                && Minecraft.getInstance().level != null
                    ? Minecraft.getInstance().level : world;
            List<Entity> projectiles = projectilesThisTick(projectileLevel, worldTime);
            // Anche i proiettili spariti in questo tick vanno provati: hanno impattato qualcosa.
            if ((!projectiles.isEmpty() || !vanishedProjectiles.isEmpty())
                    && state.lastProjectileSweepTick != worldTime) {
                // Recording the tick first limits each lantern to one sweep per world tick.
                // Several render frames within the same tick would otherwise apply the same
                // projectile motion again.
                state.lastProjectileSweepTick = worldTime;
                if (isProjectileDiagnosticsEnabled() && diagnosticHeaderTick != worldTime) {
                    diagnosticHeaderTick = worldTime;
                    SwingingLanterns.LOGGER.info("[SL-PROJ] t={} proiettili={} passThrough={}", worldTime, projectiles.size(), isPassThroughActive());
                }
                // resetProbeForProjectiles returns false for an anchored lantern without a usable
                // frame mapping. The sweep is then skipped entirely, because the colliders cannot
                // be placed in the world.
                if (resetProbeForProjectiles(state, chainCount, pos, forceMultiplier)
                        && applyProjectileSweeps(world, pos, state, chainCount, forceMultiplier, worldTime,
                        tuning.wakeTicks(), projectiles)) {
                    hadImpulseThisFrame = true;
                }
            }
        }
        // One tick while the lantern is active, otherwise 1, 2, 3 or 5 ticks by distance band. For
        // example, an idle lantern 25 blocks away with four chains gets 3.
        int collisionSampleInterval = getCollisionSampleIntervalTicks(state, chainCount, cameraDistanceSq);
        // A lantern never sampled gets Long.MAX_VALUE here, so its first chance always samples and
        // counts as having waited one full interval.
        long ticksSinceSample = state.lastCollisionSampleTick == Long.MIN_VALUE
                ? Long.MAX_VALUE : Math.max(0L, worldTime - state.lastCollisionSampleTick);
        boolean sampled = false;
        if (ticksSinceSample >= collisionSampleInterval) {
            int elapsedTicks = state.lastCollisionSampleTick == Long.MIN_VALUE
                    ? collisionSampleInterval : (int) Math.max(1L, ticksSinceSample);
            // Recorded before sampling, so the next interval is measured from this sample whether
            // or not a contact is found.
            state.lastCollisionSampleTick = worldTime;
            // The latch is cleared only here, at a sampling opportunity, once the last player
            // contact is more than PLAYER_COLLISION_RELEASE_TICKS old.
            if (state.playerCollisionLatched && worldTime - state.lastPlayerCollisionTick > PLAYER_COLLISION_RELEASE_TICKS) {
                state.playerCollisionLatched = false;
            }
            // The cooldown is reduced by the ticks actually elapsed. A cooldown of 2 with an
            // interval of 3 is therefore cleared at the very next sample rather than lasting two
            // samples.
            if (state.collisionCooldownTicks > 0) {
                state.collisionCooldownTicks = Math.max(0, state.collisionCooldownTicks - elapsedTicks);
            }
            // Sampling happens only once the cooldown has run out, so a lantern just pushed is not
            // pushed again on the next tick.
            if (state.collisionCooldownTicks == 0) {
                sampled = true;
                EntityCollisionImpulse impulse = sampleEntityCollisionImpulse(world, pos, state, chainCount, forceMultiplier);
                // The hit sound plays once per latch period. Continued contact refreshes the
                // last-contact tick without replaying the sound.
                if (impulse.fromPlayer()) {
                    state.lastPlayerCollisionTick = worldTime;
                    if (!state.playerCollisionLatched) {
                        playLanternHitSound(state, world, pos);
                        state.playerCollisionLatched = true;
                    }
                }
                // Diagnostic logging only; it does not change the physics.
                if (isProjectileDiagnosticsEnabled()) {
                    double force = Math.sqrt(impulse.impulseX() * impulse.impulseX()
                            + impulse.impulseY() * impulse.impulseY() + impulse.impulseZ() * impulse.impulseZ());
                    if (impulse.hasImpulse()) {
                        SwingingLanterns.LOGGER.info("[SL-CONTATTO] t={} collider={} contatto={} segmento={} giocatore={} forza={}",
                            worldTime, isPassThroughActive() ? "MODELLO-OSCILLANTE" : "BLOCCO-VANILLA",
                            impulse.hasImpulse(), impulse.segmentIndex(), impulse.fromPlayer(), fmt(force));
                    }
                }
                if (impulse.hasImpulse()) {}
                // The per-contact impulses stored in the probe are what reach the solver. The
                // summary record is used only for the swing event and the wind suppression.
                if (impulse.hasImpulse()) {
                    hadImpulseThisFrame = true;
                    wakePhysics(state, worldTime, tuning.wakeTicks());
                    applyEntityCollisionImpulses(state, state.entityCollisionProbe);
                    reportSwing(state, SwingEvent.Cause.ENTITY,
                            impulse.impulseX(), impulse.impulseY(), impulse.impulseZ(),
                            false, impulse.fromPlayer() && state.localPlayerPushing);
                    state.windSuppression = Math.max(state.windSuppression, getEntityCollisionWindSuppression(impulse));
                    state.collisionCooldownTicks = COLLISION_COOLDOWN_TICKS;
                    noteLocalImpulse(state);
                }
            }
        }
        // Server swings come after entity sampling. A local impulse in the last 500 ms, or a hand
        // hit already applied this tick, makes applyServerSwings discard the swing.
        if (state.body.serverAuthoredSwings() && applyServerSwings(pos, state, chainCount, worldTime)) {
            hadImpulseThisFrame = true;
        }
        // No substep is due, which happens when several render frames fall within one simulation
        // step. Sampling still ran, but nothing is integrated.
        if (substeps <= 0) return metrics(startNs, false, false, sampled, collisionSampleInterval, 0, 0);
        // Without a fresh impulse, an idle lantern skips integration and has its residual motion
        // cleared. Its wake deadline is not extended.
        if (!hadImpulseThisFrame && isSimulationIdle(state)) {
            clearMicroMotion(state);
            return metrics(startNs, false, false, sampled, collisionSampleInterval, 0, 0);
        }
        // Controls how often environment and neighbour contacts run among this update's substeps,
        // from every substep up to only the last.
        int colliderCheckStride = getEnvironmentConstraintStride(state, chainCount, substeps, cameraDistanceSq);
        // Passo fisso di simulazione per substep.
        float stepDt = 0.2F;
        // I vicini si raccolgono una volta per update, non per substep.
        collectNeighbours(state, pos, chainCount);
        // Counted for the performance metrics only.
        int colliderChecks = 0;
        for (int i = 0; i < substeps; i++) {
            // The snapshot is taken before each substep, so render interpolation blends the last
            // two substep states instead of the state from the frame start.
            state.captureInterpolationSnapshot();
            beginXpbdStep(state, chainCount, stepDt, tuning);
            // The last substep always checks contacts. Earlier ones check only when the stride is
            // below the substep count and the index is a multiple of it: with 4 substeps and
            // stride 2, substeps 0, 2 and 3 check.
            if (i == substeps - 1 || colliderCheckStride < substeps && i % colliderCheckStride == 0) {
                colliderChecks++;
                // Block contacts are skipped for a nearly still lantern unless it rides a moving
                // frame. Neighbour contacts run on every checking substep.
                if (shouldCheckEnvironmentCollider(state, chainCount)) applyEnvironmentColliderConstraints(world, pos, state, chainCount);
                applyNeighbourConstraints(state, pos, chainCount);
            }
            // endStep runs after the contacts so they take part in this substep's solve; the State
            // fields are then copied back and the decays applied.
            endXpbdStep(state, stepDt, tuning);
            // Records solver nodes for the debug overlay after each substep.
            LanternPhysicsDebug.recordNodes(state.solver, chainCount, pos.asLong());
        }
        // While a hand-hit oscillation is still decaying, no axis is snapped to zero, so a slow
        // small swing from a hit is not cut off.
        boolean allowZeroSnap = state.handHitOscillation <= 0.0F;
        // Each axis snaps independently, only when both its angle and its velocity are below
        // 0.001. A lantern still moving slowly through zero keeps its motion.
        if (allowZeroSnap && Math.abs(state.chainAngleX) < 0.001F && Math.abs(state.chainVelocityX) < 0.001F) {
            state.chainAngleX = 0.0F;
            state.chainVelocityX = 0.0F;
        }
        if (allowZeroSnap && Math.abs(state.chainAngleZ) < 0.001F && Math.abs(state.chainVelocityZ) < 0.001F) {
            state.chainAngleZ = 0.0F;
            state.chainVelocityZ = 0.0F;
        }
        if (allowZeroSnap && Math.abs(state.lanternAngleX) < 0.001F && Math.abs(state.lanternVelocityX) < 0.001F) {
            state.lanternAngleX = 0.0F;
            state.lanternVelocityX = 0.0F;
        }
        if (allowZeroSnap && Math.abs(state.lanternAngleZ) < 0.001F && Math.abs(state.lanternVelocityZ) < 0.001F) {
            state.lanternAngleZ = 0.0F;
            state.lanternVelocityZ = 0.0F;
        }
        // The deadline is extended after any impulse, or while motion stays above the wake
        // thresholds. A lantern left swinging on its own therefore stays awake until it settles.
        if (hadImpulseThisFrame || shouldKeepPhysicsAwake(state)) {
            wakePhysics(state, worldTime, tuning.wakeTicks());
        }
        return metrics(startNs, false, false, sampled, collisionSampleInterval, substeps, colliderChecks);
    }

    /** What an update did, with its time since {@code startNs}. */
    private static PhysicsMetrics metrics(long startNs, boolean slept, boolean skippedByDistance, boolean sampled,
            int sampleInterval, int substeps, int colliderChecks) {
        // The second argument marks physics as enabled; only the disabled path returns the shared
        // DISABLED metrics.
        return new PhysicsMetrics(Util.getNanos() - startNs, true, slept, skippedByDistance, sampled,
                sampleInterval, substeps, colliderChecks);
    }

    /** Colpo di mano lungo il raggio di mira: cerca il segmento piu' vicino alla posizione di
     *  render e applica l'impulso direzionale. */
    static boolean tryClaimLookRayHit(State state, BlockPos pos, int chainCount,
                                      double eyeX, double eyeY, double eyeZ,
                                      double lookX, double lookY, double lookZ,
                                      double reach, int knockbackLevel, long worldTime) {
        // A configured hit multiplier of 0, or no config at all, disables hand hits entirely. The
        // ray test is then skipped and the hit is left unclaimed.
        if (state == null || pos == null || getHitForceMultiplier() <= 0.0F) return false;
        // Only one hand impulse per lantern per world tick, shared with block hits and server
        // swings through the same field.
        if (state.lastBlockHitImpulseTick == worldTime) return false;
        LanternXpbdSolver solver = state.solver;
        // Segment geometry below is read from the solver, so its topology must match the chain
        // count first.
        solver.ensureTopology(chainCount);
        double pivotX = state.body.pivotX(pos.getX());
        double pivotY = state.body.pivotY(pos.getY(), chainCount);
        double pivotZ = state.body.pivotZ(pos.getZ());
        // The shared scratch is overwritten by each toWorldPoint call, so the segment start is
        // copied into locals before the end is converted.
        double[] scratch = WORLD_POINT_SCRATCH;
        // Segments 0 through the lantern segment inclusive are tested; the lantern segment uses
        // the body's capsule radius, the chain segments the thin chain radius.
        int lanternSegment = solver.lanternSegmentIndex();
        double bestT = Double.MAX_VALUE;
        int bestSegment = -1;
        double bestS = 0.5D;
        for (int s = 0; s <= lanternSegment; s++) {
            // If a point cannot be mapped into the world through the moving frame, the whole claim
            // fails rather than testing partial geometry.
            if (!toWorldPoint(state, pivotX + solver.segmentStartX(s), pivotY + solver.segmentStartY(s),
                    pivotZ + solver.segmentStartZ(s), scratch)) return false;
            double sx = scratch[0], sy = scratch[1], sz = scratch[2];
            if (!toWorldPoint(state, pivotX + solver.segmentEndX(s), pivotY + solver.segmentEndY(s),
                    pivotZ + solver.segmentEndZ(s), scratch)) return false;
            double radius = s == lanternSegment ? lanternColliderRadius(state) : CHAIN_CAPSULE_RADIUS;
            // The code uses hit[0] as the distance along the ray to keep the nearest capsule, and
            // hit[1] as the position along that segment. A null result means the ray misses within
            // reach.
            double[] hit = LanternCollisionMath.rayCapsule(eyeX, eyeY, eyeZ, lookX, lookY, lookZ, reach,
                    sx, sy, sz, scratch[0], scratch[1], scratch[2], radius);
            if (hit != null && hit[0] < bestT) {
                bestT = hit[0];
                bestSegment = s;
                bestS = hit[1];
            }
        }
        if (bestSegment < 0) return false;
        // Direzione del colpo dal mondo al frame locale della lanterna.
        double[] localDir = frameWorldDirectionToLocal(state, lookX, lookY, lookZ);
        if (localDir == null) return false;
        boolean lanternHit = bestSegment == lanternSegment;
        // Solver segment s maps to link chainCount - 1 - s, and the offset along the link is 1 -
        // s. With 3 links, segment 0 hit at 0.2 becomes link 2 at offset 0.8. A lantern hit uses
        // link -1 at offset 0.5.
        int linkIndex = lanternHit ? -1 : chainCount - 1 - bestSegment;
        float linkOffset = lanternHit ? 0.5F : (float) (1.0D - bestS);
        // This overload treats the hit as coming from the local player, so the configured hit
        // multiplier applies.
        applyDirectionalHitImpulse(state, chainCount, localDir[0], localDir[1], localDir[2],
                linkIndex, linkOffset, knockbackLevel, worldTime);
        return true;
    }

    /**
     * Consumes a hand hit queued for this lantern in LanternHandHitQueue and turns it into a
     * directional impulse, at most once per world tick.
     */
    static void applyBlockHitImpulse(State state, BlockPos pos, int chainCount, int previousCrumble, int crumbleStage, long worldTime) {
        if (!isPhysicsEnabled()) return;
        if (state.lastBlockHitImpulseTick == worldTime) return;
        // Cheap check before take, so lanterns with nothing queued skip the clock read and the
        // lookup.
        if (!LanternHandHitQueue.mayHavePending()) return;
        long now = Util.getMillis();
        // take matches the queued hit against this lantern's position and chain count at the
        // current wall-clock millisecond; null means nothing queued for it.
        LanternHandHitQueue.PendingHandHit hit =
            LanternHandHitQueue.take(
                pos.getX(), pos.getY(), pos.getZ(), chainCount, now);
        if (hit == null) return;
        // Uno swing del server appena ricevuto ha la precedenza sul colpo locale.
        if (state.body.serverAuthoredSwings()
            && LanternServerSwingQueue.isRecent(state.lastServerSwingMs, now, 250L)) return;
        // Maps the block Y that was hit to a link index. Integer.MIN_VALUE means the block is not
        // part of this assembly; a negative index means the lantern itself, hit at its middle.
        int linkIndex = LanternAssemblyMapping.linkForTargetBlockY(pos.getY(), chainCount, hit.posY());
        if (linkIndex == Integer.MIN_VALUE) return;
        float linkOffset = linkIndex < 0 ? 0.5F : (float) LanternAssemblyMapping.linkOffsetFromHitY(hit.posY(), hit.hitY());
        // The direction runs from the hitter's eye to the hit point, so an upward blow also lifts
        // the lantern.
        double directionX = hit.hitX() - hit.sourceX();
        double directionY = hit.hitY() - hit.sourceEyeY();
        double directionZ = hit.hitZ() - hit.sourceZ();
        // Passes the queued hit's local flag, so remote players' hits apply at full strength and
        // bypass the configured multiplier.
        double applied = applyDirectionalHitImpulse(state, chainCount, directionX, directionY, directionZ,
                linkIndex, linkOffset, hit.knockbackLevel(), worldTime, hit.local());
        double length = Math.sqrt(directionX * directionX + directionY * directionY + directionZ * directionZ);
        // Twist is added only for blows on the lantern body that were actually applied. The
        // impulse is spread along the unit horizontal direction with the applied magnitude.
        if (applied > 0.0D && linkIndex < 0 && length > 1.0e-6D) {
            twistFromBlow(state, hit.hitX(), hit.hitZ(),
                    (directionX / length) * applied, (directionZ / length) * applied);
        }
    }

    /**
     * Convenience overload for a hit without Knockback, treated as coming from the local player.
     */
    static void applyDirectionalHitImpulse(State state, int chainCount, double directionX, double directionY, double directionZ, int linkIndex, float linkOffset, long worldTime) {
        applyDirectionalHitImpulse(state, chainCount, directionX, directionY, directionZ, linkIndex, linkOffset, 0, worldTime);
    }

    /**
     * Convenience overload for a local-player hit with a given Knockback level.
     */
    static void applyDirectionalHitImpulse(State state, int chainCount, double directionX, double directionY, double directionZ, int linkIndex, float linkOffset, int knockbackLevel, long worldTime) {
        applyDirectionalHitImpulse(state, chainCount, directionX, directionY, directionZ,
                linkIndex, linkOffset, knockbackLevel, worldTime, true);
    }

    /** Applica il colpo e restituisce l'impulso usato (0 se scartato). */
    private static double applyDirectionalHitImpulse(State state, int chainCount, double directionX, double directionY, double directionZ, int linkIndex, float linkOffset, int knockbackLevel, long worldTime, boolean localPlayer) {
        // Remote hits use 1.0 regardless of config; local hits use the configured multiplier,
        // where 0 disables them.
        float forceMultiplier = localPlayer ? getHitForceMultiplier() : 1.0F;
        if (state == null || forceMultiplier <= 0.0F || state.lastBlockHitImpulseTick == worldTime) return 0.0D;
        double length = Math.sqrt(directionX * directionX + directionY * directionY + directionZ * directionZ);
        // A zero-length or non-finite direction cannot be normalised and is discarded. The tick
        // guard is then not set, so a valid hit can still land this tick.
        if (!Double.isFinite(length) || length < 0.000001D) return 0.0D;
        directionX /= length;
        directionY /= length;
        directionZ /= length;
        LanternPhysicsTuning tuning = getPhysicsTuning();
        state.solver.ensureTopology(chainCount);
        // With the default 3.55 degrees, radians(3.55) × 0.62 ≈ 0.0384 per unit multiplier, then
        // scaled by the Knockback factor. The same base appears in applyServerSwings.
        double impulse = Math.toRadians(tuning.blockHitImpulse()) * 0.62D * forceMultiplier
                * LanternHitForce.knockbackScale(
                knockbackLevel, getKnockbackScalePerLevel());
        // Chain hits go to a solver segment at the parameter converted from the link offset;
        // anything else is applied to the lantern node.
        if (linkIndex >= 0 && chainCount > 0) {
            int segment = LanternAssemblyMapping.solverSegmentForLink(chainCount, linkIndex);
            if (segment >= 0) {
                double segmentT = LanternAssemblyMapping.solverTForLinkOffset(linkOffset);
                state.solver.applyImpulseToSegment(segment, segmentT,
                        directionX * impulse, directionY * impulse, directionZ * impulse);
            }
        } else {
            state.solver.applyImpulseToLantern(directionX * impulse, directionY * impulse, directionZ * impulse);
        }
        // Longer chains relax the limiter less: 3 or fewer chains give 1.0, 7 give 0.81, 11 or
        // more give 0.62.
        state.handHitLimiterRelax = getHandHitRelaxIntensity(chainCount);
        // Starting at 1.0 and decaying each substep, this keeps the lantern non-idle, disables
        // zero snapping and forces per-tick entity sampling until it runs out.
        state.handHitOscillation = 1.0F;
        state.windSuppression = Math.max(state.windSuppression, WIND_SUPPRESSION_FROM_HAND_HIT);
        wakePhysics(state, worldTime, tuning.wakeTicks());
        // Set after the impulse, so later hand hits, block hits and server swings in this same
        // world tick are ignored.
        state.lastBlockHitImpulseTick = worldTime;
        reportSwing(state, SwingEvent.Cause.HAND,
                directionX * impulse, directionY * impulse, directionZ * impulse,
                false, localPlayer);
        // Marks a local impulse, so a server swing arriving within the next 500 ms is dropped
        // rather than applied on top.
        noteLocalImpulse(state);
        return impulse;
    }

    /** Applica alla copia locale uno swing deciso dal server. */
    private static boolean applyServerSwings(BlockPos pos, State state, int chainCount, long worldTime) {
        // take returns the next swing queued for this block position at the current wall-clock
        // millisecond, or null.
        long now = Util.getMillis();
        LanternServerSwingQueue.Swing swing =
            LanternServerSwingQueue.take(pos.asLong(), now);
        if (swing == null) return false;
        // Un impulso locale recente o un colpo gia' applicato in questo tick scartano lo swing.
        if (LanternServerSwingQueue.isRecent(state.lastLocalImpulseMs, now, 500L)
                || state.lastBlockHitImpulseTick == worldTime) return false;
        LanternPhysicsTuning tuning = getPhysicsTuning();
        // Same base impulse as a hand hit, scaled by the fraction belonging to the swing kind.
        double impulse = Math.toRadians(tuning.blockHitImpulse()) * 0.62D
                * getPassiveImpactForceMultiplier() * swing.kind().impulseFraction();
        double towardX = swing.towardX();
        double towardZ = swing.towardZ();
        // A hinged body can only swing across its hinge, so the server push is projected onto the
        // hinge's swing plane before use.
        if (state.body.hinged()) {
            // Corpo incernierato: la spinta si proietta sul piano della cerniera.
            double[] across = new double[2];
            AddonSwingMath.hingedServerPush(
                    swing.towardX(), swing.towardZ(), state.body.hingeX(), state.body.hingeZ(), across);
            towardX = across[0];
            towardZ = across[1];
        }
        // Divides by the chainPushScale that setChainPushScale multiplies into the solver impulse
        // scale, but only for bodies with a hanger, so such bodies receive the server push at the
        // body's own scale.
        impulse *= state.body.serverSwingScale();
        if (state.body.hangerLength() > 0.0D && state.chainPushScale > 0.0F) impulse /= state.chainPushScale;
        state.solver.ensureTopology(chainCount);
        // Server swings push the lantern horizontally only; no vertical component is ever applied.
        state.solver.applyImpulseToLantern(towardX * impulse, 0.0D, towardZ * impulse);
        reportSwing(state, SwingEvent.Cause.SERVER_EVENT,
                towardX * impulse, 0.0D, towardZ * impulse, true, false);
        // LEAN swings skip the hand-hit relax and oscillation, so the lantern can settle and
        // zero-snap normally after a lean; other kinds behave like a hand hit.
        if (swing.kind() != LanternServerSwingQueue.Kind.LEAN) {
            state.handHitLimiterRelax = getHandHitRelaxIntensity(chainCount);
            state.handHitOscillation = 1.0F;
        }
        state.windSuppression = Math.max(state.windSuppression, WIND_SUPPRESSION_FROM_HAND_HIT);
        wakePhysics(state, worldTime, tuning.wakeTicks());
        state.lastBlockHitImpulseTick = worldTime;
        // Read by applyBlockHitImpulse, which drops local hand hits within 250 ms of a server
        // swing on server-authored bodies.
        state.lastServerSwingMs = now;
        return true;
    }

    private static void noteLocalImpulse(State state) {
        // Wall-clock time, not world ticks, because the server swing queue compares it against
        // millisecond timestamps.
        state.lastLocalImpulseMs = Util.getMillis();
    }

    /**
     * Zeroes the simulation and moving-frame data of one lantern; see State.resetPhysics for which
     * fields survive.
     */
    static void reset(State state) {
        if (state == null) return;
        state.resetPhysics();
    }

    /**
     * Stores the scale and passes the body's impulse scale times this factor to the solver.
     * applyServerSwings later divides by the same stored value.
     */
    static void setChainPushScale(State state, float chainScale) {
        if (state == null || state.body == null) return;
        state.chainPushScale = chainScale;
        state.solver.setImpulseScale(state.body.impulseScale() * chainScale);
    }

    /**
     * A twist gain of zero or less turns twisting off and zeroes the current angle and velocity. A
     * positive gain keeps any existing twist motion.
     */
    static void setStruckTwist(State state, float twist, double axisX, double axisZ) {
        if (state == null) return;
        state.struckTwist = twist;
        state.struckAxisX = axisX;
        state.struckAxisZ = axisZ;
        if (twist <= 0.0F) {
            state.struckTwistAngle = 0.0D;
            state.struckTwistVelocity = 0.0D;
        }
    }

    /* Un colpo fuori asse ruota la lanterna attorno all'asse impostato: il momento e' braccio x impulso. */
    private static void twistFromBlow(State state, double blowX, double blowZ,
            double impulseX, double impulseZ) {
        // No twist without a positive gain or a body profile; setBody resets the gain, so it must
        // be set again after every profile change.
        if (state == null || state.struckTwist <= 0.0F || state.body == null) return;
        // Lever arm in the horizontal plane from the configured twist axis to the point where the
        // blow landed.
        double armX = blowX - state.struckAxisX;
        double armZ = blowZ - state.struckAxisZ;
        // Vertical component of arm × impulse. An arm of (0.2, 0) with an impulse of (0, 0.05)
        // gives -0.01.
        double torque = armZ * impulseX - armX * impulseZ;
        if (!Double.isFinite(torque)) return;
        // Heavier bodies twist less; the mass is floored at 0.25 to avoid huge kicks. Torque -0.01
        // with impulse scale 1 and mass 1 gives a kick of -0.04, inside the ±0.12 clamp.
        double kick = torque * STRUCK_TWIST_PER_TORQUE * state.body.impulseScale()
            / Math.max(0.25D, state.body.mass());
        kick = Math.max(-MAX_STRUCK_TWIST_KICK, Math.min(MAX_STRUCK_TWIST_KICK, kick));
        state.struckTwistVelocity = Math.max(-MAX_STRUCK_TWIST_VELOCITY,
            Math.min(MAX_STRUCK_TWIST_VELOCITY, state.struckTwistVelocity + kick));
    }

    /** Torsione da colpo, integrata a passi fissi indipendenti dal frame rate. */
    static float struckTwist(State state, double renderTime) {
        // With twisting disabled, the lantern reports no twist and its time stamp is left
        // untouched.
        if (state == null || state.struckTwist <= 0.0F) return 0.0F;
        // The time is stored before any return, so the first call only records a start time and
        // returns the current angle without integrating.
        double previous = state.struckTwistTime;
        state.struckTwistTime = renderTime;
        if (Double.isNaN(previous) || !Double.isFinite(renderTime)) return (float) state.struckTwistAngle;
        // Elapsed time is clamped to 4 units, so a long gap between frames cannot integrate a
        // large jump; negative gaps count as zero.
        double elapsed = Math.max(0.0D, Math.min(4.0D, renderTime - previous));
        if (elapsed <= 0.0D || (state.struckTwistAngle == 0.0D && state.struckTwistVelocity == 0.0D)) {
            return (float) state.struckTwistAngle;
        }
        final double settleAngle = 0.0001D;
        final double settleVelocity = 0.00001D;
        // Splits the gap into equal steps of at most 0.25: a gap of 1.0 gives four steps of 0.25,
        // a gap of 0.3 gives two steps of 0.15.
        int steps = (int) Math.ceil(elapsed / 0.25D);
        double step = elapsed / steps;
        double twist = state.struckTwistAngle;
        double velocity = state.struckTwistVelocity;
        for (int i = 0; i < steps; i++) {
            // Semi-implicit Euler: the velocity is updated from spring and damping first, and the
            // angle then uses the new velocity, which keeps the oscillation stable at these step
            // sizes.
            velocity += (-STRUCK_TWIST_STIFFNESS * twist - STRUCK_TWIST_DAMPING * velocity) * step;
            twist += velocity * step;
            // Hitting the ±45 degree limit pins the angle there and reverses the velocity, keeping
            // 30% of it.
            if (Math.abs(twist) > MAX_STRUCK_TWIST) {
                twist = Math.copySign(MAX_STRUCK_TWIST, twist);
                velocity = -velocity * 0.30D;
            }
        }
        // Tiny residual motion is cleared so the next call takes the early return in the
        // zero-motion check.
        if (Math.abs(twist) < settleAngle && Math.abs(velocity) < settleVelocity) {
            twist = 0.0D;
            velocity = 0.0D;
        }
        state.struckTwistAngle = twist;
        state.struckTwistVelocity = velocity;
        return (float) twist;
    }

    static void setSwingListener(State state, SwingListener listener, long blockPos) {
        if (state == null) return;
        // A null listener is stored as SwingListener.NONE, so reportSwing can test identity
        // without a null check.
        state.swingListener = listener == null ? SwingListener.NONE : listener;
        state.swingListenerPos = blockPos;
    }

    private static void reportSwing(State state, SwingEvent.Cause cause,
            double dx, double dy, double dz, boolean serverAuthored, boolean localPlayer) {
        // No event is built when no listener is attached, which is the common case for plain
        // lanterns.
        if (state.swingListener != SwingListener.NONE) {
            AddonSwingEvents.fire(state.swingListener,
                    state.swingListenerPos, cause, dx, dy, dz, serverAuthored, localPlayer);
        }
    }

    static void setBody(State state, LanternBodyProfile body) {
        // An equal profile returns early, so calling this every frame does not reset the twist
        // gain or reconfigure the solver.
        if (state == null || body == null || body.equals(state.body)) return;
        state.body = body;
        // Changing the profile disables twisting until setStruckTwist is called again for the new
        // body.
        state.struckTwist = 0.0F;
        // I limiti del profilo passano direttamente al solver.
        state.solver.setLanternSuspensionLength(body.suspensionLength());
        // The hinge, swing limit, impulse scale, hanger length and masses all come from the
        // profile. The chain push scale set by setChainPushScale is replaced by the body's plain
        // impulse scale here.
        state.solver.setHinge(body.hingeX(), body.hingeZ());
        state.solver.setMaxSwingAngle(body.maxAngleRadians());
        state.solver.setImpulseScale(body.impulseScale());
        state.solver.setHangerLength(body.hangerLength());
        state.solver.setLanternMass(body.mass());
        // The hanger node weighs half the body mass when there is a hanger, and nothing otherwise.
        state.solver.setHangerNodeMass(body.hangerLength() > 0.0D ? body.mass() * HANGER_NODE_MASS_PER_BODY_MASS : 0.0D);
        // Il collider a capsula segue il profilo.
        state.entityCollisionProbe.setLanternBody(
                state.solver.lanternSuspensionLength() + state.solver.hangerLength(),
                body.capsuleHalfLength(),
                body.capsuleRadius()
        );
    }

    /**
     * Narrowed to float for the solver and contact code; the profile stores doubles.
     */
    private static float lanternColliderRadius(State state) {
        return (float) state.body.capsuleRadius();
    }

    private static float lanternCapsuleHalfLength(State state) {
        return (float) state.body.capsuleHalfLength();
    }

    /**
     * Wind tilt targets are clamped to ±24. Any value beyond ±0.02 keeps the lantern from counting
     * as idle.
     */
    static void setWindTarget(State state, float windX, float windZ) {
        if (state == null) return;
        state.windTargetTiltX = Mth.clamp(windX, -24.0F, 24.0F);
        state.windTargetTiltZ = Mth.clamp(windZ, -24.0F, 24.0F);
    }

    static void setMovingFrame(State state,
                               double renderTimeTicks, double worldX, double worldY, double worldZ,
                               double velocityX, double velocityY, double velocityZ,
                               double gravityX, double gravityY, double gravityZ) {
        if (state == null) return;
        // Must run before the new values are stored, because it derives acceleration from the
        // difference between the previous and the new frame velocity.
        updateMovingFrame(state, renderTimeTicks, velocityX, velocityY, velocityZ);
        state.gravityDirectionX = gravityX;
        state.gravityDirectionY = gravityY;
        state.gravityDirectionZ = gravityZ;
        // A finite anchor marks the lantern as carried by a moving frame. Many paths test
        // worldAnchorX for finiteness to choose between world and frame behaviour.
        state.worldAnchorX = worldX;
        state.worldAnchorY = worldY;
        state.worldAnchorZ = worldZ;
    }

    static void clearMovingFrame(State state) {
        if (state == null) return;
        // Gravity returns to straight down and the anchor becomes NaN, so every anchored-only path
        // turns off until setMovingFrame is called again.
        state.gravityDirectionX = 0.0D;
        state.gravityDirectionY = -1.0D;
        state.gravityDirectionZ = 0.0D;
        state.frameVelocityX = 0.0D;
        state.frameVelocityY = 0.0D;
        state.frameVelocityZ = 0.0D;
        state.frameAccelerationX = 0.0D;
        state.frameAccelerationY = 0.0D;
        state.frameAccelerationZ = 0.0D;
        state.frameSpinX = 0.0D;
        state.frameSpinY = 0.0D;
        state.frameSpinZ = 0.0D;
        state.lastFrameSampleTime = Double.NaN;
        state.worldAnchorX = Double.NaN;
        state.worldAnchorY = Double.NaN;
        state.worldAnchorZ = Double.NaN;
        state.setFrameLevels(null, null);
        state.frameTransform = null;
        state.frameEntityId = -1;
    }

    static void setMovingFrameSpin(State state, double spinX, double spinY, double spinZ) {
        if (state == null) return;
        // Uno spin non finito verrebbe passato dritto al solver.
        boolean usable = Double.isFinite(spinX) && Double.isFinite(spinY) && Double.isFinite(spinZ);
        // Non-finite spin is stored as zero on all three axes rather than kept per axis.
        state.frameSpinX = usable ? spinX : 0.0D;
        state.frameSpinY = usable ? spinY : 0.0D;
        state.frameSpinZ = usable ? spinZ : 0.0D;
    }

    static void setMovingFrameTransform(State state, LanternFrameTransform transform) {
        if (state == null) return;
        // A transform is used only when no virtual level is set; the virtual level takes
        // precedence in every conversion.
        state.frameTransform = transform;
    }

    /** Il punto locale nel mondo, tramite il livello virtuale o la trasformazione del frame. */
    private static double[] frameLocalPointToWorld(State state, double x, double y, double z) {
        // The virtual level is tried first, at the stored partial tick. Null means the point
        // cannot be mapped, and callers then abandon the contact or hit.
        Level virtualLevel = state.frameVirtualLevel();
        if (virtualLevel != null) {
            Vec3 world = CreateCompatClientHelper.localPointToWorld(
                virtualLevel, x, y, z, state.framePartialTick);
            return world == null ? null : new double[] { world.x, world.y, world.z };
        }
        return state.frameTransform == null
            ? null : state.frameTransform.localPointToWorld(x, y, z);
    }

    /** La direzione locale nel mondo: ruota solamente, senza applicare traslazione. */
    private static double[] frameLocalDirectionToWorld(State state, double x, double y, double z) {
        // Unlike the point conversion, a lantern with no frame gets its direction back unchanged,
        // so world and local coincide for fixed lanterns.
        Level virtualLevel = state.frameVirtualLevel();
        if (virtualLevel != null) {
            Vec3 world = CreateCompatClientHelper.localDirectionToWorld(
                virtualLevel, new Vec3(x, y, z), state.framePartialTick);
            return world == null ? null : new double[] { world.x, world.y, world.z };
        }
        if (state.frameTransform != null) {
            return state.frameTransform.localDirectionToWorld(x, y, z);
        }
        return new double[] { x, y, z };
    }

    private static double[] frameWorldDirectionToLocal(State state, double x, double y, double z) {
        // Inverse of the direction conversion above. Impulses and contact normals computed in the
        // world pass through here before reaching the solver.
        Level virtualLevel = state.frameVirtualLevel();
        if (virtualLevel != null) {
            Vec3 local = CreateCompatClientHelper.worldDirectionToLocal(
                virtualLevel, new Vec3(x, y, z), state.framePartialTick);
            return local == null ? null : new double[] { local.x, local.y, local.z };
        }
        if (state.frameTransform != null) return state.frameTransform.worldDirectionToLocal(x, y, z);
        return new double[] { x, y, z };
    }

    static void setMovingFrameContext(State state, Level virtualLevel, Level realLevel, int entityId, float partialTick) {
        if (state == null) return;
        // Levels are held weakly through setFrameLevels; the entity id is later excluded from this
        // lantern's own entity contacts.
        state.setFrameLevels(virtualLevel, realLevel);
        state.frameEntityId = entityId;
        state.framePartialTick = partialTick;
    }

    private static void updateMovingFrame(State state, double renderTimeTicks, double velocityX, double velocityY, double velocityZ) {
        // The first sample has a NaN time, so dt is NaN and the acceleration starts from zero.
        double dt = renderTimeTicks - state.lastFrameSampleTime;
        // Repeated calls at practically the same render time are ignored, which avoids dividing
        // the velocity change by a near-zero dt.
        if (Double.isFinite(dt) && dt >= 0.0D && dt <= 0.0001D) return;
        if (Double.isFinite(dt) && dt <= 5.0D) {
            // Exponential smoothing of acceleration: with the previous estimate 0, a velocity
            // change from 0 to 0.5 over dt 1 gives 0 + (0.5 - 0) × 0.38 = 0.19.
            state.frameAccelerationX += ((velocityX - state.frameVelocityX) / dt - state.frameAccelerationX) * MOVING_FRAME_ACCELERATION_SMOOTHING;
            state.frameAccelerationY += ((velocityY - state.frameVelocityY) / dt - state.frameAccelerationY) * MOVING_FRAME_ACCELERATION_SMOOTHING;
            state.frameAccelerationZ += ((velocityZ - state.frameVelocityZ) / dt - state.frameAccelerationZ) * MOVING_FRAME_ACCELERATION_SMOOTHING;
        } else {
            state.frameAccelerationX = 0.0D;
            state.frameAccelerationY = 0.0D;
            state.frameAccelerationZ = 0.0D;
        }
        state.frameVelocityX = velocityX;
        state.frameVelocityY = velocityY;
        state.frameVelocityZ = velocityZ;
        state.lastFrameSampleTime = renderTimeTicks;
    }

    private static boolean applyContraptionExplosionBursts(Level world, BlockPos pos, State state,
            int chainCount, float forceMultiplier, long worldTime, int wakeTicks) {
        // Explosion bursts are applied here only to lanterns carried by a moving frame.
        if (!Double.isFinite(state.worldAnchorX)) return false;
        List<LanternExplosionBurstQueue.Burst> bursts =
                LanternExplosionBurstQueue.since(state.lastExplosionBurstSequence, worldTime);
        if (bursts.isEmpty()) return false;
        state.lastExplosionBurstSequence = bursts.get(bursts.size() - 1).sequence();
        state.solver.ensureTopology(chainCount);

        // Stima di ripiego dall'ancora; sostituita dalla posizione reale della lanterna se il frame la fornisce.
        double bodyX = state.worldAnchorX;
        // Fallback body position: the anchor lowered by the chain count plus half a block. It is
        // replaced when the lantern node can be mapped into the world.
        double bodyY = state.worldAnchorY - chainCount - 0.5D;
        double bodyZ = state.worldAnchorZ;
        int lanternNode = state.solver.lanternNodeIndex();
        double[] worldBody = frameLocalPointToWorld(state,
                state.body.pivotX(pos.getX()) + state.solver.nodeX(lanternNode),
                state.body.pivotY(pos.getY(), chainCount) + state.solver.nodeY(lanternNode),
                state.body.pivotZ(pos.getZ()) + state.solver.nodeZ(lanternNode));
        if (worldBody != null) {
            bodyX = worldBody[0];
            bodyY = worldBody[1];
            bodyZ = worldBody[2];
        }
        boolean applied = false;
        for (LanternExplosionBurstQueue.Burst burst : bursts) {
            double offsetX = bodyX - burst.x();
            double offsetY = bodyY - burst.y();
            double offsetZ = bodyZ - burst.z();
            double distance = Math.sqrt(offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ);
            // speedAt returns zero or less outside the burst's reach, and such bursts are skipped.
            double speed = LanternExplosionBurstQueue.speedAt(distance, burst.radius(), burst.speed());
            if (speed <= 0.0D) continue;

            // A lantern exactly at the burst centre is pushed along +X, since there is no
            // direction from the centre.
            double directionX = 1.0D;
            double directionY = 0.0D;
            double directionZ = 0.0D;
            if (distance > 0.0001D) {
                double inverse = 1.0D / distance;
                directionX = offsetX * inverse;
                directionY = offsetY * inverse;
                directionZ = offsetZ * inverse;
            }
            double impulseScale = LanternExplosionBurstQueue.impactImpulseScale(speed, forceMultiplier);
            double impulseX = directionX * speed * impulseScale;
            double impulseY = directionY * speed * impulseScale;
            double impulseZ = directionZ * speed * impulseScale;
            double magnitude = Math.sqrt(impulseX * impulseX + impulseY * impulseY + impulseZ * impulseZ);
            // Clamped to the same cap as projectiles, keeping direction.
            if (magnitude > PROJECTILE_SWEEP_MAX_IMPULSE) {
                double scale = PROJECTILE_SWEEP_MAX_IMPULSE / magnitude;
                impulseX *= scale;
                impulseY *= scale;
                impulseZ *= scale;
            }
            // L'impulso e' in coordinate del mondo; il solver lavora in quelle locali del frame.
            double[] localImpulse = frameWorldDirectionToLocal(state, impulseX, impulseY, impulseZ);
            // A failed world-to-local conversion drops only this burst; the others still apply.
            if (localImpulse == null) continue;
            impulseX = localImpulse[0];
            impulseY = localImpulse[1];
            impulseZ = localImpulse[2];

            state.solver.applyImpulseToLantern(impulseX, impulseY, impulseZ);
            applied = true;
        }
        if (!applied) return false;

        // Copies the solver's new angular state into State, so the idle and wake checks later in
        // this update see the blast.
        state.synchronizeFromSolver();
        state.windSuppression = Math.max(state.windSuppression, WIND_SUPPRESSION_FROM_COLLISION_MAX);
        // Uses max so an existing longer cooldown is kept, while entity sampling still pauses for
        // at least two ticks after the blast.
        state.collisionCooldownTicks = Math.max(state.collisionCooldownTicks, COLLISION_COOLDOWN_TICKS);
        playLanternHitSound(state, world, pos);
        wakePhysics(state, worldTime, wakeTicks);
        return true;
    }

    private static boolean applyStoredProjectileImpact(Level world, BlockPos pos, State state,
            int chainCount, float forceMultiplier, long worldTime, int wakeTicks) {
        // Takes and removes impacts recorded for this lantern, dropping any older than 6 ticks, so
        // each impact is applied exactly once.
        List<ProjectileImpactTracker.Impact> impacts =
                ProjectileImpactTracker.consumeImpacts(
                        world, pos, worldTime, PROJECTILE_IMPACT_MAX_AGE_TICKS);
        if (impacts.isEmpty()) return false;
        state.solver.ensureTopology(chainCount);
        boolean applied = false;
        for (ProjectileImpactTracker.Impact impact : impacts) {
            double speed = impact.speed();
            // Impacts without a usable speed are skipped, since the impulse scale depends on it.
            if (!Double.isFinite(speed) || speed < 0.0001D) continue;
            double impulseScale = LanternExplosionBurstQueue.impactImpulseScale(speed, forceMultiplier);
            double impulseX = impact.velocityX() * impulseScale;
            double impulseY = impact.velocityY() * impulseScale;
            double impulseZ = impact.velocityZ() * impulseScale;
            double magnitude = Math.sqrt(impulseX * impulseX + impulseY * impulseY + impulseZ * impulseZ);
            if (magnitude > PROJECTILE_SWEEP_MAX_IMPULSE) {
                double scale = PROJECTILE_SWEEP_MAX_IMPULSE / magnitude;
                impulseX *= scale;
                impulseY *= scale;
                impulseZ *= scale;
            }
            // A chain hit goes to the matching solver segment at the height where it struck;
            // without chains or with an unmapped link, nothing is applied for that impact.
            if (impact.hitChain() && chainCount > 0) {
                int segment = LanternAssemblyMapping.solverSegmentForLink(chainCount, impact.linkIndex());
                if (segment >= 0) {
                    // The hit height is converted relative to the absolute block the impact
                    // targeted, that is, the lantern Y plus the stored target offset.
                    double linkOffset = LanternAssemblyMapping.linkOffsetFromHitY(
                            pos.getY() + impact.targetOffsetY(), impact.hitY());
                    state.solver.applyImpulseToSegment(
                            segment, LanternAssemblyMapping.solverTForLinkOffset(linkOffset),
                            impulseX, impulseY, impulseZ);
                    applied = true;
                }
            } else {
                state.solver.applyImpulseToLantern(impulseX, impulseY, impulseZ);
                applied = true;
                // Solo i colpi con una sorgente torcono la lanterna; le esplosioni no.
                if (impact.sourceEntityId() >= 0) {
                    twistFromBlow(state, impact.hitX(), impact.hitZ(), impulseX, impulseZ);
                }
            }
            // The event fires for every impact, including chain hits whose link did not map to a
            // segment.
            reportSwing(state,
                    impact.sourceEntityId() < 0 ? SwingEvent.Cause.BLAST : SwingEvent.Cause.PROJECTILE,
                    impulseX, impulseY, impulseZ, false, false);
        }
        if (!applied) return false;

        state.synchronizeFromSolver();
        state.windSuppression = Math.max(state.windSuppression, WIND_SUPPRESSION_FROM_COLLISION_MAX);
        state.collisionCooldownTicks = Math.max(state.collisionCooldownTicks, COLLISION_COOLDOWN_TICKS);
        // Marks a sample at this tick, so entity sampling waits a full interval after a projectile
        // or blast hit.
        state.lastCollisionSampleTick = worldTime;
        playLanternHitSound(state, world, pos);
        wakePhysics(state, worldTime, wakeTicks);
        noteLocalImpulse(state);
        return true;
    }

    /**
     * Runs a full entity sample for a sleeping lantern and returns true only when a contact
     * produced an impulse, which the caller takes as a reason to keep simulating.
     */
    private static boolean tryWakeFromSleepingPlayerContact(Level world, BlockPos pos, State state, int chainCount, float forceMultiplier, long worldTime, int wakeTicks) {
        EntityCollisionImpulse impulse = sampleEntityCollisionImpulse(world, pos, state, chainCount, forceMultiplier);
        if (!impulse.hasImpulse()) return false;
        applyEntityCollisionImpulses(state, state.entityCollisionProbe);
        reportSwing(state, SwingEvent.Cause.ENTITY,
                impulse.impulseX(), impulse.impulseY(), impulse.impulseZ(),
                false, impulse.fromPlayer() && state.localPlayerPushing);
        state.windSuppression = Math.max(state.windSuppression, getEntityCollisionWindSuppression(impulse));
        state.collisionCooldownTicks = COLLISION_COOLDOWN_TICKS;
        // Both the cooldown and the sample tick are set, so the regular sampling later in the same
        // update does not sample this lantern again.
        state.lastCollisionSampleTick = worldTime;
        if (impulse.fromPlayer()) {
            state.lastPlayerCollisionTick = worldTime;
            if (!state.playerCollisionLatched) {
                playLanternHitSound(state, world, pos);
                state.playerCollisionLatched = true;
            }
        }
        wakePhysics(state, worldTime, wakeTicks);
        noteLocalImpulse(state);
        return true;
    }

    private static List<Entity> projectilesThisTick(Level world, long worldTime) {
        // Same tick and same level reuse the cached list; every lantern updated in this tick
        // shares one query.
        if (projectileCacheTick == worldTime && projectileCacheLevel == world) return projectileCache;
        // On a level change, per-projectile tables and queued hand hits belong to the old level
        // and are cleared before the first query in the new one.
        if (projectileCacheLevel != world) {
            LAST_SEEN_PROJECTILES.clear();
            CREDITED_PROJECTILES.clear();
            vanishedProjectiles = List.of();
            // I colpi in coda appartengono alle lanterne del livello precedente.
            LanternHandHitQueue.clear();
            LanternRemoteSwingCooldown.clear();
        }
        projectileCacheTick = worldTime;
        projectileCacheLevel = world;
        Minecraft client = Minecraft.getInstance();
        // The camera entity is preferred, falling back to the player. With neither, the cache
        // holds an empty list for this tick.
        Entity anchor = client == null ? null : client.getCameraEntity() != null ? client.getCameraEntity() : client.player;
        if (anchor == null) {
            projectileCache = List.of();
            return projectileCache;
        }
        // The query covers the simulation distance around the camera plus padding, so projectiles
        // reaching any simulated lantern within the tick are included.
        double reach = Math.sqrt(getStaticLodDistanceSq()) + PROJECTILE_SWEEP_PADDING;
        AABB box = anchor.getBoundingBox().inflate(reach);
        projectileCache = world.getEntities((Entity) null, box,
                candidate -> candidate instanceof Projectile && candidate.isAlive() && !candidate.isRemoved());
        // Vanished projectiles are derived only when the cache refreshes, so the vanished list
        // stays the same for every lantern during this tick.
        trackVanishedProjectiles();
        return projectileCache;
    }

    /** Riconosce i proiettili presenti al tick precedente e ora spariti: hanno impattato qualcosa,
     *  forse la lanterna. Il vettore porta l'ultima velocità nota, non la velocità nulla che
     *  l'entità in fase di rimozione mostrerebbe. */
    private static void trackVanishedProjectiles() {
        // Ids alive in this refresh. Any id seen last time but missing now is treated as having
        // just vanished.
        Set<Integer> present = new HashSet<>();
        for (Entity entity : projectileCache) present.add(entity.getId());
        List<double[]> vanished = new ArrayList<>();
        for (Map.Entry<Integer, double[]> previous : LAST_SEEN_PROJECTILES.entrySet()) {
            if (!present.contains(previous.getKey())) vanished.add(previous.getValue());
        }
        vanishedProjectiles = vanished;
        // Si tengono solo i crediti degli id ancora vivi o ancora da provare.
        Set<Integer> stillRelevant = new HashSet<>(present);
        // Credits are kept for live projectiles and for those that vanished this tick. Anything
        // older is forgotten, so the set does not grow without bound.
        for (double[] gone : vanished) stillRelevant.add((int) gone[7]);
        CREDITED_PROJECTILES.retainAll(stillRelevant);
        // The table is rebuilt from scratch, so only projectiles present in this refresh are
        // remembered for the next one.
        LAST_SEEN_PROJECTILES.clear();
        for (Entity entity : projectileCache) {
            Vec3 velocity = entity.getDeltaMovement();
            LAST_SEEN_PROJECTILES.put(entity.getId(),
                new double[] { entity.getX(), entity.getY(), entity.getZ(),
                    velocity.x, velocity.y, velocity.z,
                    Math.max(0.02D, entity.getBbWidth() * 0.5D), entity.getId() });
        }
    }

    /** L'urto del singolo proiettile, con la massa piu' il fattore di forza dell'utente. */
    private static void applyProjectileImpulse(State state, LanternEntityCollisionProbe probe,
                                               double vx, double vy, double vz, double speed,
                                               float forceMultiplier, double fromX, double fromZ) {
        // Projectile mass grows with speed: clamp(0.045 + 0.022 × speed, 0.045, 0.16). Speed 2
        // gives 0.089; speed 6 gives 0.177, clamped to 0.16.
        double projectileMass = Mth.clamp(0.045D + speed * 0.022D, 0.045D, 0.16D);
        // The multiplier is floored at 0.15, so a very low setting still lets projectiles move the
        // lantern a little. Velocity (2, 0, 0) at multiplier 1 gives an impulse of 0.178, under
        // the cap.
        double impulseScale = projectileMass * Math.max(0.15F, forceMultiplier);
        double impulseX = vx * impulseScale;
        double impulseY = vy * impulseScale;
        double impulseZ = vz * impulseScale;
        double magnitude = Math.sqrt(impulseX * impulseX + impulseY * impulseY + impulseZ * impulseZ);
        if (magnitude > PROJECTILE_SWEEP_MAX_IMPULSE) {
            double scale = PROJECTILE_SWEEP_MAX_IMPULSE / magnitude;
            impulseX *= scale;
            impulseY *= scale;
            impulseZ *= scale;
        }
        // Il volo del proiettile è in coordinate del mondo; la fisica vive nel frame locale.
        double[] localImpulse = frameWorldDirectionToLocal(state, impulseX, impulseY, impulseZ);
        // If the frame conversion fails, nothing is applied and no event fires for this
        // projectile.
        if (localImpulse == null) return;
        impulseX = localImpulse[0];
        impulseY = localImpulse[1];
        impulseZ = localImpulse[2];
        // The probe's last sweep chose the segment; a negative index means the lantern body was
        // hit rather than a chain segment.
        int segment = probe.sweptSegmentIndex();
        if (segment < 0) {
            state.solver.applyImpulseToLantern(impulseX, impulseY, impulseZ);
        } else {
            state.solver.applyImpulseToSegment(segment, probe.sweptSegmentT(),
                impulseX, impulseY, impulseZ);
        }
        reportSwing(state, SwingEvent.Cause.PROJECTILE, impulseX, impulseY, impulseZ, false, false);
        // Only body hits twist the lantern; the lever arm is taken from the sweep's start point in
        // the horizontal plane.
        if (segment < 0) {
            // Un dardo fuori asse ruota la lanterna.
            twistFromBlow(state, fromX, fromZ, impulseX, impulseZ);
        }
    }

    private static boolean applyProjectileSweeps(Level world, BlockPos pos, State state, int chainCount, float forceMultiplier, long worldTime, int wakeTicks, List<Entity> candidates) {
        // The same probe serves vanished and live projectiles; each sweepProjectile call
        // overwrites the swept segment and parameter read afterwards.
        LanternEntityCollisionProbe probe = state.entityCollisionProbe;
        boolean applied = false;
        // I proiettili spariti si provano lungo l'ultimo movimento noto, per un tratto limitato.
        for (double[] gone : vanishedProjectiles) {
            // A projectile already credited while alive is not credited again when it vanishes.
            if (CREDITED_PROJECTILES.contains((int) gone[7])) continue;
            // Index 3 to 5 hold the last known velocity, not the zero velocity of the removed
            // entity.
            double speed = Math.sqrt(gone[3] * gone[3] + gone[4] * gone[4] + gone[5] * gone[5]);
            if (!Double.isFinite(speed) || speed < 0.0001D) continue;
            if (isProjectileDiagnosticsEnabled()) {
                SwingingLanterns.LOGGER.info("[SL-SPARITO] t={} un proiettile e sparito a ({}, {}, {}) con slancio {}",
                    worldTime, fmt(gone[0]), fmt(gone[1]), fmt(gone[2]), fmt(speed));
            }
            // Lookahead in ticks, bounded so the swept path is at most 1.5 blocks past the last
            // seen position.
            double lookahead = Math.min(VANISH_LOOKAHEAD_TICKS, VANISH_LOOKAHEAD_MAX_BLOCKS / speed);
            // Sweeps from the last seen position along the last velocity for the lookahead time,
            // with the stored radius.
            if (!probe.sweepProjectile(gone[0], gone[1], gone[2],
                    gone[0] + gone[3] * lookahead, gone[1] + gone[4] * lookahead, gone[2] + gone[5] * lookahead,
                    gone[6])) continue;
            if (isProjectileDiagnosticsEnabled()) {
                SwingingLanterns.LOGGER.info("[SL-SPARITO] t={} un proiettile e sparito addosso alla lanterna, segmento={}",
                    worldTime, probe.sweptSegmentIndex());
            }
            applyProjectileImpulse(state, probe, gone[3], gone[4], gone[5], speed, forceMultiplier, gone[0], gone[2]);
            applied = true;
        }
        // The candidate list comes from the shared cache, already filtered to living projectiles
        // near the camera.
        for (Entity entity : candidates) {
            if (!(entity instanceof Projectile)) continue;
            // Il tratto percorso in questo tick, dalla posizione precedente a quella attuale.
            double hopX = entity.getX() - entity.xOld;
            double hopY = entity.getY() - entity.yOld;
            double hopZ = entity.getZ() - entity.zOld;
            // Distance travelled since the previous tick's position. Projectiles that did not move
            // are skipped, as their sweep would be a point.
            double hop = Math.sqrt(hopX * hopX + hopY * hopY + hopZ * hopZ);
            if (!Double.isFinite(hop) || hop < 0.0001D) continue;
            Vec3 velocity = entity.getDeltaMovement();
            double speed = velocity.length();
            // A projectile that moved but has no current velocity is skipped, because the impulse
            // is built from that velocity.
            if (!Double.isFinite(speed) || speed < 0.0001D) continue;
            double radius = Math.max(0.02D, entity.getBbWidth() * 0.5D);
            // The sweep starts at the previous-tick position, so a fast projectile that passed
            // through the lantern within one tick is still caught.
            double sweepFromX = entity.getX() - hopX;
            double sweepFromY = entity.getY() - hopY;
            double sweepFromZ = entity.getZ() - hopZ;
            boolean swept = probe.sweepProjectile(
                    sweepFromX, sweepFromY, sweepFromZ,
                    entity.getX(), entity.getY(), entity.getZ(),
                    radius
            );
            // Diagnostics compute the lantern body position in the lantern's local coordinates
            // only for logging; the physics is unaffected.
            if (isProjectileDiagnosticsEnabled()) {
                double bodyX = state.body.pivotX(pos.getX()) + state.solver.nodeX(state.solver.lanternNodeIndex());
                double bodyY = state.body.pivotY(pos.getY(), chainCount) + state.solver.nodeY(state.solver.lanternNodeIndex());
                double bodyZ = state.body.pivotZ(pos.getZ()) + state.solver.nodeZ(state.solver.lanternNodeIndex());
                double dx = entity.getX() - bodyX;
                double dy = entity.getY() - bodyY;
                double dz = entity.getZ() - bodyZ;
                double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (swept || distance < DIAGNOSTIC_NEAR_DISTANCE) {
                    SwingingLanterns.LOGGER.info("[SL-PROJ]   {} r={} COLPITO={} segmento={} distanza={} lanterna({}, {}, {})",
                        entity.getType(), radius, swept, probe.sweptSegmentIndex(), fmt(distance), fmt(bodyX), fmt(bodyY), fmt(bodyZ));
                }
            }
            if (!swept) continue;
            applyProjectileImpulse(state, probe, velocity.x, velocity.y, velocity.z, speed, forceMultiplier, sweepFromX, sweepFromZ);
            // Credits the projectile, so when it vanishes next tick the vanished pass does not hit
            // the lantern a second time.
            CREDITED_PROJECTILES.add(entity.getId());
            applied = true;
        }
        if (!applied) return false;

        // Common bookkeeping when any projectile hit: sync State from the solver, raise wind
        // suppression to the maximum, pause entity sampling, play the hit sound, extend the wake
        // deadline and mark a local impulse.
        state.synchronizeFromSolver();
        state.windSuppression = Math.max(state.windSuppression, WIND_SUPPRESSION_FROM_COLLISION_MAX);
        state.collisionCooldownTicks = Math.max(state.collisionCooldownTicks, COLLISION_COOLDOWN_TICKS);
        playLanternHitSound(state, world, pos);
        wakePhysics(state, worldTime, wakeTicks);
        noteLocalImpulse(state);
        return true;
    }

    private static EntityCollisionImpulse sampleEntityCollisionImpulse(Level world, BlockPos pos, State state, int chainCount, float forceMultiplier) {
        // Queries the level itself, since no candidates were gathered by the caller.
        return sampleEntityCollisionImpulse(world, pos, state, chainCount, forceMultiplier, null);
    }

    /** @param candidates entita' gia' raccolte dal chiamante; se null si interroga il livello. */
    private static EntityCollisionImpulse sampleEntityCollisionImpulse(Level world, BlockPos pos, State state, int chainCount, float forceMultiplier, List<Entity> candidates) {
        // Lanterns on a moving frame use the transformed path, because their entities live in the
        // real level around the world-space geometry.
        if (Double.isFinite(state.worldAnchorX)) {
            return sampleTransformedEntityCollisionImpulse(state, pos, chainCount, forceMultiplier);
        }
        LanternEntityCollisionProbe probe = state.entityCollisionProbe;
        boolean anyPushing = false;
        // The probe must be reset first; its broad-phase bounds read below come from that reset.
        resetProbeForContacts(state, chainCount, pos, forceMultiplier);
        AABB broadPhase = new AABB(
                probe.broadMinX(),
                probe.broadMinY(),
                probe.broadMinZ(),
                probe.broadMaxX(),
                probe.broadMaxY(),
                probe.broadMaxZ()
        );
        // Caller-supplied candidates are used as given; the level query excludes dead, removed,
        // projectile and contraption entities.
        Iterable<Entity> entities = candidates != null ? candidates : world.getEntities((Entity) null, broadPhase,
            candidate -> candidate != null
                && candidate.isAlive()
                && !candidate.isRemoved()
                && !(candidate instanceof Projectile)
                && !CreateCompatClientHelper.isContraptionEntity(candidate)
        );
        for (Entity entity : entities) {
            // Caller-supplied candidates may contain projectiles, so they are filtered again here.
            if (entity instanceof Projectile) continue;
            AABB box = entity.getBoundingBox();
            // Separate-axis overlap test against the broad phase, needed again because
            // caller-supplied candidates are not pre-filtered by it.
            if (box.maxX < broadPhase.minX || box.minX > broadPhase.maxX || box.maxY < broadPhase.minY || box.minY > broadPhase.maxY || box.maxZ < broadPhase.minZ || box.minZ > broadPhase.maxZ) {
                continue;
            }

            // Per-tick displacement from the previous tick position, with teleports and non-finite
            // values clamped to zero.
            double velocityX = entityDeltaX(entity);
            double velocityY = entityDeltaY(entity);
            double velocityZ = entityDeltaZ(entity);
            // Bounding-box volume lets the probe weigh large entities more than small ones.
            double volume = (box.maxX - box.minX) * (box.maxY - box.minY) * (box.maxZ - box.minZ);
            boolean isPlayer = entity instanceof Player;
            // Solo il giocatore locale che spinge contro qualcosa conta come spinta.
            boolean pushing = isPlayer && entity == Minecraft.getInstance().player
                && entity.horizontalCollision;
            // Any local player pressing into something this sample counts. The flag drives the
            // lean latch below and the local-player marker on swing events.
            anyPushing |= pushing;
            // A push counts as pressing only until the probe applies a lean. After that, the latch
            // stops continuous pressing from re-leaning every sample.
            boolean pressing = pushing && !state.leanLatched;
            // Pass-through mode tests entities against the moving solver geometry; otherwise the
            // block-shaped static colliders set by resetStaticColliders are used through the other
            // probe call.
            if (isPassThroughActive(state)) {
                probe.consider(
                        box.minX,
                        box.minY,
                        box.minZ,
                        box.maxX,
                        box.maxY,
                        box.maxZ,
                        velocityX,
                        velocityY,
                        velocityZ,
                        volume,
                        isPlayer,
                        pressing
                );
            } else {
                probe.considerTransformedEntity(
                    box.minX,
                    box.minY,
                    box.minZ,
                    box.maxX,
                    box.maxY,
                    box.maxZ,
                    velocityX,
                    velocityY,
                    velocityZ,
                    volume,
                    isPlayer,
                    pressing
                );
            }
        }
        // La spinta resta agganciata finche' il giocatore continua a spingere.
        state.localPlayerPushing = anyPushing;
        // The lean latch clears as soon as no local player pushes, so the next push can lean the
        // lantern again.
        if (!anyPushing) {
            state.leanLatched = false;
        } else if (probe.leanApplied()) {
            state.leanLatched = true;
        }
        // ZERO carries segment index -2 and a zero vector, so its hasImpulse check fails.
        return probe.hasImpulse()
            ? new EntityCollisionImpulse(
                probe.segmentIndex(),
                probe.segmentT(),
                probe.impulseX(),
                probe.impulseY(),
                probe.impulseZ(),
                probe.fromPlayer()
            )
            : EntityCollisionImpulse.ZERO;
    }

    /** Lanterna su un frame in movimento: converte endpoint locali e velocita' nel mondo reale,
     *  dove vivono le entita'. */
    private static EntityCollisionImpulse sampleTransformedEntityCollisionImpulse(State state, BlockPos pos, int chainCount, float forceMultiplier) {
        // Needs the real level and at least one way to map local points; without them there is
        // nothing to test against.
        Level realLevel = state.frameRealLevel();
        if (realLevel == null || state.frameVirtualLevel() == null && state.frameTransform == null) {
            return EntityCollisionImpulse.ZERO;
        }
        LanternXpbdSolver solver = state.solver;
        solver.ensureTopology(chainCount);
        LanternEntityCollisionProbe probe = state.entityCollisionProbe;
        // Resets the probe for world-space capsules; the broad-phase bounds grow as capsules are
        // added below.
        probe.resetTransformed(chainCount, forceMultiplier);
        boolean anyPushing = false;
        double pivotX = state.body.pivotX(pos.getX());
        double pivotY = state.body.pivotY(pos.getY(), chainCount);
        double pivotZ = state.body.pivotZ(pos.getZ());

        boolean hasGeometry = false;
        // Each chain segment is mapped into the world with the velocities at both ends, t = 0 and
        // t = 1, so a swinging chain's moving end hits harder than its fixed end.
        for (int segment = 0; segment < chainCount; segment++) {
            hasGeometry |= addTransformedCapsule(state, probe,
                    segment,
                    pivotX + solver.segmentStartX(segment),
                    pivotY + solver.segmentStartY(segment),
                    pivotZ + solver.segmentStartZ(segment),
                    pivotX + solver.segmentEndX(segment),
                    pivotY + solver.segmentEndY(segment),
                    pivotZ + solver.segmentEndZ(segment),
                    solver.pointVelocityX(segment, 0.0D),
                    solver.pointVelocityY(segment, 0.0D),
                    solver.pointVelocityZ(segment, 0.0D),
                    solver.pointVelocityX(segment, 1.0D),
                    solver.pointVelocityY(segment, 1.0D),
                    solver.pointVelocityZ(segment, 1.0D),
                    CHAIN_CAPSULE_RADIUS
            );
        }
        int lanternSegment = solver.lanternSegmentIndex();
        int lanternNode = solver.lanternNodeIndex();
        double axisX = solver.segmentEndX(lanternSegment) - solver.segmentStartX(lanternSegment);
        double axisY = solver.segmentEndY(lanternSegment) - solver.segmentStartY(lanternSegment);
        double axisZ = solver.segmentEndZ(lanternSegment) - solver.segmentStartZ(lanternSegment);
        double axisLength = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
        // A degenerate lantern segment falls back to a straight-down axis, so the capsule still
        // has a defined orientation.
        if (axisLength < 1e-8D) {
            axisX = 0.0D;
            axisY = -1.0D;
            axisZ = 0.0D;
        } else {
            axisX /= axisLength;
            axisY /= axisLength;
            axisZ /= axisLength;
        }
        double centerX = pivotX + solver.nodeX(lanternNode);
        double centerY = pivotY + solver.nodeY(lanternNode);
        double centerZ = pivotZ + solver.nodeZ(lanternNode);
        // The lantern capsule uses the velocity at the end of the lantern segment for both of its
        // ends.
        double lanternVelocityX = solver.pointVelocityX(lanternSegment, 1.0D);
        double lanternVelocityY = solver.pointVelocityY(lanternSegment, 1.0D);
        double lanternVelocityZ = solver.pointVelocityZ(lanternSegment, 1.0D);
        // Segment -1 marks the lantern body capsule, centred on the lantern node and extending
        // half the body length each way along the axis.
        hasGeometry |= addTransformedCapsule(state, probe,
                -1,
                centerX - axisX * lanternCapsuleHalfLength(state),
                centerY - axisY * lanternCapsuleHalfLength(state),
                centerZ - axisZ * lanternCapsuleHalfLength(state),
                centerX + axisX * lanternCapsuleHalfLength(state),
                centerY + axisY * lanternCapsuleHalfLength(state),
                centerZ + axisZ * lanternCapsuleHalfLength(state),
                lanternVelocityX,
                lanternVelocityY,
                lanternVelocityZ,
                lanternVelocityX,
                lanternVelocityY,
                lanternVelocityZ,
                lanternColliderRadius(state)
        );
        // If no capsule could be mapped, no broad phase exists and no contact is reported.
        if (!hasGeometry) return EntityCollisionImpulse.ZERO;

        AABB broadPhase = new AABB(
                probe.broadMinX(),
                probe.broadMinY(),
                probe.broadMinZ(),
                probe.broadMaxX(),
                probe.broadMaxY(),
                probe.broadMaxZ()
        );
        // The frame's own entity is excluded by id, so a lantern is not pushed by the contraption
        // carrying it.
        for (Entity entity : realLevel.getEntities((Entity) null, broadPhase,
                candidate -> candidate != null
                        && candidate.isAlive()
                        && !candidate.isRemoved()
                        && !(candidate instanceof Projectile)
                        && !CreateCompatClientHelper.isContraptionEntity(candidate)
                        && candidate.getId() != state.frameEntityId)) {
            AABB box = entity.getBoundingBox();
            double volume = (box.maxX - box.minX) * (box.maxY - box.minY) * (box.maxZ - box.minZ);
            boolean isPlayer = entity instanceof Player;
            boolean pushing = isPlayer && entity == Minecraft.getInstance().player && entity.horizontalCollision;
            anyPushing |= pushing;
            boolean pressing = pushing && !state.leanLatched;
            probe.considerTransformedEntity(
                    box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ,
                    entityDeltaX(entity), entityDeltaY(entity), entityDeltaZ(entity),
                    volume, isPlayer, pressing
            );
        }
        // Same lean latch rule as the untransformed path.
        state.localPlayerPushing = anyPushing;
        if (!anyPushing) state.leanLatched = false;
        else if (probe.leanApplied()) state.leanLatched = true;
        return probe.hasImpulse()
                ? new EntityCollisionImpulse(
                        probe.segmentIndex(), probe.segmentT(), probe.impulseX(), probe.impulseY(), probe.impulseZ(), probe.fromPlayer()
                )
                : EntityCollisionImpulse.ZERO;
    }

    private static boolean addTransformedCapsule(State state, LanternEntityCollisionProbe probe, int segment,
                                                 double ax, double ay, double az, double bx, double by, double bz,
                                                 double avx, double avy, double avz, double bvx, double bvy, double bvz, double radius) {
        // Both ends must map; a failed conversion adds nothing for this capsule.
        double[] a = frameLocalPointToWorld(state, ax, ay, az);
        double[] b = frameLocalPointToWorld(state, bx, by, bz);
        if (a == null || b == null) return false;
        Vec3 worldA = new Vec3(a[0], a[1], a[2]);
        Vec3 worldB = new Vec3(b[0], b[1], b[2]);
        Vec3 velocityA = transformedPointVelocity(state, worldA, avx, avy, avz);
        Vec3 velocityB = transformedPointVelocity(state, worldB, bvx, bvy, bvz);
        // Returns true only when both velocities were computed and the probe accepted the capsule.
        return (velocityA != null) && velocityB != null && probe.addTransformedCapsule(
                segment,
                worldA.x,
                worldA.y,
                worldA.z,
                worldB.x,
                worldB.y,
                worldB.z,
                velocityA.x,
                velocityA.y,
                velocityA.z,
                velocityB.x,
                velocityB.y,
                velocityB.z,
                radius
        );
    }

    /** Velocita' nel mondo di un punto: velocita' relativa ruotata piu' quella del frame. */
    private static Vec3 transformedPointVelocity(State state, Vec3 worldPoint, double localX, double localY, double localZ) {
        // With a virtual level, the frame's velocity at the exact contact point comes from the
        // compat helper, which can include rotation of the carrier.
        Level virtualLevel = state.frameVirtualLevel();
        if (virtualLevel != null) {
            Vec3 relativeLocal = CreateCompatClientHelper.localDirectionToWorld(
                    virtualLevel, new Vec3(localX, localY, localZ), state.framePartialTick
            );
            Vec3 frameVelocity = CreateCompatClientHelper.contactPointVelocity(virtualLevel, worldPoint);
            return relativeLocal != null && frameVelocity != null ? relativeLocal.add(frameVelocity) : null;
        }
        // With only a transform, the stored linear frame velocity is rotated into the world and
        // added; spin does not contribute to point velocity on this path.
        double[] relativeLocal = frameLocalDirectionToWorld(state, localX, localY, localZ);
        double[] frameVelocity = frameLocalDirectionToWorld(
                state, state.frameVelocityX, state.frameVelocityY, state.frameVelocityZ
        );
        return relativeLocal == null || frameVelocity == null ? null
                : new Vec3(relativeLocal[0] + frameVelocity[0], relativeLocal[1] + frameVelocity[1], relativeLocal[2] + frameVelocity[2]);
    }

    private static void applyEntityCollisionImpulse(State state, EntityCollisionImpulse impulse) {
        // A negative segment, including ZERO's -2, goes to the lantern node; otherwise the impulse
        // is applied to the segment at its parameter.
        if (impulse.segmentIndex() < 0) {
            state.solver.applyImpulseToLantern(impulse.impulseX(), impulse.impulseY(), impulse.impulseZ());
        } else {
            state.solver.applyImpulseToSegment(
                    impulse.segmentIndex(),
                    impulse.segmentT(),
                    impulse.impulseX(),
                    impulse.impulseY(),
                    impulse.impulseZ()
            );
        }
    }

    private static void applyEntityCollisionImpulses(State state, LanternEntityCollisionProbe probe) {
        // Applies every contact impulse the probe collected, not only the summary, using the
        // contact variant of the solver calls.
        for (int index = 0; index < probe.impulseCount(); index++) {
            int segment = probe.segmentIndex(index);
            double impulseX = probe.impulseX(index);
            double impulseY = probe.impulseY(index);
            double impulseZ = probe.impulseZ(index);
            // Probe impulses are in world coordinates; on a moving frame they are rotated into
            // local space. A failed rotation drops only that contact.
            if (state.frameVirtualLevel() != null || state.frameTransform != null) {
                double[] rotatedImpulse = frameWorldDirectionToLocal(state, impulseX, impulseY, impulseZ);
                Vec3 localImpulse = rotatedImpulse == null ? null
                        : new Vec3(rotatedImpulse[0], rotatedImpulse[1], rotatedImpulse[2]);
                if (localImpulse == null) continue;
                impulseX = localImpulse.x;
                impulseY = localImpulse.y;
                impulseZ = localImpulse.z;
            }
            if (segment < 0) {
                state.solver.applyContactImpulseToLantern(impulseX, impulseY, impulseZ);
            } else {
                state.solver.applyContactImpulseToSegment(
                        segment, probe.segmentT(index), impulseX, impulseY, impulseZ
                );
            }
        }
    }

    /** Libera la cache dei proiettili se appartiene a un livello diverso da quello corrente. */
    static void releaseLevelLeftBehind(Level current) {
        // Clears only the projectile list and its key. The next projectilesThisTick with a new
        // level also clears the last-seen and credited tables.
        if (projectileCacheLevel == null || projectileCacheLevel == current) return;
        projectileCacheTick = Long.MIN_VALUE;
        projectileCacheLevel = null;
        projectileCache = List.of();
    }

    static void clearClientState() {
        // Full reset of every static table and queue, including the neighbour registry and its
        // frame stamp, so nothing from one world session reaches the next.
        projectileCacheTick = Long.MIN_VALUE;
        projectileCacheLevel = null;
        projectileCache = List.of();
        vanishedProjectiles = List.of();
        LAST_SEEN_PROJECTILES.clear();
        CREDITED_PROJECTILES.clear();
        NEIGHBOURS.clear();
        lastNeighbourFrameStamp = Long.MIN_VALUE;
        LanternHandHitQueue.clear();
        LanternRemoteSwingCooldown.clear();
        LanternExplosionBurstQueue.clear();
        LanternServerSwingQueue.clear();
        ProjectileImpactTracker.clear();
    }

    /**
     * Mutable per-lantern simulation data. Every field is private and is changed only through the
     * static methods of the enclosing class, most of which take the State as their first argument.
     */
    static final class State {
        // Oscillazioni relative. L'angolo assoluto della lanterna e' chain + lantern.
        private float chainAngleX = 0.0F;
        /**
         * The chain and lantern angles are the solver's values copied by synchronizeFromSolver;
         * the previous values are the interpolation snapshot taken before each substep.
         */
        private float chainAngleZ = 0.0F;
        private float previousChainAngleX = 0.0F;
        private float previousChainAngleZ = 0.0F;
        private float chainVelocityX = 0.0F;
        private float chainVelocityZ = 0.0F;
        private float lanternAngleX = 0.0F;
        private float lanternAngleZ = 0.0F;
        private float previousLanternAngleX = 0.0F;
        private float previousLanternAngleZ = 0.0F;
        private float lanternVelocityX = 0.0F;
        private float lanternVelocityZ = 0.0F;
        /**
         * Turns render time into substeps, supplies the interpolation alpha, and must be
         * synchronised on paths that skip simulation.
         */
        private final LanternSimulationClock simulationClock = new LanternSimulationClock();
        private final LanternXpbdSolver solver = new LanternXpbdSolver();
        /**
         * Reused for every entity, projectile and look-ray query of this lantern, so its results
         * are only valid right after the query that set them.
         */
        private final LanternEntityCollisionProbe entityCollisionProbe = new LanternEntityCollisionProbe();
        /** Il profilo fisico di questa istanza. */
        private LanternBodyProfile body = LanternBodyProfile.HANGING;
        /**
         * Scratch contact reused for every block and neighbour contact test of this lantern.
         */
        private final LanternCollisionMath.Contact environmentContact = new LanternCollisionMath.Contact();
        /**
         * Wind tilt targets clamped to ±24 by setWindTarget; values beyond ±0.02 prevent idling.
         */
        private float windTargetTiltX = 0.0F;
        /**
         * Last chain scale passed to setChainPushScale; server swings divide by it for bodies with
         * a hanger.
         */
        private float chainPushScale = 1.0F;
        /**
         * Twist gain: zero or less disables twisting. The axis is the world-horizontal point about
         * which blows produce torque.
         */
        private float struckTwist;
        private double struckAxisX;
        private double struckAxisZ;
        private double struckTwistAngle;
        private double struckTwistVelocity;
        /**
         * NaN until the first struckTwist call, so that call only records the time.
         */
        private double struckTwistTime = Double.NaN;
        private float windTargetTiltZ = 0.0F;
        /**
         * Unit gravity direction in the solver frame, straight down unless a moving frame supplies
         * another one.
         */
        private double gravityDirectionX = 0.0D;
        private double gravityDirectionY = -1.0D;
        private double gravityDirectionZ = 0.0D;
        /**
         * Frame motion from setMovingFrame, feeding the apparent forces in beginXpbdStep.
         */
        private double frameVelocityX = 0.0D;
        private double frameVelocityY = 0.0D;
        private double frameVelocityZ = 0.0D;
        private double frameAccelerationX = 0.0D;
        private double frameAccelerationY = 0.0D;
        private double frameAccelerationZ = 0.0D;
        private double frameSpinX = 0.0D;
        private double frameSpinY = 0.0D;
        private double frameSpinZ = 0.0D;
        /**
         * NaN before the first frame sample, which makes updateMovingFrame start the acceleration
         * at zero.
         */
        private double lastFrameSampleTime = Double.NaN;
        /**
         * NaN for a lantern fixed in the world; finite when it rides a moving frame, which
         * switches entity sampling, bursts, sound position and distance to the world anchor.
         */
        private double worldAnchorX = Double.NaN;
        private double worldAnchorY = Double.NaN;
        private double worldAnchorZ = Double.NaN;
        // Riferimenti deboli: non trattengono livelli scaricati.
        private WeakReference<Level> frameVirtualLevelRef = null;
        private WeakReference<Level> frameRealLevelRef = null;

        /**
         * Null when unset or when the level has been collected.
         */
        Level frameVirtualLevel() {
            return frameVirtualLevelRef == null ? null : frameVirtualLevelRef.get();
        }

        Level frameRealLevel() {
            return frameRealLevelRef == null ? null : frameRealLevelRef.get();
        }

        /**
         * A new reference is made only when the referent changes, so calling this every frame does
         * not allocate. Null clears a reference.
         */
        void setFrameLevels(Level virtual, Level real) {
            if ((frameVirtualLevelRef == null ? null : frameVirtualLevelRef.get()) != virtual) {
                frameVirtualLevelRef = virtual == null ? null : new WeakReference<>(virtual);
            }
            if ((frameRealLevelRef == null ? null : frameRealLevelRef.get()) != real) {
                frameRealLevelRef = real == null ? null : new WeakReference<>(real);
            }
        }

        /**
         * -1 when no frame entity is involved.
         */
        private int frameEntityId = -1;
        private float framePartialTick = 0.0F;
        /**
         * Long.MIN_VALUE means never sampled, which makes the first sampling opportunity sample
         * immediately.
         */
        private long lastCollisionSampleTick = Long.MIN_VALUE;
        private int collisionCooldownTicks = 0;
        /**
         * Shared guard so that at most one hand hit or server swing lands per world tick.
         */
        private long lastBlockHitImpulseTick = Long.MIN_VALUE;
        /**
         * Wall-clock milliseconds, compared against the server swing queue's recency windows.
         */
        private long lastLocalImpulseMs = Long.MIN_VALUE;
        private long lastServerSwingMs = Long.MIN_VALUE;
        private SwingListener swingListener = SwingListener.NONE;
        private long swingListenerPos;
        private boolean localPlayerPushing;
        /**
         * World tick of the last projectile sweep, limiting sweeps to one per tick.
         */
        private long lastProjectileSweepTick = Long.MIN_VALUE;
        private LanternFrameTransform frameTransform = null;
        /**
         * Sequence of the newest explosion burst consumed; only later bursts are applied.
         */
        private long lastExplosionBurstSequence = Long.MIN_VALUE;
        /**
         * Both start at 1.0 or less after a hand hit and decay per substep; while positive, the
         * lantern is not idle and samples entities every tick.
         */
        private float handHitLimiterRelax = 0.0F;
        private float handHitOscillation = 0.0F;
        private float windSuppression = 0.0F;
        private long lastPlayerCollisionTick = Long.MIN_VALUE;
        /**
         * Latched on player contact and released after PLAYER_COLLISION_RELEASE_TICKS without
         * contact; while set, the distance skips, sleep and idle clears stay off.
         */
        private boolean playerCollisionLatched = false;
        private boolean leanLatched = false;
        /**
         * World tick until which the lantern is forced awake; never moved earlier by wakePhysics.
         */
        private long physicsWakeUntilTick = Long.MIN_VALUE;

        /**
         * Absolute X angle as the sum of the chain and lantern angles, without interpolation.
         */
        float angleX() {
            return chainAngleX + lanternAngleX;
        }

        /**
         * Interpolates the absolute angle between the pre-substep snapshot and the current state.
         */
        float renderAngleX() {
            return simulationClock.interpolateAngle(previousChainAngleX + previousLanternAngleX,
                    chainAngleX + lanternAngleX);
        }

        float angleZ() {
            return chainAngleZ + lanternAngleZ;
        }

        float renderAngleZ() {
            return simulationClock.interpolateAngle(previousChainAngleZ + previousLanternAngleZ,
                    chainAngleZ + lanternAngleZ);
        }

        float chainAngleX() {
            return simulationClock.interpolateAngle(previousChainAngleX, chainAngleX);
        }

        float chainAngleZ() {
            return simulationClock.interpolateAngle(previousChainAngleZ, chainAngleZ);
        }

        float windSuppression() {
            return windSuppression;
        }

        /**
         * Segment count comes from the solver and follows the topology set by ensureTopology.
         */
        int renderSegmentCount() {
            return solver.segmentCount();
        }

        float renderSegmentStartX(int segment) {
            // Segment 0 starts at the pivot origin; every other segment starts at the previous
            // node, so consecutive segments share endpoints.
            return segment == 0 ? 0.0F : renderNodeX(segment - 1);
        }

        float renderSegmentStartY(int segment) {
            return segment == 0 ? 0.0F : renderNodeY(segment - 1);
        }

        float renderSegmentStartZ(int segment) {
            return segment == 0 ? 0.0F : renderNodeZ(segment - 1);
        }

        float renderSegmentEndX(int segment) {
            return renderNodeX(segment);
        }

        float renderSegmentEndY(int segment) {
            return renderNodeY(segment);
        }

        float renderSegmentEndZ(int segment) {
            return renderNodeZ(segment);
        }

        /** Distanza massima dal perno dei nodi interpolati. */
        double renderReach(int segments) {
            // Distance from the pivot of the farthest interpolated node among the first segments,
            // capped at the solver's segment count. Coordinates pass through float to match the
            // render values.
            float alpha = simulationClock.interpolationAlpha();
            int count = Math.min(segments, solver.segmentCount());
            double farthestSquared = 0.0D;
            for (int node = 0; node < count; node++) {
                double x = (float) (solver.previousNodeX(node)
                        + (solver.nodeX(node) - solver.previousNodeX(node)) * alpha);
                double y = (float) (solver.previousNodeY(node)
                        + (solver.nodeY(node) - solver.previousNodeY(node)) * alpha);
                double z = (float) (solver.previousNodeZ(node)
                        + (solver.nodeZ(node) - solver.previousNodeZ(node)) * alpha);
                farthestSquared = Math.max(farthestSquared, x * x + y * y + z * z);
            }
            return Math.sqrt(farthestSquared);
        }

        private float renderNodeX(int node) {
            // Interpolates a node between the solver's previous and current positions with the
            // clock's alpha, as the renderer sees it.
            float alpha = simulationClock.interpolationAlpha();
            return (float) (solver.previousNodeX(node) + (solver.nodeX(node) - solver.previousNodeX(node)) * alpha);
        }

        private float renderNodeY(int node) {
            float alpha = simulationClock.interpolationAlpha();
            return (float) (solver.previousNodeY(node) + (solver.nodeY(node) - solver.previousNodeY(node)) * alpha);
        }

        private float renderNodeZ(int node) {
            float alpha = simulationClock.interpolationAlpha();
            return (float) (solver.previousNodeZ(node) + (solver.nodeZ(node) - solver.previousNodeZ(node)) * alpha);
        }

        private void captureInterpolationSnapshot() {
            // Only the angles are snapshotted here; previous node positions come from the solver
            // itself.
            previousChainAngleX = chainAngleX;
            previousChainAngleZ = chainAngleZ;
            previousLanternAngleX = lanternAngleX;
            previousLanternAngleZ = lanternAngleZ;
        }

        private void synchronizeInterpolationState() {
            captureInterpolationSnapshot();
        }

        /**
         * Copies the solver's angles and angular velocities into the State fields used by the
         * idle, wake and snap logic. It must follow any direct solver impulse.
         */
        private void synchronizeFromSolver() {
            chainAngleX = solver.chainAngleX();
            chainAngleZ = solver.chainAngleZ();
            lanternAngleX = solver.lanternAngleX();
            lanternAngleZ = solver.lanternAngleZ();
            chainVelocityX = solver.chainAngularVelocityX();
            chainVelocityZ = solver.chainAngularVelocityZ();
            lanternVelocityX = solver.lanternAngularVelocityX();
            lanternVelocityZ = solver.lanternAngularVelocityZ();
        }

        /**
         * Zeroes motion, frame data and timers. The body, twist gain and axis, chain push scale,
         * swing listener, projectile sweep tick, burst sequence and wall-clock impulse stamps are
         * kept.
         */
        private void resetPhysics() {
            chainAngleX = 0.0F;
            chainAngleZ = 0.0F;
            chainVelocityX = 0.0F;
            chainVelocityZ = 0.0F;
            lanternAngleX = 0.0F;
            lanternAngleZ = 0.0F;
            lanternVelocityX = 0.0F;
            lanternVelocityZ = 0.0F;
            // Reset with zero chains; the next update's ensureTopology rebuilds the chain.
            solver.reset(0);
            struckTwistAngle = 0.0D;
            struckTwistVelocity = 0.0D;
            struckTwistTime = Double.NaN;
            windTargetTiltZ = 0.0F;
            windTargetTiltX = 0.0F;
            gravityDirectionX = 0.0D;
            gravityDirectionY = -1.0D;
            gravityDirectionZ = 0.0D;
            frameVelocityZ = 0.0D;
            frameVelocityY = 0.0D;
            frameVelocityX = 0.0D;
            frameSpinZ = 0.0D;
            frameSpinY = 0.0D;
            frameSpinX = 0.0D;
            frameAccelerationZ = 0.0D;
            frameAccelerationY = 0.0D;
            frameAccelerationX = 0.0D;
            lastFrameSampleTime = Double.NaN;
            worldAnchorZ = Double.NaN;
            worldAnchorY = Double.NaN;
            worldAnchorX = Double.NaN;
            frameVirtualLevelRef = null;
            frameRealLevelRef = null;
            frameTransform = null;
            frameEntityId = -1;
            framePartialTick = 0.0F;
            // The snapshot is taken after the angles are zeroed, so rendering does not interpolate
            // from the old pose.
            synchronizeInterpolationState();
            simulationClock.reset();
            lastCollisionSampleTick = Long.MIN_VALUE;
            collisionCooldownTicks = 0;
            lastBlockHitImpulseTick = Long.MIN_VALUE;
            handHitLimiterRelax = 0.0F;
            handHitOscillation = 0.0F;
            windSuppression = 0.0F;
            lastPlayerCollisionTick = Long.MIN_VALUE;
            playerCollisionLatched = false;
            leanLatched = false;
            physicsWakeUntilTick = Long.MIN_VALUE;
        }
    }

    /**
     * Summary of one entity sample. A negative segment index means the lantern body; ZERO uses -2.
     */
    private record EntityCollisionImpulse(int segmentIndex, double segmentT,
                                          double impulseX, double impulseY, double impulseZ,
                                          boolean fromPlayer) {
        private static final EntityCollisionImpulse ZERO = new EntityCollisionImpulse(-2, 1.0D, 0.0D, 0.0D, 0.0D, false);

        /**
         * A squared magnitude above 1e-10, so an impulse under 1e-5 counts as none.
         */
        private boolean hasImpulse() {
            return impulseX * impulseX + impulseY * impulseY + impulseZ * impulseZ > 1.0E-10D;
        }
    }

    private static void beginXpbdStep(State state, int chainCount, float stepDt, LanternPhysicsTuning tuning) {
        // Gravity in radians per tick squared: the default 1.36 becomes about 0.0237.
        double gravity = Math.toRadians(tuning.pendulumGravity());
        double windX = LanternWindForce.accelX(gravity, state.windTargetTiltZ);
        double windZ = LanternWindForce.accelZ(gravity, state.windTargetTiltX);
        // Only the horizontal parts of the rotated wind are used; the vertical wind force stays
        // zero.
        double[] localWind = frameWorldDirectionToLocal(
            state, windX, 0.0D, windZ);
        if (localWind != null) {
            windX = localWind[0];
            windZ = localWind[2];
        }

        // Forza apparente del frame accelerato, con resistenza dell'aria; limitata a un'inclinazione massima.
        double frameForceX = -state.frameAccelerationX - state.frameVelocityX * MOVING_FRAME_AIR_DRAG;
        // Vertical apparent force has no air drag; it is clamped separately below.
        double frameForceY = -state.frameAccelerationY;
        double frameForceZ = -state.frameAccelerationZ - state.frameVelocityZ * MOVING_FRAME_AIR_DRAG;
        // With gravity 0.0237, tan(38°) ≈ 0.781 gives a horizontal cap of about 0.0185.
        double maxFrameForce = gravity * Math.tan(Math.toRadians(MAX_FRAME_FORCE_TILT));
        double frameForceHorizontal = Math.sqrt(frameForceX * frameForceX + frameForceZ * frameForceZ);
        // The horizontal force is scaled as a vector, keeping its direction while limiting its
        // size.
        if (frameForceHorizontal > maxFrameForce) {
            double scale = maxFrameForce / frameForceHorizontal;
            frameForceX *= scale;
            frameForceZ *= scale;
        }
        // Vertical force is clamped to the same magnitude as the horizontal cap.
        frameForceY = Mth.clamp(frameForceY, -maxFrameForce, maxFrameForce);

        // Termine di rotazione del frame: spin x velocita'.
        frameForceX -= state.frameSpinY * state.frameVelocityZ - state.frameSpinZ * state.frameVelocityY;
        // Spin × frame velocity, subtracted from the apparent force, so a rotating carrier adds a
        // sideways push on the lantern.
        frameForceY -= state.frameSpinZ * state.frameVelocityX - state.frameSpinX * state.frameVelocityZ;
        frameForceZ -= state.frameSpinX * state.frameVelocityY - state.frameSpinY * state.frameVelocityX;
        // A body time scale of 1 leaves the step unchanged; other values speed up or slow down
        // that body's simulated time.
        double timeScale = state.body.timeScale();
        float simulatedDt = timeScale == 1.0D ? stepDt : (float) (stepDt * timeScale);
        state.solver.beginStep(
                chainCount,
                simulatedDt,
                tuning,
                state.gravityDirectionX,
                state.gravityDirectionY,
                state.gravityDirectionZ,
                windX + frameForceX,
                frameForceY,
                windZ + frameForceZ,
                state.frameSpinX,
                state.frameSpinY,
                state.frameSpinZ
        );
    }

    private static void endXpbdStep(State state, float stepDt, LanternPhysicsTuning tuning) {
        // endStep resolves the contacts added since beginStep; State is then synchronised so the
        // decays below act on the updated motion.
        state.solver.endStep();
        state.synchronizeFromSolver();
        // Decays are multiplied by the step time. A relax of 1.0 falls by 0.006 per 0.2-tick
        // substep and lasts about 167 substeps.
        state.handHitLimiterRelax = Math.max(0.0F, state.handHitLimiterRelax - HAND_HIT_LIMITER_RELAX_DECAY_PER_TICK * stepDt);
        state.handHitOscillation = Math.max(0.0F, state.handHitOscillation - tuning.handHitOscillationDecayPerTick() * stepDt);
        state.windSuppression = Math.max(0.0F, state.windSuppression - WIND_SUPPRESSION_DECAY_PER_TICK * stepDt);
    }

    /** Ogni quanti substep si applicano i contatti con l'ambiente, secondo moto e distanza. */
    private static int getEnvironmentConstraintStride(State state, int chainCount, int substeps, double cameraDistanceSq) {
        // With one substep, contacts run on every substep, which here means the only one.
        if (substeps <= 1) {
            return 1;
        }

        float angleMagSq = getCombinedAngleMagnitudeSq(state);
        float speedMagSq = getCombinedVelocityMagnitudeSq(state);
        int stride;
        // A nearly still lantern not carried by a frame checks contacts only on the last substep;
        // a moderate swing with five chains or fewer checks every second one.
        if (angleMagSq < COLLIDER_CHECK_SKIP_ANGLE_SQ
                && speedMagSq < COLLIDER_CHECK_SKIP_SPEED_SQ
                && !isCarriedByMovingFrame(state))
            stride = substeps;
        else if (angleMagSq < COLLIDER_CHECK_MEDIUM_ANGLE_SQ
                && speedMagSq < COLLIDER_CHECK_MEDIUM_SPEED_SQ
                && chainCount <= 5)
            stride = 2;
        else
            stride = 1;
        // Beyond 30 blocks, small motion checks only on the last substep, and larger motion at
        // least every third substep.
        if (cameraDistanceSq > PHYSICS_LOD_FAR_DISTANCE_SQ) {
            if (angleMagSq < 282.24F && speedMagSq < 16.6464F)
                return substeps;
            return Math.min(substeps, Math.max(stride, 3));
        }
        // Beyond 20 blocks, contacts run at most every second substep.
        if (cameraDistanceSq > PHYSICS_LOD_MID_DISTANCE_SQ)
            return Math.min(substeps, Math.max(stride, 2));
        // Between 12 and 20 blocks, a moderate swing that would check every substep drops to every
        // second one.
        if (cameraDistanceSq > PHYSICS_LOD_NEAR_DISTANCE_SQ
                && stride == 1 && angleMagSq < 207.36002F && speedMagSq < 11.2896F)
            return 2;
        return stride;
    }

    private static boolean shouldCheckEnvironmentCollider(State state, int chainCount) {
        // A lantern without chains uses slightly lower thresholds, so it starts checking blocks at
        // smaller motions.
        float angleThreshold = chainCount > 0
            ? COLLIDER_CHECK_SKIP_ANGLE
            : 0.28F;
        float speedThreshold = chainCount > 0
            ? COLLIDER_CHECK_SKIP_SPEED
            : 0.056F;
        float angleMagSq = getCombinedAngleMagnitudeSq(state);
        float speedMagSq = getCombinedVelocityMagnitudeSq(state);
        // A carried lantern always checks, since the frame can move blocks into it even while it
        // is still.
        return isCarriedByMovingFrame(state)
            || angleMagSq > angleThreshold * angleThreshold
            || speedMagSq > speedThreshold * speedThreshold;
    }

    private static float getHandHitRelaxIntensity(int chainCount) {
        // Chains of 3 or fewer give 1.0, 11 or more give 0.62, linearly between: 7 chains give
        // 0.81.
        float longChain = Mth.clamp((Math.max(0, chainCount) - 3.0F) / 8.0F, 0.0F, 1.0F);
        return Mth.lerp(longChain, 1.0F, 0.62F);
    }

    private static double getStaticLodBaseDistance() {
        // A missing config falls back to 64; otherwise the configured distance is clamped to the
        // config's bounds.
        LanternConfig cfg = SwingingLanterns.CONFIG;
        if (cfg == null) {
            return STATIC_LOD_BASE_DISTANCE;
        }
        return Mth.clamp(cfg.physicsSimulationDistance,
                LanternConfig.MIN_PHYSICS_SIMULATION_DISTANCE, LanternConfig.MAX_PHYSICS_SIMULATION_DISTANCE);
    }

    /** Distanza di simulazione al quadrato, scalata dall'opzione vanilla Entity Distance Scaling. */
    private static double getStaticLodDistanceSq() {
        double scale = 1.0D;
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.options != null) {
            // The client's entity distance scaling multiplies the distance; a missing, non-finite
            // or non-positive value counts as 1. At scale 0.5 with base 64, the squared distance
            // is 1024.
            Double configured = client.options.entityDistanceScaling().get();
            if (configured != null && Double.isFinite(configured) && configured > 0.0D) {
                scale = configured;
            }
        }
        double distance = getStaticLodBaseDistance() * scale;
        return distance * distance;
    }

    private static boolean isCarriedByMovingFrame(State state) {
        // Frame speed above 0.02 or any non-zero spin counts as carried, which prevents idling and
        // forces block checks.
        double speedSq = state.frameVelocityX * state.frameVelocityX
            + state.frameVelocityY * state.frameVelocityY
            + state.frameVelocityZ * state.frameVelocityZ;
        double spinSq = state.frameSpinX * state.frameSpinX
            + state.frameSpinY * state.frameSpinY
            + state.frameSpinZ * state.frameSpinZ;
        return speedSq > MOVING_FRAME_AWAKE_SPEED_SQ || spinSq > 0.0D;
    }

    private static boolean isSimulationIdle(State state) {
        // Wind, frame motion, frame acceleration over 0.002, hand-hit effects and wind suppression
        // each keep the lantern from idling, whatever its angles.
        if (Math.abs(state.windTargetTiltX) > 0.020F ||
                Math.abs(state.windTargetTiltZ) > 0.020F ||
                isCarriedByMovingFrame(state) ||
                Math.abs(state.frameAccelerationX) + Math.abs(state.frameAccelerationY) + Math.abs(state.frameAccelerationZ) > 0.0020D ||
                state.handHitLimiterRelax > 0.0F || state.handHitOscillation > 0.0F ||
                state.windSuppression > 0.0F) {
            return false;
        }
        return getCombinedAngleMagnitudeSq(state) <= IDLE_ANGLE_EPSILON_SQ && getCombinedVelocityMagnitudeSq(state) <= IDLE_SPEED_EPSILON_SQ;
    }

    private static void clearMicroMotion(State state) {
        // Anchored lanterns are never reset here, because their motion is driven by the carrier.
        if (Double.isFinite(state.worldAnchorX)) return;
        // Reset keeps the current chain count, then State is synced and the snapshot taken, so the
        // lantern renders at rest without interpolation.
        state.solver.reset(state.solver.chainCount());
        state.synchronizeFromSolver();
        state.synchronizeInterpolationState();
    }

    private static float getCombinedAngleMagnitudeSq(State state) {
        // Combined squared measure of chain and lantern angles, computed by LanternPhysicsMath and
        // compared against the squared thresholds.
        return LanternPhysicsMath.modalEnergySq(
                state.chainAngleX, state.chainAngleZ,
                state.lanternAngleX, state.lanternAngleZ
        );
    }

    private static float getCombinedVelocityMagnitudeSq(State state) {
        // Same combined measure for the angular velocities.
        return LanternPhysicsMath.modalEnergySq(
                state.chainVelocityX, state.chainVelocityZ,
                state.lanternVelocityX, state.lanternVelocityZ
        );
    }

    @SuppressWarnings("unused")
    private static float getCombinedAngleMagnitude(State state) {
        return Mth.sqrt(getCombinedAngleMagnitudeSq(state));
    }

    @SuppressWarnings("unused")
    private static float getCombinedVelocityMagnitude(State state) {
        return Mth.sqrt(getCombinedVelocityMagnitudeSq(state));
    }

    private static int getCollisionSampleIntervalTicks(State state, int chainCount, double cameraDistanceSq) {
        // Active lanterns sample every tick. Idle ones sample less often as distance grows, and
        // beyond 20 blocks chains longer than three use the far interval.
        float angleMagSq = getCombinedAngleMagnitudeSq(state);
        float speedMagSq = getCombinedVelocityMagnitudeSq(state);
        boolean active = state.playerCollisionLatched
            || state.handHitOscillation > 0.0F
            || state.handHitLimiterRelax > 0.0F
            || angleMagSq > COLLISION_ACTIVE_ANGLE_THRESHOLD_SQ
            || speedMagSq > COLLISION_ACTIVE_SPEED_THRESHOLD_SQ;
        if (active) return 1;
        if (cameraDistanceSq > PHYSICS_LOD_CULL_DISTANCE_SQ) {
            return COLLISION_SAMPLE_INTERVAL_CULL;
        }
        if (cameraDistanceSq > PHYSICS_LOD_FAR_DISTANCE_SQ) {
            return COLLISION_SAMPLE_INTERVAL_FAR;
        }
        if (cameraDistanceSq > PHYSICS_LOD_MID_DISTANCE_SQ) {
            return chainCount > 3 ? COLLISION_SAMPLE_INTERVAL_FAR : COLLISION_SAMPLE_INTERVAL_MID;
        }
        return cameraDistanceSq > PHYSICS_LOD_NEAR_DISTANCE_SQ
            ? COLLISION_SAMPLE_INTERVAL_MID : COLLISION_SAMPLE_INTERVAL_NEAR;
    }

    private static void wakePhysics(State state, long worldTime, int ticks) {
        // The deadline only moves later, and at least one tick ahead even for a zero or negative
        // tick count.
        long wakeUntil = worldTime + Math.max(1, ticks);
        state.physicsWakeUntilTick = Math.max(state.physicsWakeUntilTick, wakeUntil);
    }

    private static boolean isPhysicsForcedAwake(State state, long worldTime) {
        // Long.MIN_VALUE means never woken, so a fresh lantern is not forced awake.
        return state.physicsWakeUntilTick != Long.MIN_VALUE && worldTime <= state.physicsWakeUntilTick;
    }

    private static boolean shouldKeepPhysicsAwake(State state) {
        // Checked after simulating: motion above the wake thresholds or active hit effects push
        // the deadline forward.
        float angleMagSq = getCombinedAngleMagnitudeSq(state);
        float speedMagSq = getCombinedVelocityMagnitudeSq(state);
        return state.playerCollisionLatched
            || state.handHitOscillation > 0.0F
            || state.handHitLimiterRelax > 0.0F
            || angleMagSq > PHYSICS_WAKE_ANGLE_THRESHOLD_SQ
            || speedMagSq > PHYSICS_WAKE_SPEED_THRESHOLD_SQ;
    }

    /** Chiavi dei livelli gia' segnalati nel log di diagnostica, una volta ciascuno. */
    private static final Set<String> REPORTED_LEVELS =
        Collections.newSetFromMap(new HashMap<>());

    private static void reportLevelOnce(Level world, State state) {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // Runs only when the debug overlay keybind is enabled; the key combines the level class
        // with whether the lantern is anchored.
        if (cfg == null || !cfg.debugOverlayKeybindEnabled || world == null) return;
        String key = world.getClass().getName() + (Double.isFinite(state.worldAnchorX) ? "|ancorata" : "|libera");
        // Synchronized add, so each key is logged once.
        synchronized (REPORTED_LEVELS) {
            if (!REPORTED_LEVELS.add(key)) return;
        }
        Minecraft client = Minecraft.getInstance();
        boolean isClientLevel = client != null && world == client.level;
        SwingingLanterns.LOGGER.info("[SL-FRAME] lanterna in {} | mondo del client={} | ancora contraption={}",
                key, isClientLevel, Double.isFinite(state.worldAnchorX) ? "si" : "NO");
    }

    private static double getCameraDistanceSq(State state, BlockPos pos) {
        // Without a client or a camera, distance is 0, so distance-based skipping never applies.
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return 0.0D;
        }

        Entity cameraEntity = client.getCameraEntity() != null ? client.getCameraEntity() : client.player;
        if (cameraEntity == null) {
            return 0.0D;
        }

        // Anchored lanterns measure from the world anchor; others from their block centre.
        double anchorX = Double.isFinite(state.worldAnchorX) ? state.worldAnchorX : pos.getX() + 0.5D;
        double anchorY = Double.isFinite(state.worldAnchorY) ? state.worldAnchorY : pos.getY() + 0.5D;
        double anchorZ = Double.isFinite(state.worldAnchorZ) ? state.worldAnchorZ : pos.getZ() + 0.5D;
        double dx = anchorX - cameraEntity.getX();
        double dy = anchorY - cameraEntity.getY();
        double dz = anchorZ - cameraEntity.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private static float getEntityCollisionWindSuppression(EntityCollisionImpulse impulse) {
        double magnitude = Math.sqrt(impulse.impulseX() * impulse.impulseX()
                + impulse.impulseY() * impulse.impulseY()
                + impulse.impulseZ() * impulse.impulseZ());
        // Normalises by 0.14 and interpolates between 0.3 and 0.72, so impulses at or above 0.14
        // give the maximum suppression.
        float normalized = Mth.clamp((float) (magnitude / ENTITY_COLLISION_MAX_LANTERN_IMPULSE), 0.0F, 1.0F);
        return Mth.lerp(normalized, WIND_SUPPRESSION_FROM_COLLISION_MIN, WIND_SUPPRESSION_FROM_COLLISION_MAX);
    }

    private static void applyEnvironmentColliderConstraints(Level world, BlockPos lanternPos, State state, int chainCount) {
        // Block contacts here use the lantern's own level and coordinates; lanterns on frames also
        // get the transformed pass at the end.
        double pivotX = state.body.pivotX(lanternPos.getX());
        double pivotY = state.body.pivotY(lanternPos.getY(), chainCount);
        double pivotZ = state.body.pivotZ(lanternPos.getZ());
        LanternXpbdSolver solver = state.solver;
        final LanternCollisionMath.Contact contact = state.environmentContact;

        // Each chain segment takes one contact, its deepest, against the surrounding blocks.
        for (int segment = 0; segment < chainCount; segment++) {
            addCapsuleEnvironmentContacts(world, lanternPos, chainCount, solver,
                    contact, segment, false,
                    pivotX + solver.segmentStartX(segment),
                    pivotY + solver.segmentStartY(segment),
                    pivotZ + solver.segmentStartZ(segment),
                    pivotX + solver.segmentEndX(segment),
                    pivotY + solver.segmentEndY(segment),
                    pivotZ + solver.segmentEndZ(segment),
                    CHAIN_CAPSULE_RADIUS
            );
        }

        // The lantern body capsule is centred on the lantern node along the lantern segment's
        // axis, and its contact goes to the node.
        int lanternNode = solver.lanternNodeIndex();
        int lanternSegment = solver.lanternSegmentIndex();
        double centerX = pivotX + solver.nodeX(lanternNode);
        double centerY = pivotY + solver.nodeY(lanternNode);
        double centerZ = pivotZ + solver.nodeZ(lanternNode);
        double directionX = solver.segmentEndX(lanternSegment) - solver.segmentStartX(lanternSegment);
        double directionY = solver.segmentEndY(lanternSegment) - solver.segmentStartY(lanternSegment);
        double directionZ = solver.segmentEndZ(lanternSegment) - solver.segmentStartZ(lanternSegment);
        double directionLength = Math.sqrt(directionX * directionX + directionY * directionY + directionZ * directionZ);
        if (directionLength < 1.0E-6D) {
            directionX = 0.0D;
            directionY = -1.0D;
            directionZ = 0.0D;
        } else {
            directionX /= directionLength;
            directionY /= directionLength;
            directionZ /= directionLength;
        }
        addCapsuleEnvironmentContacts(world, lanternPos, chainCount, solver,
                contact, lanternSegment, true,
                centerX - directionX * lanternCapsuleHalfLength(state),
                centerY - directionY * lanternCapsuleHalfLength(state),
                centerZ - directionZ * lanternCapsuleHalfLength(state),
                centerX + directionX * lanternCapsuleHalfLength(state),
                centerY + directionY * lanternCapsuleHalfLength(state),
                centerZ + directionZ * lanternCapsuleHalfLength(state),
                lanternColliderRadius(state)
        );
        // A second pass tests the capsules mapped into the real level, so a carried lantern also
        // collides with world blocks around the carrier.
        if (state.frameRealLevel() != null && (state.frameVirtualLevel() == world || state.frameTransform != null)) {
            applyTransformedEnvironmentColliderConstraints(lanternPos, state, chainCount);
        }
    }

    private static void addCapsuleEnvironmentContacts(Level world, BlockPos lanternPos, int chainCount, LanternXpbdSolver solver, LanternCollisionMath.Contact contact,
                                                      int segmentIndex, boolean nodeContact, double ax, double ay, double az, double bx, double by, double bz, double radius) {
        // The block range covers the capsule plus radius. With endpoints x from 2.4 to 2.9 and
        // radius 0.1, it covers blocks 2 to 2 only, since 3.0 minus the epsilon floors to 2.
        int minX = Mth.floor(Math.min(ax, bx) - radius);
        int minY = Mth.floor(Math.min(ay, by) - radius);
        int minZ = Mth.floor(Math.min(az, bz) - radius);
        int maxX = Mth.floor(Math.max(ax, bx) + radius - BOX_MAX_EPSILON);
        int maxY = Mth.floor(Math.max(ay, by) + radius - BOX_MAX_EPSILON);
        int maxZ = Mth.floor(Math.max(az, bz) + radius - BOX_MAX_EPSILON);
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        double deepest = 0.0D;
        double deepestNormalX = 0.0D;
        double deepestNormalY = 0.0D;
        double deepestNormalZ = 0.0D;
        double deepestT = 0.0D;

        // Solo il contatto piu' profondo tra i blocchi attraversati dalla capsula.
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // The lantern's own column, from its block up through the chain count, is
                    // skipped so the assembly does not collide with itself.
                    if (isLanternAssemblyBlock(lanternPos.getX(), lanternPos.getY(), lanternPos.getZ(), chainCount, x, y, z)) {
                        continue;
                    }
                    mutablePos.set(x, y, z);
                    BlockState blockState = world.getBlockState(mutablePos);
                    if (blockState.isAir()) {
                        continue;
                    }
                    // Other simulated lanterns and their chains are skipped; the neighbour
                    // registry handles those contacts instead.
                    if (isSimulatedLanternBlock(world, blockState, mutablePos)) {
                        continue;
                    }
                    VoxelShape shape = blockState.getCollisionShape(world, mutablePos);
                    if (shape.isEmpty()) {
                        continue;
                    }

                    // Collision boxes are block-local and are offset by the block position before
                    // testing.
                    for (AABB localBox : shape.toAabbs()) {
                        if (LanternCollisionMath.capsuleAabb(
                                ax,
                                ay,
                                az,
                                bx,
                                by,
                                bz,
                                radius,
                                localBox.minX + x,
                                localBox.minY + y,
                                localBox.minZ + z,
                                localBox.maxX + x,
                                localBox.maxY + y,
                                localBox.maxZ + z,
                                contact
                        ) && contact.penetration > deepest) {
                            deepest = contact.penetration;
                            deepestNormalX = contact.normalX;
                            deepestNormalY = contact.normalY;
                            deepestNormalZ = contact.normalZ;
                            deepestT = contact.firstT;
                        }
                    }
                }
            }
        }

        // No overlap with any block means no contact is added.
        if (deepest <= 0.0D) {
            return;
        }
        LanternPhysicsDebug.countEnvironmentContact();
        // The lantern body contacts the lantern node; chain segments contact their segment at the
        // deepest contact's parameter.
        if (nodeContact) {
            solver.addNodeContact(solver.lanternNodeIndex(), deepestNormalX, deepestNormalY, deepestNormalZ, deepest, ENVIRONMENT_RESTITUTION, ENVIRONMENT_FRICTION);
        } else {
            solver.addSegmentContact(segmentIndex, deepestT, deepestNormalX, deepestNormalY, deepestNormalZ, deepest, ENVIRONMENT_RESTITUTION, ENVIRONMENT_FRICTION);
        }
    }

    /** Registro condiviso delle capsule pubblicate dalle lanterne, per i contatti tra vicine. */
    private static final LanternNeighbourRegistry NEIGHBOURS = new LanternNeighbourRegistry();

    /**
     * Render frame stamp of the last registry clear; compared in publishNeighbourCapsules.
     */
    private static long lastNeighbourFrameStamp = Long.MIN_VALUE;
    /**
     * Filled by collectNeighbours for the lantern currently updating and read by every substep's
     * neighbour pass. It belongs to one lantern's update at a time.
     */
    private static final List<LanternNeighbourRegistry.Entry> NEIGHBOUR_SCRATCH = new ArrayList<>();
    /**
     * Scratch holding the deepest neighbour contact found.
     */
    private static final LanternCollisionMath.Contact NEIGHBOUR_CONTACT = new LanternCollisionMath.Contact();

    /**
     * Shared scratch for toWorldPoint results; each caller copies values out before the next
     * conversion.
     */
    private static final double[] WORLD_POINT_SCRATCH = new double[3];
    /**
     * Separate scratch for the lantern anchor, so it survives the pivot conversion that follows
     * into the shared array.
     */
    private static final double[] NEIGHBOUR_ANCHOR_SCRATCH = new double[3];

    /** Porta un punto locale nel mondo; senza frame in movimento lo copia invariato. */
    private static boolean toWorldPoint(State state, double x, double y, double z, double[] out) {
        if (state.frameVirtualLevel() == null && state.frameTransform == null) {
            out[0] = x;
            out[1] = y;
            out[2] = z;
            return true;
        }
        double[] world = frameLocalPointToWorld(state, x, y, z);
        if (world == null) {
            return false;
        }
        out[0] = world[0];
        out[1] = world[1];
        out[2] = world[2];
        return true;
    }

    /** Id nel registro: posizione del blocco combinata con l'entita' del frame. */
    private static long neighbourId(State state, BlockPos pos) {
        // Mixes the block position with the frame entity, so the same block position on two
        // contraptions, or in the world, gets distinct ids: position 100 with entity -1 gives
        // 3099.
        return pos.asLong() * 31L + state.frameEntityId;
    }

    /** Pubblica nel registro le capsule di catena e lanterna in coordinate del mondo. */
    private static void publishNeighbourCapsules(State state, BlockPos pos, int chainCount) {
        // Il registro si svuota una volta per frame di render.
        long frameStamp = LanternRenderClock.frameStamp();
        // The first lantern published in a new render frame clears the registry; later lanterns in
        // the same frame add to it.
        if (frameStamp != lastNeighbourFrameStamp) {
            lastNeighbourFrameStamp = frameStamp;
            NEIGHBOURS.beginFrame();
        }
        LanternXpbdSolver solver = state.solver;
        double pivotX = state.body.pivotX(pos.getX());
        double pivotY = state.body.pivotY(pos.getY(), chainCount);
        double pivotZ = state.body.pivotZ(pos.getZ());
        // Opens this lantern's entry; capsules added until close belong to it.
        LanternNeighbourRegistry.Entry entry =
                NEIGHBOURS.open(neighbourId(state, pos));
        double[] scratch = WORLD_POINT_SCRATCH;
        for (int segment = 0; segment < chainCount; segment++) {
            if (!toWorldPoint(state,
                    pivotX + solver.segmentStartX(segment),
                    pivotY + solver.segmentStartY(segment),
                    pivotZ + solver.segmentStartZ(segment), scratch)) return;
            double startX = scratch[0];
            double startY = scratch[1];
            double startZ = scratch[2];
            if (!toWorldPoint(state,
                    pivotX + solver.segmentEndX(segment),
                    pivotY + solver.segmentEndY(segment),
                    pivotZ + solver.segmentEndZ(segment), scratch)) return;
            NEIGHBOURS.addCapsule(entry, startX, startY, startZ, scratch[0], scratch[1], scratch[2], CHAIN_CAPSULE_RADIUS);
        }
        // The published lantern capsule is centred on the lantern node along the lantern segment's
        // axis, matching the environment capsule.
        int lanternSegment = solver.lanternSegmentIndex();
        double axisX = solver.segmentEndX(lanternSegment) - solver.segmentStartX(lanternSegment);
        double axisY = solver.segmentEndY(lanternSegment) - solver.segmentStartY(lanternSegment);
        double axisZ = solver.segmentEndZ(lanternSegment) - solver.segmentStartZ(lanternSegment);
        double axisLength = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
        if (axisLength < 1.0E-8D) {
            axisX = 0.0D;
            axisY = -1.0D;
            axisZ = 0.0D;
        } else {
            axisX /= axisLength;
            axisY /= axisLength;
            axisZ /= axisLength;
        }
        int lanternNode = solver.lanternNodeIndex();
        double centreX = pivotX + solver.nodeX(lanternNode);
        double centreY = pivotY + solver.nodeY(lanternNode);
        double centreZ = pivotZ + solver.nodeZ(lanternNode);
        if (!toWorldPoint(state,
                centreX - axisX * lanternCapsuleHalfLength(state),
                centreY - axisY * lanternCapsuleHalfLength(state),
                centreZ - axisZ * lanternCapsuleHalfLength(state), scratch)) return;
        double lanternStartX = scratch[0];
        double lanternStartY = scratch[1];
        double lanternStartZ = scratch[2];
        if (!toWorldPoint(state,
                centreX + axisX * lanternCapsuleHalfLength(state),
                centreY + axisY * lanternCapsuleHalfLength(state),
                centreZ + axisZ * lanternCapsuleHalfLength(state), scratch)) return;
        NEIGHBOURS.addCapsule(entry, lanternStartX, lanternStartY, lanternStartZ,
                scratch[0], scratch[1], scratch[2], lanternColliderRadius(state));
        // A failed conversion returns before close, so that lantern contributes fewer capsules
        // this frame.
        NEIGHBOURS.close(entry);
    }

    /** Raccoglie le capsule dei vicini raggiungibili da questa lanterna. */
    private static void collectNeighbours(State state, BlockPos pos, int chainCount) {
        // Cleared first, so a lantern that opts out or finds nothing never uses the previous
        // lantern's neighbours.
        NEIGHBOUR_SCRATCH.clear();
        if (NEIGHBOURS.isEmpty() || !state.body.neighbourContacts()) return;
        LanternXpbdSolver solver = state.solver;
        double pivotX = state.body.pivotX(pos.getX());
        double pivotY = state.body.pivotY(pos.getY(), chainCount);
        double pivotZ = state.body.pivotZ(pos.getZ());
        double[] scratch = WORLD_POINT_SCRATCH;
        // Reach is the farthest node distance plus half the body length, the larger radius and the
        // margin.
        double reach = solver.maxReachFromPivot()
                + lanternCapsuleHalfLength(state)
                + Math.max(lanternColliderRadius(state), CHAIN_CAPSULE_RADIUS)
                + NEIGHBOUR_REACH_MARGIN;
        double[] anchor = NEIGHBOUR_ANCHOR_SCRATCH;
        // Anchor is the lantern node in world space; without a mapping no neighbours are
        // collected.
        if (!toWorldPoint(state,
                pivotX + solver.nodeX(solver.lanternNodeIndex()),
                pivotY + solver.nodeY(solver.lanternNodeIndex()),
                pivotZ + solver.nodeZ(solver.lanternNodeIndex()), anchor)) return;
        // Con una portata corta si cerca attorno al perno entro la portata; altrimenti attorno alla lanterna.
        if (reach < 4.0D) {
            // For a short reach, the search is centred on the pivot within the reach; otherwise
            // the registry searches around the lantern node alone.
            if (!toWorldPoint(state, pivotX, pivotY, pivotZ, scratch)) return;
            NEIGHBOURS.collectNear(scratch[0], scratch[1], scratch[2], reach,
                    anchor[0], anchor[1], anchor[2],
                    neighbourId(state, pos), NEIGHBOUR_SCRATCH);
        } else {
            NEIGHBOURS.collectNear(anchor[0], anchor[1], anchor[2],
                    neighbourId(state, pos), NEIGHBOUR_SCRATCH);
        }
    }

    private static void applyNeighbourConstraints(State state, BlockPos pos, int chainCount) {
        // Nothing to test when collectNeighbours found no candidates.
        if (NEIGHBOUR_SCRATCH.isEmpty()) return;
        LanternXpbdSolver solver = state.solver;
        double pivotX = state.body.pivotX(pos.getX());
        double pivotY = state.body.pivotY(pos.getY(), chainCount);
        double pivotZ = state.body.pivotZ(pos.getZ());
        double[] scratch = WORLD_POINT_SCRATCH;

        // Tests every chain segment and the lantern segment, using the solver's segment endpoints
        // for the lantern rather than the centred capsule that was published.
        for (int segment = 0; segment <= chainCount; segment++) {
            boolean isLantern = segment == solver.lanternSegmentIndex();
            double radius = isLantern ? (double) lanternColliderRadius(state) : CHAIN_CAPSULE_RADIUS;
            if (!toWorldPoint(state,
                    pivotX + solver.segmentStartX(segment),
                    pivotY + solver.segmentStartY(segment),
                    pivotZ + solver.segmentStartZ(segment), scratch)) return;
            double startX = scratch[0];
            double startY = scratch[1];
            double startZ = scratch[2];
            if (!toWorldPoint(state,
                    pivotX + solver.segmentEndX(segment),
                    pivotY + solver.segmentEndY(segment),
                    pivotZ + solver.segmentEndZ(segment), scratch)) return;

            addNeighbourContacts(state, segment, isLantern, startX, startY, startZ, scratch[0], scratch[1], scratch[2], radius);
        }
    }

    private static void addNeighbourContacts(State state, int segmentIndex, boolean nodeContact,
                                             double ax, double ay, double az, double bx, double by, double bz, double radius) {
        final LanternCollisionMath.Contact found = NEIGHBOUR_CONTACT;
        // Finds the deepest contact between this capsule and any collected neighbour capsule;
        // nothing is added without overlap.
        if (!LanternNeighbourRegistry.deepestContact(
                NEIGHBOUR_SCRATCH, ax, ay, az, bx, by, bz, radius,
                state.environmentContact, found)) return;
        // Meta' della compenetrazione a ciascuna delle due lanterne.
        double deepest = found.penetration * 0.5D;
        // Half the penetration is applied on each side, because the neighbour, when updated,
        // resolves the other half from its own side.
        double deepestT = found.firstT;
        // La normale e' nel mondo; il solver lavora nel frame locale.
        double[] normal = frameWorldDirectionToLocal(
                state, found.normalX, found.normalY, found.normalZ);
        if (normal == null) return;
        // The rotated normal is renormalised, and a degenerate normal drops the contact.
        double lengthSq = normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2];
        if (lengthSq < 1.0E-10D) {
            return;
        }
        double scale = 1.0D / Math.sqrt(lengthSq);
        double nx = normal[0] * scale;
        double ny = normal[1] * scale;
        double nz = normal[2] * scale;
        LanternPhysicsDebug.countNeighbourContact();
        if (nodeContact) {
            state.solver.addNodeContact(state.solver.lanternNodeIndex(), nx, ny, nz, deepest,
                    LANTERN_NEIGHBOUR_RESTITUTION, LANTERN_NEIGHBOUR_FRICTION);
        } else {
            state.solver.addSegmentContact(segmentIndex, deepestT, nx, ny, nz, deepest,
                    LANTERN_NEIGHBOUR_RESTITUTION, LANTERN_NEIGHBOUR_FRICTION);
        }
    }

    /** Blocchi che la simulazione rappresenta da se': non fanno da ostacolo. */
    private static boolean isSimulatedLanternBlock(Level world, BlockState blockState, BlockPos pos) {
        // Hanging lanterns, driven wall lanterns, addon bodies and vertical chains that belong to
        // a lantern or a free chain column are all skipped as obstacles.
        return LanternChainHelper.isSupportedHangingLantern(blockState)
                || AuroraWallLanterns.isDrivenIn(world, blockState)
                || ClientWallLanterns.isDrivenIn(world, blockState)
                || AddonBodies.isDrivenIn(world, blockState)
                || (LanternChainHelper.isVerticalChain(blockState)
                && (LanternChainHelper.isChainBelowConnectedToLantern(world, pos)
                || FreeChainColumns.role(pos.getX(), pos.getY(), pos.getZ()) != FreeChainColumns.NONE));
    }

    private static boolean isLanternAssemblyBlock(int lanternX, int lanternY, int lanternZ, int chainCount, int blockX, int blockY, int blockZ) {
        // Only blocks in the lantern's own column qualify: the lantern block and up to chainCount
        // blocks above it. For Y 64 and 2 chains, that is 64, 65 and 66.
        if (blockX != lanternX || blockZ != lanternZ) {
            return false;
        }
        if (blockY == lanternY) {
            return true;
        }
        int dy = blockY - lanternY;
        return dy > 0 && dy <= chainCount;
    }

    private static void applyTransformedEnvironmentColliderConstraints(BlockPos lanternPos, State state, int chainCount) {
        // Same capsules as the untransformed pass, but each one is mapped into the real level
        // before testing.
        LanternXpbdSolver solver = state.solver;
        double pivotX = state.body.pivotX(lanternPos.getX());
        double pivotY = state.body.pivotY(lanternPos.getY(), chainCount);
        double pivotZ = state.body.pivotZ(lanternPos.getZ());
        for (int segment = 0; segment < chainCount; segment++) {
            addTransformedEnvironmentCapsule(state, segment, false,
                    pivotX + solver.segmentStartX(segment), pivotY + solver.segmentStartY(segment), pivotZ + solver.segmentStartZ(segment),
                    pivotX + solver.segmentEndX(segment), pivotY + solver.segmentEndY(segment), pivotZ + solver.segmentEndZ(segment), CHAIN_CAPSULE_RADIUS);
        }
        int lanternSegment = solver.lanternSegmentIndex();
        int lanternNode = solver.lanternNodeIndex();
        double axisX = solver.segmentEndX(lanternSegment) - solver.segmentStartX(lanternSegment);
        double axisY = solver.segmentEndY(lanternSegment) - solver.segmentStartY(lanternSegment);
        double axisZ = solver.segmentEndZ(lanternSegment) - solver.segmentStartZ(lanternSegment);
        double length = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
        if (length < 1e-8D) { axisX = 0.0D; axisY = -1.0D; axisZ = 0.0D; }
        else { axisX /= length; axisY /= length; axisZ /= length; }
        double centerX = pivotX + solver.nodeX(lanternNode);
        double centerY = pivotY + solver.nodeY(lanternNode);
        double centerZ = pivotZ + solver.nodeZ(lanternNode);
        addTransformedEnvironmentCapsule(state, lanternSegment, true,
                centerX - axisX * lanternCapsuleHalfLength(state), centerY - axisY * lanternCapsuleHalfLength(state), centerZ - axisZ * lanternCapsuleHalfLength(state),
                centerX + axisX * lanternCapsuleHalfLength(state), centerY + axisY * lanternCapsuleHalfLength(state), centerZ + axisZ * lanternCapsuleHalfLength(state), lanternColliderRadius(state));
    }

    private static void addTransformedEnvironmentCapsule(State state, int segmentIndex, boolean nodeContact,
                                                         double localAx, double localAy, double localAz,
                                                         double localBx, double localBy, double localBz, double radius) {
        // Ends are mapped into the world; if either fails, this capsule adds no contact.
        double[] a = frameLocalPointToWorld(state, localAx, localAy, localAz);
        double[] b = frameLocalPointToWorld(state, localBx, localBy, localBz);
        if (a == null || b == null) return;
        double ax = a[0], ay = a[1], az = a[2];
        double bx = b[0], by = b[1], bz = b[2];

        int minX = Mth.floor(Math.min(ax, bx) - radius);
        int minY = Mth.floor(Math.min(ay, by) - radius);
        int minZ = Mth.floor(Math.min(az, bz) - radius);
        int maxX = Mth.floor(Math.max(ax, bx) + radius - BOX_MAX_EPSILON);
        int maxY = Mth.floor(Math.max(ay, by) + radius - BOX_MAX_EPSILON);
        int maxZ = Mth.floor(Math.max(az, bz) + radius - BOX_MAX_EPSILON);

        // The real level is read after the bounds; without it nothing can be tested. The lantern
        // column is not excluded here, because these coordinates are world positions.
        Level frameLevel = state.frameRealLevel();
        if (frameLevel == null) return;
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        final LanternCollisionMath.Contact contact = state.environmentContact;
        double deepest = 0.0D;
        double worldNormalX = 0.0D;
        double worldNormalY = 0.0D;
        double worldNormalZ = 0.0D;
        double deepestT = 0.0D;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    mutablePos.set(x, y, z);
                    BlockState blockState = frameLevel.getBlockState(mutablePos);
                    if (blockState.isAir()) continue;
                    if (isSimulatedLanternBlock(frameLevel, blockState, mutablePos)) continue;
                    VoxelShape shape = blockState.getCollisionShape(frameLevel, mutablePos);
                    if (shape.isEmpty()) continue;
                    for (AABB localBox : shape.toAabbs()) {
                        if (LanternCollisionMath.capsuleAabb(
                                ax, ay, az, bx, by, bz, radius,
                                localBox.minX + x, localBox.minY + y, localBox.minZ + z,
                                localBox.maxX + x, localBox.maxY + y, localBox.maxZ + z, contact
                        ) && contact.penetration > deepest) {
                            deepest = contact.penetration;
                            worldNormalX = contact.normalX;
                            worldNormalY = contact.normalY;
                            worldNormalZ = contact.normalZ;
                            deepestT = contact.firstT;
                        }
                    }
                }
            }
        }
        if (deepest <= 0.0D) return;
        // La normale del contatto e' nel mondo; il solver lavora nel frame locale.
        double[] normal = frameWorldDirectionToLocal(state, worldNormalX, worldNormalY, worldNormalZ);
        if (normal == null) return;
        double lengthSq = normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2];
        if (lengthSq < 1e-10D) return;
        double scale = 1.0D / Math.sqrt(lengthSq);
        double nx = normal[0] * scale, ny = normal[1] * scale, nz = normal[2] * scale;
        if (nodeContact) {
            state.solver.addNodeContact(state.solver.lanternNodeIndex(), nx, ny, nz, deepest, ENVIRONMENT_RESTITUTION, ENVIRONMENT_FRICTION);
        } else {
            state.solver.addSegmentContact(segmentIndex, deepestT, nx, ny, nz, deepest, ENVIRONMENT_RESTITUTION, ENVIRONMENT_FRICTION);
        }
    }

    private static LanternPhysicsTuning getPhysicsTuning() {
        // Reads the tuning through the cache on every call, so configuration changes show up
        // without a restart.
        return PHYSICS_TUNING_CACHE.get(SwingingLanterns.CONFIG);
    }

    private static float getHitForceMultiplier() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // With no config the multiplier is 0, which disables hand hits entirely.
        float value = cfg != null ? cfg.hitSwingForceMultiplier : 0.0F;
        return Mth.clamp(value, 0.0F, LanternConfig.MAX_HIT_SWING_FORCE_MULTIPLIER);
    }

    /** Quanto ogni livello di Knockback amplifica un colpo di mano. */
    private static float getKnockbackScalePerLevel() {
        // Falls back on the config's default per-level value when no config is loaded, and always
        // clamps to the config's bounds.
        LanternConfig cfg = SwingingLanterns.CONFIG;
        float value = cfg != null ? cfg.physicsHitKnockbackPerLevel : LanternConfig.DEFAULT_PHYSICS_HIT_KNOCKBACK_PER_LEVEL;
        return Mth.clamp(value, LanternConfig.MIN_PHYSICS_HIT_KNOCKBACK_PER_LEVEL,
                LanternConfig.MAX_PHYSICS_HIT_KNOCKBACK_PER_LEVEL);
    }

    private static double entityDeltaX(Entity entity) {
        // Uses xo, the previous tick position, so the displacement is per tick, not per frame.
        return clampEntityDelta(entity.getX() - entity.xo);
    }

    private static double entityDeltaY(Entity entity) {
        return clampEntityDelta(entity.getY() - entity.yo);
    }

    private static double entityDeltaZ(Entity entity) {
        return clampEntityDelta(entity.getZ() - entity.zo);
    }

    /** Scarta spostamenti non finiti o troppo grandi (teletrasporti). */
    private static double clampEntityDelta(double delta) {
        return Double.isFinite(delta) && Math.abs(delta) <= MAX_ENTITY_TICK_DELTA ? delta : 0.0D;
    }

    private static boolean resetProbeForProjectiles(State state, int chainCount, BlockPos pos, float forceMultiplier) {
        // Fixed lanterns get static colliders around their pivot. Anchored ones need a frame
        // mapping for the solved colliders and report false without one.
        double pivotX = state.body.pivotX(pos.getX());
        double pivotY = state.body.pivotY(pos.getY(), chainCount);
        double pivotZ = state.body.pivotZ(pos.getZ());
        if (!Double.isFinite(state.worldAnchorX)) {
            state.entityCollisionProbe.resetStaticColliders(chainCount, pivotX, pivotY, pivotZ, forceMultiplier);
            return true;
        }
        // Ancorata ma senza trasformazione: non si puo' portare il collider nel mondo.
        if (state.frameVirtualLevel() == null && state.frameTransform == null) return false;
        return state.entityCollisionProbe.resetSolvedCollidersTransformed(
                state.solver, chainCount, pivotX, pivotY, pivotZ, forceMultiplier,
                (x, y, z) -> frameLocalPointToWorld(state, x, y, z));
    }

    private static void resetProbeForContacts(State state, int chainCount, BlockPos pos, float forceMultiplier) {
        // Pass-through mode probes the moving solver geometry; otherwise static colliders around
        // the pivot are used.
        double pivotX = state.body.pivotX(pos.getX());
        double pivotY = state.body.pivotY(pos.getY(), chainCount);
        double pivotZ = state.body.pivotZ(pos.getZ());
        if (isPassThroughActive(state)) {
            state.entityCollisionProbe.reset(state.solver, chainCount, pivotX, pivotY, pivotZ, forceMultiplier);
        } else {
            state.entityCollisionProbe.resetStaticColliders(chainCount, pivotX, pivotY, pivotZ, forceMultiplier);
        }
    }

    private static String fmt(double value) {
        // Locale.ROOT keeps the decimal point stable in logs, whatever the user's locale.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static boolean isProjectileDiagnosticsEnabled() {
        // The projectile and contact diagnostics share the debug overlay keybind switch.
        LanternConfig cfg = SwingingLanterns.CONFIG;
        return cfg != null && cfg.debugOverlayKeybindEnabled;
    }

    private static boolean isPassThroughActive() {
        // Global pass-through setting for players, without body overrides.
        return LanternPlayerCollisionControl.isPassThroughActiveForPlayers();
    }

    private static boolean isPassThroughActive(State state) {
        // alwaysPassable forces pass-through; alwaysSolid overrides the global setting and keeps
        // the body solid.
        if (state != null && state.body.alwaysPassable()) return true;
        return isPassThroughActive() && (state == null || !state.body.alwaysSolid());
    }

    private static boolean isPhysicsEnabled() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // Physics is on when no config is loaded.
        return cfg == null || cfg.physicsEnabled;
    }

    private static float getPassiveImpactForceMultiplier() {
        // Returns a fixed 1.0, leaving passive impacts unscaled.
        return 1.0F;
    }

    /** Suono di colpo del blocco, alla posizione della lanterna o della sua ancora nel mondo. */
    private static void playLanternHitSound(State state, Level world, BlockPos pos) {
        // Per i corpi guidati dal server il suono non si riproduce qui.
        if (state != null && state.body.serverAuthoredSwings()) return;
        // The sound is the hit sound of the block at the lantern position in the given level, even
        // for anchored lanterns.
        BlockState blockState = world.getBlockState(pos);
        SoundEvent sound = blockState.getSoundType().getHitSound();
        Level frameLevel = state == null ? null : state.frameRealLevel();
        Level soundLevel = frameLevel != null ? frameLevel : world;
        boolean onContraption = state != null && Double.isFinite(state.worldAnchorX);
        // Anchored lanterns play at the world anchor in the frame's real level; others at their
        // block centre.
        double soundX = onContraption ? state.worldAnchorX : pos.getX() + 0.5D;
        double soundY = onContraption ? state.worldAnchorY : pos.getY() + 0.5D;
        double soundZ = onContraption ? state.worldAnchorZ : pos.getZ() + 0.5D;
        Minecraft client = Minecraft.getInstance();
        // Passes the local player as the excluded listener when there is a client, with fixed
        // volume 0.8 and pitch 1.0.
        soundLevel.playSound(client == null ? null : client.player, soundX, soundY, soundZ, sound,
                SoundSource.BLOCKS, 0.8F, 1.0F);
    }
}
