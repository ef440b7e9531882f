/*
 * Simulates, on the client, a hanging lantern and its chain as an XPBD pendulum. It is pushed by
 * hand hits, recorded projectile impacts, contraption explosion bursts, projectile sweeps,
 * touching entities, wind and a moving contraption frame. updateFromEntityCollisions is the
 * per-frame entry: it gathers impulses into each lantern's State, applies distance-based LOD and
 * sleep rules, then runs fixed-size substeps with block and neighbour-lantern contacts. State owns
 * one lantern's solver, clock and entity probe, while the static projectile caches, neighbour
 * registry and point buffer are shared by all lanterns. The moving-frame setters store what the
 * local-to-world conversions read during the update.
 */
package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.util.CreateCompatClientHelper;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.physics.LanternAssemblyMapping;
import dev.ixdevan.swinginglanterns.physics.LanternCollisionMath;
import dev.ixdevan.swinginglanterns.physics.LanternEntityCollisionProbe;
import dev.ixdevan.swinginglanterns.physics.LanternExplosionBurstQueue;
import dev.ixdevan.swinginglanterns.physics.LanternFrameTransform;
import dev.ixdevan.swinginglanterns.physics.LanternHandHitQueue;
import dev.ixdevan.swinginglanterns.physics.LanternPhysicsMath;
import dev.ixdevan.swinginglanterns.physics.LanternPhysicsTuning;
import dev.ixdevan.swinginglanterns.physics.LanternPhysicsTuningCache;
import dev.ixdevan.swinginglanterns.physics.LanternSimulationClock;
import dev.ixdevan.swinginglanterns.physics.LanternXpbdSolver;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;
import dev.ixdevan.swinginglanterns.util.LanternPlayerCollisionControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
 * Every member is static: per-lantern data lives in the State each caller passes in, while the
 * caches declared here (projectile list, vanished records, credited ids, neighbour registry,
 * scratch buffer) are shared by all lanterns and rebuilt by tick or render time.
 */
final class LanternCollisionPhysics {
    /**
     * Contact impulse magnitude that maps to full collision wind suppression in
     * getEntityCollisionWindSuppression; larger impulses are clamped to the same result.
     */
    private static final double ENTITY_COLLISION_MAX_LANTERN_IMPULSE = 0.14D;
    /**
     * Extra blocks added to the simulation distance when sizing the projectile query box; with the
     * 64-block default and an entity distance scaling of 1.0, the camera's box is inflated by 68
     * blocks.
     */
    private static final double PROJECTILE_SWEEP_PADDING = 4.0D;
    /**
     * World tick the projectile cache was filled in; Long.MIN_VALUE means never, so the first call
     * fills it. Together with projectileCacheLevel it lets every lantern updated in the same tick
     * reuse one entity query.
     */
    private static long projectileCacheTick = Long.MIN_VALUE;
    // Diagnostica [SL-PROJ]: riga con i proiettili della tick scritta una sola volta
    // per tick, anche con piu lanterne.
    private static long diagnosticHeaderTick = Long.MIN_VALUE;
    // I proiettili "vicini" alla lanterna vengono elencati anche quando non
    // collidono.
    private static final double DIAGNOSTIC_NEAR_DISTANCE = 3.0D;
    // Un proiettile sparito viene sweeppato in avanti lungo la sua ultima
    // velocita, al massimo per tre tick o per un blocco e mezzo.
    private static final double VANISH_LOOKAHEAD_TICKS = 3.0D;
    private static final double VANISH_LOOKAHEAD_MAX_BLOCKS = 1.5D;
    /**
     * Level the cached list came from; when a call arrives with another level, the
     * vanished-projectile bookkeeping and the hit queues are cleared before refilling.
     */
    private static Level projectileCacheLevel;
    /**
     * Replaced with a new list on each refresh rather than edited in place, so a list returned
     * earlier in the same tick stays as it was.
     */
    private static List<Entity> projectileCache = List.of();
    // Posizione, velocita, raggio e id di ogni proiettile visto nell'ultima tick.
    private static final Map<Integer, double[]> LAST_SEEN_PROJECTILES = new HashMap<>();
    // I proiettili spariti fra le ultime due tick, con posizione e velocita
    // dell'ultima tick in cui erano visibili.
    private static final List<double[]> EMPTY_VANISHED = List.of();
    /**
     * Each record has the layout written by trackVanishedProjectiles: x, y, z, velocity x, y, z,
     * collision radius and the entity id stored as a double. It is recomputed only when the cache
     * refreshes, so a disappearance stays visible to sweeps until the next tick's refresh.
     */
    private static List<double[]> vanishedProjectiles = EMPTY_VANISHED;
    // I proiettili di cui un impatto e gia entrato nel pendolo: quando spariscono
    // non vengono contati di nuovo.
    private static final Set<Integer> CREDITED_PROJECTILES = new HashSet<>();
    // Tetto dell'impulso di proiettili ed esplosioni.
    private static final double PROJECTILE_SWEEP_MAX_IMPULSE = 0.32D;
    /**
     * Ticks during which entity sampling pauses after an applied contact. Traced with sampling
     * every tick: set to 2 at tick T, reduced to 1 at T+1 with no sample, reduced to 0 at T+2,
     * where sampling resumes.
     */
    private static final int COLLISION_COOLDOWN_TICKS = 2;
    /**
     * Like the other eight values passed to DEFAULT_PHYSICS_TUNING, this is read at run time
     * through getPhysicsTuning. It goes through Math.toRadians: 3.55 becomes about 0.0620, and
     * times 0.62 about 0.0384 before the force and knockback scales.
     */
    private static final float BLOCK_HIT_IMPULSE = 3.55F;
    /**
     * Converted with Math.toRadians in beginXpbdStep: 1.36 becomes about 0.0237, which is the g in
     * the g·tan(tilt) wind force and the frame force cap.
     */
    private static final float PENDULUM_GRAVITY = 1.36F;
    private static final float PENDULUM_DAMPING = 0.058F;
    private static final float CHAIN_VELOCITY_TO_RELATIVE_LAG = 0.043F;
    private static final float LANTERN_RELATIVE_DAMPING_MULTIPLIER = 0.96F;
    /**
     * Collision radius of the lantern capsule, used for look-ray hits, block contacts, neighbour
     * contacts and the transformed entity probe; chain capsules use the thinner
     * CHAIN_CAPSULE_RADIUS.
     */
    private static final float LANTERN_COLLIDER_RADIUS = 0.215F;
    private static final float CHAIN_CAPSULE_RADIUS = 0.055F;
    /**
     * Half the length of the lantern capsule, laid along the lantern segment's axis and centred on
     * the lantern node, so its core spans 0.51 blocks with the radius added at each end.
     */
    private static final float LANTERN_CAPSULE_HALF_LENGTH = 0.255F;
    /**
     * Restitution and friction passed with every neighbour-lantern contact; the environment pair
     * below is passed with every block contact.
     */
    private static final float LANTERN_NEIGHBOUR_RESTITUTION = 0.05F;
    private static final float LANTERN_NEIGHBOUR_FRICTION = 0.30F;
    private static final float ENVIRONMENT_RESTITUTION = 0.08F;
    private static final float ENVIRONMENT_FRICTION = 0.22F;
    /**
     * Wind tilt limit in degrees, applied when the target is stored and again in beginXpbdStep; at
     * 24 degrees tan is about 0.445, so wind force stays under 0.445 times the gravity value.
     */
    private static final float MAX_WIND_FORCE_TILT = 24.0F;
    /**
     * Drag subtracted from the frame force in proportion to frame velocity, on X and Z only; the
     * vertical force gets no drag term.
     */
    private static final float MOVING_FRAME_AIR_DRAG = 0.038F;
    /**
     * Squared frame speed above which a lantern counts as carried; 0.0004 corresponds to a speed
     * of 0.02 in the units setMovingFrame receives.
     */
    private static final double MOVING_FRAME_AWAKE_SPEED_SQ = 0.0004D;
    // Inclinazione massima che le forze del frame in moto possono produrre.
    private static final float MAX_FRAME_FORCE_TILT = 38.0F;
    /**
     * Exponential smoothing weight for frame acceleration: each sample moves the stored value 38%
     * toward the new finite difference, so a steady raw value of 1.0 gives 0.38, then 0.6156, then
     * about 0.762.
     */
    private static final float MOVING_FRAME_ACCELERATION_SMOOTHING = 0.38F;
    /**
     * Below the SKIP angle and speed the block check can be left out of a substep, and up to
     * MEDIUM the stride can be 2. The squared copies below exist because the modal magnitudes are
     * computed squared.
     */
    private static final float COLLIDER_CHECK_SKIP_ANGLE = 0.35F;
    private static final float COLLIDER_CHECK_SKIP_SPEED = 0.07F;
    private static final float COLLIDER_CHECK_MEDIUM_ANGLE = 12.0F;
    private static final float COLLIDER_CHECK_MEDIUM_SPEED = 2.4F;
    /**
     * Rest limits used by isSimulationIdle and the far-LOD path: a combined angle and speed at or
     * under these, compared squared, count as still.
     */
    private static final float IDLE_ANGLE_EPSILON = 0.0008F;
    private static final float IDLE_SPEED_EPSILON = 0.0015F;
    private static final float COLLIDER_CHECK_SKIP_ANGLE_SQ = COLLIDER_CHECK_SKIP_ANGLE * COLLIDER_CHECK_SKIP_ANGLE;
    private static final float COLLIDER_CHECK_SKIP_SPEED_SQ = COLLIDER_CHECK_SKIP_SPEED * COLLIDER_CHECK_SKIP_SPEED;
    private static final float COLLIDER_CHECK_MEDIUM_ANGLE_SQ = COLLIDER_CHECK_MEDIUM_ANGLE * COLLIDER_CHECK_MEDIUM_ANGLE;
    private static final float COLLIDER_CHECK_MEDIUM_SPEED_SQ = COLLIDER_CHECK_MEDIUM_SPEED * COLLIDER_CHECK_MEDIUM_SPEED;
    private static final float IDLE_ANGLE_EPSILON_SQ = IDLE_ANGLE_EPSILON * IDLE_ANGLE_EPSILON;
    private static final float IDLE_SPEED_EPSILON_SQ = IDLE_SPEED_EPSILON * IDLE_SPEED_EPSILON;
    /**
     * Subtracted before flooring the upper block bound so a capsule whose extent ends exactly on a
     * block face does not scan the next block: an upper extent of 3.0 floors to 2, while 3.01
     * floors to 3.
     */
    private static final float BOX_MAX_EPSILON = 1.0E-7F;
    /**
     * Decays are given per tick and multiplied by stepDt (0.2) in endXpbdStep, so each substep
     * removes 0.004 of wind suppression; from the hand-hit level of 0.98 that takes 245 substeps.
     */
    private static final float WIND_SUPPRESSION_DECAY_PER_TICK = 0.020F;
    /**
     * Floors raised with Math.max: a hand hit lifts suppression to 0.98, an entity contact to a
     * value between MIN and MAX by impulse size, and projectile and explosion hits to MAX.
     */
    private static final float WIND_SUPPRESSION_FROM_HAND_HIT = 0.98F;
    private static final float WIND_SUPPRESSION_FROM_COLLISION_MIN = 0.30F;
    private static final float WIND_SUPPRESSION_FROM_COLLISION_MAX = 0.72F;
    /**
     * With stepDt 0.2 the limiter relax loses 0.006 per substep; from the 1.0 set for short chains
     * it reaches zero after about 167 substeps.
     */
    private static final float HAND_HIT_LIMITER_RELAX_DECAY_PER_TICK = 0.030F;

    /**
     * Tuning defaults: at 0.0055 per tick the oscillation value set to 1.0 by a hit drops 0.0011
     * per substep and reaches zero after about 909 substeps, during which zero snapping and idle
     * sleep stay off.
     */
    private static final float HAND_HIT_OSCILLATION_DECAY_PER_TICK = 0.0055F;
    private static final float HAND_HIT_DAMPING_MIN_SCALE = 0.30F;
    private static final float HAND_HIT_RELATIVE_DAMPING_MIN_SCALE = 0.28F;

    /**
     * The player-contact latch is dropped at a sample taken more than 8 world ticks after the last
     * player contact: with contact last at tick 100, tick 108 keeps it and tick 109 releases it.
     */
    private static final int PLAYER_COLLISION_RELEASE_TICKS = 8;

    /**
     * Per-axis position change per tick above which an entity's movement is treated as zero, see
     * clampEntityDelta.
     */
    private static final double MAX_ENTITY_TICK_DELTA = 8.0D;
    /**
     * LOD rings stored squared to match getCameraDistanceSq: 12, 20, 30 and 46 blocks from the
     * camera.
     */
    private static final double PHYSICS_LOD_NEAR_DISTANCE_SQ = 12.0D * 12.0D;
    private static final double PHYSICS_LOD_MID_DISTANCE_SQ = 20.0D * 20.0D;
    private static final double PHYSICS_LOD_FAR_DISTANCE_SQ = 30.0D * 30.0D;
    private static final double PHYSICS_LOD_CULL_DISTANCE_SQ = 46.0D * 46.0D;
    /**
     * Entity sampling period in world ticks for the rings above; FAR and MID also serve as minimum
     * constraint strides in getEnvironmentConstraintStride.
     */
    private static final int COLLISION_SAMPLE_INTERVAL_NEAR = 1;
    private static final int COLLISION_SAMPLE_INTERVAL_MID = 2;
    private static final int COLLISION_SAMPLE_INTERVAL_FAR = 3;
    private static final int COLLISION_SAMPLE_INTERVAL_CULL = 5;
    /**
     * Default wake length; wakePhysics keeps the lantern forced awake until worldTime plus this
     * count.
     */
    private static final int PHYSICS_WAKE_TICKS = 140;
    /**
     * shouldKeepPhysicsAwake extends the wake window while the combined angle or speed exceeds
     * these.
     */
    private static final float PHYSICS_WAKE_ANGLE_THRESHOLD = 0.16F;
    private static final float PHYSICS_WAKE_SPEED_THRESHOLD = 0.045F;
    private static final float PHYSICS_WAKE_ANGLE_THRESHOLD_SQ = PHYSICS_WAKE_ANGLE_THRESHOLD * PHYSICS_WAKE_ANGLE_THRESHOLD;
    private static final float PHYSICS_WAKE_SPEED_THRESHOLD_SQ = PHYSICS_WAKE_SPEED_THRESHOLD * PHYSICS_WAKE_SPEED_THRESHOLD;
    /**
     * Above these, or with a player latch or an active hand-hit ramp, entities are sampled every
     * tick regardless of camera distance.
     */
    private static final float COLLISION_ACTIVE_ANGLE_THRESHOLD = 4.0F;
    private static final float COLLISION_ACTIVE_SPEED_THRESHOLD = 0.90F;
    private static final float COLLISION_ACTIVE_ANGLE_THRESHOLD_SQ = COLLISION_ACTIVE_ANGLE_THRESHOLD * COLLISION_ACTIVE_ANGLE_THRESHOLD;
    private static final float COLLISION_ACTIVE_SPEED_THRESHOLD_SQ = COLLISION_ACTIVE_SPEED_THRESHOLD * COLLISION_ACTIVE_SPEED_THRESHOLD;
    /**
     * Age limit handed to ProjectileImpactTracker.consumeImpacts along with the current tick.
     */
    private static final int PROJECTILE_IMPACT_MAX_AGE_TICKS = 6;

    /**
     * Argument order follows the LanternPhysicsTuning components that this class reads back by
     * accessor: blockHitImpulse, pendulumGravity, handHitOscillationDecayPerTick and wakeTicks
     * among them.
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
     * Built from the defaults and asked for the current config on every getPhysicsTuning call.
     */
    private static final LanternPhysicsTuningCache PHYSICS_TUNING_CACHE = new LanternPhysicsTuningCache(DEFAULT_PHYSICS_TUNING);

    /**
     * Simulation distance used when no config is loaded; a configured value is clamped to 16 to
     * 256 blocks.
     */
    private static final double STATIC_LOD_BASE_DISTANCE = 64.0D;

    private LanternCollisionPhysics() {
    }

    /**
     * Per-frame update of one lantern. Solver topology and State mirrors are refreshed and
     * capsules are published. Stored projectile impacts and explosion bursts are applied before
     * LOD, sleep, projectile sweeps and entity sampling are decided, so a fresh impulse keeps a
     * distant or sleeping lantern simulating. Substeps come from the simulation clock, and each
     * runs the XPBD begin, constraint and end cycle. renderTimeTicks drives the clock and the
     * neighbour frames; worldTime drives the once-per-tick guards and wake deadlines.
     */
    static void updateFromEntityCollisions(Level world, BlockPos pos, State state, int chainCount, double renderTimeTicks, long worldTime) {
        // With physics off the lantern returns to rest and the clock is aligned with the current
        // render time instead of advanced, as on every early return below.
        if (!isPhysicsEnabled()) {
            state.resetPhysics();
            state.simulationClock.synchronize(renderTimeTicks);
            return;
        }

        // Passive impacts use a multiplier that falls back to 1.0 when the hit force is configured
        // as zero, unlike player hits, which are then disabled.
        float forceMultiplier = getPassiveImpactForceMultiplier();
        LanternPhysicsTuning tuning = getPhysicsTuning();
        // ensureTopology has to run before anything reads solver nodes, and the sync copies solver
        // angles into the State fields that the idle and LOD checks read.
        state.solver.ensureTopology(chainCount);
        state.synchronizeFromSolver();
        // Le capsule vengono registrate per i vicini prima di qualunque scelta di LOD.
        publishNeighbourCapsules(state, pos, chainCount, renderTimeTicks);
        // Debug hooks: the lantern is offered as a subject, flagged as framed when a virtual level
        // or a frame transform is set.
        dev.ixdevan.swinginglanterns.physics.LanternPhysicsDebug.offerSubject(
                pos.asLong(), chainCount, state.frameVirtualLevel != null || state.frameTransform != null);
        dev.ixdevan.swinginglanterns.physics.LanternPhysicsDebug.beginUpdate();
        // Set by any impulse applied during this call; it blocks the distance cut-offs and the
        // idle shortcut, and extends the wake window at the end.
        boolean hadImpulseThisFrame = false;
        boolean storedProjectileImpact = applyStoredProjectileImpact(world, pos, state, chainCount, forceMultiplier, worldTime, tuning.wakeTicks());
        if (storedProjectileImpact) {
            hadImpulseThisFrame = true;
        }
        // Explosion bursts reach only lanterns anchored to a contraption, see
        // applyContraptionExplosionBursts.
        if (applyContraptionExplosionBursts(world, pos, state, chainCount, forceMultiplier, worldTime, tuning.wakeTicks())) {
            hadImpulseThisFrame = true;
        }
        // Squared distance from the camera to the anchor or block centre; it is 0 with no client
        // or camera, which selects the nearest LOD.
        double cameraDistanceSq = getCameraDistanceSq(state, pos);
        reportLevelOnce(world, state);
        // La distanza dalla camera vale per il LOD solo se la lanterna e ancorata
        // o vive nel livello del client.
        boolean lodDistanceIsMeaningful = Double.isFinite(state.worldAnchorX)
                || Minecraft.getInstance() == null || world == Minecraft.getInstance().level;
        // Beyond the configured simulation distance, with no fresh impulse and no player latch,
        // leftover motion is reset and no substeps run; clearMicroMotion leaves anchored lanterns
        // untouched, so those keep their pose.
        if (lodDistanceIsMeaningful && !hadImpulseThisFrame && cameraDistanceSq > getStaticLodDistanceSq() && !state.playerCollisionLatched) {
            if (getCombinedAngleMagnitudeSq(state) > IDLE_ANGLE_EPSILON_SQ || getCombinedVelocityMagnitudeSq(state) > IDLE_SPEED_EPSILON_SQ) {
                clearMicroMotion(state);
            }
            state.simulationClock.synchronize(renderTimeTicks);
            return;
        }
        // Past the 46-block cull ring, a lantern that got through the previous check stops only
        // when already idle; a swinging one keeps simulating until it settles.
        if (lodDistanceIsMeaningful && !hadImpulseThisFrame && cameraDistanceSq > PHYSICS_LOD_CULL_DISTANCE_SQ && !state.playerCollisionLatched) {
            if (isSimulationIdle(state)) {
                clearMicroMotion(state);
                state.simulationClock.synchronize(renderTimeTicks);
                return;
            }
        }
        // Advanced before the sleep test; a result of 0 or less means no substep is due this
        // frame, which is handled after sampling.
        int substeps = state.simulationClock.advance(renderTimeTicks);
        // Sleep needs all three: no active wake window, no player latch and an idle state; stored
        // impacts and bursts applied above call wakePhysics, so a lantern struck in this call is
        // not asleep here.
        boolean sleeping = !isPhysicsForcedAwake(state, worldTime) && !state.playerCollisionLatched && isSimulationIdle(state);
        if (sleeping) {
            // A sleeping lantern can wake only from a touching entity; the projectile sweeps and
            // regular sampling below are skipped until then.
            if (!tryWakeFromSleepingPlayerContact(world, pos, state, chainCount, forceMultiplier, worldTime, tuning.wakeTicks())) {
                clearMicroMotion(state);
                state.simulationClock.synchronize(renderTimeTicks);
                return;
            }
            hadImpulseThisFrame = true;
        }
        if (isProjectileDiagnosticsEnabled() && storedProjectileImpact) {
            SwingingLanterns.LOGGER.info("[SL-PROJ] t={} impatto da blocco applicato, sweep saltato", worldTime);
        }
        // Projectile sweeps run only when no stored projectile impact was applied in this call.
        if (!storedProjectileImpact) {
        // I proiettili si leggono dal livello del client, se c'e.
        Level projectileLevel = Minecraft.getInstance() != null && Minecraft.getInstance().level != null
                ? Minecraft.getInstance().level : world;
        // The list is shared by every lantern in this tick and refreshed once per tick and level.
        List<Entity> projectiles = projectilesThisTick(projectileLevel, worldTime);
        // Vanished projectiles alone still need a sweep, so an empty live list does not end the
        // check.
        if (!projectiles.isEmpty() || !vanishedProjectiles.isEmpty()) {
            // Render frames come more often than ticks; this guard lets each lantern sweep once
            // per world tick.
            if (state.lastProjectileSweepTick != worldTime) {
                state.lastProjectileSweepTick = worldTime;
                // diagnosticHeaderTick is static, so the header is written once per tick however
                // many lanterns sweep.
                if (isProjectileDiagnosticsEnabled() && diagnosticHeaderTick != worldTime) {
                    diagnosticHeaderTick = worldTime;
                    SwingingLanterns.LOGGER.info("[SL-PROJ] t={} proiettili={} passThrough={}",
                            worldTime, projectiles.size(), isPassThroughActive());
                }
                // False when an anchored lantern has neither a virtual level nor a frame
                // transform, or the transformed reset fails, and no sweep is done then.
                if (resetProbeForProjectiles(state, chainCount, pos, forceMultiplier)) {
                if (applyProjectileSweeps(world, pos, state, chainCount, forceMultiplier, worldTime, tuning.wakeTicks(), projectiles)) {
                    hadImpulseThisFrame = true;
                }
                }
            }
        }
        }

        // Interval in ticks chosen from activity and camera distance, see
        // getCollisionSampleIntervalTicks.
        int collisionSampleInterval = getCollisionSampleIntervalTicks(state, chainCount, cameraDistanceSq);
        // Never sampled gives Long.MAX_VALUE so the first call samples; a world time behind the
        // last sample gives 0 and waits. Example: last sample at 100, now 103, interval 2: 3 is at
        // least 2, so sampling runs with elapsedTicks 3.
        long ticksSinceSample = state.lastCollisionSampleTick == Long.MIN_VALUE
                ? Long.MAX_VALUE
                : Math.max(0L, worldTime - state.lastCollisionSampleTick);
        if (ticksSinceSample >= collisionSampleInterval) {
            // elapsedTicks drives the cooldown countdown: for the first sample it equals the
            // interval, otherwise it is the real gap, at least 1.
            int elapsedTicks = state.lastCollisionSampleTick == Long.MIN_VALUE
                    ? collisionSampleInterval
                    : (int) Math.max(1L, ticksSinceSample);
            state.lastCollisionSampleTick = worldTime;
            if (state.playerCollisionLatched && worldTime - state.lastPlayerCollisionTick > PLAYER_COLLISION_RELEASE_TICKS) {
                state.playerCollisionLatched = false;
            }

            // The cooldown counts down by the ticks since the last sample, not by calls.
            if (state.collisionCooldownTicks > 0) {
                state.collisionCooldownTicks = Math.max(0, state.collisionCooldownTicks - elapsedTicks);
            }
            if (state.collisionCooldownTicks == 0) {
                // Returns a summary of the probe's result; the probe keeps every contact impulse,
                // and those are applied below by applyEntityCollisionImpulses.
                EntityCollisionImpulse impulse = sampleEntityCollisionImpulse(world, pos, state, chainCount, forceMultiplier);
                boolean playerContact = impulse.fromPlayer();
                // The hit sound plays when the latch is first set, not on each contact tick; the
                // latch holds until the release delay passes.
                if (playerContact) {
                    state.lastPlayerCollisionTick = worldTime;
                    if (!state.playerCollisionLatched) {
                        playLanternHitSound(state, world, pos);
                        state.playerCollisionLatched = true;
                    }
                }
                if (isProjectileDiagnosticsEnabled()) {
                    double force = Math.sqrt((double) impulse.impulseX() * impulse.impulseX()
                            + (double) impulse.impulseY() * impulse.impulseY()
                            + (double) impulse.impulseZ() * impulse.impulseZ());
                    if (impulse.hasImpulse()) {
                        SwingingLanterns.LOGGER.info("[SL-CONTATTO] t={} collider={} contatto={} segmento={} giocatore={} forza={}",
                                worldTime, isPassThroughActive() ? "MODELLO-OSCILLANTE" : "BLOCCO-VANILLA",
                                impulse.hasImpulse(), impulse.segmentIndex(), playerContact, fmt(force));
                    }
                }
                if (impulse.hasImpulse()) {
                }
                if (impulse.hasImpulse()) {
                    hadImpulseThisFrame = true;
                    wakePhysics(state, worldTime, tuning.wakeTicks());
                    // All of the probe's contact impulses are applied, rotated into the solver
                    // frame for framed lanterns; the summary only sizes the wind suppression.
                    applyEntityCollisionImpulses(state, state.entityCollisionProbe);
                    // Math.max keeps a stronger suppression already set by a hand hit or a
                    // projectile.
                    state.windSuppression = Math.max(state.windSuppression, getEntityCollisionWindSuppression(impulse));
                    state.collisionCooldownTicks = COLLISION_COOLDOWN_TICKS;
                }
            }
        }

        // No substep is due this frame, so the substep loop, zero snapping and the wake extension
        // are all skipped.
        if (substeps <= 0) {
            return;
        }

        // Without a fresh impulse an idle lantern is reset instead of stepped.
        if (!hadImpulseThisFrame && isSimulationIdle(state)) {
            clearMicroMotion(state);
            return;
        }

        // How many substeps apart block and neighbour constraints are added, see
        // getEnvironmentConstraintStride.
        int colliderCheckStride = getEnvironmentConstraintStride(state, chainCount, substeps, cameraDistanceSq);
        // Fixed step length; the per-tick decay constants are multiplied by it in endXpbdStep.
        float stepDt = 1.0F / 5.0F;
        // Neighbours are gathered once per call from the registry, and the same set is used for
        // every substep.
        collectNeighbours(state, pos, chainCount);
        for (int i = 0; i < substeps; i++) {
            // The angle snapshot taken before each step is the start value the render-angle
            // getters blend from.
            state.captureInterpolationSnapshot();
            beginXpbdStep(state, chainCount, stepDt, tuning);
            // Constraints go in on the last substep and, when the stride is smaller than the
            // substep count, on every stride-th one. Example: 4 substeps with stride 2 give i = 0,
            // 2 and 3; stride 4 gives only i = 3.
            if (i == substeps - 1 || colliderCheckStride < substeps && i % colliderCheckStride == 0) {
                // Block contacts are skipped while the lantern is nearly still and not carried;
                // neighbour contacts are added either way.
                if (shouldCheckEnvironmentCollider(state, chainCount)) {
                    applyEnvironmentColliderConstraints(world, pos, state, chainCount);
                }
                applyNeighbourConstraints(state, pos, chainCount);
            }
            endXpbdStep(state, stepDt, tuning);
            dev.ixdevan.swinginglanterns.physics.LanternPhysicsDebug.recordNodes(state.solver, chainCount, pos.asLong());
        }

        // Zero snapping is off while a hand-hit oscillation is still decaying; each of the four
        // mode axes snaps to zero on its own once both its angle and velocity are under 0.001.
        boolean allowZeroSnap = state.handHitOscillation <= 0.0F;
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
        // The wake window is extended after any impulse in this call, or while the lantern still
        // moves past the wake thresholds.
        if (hadImpulseThisFrame || shouldKeepPhysicsAwake(state)) {
            wakePhysics(state, worldTime, tuning.wakeTicks());
        }
    }

    /**
     * Tests the look ray against the current chain and lantern capsules in world space and, when
     * one is crossed within reach, hands the nearest hit to applyDirectionalHitImpulse. Returns
     * false when state or position is null, hit force is 0, a hit already landed this tick, a
     * frame conversion fails, or no capsule is crossed.
     */
    static boolean tryClaimLookRayHit(State state, BlockPos pos, int chainCount, double eyeX, double eyeY,
            double eyeZ, double lookX, double lookY, double lookZ, double reach, int knockbackLevel, long worldTime) {
        if (state == null || pos == null) {
            return false;
        }
        if (getHitForceMultiplier() <= 0.0F) {
            return false;
        }
        if (state.lastBlockHitImpulseTick == worldTime) {
            return false;
        }

        LanternXpbdSolver solver = state.solver;
        solver.ensureTopology(chainCount);

        // Solver coordinates are offsets from this pivot: the block centre in X and Z, chainCount
        // + 1 blocks above the lantern block's Y. Example: a lantern at y 64 with 3 chains has its
        // pivot at y 68.
        double pivotX = pos.getX() + 0.5D;
        double pivotY = pos.getY() + chainCount + 1.0D;
        double pivotZ = pos.getZ() + 0.5D;
        // Buffer condiviso per i punti convertiti nel mondo.
        final double[] scratch = WORLD_POINT_SCRATCH;
        int lanternSegment = solver.lanternSegmentIndex();
        double nearest = Double.MAX_VALUE;
        int hitSegment = -1;
        // Posizione del colpo lungo il segmento colpito.
        double alongSegment = 0.5D;

        // Segments run from 0 at the pivot down to the lantern segment, inclusive, and the lantern
        // segment is tested with the lantern radius.
        for (int segment = 0; segment <= lanternSegment; segment++) {
            if (!toWorldPoint(state, pivotX + solver.segmentStartX(segment),
                    pivotY + solver.segmentStartY(segment), pivotZ + solver.segmentStartZ(segment), scratch)) {
                return false;
            }
            // The start point is copied out because the shared scratch buffer is overwritten by
            // the end-point conversion.
            double startX = scratch[0], startY = scratch[1], startZ = scratch[2];
            if (!toWorldPoint(state, pivotX + solver.segmentEndX(segment),
                    pivotY + solver.segmentEndY(segment), pivotZ + solver.segmentEndZ(segment), scratch)) {
                return false;
            }
            double radius = segment == lanternSegment ? (double) LANTERN_COLLIDER_RADIUS : (double) CHAIN_CAPSULE_RADIUS;
            // A null result means no crossing; the first element ranks crossings so the nearest
            // wins, and the second is kept as the hit position along the segment.
            double[] crossing = LanternCollisionMath.rayCapsule(eyeX, eyeY, eyeZ, lookX, lookY, lookZ, reach,
                    startX, startY, startZ, scratch[0], scratch[1], scratch[2], radius);
            if (crossing != null && crossing[0] < nearest) {
                nearest = crossing[0];
                hitSegment = segment;
                alongSegment = crossing[1];
            }
        }
        if (hitSegment < 0) {
            return false;
        }

        // The impulse is applied in the solver frame, so the world look direction is rotated back;
        // a failed conversion abandons the hit.
        double[] localDirection = frameWorldDirectionToLocal(state, lookX, lookY, lookZ);
        if (localDirection == null) {
            return false;
        }
        boolean lanternHit = hitSegment == lanternSegment;
        // Solver segment order is reversed into link order and the position is mirrored. Example
        // with 3 chains: segment 0 is link 2 and segment 2 is link 0, and a crossing 0.25 along a
        // segment becomes offset 0.75. A lantern hit uses link -1 at offset 0.5.
        int linkIndex = lanternHit ? -1 : chainCount - 1 - hitSegment;
        float linkOffset = lanternHit ? 0.5F : (float) (1.0 - alongSegment);
        applyDirectionalHitImpulse(state, chainCount, localDirection[0], localDirection[1], localDirection[2],
                linkIndex, linkOffset, knockbackLevel, worldTime);
        return true;
    }

    /**
     * Applies a queued hand hit that matches this block and chain count. The hit block's Y picks a
     * chain link or the lantern, the hit Y picks the point on the link, and the push runs from the
     * source's eye to the hit point. Nothing happens when physics or hit force is off, a hit
     * already landed this tick, no hit is queued, or the Y maps to no part.
     */
    static void applyBlockHitImpulse(State state, BlockPos pos, int chainCount, int previousCrumble, int crumbleStage, long worldTime) {
        if (!isPhysicsEnabled() || getHitForceMultiplier() <= 0.0F) {
            return;
        }
        if (state.lastBlockHitImpulseTick == worldTime) {
            return;
        }
        LanternHandHitQueue.PendingHandHit hit = LanternHandHitQueue.take(pos.getX(), pos.getY(), pos.getZ(), chainCount, Util.getMillis());
        if (hit == null) {
            return;
        }
        // Integer.MIN_VALUE marks a Y that belongs to no part of the assembly; any other negative
        // index selects the lantern.
        int linkIndex = LanternAssemblyMapping.linkForTargetBlockY(pos.getY(), chainCount, hit.posY());
        if (linkIndex == Integer.MIN_VALUE) {
            return;
        }
        float linkOffset = linkIndex < 0
                ? 0.5F : (float) LanternAssemblyMapping.linkOffsetFromHitY(hit.posY(), hit.hitY());
        applyDirectionalHitImpulse(state, chainCount, hit.hitX() - hit.sourceX(), hit.hitY() - hit.sourceEyeY(),
                hit.hitZ() - hit.sourceZ(), linkIndex, linkOffset, hit.knockbackLevel(), worldTime);
    }

    /**
     * Overload for callers without a knockback level, passing level 0.
     */
    static void applyDirectionalHitImpulse(State state, int chainCount, double directionX, double directionY, double directionZ, int linkIndex, float linkOffset, long worldTime) {
        applyDirectionalHitImpulse(state, chainCount, directionX, directionY, directionZ,
                linkIndex, linkOffset, 0, worldTime);
    }

    /**
     * Normalises the direction, scales the tuned hit impulse by the force multiplier and
     * knockback, and applies it to a link point or to the lantern. It then starts both hand-hit
     * ramps, raises wind suppression, wakes the lantern and stamps lastBlockHitImpulseTick, so a
     * second hit in the same tick is ignored here and by both callers.
     */
    static void applyDirectionalHitImpulse(State state, int chainCount, double directionX, double directionY,
            double directionZ, int linkIndex, float linkOffset, int knockbackLevel, long worldTime) {
        float forceMultiplier = getHitForceMultiplier();
        if (state == null || forceMultiplier <= 0.0F || state.lastBlockHitImpulseTick == worldTime) {
            return;
        }
        double length = Math.sqrt(directionX * directionX + directionY * directionY + directionZ * directionZ);
        // A zero or non-finite direction gives no usable push, so the hit is dropped without
        // stamping the tick.
        if (!Double.isFinite(length) || length < 1.0E-6D) {
            return;
        }
        directionX /= length;
        directionY /= length;
        directionZ /= length;
        LanternPhysicsTuning tuning = getPhysicsTuning();
        state.solver.ensureTopology(chainCount);
        // With default tuning and a multiplier of 1.0: toRadians(3.55) × 0.62 is about 0.0384,
        // then multiplied by the knockback scale for the given level.
        double impulse = Math.toRadians(tuning.blockHitImpulse()) * 0.62D * forceMultiplier
                * dev.ixdevan.swinginglanterns.physics.LanternHitForce.knockbackScale(knockbackLevel,
                        getKnockbackScalePerLevel());
        // Links map to a solver segment and a parameter along it; a negative segment from the
        // mapping applies no impulse.
        if (linkIndex >= 0 && chainCount > 0) {
            int segment = LanternAssemblyMapping.solverSegmentForLink(chainCount, linkIndex);
            if (segment >= 0) {
                double segmentT = LanternAssemblyMapping.solverTForLinkOffset(linkOffset);
                state.solver.applyImpulseToSegment(segment, segmentT,
                        directionX * impulse, directionY * impulse, directionZ * impulse);
            }
        } else {
            state.solver.applyImpulseToLantern(
                    directionX * impulse, directionY * impulse, directionZ * impulse);
        }
        // Long chains get a weaker limiter relax, see getHandHitRelaxIntensity, while the
        // oscillation ramp starts at 1.0 either way.
        state.handHitLimiterRelax = getHandHitRelaxIntensity(chainCount);
        state.handHitOscillation = 1.0F;
        state.windSuppression = Math.max(state.windSuppression, WIND_SUPPRESSION_FROM_HAND_HIT);
        wakePhysics(state, worldTime, tuning.wakeTicks());
        state.lastBlockHitImpulseTick = worldTime;
    }

    /**
     * Null-safe wrapper that returns the lantern to its default resting, unanchored state.
     */
    static void reset(State state) {
        if (state == null) {
            return;
        }
        state.resetPhysics();
    }

    /**
     * Stores wind as a target tilt in degrees, clamped to plus or minus 24; beginXpbdStep turns it
     * into a force on every substep.
     */
    static void setWindTarget(State state, float tiltX, float tiltZ) {
        if (state == null) {
            return;
        }
        state.windTargetTiltX = Mth.clamp(tiltX, -MAX_WIND_FORCE_TILT, MAX_WIND_FORCE_TILT);
        state.windTargetTiltZ = Mth.clamp(tiltZ, -MAX_WIND_FORCE_TILT, MAX_WIND_FORCE_TILT);
    }

    /**
     * Feeds a moving contraption frame. Velocity is differenced first, since updateMovingFrame
     * needs the previous velocity; the finite anchor coordinates then mark the lantern as
     * anchored, which switches entity sampling, explosion bursts, LOD distance and sound position
     * to the anchor.
     */
    static void setMovingFrame(State state, double renderTimeTicks,
            double worldX, double worldY, double worldZ, double velocityX, double velocityY, double velocityZ,
            double gravityX, double gravityY, double gravityZ) {
        if (state == null) {
            return;
        }
        updateMovingFrame(state, renderTimeTicks, velocityX, velocityY, velocityZ);
        state.gravityDirectionX = gravityX;
        state.gravityDirectionY = gravityY;
        state.gravityDirectionZ = gravityZ;
        state.worldAnchorX = worldX;
        state.worldAnchorY = worldY;
        state.worldAnchorZ = worldZ;
    }

    /**
     * Returns to a static, unanchored frame: gravity straight down, no frame motion and a NaN
     * anchor. The NaN sample time makes the next setMovingFrame start from zero acceleration
     * instead of differencing against an old velocity.
     */
    static void clearMovingFrame(State state) {
        if (state == null) {
            return;
        }
        state.gravityDirectionX = 0.0D;
        state.gravityDirectionY = -1.0D;
        state.gravityDirectionZ = 0.0D;
        state.frameVelocityX = state.frameVelocityY = state.frameVelocityZ = 0.0D;
        state.frameAccelerationX = state.frameAccelerationY = state.frameAccelerationZ = 0.0D;
        state.frameSpinX = state.frameSpinY = state.frameSpinZ = 0.0D;
        state.lastFrameSampleTime = Double.NaN;
        state.worldAnchorX = state.worldAnchorY = state.worldAnchorZ = Double.NaN;
        state.frameVirtualLevel = null;
        state.frameRealLevel = null;
        state.frameTransform = null;
        state.frameEntityId = -1;
    }

    /**
     * When any component is non-finite the whole spin is zeroed, not only that axis.
     */
    static void setMovingFrameSpin(State state, double spinX, double spinY, double spinZ) {
        if (state == null) {
            return;
        }
        boolean usable = Double.isFinite(spinX) && Double.isFinite(spinY) && Double.isFinite(spinZ);
        state.frameSpinX = usable ? spinX : 0.0D;
        state.frameSpinY = usable ? spinY : 0.0D;
        state.frameSpinZ = usable ? spinZ : 0.0D;
    }

    /**
     * Used for conversions only while no virtual level is set; the virtual level takes priority in
     * every conversion.
     */
    static void setMovingFrameTransform(State state, LanternFrameTransform transform) {
        if (state == null) {
            return;
        }
        state.frameTransform = transform;
    }

    /**
     * Porta un punto dal frame locale al mondo: tramite Create se c'e il livello
     * virtuale, altrimenti con la trasformazione del frame; null se nessuna delle due.
     */
    private static double[] frameLocalPointToWorld(State state, double x, double y, double z) {
        if (state.frameVirtualLevel != null) {
            Vec3 world = CreateCompatClientHelper.localPointToWorld(
                    state.frameVirtualLevel, x, y, z, state.framePartialTick);
            return world == null ? null : new double[] {world.x, world.y, world.z};
        }
        return state.frameTransform == null ? null : state.frameTransform.localPointToWorld(x, y, z);
    }

    /** Stessa scelta per le direzioni; senza frame la direzione resta invariata. */
    private static double[] frameLocalDirectionToWorld(State state, double x, double y, double z) {
        if (state.frameVirtualLevel != null) {
            Vec3 world = CreateCompatClientHelper.localDirectionToWorld(
                    state.frameVirtualLevel, new Vec3(x, y, z), state.framePartialTick);
            return world == null ? null : new double[] {world.x, world.y, world.z};
        }
        // Without a frame a direction passes through unchanged, whereas frameLocalPointToWorld
        // returns null then; point conversions that must work unframed go through toWorldPoint.
        return state.frameTransform == null ? new double[] {x, y, z} : state.frameTransform.localDirectionToWorld(x, y, z);
    }

    /**
     * Inverse of the direction mapping, used to bring world-space impulses, wind and contact
     * normals into the solver frame; identity without a frame, null when the virtual-level
     * conversion fails.
     */
    private static double[] frameWorldDirectionToLocal(State state, double x, double y, double z) {
        if (state.frameVirtualLevel != null) {
            Vec3 local = CreateCompatClientHelper.worldDirectionToLocal(
                    state.frameVirtualLevel, new Vec3(x, y, z), state.framePartialTick);
            return local == null ? null : new double[] {local.x, local.y, local.z};
        }
        return state.frameTransform == null ? new double[] {x, y, z} : state.frameTransform.worldDirectionToLocal(x, y, z);
    }

    /**
     * The virtual level drives conversions; the real level is where entities, blocks and sounds
     * are read; the entity id is left out of entity queries and mixed into neighbourId; the
     * partial tick goes to each conversion.
     */
    static void setMovingFrameContext(State state, Level virtualLevel, Level realLevel,
            int entityId, float partialTick) {
        if (state == null) {
            return;
        }
        state.frameVirtualLevel = virtualLevel;
        state.frameRealLevel = realLevel;
        state.frameEntityId = entityId;
        state.framePartialTick = partialTick;
    }

    /**
     * Derives frame acceleration as a finite difference of successive velocities and smooths it.
     * Example: velocity 0.1 and then 0.3 half a tick later gives a raw 0.4, and from a stored 0
     * the smoothed value becomes 0.152.
     */
    private static void updateMovingFrame(State state, double renderTimeTicks, double velocityX, double velocityY, double velocityZ) {
        double elapsed = renderTimeTicks - state.lastFrameSampleTime;
        // Campioni quasi nello stesso istante: derivare l'accelerazione da un
        // intervallo cosi piccolo darebbe valori enormi. Salta il campione.
        if (Double.isFinite(elapsed) && elapsed >= 0.0D && elapsed <= 1.0D / 10_000.0D) {
            return;
        }
        // The first sample, with a NaN previous time, or a gap over 5 ticks resets acceleration to
        // zero instead of differencing over that interval.
        if (!Double.isFinite(elapsed) || elapsed > 5.0D) {
            state.frameAccelerationX = state.frameAccelerationY = state.frameAccelerationZ = 0.0D;
        } else {
            double accelerationX = (velocityX - state.frameVelocityX) / elapsed;
            double accelerationY = (velocityY - state.frameVelocityY) / elapsed;
            double accelerationZ = (velocityZ - state.frameVelocityZ) / elapsed;
            state.frameAccelerationX += (accelerationX - state.frameAccelerationX) * MOVING_FRAME_ACCELERATION_SMOOTHING;
            state.frameAccelerationY += (accelerationY - state.frameAccelerationY) * MOVING_FRAME_ACCELERATION_SMOOTHING;
            state.frameAccelerationZ += (accelerationZ - state.frameAccelerationZ) * MOVING_FRAME_ACCELERATION_SMOOTHING;
        }
        state.frameVelocityX = velocityX;
        state.frameVelocityY = velocityY;
        state.frameVelocityZ = velocityZ;
        state.lastFrameSampleTime = renderTimeTicks;
    }

    /**
     * Applies explosion bursts queued since this lantern's last seen sequence, only to lanterns
     * anchored to a contraption. Each burst pushes the lantern body away from the burst centre at
     * a speed the queue derives from distance and radius. The impulse is capped at
     * PROJECTILE_SWEEP_MAX_IMPULSE and rotated into the solver frame. Returns whether any burst
     * was applied.
     */
    private static boolean applyContraptionExplosionBursts(Level world, BlockPos pos, State state, int chainCount,
            float forceMultiplier, long worldTime, int wakeTicks) {
        if (!Double.isFinite(state.worldAnchorX)) {
            return false;
        }
        List<LanternExplosionBurstQueue.Burst> bursts = LanternExplosionBurstQueue.since(state.lastExplosionBurstSequence, worldTime);
        if (bursts.isEmpty()) {
            return false;
        }
        // The cursor moves to the newest sequence even if every burst proves too weak, so each
        // burst is considered once per lantern.
        state.lastExplosionBurstSequence = bursts.get(bursts.size() - 1).sequence();
        state.solver.ensureTopology(chainCount);
        double bodyX = state.worldAnchorX;
        // Fallback body position, used when the lantern node cannot be mapped to world: chainCount
        // + 0.5 blocks below the anchor.
        double bodyY = state.worldAnchorY - chainCount - 0.5D;
        double bodyZ = state.worldAnchorZ;
        int lanternNode = state.solver.lanternNodeIndex();
        double[] worldBody = frameLocalPointToWorld(state, pos.getX() + 0.5D + state.solver.nodeX(lanternNode),
                pos.getY() + chainCount + 1.0D + state.solver.nodeY(lanternNode), pos.getZ() + 0.5D + state.solver.nodeZ(lanternNode));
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
            double speed = LanternExplosionBurstQueue.speedAt(distance, burst.radius(), burst.speed());
            if (speed <= 0.0D) {
                continue;
            }
            // A burst exactly at the body's position has no direction, so +X is used.
            double directionX = 1.0D;
            double directionY = 0.0D;
            double directionZ = 0.0D;
            if (distance > 1.0E-4D) {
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
            // Example: a raw magnitude of 0.5 is scaled by 0.64 down to 0.32.
            if (magnitude > PROJECTILE_SWEEP_MAX_IMPULSE) {
                double scale = PROJECTILE_SWEEP_MAX_IMPULSE / magnitude;
                impulseX *= scale;
                impulseY *= scale;
                impulseZ *= scale;
            }
            double[] localImpulse = frameWorldDirectionToLocal(state, impulseX, impulseY, impulseZ);
            if (localImpulse == null) {
                continue;
            }
            impulseX = localImpulse[0];
            impulseY = localImpulse[1];
            impulseZ = localImpulse[2];
            state.solver.applyImpulseToLantern(impulseX, impulseY, impulseZ);
            applied = true;
        }

        if (!applied) {
            return false;
        }
        // Same follow-up as the other impact paths: mirrors refreshed, wind suppression and
        // cooldown raised, sound played, wake window opened.
        state.synchronizeFromSolver();
        state.windSuppression = Math.max(state.windSuppression, WIND_SUPPRESSION_FROM_COLLISION_MAX);
        state.collisionCooldownTicks = Math.max(state.collisionCooldownTicks, COLLISION_COOLDOWN_TICKS);
        playLanternHitSound(state, world, pos);
        wakePhysics(state, worldTime, wakeTicks);
        return true;
    }

    /**
     * Applica gli impatti di proiettili registrati da ProjectileImpactTracker per
     * questa lanterna, sul segmento di catena colpito o sulla lanterna.
     */
    private static boolean applyStoredProjectileImpact(Level world, BlockPos pos, State state, int chainCount,
            float forceMultiplier, long worldTime, int wakeTicks) {
        // Impacts recorded for this lantern are taken from the tracker with the current tick and
        // the 6-tick age limit; an empty list ends the call.
        List<ProjectileImpactTracker.Impact> impacts = ProjectileImpactTracker.consumeImpacts(
                world, pos, worldTime, PROJECTILE_IMPACT_MAX_AGE_TICKS);
        if (impacts.isEmpty()) {
            return false;
        }

        state.solver.ensureTopology(chainCount);
        boolean applied = false;
        for (ProjectileImpactTracker.Impact impact : impacts) {
            double speed = impact.speed();
            // An impact without a finite, non-negligible speed carries no momentum and is skipped.
            if (!Double.isFinite(speed) || speed < 1.0E-4D) {
                continue;
            }

            // The impulse follows the recorded velocity, scaled by the burst queue's impact scale
            // for that speed, then capped at 0.32.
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

            // Chain hits go to the link's solver segment at the point derived from the hit Y
            // relative to the link block; a chain hit whose link has no segment is dropped.
            if (impact.hitChain() && chainCount > 0) {
                int segment = LanternAssemblyMapping.solverSegmentForLink(chainCount, impact.linkIndex());
                if (segment >= 0) {
                    double linkOffset = LanternAssemblyMapping.linkOffsetFromHitY(
                            pos.getY() + impact.targetOffsetY(), impact.hitY());
                    state.solver.applyImpulseToSegment(segment,
                            LanternAssemblyMapping.solverTForLinkOffset(linkOffset), impulseX, impulseY, impulseZ);
                    applied = true;
                }
            } else {
                state.solver.applyImpulseToLantern(impulseX, impulseY, impulseZ);
                applied = true;
            }
        }

        if (!applied) {
            return false;
        }
        state.synchronizeFromSolver();
        state.windSuppression = Math.max(state.windSuppression, WIND_SUPPRESSION_FROM_COLLISION_MAX);
        state.collisionCooldownTicks = Math.max(state.collisionCooldownTicks, COLLISION_COOLDOWN_TICKS);
        // Stamping the sample tick makes the entity sampling later in this call see zero elapsed
        // ticks and skip this tick.
        state.lastCollisionSampleTick = worldTime;
        playLanternHitSound(state, world, pos);
        wakePhysics(state, worldTime, wakeTicks);
        return true;
    }

    /**
     * Gives a sleeping lantern one entity sample. A contact is applied at once with the same
     * bookkeeping as regular sampling, including the player latch and its sound; false means
     * nothing touches and the lantern stays asleep.
     */
    private static boolean tryWakeFromSleepingPlayerContact(Level world, BlockPos pos, State state, int chainCount,
            float forceMultiplier, long worldTime, int wakeTicks) {
        EntityCollisionImpulse impulse = sampleEntityCollisionImpulse(world, pos, state, chainCount, forceMultiplier);
        if (!impulse.hasImpulse()) {
            return false;
        }
        // Il contatto che ha svegliato la lanterna viene applicato subito.
        applyEntityCollisionImpulses(state, state.entityCollisionProbe);
        state.windSuppression = Math.max(state.windSuppression, getEntityCollisionWindSuppression(impulse));
        state.collisionCooldownTicks = COLLISION_COOLDOWN_TICKS;
        // Stamped so the regular sampling later in this call skips this tick.
        state.lastCollisionSampleTick = worldTime;
        if (impulse.fromPlayer()) {
            state.lastPlayerCollisionTick = worldTime;
            if (!state.playerCollisionLatched) {
                playLanternHitSound(state, world, pos);
                state.playerCollisionLatched = true;
            }
        }
        wakePhysics(state, worldTime, wakeTicks);
        return true;
    }

    /**
     * Returns the alive projectiles near the camera for this tick, querying once per tick and
     * level and reusing the list otherwise. A refresh also updates the vanished-projectile
     * records. With no client or camera entity the list is empty and the records are left as they
     * were.
     */
    private static List<Entity> projectilesThisTick(Level world, long worldTime) {
        if (projectileCacheTick == worldTime && projectileCacheLevel == world) {
            return projectileCache;
        }
        if (projectileCacheLevel != world) {
            // Cambiando mondo i proiettili del vecchio sembrerebbero tutti spariti
            // e genererebbero impatti inventati.
            LAST_SEEN_PROJECTILES.clear();
            CREDITED_PROJECTILES.clear();
            vanishedProjectiles = List.of();
            // Anche le code dei colpi appartengono al mondo precedente.
            LanternHandHitQueue.clear();
            dev.ixdevan.swinginglanterns.physics.LanternRemoteSwingCooldown.clear();
        }
        // Stamped before the query, so a missing camera still counts as this tick's refresh.
        projectileCacheTick = worldTime;
        projectileCacheLevel = world;

        Minecraft client = Minecraft.getInstance();
        // The camera entity, or the player when there is none, centres the query box.
        Entity anchor = client == null ? null
                : client.getCameraEntity() != null ? client.getCameraEntity() : client.player;
        if (anchor == null) {
            projectileCache = List.of();
            return projectileCache;
        }

        // Example: a 64-block distance at scaling 1.0 gives a reach of 68 blocks on each side of
        // the anchor's bounding box.
        double reach = Math.sqrt(getStaticLodDistanceSq()) + PROJECTILE_SWEEP_PADDING;
        AABB box = anchor.getBoundingBox().inflate(reach);
        projectileCache = world.getEntities(
                (Entity) null,
                box,
                candidate -> candidate instanceof Projectile && candidate.isAlive() && !candidate.isRemoved()
        );
        trackVanishedProjectiles();
        return projectileCache;
    }

    /**
     * Confronta i proiettili di questa tick con quelli dell'ultima: chi e sparito
     * viene ricordato con posizione e velocita dell'ultima tick in cui era vivo.
     */
    private static void trackVanishedProjectiles() {
        // Ids present this tick; any id seen last tick but absent now is reported as vanished with
        // its last-seen record.
        Set<Integer> present = new HashSet<>();
        for (Entity projectile : projectileCache) {
            present.add(projectile.getId());
        }
        List<double[]> vanished = new ArrayList<>();
        for (Map.Entry<Integer, double[]> entry : LAST_SEEN_PROJECTILES.entrySet()) {
            if (!present.contains(entry.getKey())) {
                vanished.add(entry.getValue());
            }
        }
        vanishedProjectiles = vanished;
        // Il registro degli impatti gia contati tiene solo i proiettili presenti
        // o appena spariti.
        Set<Integer> stillRelevant = new HashSet<>(present);
        for (double[] gone : vanished) {
            // The id was stored as a double in slot 7; every int converts to double exactly, so
            // the cast returns the same id.
            stillRelevant.add((int) gone[7]);
        }
        // Credited ids of projectiles gone for more than one tick are dropped here, which keeps
        // the set from growing.
        CREDITED_PROJECTILES.retainAll(stillRelevant);

        // Rebuilt from scratch so the next tick compares against this tick's projectiles only.
        LAST_SEEN_PROJECTILES.clear();
        for (Entity projectile : projectileCache) {
            Vec3 velocity = projectile.getDeltaMovement();
            // Layout: position, velocity, radius (half the bounding-box width, at least 0.02) and
            // id. Example: a width of 0.5 gives radius 0.25, a width of 0 gives 0.02.
            LAST_SEEN_PROJECTILES.put(projectile.getId(), new double[] {
                    projectile.getX(), projectile.getY(), projectile.getZ(),
                    velocity.x, velocity.y, velocity.z, Math.max(0.02D, projectile.getBbWidth() * 0.5D),
                    projectile.getId()});
        }
    }

    /**
     * Trasferisce la quantita di moto di un proiettile alla lanterna o al segmento
     * colpito, con un tetto all'impulso.
     */
    private static void applyProjectileImpulse(State state, LanternEntityCollisionProbe probe,
            double velocityX, double velocityY, double velocityZ, double speed, float forceMultiplier) {
        // Mass grows with speed as 0.045 + speed × 0.022, clamped to 0.045 to 0.16: speed 3 gives
        // 0.111, while speed 6 would give 0.177 and is clamped to 0.16.
        double projectileMass = Mth.clamp(0.045D + speed * 0.022D, 0.045D, 0.16D);
        // The force multiplier is floored at 0.15. Example: speed 3 with multiplier 1.0 gives
        // scale 0.111 and an impulse of 0.333, which the cap below reduces to 0.32.
        double impulseScale = projectileMass * Math.max(0.15F, forceMultiplier);
        double impulseX = velocityX * impulseScale;
        double impulseY = velocityY * impulseScale;
        double impulseZ = velocityZ * impulseScale;
        double magnitude = Math.sqrt(impulseX * impulseX + impulseY * impulseY + impulseZ * impulseZ);
        if (magnitude > PROJECTILE_SWEEP_MAX_IMPULSE) {
            double scale = PROJECTILE_SWEEP_MAX_IMPULSE / magnitude;
            impulseX *= scale;
            impulseY *= scale;
            impulseZ *= scale;
        }

        // Projectile velocities are in world space, so the impulse is rotated into the solver
        // frame and dropped when that fails.
        double[] localImpulse = frameWorldDirectionToLocal(state, impulseX, impulseY, impulseZ);
        if (localImpulse == null) {
            return;
        }
        impulseX = localImpulse[0];
        impulseY = localImpulse[1];
        impulseZ = localImpulse[2];

        // The probe's last sweep decides the target: a negative segment means the lantern,
        // otherwise the segment at the swept parameter.
        int segment = probe.sweptSegmentIndex();
        if (segment < 0) {
            state.solver.applyImpulseToLantern(impulseX, impulseY, impulseZ);
        } else {
            state.solver.applyImpulseToSegment(segment, probe.sweptSegmentT(), impulseX, impulseY, impulseZ);
        }
    }

    /**
     * Sweeppa i proiettili spariti lungo la loro ultima velocita e quelli vivi lungo
     * l'ultimo spostamento. Uno sparito gia accreditato non viene contato di nuovo.
     */
    private static boolean applyProjectileSweeps(Level world, BlockPos pos, State state, int chainCount,
            float forceMultiplier, long worldTime, int wakeTicks, List<Entity> candidates) {
        // Both passes share the lantern's probe, prepared by resetProbeForProjectiles; each sweep
        // overwrites the probe's swept segment, so the impulse is applied right after each hit.
        LanternEntityCollisionProbe probe = state.entityCollisionProbe;
        boolean applied = false;

        for (double[] gone : vanishedProjectiles) {
            if (CREDITED_PROJECTILES.contains((int) gone[7])) {
                continue;
            }
            // A near-zero speed is skipped, which also keeps the lookahead division below finite.
            double speed = Math.sqrt(gone[3] * gone[3] + gone[4] * gone[4] + gone[5] * gone[5]);
            if (!Double.isFinite(speed) || speed < 1.0E-4D) {
                continue;
            }
            if (isProjectileDiagnosticsEnabled()) {
                SwingingLanterns.LOGGER.info("[SL-SPARITO] t={} un proiettile e sparito a ({}, {}, {}) con slancio {}",
                        worldTime, fmt(gone[0]), fmt(gone[1]), fmt(gone[2]), fmt(speed));
            }
            // Lookahead in ticks, limited so the sweep covers at most 1.5 blocks. Example: speed 2
            // gives min(3, 0.75) = 0.75 ticks, a 1.5-block sweep; speed 0.3 gives 3 ticks, a
            // 0.9-block sweep.
            double lookahead = Math.min(VANISH_LOOKAHEAD_TICKS, VANISH_LOOKAHEAD_MAX_BLOCKS / speed);
            if (!probe.sweepProjectile(gone[0], gone[1], gone[2],
                    gone[0] + gone[3] * lookahead,
                    gone[1] + gone[4] * lookahead,
                    gone[2] + gone[5] * lookahead, gone[6])) {
                continue;
            }
            if (isProjectileDiagnosticsEnabled()) {
                SwingingLanterns.LOGGER.info("[SL-SPARITO] t={} un proiettile e sparito addosso alla lanterna, segmento={}",
                        worldTime, probe.sweptSegmentIndex());
            }
            applyProjectileImpulse(state, probe, gone[3], gone[4], gone[5], speed, forceMultiplier);
            applied = true;
        }

        for (Entity entity : candidates) {
            if (!(entity instanceof Projectile)) {
                continue;
            }
            // Live projectiles are swept over their last move, from the previous-tick position to
            // the current one; one that did not move is skipped.
            double hopX = entity.getX() - entity.xOld;
            double hopY = entity.getY() - entity.yOld;
            double hopZ = entity.getZ() - entity.zOld;
            double hop = Math.sqrt(hopX * hopX + hopY * hopY + hopZ * hopZ);
            if (!Double.isFinite(hop) || hop < 1.0E-4D) {
                continue;
            }
            // The velocity, not the hop, sets the impulse, so both must be non-negligible.
            Vec3 velocity = entity.getDeltaMovement();
            double speed = velocity.length();
            if (!Double.isFinite(speed) || speed < 1.0E-4D) {
                continue;
            }
            // Same radius rule as the vanished records.
            double radius = Math.max(0.02D, entity.getBbWidth() * 0.5D);
            boolean swept = probe.sweepProjectile(entity.getX() - hopX, entity.getY() - hopY,
                    entity.getZ() - hopZ, entity.getX(), entity.getY(), entity.getZ(), radius);
            // Diagnostics list hits and any projectile within 3 blocks of the lantern body,
            // measured from the node position without frame mapping.
            if (isProjectileDiagnosticsEnabled()) {
                double bodyX = pos.getX() + 0.5D + state.solver.nodeX(state.solver.lanternNodeIndex());
                double bodyY = pos.getY() + chainCount + 1.0D
                        + state.solver.nodeY(state.solver.lanternNodeIndex());
                double bodyZ = pos.getZ() + 0.5D + state.solver.nodeZ(state.solver.lanternNodeIndex());
                double dx = entity.getX() - bodyX;
                double dy = entity.getY() - bodyY;
                double dz = entity.getZ() - bodyZ;
                double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (swept || distance < DIAGNOSTIC_NEAR_DISTANCE) {
                    SwingingLanterns.LOGGER.info(
                            "[SL-PROJ]   {} r={} COLPITO={} segmento={} distanza={} lanterna({}, {}, {})",
                            entity.getType(), radius, swept, probe.sweptSegmentIndex(),
                            fmt(distance), fmt(bodyX), fmt(bodyY), fmt(bodyZ));
                }
            }
            if (!swept) {
                continue;
            }
            applyProjectileImpulse(state, probe, velocity.x, velocity.y, velocity.z, speed, forceMultiplier);
            // Recorded so the vanished pass does not sweep this projectile again once it
            // disappears.
            CREDITED_PROJECTILES.add(entity.getId());
            applied = true;
        }
        if (!applied) {
            return false;
        }
        state.synchronizeFromSolver();
        state.windSuppression = Math.max(state.windSuppression, WIND_SUPPRESSION_FROM_COLLISION_MAX);
        state.collisionCooldownTicks = Math.max(state.collisionCooldownTicks, COLLISION_COOLDOWN_TICKS);
        playLanternHitSound(state, world, pos);
        wakePhysics(state, worldTime, wakeTicks);
        return true;
    }

    /**
     * Overload that lets the level query supply the candidates.
     */
    private static EntityCollisionImpulse sampleEntityCollisionImpulse(Level world, BlockPos pos, State state, int chainCount, float forceMultiplier) {
        return sampleEntityCollisionImpulse(world, pos, state, chainCount, forceMultiplier, null);
    }

    /**
     * Collects entity contacts for one lantern into its probe and returns a summary. Anchored
     * lanterns take the transformed path. Others reset the probe and query non-projectile,
     * non-contraption entities in the probe's broad-phase box; each overlapping box is fed with
     * its per-tick motion, volume and player flags. The local player pushing is fed as pressing
     * until the probe reports the lean applied.
     */
    private static EntityCollisionImpulse sampleEntityCollisionImpulse(Level world, BlockPos pos, State state, int chainCount, float forceMultiplier, List<Entity> candidates) {
        // Lanterna ancorata a una contraption: le entity si leggono nel livello
        // reale, contro le capsule portate nel mondo.
        if (Double.isFinite(state.worldAnchorX)) {
            return sampleTransformedEntityCollisionImpulse(state, pos, chainCount, forceMultiplier);
        }

        LanternEntityCollisionProbe probe = state.entityCollisionProbe;
        boolean anyPushing = false;
        resetProbeForContacts(state, chainCount, pos, forceMultiplier);
        AABB broadPhase = new AABB(
                probe.broadMinX(), probe.broadMinY(), probe.broadMinZ(),
                probe.broadMaxX(), probe.broadMaxY(), probe.broadMaxZ()
        );
        // Caller-supplied candidates bypass the query filter, which is why projectiles and
        // non-overlapping boxes are checked again in the loop.
        Iterable<Entity> entities = candidates != null
                ? candidates
                : world.getEntities(
                (Entity) null,
                broadPhase,
                candidate -> candidate != null
                        && candidate.isAlive()
                        && !candidate.isRemoved()
                        && !(candidate instanceof Projectile)
                        && !CreateCompatClientHelper.isContraptionEntity(candidate)
        );
        for (Entity entity : entities) {
            if (entity instanceof Projectile) {
                continue;
            }
            AABB box = entity.getBoundingBox();
            if (box.maxX < broadPhase.minX || box.minX > broadPhase.maxX
                    || box.maxY < broadPhase.minY || box.minY > broadPhase.maxY
                    || box.maxZ < broadPhase.minZ || box.minZ > broadPhase.maxZ) {
                continue;
            }
            double velocityX = entityDeltaX(entity);
            double velocityY = entityDeltaY(entity);
            double velocityZ = entityDeltaZ(entity);
            double volume = (box.maxX - box.minX) * (box.maxY - box.minY) * (box.maxZ - box.minZ);
            boolean isPlayer = entity instanceof Player;
            // Only the local player counts as pushing, and only while its horizontal movement is
            // blocked.
            boolean pushing = isPlayer
                    && entity == Minecraft.getInstance().player
                    && entity.horizontalCollision;
            anyPushing |= pushing;
            // La spinta del giocatore conta solo finche non e gia stata applicata.
            boolean pressing = pushing && !state.leanLatched;
            // The test matches the reset done by resetProbeForContacts: with pass-through, solver
            // colliders with consider; otherwise static colliders with considerTransformedEntity.
            if (isPassThroughActive()) {
                probe.consider(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ,
                        velocityX, velocityY, velocityZ, volume, isPlayer, pressing);
            } else {
                probe.considerTransformedEntity(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ,
                        velocityX, velocityY, velocityZ, volume, isPlayer, pressing);
            }
        }
        // The lean latch is cleared whenever no local player pushes and set once the probe reports
        // the lean applied, so a continuous push is fed as pressing until it takes effect.
        if (!anyPushing) {
            state.leanLatched = false;
        } else if (probe.leanApplied()) {
            state.leanLatched = true;
        }
        // ZERO carries segment -2 and no impulse, so its hasImpulse is false.
        return probe.hasImpulse()
                ? new EntityCollisionImpulse(probe.segmentIndex(), probe.segmentT(), probe.impulseX(), probe.impulseY(), probe.impulseZ(), probe.fromPlayer())
                : EntityCollisionImpulse.ZERO;
    }

    /**
     * Entity contacts for a lantern on a contraption: the chain and lantern capsules, with their
     * point velocities, are mapped to world space and entities are read from the real level.
     * Returns ZERO without a real level, without any frame mapping, or when no capsule could be
     * mapped.
     */
    private static EntityCollisionImpulse sampleTransformedEntityCollisionImpulse(State state, BlockPos pos,
            int chainCount, float forceMultiplier) {
        Level realLevel = state.frameRealLevel;
        if (realLevel == null || state.frameVirtualLevel == null && state.frameTransform == null) {
            return EntityCollisionImpulse.ZERO;
        }

        LanternXpbdSolver solver = state.solver;
        solver.ensureTopology(chainCount);
        LanternEntityCollisionProbe probe = state.entityCollisionProbe;
        probe.resetTransformed(chainCount, forceMultiplier);
        boolean anyPushing = false;

        double pivotX = pos.getX() + 0.5D;
        double pivotY = pos.getY() + chainCount + 1.0D;
        double pivotZ = pos.getZ() + 0.5D;
        boolean hasGeometry = false;
        // Chain capsules use each segment's point velocities at t = 0 and t = 1; the lantern
        // capsule is added separately with index -1.
        for (int segment = 0; segment < chainCount; segment++) {
            hasGeometry |= addTransformedCapsule(state, probe, segment,
                    pivotX + solver.segmentStartX(segment), pivotY + solver.segmentStartY(segment), pivotZ + solver.segmentStartZ(segment),
                    pivotX + solver.segmentEndX(segment), pivotY + solver.segmentEndY(segment), pivotZ + solver.segmentEndZ(segment),
                    solver.pointVelocityX(segment, 0.0D), solver.pointVelocityY(segment, 0.0D), solver.pointVelocityZ(segment, 0.0D),
                    solver.pointVelocityX(segment, 1.0D), solver.pointVelocityY(segment, 1.0D), solver.pointVelocityZ(segment, 1.0D),
                    CHAIN_CAPSULE_RADIUS);
        }

        int lanternSegment = solver.lanternSegmentIndex();
        int lanternNode = solver.lanternNodeIndex();
        double axisX = solver.segmentEndX(lanternSegment) - solver.segmentStartX(lanternSegment);
        double axisY = solver.segmentEndY(lanternSegment) - solver.segmentStartY(lanternSegment);
        double axisZ = solver.segmentEndZ(lanternSegment) - solver.segmentStartZ(lanternSegment);
        double axisLength = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
        // A degenerate lantern segment falls back to a straight-down axis so the capsule keeps its
        // length.
        if (axisLength < 1.0E-8D) {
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
        // The lantern capsule moves as one body, using the lantern segment's end velocity at both
        // ends.
        double lanternVelocityX = solver.pointVelocityX(lanternSegment, 1.0D);
        double lanternVelocityY = solver.pointVelocityY(lanternSegment, 1.0D);
        double lanternVelocityZ = solver.pointVelocityZ(lanternSegment, 1.0D);
        hasGeometry |= addTransformedCapsule(state, probe, -1,
                centerX - axisX * LANTERN_CAPSULE_HALF_LENGTH,
                centerY - axisY * LANTERN_CAPSULE_HALF_LENGTH,
                centerZ - axisZ * LANTERN_CAPSULE_HALF_LENGTH,
                centerX + axisX * LANTERN_CAPSULE_HALF_LENGTH,
                centerY + axisY * LANTERN_CAPSULE_HALF_LENGTH,
                centerZ + axisZ * LANTERN_CAPSULE_HALF_LENGTH,
                lanternVelocityX, lanternVelocityY, lanternVelocityZ,
                lanternVelocityX, lanternVelocityY, lanternVelocityZ,
                LANTERN_COLLIDER_RADIUS);
        if (!hasGeometry) {
            return EntityCollisionImpulse.ZERO;
        }

        AABB broadPhase = new AABB(probe.broadMinX(), probe.broadMinY(), probe.broadMinZ(),
                probe.broadMaxX(), probe.broadMaxY(), probe.broadMaxZ());
        // Besides the usual filters, the entity whose id was set as the frame's is left out of the
        // query.
        for (Entity entity : realLevel.getEntities(
                (Entity) null,
                broadPhase,
                candidate -> candidate != null
                        && candidate.isAlive()
                        && !candidate.isRemoved()
                        && !(candidate instanceof Projectile)
                        && !CreateCompatClientHelper.isContraptionEntity(candidate)
                        && candidate.getId() != state.frameEntityId
        )) {
            AABB box = entity.getBoundingBox();
            double volume = (box.maxX - box.minX) * (box.maxY - box.minY) * (box.maxZ - box.minZ);
            boolean isPlayer = entity instanceof Player;
            boolean pushing = isPlayer
                    && entity == Minecraft.getInstance().player
                    && entity.horizontalCollision;
            anyPushing |= pushing;
            boolean pressing = pushing && !state.leanLatched;
            // Every entity goes through the transformed-entity test here, whatever the
            // pass-through setting.
            probe.considerTransformedEntity(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ,
                    entityDeltaX(entity), entityDeltaY(entity), entityDeltaZ(entity), volume, isPlayer, pressing);
        }
        if (!anyPushing) {
            state.leanLatched = false;
        } else if (probe.leanApplied()) {
            state.leanLatched = true;
        }
        return probe.hasImpulse()
                ? new EntityCollisionImpulse(probe.segmentIndex(), probe.segmentT(),
                probe.impulseX(), probe.impulseY(), probe.impulseZ(), probe.fromPlayer())
                : EntityCollisionImpulse.ZERO;
    }

    /**
     * Maps one capsule and its end velocities to world space and adds it to the probe; false when
     * a point or velocity mapping fails or the probe rejects it, which leaves hasGeometry
     * unchanged.
     */
    private static boolean addTransformedCapsule(State state, LanternEntityCollisionProbe probe, int segment,
            double startX, double startY, double startZ, double endX, double endY, double endZ,
            double startVelocityX, double startVelocityY, double startVelocityZ,
            double endVelocityX, double endVelocityY, double endVelocityZ, double radius) {
        double[] startPoint = frameLocalPointToWorld(state, startX, startY, startZ);
        double[] endPoint = frameLocalPointToWorld(state, endX, endY, endZ);
        if (startPoint == null || endPoint == null) {
            return false;
        }
        Vec3 worldStart = new Vec3(startPoint[0], startPoint[1], startPoint[2]);
        Vec3 worldEnd = new Vec3(endPoint[0], endPoint[1], endPoint[2]);
        Vec3 worldStartVelocity = transformedPointVelocity(state, worldStart,
                startVelocityX, startVelocityY, startVelocityZ);
        Vec3 worldEndVelocity = transformedPointVelocity(state, worldEnd,
                endVelocityX, endVelocityY, endVelocityZ);
        return worldStartVelocity != null && worldEndVelocity != null
                && probe.addTransformedCapsule(segment, worldStart.x, worldStart.y, worldStart.z,
                worldEnd.x, worldEnd.y, worldEnd.z,
                worldStartVelocity.x, worldStartVelocity.y, worldStartVelocity.z,
                worldEndVelocity.x, worldEndVelocity.y, worldEndVelocity.z, radius);
    }

    /**
     * World velocity of a capsule point: with a virtual level, the rotated local velocity plus the
     * contraption's velocity at that point; null when either conversion fails.
     */
    private static Vec3 transformedPointVelocity(State state, Vec3 worldPoint,
            double localX, double localY, double localZ) {
        if (state.frameVirtualLevel != null) {
            Vec3 rotated = CreateCompatClientHelper.localDirectionToWorld(
                    state.frameVirtualLevel, new Vec3(localX, localY, localZ), state.framePartialTick);
            Vec3 frame = CreateCompatClientHelper.contactPointVelocity(
                    state.frameVirtualLevel, worldPoint);
            return rotated == null || frame == null ? null : rotated.add(frame);
        }
        // Velocita locale ruotata nel mondo, piu la velocita del frame.
        double[] spun = frameLocalDirectionToWorld(state, localX, localY, localZ);
        // Without a virtual level, the frame velocity is passed through the same local-to-world
        // rotation as the local velocity.
        double[] carried = frameLocalDirectionToWorld(state, state.frameVelocityX, state.frameVelocityY, state.frameVelocityZ);
        if (spun == null || carried == null) {
            return null;
        }
        return new Vec3(spun[0] + carried[0], spun[1] + carried[1], spun[2] + carried[2]);
    }

    /**
     * Applies one summary impulse without frame rotation, to the lantern when the segment is
     * negative.
     */
    private static void applyEntityCollisionImpulse(State state, EntityCollisionImpulse impulse) {
        if (impulse.segmentIndex() < 0) {
            state.solver.applyImpulseToLantern(impulse.impulseX(), impulse.impulseY(), impulse.impulseZ());
        } else {
            state.solver.applyImpulseToSegment(impulse.segmentIndex(), impulse.segmentT(), impulse.impulseX(), impulse.impulseY(), impulse.impulseZ());
        }
    }

    /**
     * Applies every contact impulse the probe recorded, in order. The impulses are in world space,
     * so framed lanterns rotate each into the solver frame and skip any that cannot be rotated;
     * the contact variants of the solver calls are used here, unlike hit and projectile impulses.
     */
    private static void applyEntityCollisionImpulses(State state, LanternEntityCollisionProbe probe) {
        for (int index = 0; index < probe.impulseCount(); index++) {
            int segment = probe.segmentIndex(index);
            double impulseX = probe.impulseX(index);
            double impulseY = probe.impulseY(index);
            double impulseZ = probe.impulseZ(index);
            if (state.frameVirtualLevel != null || state.frameTransform != null) {
                double[] rotatedImpulse = frameWorldDirectionToLocal(state, impulseX, impulseY, impulseZ);
                Vec3 localImpulse = rotatedImpulse == null
                        ? null
                        : new Vec3(rotatedImpulse[0], rotatedImpulse[1], rotatedImpulse[2]);
                if (localImpulse == null) {
                    continue;
                }
                impulseX = localImpulse.x;
                impulseY = localImpulse.y;
                impulseZ = localImpulse.z;
            }
            if (segment < 0) {
                state.solver.applyContactImpulseToLantern(impulseX, impulseY, impulseZ);
            } else {
                state.solver.applyContactImpulseToSegment(segment, probe.segmentT(index), impulseX, impulseY, impulseZ);
            }
        }
    }

    /**
     * Per-lantern simulation data. The angle and velocity fields mirror the solver after each sync
     * and feed the idle, LOD and snap checks. The previous fields hold the interpolation snapshot,
     * the frame fields describe the contraption the lantern rides, and the tick fields gate
     * once-per-tick work and timers.
     */
    static final class State {
        /**
         * Mirrors of the solver's chain and lantern mode angles, overwritten by
         * synchronizeFromSolver.
         */
        private float chainAngleX = 0.0F;
        private float chainAngleZ = 0.0F;
        /**
         * Snapshot taken before each substep; the render getters blend from these toward the
         * current values.
         */
        private float previousChainAngleX = 0.0F;
        private float previousChainAngleZ = 0.0F;
        /**
         * Mode velocities mirrored from the solver, read by the idle, stride and wake checks.
         */
        private float chainVelocityX = 0.0F;
        private float chainVelocityZ = 0.0F;
        private float lanternAngleX = 0.0F;
        private float lanternAngleZ = 0.0F;
        private float previousLanternAngleX = 0.0F;
        private float previousLanternAngleZ = 0.0F;
        private float lanternVelocityX = 0.0F;
        private float lanternVelocityZ = 0.0F;
        /**
         * Owns the substep schedule and the interpolation alpha used by every render getter.
         */
        private final LanternSimulationClock simulationClock = new LanternSimulationClock();
        private final LanternXpbdSolver solver = new LanternXpbdSolver();
        /**
         * Reused for each entity sample and projectile sweep; its results are read back right
         * after each call.
         */
        private final LanternEntityCollisionProbe entityCollisionProbe = new LanternEntityCollisionProbe();
        /**
         * Scratch contact shared by the block and neighbour tests; its fields are read right after
         * each test.
         */
        private final LanternCollisionMath.Contact environmentContact = new LanternCollisionMath.Contact();
        /**
         * Wind target tilt in degrees, clamped by setWindTarget and again by beginXpbdStep.
         */
        private float windTargetTiltX = 0.0F;
        private float windTargetTiltZ = 0.0F;
        /**
         * Gravity direction passed to the solver on every substep; straight down unless
         * setMovingFrame supplies another.
         */
        private double gravityDirectionX = 0.0D;
        private double gravityDirectionY = -1.0D;
        private double gravityDirectionZ = 0.0D;
        /**
         * Last frame velocity, the base for the next acceleration difference and for drag, spin
         * correction and the carried test.
         */
        private double frameVelocityX = 0.0D;
        private double frameVelocityY = 0.0D;
        private double frameVelocityZ = 0.0D;
        /**
         * Smoothed acceleration from updateMovingFrame, applied with opposite sign as frame force.
         */
        private double frameAccelerationX = 0.0D;
        private double frameAccelerationY = 0.0D;
        private double frameAccelerationZ = 0.0D;
        /**
         * Frame spin, zeroed when non-finite; any nonzero spin counts as carried.
         */
        private double frameSpinX = 0.0D;
        private double frameSpinY = 0.0D;
        private double frameSpinZ = 0.0D;
        /**
         * NaN until the first frame sample; a NaN elapsed time resets acceleration.
         */
        private double lastFrameSampleTime = Double.NaN;
        // NaN: lanterna non ancorata a una contraption.
        private double worldAnchorX = Double.NaN;
        private double worldAnchorY = Double.NaN;
        private double worldAnchorZ = Double.NaN;
        // Livello virtuale della contraption e livello reale in cui si muove.
        private Level frameVirtualLevel = null;
        private Level frameRealLevel = null;
        /**
         * -1 when free; left out of the real-level entity query and mixed into neighbourId.
         */
        private int frameEntityId = -1;
        /**
         * Partial tick handed to each virtual-level conversion.
         */
        private float framePartialTick = 0.0F;
        /**
         * Long.MIN_VALUE means no sample yet, which forces the first sampling.
         */
        private long lastCollisionSampleTick = Long.MIN_VALUE;
        /**
         * Ticks left before entity sampling resumes, counted down per sample by the elapsed ticks.
         */
        private int collisionCooldownTicks = 0;

        /**
         * World tick of the last hand hit; further hits in the same tick are ignored.
         */
        private long lastBlockHitImpulseTick = Long.MIN_VALUE;
        /**
         * World tick of this lantern's last projectile sweep.
         */
        private long lastProjectileSweepTick = Long.MIN_VALUE;
        /**
         * Used for conversions while no virtual level is set.
         */
        private LanternFrameTransform frameTransform = null;
        /**
         * Newest explosion burst sequence seen, passed to LanternExplosionBurstQueue.since on the
         * next check.
         */
        private long lastExplosionBurstSequence = Long.MIN_VALUE;
        /**
         * Hand-hit ramps set on a hit and decayed per substep; while either is above zero the
         * lantern is not idle and entities are sampled every tick.
         */
        private float handHitLimiterRelax = 0.0F;
        private float handHitOscillation = 0.0F;
        /**
         * Wind suppression, raised by hits and contacts, decayed per substep and exposed through
         * windSuppression().
         */
        private float windSuppression = 0.0F;
        /**
         * World tick of the last player contact, the reference for releasing the latch.
         */
        private long lastPlayerCollisionTick = Long.MIN_VALUE;
        /**
         * Set by the first player contact and released 8 ticks after the last one; while set the
         * lantern neither sleeps nor stops at a distant LOD, and the hit sound does not repeat.
         */
        private boolean playerCollisionLatched = false;
        // Vera dopo che la spinta del giocatore e stata applicata, finche continua
        // a spingere.
        private boolean leanLatched = false;
        /**
         * Inclusive deadline of the wake window; Long.MIN_VALUE means never woken.
         */
        private long physicsWakeUntilTick = Long.MIN_VALUE;

        /**
         * Sum of chain and lantern angles at the latest substep, without interpolation.
         */
        float angleX() {
            return chainAngleX + lanternAngleX;
        }

        /**
         * The same sum, blended from the pre-substep snapshot by the clock's interpolation.
         */
        float renderAngleX() {
            return simulationClock.interpolateAngle(previousChainAngleX + previousLanternAngleX, chainAngleX + lanternAngleX);
        }

        float angleZ() {
            return chainAngleZ + lanternAngleZ;
        }

        float renderAngleZ() {
            return simulationClock.interpolateAngle(previousChainAngleZ + previousLanternAngleZ, chainAngleZ + lanternAngleZ);
        }

        /**
         * Chain angle alone, blended the same way.
         */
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
         * Segment count comes from the solver's current topology, which ensureTopology sets from
         * the chain count.
         */
        int renderSegmentCount() {
            return solver.segmentCount();
        }

        /**
         * Segment 0 starts at the pivot, the origin in render coordinates; every other segment
         * starts at the previous node, so segment 2 runs from node 1 to node 2.
         */
        float renderSegmentStartX(int segment) {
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

        /**
         * Node position blended by the clock alpha: previous 0.1, current 0.3 and alpha 0.25 give
         * 0.15.
         */
        private float renderNodeX(int node) {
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
            previousChainAngleX = chainAngleX;
            previousChainAngleZ = chainAngleZ;
            previousLanternAngleX = lanternAngleX;
            previousLanternAngleZ = lanternAngleZ;
        }

        /**
         * Making previous equal current removes any blend, so a reset pose renders without sliding
         * from the old angles.
         */
        private void synchronizeInterpolationState() {
            captureInterpolationSnapshot();
        }

        /**
         * Copies solver angles and angular velocities into the mirrors; needed after every solver
         * change before the checks read State.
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
         * Returns everything to the free, resting state with a solver topology of 0 chains;
         * ensureTopology is called again before use on the next update. The explosion cursor and
         * the projectile sweep tick are not reset here.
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
            solver.reset(0);
            windTargetTiltX = 0.0F;
            windTargetTiltZ = 0.0F;
            gravityDirectionX = 0.0D;
            gravityDirectionY = -1.0D;
            gravityDirectionZ = 0.0D;
            frameVelocityX = frameVelocityY = frameVelocityZ = 0.0D;
            frameSpinX = frameSpinY = frameSpinZ = 0.0D;
            frameAccelerationX = frameAccelerationY = frameAccelerationZ = 0.0D;
            lastFrameSampleTime = Double.NaN;
            worldAnchorX = worldAnchorY = worldAnchorZ = Double.NaN;
            frameVirtualLevel = null;
            frameRealLevel = null;
            frameTransform = null;
            frameEntityId = -1;
            framePartialTick = 0.0F;
            // Snapshot taken after zeroing, so interpolation starts from rest.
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
     * Summary of an entity sample: target segment (negative for the lantern), its parameter, the
     * impulse and whether a player was involved.
     */
    private record EntityCollisionImpulse(int segmentIndex, double segmentT, double impulseX, double impulseY, double impulseZ, boolean fromPlayer) {
        private static final EntityCollisionImpulse ZERO = new EntityCollisionImpulse(-2, 1.0D, 0.0D, 0.0D, 0.0D, false);

        /**
         * Threshold on the squared magnitude: an impulse of 1e-5 or less counts as none.
         */
        private boolean hasImpulse() {
            return impulseX * impulseX + impulseY * impulseY + impulseZ * impulseZ > 1.0E-10D;
        }
    }

    /**
     * Computes the external forces for one substep and starts it in the solver: wind from the
     * target tilt, the inertial force of the moving frame with drag and a cap, and a spin
     * correction, passed along with the gravity direction and spin.
     */
    private static void beginXpbdStep(State state, int chainCount, float stepDt, LanternPhysicsTuning tuning) {
        double gravity = Math.toRadians(tuning.pendulumGravity());
        // Wind as a horizontal force g·tan(tilt): the Z tilt sets the X force and the X tilt the
        // negated Z force. Example with default gravity and 10 degrees: 0.0237 × 0.176 is about
        // 0.0042.
        double windX = gravity * Math.tan(Math.toRadians(Mth.clamp(state.windTargetTiltZ, -MAX_WIND_FORCE_TILT, MAX_WIND_FORCE_TILT)));
        double windZ = -gravity * Math.tan(Math.toRadians(Mth.clamp(state.windTargetTiltX, -MAX_WIND_FORCE_TILT, MAX_WIND_FORCE_TILT)));
        // Il vento e in coordinate mondo: va ruotato nel frame della contraption.
        double[] localWind = frameWorldDirectionToLocal(state, windX, 0.0D, windZ);
        if (localWind != null) {
            windX = localWind[0];
            windZ = localWind[2];
        }
        // The frame force opposes frame acceleration, with drag added on X and Z.
        double frameForceX = -state.frameAccelerationX - state.frameVelocityX * MOVING_FRAME_AIR_DRAG;
        double frameForceY = -state.frameAccelerationY;
        double frameForceZ = -state.frameAccelerationZ - state.frameVelocityZ * MOVING_FRAME_AIR_DRAG;
        // Cap in the same g·tan form at 38 degrees: with default gravity about 0.0237 × 0.781,
        // roughly 0.0185. The horizontal part is scaled as one vector; the vertical part is
        // clamped alone.
        double maxFrameForce = gravity * Math.tan(Math.toRadians(MAX_FRAME_FORCE_TILT));
        double frameForceHorizontal = Math.sqrt(frameForceX * frameForceX + frameForceZ * frameForceZ);
        if (frameForceHorizontal > maxFrameForce) {
            double scale = maxFrameForce / frameForceHorizontal;
            frameForceX *= scale;
            frameForceZ *= scale;
        }
        frameForceY = Mth.clamp(frameForceY, -maxFrameForce, maxFrameForce);
        // Correzione dovuta alla rotazione del frame (spin x velocita).
        frameForceX -= state.frameSpinY * state.frameVelocityZ - state.frameSpinZ * state.frameVelocityY;
        frameForceY -= state.frameSpinZ * state.frameVelocityX - state.frameSpinX * state.frameVelocityZ;
        frameForceZ -= state.frameSpinX * state.frameVelocityY - state.frameSpinY * state.frameVelocityX;
        // Wind is added to the horizontal frame force, and the frame spin is passed to the solver
        // as well.
        state.solver.beginStep(chainCount, stepDt, tuning,
                state.gravityDirectionX, state.gravityDirectionY, state.gravityDirectionZ,
                windX + frameForceX, frameForceY, windZ + frameForceZ,
                state.frameSpinX, state.frameSpinY, state.frameSpinZ);
    }

    /**
     * Ends the step, mirrors the solver into State, and decays the three ramps by rate × stepDt,
     * never below zero.
     */
    private static void endXpbdStep(State state, float stepDt, LanternPhysicsTuning tuning) {
        state.solver.endStep();
        state.synchronizeFromSolver();
        state.handHitLimiterRelax = Math.max(0.0F, state.handHitLimiterRelax - HAND_HIT_LIMITER_RELAX_DECAY_PER_TICK * stepDt);
        state.handHitOscillation = Math.max(0.0F, state.handHitOscillation - tuning.handHitOscillationDecayPerTick() * stepDt);
        state.windSuppression = Math.max(0.0F, state.windSuppression - WIND_SUPPRESSION_DECAY_PER_TICK * stepDt);
    }

    /**
     * Chooses how many substeps apart block and neighbour constraints are added. A calm, uncarried
     * lantern gets the substep count, meaning the last substep only; moderate motion on 5 or fewer
     * chains gets 2; otherwise every substep. Camera distance then widens it, and the result stays
     * within the substep count.
     */
    private static int getEnvironmentConstraintStride(State state, int chainCount, int substeps, double cameraDistanceSq) {
        if (substeps <= 1) {
            return 1;
        }
        float angleMagSq = getCombinedAngleMagnitudeSq(state);
        float speedMagSq = getCombinedVelocityMagnitudeSq(state);
        int stride;
        if (angleMagSq < COLLIDER_CHECK_SKIP_ANGLE_SQ && speedMagSq < COLLIDER_CHECK_SKIP_SPEED_SQ && !isCarriedByMovingFrame(state)) {
            stride = substeps;
        } else if (angleMagSq < COLLIDER_CHECK_MEDIUM_ANGLE_SQ && speedMagSq < COLLIDER_CHECK_MEDIUM_SPEED_SQ && chainCount <= 5) {
            stride = 2;
        } else {
            stride = 1;
        }
        if (cameraDistanceSq > PHYSICS_LOD_FAR_DISTANCE_SQ) {
            // Squared limits compared with the squared magnitudes: a far lantern moving less than
            // these gets constraints on its last substep only, otherwise a stride of at least 3.
            if (angleMagSq < 282.24F && speedMagSq < 16.6464F) {
                return substeps;
            }
            return Math.min(substeps, Math.max(stride, COLLISION_SAMPLE_INTERVAL_FAR));
        }
        // Example: 4 substeps, camera at 25 blocks, base stride 1: min(4, max(1, 2)) = 2.
        if (cameraDistanceSq > PHYSICS_LOD_MID_DISTANCE_SQ) {
            return Math.min(substeps, Math.max(stride, COLLISION_SAMPLE_INTERVAL_MID));
        }
        // Between 12 and 20 blocks only a stride of 1 is widened, to 2 when motion is under these
        // squared limits.
        if (cameraDistanceSq > PHYSICS_LOD_NEAR_DISTANCE_SQ && stride == 1) {
            return angleMagSq < 207.36002F && speedMagSq < 11.2896F ? 2 : 1;
        }
        return stride;
    }

    /**
     * Block contacts are tested while the frame moves or the combined angle or speed exceeds the
     * skip thresholds; with no chain the thresholds tighten to 0.28 and 0.056.
     */
    private static boolean shouldCheckEnvironmentCollider(State state, int chainCount) {
        float angleThreshold = chainCount > 0 ? COLLIDER_CHECK_SKIP_ANGLE : 0.28F;
        float speedThreshold = chainCount > 0 ? COLLIDER_CHECK_SKIP_SPEED : 0.056F;
        float angleMagSq = getCombinedAngleMagnitudeSq(state);
        float speedMagSq = getCombinedVelocityMagnitudeSq(state);
        return isCarriedByMovingFrame(state)
                || angleMagSq > angleThreshold * angleThreshold
                || speedMagSq > speedThreshold * speedThreshold;
    }

    /**
     * Linear in chain count from 1.0 at 3 chains or fewer to 0.62 at 11 or more: 7 chains give t =
     * 0.5 and an intensity of 0.81.
     */
    private static float getHandHitRelaxIntensity(int chainCount) {
        float longChain = Mth.clamp((Math.max(0, chainCount) - 3.0F) / 8.0F, 0.0F, 1.0F);
        return Mth.lerp(longChain, 1.0F, 0.62F);
    }

    private static double getStaticLodBaseDistance() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        if (cfg == null) {
            return STATIC_LOD_BASE_DISTANCE;
        }
        return Mth.clamp(cfg.physicsSimulationDistance, 16, 256);
    }

    /**
     * Distanza di simulazione scalata con l'opzione entityDistanceScaling,
     * restituita al quadrato.
     */
    private static double getStaticLodDistanceSq() {
        // The client's entity distance scaling is used when present, finite and positive. Example:
        // 64 blocks at 0.5 gives 32, returned as 1024.
        double scale = 1.0D;
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.options != null) {
            Double configured = client.options.entityDistanceScaling().get();
            if (configured != null && Double.isFinite(configured) && configured > 0.0D) {
                scale = configured;
            }
        }
        double distance = getStaticLodBaseDistance() * scale;
        return distance * distance;
    }

    private static boolean isCarriedByMovingFrame(State state) {
        double speedSq = state.frameVelocityX * state.frameVelocityX
                + state.frameVelocityY * state.frameVelocityY
                + state.frameVelocityZ * state.frameVelocityZ;
        // Anche la sola rotazione del frame conta come movimento.
        double spinSq = state.frameSpinX * state.frameSpinX
                + state.frameSpinY * state.frameSpinY
                + state.frameSpinZ * state.frameSpinZ;
        // Any nonzero spin counts, with no threshold, unlike the speed test.
        return speedSq > MOVING_FRAME_AWAKE_SPEED_SQ || spinSq > 0.0D;
    }

    /**
     * Not idle while wind, frame motion, frame acceleration over 0.002 in summed absolute value,
     * or any hand-hit or suppression ramp is active; otherwise idle when combined angle and speed
     * are within the rest limits.
     */
    private static boolean isSimulationIdle(State state) {
        if (Math.abs(state.windTargetTiltX) > 0.02F
                || Math.abs(state.windTargetTiltZ) > 0.02F
                || isCarriedByMovingFrame(state)
                || Math.abs(state.frameAccelerationX) + Math.abs(state.frameAccelerationY) + Math.abs(state.frameAccelerationZ) > 0.002D
                || state.handHitLimiterRelax > 0.0F
                || state.handHitOscillation > 0.0F
                || state.windSuppression > 0.0F) {
            return false;
        }
        return getCombinedAngleMagnitudeSq(state) <= IDLE_ANGLE_EPSILON_SQ
                && getCombinedVelocityMagnitudeSq(state) <= IDLE_SPEED_EPSILON_SQ;
    }

    private static void clearMicroMotion(State state) {
        // Le lanterne ancorate a una contraption non vengono azzerate.
        if (Double.isFinite(state.worldAnchorX)) {
            return;
        }
        // Resets the solver with its current chain count and refreshes the mirrors and the
        // interpolation snapshot, so the rest pose shows at once.
        state.solver.reset(state.solver.chainCount());
        state.synchronizeFromSolver();
        state.synchronizeInterpolationState();
    }

    /**
     * Both combined magnitudes come from LanternPhysicsMath.modalEnergySq over the four mode
     * values, and the thresholds in this class are compared against them squared.
     */
    private static float getCombinedAngleMagnitudeSq(State state) {
        return LanternPhysicsMath.modalEnergySq(
                state.chainAngleX,
                state.chainAngleZ,
                state.lanternAngleX,
                state.lanternAngleZ
        );
    }

    private static float getCombinedVelocityMagnitudeSq(State state) {
        return LanternPhysicsMath.modalEnergySq(
                state.chainVelocityX,
                state.chainVelocityZ,
                state.lanternVelocityX,
                state.lanternVelocityZ
        );
    }

    private static float getCombinedAngleMagnitude(State state) {
        return Mth.sqrt(getCombinedAngleMagnitudeSq(state));
    }

    private static float getCombinedVelocityMagnitude(State state) {
        return Mth.sqrt(getCombinedVelocityMagnitudeSq(state));
    }

    /**
     * Every tick while active; otherwise by ring: over 46 blocks 5 ticks, over 30 3, over 20 3 for
     * more than 3 chains or else 2, over 12 2, and 1 when nearer. Example: camera at 25 blocks
     * with 4 chains gives 3.
     */
    private static int getCollisionSampleIntervalTicks(State state, int chainCount, double cameraDistanceSq) {
        float angleMagSq = getCombinedAngleMagnitudeSq(state);
        float speedMagSq = getCombinedVelocityMagnitudeSq(state);
        boolean active = state.playerCollisionLatched
                || state.handHitOscillation > 0.0F
                || state.handHitLimiterRelax > 0.0F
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

    private static void wakePhysics(State state, long worldTime, int ticks) {
        // The deadline never moves earlier, and the length is at least 1 tick. Example: woken at
        // 1000 for 140 ticks gives 1140; woken again at 1050 gives 1190.
        long wakeUntil = worldTime + Math.max(1, ticks);
        state.physicsWakeUntilTick = Math.max(state.physicsWakeUntilTick, wakeUntil);
    }

    /**
     * Inclusive: the lantern is still forced awake on the deadline tick itself.
     */
    private static boolean isPhysicsForcedAwake(State state, long worldTime) {
        return state.physicsWakeUntilTick != Long.MIN_VALUE && worldTime <= state.physicsWakeUntilTick;
    }

    private static boolean shouldKeepPhysicsAwake(State state) {
        float angleMagSq = getCombinedAngleMagnitudeSq(state);
        float speedMagSq = getCombinedVelocityMagnitudeSq(state);
        return state.playerCollisionLatched
                || state.handHitOscillation > 0.0F
                || state.handHitLimiterRelax > 0.0F
                || angleMagSq > PHYSICS_WAKE_ANGLE_THRESHOLD_SQ
                || speedMagSq > PHYSICS_WAKE_SPEED_THRESHOLD_SQ;
    }

    /** Chiavi dei livelli gia segnalati nel log di diagnostica. */
    private static final java.util.Set<String> REPORTED_LEVELS =
            Collections.newSetFromMap(new java.util.HashMap<>());

    /**
     * Writes one log line per level class and anchoring kind while debug output is on, showing
     * where lanterns are being simulated.
     */
    private static void reportLevelOnce(Level world, State state) {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        if (cfg == null || !cfg.debugOverlayKeybindEnabled || world == null) {
            return;
        }
        // Una riga per classe di livello e tipo di ancoraggio.
        String key = world.getClass().getName()
                + (Double.isFinite(state.worldAnchorX) ? "|ancorata" : "|libera");
        // The set is guarded by its own monitor, so concurrent callers log each key once.
        synchronized (REPORTED_LEVELS) {
            if (!REPORTED_LEVELS.add(key)) {
                return;
            }
        }
        Minecraft client = Minecraft.getInstance();
        boolean isClientLevel = client != null && world == client.level;
        SwingingLanterns.LOGGER.info(
                "[SL-FRAME] lanterna in {} | mondo del client={} | ancora contraption={}",
                key, isClientLevel, Double.isFinite(state.worldAnchorX) ? "si" : "NO");
    }

    private static double getCameraDistanceSq(State state, BlockPos pos) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return 0.0D;
        }
        Entity cameraEntity = client.getCameraEntity() != null ? client.getCameraEntity() : client.player;
        if (cameraEntity == null) {
            return 0.0D;
        }
        // Anchored lanterns measure from the anchor, others from the block centre.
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
        // Example: an impulse of 0.07 over 0.14 gives 0.5 and a suppression of 0.51; 0.14 or more
        // gives 0.72.
        float normalized = Mth.clamp((float) (magnitude / ENTITY_COLLISION_MAX_LANTERN_IMPULSE), 0.0F, 1.0F);
        return Mth.lerp(normalized, WIND_SUPPRESSION_FROM_COLLISION_MIN, WIND_SUPPRESSION_FROM_COLLISION_MAX);
    }

    /**
     * Adds block contacts for each chain capsule and for the lantern capsule, tested in the
     * update's level at the lantern's block coordinates. A framed lantern with a real level gets a
     * second pass against that level through applyTransformedEnvironmentColliderConstraints.
     */
    private static void applyEnvironmentColliderConstraints(Level world, BlockPos lanternPos, State state, int chainCount) {
        double pivotX = lanternPos.getX() + 0.5D;
        double pivotY = lanternPos.getY() + chainCount + 1.0D;
        double pivotZ = lanternPos.getZ() + 0.5D;
        LanternXpbdSolver solver = state.solver;
        LanternCollisionMath.Contact contact = state.environmentContact;
        for (int segment = 0; segment < chainCount; segment++) {
            addCapsuleEnvironmentContacts(world, lanternPos, chainCount, solver, contact, segment, false,
                    pivotX + solver.segmentStartX(segment), pivotY + solver.segmentStartY(segment), pivotZ + solver.segmentStartZ(segment),
                    pivotX + solver.segmentEndX(segment), pivotY + solver.segmentEndY(segment), pivotZ + solver.segmentEndZ(segment),
                    CHAIN_CAPSULE_RADIUS);
        }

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
        addCapsuleEnvironmentContacts(world, lanternPos, chainCount, solver, contact, lanternSegment, true,
                centerX - directionX * LANTERN_CAPSULE_HALF_LENGTH,
                centerY - directionY * LANTERN_CAPSULE_HALF_LENGTH,
                centerZ - directionZ * LANTERN_CAPSULE_HALF_LENGTH,
                centerX + directionX * LANTERN_CAPSULE_HALF_LENGTH,
                centerY + directionY * LANTERN_CAPSULE_HALF_LENGTH,
                centerZ + directionZ * LANTERN_CAPSULE_HALF_LENGTH,
                LANTERN_COLLIDER_RADIUS);

        // The second pass runs when the virtual level is this world or a frame transform exists.
        if (state.frameRealLevel != null
                && (state.frameVirtualLevel == world || state.frameTransform != null)) {
            applyTransformedEnvironmentColliderConstraints(lanternPos, state, chainCount);
        }
    }

    /**
     * Scans every block overlapping the capsule's bounds, skipping the lantern's own column, air
     * and other simulated lanterns or chains, and tests each collision box. Only the deepest
     * contact is kept and handed to the solver, as a lantern node contact or as a segment contact
     * at its parameter.
     */
    private static void addCapsuleEnvironmentContacts(Level world, BlockPos lanternPos, int chainCount, LanternXpbdSolver solver,
            LanternCollisionMath.Contact contact, int segmentIndex, boolean nodeContact,
            double ax, double ay, double az, double bx, double by, double bz, double radius) {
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

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // Blocks of this lantern's own assembly are not obstacles for it.
                    if (isLanternAssemblyBlock(lanternPos.getX(), lanternPos.getY(), lanternPos.getZ(), chainCount, x, y, z)) {
                        continue;
                    }
                    mutablePos.set(x, y, z);
                    BlockState blockState = world.getBlockState(mutablePos);
                    if (blockState.isAir() || isSimulatedLanternBlock(world, blockState, mutablePos)) {
                        continue;
                    }

                    VoxelShape shape = blockState.getCollisionShape(world, mutablePos);
                    if (shape.isEmpty()) {
                        continue;
                    }

                    // Collision boxes are block-local, so each is shifted by the block position.
                    for (AABB localBox : shape.toAabbs()) {
                        if (!LanternCollisionMath.capsuleAabb(ax, ay, az, bx, by, bz, radius,
                                localBox.minX + x, localBox.minY + y, localBox.minZ + z,
                                localBox.maxX + x, localBox.maxY + y, localBox.maxZ + z, contact)) {
                            continue;
                        }
                        if (contact.penetration > deepest) {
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

        if (deepest <= 0.0D) {
            return;
        }

        dev.ixdevan.swinginglanterns.physics.LanternPhysicsDebug.countEnvironmentContact();
        if (nodeContact) {
            solver.addNodeContact(solver.lanternNodeIndex(), deepestNormalX, deepestNormalY, deepestNormalZ,
                    deepest, ENVIRONMENT_RESTITUTION, ENVIRONMENT_FRICTION);
        } else {
            solver.addSegmentContact(segmentIndex, deepestT, deepestNormalX, deepestNormalY, deepestNormalZ,
                    deepest, ENVIRONMENT_RESTITUTION, ENVIRONMENT_FRICTION);
        }
    }


    /**
     * World-space capsules of every lantern published this frame, shared by all lanterns for
     * neighbour contacts.
     */
    private static final dev.ixdevan.swinginglanterns.physics.LanternNeighbourRegistry NEIGHBOURS =
            new dev.ixdevan.swinginglanterns.physics.LanternNeighbourRegistry();

    /**
     * Render time of the current registry frame; the first lantern updated at a new render time
     * starts a new frame.
     */
    private static double lastNeighbourFrameTime = Double.NaN;

    // Vicini raccolti per la lanterna in simulazione.
    private static final List<dev.ixdevan.swinginglanterns.physics.LanternNeighbourRegistry.Entry> NEIGHBOUR_SCRATCH = new ArrayList<>();

    /**
     * Shared three-value buffer for toWorldPoint; callers copy each result into locals before the
     * next conversion overwrites it.
     */
    private static final double[] WORLD_POINT_SCRATCH = new double[3];


    /**
     * Unframed lanterns use their coordinates as world coordinates; framed ones map through the
     * frame and fail when that mapping returns null.
     */
    private static boolean toWorldPoint(State state, double x, double y, double z, double[] out) {
        if (state.frameVirtualLevel == null && state.frameTransform == null) {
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

    /**
     * Registry id mixing the block position with the frame entity id (-1 when free), so lanterns
     * at the same local position on frames with different ids get different ids, and a lantern can
     * leave itself out of its own search.
     */
    private static long neighbourId(State state, BlockPos pos) {
        return pos.asLong() * 31L + state.frameEntityId;
    }

    /**
     * Registers this lantern's chain capsules and lantern capsule in world space for other
     * lanterns; a failed conversion stops publishing at that point.
     */
    private static void publishNeighbourCapsules(State state, BlockPos pos, int chainCount, double renderTimeTicks) {
        if (renderTimeTicks != lastNeighbourFrameTime) {
            lastNeighbourFrameTime = renderTimeTicks;
            NEIGHBOURS.beginFrame();
        }
        LanternXpbdSolver solver = state.solver;
        double pivotX = pos.getX() + 0.5D;
        double pivotY = pos.getY() + chainCount + 1.0D;
        double pivotZ = pos.getZ() + 0.5D;
        // open starts this lantern's entry for the frame, and close finishes it once the lantern
        // capsule is added.
        dev.ixdevan.swinginglanterns.physics.LanternNeighbourRegistry.Entry entry = NEIGHBOURS.open(neighbourId(state, pos));
        double[] scratch = WORLD_POINT_SCRATCH;
        for (int segment = 0; segment < chainCount; segment++) {
            if (!toWorldPoint(state, pivotX + solver.segmentStartX(segment),
                    pivotY + solver.segmentStartY(segment), pivotZ + solver.segmentStartZ(segment), scratch)) {
                return;
            }
            double startX = scratch[0], startY = scratch[1], startZ = scratch[2];
            if (!toWorldPoint(state, pivotX + solver.segmentEndX(segment),
                    pivotY + solver.segmentEndY(segment), pivotZ + solver.segmentEndZ(segment), scratch)) {
                return;
            }
            NEIGHBOURS.addCapsule(entry, startX, startY, startZ, scratch[0], scratch[1], scratch[2], CHAIN_CAPSULE_RADIUS);
        }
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
        if (!toWorldPoint(state, centreX - axisX * LANTERN_CAPSULE_HALF_LENGTH,
                centreY - axisY * LANTERN_CAPSULE_HALF_LENGTH,
                centreZ - axisZ * LANTERN_CAPSULE_HALF_LENGTH, scratch)) {
            return;
        }
        double lanternStartX = scratch[0], lanternStartY = scratch[1], lanternStartZ = scratch[2];
        if (!toWorldPoint(state, centreX + axisX * LANTERN_CAPSULE_HALF_LENGTH,
                centreY + axisY * LANTERN_CAPSULE_HALF_LENGTH,
                centreZ + axisZ * LANTERN_CAPSULE_HALF_LENGTH, scratch)) {
            return;
        }
        NEIGHBOURS.addCapsule(entry, lanternStartX, lanternStartY, lanternStartZ,
                scratch[0], scratch[1], scratch[2], LANTERN_COLLIDER_RADIUS);
        NEIGHBOURS.close(entry);
    }

    /**
     * Finds registry entries near the lantern node in world space, leaving out this lantern's own
     * id.
     */
    private static void collectNeighbours(State state, BlockPos pos, int chainCount) {
        NEIGHBOUR_SCRATCH.clear();
        if (NEIGHBOURS.isEmpty()) {
            return;
        }
        // The lantern node is only used to locate the lantern in the neighbour
        // grid.
        LanternXpbdSolver solver = state.solver;
        double pivotY = pos.getY() + chainCount + 1.0D;
        double[] scratch = WORLD_POINT_SCRATCH;
        if (!toWorldPoint(state, pos.getX() + 0.5D + solver.nodeX(solver.lanternNodeIndex()),
                pivotY + solver.nodeY(solver.lanternNodeIndex()),
                pos.getZ() + 0.5D + solver.nodeZ(solver.lanternNodeIndex()), scratch)) {
            return;
        }
        NEIGHBOURS.collectNear(scratch[0], scratch[1], scratch[2], neighbourId(state, pos), NEIGHBOUR_SCRATCH);
    }

    /**
     * Tests each solver segment from 0 through chainCount as a capsule against the gathered
     * neighbours; the segment equal to lanternSegmentIndex uses the lantern radius and a node
     * contact.
     */
    private static void applyNeighbourConstraints(State state, BlockPos pos, int chainCount) {
        if (NEIGHBOUR_SCRATCH.isEmpty()) {
            return;
        }
        LanternXpbdSolver solver = state.solver;
        double pivotX = pos.getX() + 0.5D;
        double pivotY = pos.getY() + chainCount + 1.0D;
        double pivotZ = pos.getZ() + 0.5D;
        double[] scratch = WORLD_POINT_SCRATCH;
        for (int segment = 0; segment <= chainCount; segment++) {
            boolean isLantern = segment == solver.lanternSegmentIndex();
            double radius = isLantern ? LANTERN_COLLIDER_RADIUS : CHAIN_CAPSULE_RADIUS;
            if (!toWorldPoint(state, pivotX + solver.segmentStartX(segment),
                    pivotY + solver.segmentStartY(segment), pivotZ + solver.segmentStartZ(segment), scratch)) {
                return;
            }
            double startX = scratch[0], startY = scratch[1], startZ = scratch[2];
            if (!toWorldPoint(state, pivotX + solver.segmentEndX(segment),
                    pivotY + solver.segmentEndY(segment), pivotZ + solver.segmentEndZ(segment), scratch)) {
                return;
            }
            addNeighbourContacts(state, segment, isLantern, startX, startY, startZ,
                    scratch[0], scratch[1], scratch[2], radius);
        }
    }

    /**
     * Aggiunge al solver il contatto piu profondo fra la capsula data e le capsule
     * delle lanterne vicine.
     */
    private static void addNeighbourContacts(State state, int segmentIndex, boolean nodeContact,
            double ax, double ay, double az, double bx, double by, double bz, double radius) {
        LanternCollisionMath.Contact contact = state.environmentContact;
        double deepest = 0.0D;
        double worldNormalX = 0.0D;
        double worldNormalY = 0.0D;
        double worldNormalZ = 0.0D;
        double deepestT = 0.0D;
        for (int i = 0; i < NEIGHBOUR_SCRATCH.size(); i++) {
            dev.ixdevan.swinginglanterns.physics.LanternNeighbourRegistry.Entry other = NEIGHBOUR_SCRATCH.get(i);
            for (int j = 0; j < other.capsuleCount; j++) {
                if (!LanternCollisionMath.capsuleCapsule(ax, ay, az, bx, by, bz, radius,
                        other.startX[j], other.startY[j], other.startZ[j],
                        other.endX[j], other.endY[j], other.endZ[j], other.radius[j], contact)) {
                    continue;
                }
                if (contact.penetration > deepest) {
                    deepest = contact.penetration;
                    worldNormalX = contact.normalX;
                    worldNormalY = contact.normalY;
                    worldNormalZ = contact.normalZ;
                    deepestT = contact.firstT;
                }
            }
        }
        if (deepest <= 0.0D) {
            return;
        }
        // Each of the two lanterns resolves half of the penetration.
        deepest *= 0.5D;
        // The registry is world space; the solver is not, so the normal is
        // rotated into the lantern's frame.
        double[] normal = frameWorldDirectionToLocal(
                state, worldNormalX, worldNormalY, worldNormalZ);
        if (normal == null) {
            return;
        }
        // A failed or near-zero rotation drops the contact, and the rotated normal is
        // renormalised.
        double lengthSq = normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2];
        if (lengthSq < 1.0E-10D) {
            return;
        }
        double scale = 1.0D / Math.sqrt(lengthSq);
        double nx = normal[0] * scale;
        double ny = normal[1] * scale;
        double nz = normal[2] * scale;
        dev.ixdevan.swinginglanterns.physics.LanternPhysicsDebug.countNeighbourContact();
        if (nodeContact) {
            state.solver.addNodeContact(state.solver.lanternNodeIndex(), nx, ny, nz,
                    deepest, LANTERN_NEIGHBOUR_RESTITUTION, LANTERN_NEIGHBOUR_FRICTION);
        } else {
            state.solver.addSegmentContact(segmentIndex, deepestT, nx, ny, nz,
                    deepest, LANTERN_NEIGHBOUR_RESTITUTION, LANTERN_NEIGHBOUR_FRICTION);
        }
    }

    /**
     * Supported hanging lanterns and vertical chains connected down to a lantern are not block
     * obstacles; simulated lanterns meet each other through the neighbour capsules.
     */
    private static boolean isSimulatedLanternBlock(Level world, BlockState blockState, BlockPos pos) {
        if (LanternChainHelper.isSupportedHangingLantern(blockState)) {
            return true;
        }
        return LanternChainHelper.isVerticalChain(blockState) && LanternChainHelper.isChainBelowConnectedToLantern(world, pos);
    }

    /**
     * Same column, from the lantern block up to chainCount blocks above it. Example: a lantern at
     * y 64 with 3 chains covers y 64 to 67.
     */
    private static boolean isLanternAssemblyBlock(int lanternX, int lanternY, int lanternZ, int chainCount, int blockX, int blockY, int blockZ) {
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
     * Block contacts against the real level for a framed lantern: the same capsules are mapped to
     * world space and tested, and the winning normal is rotated back into the solver frame.
     */
    private static void applyTransformedEnvironmentColliderConstraints(BlockPos lanternPos, State state, int chainCount) {
        LanternXpbdSolver solver = state.solver;
        double pivotX = lanternPos.getX() + 0.5D;
        double pivotY = lanternPos.getY() + chainCount + 1.0D;
        double pivotZ = lanternPos.getZ() + 0.5D;
        for (int segment = 0; segment < chainCount; segment++) {
            addTransformedEnvironmentCapsule(state, segment, false,
                    pivotX + solver.segmentStartX(segment), pivotY + solver.segmentStartY(segment), pivotZ + solver.segmentStartZ(segment),
                    pivotX + solver.segmentEndX(segment), pivotY + solver.segmentEndY(segment), pivotZ + solver.segmentEndZ(segment),
                    CHAIN_CAPSULE_RADIUS);
        }

        int lanternSegment = solver.lanternSegmentIndex();
        int lanternNode = solver.lanternNodeIndex();
        double axisX = solver.segmentEndX(lanternSegment) - solver.segmentStartX(lanternSegment);
        double axisY = solver.segmentEndY(lanternSegment) - solver.segmentStartY(lanternSegment);
        double axisZ = solver.segmentEndZ(lanternSegment) - solver.segmentStartZ(lanternSegment);
        double length = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
        if (length < 1.0E-8D) {
            axisX = 0.0D;
            axisY = -1.0D;
            axisZ = 0.0D;
        } else {
            axisX /= length;
            axisY /= length;
            axisZ /= length;
        }
        double centerX = pivotX + solver.nodeX(lanternNode);
        double centerY = pivotY + solver.nodeY(lanternNode);
        double centerZ = pivotZ + solver.nodeZ(lanternNode);
        addTransformedEnvironmentCapsule(state, lanternSegment, true,
                centerX - axisX * LANTERN_CAPSULE_HALF_LENGTH,
                centerY - axisY * LANTERN_CAPSULE_HALF_LENGTH,
                centerZ - axisZ * LANTERN_CAPSULE_HALF_LENGTH,
                centerX + axisX * LANTERN_CAPSULE_HALF_LENGTH,
                centerY + axisY * LANTERN_CAPSULE_HALF_LENGTH,
                centerZ + axisZ * LANTERN_CAPSULE_HALF_LENGTH,
                LANTERN_COLLIDER_RADIUS);
    }

    private static void addTransformedEnvironmentCapsule(State state, int segmentIndex, boolean nodeContact,
            double localAx, double localAy, double localAz, double localBx, double localBy, double localBz, double radius) {
        double[] a = frameLocalPointToWorld(state, localAx, localAy, localAz);
        double[] b = frameLocalPointToWorld(state, localBx, localBy, localBz);
        if (a == null || b == null) {
            return;
        }
        double ax = a[0];
        double ay = a[1];
        double az = a[2];
        double bx = b[0];
        double by = b[1];
        double bz = b[2];

        // Bounds in world blocks, with the same upper-edge epsilon as the untransformed pass.
        int minX = Mth.floor(Math.min(ax, bx) - radius);
        int minY = Mth.floor(Math.min(ay, by) - radius);
        int minZ = Mth.floor(Math.min(az, bz) - radius);
        int maxX = Mth.floor(Math.max(ax, bx) + radius - BOX_MAX_EPSILON);
        int maxY = Mth.floor(Math.max(ay, by) + radius - BOX_MAX_EPSILON);
        int maxZ = Mth.floor(Math.max(az, bz) + radius - BOX_MAX_EPSILON);
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        LanternCollisionMath.Contact contact = state.environmentContact;
        double deepest = 0.0D;
        double worldNormalX = 0.0D;
        double worldNormalY = 0.0D;
        double worldNormalZ = 0.0D;
        double deepestT = 0.0D;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    mutablePos.set(x, y, z);
                    // Blocks are read from the real level the contraption moves in; air and
                    // simulated lantern or chain blocks are skipped.
                    BlockState blockState = state.frameRealLevel.getBlockState(mutablePos);
                    if (blockState.isAir() || isSimulatedLanternBlock(state.frameRealLevel, blockState, mutablePos)) {
                        continue;
                    }

                    VoxelShape shape = blockState.getCollisionShape(state.frameRealLevel, mutablePos);
                    if (shape.isEmpty()) {
                        continue;
                    }

                    for (AABB localBox : shape.toAabbs()) {
                        if (!LanternCollisionMath.capsuleAabb(ax, ay, az, bx, by, bz, radius,
                                localBox.minX + x, localBox.minY + y, localBox.minZ + z,
                                localBox.maxX + x, localBox.maxY + y, localBox.maxZ + z, contact)) {
                            continue;
                        }
                        if (contact.penetration > deepest) {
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

        if (deepest <= 0.0D) {
            return;
        }

        // The world normal is rotated back into the solver frame and renormalised; a failed or
        // near-zero rotation drops the contact.
        double[] normal = frameWorldDirectionToLocal(state, worldNormalX, worldNormalY, worldNormalZ);
        if (normal == null) {
            return;
        }
        double lengthSq = normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2];
        if (lengthSq < 1.0E-10D) {
            return;
        }
        double scale = 1.0D / Math.sqrt(lengthSq);
        double nx = normal[0] * scale;
        double ny = normal[1] * scale;
        double nz = normal[2] * scale;
        if (nodeContact) {
            state.solver.addNodeContact(state.solver.lanternNodeIndex(), nx, ny, nz,
                    deepest, ENVIRONMENT_RESTITUTION, ENVIRONMENT_FRICTION);
        } else {
            state.solver.addSegmentContact(segmentIndex, deepestT, nx, ny, nz,
                    deepest, ENVIRONMENT_RESTITUTION, ENVIRONMENT_FRICTION);
        }
    }

    /**
     * Tuning for the current config, from the cache built on the defaults above.
     */
    private static LanternPhysicsTuning getPhysicsTuning() {
        return PHYSICS_TUNING_CACHE.get(SwingingLanterns.CONFIG);
    }

    /** Moltiplicatore della forza dei colpi, 0 se manca la config, limitato fra 0 e 2. */
    private static float getHitForceMultiplier() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // No config gives 0, which turns off look-ray and block hits entirely.
        float value = cfg != null ? cfg.hitSwingForceMultiplier : 0.0F;
        return Mth.clamp(value, 0.0F, 2.0F);
    }

    /** Scala per livello di contraccolpo, limitata fra 0 e 5. */
    private static float getKnockbackScalePerLevel() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // Falls back to 2.75 without a config.
        float value = cfg != null ? cfg.physicsHitKnockbackPerLevel : 2.75F;
        return Mth.clamp(value, 0.0F, 5.0F);
    }

    /**
     * Per-tick motion from the entity's previous-tick position, passed to the probe as its
     * velocity.
     */
    private static double entityDeltaX(Entity entity) {
        return clampEntityDelta(entity.getX() - entity.xo);
    }

    private static double entityDeltaY(Entity entity) {
        return clampEntityDelta(entity.getY() - entity.yo);
    }

    private static double entityDeltaZ(Entity entity) {
        return clampEntityDelta(entity.getZ() - entity.zo);
    }

    /**
     * A non-finite value or one over 8 blocks becomes 0: 3 stays 3, 12 becomes 0.
     */
    private static double clampEntityDelta(double delta) {
        return Double.isFinite(delta) && Math.abs(delta) <= MAX_ENTITY_TICK_DELTA ? delta : 0.0D;
    }

    /**
     * Prepares the probe for projectile sweeps; false means no collider set could be built and the
     * sweep is skipped.
     */
    private static boolean resetProbeForProjectiles(State state, int chainCount, BlockPos pos, float forceMultiplier) {
        double pivotX = pos.getX() + 0.5D;
        double pivotY = pos.getY() + chainCount + 1.0D;
        double pivotZ = pos.getZ() + 0.5D;
        // Lanterna non ancorata: collider statici. Ancorata: servono un livello
        // virtuale o una trasformazione del frame.
        if (!Double.isFinite(state.worldAnchorX)) {
            state.entityCollisionProbe.resetStaticColliders(chainCount, pivotX, pivotY, pivotZ, forceMultiplier);
            return true;
        }
        if (state.frameVirtualLevel == null && state.frameTransform == null) {
            return false;
        }
        // Colliders come from the solver's current shape, each point mapped to world through the
        // frame.
        return state.entityCollisionProbe.resetSolvedCollidersTransformed(
                state.solver, chainCount, pivotX, pivotY, pivotZ, forceMultiplier,
                (x, y, z) -> frameLocalPointToWorld(state, x, y, z));
    }

    /**
     * Prepares the probe for entity contacts: solver-driven colliders with pass-through active,
     * static colliders otherwise; the sampling loop picks the matching test.
     */
    private static void resetProbeForContacts(State state, int chainCount, BlockPos pos, float forceMultiplier) {
        double pivotX = pos.getX() + 0.5D;
        double pivotY = pos.getY() + chainCount + 1.0D;
        double pivotZ = pos.getZ() + 0.5D;
        if (isPassThroughActive()) {
            state.entityCollisionProbe.reset(state.solver, chainCount, pivotX, pivotY, pivotZ, forceMultiplier);
        } else {
            state.entityCollisionProbe.resetStaticColliders(chainCount, pivotX, pivotY, pivotZ, forceMultiplier);
        }
    }

    /**
     * Three decimals with the root locale, so log output always uses a dot as decimal separator.
     */
    private static String fmt(double value) {
        return String.format(java.util.Locale.ROOT, "%.3f", value);
    }

    /**
     * Projectile and contact diagnostics share the debug overlay keybind setting.
     */
    private static boolean isProjectileDiagnosticsEnabled() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        return cfg != null && cfg.debugOverlayKeybindEnabled;
    }

    private static boolean isPassThroughActive() {
        return LanternPlayerCollisionControl.isPassThroughActiveForPlayers();
    }

    /**
     * Physics counts as on when no config is loaded.
     */
    private static boolean isPhysicsEnabled() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        return cfg == null || cfg.physicsEnabled;
    }

    /**
     * Passive impacts keep a usable strength when hit force is configured to 0 or below: those
     * give 1.0, and other values are clamped to 0 to 2, so 3.0 becomes 2.0.
     */
    private static float getPassiveImpactForceMultiplier() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        float value = cfg != null ? cfg.hitSwingForceMultiplier : 1.0F;
        if (value <= 0.0F) {
            return 1.0F;
        }
        return Mth.clamp(value, 0.0F, 2.0F);
    }

    /**
     * Plays the lantern block's hit sound at the anchor for an anchored lantern, or at the block
     * centre otherwise, in the real level when one is set, on the blocks channel at volume 0.8 and
     * pitch 1.0.
     */
    private static void playLanternHitSound(State state, Level world, BlockPos pos) {
        BlockState blockState = world.getBlockState(pos);
        SoundEvent sound = blockState.getSoundType().getHitSound();
        Level soundLevel = state != null && state.frameRealLevel != null ? state.frameRealLevel : world;
        boolean onContraption = state != null && Double.isFinite(state.worldAnchorX);
        double soundX = onContraption ? state.worldAnchorX : pos.getX() + 0.5D;
        double soundY = onContraption ? state.worldAnchorY : pos.getY() + 0.5D;
        double soundZ = onContraption ? state.worldAnchorZ : pos.getZ() + 0.5D;
        Minecraft client = Minecraft.getInstance();
        soundLevel.playSound(client == null ? null : client.player,
                soundX,
                soundY,
                soundZ,
                sound,
                SoundSource.BLOCKS,
                0.8F,
                1.0F);
    }
}
