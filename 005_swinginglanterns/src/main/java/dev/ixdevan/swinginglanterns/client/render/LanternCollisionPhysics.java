/*
 * Simulates one hanging lantern's swing on the client and answers the hits aimed at it. Each
 * frame, updateFromEntityCollisions collects impulses in a set order: stored projectile impacts,
 * explosion bursts, projectile sweeps, entity contacts and server swings. It then steps the XPBD
 * solver in fixed 0.2 substeps, adding block and neighbour-lantern contacts. Per-lantern data
 * lives in State, which copies the solver's angles for rendering and holds the moving-frame
 * context, cooldowns, latches and a wake deadline. Static fields hold what every lantern shares
 * within one tick: the projectile snapshot and the neighbour capsule registry. A finite
 * worldAnchorX marks a lantern carried by a moving frame, and its geometry is then mapped between
 * frame-local and world space.
 */
package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns;
import dev.ixdevan.swinginglanterns.client.util.CreateCompatClientHelper;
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
import dev.ixdevan.swinginglanterns.physics.LanternXpbdSolver;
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

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class LanternCollisionPhysics {
	/**
	 * Impulse size at which an entity contact reaches the strongest wind suppression.
	 * getEntityCollisionWindSuppression divides the contact strength by it, so a 0.07 impulse
	 * lands halfway between the minimum and the maximum.
	 */
	private static final double ENTITY_COLLISION_MAX_LANTERN_IMPULSE = 0.14;
	/**
	 * Extra blocks added around the camera when gathering projectiles. With the default 64-block
	 * simulation distance and entity scaling 1.0, the query box is inflated by 68.
	 */
	private static final double PROJECTILE_SWEEP_PADDING = 4.0;
	/**
	 * Upper bound on the length of one impulse from an explosion burst, a stored projectile impact
	 * or a projectile sweep. A longer vector is scaled down to exactly this length and keeps its
	 * direction.
	 */
	private static final double PROJECTILE_SWEEP_MAX_IMPULSE = 0.32;
	/**
	 * Tick and level of the shared projectile snapshot. The snapshot is reused only when both
	 * match, and Long.MIN_VALUE forces a refresh on the first call.
	 */
	private static long projectileCacheTick = Long.MIN_VALUE;
	/**
	 * Tick of the last projectile diagnostics header, so all lanterns together log at most one
	 * header per tick.
	 */
	private static long diagnosticHeaderTick = Long.MIN_VALUE;
	private static final double DIAGNOSTIC_NEAR_DISTANCE = 3.0;
	private static final double VANISH_LOOKAHEAD_TICKS = 3.0;
	/**
	 * A vanished projectile is extrapolated along its last velocity for at most this many blocks,
	 * and for at most three ticks of travel, when testing whether it disappeared against a
	 * lantern.
	 */
	private static final double VANISH_LOOKAHEAD_MAX_BLOCKS = 1.5;
	private static Level projectileCacheLevel;
	private static List<Entity> projectileCache = List.of();
	/**
	 * Projectiles of the previous snapshot keyed by entity id, each stored as [x, y, z, vx, vy,
	 * vz, radius, id]. trackVanishedProjectiles compares the next snapshot against this map to
	 * find projectiles that disappeared.
	 */
	private static final Map<Integer, double[]> LAST_SEEN_PROJECTILES = new HashMap<>();
	/**
	 * Projectiles present in the previous snapshot but missing from the current one, in the same
	 * eight-value layout. The list is rebuilt on each refresh and emptied when the level changes.
	 */
	private static List<double[]> vanishedProjectiles = List.of();
	/**
	 * Ids of projectiles whose live sweep already pushed a lantern. A vanished entry with one of
	 * these ids is skipped, so the same projectile is not applied a second time when it
	 * disappears.
	 */
	private static final Set<Integer> CREDITED_PROJECTILES = new HashSet<>();
	/**
	 * Ticks during which contact sampling is skipped after an impulse. With a sample interval of
	 * 3, one elapsed sample clears it, since max(0, 2 - 3) = 0.
	 */
	private static final int COLLISION_COOLDOWN_TICKS = 2;
	/**
	 * The values from here through PHYSICS_WAKE_TICKS build DEFAULT_PHYSICS_TUNING. The hit
	 * impulse is in degrees and is turned into radians where it is used: 3.55 degrees is about
	 * 0.062 rad, and after the 0.62 factor about 0.038 per hit at force multiplier 1.
	 */
	private static final float BLOCK_HIT_IMPULSE = 3.55F;
	/**
	 * Pendulum gravity, also in degrees and turned into radians in beginXpbdStep. 1.36 degrees is
	 * about 0.0237, which is the base for the wind and frame acceleration limits.
	 */
	private static final float PENDULUM_GRAVITY = 1.36F;
	private static final float PENDULUM_DAMPING = 0.058F;
	private static final float CHAIN_VELOCITY_TO_RELATIVE_LAG = 0.043F;
	private static final float LANTERN_RELATIVE_DAMPING_MULTIPLIER = 0.96F;
	/**
	 * Radius of every chain-link capsule in ray tests, entity contacts, environment contacts and
	 * neighbour contacts. The lantern body uses the body profile's radius instead.
	 */
	private static final float CHAIN_CAPSULE_RADIUS = 0.055F;
	/**
	 * Restitution and friction given to the solver for lantern-to-lantern contacts. The
	 * environment pair below is used for block contacts.
	 */
	private static final float LANTERN_NEIGHBOUR_RESTITUTION = 0.05F;
	private static final float LANTERN_NEIGHBOUR_FRICTION = 0.3F;
	private static final float ENVIRONMENT_RESTITUTION = 0.08F;
	private static final float ENVIRONMENT_FRICTION = 0.22F;
	/**
	 * Wind tilt limit in degrees. It is applied when a target is set and again in beginXpbdStep.
	 * At 24 degrees the horizontal wind acceleration is gravity times tan(24°), about 0.445 of
	 * gravity.
	 */
	private static final float MAX_WIND_FORCE_TILT = 24.0F;
	/**
	 * Factor applied to the frame's X and Z velocity and subtracted from the frame acceleration
	 * fed to the solver. The Y velocity gets no drag term.
	 */
	private static final float MOVING_FRAME_AIR_DRAG = 0.038F;
	/**
	 * Squared frame speed above which the lantern counts as carried: 0.0004 is 0.02 squared.
	 */
	private static final double MOVING_FRAME_AWAKE_SPEED_SQ = 0.0004;
	/**
	 * Frame acceleration limit expressed as a tilt: tan(38°) ≈ 0.781 times gravity, about 0.0185
	 * with the default gravity. It is applied to the horizontal length and, separately, to the Y
	 * component.
	 */
	private static final float MAX_FRAME_FORCE_TILT = 38.0F;
	/**
	 * Fraction of the gap to a new acceleration estimate taken per frame sample. This makes
	 * updateMovingFrame an exponential smoothing.
	 */
	private static final float MOVING_FRAME_ACCELERATION_SMOOTHING = 0.38F;
	/**
	 * Unsquared motion thresholds. shouldCheckEnvironmentCollider squares the skip pair itself;
	 * the other paths use the precomputed squares below.
	 */
	private static final float COLLIDER_CHECK_SKIP_ANGLE = 0.35F;
	private static final float COLLIDER_CHECK_SKIP_SPEED = 0.07F;
	private static final float COLLIDER_CHECK_MEDIUM_ANGLE = 12.0F;
	private static final float COLLIDER_CHECK_MEDIUM_SPEED = 2.4F;
	private static final float IDLE_ANGLE_EPSILON = 0.0008F;
	private static final float IDLE_SPEED_EPSILON = 0.0015F;
	/**
	 * Squares of the thresholds above, compared against squared modal magnitudes so no square root
	 * is taken: 0.35² = 0.1225, 0.07² = 0.0049, 12² = 144, 2.4² = 5.76, 0.0008² = 6.4e-7 and
	 * 0.0015² = 2.25e-6.
	 */
	private static final float COLLIDER_CHECK_SKIP_ANGLE_SQ = 0.122499995F;
	private static final float COLLIDER_CHECK_SKIP_SPEED_SQ = 0.0049F;
	private static final float COLLIDER_CHECK_MEDIUM_ANGLE_SQ = 144.0F;
	private static final float COLLIDER_CHECK_MEDIUM_SPEED_SQ = 5.76F;
	private static final float IDLE_ANGLE_EPSILON_SQ = 6.3999994e-07F;
	private static final float IDLE_SPEED_EPSILON_SQ = 2.25e-06F;
	/**
	 * Subtracted from the upper bound before flooring when scanning blocks. A capsule ending
	 * exactly on a block boundary such as 3.0 therefore does not scan block 3, because
	 * floor(2.9999999) = 2.
	 */
	private static final float BOX_MAX_EPSILON = 1e-07F;
	/**
	 * Decay rates of the wind suppression and, below, of the hand-hit limiter. endXpbdStep uses
	 * the same 0.02 and 0.03 values, multiplied by the 0.2 substep length.
	 */
	private static final float WIND_SUPPRESSION_DECAY_PER_TICK = 0.02F;
	/**
	 * Suppression set by a hand hit or a server swing. An entity contact instead maps its strength
	 * onto the 0.3 to 0.72 range, while explosions and projectiles use the 0.72 maximum.
	 */
	private static final float WIND_SUPPRESSION_FROM_HAND_HIT = 0.98F;
	private static final float WIND_SUPPRESSION_FROM_COLLISION_MIN = 0.3F;
	private static final float WIND_SUPPRESSION_FROM_COLLISION_MAX = 0.72F;
	private static final float HAND_HIT_LIMITER_RELAX_DECAY_PER_TICK = 0.03F;
	/**
	 * Default per-tick decay of the hand-hit oscillation and the damping floors used while it is
	 * active. These values reach the solver through the tuning record.
	 */
	private static final float HAND_HIT_OSCILLATION_DECAY_PER_TICK = 0.0055F;
	private static final float HAND_HIT_DAMPING_MIN_SCALE = 0.3F;
	private static final float HAND_HIT_RELATIVE_DAMPING_MIN_SCALE = 0.28F;
	/**
	 * Ticks without a player contact after which the player-collision latch is released. While the
	 * latch is held, the lantern never sleeps and never takes the distance shortcuts.
	 */
	private static final int PLAYER_COLLISION_RELEASE_TICKS = 8;
	/**
	 * Squared camera distances of the level-of-detail bands: 12, 20, 30 and 46 blocks.
	 */
	private static final double PHYSICS_LOD_NEAR_DISTANCE_SQ = 144.0;
	private static final double PHYSICS_LOD_MID_DISTANCE_SQ = 400.0;
	private static final double PHYSICS_LOD_FAR_DISTANCE_SQ = 900.0;
	private static final double PHYSICS_LOD_CULL_DISTANCE_SQ = 2116.0;
	/**
	 * Ticks between entity-contact samples in each band. An active lantern always samples every
	 * tick.
	 */
	private static final int COLLISION_SAMPLE_INTERVAL_NEAR = 1;
	private static final int COLLISION_SAMPLE_INTERVAL_MID = 2;
	private static final int COLLISION_SAMPLE_INTERVAL_FAR = 3;
	private static final int COLLISION_SAMPLE_INTERVAL_CULL = 5;
	/**
	 * Default length in ticks of the wake window opened by each impulse. The value actually used
	 * comes from getPhysicsTuning().wakeTicks().
	 */
	private static final int PHYSICS_WAKE_TICKS = 140;
	private static final float PHYSICS_WAKE_ANGLE_THRESHOLD = 0.16F;
	private static final float PHYSICS_WAKE_SPEED_THRESHOLD = 0.045F;
	/**
	 * Squares of 0.16 and 0.045. Above these squared magnitudes, shouldKeepPhysicsAwake extends
	 * the wake window.
	 */
	private static final float PHYSICS_WAKE_ANGLE_THRESHOLD_SQ = 0.0256F;
	private static final float PHYSICS_WAKE_SPEED_THRESHOLD_SQ = 0.002025F;
	private static final float COLLISION_ACTIVE_ANGLE_THRESHOLD = 4.0F;
	private static final float COLLISION_ACTIVE_SPEED_THRESHOLD = 0.9F;
	/**
	 * Squares of 4 and 0.9. Above these, the collision sample interval drops to every tick
	 * regardless of distance.
	 */
	private static final float COLLISION_ACTIVE_ANGLE_THRESHOLD_SQ = 16.0F;
	private static final float COLLISION_ACTIVE_SPEED_THRESHOLD_SQ = 0.80999994F;
	/**
	 * Age limit in ticks passed when consuming stored projectile impacts.
	 */
	private static final int PROJECTILE_IMPACT_MAX_AGE_TICKS = 6;
	/**
	 * Fallback tuning built from the constants above and given to the cache as its default.
	 * getPhysicsTuning asks the cache for the tuning that matches the current config.
	 */
	private static final LanternPhysicsTuning DEFAULT_PHYSICS_TUNING = new LanternPhysicsTuning(
			BLOCK_HIT_IMPULSE, PENDULUM_GRAVITY, PENDULUM_DAMPING,
			CHAIN_VELOCITY_TO_RELATIVE_LAG, LANTERN_RELATIVE_DAMPING_MULTIPLIER,
			HAND_HIT_OSCILLATION_DECAY_PER_TICK, HAND_HIT_DAMPING_MIN_SCALE,
			HAND_HIT_RELATIVE_DAMPING_MIN_SCALE, PHYSICS_WAKE_TICKS);
	private static final LanternPhysicsTuningCache PHYSICS_TUNING_CACHE = new LanternPhysicsTuningCache(DEFAULT_PHYSICS_TUNING);
	/**
	 * Simulation distance used when no config is loaded. A configured value is clamped to 16..256
	 * instead.
	 */
	private static final double STATIC_LOD_BASE_DISTANCE = 64.0;

	private LanternCollisionPhysics() {
	}

	/**
	 * Per-frame entry point for one lantern. It gathers impulses first and only then integrates
	 * the solver for the substeps the clock grants. Far or idle lanterns return early, with their
	 * clock synchronized to renderTimeTicks instead of advanced. novitaImpulso records whether any
	 * impulse arrived during this call; it blocks the idle shortcuts and reopens the wake window
	 * at the end.
	 */
	static void updateFromEntityCollisions(Level world, BlockPos pos, State state, int chainCount, double renderTimeTicks, long worldTick) {
		float forceMultiplier = getPassiveImpactForceMultiplier();
		LanternPhysicsTuning tuning = getPhysicsTuning();
		// Topology must match chainCount before any solver coordinate is read below.
		// synchronizeFromSolver then copies the solver's angles into State, so the idle tests see
		// current values.
		state.solver.ensureTopology(chainCount);
		state.synchronizeFromSolver();
		// Capsules are published before any early return. A lantern that sleeps or is culled this
		// frame is therefore still visible to its neighbours.
		publishNeighbourCapsules(state, pos, chainCount);
		// The debug subject is told whether the lantern sits in a frame, meaning a live virtual
		// level or a transform.
		LanternPhysicsDebug.offerSubject(pos.asLong(), chainCount, state.frameVirtualWorld() != null || state.frameTransform != null);
		LanternPhysicsDebug.beginUpdate();
		boolean novitaImpulso = false;

		// Stored impacts are applied first. When one lands, the live projectile sweep below is
		// skipped for this tick.
		boolean storedProjectileImpact = applyStoredProjectileImpact(world, pos, state, chainCount, forceMultiplier, worldTick, tuning.wakeTicks());
		if (storedProjectileImpact) {
			novitaImpulso = true;
		}
		if (applyContraptionExplosionBursts(world, pos, state, chainCount, forceMultiplier, worldTick, tuning.wakeTicks())) {
			novitaImpulso = true;
		}
		// A pending server swing keeps the lantern out of every sleep and distance shortcut until
		// applyServerSwings takes it.
		boolean hasPendingServerSwing = state.body.serverAuthoredSwings() && LanternServerSwingQueue.hasPending(pos.asLong());
		double cameraDistanceSq = getCameraDistanceSq(state, pos);
		reportLevelOnce(world, state);
		// The distance shortcuts are allowed for a lantern carried by a frame, when no client
		// exists, or when the level is the client's own level. For any other level the lantern
		// always goes on to simulate.
		boolean computingLodAllowed = Double.isFinite(state.worldAnchorX)
				|| Minecraft.getInstance() == null
				|| world == Minecraft.getInstance().level;
		// Beyond the static simulation distance, with no new impulse, no pending swing and no
		// player latch, the lantern is put to rest if it still moves at all, and no substeps are
		// taken. clearMicroMotion does nothing for a lantern carried by a frame.
		if (computingLodAllowed && !novitaImpulso && !hasPendingServerSwing && cameraDistanceSq > getStaticLodDistanceSq() && !state.playerCollisionLatched) {
			if (getCombinedAngleMagnitudeSq(state) > IDLE_ANGLE_EPSILON_SQ || getCombinedVelocityMagnitudeSq(state) > IDLE_SPEED_EPSILON_SQ) {
				clearMicroMotion(state);
			}
			state.simulationClock.synchronize(renderTimeTicks);
			return;
		}
		// Second shortcut, past the 46-block cull band. It applies only when the lantern is
		// already idle, and then also skips stepping.
		if (computingLodAllowed && !novitaImpulso && !hasPendingServerSwing && cameraDistanceSq > PHYSICS_LOD_CULL_DISTANCE_SQ && !state.playerCollisionLatched && isSimulationIdle(state)) {
			clearMicroMotion(state);
			state.simulationClock.synchronize(renderTimeTicks);
			return;
		}
		// From here on the clock is advanced. substeps may be 0; impulses are then still gathered,
		// but integration is skipped further down.
		int substeps = state.simulationClock.advance(renderTimeTicks);
		// The lantern counts as asleep only if its wake window has closed, no player latch is
		// held, it is idle and no server swing is waiting.
		boolean sonnolenta = !isPhysicsForcedAwake(state, worldTick)
				&& !state.playerCollisionLatched
				&& isSimulationIdle(state)
				&& !hasPendingServerSwing;
		if (sonnolenta) {
			// Only an entity contact can wake a sleeping lantern. Without one, the lantern is put
			// to rest and its clock synchronized.
			if (tryWakeFromSleepingPlayerContact(world, pos, state, chainCount, forceMultiplier, worldTick, tuning.wakeTicks())) {
				novitaImpulso = true;
			} else {
				clearMicroMotion(state);
				state.simulationClock.synchronize(renderTimeTicks);
				return;
			}
		}

		if (!storedProjectileImpact) {
			// Projectiles are read from the client's level whenever one exists, falling back to
			// the lantern's own level.
			Level predictionWorld = Minecraft.getInstance() != null
					&& Minecraft.getInstance().level != null
					? Minecraft.getInstance().level : world;
			List<Entity> projectiles = projectilesThisTick(predictionWorld, worldTick);
			// The sweep is skipped when the snapshot has no live projectiles and nothing has
			// vanished.
			if (!projectiles.isEmpty() || !vanishedProjectiles.isEmpty()) {
				// Una sola scansione dei proiettili per lanterna e per tick.
				boolean primoDellaLanterna = state.lastProjectileSweepTick != worldTick;
				if (primoDellaLanterna) {
					state.lastProjectileSweepTick = worldTick;
					if (isProjectileDiagnosticsEnabled()) {
						if (diagnosticHeaderTick != worldTick) {
							diagnosticHeaderTick = worldTick;
							SwingingLanterns.LOGGER.info(
									"[SL-PROJ] t={} proiettili={} passThrough={}",
									worldTick, projectiles.size(),
									isPassThroughActive());
						}
					}
					// The probe reset reports false for a carried lantern that has neither a
					// virtual level nor a transform; then no sweep is done.
					if (resetProbeForProjectiles(state, chainCount, pos, forceMultiplier)) {
						if (applyProjectileSweeps(world, pos, state, chainCount,
								forceMultiplier, worldTick, tuning.wakeTicks(), projectiles)) {
							novitaImpulso = true;
						}
					}
				}
			}
		} else {
			// The shared projectile snapshot is still refreshed, so the projectile behind the
			// stored impact is not replayed as vanished on a later tick.
			Level predictionWorld = Minecraft.getInstance() != null
					&& Minecraft.getInstance().level != null
					? Minecraft.getInstance().level : world;
			projectilesThisTick(predictionWorld, worldTick);
			state.lastProjectileSweepTick = worldTick;
		}
		// Idle lanterns far from the camera sample contacts less often; see
		// getCollisionSampleIntervalTicks.
		int collisionSampleInterval = getCollisionSampleIntervalTicks(state, chainCount, cameraDistanceSq);
		// Long.MIN_VALUE means never sampled. It is treated as infinitely long ago, so the first
		// call samples. A negative gap, where the tick went backwards, counts as 0.
		long ticksSinceSample = state.lastCollisionSampleTick == Long.MIN_VALUE
				? Long.MAX_VALUE
				: Math.max(0L, worldTick - state.lastCollisionSampleTick);
		if (ticksSinceSample >= collisionSampleInterval) {
			// Ticks credited to the cooldown: one full interval on the first sample, otherwise the
			// real gap, with a minimum of 1.
			int elapsedTicks = state.lastCollisionSampleTick == Long.MIN_VALUE
					? collisionSampleInterval
					: (int) Math.max(1L, ticksSinceSample);
			state.lastCollisionSampleTick = worldTick;
			// The latch is released once more than 8 ticks have passed since the last player
			// contact. A contact at tick 100 is released at the first sample from tick 109 on.
			if (state.playerCollisionLatched && worldTick - state.lastPlayerCollisionTick > PLAYER_COLLISION_RELEASE_TICKS) {
				state.playerCollisionLatched = false;
			}
			if (state.collisionCooldownTicks > 0) {
				state.collisionCooldownTicks = Math.max(0, state.collisionCooldownTicks - elapsedTicks);
			}
			if (state.collisionCooldownTicks == 0) {
				// Contacts are sampled only after the cooldown has run out. The probe keeps the
				// per-impulse list used below, while the record only summarizes it.
				EntityCollisionImpulse collision = sampleEntityCollisionImpulse(world, pos, state, chainCount, forceMultiplier, null);
				// The hit sound plays only on the first player contact of a latch. Later contacts
				// just refresh lastPlayerCollisionTick.
				if (collision.fromPlayer()) {
					state.lastPlayerCollisionTick = worldTick;
					if (!state.playerCollisionLatched) {
						playLanternHitSound(state, world, pos);
						state.playerCollisionLatched = true;
					}
				}
				// Contact diagnostics are logged only while the debug overlay keybind option is
				// on.
				if (isProjectileDiagnosticsEnabled()) {
					double forza = Math.sqrt(collision.impulseX() * collision.impulseX()
							+ collision.impulseY() * collision.impulseY()
							+ collision.impulseZ() * collision.impulseZ());
					if (collision.hasImpulse()) {
						SwingingLanterns.LOGGER.info(
								"[SL-CONTATTO] t={} collider={} contatto={} segmento={}"
								+ " giocatore={} forza={}",
								worldTick,
								isPassThroughActive()
										? "MODELLO-OSCILLANTE" : "BLOCCO-VANILLA",
								collision.hasImpulse(), collision.segmentIndex(),
								collision.fromPlayer(), fmt(forza));
					}
				}
				if (collision.hasImpulse()) {
				}
				// A contact wakes physics and pushes the solver with every impulse the probe
				// collected. It also raises wind suppression according to contact strength and
				// starts the two-tick cooldown.
				if (collision.hasImpulse()) {
					novitaImpulso = true;
					wakePhysics(state, worldTick, tuning.wakeTicks());
					applyEntityCollisionImpulses(state, state.entityCollisionProbe);
					state.windSuppression = Math.max(state.windSuppression,
							getEntityCollisionWindSuppression(collision));
					state.collisionCooldownTicks = COLLISION_COOLDOWN_TICKS;
					noteLocalImpulse(state);
				}
			}
		}

		// Server swings are checked after contacts. applyServerSwings rejects a swing if a local
		// impulse landed within its window or a hit impulse already landed this tick.
		if (state.body.serverAuthoredSwings() && applyServerSwings(pos, state, chainCount, worldTick)) {
			novitaImpulso = true;
		}

		// No substep is due. Impulses handed to the solver above stay there, and nothing is
		// integrated during this call.
		if (substeps <= 0) {
			return;
		}
		// A lantern that received nothing new and is idle is put to rest without stepping.
		if (!novitaImpulso && isSimulationIdle(state)) {
			clearMicroMotion(state);
			return;
		}
		// Environment and neighbour contacts are not solved on every substep. The stride depends
		// on motion and on camera distance.
		int environmentStride = getEnvironmentConstraintStride(state, chainCount, substeps, cameraDistanceSq);
		// Fixed step length passed to the solver. It also scales the per-step decays in
		// endXpbdStep.
		float stepSeconds = 0.2F;
		// Neighbours near the lantern body are collected once per call, from positions before
		// stepping, and reused for every substep.
		collectNeighbours(state, pos, chainCount);

		for (int step = 0; step < substeps; step++) {
			// Angles are snapshotted before each step, so render interpolation runs between the
			// last two substeps.
			state.captureInterpolationSnapshot();
			beginXpbdStep(state, chainCount, stepSeconds, tuning);
			// Contacts run on the last substep and on every stride-th one. With 4 substeps and
			// stride 2 that means steps 0, 2 and 3; with stride 4, equal to substeps, only step 3.
			if (step == substeps - 1 || (environmentStride < substeps && step % environmentStride == 0)) {
				if (shouldCheckEnvironmentCollider(state, chainCount)) {
					applyEnvironmentColliderConstraints(world, pos, state, chainCount);
				}
				applyNeighbourConstraints(state, pos, chainCount);
			}
			endXpbdStep(state, stepSeconds, tuning);
			LanternPhysicsDebug.recordNodes(state.solver, chainCount, pos.asLong());
		}

		// While a hand-hit oscillation is active, nothing is snapped. Otherwise each axis whose
		// angle and velocity are both below 0.001 is set exactly to zero, separately for the chain
		// and the lantern.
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

		// The wake window is extended after an impulse, or while motion is above the wake
		// thresholds. wakePhysics only ever moves the deadline later.
		if (novitaImpulso || shouldKeepPhysicsAwake(state)) {
			wakePhysics(state, worldTick, tuning.wakeTicks());
		}
	}

	/**
	 * Tests a look ray against the chain-link and lantern capsules and, on a hit, applies a
	 * directional hit impulse at the struck point. It returns false when hits are disabled
	 * (multiplier 0), when a hit impulse already landed this tick, when any point fails to map
	 * into world space, or when nothing was hit.
	 */
	static boolean tryClaimLookRayHit(
			State state,
			BlockPos pos,
			int chainCount,
			double lookOriginX,
			double lookOriginY,
			double lookOriginZ,
			double lookDirX,
			double lookDirY,
			double lookDirZ,
			double lookDistance,
			int knockbackLevel,
			long worldTick
	) {
		if (state == null || pos == null || getHitForceMultiplier() <= 0.0F) {
			return false;
		}
		if (state.lastBlockHitImpulseTick == worldTick) {
			return false;
		}
		LanternXpbdSolver solver = state.solver;
		solver.ensureTopology(chainCount);
		double pivotX = state.body.pivotX(pos.getX());
		double pivotY = state.body.pivotY(pos.getY(), chainCount);
		double pivotZ = state.body.pivotZ(pos.getZ());
		// The shared scratch array holds one mapped point at a time. Each start point is therefore
		// copied out before the end point overwrites it.
		double[] scratch = WORLD_POINT_SCRATCH;
		int lanternSegment = solver.lanternSegmentIndex();
		// Keep the segment whose crossing is nearest to the ray origin.
		double best = Double.MAX_VALUE;
		int bestSegment = -1;
		double bestT = 0.5;
		// Segments run from the pivot down to the lantern segment. The lantern segment uses the
		// body radius; chain links use the chain radius.
		for (int segment = 0; segment <= lanternSegment; segment++) {
			if (!toWorldPoint(state,
					pivotX + solver.segmentStartX(segment),
					pivotY + solver.segmentStartY(segment),
					pivotZ + solver.segmentStartZ(segment), scratch)) {
				return false;
			}
			double capsuleStartX = scratch[0];
			double capsuleStartY = scratch[1];
			double capsuleStartZ = scratch[2];
			if (!toWorldPoint(state,
					pivotX + solver.segmentEndX(segment),
					pivotY + solver.segmentEndY(segment),
					pivotZ + solver.segmentEndZ(segment), scratch)) {
				return false;
			}
			double radius = segment == lanternSegment
					? lanternColliderRadius(state)
					: CHAIN_CAPSULE_RADIUS;
			double[] hit = LanternCollisionMath.rayCapsule(
					lookOriginX, lookOriginY, lookOriginZ, lookDirX, lookDirY, lookDirZ,
					lookDistance, capsuleStartX, capsuleStartY, capsuleStartZ,
					scratch[0], scratch[1], scratch[2], radius);
			if (hit != null && hit[0] < best) {
				best = hit[0];
				bestSegment = segment;
				bestT = hit[1];
			}
		}
		if (bestSegment < 0) {
			return false;
		}
		// The world-space look direction is turned into the frame's local space, and is left
		// unchanged when there is no frame. A failed mapping cancels the hit.
		double[] local = frameWorldDirectionToLocal(state, lookDirX, lookDirY, lookDirZ);
		if (local == null) {
			return false;
		}
		boolean palla = bestSegment == lanternSegment;
		// Solver segment index and link index run in opposite orders, so both the index and the
		// position are reversed. With 3 links, segment 0 is link 2 and t = 0.3 becomes 0.7. A
		// lantern hit uses link -1 at its middle, 0.5.
		int hitLink = palla ? -1 : chainCount - 1 - bestSegment;
		float hitT = palla ? 0.5F : (float) (1.0 - bestT);
		applyDirectionalHitImpulse(state, chainCount,
				local[0], local[1], local[2], hitLink, hitT, knockbackLevel, worldTick);
		return true;
	}

	/**
	 * Applies a hand hit queued for this lantern's position. The pending hit is taken from
	 * LanternHandHitQueue, mapped to a chain link or the lantern body by the struck block's Y, and
	 * pushed along the line from the hitter's eye to the hit point.
	 */
	static void applyBlockHitImpulse(State state, BlockPos pos, int chainCount, int previousCrumble, int crumbleStage, long worldTick) {
		if (getHitForceMultiplier() <= 0.0F) {
			return;
		}
		// Shares the one-hit-per-tick guard with the other hit paths. The same guard is checked
		// again inside applyDirectionalHitImpulse.
		if (state.lastBlockHitImpulseTick == worldTick) {
			return;
		}
		long now = Util.getMillis();
		LanternHandHitQueue.PendingHandHit hit = LanternHandHitQueue.take(
				pos.getX(), pos.getY(), pos.getZ(), chainCount, now);
		if (hit == null) {
			return;
		}
		// Con gli swing decisi dal server, un colpo locale subito dopo uno
		// swing gia' ricevuto lo raddoppierebbe.
		if (state.body.serverAuthoredSwings()
				&& LanternServerSwingQueue.isRecent(state.lastServerSwingMs, now, 250L)) {
			return;
		}
		// Integer.MIN_VALUE from the mapping drops the hit. Any other negative link hits the
		// lantern body at its middle.
		int hitLink = LanternAssemblyMapping.linkForTargetBlockY(
				pos.getY(), chainCount, hit.posY());
		if (hitLink == Integer.MIN_VALUE) {
			return;
		}
		float hitT = hitLink < 0
				? 0.5F
				: (float) LanternAssemblyMapping.linkOffsetFromHitY(hit.posY(), hit.hitY());
		// The direction runs from the source's eye to the hit point, so a hit from above pushes
		// partly downward. Its length does not matter because the direction is normalized.
		applyDirectionalHitImpulse(state, chainCount,
				hit.hitX() - hit.sourceX(),
				hit.hitY() - hit.sourceEyeY(),
				hit.hitZ() - hit.sourceZ(),
				hitLink, hitT, hit.knockbackLevel(), worldTick);
	}

	/**
	 * Hit without knockback; forwards with knockback level 0.
	 */
	static void applyDirectionalHitImpulse(
			State state,
			int chainCount,
			double shotDirX,
			double shotDirY,
			double shotDirZ,
			int hitLink,
			float hitT,
			long worldTick
	) {
		applyDirectionalHitImpulse(state, chainCount,
				shotDirX, shotDirY, shotDirZ, hitLink, hitT, 0, worldTick);
	}

	/**
	 * Pushes one segment, or the lantern, along a normalized direction with the hit impulse. It
	 * then marks the lantern as freshly hit: it sets the relax and oscillation flags and strong
	 * wind suppression, opens a wake window and stamps the hit tick.
	 */
	static void applyDirectionalHitImpulse(
			State state,
			int chainCount,
			double shotDirX,
			double shotDirY,
			double shotDirZ,
			int hitLink,
			float hitT,
			int knockbackLevel,
			long worldTick
	) {
		float forceMultiplier = getHitForceMultiplier();
		if (state == null || forceMultiplier <= 0.0F) {
			return;
		}
		// Un solo impulso da colpo per tick, da qualunque fonte arrivi.
		if (state.lastBlockHitImpulseTick == worldTick) {
			return;
		}
		double nx = shotDirX;
		double ny = shotDirY;
		double nz = shotDirZ;
		double directionLength = Math.sqrt(nx * nx + ny * ny + nz * nz);
		// A zero, tiny or non-finite direction produces no hit at all.
		if (!Double.isFinite(directionLength) || directionLength < 1.0e-6) {
			return;
		}
		nx /= directionLength;
		ny /= directionLength;
		nz /= directionLength;
		LanternPhysicsTuning tuning = getPhysicsTuning();
		state.solver.ensureTopology(chainCount);
		// Worked value with the default tuning and multiplier 1: toRadians(3.55) ≈ 0.0620, times
		// 0.62 ≈ 0.0384, then scaled by the knockback factor for the given level.
		double impulse = Math.toRadians(tuning.blockHitImpulse())
				* 0.62
				* forceMultiplier
				* LanternHitForce.knockbackScale(knockbackLevel, getKnockbackScalePerLevel());
		// A non-negative link on a lantern with chain goes to its solver segment, at the position
		// mapped from hitT. Otherwise the impulse goes to the lantern node.
		if (hitLink >= 0 && chainCount > 0) {
			int segment = LanternAssemblyMapping.solverSegmentForLink(chainCount, hitLink);
			if (segment >= 0) {
				double u = LanternAssemblyMapping.solverTForLinkOffset(hitT);
				state.solver.applyImpulseToSegment(segment, u,
						nx * impulse, ny * impulse, nz * impulse);
			}
		} else {
			state.solver.applyImpulseToLantern(nx * impulse, ny * impulse, nz * impulse);
		}
		// Longer chains get a weaker limiter relax; see getHandHitRelaxIntensity.
		state.handHitLimiterRelax = getHandHitRelaxIntensity(chainCount);
		state.handHitOscillation = 1.0F;
		state.windSuppression = Math.max(state.windSuppression, WIND_SUPPRESSION_FROM_HAND_HIT);
		wakePhysics(state, worldTick, tuning.wakeTicks());
		// The one-hit-per-tick checks read this stamp.
		state.lastBlockHitImpulseTick = worldTick;
		noteLocalImpulse(state);
	}

	/**
	 * Applies at most one server-authored swing for this position. The impulse is horizontal only
	 * and is scaled by the swing kind's fraction and the passive force multiplier.
	 * lastServerSwingMs lets applyBlockHitImpulse drop a local hit that arrives within 250 ms
	 * after the swing.
	 */
	private static boolean applyServerSwings(BlockPos pos, State state, int chainCount, long worldTick) {
		long now = Util.getMillis();
		LanternServerSwingQueue.Swing swing = LanternServerSwingQueue.take(pos.asLong(), now);
		if (swing == null) {
			return false;
		}
		// Un impulso locale appena applicato e' gia' questo stesso swing:
		// applicarlo di nuovo raddoppierebbe la spinta.
		if (LanternServerSwingQueue.isRecent(state.lastLocalImpulseMs, now, 500L)) {
			return false;
		}
		// Al piu' un impulso da colpo per tick.
		if (state.lastBlockHitImpulseTick == worldTick) {
			return false;
		}
		LanternPhysicsTuning tuning = getPhysicsTuning();
		// Uses the same base as a hand hit, about 0.0384 at default tuning and multiplier 1, times
		// the kind's fraction.
		double impulse = Math.toRadians(tuning.blockHitImpulse())
				* 0.62
				* getPassiveImpactForceMultiplier()
				* swing.kind().impulseFraction();
		state.solver.ensureTopology(chainCount);
		state.solver.applyImpulseToLantern(
				swing.towardX() * impulse, 0.0, swing.towardZ() * impulse);
		// A LEAN swing pushes the lantern without the hand-hit relax and
		// oscillation.
		if (swing.kind() != LanternServerSwingQueue.Kind.LEAN) {
			state.handHitLimiterRelax = getHandHitRelaxIntensity(chainCount);
			state.handHitOscillation = 1.0F;
		}
		// Wind suppression is raised for every kind of swing, LEAN included.
		state.windSuppression = Math.max(
				state.windSuppression, WIND_SUPPRESSION_FROM_HAND_HIT);
		wakePhysics(state, worldTick, tuning.wakeTicks());
		state.lastBlockHitImpulseTick = worldTick;
		state.lastServerSwingMs = now;
		return true;
	}

	// Registra l'ultimo impulso applicato localmente: uno swing del server
	// che arriva subito dopo viene ignorato.
	private static void noteLocalImpulse(State state) {
		state.lastLocalImpulseMs = Util.getMillis();
	}

	/**
	 * Resets one lantern's state; a null state is ignored.
	 */
	static void reset(State state) {
		if (state == null) {
			return;
		}
		state.resetPhysics();
	}

	/**
	 * Swaps the body profile only when it differs. The probe is given the solver's suspension
	 * length after the solver has taken the new one, so the two agree.
	 */
	static void setBody(State state, LanternBodyProfile body) {
		if (state == null || body == null || body.equals(state.body)) {
			return;
		}
		state.body = body;
		state.solver.setLanternSuspensionLength(body.suspensionLength());
		state.entityCollisionProbe.setLanternBody(state.solver.lanternSuspensionLength(),
				body.capsuleHalfLength(), body.capsuleRadius());
	}

	private static float lanternColliderRadius(State state) {
		return (float) state.body.capsuleRadius();
	}

	private static float lanternCapsuleHalfLength(State state) {
		return (float) state.body.capsuleHalfLength();
	}

	/**
	 * Wind tilt targets are clamped to ±24 degrees here, and again when they are read.
	 */
	static void setWindTarget(State state, float targetTiltX, float targetTiltZ) {
		if (state == null) {
			return;
		}
		state.windTargetTiltX = Mth.clamp(targetTiltX, -MAX_WIND_FORCE_TILT, MAX_WIND_FORCE_TILT);
		state.windTargetTiltZ = Mth.clamp(targetTiltZ, -MAX_WIND_FORCE_TILT, MAX_WIND_FORCE_TILT);
	}

	/**
	 * Frame samples arrive in render time. The velocity goes through updateMovingFrame first,
	 * which needs the previous frame velocity still stored in State. The finite anchor written
	 * afterwards switches contacts and explosions to their frame paths and stops clearMicroMotion
	 * from resetting the lantern.
	 */
	static void setMovingFrame(
			State state,
			double renderTimeTicks,
			double anchorX,
			double anchorY,
			double anchorZ,
			double frameVelocityX,
			double frameVelocityY,
			double frameVelocityZ,
			double gravityDirectionX,
			double gravityDirectionY,
			double gravityDirectionZ
	) {
		if (state == null) {
			return;
		}
		updateMovingFrame(state, renderTimeTicks, frameVelocityX, frameVelocityY, frameVelocityZ);
		state.gravityDirectionX = gravityDirectionX;
		state.gravityDirectionY = gravityDirectionY;
		state.gravityDirectionZ = gravityDirectionZ;
		state.worldAnchorX = anchorX;
		state.worldAnchorY = anchorY;
		state.worldAnchorZ = anchorZ;
	}

	/**
	 * Returns the lantern to block-anchored behaviour: world-down gravity, no frame motion, NaN
	 * anchor and NaN lastFrameSampleTime, and no levels, transform or frame entity.
	 */
	static void clearMovingFrame(State state) {
		if (state == null) {
			return;
		}
		state.gravityDirectionX = 0.0;
		state.gravityDirectionY = -1.0;
		state.gravityDirectionZ = 0.0;
		state.frameVelocityX = 0.0;
		state.frameVelocityY = 0.0;
		state.frameVelocityZ = 0.0;
		state.frameAccelerationX = 0.0;
		state.frameAccelerationY = 0.0;
		state.frameAccelerationZ = 0.0;
		state.frameSpinX = 0.0;
		state.frameSpinY = 0.0;
		state.frameSpinZ = 0.0;
		state.lastFrameSampleTime = Double.NaN;
		state.worldAnchorX = Double.NaN;
		state.worldAnchorY = Double.NaN;
		state.worldAnchorZ = Double.NaN;
		state.setFrameLevels(null, null);
		state.frameTransform = null;
		state.frameEntityId = -1;
	}

	/**
	 * A non-finite component zeros all three spin components, not just the bad one.
	 */
	static void setMovingFrameSpin(State state, double wx, double wy, double wz) {
		if (state == null) {
			return;
		}
		boolean finite = Double.isFinite(wx) && Double.isFinite(wy) && Double.isFinite(wz);
		state.frameSpinX = finite ? wx : 0.0;
		state.frameSpinY = finite ? wy : 0.0;
		state.frameSpinZ = finite ? wz : 0.0;
	}

	static void setMovingFrameTransform(State state, LanternFrameTransform transform) {
		if (state == null) {
			return;
		}
		state.frameTransform = transform;
	}

	/**
	 * Maps a frame-local point to world space through the virtual level while it is alive,
	 * otherwise through the transform. It returns null when neither exists or when the mapping
	 * fails.
	 */
	private static double[] frameLocalPointToWorld(State state, double x, double y, double z) {
		Level virtualWorld = state.frameVirtualWorld();
		if (virtualWorld != null) {
			Vec3 world = CreateCompatClientHelper.localPointToWorld(
					virtualWorld, x, y, z, state.framePartialTick);
			return world == null ? null : new double[] { world.x, world.y, world.z };
		}
		return state.frameTransform == null ? null : state.frameTransform.localPointToWorld(x, y, z);
	}

	/**
	 * Works like the point mapping, except that without any frame the direction is returned
	 * unchanged rather than null.
	 */
	private static double[] frameLocalDirectionToWorld(State state, double x, double y, double z) {
		Level virtualWorld = state.frameVirtualWorld();
		if (virtualWorld != null) {
			Vec3 world = CreateCompatClientHelper.localDirectionToWorld(
					virtualWorld, new Vec3(x, y, z), state.framePartialTick);
			return world == null ? null : new double[] { world.x, world.y, world.z };
		}
		if (state.frameTransform != null) {
			return state.frameTransform.localDirectionToWorld(x, y, z);
		}
		return new double[] { x, y, z };
	}

	/**
	 * Inverse direction mapping, which is also the identity without a frame. Callers drop the
	 * impulse or contact when it returns null.
	 */
	private static double[] frameWorldDirectionToLocal(State state, double x, double y, double z) {
		Level virtualWorld = state.frameVirtualWorld();
		if (virtualWorld != null) {
			Vec3 local = CreateCompatClientHelper.worldDirectionToLocal(
					virtualWorld, new Vec3(x, y, z), state.framePartialTick);
			return local == null ? null : new double[] { local.x, local.y, local.z };
		}
		if (state.frameTransform != null) {
			return state.frameTransform.worldDirectionToLocal(x, y, z);
		}
		return new double[] { x, y, z };
	}

	/**
	 * Levels are kept through weak references in State. partialTick is the value at which every
	 * virtual-level mapping is evaluated.
	 */
	static void setMovingFrameContext(
			State state,
			Level virtualWorld,
			Level realWorld,
			int contraptionEntityId,
			float partialTick
	) {
		if (state == null) {
			return;
		}
		state.setFrameLevels(virtualWorld, realWorld);
		state.frameEntityId = contraptionEntityId;
		state.framePartialTick = partialTick;
	}

	/**
	 * Estimates frame acceleration from two velocity samples and smooths it. One tick after a
	 * sample, a velocity rise of 0.1 gives a target of 0.1, and an acceleration of 0 moves to
	 * 0.038. Samples closer than 0.0001 tick are ignored. A first sample (NaN time) or a gap over
	 * 5 ticks resets the acceleration to 0.
	 */
	private static void updateMovingFrame(State state, double renderTimeTicks, double velocityX, double velocityY, double velocityZ) {
		double elapsedTicks = renderTimeTicks - state.lastFrameSampleTime;
		if (Double.isFinite(elapsedTicks) && elapsedTicks >= 0.0 && elapsedTicks <= 0.0001) {
			return;
		}
		if (Double.isFinite(elapsedTicks) && elapsedTicks <= 5.0) {
			double targetAx = (velocityX - state.frameVelocityX) / elapsedTicks;
			double targetAy = (velocityY - state.frameVelocityY) / elapsedTicks;
			double targetAz = (velocityZ - state.frameVelocityZ) / elapsedTicks;
			state.frameAccelerationX += (targetAx - state.frameAccelerationX) * MOVING_FRAME_ACCELERATION_SMOOTHING;
			state.frameAccelerationY += (targetAy - state.frameAccelerationY) * MOVING_FRAME_ACCELERATION_SMOOTHING;
			state.frameAccelerationZ += (targetAz - state.frameAccelerationZ) * MOVING_FRAME_ACCELERATION_SMOOTHING;
		} else {
			state.frameAccelerationX = 0.0;
			state.frameAccelerationY = 0.0;
			state.frameAccelerationZ = 0.0;
		}
		state.frameVelocityX = velocityX;
		state.frameVelocityY = velocityY;
		state.frameVelocityZ = velocityZ;
		state.lastFrameSampleTime = renderTimeTicks;
	}

	/**
	 * Applies explosion bursts to a lantern carried by a frame; lanterns without a finite anchor
	 * return false. The stored sequence moves to the newest burst returned, whether or not any
	 * burst reaches the lantern.
	 */
	private static boolean applyContraptionExplosionBursts(Level world, BlockPos pos, State state, int chainCount, float forceMultiplier, long worldTick, int wakeTicks) {
		if (!Double.isFinite(state.worldAnchorX)) {
			return false;
		}
		List<LanternExplosionBurstQueue.Burst> bursts = LanternExplosionBurstQueue.since(state.lastExplosionBurstSequence, worldTick);
		if (bursts.isEmpty()) {
			return false;
		}
		state.lastExplosionBurstSequence = bursts.get(bursts.size() - 1).sequence();
		state.solver.ensureTopology(chainCount);
		double bodyX = state.worldAnchorX;
		// Fallback body position below the anchor, used when the lantern node cannot be mapped to
		// world space.
		double bodyY = state.worldAnchorY - chainCount - 0.5;
		double bodyZ = state.worldAnchorZ;
		int centerNode = state.solver.lanternNodeIndex();
		double[] worldCentre = frameLocalPointToWorld(state,
				state.body.pivotX(pos.getX()) + state.solver.nodeX(centerNode),
				state.body.pivotY(pos.getY(), chainCount) + state.solver.nodeY(centerNode),
				state.body.pivotZ(pos.getZ()) + state.solver.nodeZ(centerNode));
		if (worldCentre != null) {
			bodyX = worldCentre[0];
			bodyY = worldCentre[1];
			bodyZ = worldCentre[2];
		}
		boolean applied = false;
		for (LanternExplosionBurstQueue.Burst burst : bursts) {
			double deltaX = bodyX - burst.x();
			double deltaY = bodyY - burst.y();
			double deltaZ = bodyZ - burst.z();
			double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
			double liveSpeed = LanternExplosionBurstQueue.speedAt(distance, burst.radius(), burst.speed());
			if (liveSpeed <= 0.0) {
				continue;
			}
			// A burst within 1e-4 of the body's centre pushes along +X.
			double dirX = 1.0;
			double dirY = 0.0;
			double dirZ = 0.0;
			if (distance > 1.0e-4) {
				double inv = 1.0 / distance;
				dirX = deltaX * inv;
				dirY = deltaY * inv;
				dirZ = deltaZ * inv;
			}
			// Scales each burst by the queue's impact gain, caps the world-space impulse at 0.32
			// and turns it into frame-local space before the solver receives it.
			double gain = LanternExplosionBurstQueue.impactImpulseScale(liveSpeed, forceMultiplier);
			double impulseX = dirX * liveSpeed * gain;
			double impulseY = dirY * liveSpeed * gain;
			double impulseZ = dirZ * liveSpeed * gain;
			double impulseLength = Math.sqrt(impulseX * impulseX + impulseY * impulseY + impulseZ * impulseZ);
			if (impulseLength > PROJECTILE_SWEEP_MAX_IMPULSE) {
				double clamp = PROJECTILE_SWEEP_MAX_IMPULSE / impulseLength;
				impulseX *= clamp;
				impulseY *= clamp;
				impulseZ *= clamp;
			}
			double[] projectedImpulse = frameWorldDirectionToLocal(state, impulseX, impulseY, impulseZ);
			if (projectedImpulse == null) {
				continue;
			}
			impulseX = projectedImpulse[0];
			impulseY = projectedImpulse[1];
			impulseZ = projectedImpulse[2];
			state.solver.applyImpulseToLantern(impulseX, impulseY, impulseZ);
			applied = true;
		}
		// If no burst reached the lantern, nothing else changes. Otherwise the angles are
		// resynchronized, suppression goes to its maximum, the cooldown becomes at least two
		// ticks, the hit sound plays and the wake window opens.
		if (!applied) {
			return false;
		}
		state.synchronizeFromSolver();
		state.windSuppression = Math.max(state.windSuppression, WIND_SUPPRESSION_FROM_COLLISION_MAX);
		state.collisionCooldownTicks = Math.max(state.collisionCooldownTicks, COLLISION_COOLDOWN_TICKS);
		playLanternHitSound(state, world, pos);
		wakePhysics(state, worldTick, wakeTicks);
		return true;
	}

	/**
	 * Consumes projectile impacts recorded for this position. Each impact pushes the hit link or
	 * the lantern with its velocity times the impact scale, capped at 0.32. A chain impact whose
	 * link maps to no solver segment is dropped.
	 */
	private static boolean applyStoredProjectileImpact(Level world, BlockPos pos, State state, int chainCount, float forceMultiplier, long worldTick, int wakeTicks) {
		List<ProjectileImpactTracker.Impact> impacts = ProjectileImpactTracker.consumeImpacts(world, pos, worldTick, PROJECTILE_IMPACT_MAX_AGE_TICKS);
		if (impacts.isEmpty()) {
			return false;
		}
		state.solver.ensureTopology(chainCount);
		boolean applied = false;
		for (ProjectileImpactTracker.Impact impact : impacts) {
			double speed = impact.speed();
			if (!Double.isFinite(speed) || speed < 1.0e-4) {
				continue;
			}
			double gain = LanternExplosionBurstQueue.impactImpulseScale(speed, forceMultiplier);
			double impulseX = impact.velocityX() * gain;
			double impulseY = impact.velocityY() * gain;
			double impulseZ = impact.velocityZ() * gain;
			double impulseLength = Math.sqrt(impulseX * impulseX + impulseY * impulseY + impulseZ * impulseZ);
			if (impulseLength > PROJECTILE_SWEEP_MAX_IMPULSE) {
				double clamp = PROJECTILE_SWEEP_MAX_IMPULSE / impulseLength;
				impulseX *= clamp;
				impulseY *= clamp;
				impulseZ *= clamp;
			}
			if (impact.hitChain() && chainCount > 0) {
				int segment = LanternAssemblyMapping.solverSegmentForLink(chainCount, impact.linkIndex());
				if (segment >= 0) {
					// The position along the link comes from the impact's Y relative to the struck
					// block, and is then converted to the solver's segment parameter.
					double hitT = LanternAssemblyMapping.linkOffsetFromHitY(
							pos.getY() + impact.targetOffsetY(), impact.hitY());
					double u = LanternAssemblyMapping.solverTForLinkOffset(hitT);
					state.solver.applyImpulseToSegment(segment, u, impulseX, impulseY, impulseZ);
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
		// Counts as a contact sample, so the next entity-contact sample waits a full interval.
		state.lastCollisionSampleTick = worldTick;
		playLanternHitSound(state, world, pos);
		wakePhysics(state, worldTick, wakeTicks);
		noteLocalImpulse(state);
		return true;
	}

	/**
	 * The only path that wakes a sleeping lantern. An entity contact pushes it, starts the
	 * cooldown and marks the sample tick, and a contact from the local player also starts the
	 * latch with the hit sound.
	 */
	private static boolean tryWakeFromSleepingPlayerContact(Level world, BlockPos pos, State state, int chainCount, float forceMultiplier, long worldTick, int wakeTicks) {
		EntityCollisionImpulse collision = sampleEntityCollisionImpulse(world, pos, state, chainCount, forceMultiplier);
		if (!collision.hasImpulse()) {
			return false;
		}

		applyEntityCollisionImpulses(state, state.entityCollisionProbe);
		state.windSuppression = Math.max(state.windSuppression, getEntityCollisionWindSuppression(collision));
		state.collisionCooldownTicks = COLLISION_COOLDOWN_TICKS;
		state.lastCollisionSampleTick = worldTick;
		if (collision.fromPlayer()) {
			state.lastPlayerCollisionTick = worldTick;
			if (!state.playerCollisionLatched) {
				playLanternHitSound(state, world, pos);
				state.playerCollisionLatched = true;
			}
		}
		wakePhysics(state, worldTick, wakeTicks);
		noteLocalImpulse(state);

		return true;
	}

	/**
	 * Returns the projectiles near the camera for this tick. The level is queried once per tick
	 * and level, and the list is shared among all lanterns. A level change clears the vanish
	 * tracking, LanternHandHitQueue and LanternRemoteSwingCooldown before the new query.
	 */
	private static List<Entity> projectilesThisTick(Level world, long worldTick) {
		if (projectileCacheTick == worldTick && projectileCacheLevel == world) {
			return projectileCache;
		}
		if (projectileCacheLevel != world) {
			LAST_SEEN_PROJECTILES.clear();
			CREDITED_PROJECTILES.clear();
			vanishedProjectiles = List.of();
			// Cambio di mondo: scarta i colpi e i cooldown ancora in sospeso.
			LanternHandHitQueue.clear();
			LanternRemoteSwingCooldown.clear();
		}
		projectileCacheTick = worldTick;
		projectileCacheLevel = world;
		Minecraft minecraft = Minecraft.getInstance();
		// The camera entity is preferred, then the player. With neither, the snapshot is empty and
		// vanish tracking is not updated.
		Entity camera = minecraft == null
				? null
				: minecraft.getCameraEntity() != null
						? minecraft.getCameraEntity() : minecraft.player;
		if (camera == null) {
			projectileCache = List.of();
			return projectileCache;
		}
		// Query half-size is the static simulation distance plus 4 blocks, e.g. sqrt(4096) + 4 =
		// 68.
		double range = Math.sqrt(getStaticLodDistanceSq()) + PROJECTILE_SWEEP_PADDING;
		AABB projectileArea = camera.getBoundingBox().inflate(range);
		// Only live projectiles that are not removed enter the snapshot.
		projectileCache = world.getEntities(null, projectileArea,
				entity -> entity instanceof Projectile
						&& entity.isAlive() && !entity.isRemoved());
		trackVanishedProjectiles();
		return projectileCache;
	}

	/**
	 * Sweeps projectiles against the probe's colliders. Projectiles that vanished since the last
	 * snapshot are extrapolated forward first; live ones are then swept along their last tick of
	 * motion. Each hit pushes the struck segment or the lantern, and live hits are credited so
	 * their vanishing is not applied again.
	 */
	private static boolean applyProjectileSweeps(Level world, BlockPos pos, State state, int chainCount, float forceMultiplier, long worldTick, int wakeTicks, List<Entity> cached) {
		LanternEntityCollisionProbe probe = state.entityCollisionProbe;
		boolean impact = false;
		for (double[] entry : vanishedProjectiles) {
			// Entry layout is [x, y, z, vx, vy, vz, radius, id], as filled by
			// trackVanishedProjectiles.
			int id = (int) entry[7];
			if (CREDITED_PROJECTILES.contains(id)) {
				continue;
			}
			double speed = Math.sqrt(entry[3] * entry[3] + entry[4] * entry[4] + entry[5] * entry[5]);
			if (!Double.isFinite(speed) || speed < 1.0e-4) {
				continue;
			}
			if (isProjectileDiagnosticsEnabled()) {
				SwingingLanterns.LOGGER.info(
						"[SL-SPARITO] t={} un proiettile e sparito a ({}, {}, {})"
						+ " con slancio {}",
						worldTick, fmt(entry[0]), fmt(entry[1]), fmt(entry[2]), fmt(speed));
			}
			// Extrapolation time is the shorter of 3 ticks and 1.5 blocks of travel. Speed 0.25
			// gives 3 ticks, or 0.75 blocks; speed 3.0 gives 0.5 ticks, or 1.5 blocks.
			double ahead = Math.min(3.0, VANISH_LOOKAHEAD_MAX_BLOCKS / speed);
			if (!probe.sweepProjectile(entry[0], entry[1], entry[2],
					entry[0] + entry[3] * ahead, entry[1] + entry[4] * ahead,
					entry[2] + entry[5] * ahead, entry[6])) {
				continue;
			}
			if (isProjectileDiagnosticsEnabled()) {
				SwingingLanterns.LOGGER.info(
						"[SL-SPARITO] t={} un proiettile e sparito addosso alla"
						+ " lanterna, segmento={}",
						worldTick, probe.sweptSegmentIndex());
			}
			applyProjectileImpulse(state, probe, entry[3], entry[4], entry[5], speed, forceMultiplier);
			impact = true;
		}
		for (Entity entity : cached) {
			if (!(entity instanceof Projectile)) {
				continue;
			}
			// The sweep segment runs from the previous-tick position (xOld) to the current one. A
			// projectile that did not move is skipped.
			double segmentX = entity.getX() - entity.xOld;
			double segmentY = entity.getY() - entity.yOld;
			double segmentZ = entity.getZ() - entity.zOld;
			double segmentLength = Math.sqrt(segmentX * segmentX + segmentY * segmentY + segmentZ * segmentZ);
			if (!Double.isFinite(segmentLength) || segmentLength < 1.0e-4) {
				continue;
			}
			Vec3 motion = entity.getDeltaMovement();
			double speed = motion.length();
			if (!Double.isFinite(speed) || speed < 1.0e-4) {
				continue;
			}
			// Half the bounding-box width, at least 0.02, serves as the projectile's sweep radius.
			double bodyRadius = Math.max(0.02, entity.getBbWidth() * 0.5);
			boolean hit = probe.sweepProjectile(
					entity.getX() - segmentX, entity.getY() - segmentY, entity.getZ() - segmentZ,
					entity.getX(), entity.getY(), entity.getZ(), bodyRadius);
			if (isProjectileDiagnosticsEnabled()) {
				double palX = state.body.pivotX(pos.getX())
						+ state.solver.nodeX(state.solver.lanternNodeIndex());
				double palY = state.body.pivotY(pos.getY(), chainCount)
						+ state.solver.nodeY(state.solver.lanternNodeIndex());
				double palZ = state.body.pivotZ(pos.getZ())
						+ state.solver.nodeZ(state.solver.lanternNodeIndex());
				double dx = entity.getX() - palX;
				double dy = entity.getY() - palY;
				double dz = entity.getZ() - palZ;
				double distanza = Math.sqrt(dx * dx + dy * dy + dz * dz);
				if (hit || distanza < DIAGNOSTIC_NEAR_DISTANCE) {
					SwingingLanterns.LOGGER.info(
							"[SL-PROJ]   {} r={} COLPITO={} segmento={} distanza={}"
							+ " lanterna({}, {}, {})",
							entity.getType(), bodyRadius, hit, probe.sweptSegmentIndex(),
							fmt(distanza), fmt(palX), fmt(palY), fmt(palZ));
				}
			}
			if (!hit) {
				continue;
			}
			// The impulse uses the projectile's delta movement, not the position delta swept
			// above.
			applyProjectileImpulse(state, probe, motion.x, motion.y, motion.z, speed, forceMultiplier);
			CREDITED_PROJECTILES.add(entity.getId());
			impact = true;
		}
		// Any hit resynchronizes the angles, maximizes wind suppression, keeps at least two
		// cooldown ticks, plays the hit sound and opens the wake window.
		if (!impact) {
			return false;
		}
		state.synchronizeFromSolver();
		state.windSuppression = Math.max(state.windSuppression, WIND_SUPPRESSION_FROM_COLLISION_MAX);
		state.collisionCooldownTicks = Math.max(state.collisionCooldownTicks, COLLISION_COOLDOWN_TICKS);
		playLanternHitSound(state, world, pos);
		wakePhysics(state, worldTick, wakeTicks);
		noteLocalImpulse(state);
		return true;
	}

	/**
	 * Samples contacts without a prefetched entity list.
	 */
	private static EntityCollisionImpulse sampleEntityCollisionImpulse(Level world, BlockPos pos, State state, int chainCount, float forceMultiplier) {
		return sampleEntityCollisionImpulse(world, pos, state, chainCount, forceMultiplier, null);
	}

	/**
	 * Finds entity contacts against the lantern's colliders and returns their summed effect as a
	 * record; the probe keeps the individual impulses. A carried lantern takes the frame path.
	 * Projectiles and contraption entities are excluded from the query.
	 */
	private static EntityCollisionImpulse sampleEntityCollisionImpulse(Level world, BlockPos pos, State state, int chainCount, float forceMultiplier, List<Entity> preFetchedEntities) {
		if (Double.isFinite(state.worldAnchorX)) {
			return sampleTransformedEntityCollisionImpulse(state, pos, chainCount, forceMultiplier);
		}
		LanternEntityCollisionProbe probe = state.entityCollisionProbe;
		boolean sawPlayerContact = false;
		resetProbeForContacts(state, chainCount, pos, forceMultiplier);
		// Broad box around all colliders, computed by the probe during its reset. It serves both
		// as the query area and as the overlap test.
		AABB bounds = new AABB(
				probe.broadMinX(), probe.broadMinY(), probe.broadMinZ(),
				probe.broadMaxX(), probe.broadMaxY(), probe.broadMaxZ());
		Iterable<Entity> contacts = preFetchedEntities != null
				? preFetchedEntities
				: world.getEntities(null, bounds, entity ->
						entity != null
								&& entity.isAlive()
								&& !entity.isRemoved()
								&& !(entity instanceof Projectile)
								&& !CreateCompatClientHelper.isContraptionEntity(entity));
		// The projectile and box checks repeat the query filter, so a prefetched list is filtered
		// the same way.
		for (Entity entity : contacts) {
				if (entity instanceof Projectile) {
					continue;
				}

				AABB colliderBounds = entity.getBoundingBox();
				if (colliderBounds.maxX < bounds.minX
						|| colliderBounds.minX > bounds.maxX
						|| colliderBounds.maxY < bounds.minY
						|| colliderBounds.minY > bounds.maxY
						|| colliderBounds.maxZ < bounds.minZ
						|| colliderBounds.minZ > bounds.maxZ) {
					continue;
				}

				// Entity velocity is the position change since the last tick. Jumps over 8 blocks
				// and non-finite values are treated as 0.
				double velocityX = entityDeltaX(entity);
				double velocityY = entityDeltaY(entity);
				double velocityZ = entityDeltaZ(entity);
				double volume = (colliderBounds.maxX - colliderBounds.minX)
						* (colliderBounds.maxY - colliderBounds.minY)
						* (colliderBounds.maxZ - colliderBounds.minZ);
				// Only the local player, while blocked horizontally, counts as pushing. That push
				// is passed as pressing only until the probe reports that it applied a lean; the
				// lean then stays latched while the contact lasts.
				boolean player = entity instanceof Player;
				boolean pushedByClientPlayer = player
						&& entity == Minecraft.getInstance().player
						&& entity.horizontalCollision;
				sawPlayerContact |= pushedByClientPlayer;
				boolean playerPressingAgainstLantern = pushedByClientPlayer && !state.leanLatched;
				// With pass-through active, the probe works on the solver's current capsules;
				// otherwise it works on the static colliders set up by resetProbeForContacts.
				if (isPassThroughActive(state)) {
					probe.consider(
							colliderBounds.minX,
							colliderBounds.minY,
							colliderBounds.minZ,
							colliderBounds.maxX,
							colliderBounds.maxY,
							colliderBounds.maxZ,
							velocityX,
							velocityY,
							velocityZ,
							volume,
							player,
							playerPressingAgainstLantern
					);
				} else {
					probe.considerTransformedEntity(
							colliderBounds.minX,
							colliderBounds.minY,
							colliderBounds.minZ,
							colliderBounds.maxX,
							colliderBounds.maxY,
							colliderBounds.maxZ,
							velocityX,
							velocityY,
							velocityZ,
							volume,
							player,
							playerPressingAgainstLantern
					);
				}
			}
		// Once contact ends, the lean latch is released, so the next push applies again.
		if (!sawPlayerContact) {
			state.leanLatched = false;
		} else if (probe.leanApplied()) {
			state.leanLatched = true;
		}

		// ZERO reports no impulse. Otherwise the record carries the probe's segment, position,
		// summed impulse and player flag.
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

	/**
	 * Frame version of contact sampling. Chain and lantern capsules are mapped from frame-local to
	 * world space together with their velocities, then entities of the real level near them are
	 * tested, excluding the frame's own entity. Returns ZERO when no level is alive, no mapping
	 * exists or no capsule could be mapped.
	 */
	private static EntityCollisionImpulse sampleTransformedEntityCollisionImpulse(State state, BlockPos pos, int chainCount, float forceMultiplier) {
		Level frameWorld = state.frameRealWorld();
		if (frameWorld == null
				|| (state.frameVirtualWorld() == null && state.frameTransform == null)) {
			return EntityCollisionImpulse.ZERO;
		}
		LanternXpbdSolver solver = state.solver;
		solver.ensureTopology(chainCount);
		LanternEntityCollisionProbe probe = state.entityCollisionProbe;
		probe.resetTransformed(chainCount, forceMultiplier);
		boolean sawPlayerContact = false;
		double anchorX = state.body.pivotX(pos.getX());
		double anchorY = state.body.pivotY(pos.getY(), chainCount);
		double anchorZ = state.body.pivotZ(pos.getZ());
		boolean hasTransformedGeometry = false;
		// Each link capsule carries the solver velocity at its start (0.0) and at its end (1.0).
		for (int segment = 0; segment < chainCount; segment++) {
			hasTransformedGeometry |= addTransformedCapsule(state, probe, segment,
					anchorX + solver.segmentStartX(segment),
					anchorY + solver.segmentStartY(segment),
					anchorZ + solver.segmentStartZ(segment),
					anchorX + solver.segmentEndX(segment),
					anchorY + solver.segmentEndY(segment),
					anchorZ + solver.segmentEndZ(segment),
					solver.pointVelocityX(segment, 0.0),
					solver.pointVelocityY(segment, 0.0),
					solver.pointVelocityZ(segment, 0.0),
					solver.pointVelocityX(segment, 1.0),
					solver.pointVelocityY(segment, 1.0),
					solver.pointVelocityZ(segment, 1.0),
					CHAIN_CAPSULE_RADIUS);
		}
		int lanternSegment = solver.lanternSegmentIndex();
		int lanternNode = solver.lanternNodeIndex();
		double lanternAxisX = solver.segmentEndX(lanternSegment) - solver.segmentStartX(lanternSegment);
		double lanternAxisY = solver.segmentEndY(lanternSegment) - solver.segmentStartY(lanternSegment);
		double lanternAxisZ = solver.segmentEndZ(lanternSegment) - solver.segmentStartZ(lanternSegment);
		double lanternAxisLength = Math.sqrt(lanternAxisX * lanternAxisX
				+ lanternAxisY * lanternAxisY
				+ lanternAxisZ * lanternAxisZ);
		// A degenerate lantern segment falls back to a straight-down axis.
		if (lanternAxisLength < 1.0e-8) {
			lanternAxisX = 0.0;
			lanternAxisY = -1.0;
			lanternAxisZ = 0.0;
		} else {
			lanternAxisX /= lanternAxisLength;
			lanternAxisY /= lanternAxisLength;
			lanternAxisZ /= lanternAxisLength;
		}
		double centreX = anchorX + solver.nodeX(lanternNode);
		double centreY = anchorY + solver.nodeY(lanternNode);
		double centreZ = anchorZ + solver.nodeZ(lanternNode);
		double lanternVelocityX = solver.pointVelocityX(lanternSegment, 1.0);
		double lanternVelocityY = solver.pointVelocityY(lanternSegment, 1.0);
		double lanternVelocityZ = solver.pointVelocityZ(lanternSegment, 1.0);
		// The lantern capsule is centred on the lantern node along the last segment's axis and
		// reaches half its length each way. It uses the end-point velocity at both ends, and index
		// -1 marks it as the lantern.
		hasTransformedGeometry |= addTransformedCapsule(state, probe, -1,
				centreX - lanternAxisX * lanternCapsuleHalfLength(state),
				centreY - lanternAxisY * lanternCapsuleHalfLength(state),
				centreZ - lanternAxisZ * lanternCapsuleHalfLength(state),
				centreX + lanternAxisX * lanternCapsuleHalfLength(state),
				centreY + lanternAxisY * lanternCapsuleHalfLength(state),
				centreZ + lanternAxisZ * lanternCapsuleHalfLength(state),
				lanternVelocityX,
				lanternVelocityY,
				lanternVelocityZ,
				lanternVelocityX,
				lanternVelocityY,
				lanternVelocityZ,
				lanternColliderRadius(state));
		if (!hasTransformedGeometry) {
			return EntityCollisionImpulse.ZERO;
		}
		AABB bounds = new AABB(
				probe.broadMinX(), probe.broadMinY(), probe.broadMinZ(),
				probe.broadMaxX(), probe.broadMaxY(), probe.broadMaxZ());
		// Entities come from the frame's real level, within the broad box of the mapped capsules.
		List<Entity> entities = frameWorld.getEntities(null, bounds, entity ->
				entity != null
						&& entity.isAlive()
						&& !entity.isRemoved()
						&& !(entity instanceof Projectile)
						&& !CreateCompatClientHelper.isContraptionEntity(entity)
						&& entity.getId() != state.frameEntityId);
		for (Entity entity : entities) {
			AABB entityBounds = entity.getBoundingBox();
			double volume = (entityBounds.maxX - entityBounds.minX)
					* (entityBounds.maxY - entityBounds.minY)
					* (entityBounds.maxZ - entityBounds.minZ);
			boolean player = entity instanceof Player;
			boolean pushedByClientPlayer = player
					&& entity == Minecraft.getInstance().player
					&& entity.horizontalCollision;
			sawPlayerContact |= pushedByClientPlayer;
			boolean pressing = pushedByClientPlayer && !state.leanLatched;
			probe.considerTransformedEntity(
					entityBounds.minX, entityBounds.minY, entityBounds.minZ,
					entityBounds.maxX, entityBounds.maxY, entityBounds.maxZ,
					entityDeltaX(entity), entityDeltaY(entity), entityDeltaZ(entity),
					volume, player, pressing);
		}
		if (!sawPlayerContact) {
			state.leanLatched = false;
		} else if (probe.leanApplied()) {
			state.leanLatched = true;
		}
		return probe.hasImpulse()
				? new EntityCollisionImpulse(
						probe.segmentIndex(), probe.segmentT(),
						probe.impulseX(), probe.impulseY(), probe.impulseZ(),
						probe.fromPlayer())
				: EntityCollisionImpulse.ZERO;
	}

	/**
	 * Maps one capsule and its end velocities to world space and hands it to the probe. Returns
	 * false if any mapping fails or the probe rejects the capsule.
	 */
	private static boolean addTransformedCapsule(State state, LanternEntityCollisionProbe probe,
			int segment, double sax, double say, double saz,
			double sbx, double sby, double sbz,
			double streamAx, double streamAy, double streamAz,
			double streamBx, double streamBy, double streamBz, double radius) {
		double[] startWorld = frameLocalPointToWorld(state, sax, say, saz);
		double[] endWorld = frameLocalPointToWorld(state, sbx, sby, sbz);
		if (startWorld == null || endWorld == null) {
			return false;
		}
		Vec3 start = new Vec3(startWorld[0], startWorld[1], startWorld[2]);
		Vec3 end = new Vec3(endWorld[0], endWorld[1], endWorld[2]);
		Vec3 startVelocity = transformedPointVelocity(state, start, streamAx, streamAy, streamAz);
		Vec3 endVelocity = transformedPointVelocity(state, end, streamBx, streamBy, streamBz);
		if (startVelocity == null || endVelocity == null) {
			return false;
		}
		return probe.addTransformedCapsule(segment,
				start.x, start.y, start.z, end.x, end.y, end.z,
				startVelocity.x, startVelocity.y, startVelocity.z,
				endVelocity.x, endVelocity.y, endVelocity.z, radius);
	}

	/**
	 * World velocity of a capsule point: the local solver velocity turned to world space, plus the
	 * frame's own motion at that point. With a virtual level, the frame motion is the
	 * contact-point velocity. With a transform, the stored frame velocity goes through the same
	 * direction mapping. Returns null if any part fails.
	 */
	private static Vec3 transformedPointVelocity(State state, Vec3 worldPoint, double localVx, double localVy, double localVz) {
		Level virtualWorld = state.frameVirtualWorld();
		if (virtualWorld != null) {
			Vec3 local = new Vec3(localVx, localVy, localVz);
			Vec3 world = CreateCompatClientHelper.localDirectionToWorld(
					virtualWorld, local, state.framePartialTick);
			Vec3 contact = CreateCompatClientHelper.contactPointVelocity(virtualWorld, worldPoint);
			return world == null || contact == null ? null : world.add(contact);
		}
		double[] world = frameLocalDirectionToWorld(state, localVx, localVy, localVz);
		double[] contact = frameLocalDirectionToWorld(state,
				state.frameVelocityX, state.frameVelocityY, state.frameVelocityZ);
		return world == null || contact == null
				? null : new Vec3(world[0] + contact[0], world[1] + contact[1], world[2] + contact[2]);
	}

	private static void applyEntityCollisionImpulse(State state, EntityCollisionImpulse collision) {
		if (collision.segmentIndex() < 0) {
			state.solver.applyImpulseToLantern(
					collision.impulseX(),
					collision.impulseY(),
					collision.impulseZ()
			);
			return;
		}

		state.solver.applyImpulseToSegment(
				collision.segmentIndex(),
				collision.segmentT(),
				collision.impulseX(),
				collision.impulseY(),
				collision.impulseZ()
		);
	}

	/**
	 * Applies each impulse the probe collected as a contact impulse, mapping it into frame space
	 * first when a frame exists. An impulse whose mapping fails is skipped on its own. A negative
	 * segment index targets the lantern.
	 */
	private static void applyEntityCollisionImpulses(State state, LanternEntityCollisionProbe probe) {
		for (int index = 0; index < probe.impulseCount(); index++) {
			int segment = probe.segmentIndex(index);
			double impulseX = probe.impulseX(index);
			double impulseY = probe.impulseY(index);
			double impulseZ = probe.impulseZ(index);
			if (state.frameVirtualWorld() != null || state.frameTransform != null) {
				double[] projected = frameWorldDirectionToLocal(state, impulseX, impulseY, impulseZ);
				Vec3 localImpulse = projected == null
						? null
						: new Vec3(projected[0], projected[1], projected[2]);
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
				state.solver.applyContactImpulseToSegment(
						segment,
						probe.segmentT(index),
						impulseX,
						impulseY,
						impulseZ
				);
			}
		}
	}

	/**
	 * Clears every static cache, tracker and queue shared by all lanterns, including the neighbour
	 * registry's frame stamp.
	 */
	static void clearClientState() {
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
	 * Per-lantern simulation state. The angle and velocity fields copy the solver after
	 * synchronizeFromSolver. The previous angles feed render interpolation, and the frame fields
	 * describe any moving frame that carries the lantern.
	 */
	static final class State {
		/**
		 * Chain and lantern angles and angular velocities copied from the solver; the total angle
		 * is their sum.
		 */
		private float chainAngleX = 0.0F;
		private float chainAngleZ = 0.0F;
		/**
		 * Angles at the start of the current substep, captured by captureInterpolationSnapshot.
		 */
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
		private final LanternSimulationClock simulationClock = new LanternSimulationClock();
		private final LanternXpbdSolver solver = new LanternXpbdSolver();
		private final LanternEntityCollisionProbe entityCollisionProbe = new LanternEntityCollisionProbe();
		/**
		 * Body profile, replaced only through setBody so that the solver and the probe stay
		 * consistent.
		 */
		private LanternBodyProfile body = LanternBodyProfile.HANGING;
		/**
		 * Contact scratch shared by this lantern's environment and neighbour tests.
		 */
		private final LanternCollisionMath.Contact environmentContact = new LanternCollisionMath.Contact();
		private float windTargetTiltX = 0.0F;
		private float windTargetTiltZ = 0.0F;
		/**
		 * Gravity direction handed to the solver each step. It points world-down unless a frame
		 * sets another direction.
		 */
		private double gravityDirectionX = 0.0;
		private double gravityDirectionY = -1.0;
		private double gravityDirectionZ = 0.0;
		private double frameVelocityX = 0.0;
		private double frameVelocityY = 0.0;
		private double frameVelocityZ = 0.0;
		private double frameAccelerationX = 0.0;
		private double frameAccelerationY = 0.0;
		private double frameAccelerationZ = 0.0;
		private double frameSpinX = 0.0;
		private double frameSpinY = 0.0;
		private double frameSpinZ = 0.0;
		/**
		 * lastFrameSampleTime is NaN until the first frame sample. A NaN anchor means the lantern
		 * is not carried by a frame.
		 */
		private double lastFrameSampleTime = Double.NaN;
		private double worldAnchorX = Double.NaN;
		private double worldAnchorY = Double.NaN;
		private double worldAnchorZ = Double.NaN;
		// Weak references so a State never keeps its frame levels alive.
		private WeakReference<Level> frameVirtualWorldRef = null;
		private WeakReference<Level> frameRealWorldRef = null;

		Level frameVirtualWorld() {
			return frameVirtualWorldRef == null ? null : frameVirtualWorldRef.get();
		}

		Level frameRealWorld() {
			return frameRealWorldRef == null ? null : frameRealWorldRef.get();
		}

		/**
		 * A new weak reference is created only when the referenced level changes. A reference
		 * whose level was collected reads as null, so a live level passed in is wrapped again.
		 */
		void setFrameLevels(Level virtualWorld, Level realWorld) {
			if ((frameVirtualWorldRef == null ? null : frameVirtualWorldRef.get()) != virtualWorld) {
				frameVirtualWorldRef = virtualWorld == null ? null : new WeakReference<>(virtualWorld);
			}
			if ((frameRealWorldRef == null ? null : frameRealWorldRef.get()) != realWorld) {
				frameRealWorldRef = realWorld == null ? null : new WeakReference<>(realWorld);
			}
		}
		/**
		 * Id of the frame's entity, excluded from contacts and mixed into the neighbour id; -1
		 * without a frame.
		 */
		private int frameEntityId = -1;
		private float framePartialTick = 0.0F;
		/**
		 * Long.MIN_VALUE in the tick fields below means the event never happened.
		 */
		private long lastCollisionSampleTick = Long.MIN_VALUE;
		private int collisionCooldownTicks = 0;
		private long lastBlockHitImpulseTick = Long.MIN_VALUE;
		/**
		 * Wall-clock milliseconds from Util.getMillis, unlike the tick fields.
		 */
		private long lastLocalImpulseMs = Long.MIN_VALUE;
		private long lastServerSwingMs = Long.MIN_VALUE;
		private long lastProjectileSweepTick = Long.MIN_VALUE;
		private LanternFrameTransform frameTransform = null;
		/**
		 * Sequence of the newest explosion burst already handed to this lantern.
		 */
		private long lastExplosionBurstSequence = Long.MIN_VALUE;
		/**
		 * Hit flags and suppression, set by impulses and decayed each substep in endXpbdStep. Any
		 * positive value keeps the lantern out of idle.
		 */
		private float handHitLimiterRelax = 0.0F;
		private float handHitOscillation = 0.0F;
		private float windSuppression = 0.0F;
		private long lastPlayerCollisionTick = Long.MIN_VALUE;
		private boolean playerCollisionLatched = false;
		// La spinta del giocatore locale e' gia' stata applicata: finche'
		// continua a premere contro la lanterna non viene ripetuta.
		private boolean leanLatched = false;
		/**
		 * Tick up to which the lantern stays awake; wakePhysics only ever raises it.
		 */
		private long physicsWakeUntilTick = Long.MIN_VALUE;

		/**
		 * Total angle, chain plus lantern, without interpolation.
		 */
		float angleX() {
			return chainAngleX + lanternAngleX;
		}

		/**
		 * Total angle interpolated between the last two substeps with the clock's alpha.
		 */
		float renderAngleX() {
			return simulationClock.interpolateAngle(
					previousChainAngleX + previousLanternAngleX, chainAngleX + lanternAngleX
			);
		}

		float angleZ() {
			return chainAngleZ + lanternAngleZ;
		}

		float renderAngleZ() {
			return simulationClock.interpolateAngle(
					previousChainAngleZ + previousLanternAngleZ, chainAngleZ + lanternAngleZ
			);
		}

		float chainAngleX() {
			return simulationClock.interpolateAngle(previousChainAngleX, chainAngleX);
		}

		float chainAngleZ() {
			return simulationClock.interpolateAngle(previousChainAngleZ, chainAngleZ);
		}

		float windSuppression() {
			return this.windSuppression;
		}

		int renderSegmentCount() {
			return this.solver.segmentCount();
		}

		/**
		 * Segment k starts at node k - 1, and segment 0 starts at 0, the pivot.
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
		 * Linear interpolation between the solver's previous and current node position. For
		 * example, previous 0.2, current 0.4 and alpha 0.25 give 0.25.
		 */
		private float renderNodeX(int node) {
			float alpha = this.simulationClock.interpolationAlpha();

			return (float) (this.solver.previousNodeX(node)
					+ (this.solver.nodeX(node) - this.solver.previousNodeX(node)) * alpha);
		}

		private float renderNodeY(int node) {
			float alpha = this.simulationClock.interpolationAlpha();

			return (float) (this.solver.previousNodeY(node)
					+ (this.solver.nodeY(node) - this.solver.previousNodeY(node)) * alpha);
		}

		private float renderNodeZ(int node) {
			float alpha = this.simulationClock.interpolationAlpha();

			return (float) (this.solver.previousNodeZ(node)
					+ (this.solver.nodeZ(node) - this.solver.previousNodeZ(node)) * alpha);
		}

		private void captureInterpolationSnapshot() {
			this.previousChainAngleX = this.chainAngleX;
			this.previousChainAngleZ = this.chainAngleZ;
			this.previousLanternAngleX = this.lanternAngleX;
			this.previousLanternAngleZ = this.lanternAngleZ;
		}

		private void synchronizeInterpolationState() {
			captureInterpolationSnapshot();
		}

		/**
		 * Copies angles and angular velocities from the solver. It is called after impulses and
		 * steps so that the idle and threshold checks read current values.
		 */
		private void synchronizeFromSolver() {
			this.chainAngleX = this.solver.chainAngleX();
			this.chainAngleZ = this.solver.chainAngleZ();
			this.lanternAngleX = this.solver.lanternAngleX();
			this.lanternAngleZ = this.solver.lanternAngleZ();
			this.chainVelocityX = this.solver.chainAngularVelocityX();
			this.chainVelocityZ = this.solver.chainAngularVelocityZ();
			this.lanternVelocityX = this.solver.lanternAngularVelocityX();
			this.lanternVelocityZ = this.solver.lanternAngularVelocityZ();
		}

		/**
		 * Returns the lantern to a resting, block-anchored state, with the solver reset with 0.
		 * The body profile, the millisecond impulse stamps, the last projectile sweep tick and the
		 * explosion sequence keep their values.
		 */
		private void resetPhysics() {
			this.chainAngleX = 0.0F;
			this.chainAngleZ = 0.0F;
			this.chainVelocityX = 0.0F;
			this.chainVelocityZ = 0.0F;
			this.lanternAngleX = 0.0F;
			this.lanternAngleZ = 0.0F;
			this.lanternVelocityX = 0.0F;
			this.lanternVelocityZ = 0.0F;
			this.solver.reset(0);
			this.windTargetTiltZ = 0.0F;
			this.windTargetTiltX = 0.0F;
			this.gravityDirectionX = 0.0;
			this.gravityDirectionY = -1.0;
			this.gravityDirectionZ = 0.0;
			this.frameVelocityX = 0.0;
			this.frameVelocityY = 0.0;
			this.frameVelocityZ = 0.0;
			this.frameSpinX = 0.0;
			this.frameSpinY = 0.0;
			this.frameSpinZ = 0.0;
			this.frameAccelerationX = 0.0;
			this.frameAccelerationY = 0.0;
			this.frameAccelerationZ = 0.0;
			this.lastFrameSampleTime = Double.NaN;
			this.worldAnchorX = Double.NaN;
			this.worldAnchorY = Double.NaN;
			this.worldAnchorZ = Double.NaN;
			this.frameVirtualWorldRef = null;
			this.frameRealWorldRef = null;
			this.frameTransform = null;
			this.frameEntityId = -1;
			this.framePartialTick = 0.0F;
			synchronizeInterpolationState();
			this.simulationClock.reset();
			this.lastCollisionSampleTick = Long.MIN_VALUE;
			this.collisionCooldownTicks = 0;
			this.lastBlockHitImpulseTick = Long.MIN_VALUE;
			this.handHitLimiterRelax = 0.0F;
			this.handHitOscillation = 0.0F;
			this.windSuppression = 0.0F;
			this.lastPlayerCollisionTick = Long.MIN_VALUE;
			this.playerCollisionLatched = false;
			this.leanLatched = false;
			this.physicsWakeUntilTick = Long.MIN_VALUE;
		}
	}

	/**
	 * Summed result of one contact sample; a negative segment index targets the lantern.
	 */
	private record EntityCollisionImpulse(
			int segmentIndex,
			double segmentT,
			double impulseX,
			double impulseY,
			double impulseZ,
			boolean fromPlayer
	) {
		/**
		 * No-contact result with zero impulse, so hasImpulse is false.
		 */
		private static final EntityCollisionImpulse ZERO = new EntityCollisionImpulse(
				-2, 1.0, 0.0, 0.0, 0.0, false
		);

		/**
		 * True when the squared length exceeds 1e-10, i.e. when the impulse is longer than 1e-5.
		 */
		private boolean hasImpulse() {
			return this.impulseX * this.impulseX + this.impulseY * this.impulseY + this.impulseZ * this.impulseZ > 1.0e-10;
		}
	}

	/**
	 * Builds the external acceleration for one substep. It adds wind from the target tilts, mapped
	 * into frame space, to the negated, limited frame acceleration with drag, plus a term from the
	 * frame's spin and velocity.
	 */
	private static void beginXpbdStep(State state, int chainCount, float stepSeconds, LanternPhysicsTuning tuning) {
		double gravity = Math.toRadians(tuning.pendulumGravity());
		// Tilt Z drives X, and tilt X drives negative Z. A 10-degree tilt gives 0.0237 × tan(10°)
		// ≈ 0.0042.
		double windAccelerationX = gravity * Math.tan(Math.toRadians(Mth.clamp(state.windTargetTiltZ, -MAX_WIND_FORCE_TILT, MAX_WIND_FORCE_TILT)));
		double windAccelerationZ = -gravity * Math.tan(Math.toRadians(Mth.clamp(state.windTargetTiltX, -MAX_WIND_FORCE_TILT, MAX_WIND_FORCE_TILT)));
		double[] localWind = frameWorldDirectionToLocal(state, windAccelerationX, 0.0, windAccelerationZ);
		if (localWind != null) {
			windAccelerationX = localWind[0];
			windAccelerationZ = localWind[2];
		}
		// The lantern receives the negated frame acceleration. Drag applies only to the X and Z
		// velocity.
		double frameAccelX = -state.frameAccelerationX - state.frameVelocityX * MOVING_FRAME_AIR_DRAG;
		double frameAccelY = -state.frameAccelerationY;
		double frameAccelZ = -state.frameAccelerationZ - state.frameVelocityZ * MOVING_FRAME_AIR_DRAG;
		// The limit is 0.0237 × tan(38°) ≈ 0.0185 at default gravity. A longer horizontal vector
		// is scaled down keeping its direction, and Y is clamped separately to ±0.0185.
		double maxHorizontalFrameAcceleration = gravity * Math.tan(Math.toRadians(MAX_FRAME_FORCE_TILT));
		double horizontalLength = Math.sqrt(frameAccelX * frameAccelX + frameAccelZ * frameAccelZ);
		if (horizontalLength > maxHorizontalFrameAcceleration) {
			double clamp = maxHorizontalFrameAcceleration / horizontalLength;
			frameAccelX *= clamp;
			frameAccelZ *= clamp;
		}
		frameAccelY = Mth.clamp(frameAccelY, -maxHorizontalFrameAcceleration, maxHorizontalFrameAcceleration);
		// Subtracts the cross product of spin and frame velocity. It comes after the limits, so
		// this term is not clamped.
		frameAccelX -= state.frameSpinY * state.frameVelocityZ - state.frameSpinZ * state.frameVelocityY;
		frameAccelY -= state.frameSpinZ * state.frameVelocityX - state.frameSpinX * state.frameVelocityZ;
		frameAccelZ -= state.frameSpinX * state.frameVelocityY - state.frameSpinY * state.frameVelocityX;
		state.solver.beginStep(
				chainCount,
				stepSeconds,
				tuning,
				state.gravityDirectionX,
				state.gravityDirectionY,
				state.gravityDirectionZ,
				windAccelerationX + frameAccelX,
				frameAccelY,
				windAccelerationZ + frameAccelZ,
				state.frameSpinX,
				state.frameSpinY,
				state.frameSpinZ
		);
	}

	/**
	 * Finishes a substep, copies the angles back and decays the flags by their per-tick rates
	 * times the step. At 0.2, wind suppression falls 0.004 per substep, so 0.98 needs 245
	 * substeps; the hit oscillation falls 0.0011 per substep at the default rate.
	 */
	private static void endXpbdStep(State state, float stepSeconds, LanternPhysicsTuning tuning) {
		state.solver.endStep();
		state.synchronizeFromSolver();
		state.handHitLimiterRelax = Math.max(0.0F, state.handHitLimiterRelax - 0.03F * stepSeconds);
		state.handHitOscillation = Math.max(0.0F, state.handHitOscillation - tuning.handHitOscillationDecayPerTick() * stepSeconds);
		state.windSuppression = Math.max(0.0F, state.windSuppression - 0.02F * stepSeconds);
	}

	/**
	 * Computes the stride between contact substeps. Near the camera, small slow motion without a
	 * frame gets only the last substep, moderate motion on chains of at most 5 links every second
	 * step, and anything else every step. Past 30 blocks, motion below 16.8 angle and 4.08 speed
	 * (the roots of the literals) gets only the last substep; otherwise the stride is at least 3.
	 */
	private static int getEnvironmentConstraintStride(State state, int chainCount, int substeps, double cameraDistanceSq) {
		if (substeps <= 1) {
			return 1;
		}
		float angleMagnitudeSq = getCombinedAngleMagnitudeSq(state);
		float velocityMagnitudeSq = getCombinedVelocityMagnitudeSq(state);
		int nearStride;
		if (angleMagnitudeSq < COLLIDER_CHECK_SKIP_ANGLE_SQ
				&& velocityMagnitudeSq < COLLIDER_CHECK_SKIP_SPEED_SQ
				&& !isCarriedByMovingFrame(state)) {
			nearStride = substeps;
		} else if (angleMagnitudeSq < COLLIDER_CHECK_MEDIUM_ANGLE_SQ
				&& velocityMagnitudeSq < COLLIDER_CHECK_MEDIUM_SPEED_SQ
				&& chainCount <= 5) {
			nearStride = 2;
		} else {
			nearStride = 1;
		}
		if (cameraDistanceSq > PHYSICS_LOD_FAR_DISTANCE_SQ) {
			if (angleMagnitudeSq < 282.24F
					&& velocityMagnitudeSq < 16.6464F) {
				return substeps;
			}
			return Math.min(substeps, Math.max(nearStride, 3));
		}
		// Between 20 and 30 blocks the stride is at least 2, capped at substeps.
		if (cameraDistanceSq > PHYSICS_LOD_MID_DISTANCE_SQ) {
			return Math.min(substeps, Math.max(nearStride, 2));
		}
		// Between 12 and 20 blocks, a stride of 1 relaxes to 2 when motion is below 14.4 angle and
		// 3.36 speed, the roots of the squared literals.
		if (cameraDistanceSq > PHYSICS_LOD_NEAR_DISTANCE_SQ
				&& nearStride == 1
				&& angleMagnitudeSq < 207.36002F
				&& velocityMagnitudeSq < 11.2896F) {
			return 2;
		}
		return nearStride;
	}

	/**
	 * Environment contacts are solved only while the lantern is carried by a frame or its motion
	 * exceeds the skip thresholds. A lantern without chain uses the lower 0.28 and 0.056.
	 */
	private static boolean shouldCheckEnvironmentCollider(State state, int chainCount) {
		float angleThreshold = chainCount > 0
				? COLLIDER_CHECK_SKIP_ANGLE
				: 0.28F;
		float speedThreshold = chainCount > 0
				? COLLIDER_CHECK_SKIP_SPEED
				: 0.056F;
		float angleMagnitudeSq = getCombinedAngleMagnitudeSq(state);
		float velocityMagnitudeSq = getCombinedVelocityMagnitudeSq(state);
		return isCarriedByMovingFrame(state)
				|| angleMagnitudeSq > angleThreshold * angleThreshold
				|| velocityMagnitudeSq > speedThreshold * speedThreshold;
	}

	/**
	 * Relax intensity is 1.0 up to 3 links and falls linearly to 0.62 at 11 or more. Seven links
	 * give (7 - 3) / 8 = 0.5, and the lerp gives 0.81.
	 */
	private static float getHandHitRelaxIntensity(int chainCount) {
		float longChainBlend = Mth.clamp((Math.max(0, chainCount) - 3.0F) / 8.0F, 0.0F, 1.0F);
		return Mth.lerp(longChainBlend, 1.0F, 0.62F);
	}

	private static double getStaticLodBaseDistance() {
		LanternConfig cfg = SwingingLanterns.CONFIG;
		if (cfg == null) {
			return STATIC_LOD_BASE_DISTANCE;
		}
		return Mth.clamp(cfg.physicsSimulationDistance, 16, 256);
	}

	/**
	 * Squared static distance, scaled by the client's entity distance scaling when that is finite
	 * and positive. 64 with scaling 1.5 gives 96, returned as 9216.
	 */
	private static double getStaticLodDistanceSq() {
		double multiplier = 1.0;
		Minecraft client = Minecraft.getInstance();
		if (client != null && client.options != null) {
			Double option = client.options.entityDistanceScaling().get();
			if (option != null && Double.isFinite(option) && option > 0.0) {
				multiplier = option;
			}
		}
		double distance = getStaticLodBaseDistance() * multiplier;
		return distance * distance;
	}

	/**
	 * Prepares the probe for projectile sweeps. An unanchored lantern gets static colliders at its
	 * block. A carried one gets solver capsules mapped to world space, or false when no mapping
	 * exists or the probe's reset fails.
	 */
	private static boolean resetProbeForProjectiles(State state, int chainCount, BlockPos pos, float forceMultiplier) {
		double anchorX = state.body.pivotX(pos.getX());
		double anchorY = state.body.pivotY(pos.getY(), chainCount);
		double anchorZ = state.body.pivotZ(pos.getZ());
		if (!Double.isFinite(state.worldAnchorX)) {
			state.entityCollisionProbe.resetStaticColliders(
					chainCount, anchorX, anchorY, anchorZ, forceMultiplier);
			return true;
		}
		if (state.frameVirtualWorld() == null && state.frameTransform == null) {
			return false;
		}
		return state.entityCollisionProbe.resetSolvedCollidersTransformed(
				state.solver, chainCount, anchorX, anchorY, anchorZ, forceMultiplier,
				(x, y, z) -> frameLocalPointToWorld(state, x, y, z));
	}

	/**
	 * Compares the new snapshot with the last one: ids seen last time but missing now become
	 * vanished entries. Credits are kept for present ids and for this tick's vanished ids. A
	 * credited projectile therefore blocks its vanish replay on the refresh where it disappears,
	 * and its id is dropped on the next one.
	 */
	private static void trackVanishedProjectiles() {
		// [x, y, z, vx, vy, vz, raggio, id]
		Set<Integer> originalPresentIds = new HashSet<>();
		for (Entity entity : projectileCache) {
			originalPresentIds.add(entity.getId());
		}
		List<double[]> vanished = new ArrayList<>();
		for (Map.Entry<Integer, double[]> entry : LAST_SEEN_PROJECTILES.entrySet()) {
			if (!originalPresentIds.contains(entry.getKey())) {
				vanished.add(entry.getValue());
			}
		}
		vanishedProjectiles = vanished;
		Set<Integer> presentIds = new HashSet<>(originalPresentIds);
		for (double[] dying : vanished) {
			presentIds.add((int) dying[7]);
		}
		CREDITED_PROJECTILES.retainAll(presentIds);
		LAST_SEEN_PROJECTILES.clear();
		// The last-seen map is rebuilt from the current snapshot only.
		for (Entity entity : projectileCache) {
			Vec3 motion = entity.getDeltaMovement();
			LAST_SEEN_PROJECTILES.put(entity.getId(), new double[] {
					entity.getX(), entity.getY(), entity.getZ(),
					motion.x, motion.y, motion.z,
					Math.max(0.02, entity.getBbWidth() * 0.5),
					entity.getId()
			});
		}
	}

	/**
	 * Pushes the struck segment or the lantern with a projectile hit. The velocity vector is
	 * scaled rather than normalized, so the impulse grows with speed up to the 0.32 cap.
	 */
	private static void applyProjectileImpulse(
			State state,
			LanternEntityCollisionProbe probe,
			double dirX,
			double dirY,
			double dirZ,
			double speed,
			float forceMultiplier) {
		// Effective mass grows with speed between 0.045 and 0.16. Speed 2 gives 0.089, for an
		// impulse of 2 × 0.089 = 0.178. Speed 5 gives 0.155, for an impulse of 0.775 that is
		// capped to 0.32. The force multiplier is at least 0.15.
		double effectiveMass = Mth.clamp(
				0.045 + speed * 0.022,
				0.045, 0.16);
		double scale = effectiveMass * Math.max(0.15F, forceMultiplier);
		double impulseX = dirX * scale;
		double impulseY = dirY * scale;
		double impulseZ = dirZ * scale;
		double length = Math.sqrt(impulseX * impulseX + impulseY * impulseY + impulseZ * impulseZ);
		if (length > PROJECTILE_SWEEP_MAX_IMPULSE) {
			double clampScale = PROJECTILE_SWEEP_MAX_IMPULSE / length;
			impulseX *= clampScale;
			impulseY *= clampScale;
			impulseZ *= clampScale;
		}
		double[] localImpulse = frameWorldDirectionToLocal(state, impulseX, impulseY, impulseZ);
		if (localImpulse == null) {
			return;
		}
		impulseX = localImpulse[0];
		impulseY = localImpulse[1];
		impulseZ = localImpulse[2];
		int segment = probe.sweptSegmentIndex();
		if (segment < 0) {
			state.solver.applyImpulseToLantern(impulseX, impulseY, impulseZ);
		} else {
			state.solver.applyImpulseToSegment(segment, probe.sweptSegmentT(),
					impulseX, impulseY, impulseZ);
		}
	}

	private static String fmt(double value) {
		return String.format(Locale.ROOT, "%.3f", value);
	}

	/**
	 * Diagnostics reuse the debug overlay keybind option; they are off when no config is loaded.
	 */
	private static boolean isProjectileDiagnosticsEnabled() {
		LanternConfig cfg = SwingingLanterns.CONFIG;
		return cfg != null && cfg.debugOverlayKeybindEnabled;
	}

	/**
	 * With pass-through, the probe is built from the solver's current shape; otherwise from static
	 * colliders at the block.
	 */
	private static void resetProbeForContacts(State state, int chainCount, BlockPos pos, float forceMultiplier) {
		double anchorX = state.body.pivotX(pos.getX());
		double anchorY = state.body.pivotY(pos.getY(), chainCount);
		double anchorZ = state.body.pivotZ(pos.getZ());
		if (isPassThroughActive(state)) {
			state.entityCollisionProbe.reset(
					state.solver, chainCount, anchorX, anchorY, anchorZ, forceMultiplier);
		} else {
			state.entityCollisionProbe.resetStaticColliders(
					chainCount, anchorX, anchorY, anchorZ, forceMultiplier);
		}
	}

	private static boolean isPassThroughActive() {
		return LanternPlayerCollisionControl.isPassThroughActiveForPlayers();
	}

	/**
	 * Pass-through applies to a lantern only if its body is not always solid. A null state uses
	 * the global flag alone.
	 */
	private static boolean isPassThroughActive(State state) {
		return isPassThroughActive() && (state == null || !state.body.alwaysSolid());
	}

	/**
	 * Carried means a frame speed above 0.02 or any non-zero spin.
	 */
	private static boolean isCarriedByMovingFrame(State state) {
		double velocitySq = state.frameVelocityX * state.frameVelocityX
				+ state.frameVelocityY * state.frameVelocityY
				+ state.frameVelocityZ * state.frameVelocityZ;
		double spinSq = state.frameSpinX * state.frameSpinX
				+ state.frameSpinY * state.frameSpinY
				+ state.frameSpinZ * state.frameSpinZ;
		return velocitySq > MOVING_FRAME_AWAKE_SPEED_SQ || spinSq > 0.0;
	}

	/**
	 * Idle requires all of the following: no wind target above 0.02, no frame motion, a frame
	 * acceleration sum of at most 0.002, no hit flags or suppression, and motion within the idle
	 * epsilons. Because the comparisons are negated, a NaN field counts as idle.
	 */
	private static boolean isSimulationIdle(State state) {
		return !(Math.abs(state.windTargetTiltX) > 0.02F)
				&& !(Math.abs(state.windTargetTiltZ) > 0.02F)
				&& !isCarriedByMovingFrame(state)
				&& !(Math.abs(state.frameAccelerationX) + Math.abs(state.frameAccelerationY) + Math.abs(state.frameAccelerationZ) > 0.002)
				&& !(state.handHitLimiterRelax > 0.0F)
				&& !(state.handHitOscillation > 0.0F)
				&& !(state.windSuppression > 0.0F)
				&& getCombinedAngleMagnitudeSq(state) <= IDLE_ANGLE_EPSILON_SQ
				&& getCombinedVelocityMagnitudeSq(state) <= IDLE_SPEED_EPSILON_SQ;
	}

	/**
	 * Otherwise the solver is reset at its current chain count, and the angles and the snapshot
	 * are copied back, so rendering also shows rest.
	 */
	private static void clearMicroMotion(State state) {
		// A lantern carried by a moving frame is never snapped to rest.
		if (Double.isFinite(state.worldAnchorX)) {
			return;
		}
		state.solver.reset(state.solver.chainCount());
		state.synchronizeFromSolver();
		state.synchronizeInterpolationState();
	}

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
	 * Interval is 1 tick while the lantern is active: latched, with hit flags set, or with angle
	 * above 4 or speed above 0.9. Otherwise it goes by distance: beyond 46 blocks 5; beyond 30
	 * blocks 3; beyond 20 blocks 3 for more than 3 links and 2 otherwise; beyond 12 blocks 2;
	 * nearer 1.
	 */
	private static int getCollisionSampleIntervalTicks(State state, int chainCount, double cameraDistanceSq) {
		float angleMagnitudeSq = getCombinedAngleMagnitudeSq(state);
		float velocityMagnitudeSq = getCombinedVelocityMagnitudeSq(state);
		boolean active = state.playerCollisionLatched
				|| state.handHitOscillation > 0.0F
				|| state.handHitLimiterRelax > 0.0F
				|| angleMagnitudeSq > COLLISION_ACTIVE_ANGLE_THRESHOLD_SQ
				|| velocityMagnitudeSq > COLLISION_ACTIVE_SPEED_THRESHOLD_SQ;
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
	 * The deadline is the tick plus at least one tick and is never lowered. Tick 1000 with 140
	 * wake ticks gives 1140, unless a later deadline is already set.
	 */
	private static void wakePhysics(State state, long worldTick, int wakeTicks) {
		long until = worldTick + Math.max(1, wakeTicks);
		state.physicsWakeUntilTick = Math.max(state.physicsWakeUntilTick, until);
	}

	/**
	 * Awake through the deadline tick itself; Long.MIN_VALUE means the lantern was never woken.
	 */
	private static boolean isPhysicsForcedAwake(State state, long worldTick) {
		return state.physicsWakeUntilTick != Long.MIN_VALUE && worldTick <= state.physicsWakeUntilTick;
	}

	/**
	 * Keeps the wake window open while latched, while hit flags are set, or while motion exceeds
	 * 0.16 angle or 0.045 speed.
	 */
	private static boolean shouldKeepPhysicsAwake(State state) {
		float angleMagnitudeSq = getCombinedAngleMagnitudeSq(state);
		float velocityMagnitudeSq = getCombinedVelocityMagnitudeSq(state);
		return state.playerCollisionLatched
				|| state.handHitOscillation > 0.0F
				|| state.handHitLimiterRelax > 0.0F
				|| angleMagnitudeSq > PHYSICS_WAKE_ANGLE_THRESHOLD_SQ
				|| velocityMagnitudeSq > PHYSICS_WAKE_SPEED_THRESHOLD_SQ;
	}

	// Diagnostica: una riga per ogni combinazione di classe del livello e
	// ancoraggio (ancorata o libera).
	private static final Set<String> REPORTED_LEVELS =
			Collections.newSetFromMap(new HashMap<>());

	/**
	 * Logs once per combination of level class and anchored or free, while the debug option is on.
	 * Access to the set is synchronized.
	 */
	private static void reportLevelOnce(Level world, State state) {
		LanternConfig cfg = SwingingLanterns.CONFIG;
		if (cfg == null || !cfg.debugOverlayKeybindEnabled || world == null) {
			return;
		}
		String key = world.getClass().getName()
				+ (Double.isFinite(state.worldAnchorX) ? "|ancorata" : "|libera");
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

	/**
	 * Squared camera distance, measured from the frame anchor when carried and from the block
	 * centre otherwise. No client or camera gives 0, the nearest band, so nothing is skipped for
	 * distance.
	 */
	private static double getCameraDistanceSq(State state, BlockPos pos) {
		Minecraft client = Minecraft.getInstance();

		if (client == null) {
			return 0.0;
		}

		Entity camera = client.getCameraEntity() != null
				? client.getCameraEntity()
				: client.player;

		if (camera == null) {
			return 0.0;
		}

		double x = Double.isFinite(state.worldAnchorX) ? state.worldAnchorX : pos.getX() + 0.5;
		double y = Double.isFinite(state.worldAnchorY) ? state.worldAnchorY : pos.getY() + 0.5;
		double z = Double.isFinite(state.worldAnchorZ) ? state.worldAnchorZ : pos.getZ() + 0.5;
		double dx = x - camera.getX();
		double dy = y - camera.getY();
		double dz = z - camera.getZ();
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * Maps contact strength to suppression between 0.3 and 0.72. 0.07 gives intensity 0.5 and
	 * suppression 0.51; 0.14 or more gives 0.72.
	 */
	private static float getEntityCollisionWindSuppression(EntityCollisionImpulse collision) {
		double strength = Math.sqrt(
				collision.impulseX() * collision.impulseX()
				+ collision.impulseY() * collision.impulseY()
				+ collision.impulseZ() * collision.impulseZ()
		);
		float intensity = Mth.clamp(
				(float) (strength / ENTITY_COLLISION_MAX_LANTERN_IMPULSE),
				0.0F,
				1.0F
		);
		return Mth.lerp(
				intensity,
				WIND_SUPPRESSION_FROM_COLLISION_MIN,
				WIND_SUPPRESSION_FROM_COLLISION_MAX
		);
	}

	/**
	 * Adds block contacts for each chain link and then for the lantern capsule, in the lantern's
	 * level. When the lantern is carried and its real level is alive, the capsules are also tested
	 * against the real level after mapping to world space.
	 */
	private static void applyEnvironmentColliderConstraints(
			Level world,
			BlockPos lanternPos,
			State state,
			int chainCount
	) {
		double anchorX = state.body.pivotX(lanternPos.getX());
		double anchorY = state.body.pivotY(lanternPos.getY(), chainCount);
		double anchorZ = state.body.pivotZ(lanternPos.getZ());
		LanternXpbdSolver solver = state.solver;
		LanternCollisionMath.Contact contact = state.environmentContact;

		// Chain links first, then the lantern body.
		for (int segment = 0; segment < chainCount; segment++) {
			addCapsuleEnvironmentContacts(world, lanternPos, chainCount, solver, contact, segment, false,
					anchorX + solver.segmentStartX(segment),
					anchorY + solver.segmentStartY(segment),
					anchorZ + solver.segmentStartZ(segment),
					anchorX + solver.segmentEndX(segment),
					anchorY + solver.segmentEndY(segment),
					anchorZ + solver.segmentEndZ(segment),
					CHAIN_CAPSULE_RADIUS);
		}

		// The lantern capsule is centred on the lantern node along the last segment's axis; a
		// degenerate segment points straight down.
		int lanternNode = solver.lanternNodeIndex();
		int lanternSegment = solver.lanternSegmentIndex();
		double centreX = anchorX + solver.nodeX(lanternNode);
		double centreY = anchorY + solver.nodeY(lanternNode);
		double centreZ = anchorZ + solver.nodeZ(lanternNode);
		double axisX = solver.segmentEndX(lanternSegment) - solver.segmentStartX(lanternSegment);
		double axisY = solver.segmentEndY(lanternSegment) - solver.segmentStartY(lanternSegment);
		double axisZ = solver.segmentEndZ(lanternSegment) - solver.segmentStartZ(lanternSegment);
		double axisLength = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
		if (axisLength < 1.0e-6) {
			axisX = 0.0;
			axisY = -1.0;
			axisZ = 0.0;
		} else {
			axisX /= axisLength;
			axisY /= axisLength;
			axisZ /= axisLength;
		}
		addCapsuleEnvironmentContacts(world, lanternPos, chainCount, solver, contact, lanternSegment, true,
				centreX - axisX * lanternCapsuleHalfLength(state),
				centreY - axisY * lanternCapsuleHalfLength(state),
				centreZ - axisZ * lanternCapsuleHalfLength(state),
				centreX + axisX * lanternCapsuleHalfLength(state),
				centreY + axisY * lanternCapsuleHalfLength(state),
				centreZ + axisZ * lanternCapsuleHalfLength(state),
				lanternColliderRadius(state));
		// The transformed pass runs when the real level is alive and either this level is the
		// frame's virtual level or a transform exists.
		if (state.frameRealWorld() != null
				&& (state.frameVirtualWorld() == world || state.frameTransform != null)) {
			applyTransformedEnvironmentColliderConstraints(lanternPos, state, chainCount);
		}
	}

	/**
	 * Scans the blocks one capsule covers and adds a single solver contact for the deepest
	 * penetration found. The contact goes to the lantern node for the lantern capsule and along
	 * the segment otherwise.
	 */
	private static void addCapsuleEnvironmentContacts(
			Level world,
			BlockPos lanternPos,
			int chainCount,
			LanternXpbdSolver solver,
			LanternCollisionMath.Contact contact,
			int segmentIndex,
			boolean finalNode,
			double ax,
			double ay,
			double az,
			double bx,
			double by,
			double bz,
			double radius
	) {
		// The block range is the capsule's bounds grown by its radius. A link from x 2.3 to 2.7
		// with radius 0.055 covers 2.245 to 2.755, which is only block 2.
		int minX = Mth.floor(Math.min(ax, bx) - radius);
		int minY = Mth.floor(Math.min(ay, by) - radius);
		int minZ = Mth.floor(Math.min(az, bz) - radius);
		int maxX = Mth.floor(Math.max(ax, bx) + radius - BOX_MAX_EPSILON);
		int maxY = Mth.floor(Math.max(ay, by) + radius - BOX_MAX_EPSILON);
		int maxZ = Mth.floor(Math.max(az, bz) + radius - BOX_MAX_EPSILON);
		BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
		double deepestPenetration = 0.0;
		double normalX = 0.0;
		double normalY = 0.0;
		double normalZ = 0.0;
		double contactT = 0.0;

		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = minZ; z <= maxZ; z++) {
					// Blocks of this lantern's own column are skipped: the lantern block and the
					// chainCount blocks above it.
					if (isLanternAssemblyBlock(lanternPos.getX(), lanternPos.getY(), lanternPos.getZ(), chainCount, x, y, z)) {
						continue;
					}
					mutablePos.set(x, y, z);
					BlockState blockState = world.getBlockState(mutablePos);
					// Blocks that isSimulatedLanternBlock accepts are skipped here; simulated
					// lanterns meet each other through the neighbour capsules.
					if (blockState.isAir() || isSimulatedLanternBlock(world, blockState, mutablePos)) {
						continue;
					}
					VoxelShape shape = blockState.getCollisionShape(world, mutablePos);
					if (shape.isEmpty()) {
						continue;
					}
					// Boxes are in block-local coordinates and are shifted by the block position;
					// only the deepest contact is kept.
					for (AABB localBox : shape.toAabbs()) {
						if (LanternCollisionMath.capsuleAabb(ax, ay, az, bx, by, bz, radius,
								localBox.minX + x, localBox.minY + y, localBox.minZ + z,
								localBox.maxX + x, localBox.maxY + y, localBox.maxZ + z,
								contact) && contact.penetration > deepestPenetration) {
							deepestPenetration = contact.penetration;
							normalX = contact.normalX;
							normalY = contact.normalY;
							normalZ = contact.normalZ;
							contactT = contact.firstT;
						}
					}
				}
			}
		}

		if (deepestPenetration <= 0.0) {
			return;
		}
		LanternPhysicsDebug.countEnvironmentContact();
		if (finalNode) {
			solver.addNodeContact(solver.lanternNodeIndex(), normalX, normalY, normalZ,
					deepestPenetration,
					ENVIRONMENT_RESTITUTION, ENVIRONMENT_FRICTION);
		} else {
			solver.addSegmentContact(segmentIndex, contactT, normalX, normalY, normalZ,
					deepestPenetration,
					ENVIRONMENT_RESTITUTION, ENVIRONMENT_FRICTION);
		}
	}

	// Capsules published by every simulated lantern this frame, so nearby
	// lanterns collide with each other.
	private static final LanternNeighbourRegistry NEIGHBOURS = new LanternNeighbourRegistry();
	/**
	 * Render frame stamp of the last registry reset. The first publish in a new frame clears the
	 * registry.
	 */
	private static long lastNeighbourFrameStamp = Long.MIN_VALUE;
	private static final List<LanternNeighbourRegistry.Entry> NEIGHBOUR_SCRATCH = new ArrayList<>();
	/**
	 * Shared scratch for mapped points; each caller copies the values out before the next mapping.
	 */
	private static final double[] WORLD_POINT_SCRATCH = new double[3];

	/**
	 * Without a frame the point is already in world space. With one it is mapped, and false is
	 * returned when the mapping fails.
	 */
	private static boolean toWorldPoint(State state, double x, double y, double z, double[] out) {
		if (state.frameVirtualWorld() == null && state.frameTransform == null) {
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
	 * Registry key: block position times 31 plus the frame entity id, which is -1 without a frame.
	 * The same position in two frames therefore gets two keys.
	 */
	private static long neighbourId(State state, BlockPos pos) {
		return pos.asLong() * 31L + (long) state.frameEntityId;
	}

	/**
	 * Publishes this lantern's chain and lantern capsules in world space for the current frame. If
	 * any point fails to map, the method returns at once.
	 */
	private static void publishNeighbourCapsules(State state, BlockPos pos, int chainCount) {
		long frameStamp = LanternRenderClock.frameStamp();
		if (frameStamp != lastNeighbourFrameStamp) {
			lastNeighbourFrameStamp = frameStamp;
			NEIGHBOURS.beginFrame();
		}
		LanternXpbdSolver solver = state.solver;
		double anchorX = state.body.pivotX(pos.getX());
		double anchorY = state.body.pivotY(pos.getY(), chainCount);
		double anchorZ = state.body.pivotZ(pos.getZ());
		LanternNeighbourRegistry.Entry entry = NEIGHBOURS.open(neighbourId(state, pos));

		double[] scratch = WORLD_POINT_SCRATCH;
		for (int segment = 0; segment < chainCount; segment++) {
			if (!toWorldPoint(state, anchorX + solver.segmentStartX(segment),
					anchorY + solver.segmentStartY(segment),
					anchorZ + solver.segmentStartZ(segment), scratch)) {
				return;
			}
			double startX = scratch[0];
			double startY = scratch[1];
			double startZ = scratch[2];
			if (!toWorldPoint(state, anchorX + solver.segmentEndX(segment),
					anchorY + solver.segmentEndY(segment),
					anchorZ + solver.segmentEndZ(segment), scratch)) {
				return;
			}
			NEIGHBOURS.addCapsule(entry, startX, startY, startZ, scratch[0], scratch[1], scratch[2],
					CHAIN_CAPSULE_RADIUS);
		}

		int lanternSegment = solver.lanternSegmentIndex();
		double axisX = solver.segmentEndX(lanternSegment) - solver.segmentStartX(lanternSegment);
		double axisY = solver.segmentEndY(lanternSegment) - solver.segmentStartY(lanternSegment);
		double axisZ = solver.segmentEndZ(lanternSegment) - solver.segmentStartZ(lanternSegment);
		double axisLength = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
		if (axisLength < 1.0e-8) {
			axisX = 0.0;
			axisY = -1.0;
			axisZ = 0.0;
		} else {
			axisX /= axisLength;
			axisY /= axisLength;
			axisZ /= axisLength;
		}
		int lanternNode = solver.lanternNodeIndex();
		double centreX = anchorX + solver.nodeX(lanternNode);
		double centreY = anchorY + solver.nodeY(lanternNode);
		double centreZ = anchorZ + solver.nodeZ(lanternNode);
		if (!toWorldPoint(state,
				centreX - axisX * lanternCapsuleHalfLength(state),
				centreY - axisY * lanternCapsuleHalfLength(state),
				centreZ - axisZ * lanternCapsuleHalfLength(state), scratch)) {
			return;
		}
		double containerStartX = scratch[0];
		double containerStartY = scratch[1];
		double containerStartZ = scratch[2];
		if (!toWorldPoint(state,
				centreX + axisX * lanternCapsuleHalfLength(state),
				centreY + axisY * lanternCapsuleHalfLength(state),
				centreZ + axisZ * lanternCapsuleHalfLength(state), scratch)) {
			return;
		}
		NEIGHBOURS.addCapsule(entry, containerStartX, containerStartY, containerStartZ,
				scratch[0], scratch[1], scratch[2],
				lanternColliderRadius(state));
		NEIGHBOURS.close(entry);
	}

	/**
	 * Collects registry entries near the lantern body's world position, excluding this lantern's
	 * own id, into the shared scratch list. An empty registry or a failed mapping leaves the list
	 * empty.
	 */
	private static void collectNeighbours(State state, BlockPos pos, int chainCount) {
		NEIGHBOUR_SCRATCH.clear();
		if (NEIGHBOURS.isEmpty()) {
			return;
		}
		LanternXpbdSolver solver = state.solver;
		double anchorY = state.body.pivotY(pos.getY(), chainCount);
		double[] scratch = WORLD_POINT_SCRATCH;
		if (!toWorldPoint(state,
				state.body.pivotX(pos.getX()) + solver.nodeX(solver.lanternNodeIndex()),
				anchorY + solver.nodeY(solver.lanternNodeIndex()),
				state.body.pivotZ(pos.getZ()) + solver.nodeZ(solver.lanternNodeIndex()), scratch)) {
			return;
		}
		NEIGHBOURS.collectNear(scratch[0], scratch[1], scratch[2],
				neighbourId(state, pos), NEIGHBOUR_SCRATCH);
	}

	/**
	 * Segments 0 through chainCount are tested against the collected neighbours. The one equal to
	 * the solver's lantern segment uses the body radius and a node contact.
	 */
	private static void applyNeighbourConstraints(State state, BlockPos pos, int chainCount) {
		if (NEIGHBOUR_SCRATCH.isEmpty()) {
			return;
		}
		LanternXpbdSolver solver = state.solver;
		double anchorX = state.body.pivotX(pos.getX());
		double anchorY = state.body.pivotY(pos.getY(), chainCount);
		double anchorZ = state.body.pivotZ(pos.getZ());
		double[] scratch = WORLD_POINT_SCRATCH;
		// Chain links and the lantern segment are all tested against the
		// collected neighbours.
		for (int segment = 0; segment <= chainCount; segment++) {
			boolean finalNode = segment == solver.lanternSegmentIndex();
			double radius = finalNode ? lanternColliderRadius(state) : CHAIN_CAPSULE_RADIUS;
			if (!toWorldPoint(state,
					anchorX + solver.segmentStartX(segment),
					anchorY + solver.segmentStartY(segment),
					anchorZ + solver.segmentStartZ(segment), scratch)) {
				return;
			}
			double ax = scratch[0];
			double ay = scratch[1];
			double az = scratch[2];
			if (!toWorldPoint(state,
					anchorX + solver.segmentEndX(segment),
					anchorY + solver.segmentEndY(segment),
					anchorZ + solver.segmentEndZ(segment), scratch)) {
				return;
			}
			addNeighbourContacts(state, segment, finalNode,
					ax, ay, az, scratch[0], scratch[1], scratch[2], radius);
		}
	}

	/**
	 * Keeps the deepest overlap over every neighbour capsule and adds one contact with the lantern
	 * restitution and friction.
	 */
	private static void addNeighbourContacts(
			State state,
			int segmentIndex,
			boolean finalNode,
			double ax, double ay, double az,
			double bx, double by, double bz,
			double radius
	) {
		LanternCollisionMath.Contact contact = state.environmentContact;
		double deepestPenetration = 0.0;
		double normalX = 0.0;
		double normalY = 0.0;
		double normalZ = 0.0;
		double contactT = 0.0;
		for (int g = 0; g < NEIGHBOUR_SCRATCH.size(); g++) {
			LanternNeighbourRegistry.Entry neighbour = NEIGHBOUR_SCRATCH.get(g);
			for (int s = 0; s < neighbour.capsuleCount; s++) {
				if (LanternCollisionMath.capsuleCapsule(ax, ay, az, bx, by, bz, radius,
						neighbour.startX[s], neighbour.startY[s], neighbour.startZ[s],
						neighbour.endX[s], neighbour.endY[s], neighbour.endZ[s],
						neighbour.radius[s], contact)
						&& contact.penetration > deepestPenetration) {
					deepestPenetration = contact.penetration;
					normalX = contact.normalX;
					normalY = contact.normalY;
					normalZ = contact.normalZ;
					contactT = contact.firstT;
				}
			}
		}
		if (deepestPenetration <= 0.0) {
			return;
		}
		// Each lantern resolves half of the shared overlap.
		deepestPenetration *= 0.5;
		// The world normal is mapped into frame space and renormalized. A failed mapping or a
		// near-zero result adds no contact.
		double[] localNormal = frameWorldDirectionToLocal(state, normalX, normalY, normalZ);
		if (localNormal == null) {
			return;
		}
		double length = localNormal[0] * localNormal[0]
				+ localNormal[1] * localNormal[1] + localNormal[2] * localNormal[2];
		if (length < 1.0e-10) {
			return;
		}
		length = 1.0 / Math.sqrt(length);
		normalX = localNormal[0] * length;
		normalY = localNormal[1] * length;
		normalZ = localNormal[2] * length;
		LanternPhysicsDebug.countNeighbourContact();
		if (finalNode) {
			state.solver.addNodeContact(state.solver.lanternNodeIndex(),
					normalX, normalY, normalZ, deepestPenetration,
					LANTERN_NEIGHBOUR_RESTITUTION, LANTERN_NEIGHBOUR_FRICTION);
		} else {
			state.solver.addSegmentContact(segmentIndex, contactT, normalX, normalY, normalZ,
					deepestPenetration,
					LANTERN_NEIGHBOUR_RESTITUTION, LANTERN_NEIGHBOUR_FRICTION);
		}
	}

	/**
	 * True for blocks that isSupportedHangingLantern or AuroraWallLanterns.isDrivenIn accept, and
	 * for vertical chains for which isChainBelowConnectedToLantern holds.
	 */
	private static boolean isSimulatedLanternBlock(Level world, BlockState blockState, BlockPos pos) {
		if (LanternChainHelper.isSupportedHangingLantern(blockState)
				|| AuroraWallLanterns.isDrivenIn(world, blockState)) {
			return true;
		}
		return LanternChainHelper.isVerticalChain(blockState)
				&& LanternChainHelper.isChainBelowConnectedToLantern(world, pos);
	}

	/**
	 * True for the lantern's own block and the chainCount blocks directly above it. A lantern at y
	 * 60 with 3 links owns y 60 to 63 in its column.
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

		int offset = blockY - lanternY;
		return offset > 0 && offset <= chainCount;
	}

	/**
	 * Same block test as the untransformed pass, but the capsules are mapped to world space and
	 * the blocks come from the frame's real level. The lantern's own column is not skipped here.
	 */
	private static void applyTransformedEnvironmentColliderConstraints(
			BlockPos lanternPos, State state, int chainCount) {
		LanternXpbdSolver solver = state.solver;
		double anchorX = state.body.pivotX(lanternPos.getX());
		double anchorY = state.body.pivotY(lanternPos.getY(), chainCount);
		double anchorZ = state.body.pivotZ(lanternPos.getZ());
		for (int segment = 0; segment < chainCount; segment++) {
			addTransformedEnvironmentCapsule(state, segment, false,
					anchorX + solver.segmentStartX(segment),
					anchorY + solver.segmentStartY(segment),
					anchorZ + solver.segmentStartZ(segment),
					anchorX + solver.segmentEndX(segment),
					anchorY + solver.segmentEndY(segment),
					anchorZ + solver.segmentEndZ(segment),
					CHAIN_CAPSULE_RADIUS);
		}
		int lanternSegment = solver.lanternSegmentIndex();
		int lanternNode = solver.lanternNodeIndex();
		double axisX = solver.segmentEndX(lanternSegment) - solver.segmentStartX(lanternSegment);
		double axisY = solver.segmentEndY(lanternSegment) - solver.segmentStartY(lanternSegment);
		double axisZ = solver.segmentEndZ(lanternSegment) - solver.segmentStartZ(lanternSegment);
		double length = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
		if (length < 1.0e-8) {
			axisX = 0.0;
			axisY = -1.0;
			axisZ = 0.0;
		} else {
			axisX /= length;
			axisY /= length;
			axisZ /= length;
		}
		double centerX = anchorX + solver.nodeX(lanternNode);
		double centerY = anchorY + solver.nodeY(lanternNode);
		double centerZ = anchorZ + solver.nodeZ(lanternNode);
		addTransformedEnvironmentCapsule(state, lanternSegment, true,
				centerX - axisX * lanternCapsuleHalfLength(state),
				centerY - axisY * lanternCapsuleHalfLength(state),
				centerZ - axisZ * lanternCapsuleHalfLength(state),
				centerX + axisX * lanternCapsuleHalfLength(state),
				centerY + axisY * lanternCapsuleHalfLength(state),
				centerZ + axisZ * lanternCapsuleHalfLength(state),
				lanternColliderRadius(state));
	}

	private static void addTransformedEnvironmentCapsule(
			State state, int segmentIndex, boolean finalNode,
			double localAx, double localAy, double localAz,
			double localBx, double localBy, double localBz, double radius) {
		double[] a = frameLocalPointToWorld(state, localAx, localAy, localAz);
		double[] b = frameLocalPointToWorld(state, localBx, localBy, localBz);
		if (a == null || b == null) {
			return;
		}
		double ax = a[0], ay = a[1], az = a[2];
		double bx = b[0], by = b[1], bz = b[2];
		int minX = Mth.floor(Math.min(ax, bx) - radius);
		int minY = Mth.floor(Math.min(ay, by) - radius);
		int minZ = Mth.floor(Math.min(az, bz) - radius);
		int maxX = Mth.floor(Math.max(ax, bx) + radius - BOX_MAX_EPSILON);
		int maxY = Mth.floor(Math.max(ay, by) + radius - BOX_MAX_EPSILON);
		int maxZ = Mth.floor(Math.max(az, bz) + radius - BOX_MAX_EPSILON);
		// The real level is read after the mapping; if it has been collected, no contact is added.
		Level frameWorld = state.frameRealWorld();
		if (frameWorld == null) {
			return;
		}
		BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
		LanternCollisionMath.Contact contact = state.environmentContact;
		double deepestPenetration = 0.0;
		double normalX = 0.0;
		double normalY = 0.0;
		double normalZ = 0.0;
		double contactT = 0.0;
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = minZ; z <= maxZ; z++) {
					mutablePos.set(x, y, z);
					BlockState blockState = frameWorld.getBlockState(mutablePos);
					if (blockState.isAir() || isSimulatedLanternBlock(frameWorld, blockState, mutablePos)) {
						continue;
					}
					VoxelShape shape = blockState.getCollisionShape(frameWorld, mutablePos);
					if (shape.isEmpty()) {
						continue;
					}
					for (AABB localBox : shape.toAabbs()) {
						if (LanternCollisionMath.capsuleAabb(ax, ay, az, bx, by, bz, radius,
								localBox.minX + x, localBox.minY + y, localBox.minZ + z,
								localBox.maxX + x, localBox.maxY + y, localBox.maxZ + z,
								contact) && contact.penetration > deepestPenetration) {
							deepestPenetration = contact.penetration;
							normalX = contact.normalX;
							normalY = contact.normalY;
							normalZ = contact.normalZ;
							contactT = contact.firstT;
						}
					}
				}
			}
		}
		if (deepestPenetration <= 0.0) {
			return;
		}
		// The normal is mapped back into frame space and renormalized. Unlike neighbour contacts,
		// the penetration is not halved.
		double[] localNormal = frameWorldDirectionToLocal(state, normalX, normalY, normalZ);
		if (localNormal == null) {
			return;
		}
		double length = localNormal[0] * localNormal[0]
				+ localNormal[1] * localNormal[1] + localNormal[2] * localNormal[2];
		if (length < 1.0e-10) {
			return;
		}
		length = 1.0 / Math.sqrt(length);
		normalX = localNormal[0] * length;
		normalY = localNormal[1] * length;
		normalZ = localNormal[2] * length;
		if (finalNode) {
			state.solver.addNodeContact(state.solver.lanternNodeIndex(), normalX, normalY, normalZ,
					deepestPenetration,
					ENVIRONMENT_RESTITUTION, ENVIRONMENT_FRICTION);
		} else {
			state.solver.addSegmentContact(segmentIndex, contactT, normalX, normalY, normalZ,
					deepestPenetration,
					ENVIRONMENT_RESTITUTION, ENVIRONMENT_FRICTION);
		}
	}

	// ------------------------------------------------------------------
	// Config accessors
	// ------------------------------------------------------------------

	private static LanternPhysicsTuning getPhysicsTuning() {
		// Tuning for the current config, taken from the cache.
		return PHYSICS_TUNING_CACHE.get(SwingingLanterns.CONFIG);
	}

	/**
	 * Hit force multiplier clamped to 0..2. With no config it is 0, which makes the hit entry
	 * points return early.
	 */
	private static float getHitForceMultiplier() {
		LanternConfig cfg = SwingingLanterns.CONFIG;
		float value = cfg != null ? cfg.hitSwingForceMultiplier : 0.0F;
		return Mth.clamp(value, 0.0F, 2.0F);
	}

	/**
	 * Knockback scale per level, clamped to 0..5, and 2.75 when no config is loaded.
	 */
	private static float getKnockbackScalePerLevel() {
		LanternConfig cfg = SwingingLanterns.CONFIG;
		float value = cfg != null ? cfg.physicsHitKnockbackPerLevel : 2.75F;
		return Mth.clamp(value, 0.0F, 5.0F);
	}

	// Per-tick position deltas larger than this (teleports, chunk loading)
	// are not real movement and are ignored.
	private static final double MAX_ENTITY_TICK_DELTA = 8.0;

	/**
	 * Contact velocity uses xo, yo and zo, the previous-tick position.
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
	 * A delta of 0.3 passes unchanged; 12 or NaN becomes 0.
	 */
	private static double clampEntityDelta(double delta) {
		return Double.isFinite(delta) && Math.abs(delta) <= MAX_ENTITY_TICK_DELTA
				? delta
				: 0.0;
	}

	// Passive impacts keep working when hit swings are disabled: a
	// multiplier of 0 maps to the neutral 1.
	private static float getPassiveImpactForceMultiplier() {
		// No config gives 1. Positive values are clamped to at most 2, so 3 becomes 2.
		LanternConfig cfg = SwingingLanterns.CONFIG;
		float value = cfg != null ? cfg.hitSwingForceMultiplier : 1.0F;
		if (value <= 0.0F) {
			return 1.0F;
		}
		return Mth.clamp(value, 0.0F, 2.0F);
	}

	/**
	 * Plays the lantern block's hit sound unless the body has server-authored swings. The sound
	 * plays in the frame's real level if that is alive, at the anchor when carried and at the
	 * block centre otherwise.
	 */
	private static void playLanternHitSound(State state, Level world, BlockPos pos) {
		if (state != null && state.body.serverAuthoredSwings()) {
			return;
		}
		BlockState blockState = world.getBlockState(pos);
		SoundEvent hitSound = blockState.getSoundType().getHitSound();
		Level frameWorld = state == null ? null : state.frameRealWorld();
		Level soundWorld = frameWorld != null ? frameWorld : world;
		boolean anchored = state != null && Double.isFinite(state.worldAnchorX);
		double x = anchored ? state.worldAnchorX : pos.getX() + 0.5;
		double y = anchored ? state.worldAnchorY : pos.getY() + 0.5;
		double z = anchored ? state.worldAnchorZ : pos.getZ() + 0.5;
		Minecraft client = Minecraft.getInstance();
		soundWorld.playSound(
				client == null ? null : client.player,
				x,
				y,
				z,
				hitSound,
				SoundSource.BLOCKS,
				0.8F,
				1.0F
		);
	}
}
