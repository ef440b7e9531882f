package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.physics.LanternExplosionBurstQueue;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.client.Minecraft;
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
 * Bridge between runtime projectile and explosion callbacks and the projectile impact path.
 *
 * <p>When a projectile strikes a dangling lantern (or a vertical chain above it), this seam
 * converts that event into an impact payload and records it via
 * {@link ProjectileImpactTracker}.
 */
public final class ProjectileImpactHooks {
	/** Explosions weaker than this are ignored entirely. */
	private static final float MIN_EXPLOSION_POWER = 1.0F;
	/** Burst radius grows this many blocks per unit of explosion power. */
	private static final double EXPLOSION_RADIUS_PER_POWER = 2.0D;
	/** Peak burst speed grows this much per unit of explosion power. */
	private static final double EXPLOSION_SPEED_PER_POWER = 0.8D;
	/** Fixed burst radius added before the per-power term. */
	private static final double EXPLOSION_RADIUS_BASE = 0.6D;
	/** Fixed burst speed added before the per-power term. */
	private static final double EXPLOSION_SPEED_BASE = 0.5D;
	/** Hard cap on the burst radius; also bounds the nearby-lantern scan. */
	private static final double EXPLOSION_MAX_RADIUS = 8.0D;

	private ProjectileImpactHooks() {
	}

	/**
	 * Turns a projectile hit on a lantern, or on a vertical chain above one, into a recorded
	 * impact. Non-block hits and levels that match no client dimension are dropped.
	 */
	public static void trackProjectileCollision(Projectile projectile, HitResult hitResult) {
		if (projectile == null || hitResult == null) {
			return;
		}
		if (diagnosticsEnabled()) {
			Level entered = projectile.level();
			SwingingLanterns.LOGGER.info("[SL-HIT] onHit {} lato={} tipo={}", projectile.getType(), entered == null ? "?" : entered.isClientSide() ? "CLIENT" : "SERVER", hitResult.getType());
		}
		if (projectile instanceof AbstractArrow) {
			// A nearly stopped arrow does not push the lantern.
			Vec3 arrowVelocity = projectile.getDeltaMovement();
			double speedSq = arrowVelocity.x * arrowVelocity.x + arrowVelocity.y * arrowVelocity.y + arrowVelocity.z * arrowVelocity.z;
			// 0.0004 is 0.02 squared, so arrows slower than 0.02 blocks per tick are ignored.
			if (speedSq < 0.0004D) {
				return;
			}
		}

		Level world = projectile.level();
		if (world == null) {
			return;
		}
		// On an integrated server the projectile may live in the server-side level: use the
		// client level instead when the dimension matches.
		if (!world.isClientSide()) {
			Minecraft client = Minecraft.getInstance();
			Level clientLevel = client == null ? null : client.level;
			// A server level in a different dimension from the client's has nothing on screen to
			// push.
			if (clientLevel == null || clientLevel.dimension() != world.dimension()) {
				return;
			}
			world = clientLevel;
		}

		if (!(hitResult instanceof BlockHitResult blockHitResult)) {
			if (diagnosticsEnabled()) {
				SwingingLanterns.LOGGER.info("[SL-HIT] {} ha colpito qualcosa che non e un blocco: {}", projectile.getType(), hitResult.getType());
			}
			return;
		}
		ResolvedTarget target = resolveTarget(world, blockHitResult.getBlockPos());
		if (diagnosticsEnabled()) {
			SwingingLanterns.LOGGER.info("[SL-HIT] {} su blocco {} -> lanterna risolta: {}", projectile.getType(), blockHitResult.getBlockPos(), target == null ? "NESSUNA" : target.lanternPos());
		}
		if (target == null) {
			return;
		}

		Vec3 velocity = projectile.getDeltaMovement();
		float awayX = 0.0F;
		float awayZ = 0.0F;

		// This is the horizontal speed. At 0.0001 or less the direction comes from the fallbacks
		// below.
		float horizontalSpeed = (float) Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
		if (horizontalSpeed > 0.0001F) {
			float invLength = 1.0F / horizontalSpeed;
			awayX = (float) (velocity.x * invLength);
			awayZ = (float) (velocity.z * invLength);
		}

		// Fallback order: horizontal velocity, the struck face, the direction to the lantern, then
		// yaw. The face normal is negated so the push goes into the block. UP and DOWN faces have
		// no X or Z step, so they fall through.
		if (awayX * awayX + awayZ * awayZ < 0.0001F) {
			// No horizontal drift: fall back to the struck face's normal.
			float faceX = blockHitResult.getDirection().getStepX();
			float faceZ = blockHitResult.getDirection().getStepZ();
			float faceLenSq = faceX * faceX + faceZ * faceZ;
			if (faceLenSq > 0.0001F) {
				float invLength = Mth.invSqrt(faceLenSq);
				awayX = -faceX * invLength;
				awayZ = -faceZ * invLength;
			}
		}

		if (awayX * awayX + awayZ * awayZ < 0.0001F) {
			// Then to the horizontal direction from the projectile to the lantern.
			double dirX = target.lanternPos().getX() + 0.5D - projectile.getX();
			double dirZ = target.lanternPos().getZ() + 0.5D - projectile.getZ();
			// This holds the squared length, so invSqrt gives 1/length. For example, (3, 4) gives
			// 25, then 0.2, then the unit direction (0.6, 0.8).
			float lengthSq = (float) (dirX * dirX + dirZ * dirZ);
			if (lengthSq > 0.0001F) {
				float inv = Mth.invSqrt(lengthSq);
				awayX = (float) (dirX * inv);
				awayZ = (float) (dirZ * inv);
			}
		}

		if (awayX * awayX + awayZ * awayZ < 0.0001F) {
			// Last resort: the projectile's yaw.
			float yawRad = projectile.getYRot() * Mth.DEG_TO_RAD;
			awayX = -Mth.sin(yawRad);
			awayZ = Mth.cos(yawRad);
		}

		if (awayX * awayX + awayZ * awayZ < 0.0001F) {
			return;
		}

		Vec3 hitPos = blockHitResult.getLocation();
		ProjectileImpactTracker.recordImpact(
			world,
			target.lanternPos(),
			velocity.x,
			velocity.y,
			velocity.z,
			awayX,
			awayZ,
			hitPos.x,
			hitPos.y,
			hitPos.z,
			target.offsetX(),
			target.offsetY(),
			target.offsetZ(),
			target.linkIndex(),
			projectile.getId(),
			world.getGameTime()
		);
	}

	/**
	 * Explosion impact seam. Records the blast in {@link LanternExplosionBurstQueue} and an
	 * impact via {@link ProjectileImpactTracker} for each lantern within the burst radius.
	 *
	 * @param world the world where explosion origin is resolved; must be client level to run
	 * @param x explosion world X coordinate
	 * @param y explosion world Y coordinate
	 * @param z explosion world Z coordinate
	 * @param power explosion power value used for burst radius and speed
	 */
	public static void applyExplosionBurst(Level world, double x, double y, double z, float power) {
		if (diagnosticsEnabled()) {
			SwingingLanterns.LOGGER.info("[SL-BOTTO] esplosione potenza={} a ({}, {}, {}) soglia={} attivo={}", power, x, y, z, MIN_EXPLOSION_POWER, isExplosionBurstEnabled());
		}
		// Runs only on a client level, for a finite power of at least 1, with physics and bursts
		// both enabled.
		if (world == null || !world.isClientSide() || !Float.isFinite(power) || power < MIN_EXPLOSION_POWER || !isExplosionBurstEnabled()) {
			return;
		}

		// With scales of 1, power 4 gives a radius of 0.6 + 8 = 8.6, capped to 8, and a speed of
		// 0.5 + 3.2 = 3.7. Speed has no cap beyond the scale's maximum of 3.
		double radius = Math.min((EXPLOSION_RADIUS_BASE + EXPLOSION_RADIUS_PER_POWER * power) * burstRadiusScale(), EXPLOSION_MAX_RADIUS);
		double speed = (EXPLOSION_SPEED_BASE + EXPLOSION_SPEED_PER_POWER * power) * burstForceScale();
		LanternExplosionBurstQueue.record(x, y, z, radius, speed, world.getGameTime());
		// -1 marks a burst with no source entity.
		applyRadialBurst(world, x, y, z, radius, speed, -1);
	}

	/** Logs a step of the explosion packet path when diagnostics are on. */
	public static void reportExplosionPacket(String stage) {
		if (diagnosticsEnabled()) {
			SwingingLanterns.LOGGER.info("[SL-BOTTO] pacchetto: {}", stage);
		}
	}

	private static boolean isExplosionBurstEnabled() {
		LanternConfig cfg = SwingingLanterns.CONFIG;
		return cfg == null || (cfg.physicsEnabled && cfg.physicsExplosionBurstEnabled);
	}

	private static double burstForceScale() {
		LanternConfig cfg = SwingingLanterns.CONFIG;
		return cfg == null ? 1.0D : clampBurstScale(cfg.physicsExplosionBurstForce);
	}

	private static double burstRadiusScale() {
		LanternConfig cfg = SwingingLanterns.CONFIG;
		return cfg == null ? 1.0D : clampBurstScale(cfg.physicsExplosionBurstRadius);
	}

	private static double clampBurstScale(float value) {
		if (!Float.isFinite(value)) {
			return 1.0D;
		}
		// A non-finite value falls back to 1. Any other value is clamped to [0, 3].
		return Math.max(LanternConfig.MIN_PHYSICS_EXPLOSION_BURST_SCALE,
				Math.min(LanternConfig.MAX_PHYSICS_EXPLOSION_BURST_SCALE, value));
	}

	private static boolean diagnosticsEnabled() {
		LanternConfig cfg = SwingingLanterns.CONFIG;
		// Diagnostics follow the debug overlay keybind setting and are off when no config is
		// loaded.
		return cfg != null && cfg.debugOverlayKeybindEnabled;
	}

	/**
	 * Scans for nearby lanterns and feeds radial impulses to lantern targets.
	 */
	public static void applyRadialBurst(Level world, double burstX, double burstY, double burstZ, double burstRadius, double burstSpeed, int sourceEntityId) {
		// Scans a cube of side 2*ceil(r)+1; at r = 8 that is 17^3 = 4913 block reads. Lanterns
		// that speedAt gives 0 or less for are skipped.
		int radius = (int) Math.ceil(burstRadius);
		int centerX = (int) Math.floor(burstX);
		int centerY = (int) Math.floor(burstY);
		int centerZ = (int) Math.floor(burstZ);
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		long worldTime = world.getGameTime();

		for (int dx = -radius; dx <= radius; dx++) {
			for (int dy = -radius; dy <= radius; dy++) {
				for (int dz = -radius; dz <= radius; dz++) {
					cursor.set(centerX + dx, centerY + dy, centerZ + dz);
					BlockState state = world.getBlockState(cursor);
					if (!LanternChainHelper.isSupportedHangingLantern(state) && !AuroraWallLanterns.isDriven(state)) {
						continue;
					}

					double lanternX = cursor.getX() + 0.5D;
					double lanternY = cursor.getY() + 0.5D;
					double lanternZ = cursor.getZ() + 0.5D;
					double offsetX = lanternX - burstX;
					double offsetY = lanternY - burstY;
					double offsetZ = lanternZ - burstZ;
					double distance = Math.sqrt(offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ);
					double speed = LanternExplosionBurstQueue.speedAt(distance, burstRadius, burstSpeed);
					if (speed <= 0.0D) {
						continue;
					}

					double dirX = 1.0D;
					double dirY = 0.0D;
					double dirZ = 0.0D;
					// A lantern exactly at the burst centre is pushed along +X.
					if (distance > 0.0001D) {
						double invDistance = 1.0D / distance;
						dirX = offsetX * invDistance;
						dirY = offsetY * invDistance;
						dirZ = offsetZ * invDistance;
					}

					float dirXNorm = 1.0F;
					float dirZNorm = 0.0F;
					float horizontal = (float) Math.sqrt(dirX * dirX + dirZ * dirZ);
					// A lantern straight above or below the blast gets +X as its horizontal
					// direction.
					if (horizontal > 0.0001F) {
						dirXNorm = (float) (dirX / horizontal);
						dirZNorm = (float) (dirZ / horizontal);
					}

					// Zero offsets and link index -1 record the burst as a direct hit on the
					// lantern, centred on its block.
					ProjectileImpactTracker.recordImpact(
							world,
							cursor.immutable(),
							dirX * speed,
							dirY * speed,
							dirZ * speed,
							dirXNorm,
							dirZNorm,
							lanternX,
							lanternY,
							lanternZ,
							0,
							0,
							0,
							-1,
							sourceEntityId,
							worldTime
					);
				}
			}
		}
	}

	private static ResolvedTarget resolveTarget(Level world, BlockPos hitPos) {
		BlockState hitState = world.getBlockState(hitPos);
		if (LanternChainHelper.isSupportedHangingLantern(hitState) || AuroraWallLanterns.isDriven(hitState)) {
			// The lantern itself was hit, so there is no offset and no link (-1).
			return new ResolvedTarget(hitPos.immutable(), 0, 0, 0, -1);
		}

		if (!LanternChainHelper.isVerticalChain(hitState)) {
			return null;
		}

		// Follow the vertical chain down to the lantern hanging from it.
		BlockPos.MutableBlockPos cursor = hitPos.mutable();
		// The walk goes down at most 32 blocks. Any block that is neither chain nor a supported
		// hanging lantern ends it with no target.
		for (int i = 0; i < LanternChainHelper.MAX_CHAIN_SEGMENTS; i++) {
			cursor.move(Direction.DOWN);
			BlockState state = world.getBlockState(cursor);
			if (LanternChainHelper.isVerticalChain(state)) {
				continue;
			}
			if (!LanternChainHelper.isSupportedHangingLantern(state)) {
				return null;
			}

			BlockPos lanternPos = cursor.immutable();
			int offsetX = hitPos.getX() - lanternPos.getX();
			int offsetY = hitPos.getY() - lanternPos.getY();
			int offsetZ = hitPos.getZ() - lanternPos.getZ();
			// The chain block just above the lantern (offsetY 1) is link 0, two above is link 1,
			// and so on. Values are clamped at 0.
			int colliderIndex = Math.max(0, offsetY - 1);
			return new ResolvedTarget(lanternPos, offsetX, offsetY, offsetZ, colliderIndex);
		}

		return null;
	}

	/**
	 * The lantern a hit resolves to, the hit block's offset from it and the chain link index
	 * ({@code -1} when the lantern itself was hit).
	 */
	private record ResolvedTarget(BlockPos lanternPos, int offsetX, int offsetY, int offsetZ, int linkIndex) {
	}
}
