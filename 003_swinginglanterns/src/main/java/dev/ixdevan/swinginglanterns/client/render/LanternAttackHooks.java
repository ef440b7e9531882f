package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.physics.LanternHandHitQueue;
import dev.ixdevan.swinginglanterns.physics.LanternRemoteSwingCooldown;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Turns player attacks on lantern assemblies into hand hits for the lantern physics.
 *
 * <p>Two lanes feed the one hand-hit queue. {@code onLocalAttack} covers the local player, using
 * the block under the crosshair. {@code onRemoteSwing} approximates hits from other players'
 * main-hand swings, checked against their reach, block restrictions and a per-player cooldown.
 */
public final class LanternAttackHooks {
	/** Swing action ordinal for the main hand. */
	private static final int SWING_MAIN_HAND = 0;

	private LanternAttackHooks() {
	}

	/**
	 * Queues a hand hit when the local player attacks a lantern assembly that is the block under
	 * the crosshair.
	 *
	 * @param pos hit block position that the local player is starting to attack
	 */
	public static void onLocalAttack(BlockPos pos) {
		// A null position is ignored. With no config loaded, physics counts as on.
		if (pos == null || !isPhysicsEnabled()) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.player == null || client.level == null) {
			return;
		}
		HitResult hitResult = client.hitResult;
		if (!(hitResult instanceof BlockHitResult blockHit)) {
			return;
		}
		// The hit point comes from the crosshair. It is used only when the attacked block is the
		// one under the crosshair and is a lantern, chain or driven wall lantern.
		if (!blockHit.getBlockPos().equals(pos) || !isLanternAssembly(client.level, pos)) {
			return;
		}
		Vec3 location = blockHit.getLocation();
		if (location == null) {
			return;
		}
		Player player = client.player;
		// The hand hit carries the block, the hit point, the attacker's eye position, the
		// knockback level and the time in milliseconds.
		LanternHandHitQueue.offer(
			pos.getX(), pos.getY(), pos.getZ(),
			location.x, location.y, location.z,
			player.getX(), player.getEyeY(), player.getZ(),
			LanternHitEnchantments.knockbackLevel(player),
			Util.getMillis()
		);
	}

	/**
	 * Queues a hand hit when another player's main-hand swing targets a lantern assembly within
	 * that player's block reach, the block is not restricted for them and the per-player cooldown
	 * allows it. This is a visual approximation of their hit.
	 *
	 * @param level swing delivery level; {@code null} is ignored
	 * @param entityId the swinging player's entity id; non-players and self are ignored
	 * @param action swing action ordinal (0 = main hand)
	 */
	public static void onRemoteSwing(ClientLevel level, int entityId, int action) {
		// Only main-hand swings (action 0) count; every other action is dropped.
		if (level == null || action != SWING_MAIN_HAND) {
			return;
		}
		if (!isPhysicsEnabled() || !remoteHitsEnabled()) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		if (client == null) {
			return;
		}
		Entity entity = level.getEntity(entityId);
		// Non-players and spectators never produce a hit.
		if (!(entity instanceof Player player) || player.isSpectator()) {
			return;
		}
		// Without this, the local player's own swing would be queued a second time.
		if (player == client.player) {
			return; // handled by the local lane
		}
		final double reach = player.blockInteractionRange();
		// A NaN, infinite or non-positive reach cannot be picked against, so the swing is dropped.
		if (!Double.isFinite(reach) || reach <= 0.0) {
			return;
		}
		// Partial tick 0 and no fluids: the ray starts from the player's current position and
		// passes through water.
		HitResult hit = player.pick(reach, 0.0F, false);
		// A miss still comes back as a BlockHitResult of type MISS, so both checks are needed.
		if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
			return;
		}
		Vec3 location = blockHit.getLocation();
		Vec3 eye = player.getEyePosition(0.0F);
		if (location == null || eye == null || location.distanceTo(eye) > reach) {
			return; // hit lies beyond reach
		}
		BlockPos pos = blockHit.getBlockPos();
		if (!isLanternAssembly(level, pos)) {
			return;
		}
		GameType mode = player instanceof AbstractClientPlayer abstractClientPlayer
				? abstractClientPlayer.gameMode() : GameType.SURVIVAL; // survival is strictest
		if (player.blockActionRestricted(level, pos, mode)) {
			return;
		}
		final long nowMs = Util.getMillis();
		// Rate-limited per player and block, so repeated swings at one lantern do not stack up
		// hits.
		if (!LanternRemoteSwingCooldown.allow(entityId, pos.getX(), pos.getY(), pos.getZ(), nowMs)) {
			return;
		}
		// The same nowMs stamps the cooldown and the queued hit.
		LanternHandHitQueue.offer(
			pos.getX(), pos.getY(), pos.getZ(),
			location.x, location.y, location.z,
			player.getX(), player.getEyeY(), player.getZ(),
			LanternHitEnchantments.knockbackLevel(player),
			nowMs
		);
	}

	private static boolean isLanternAssembly(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		// Chains and driven wall lanterns count too, so striking the chain swings the lantern
		// below it.
		return LanternChainHelper.isSupportedHangingLantern(state)
				|| LanternChainHelper.isChain(state)
				|| AuroraWallLanterns.isDriven(state);
	}

	private static boolean isPhysicsEnabled() {
		LanternConfig cfg = SwingingLanterns.CONFIG;
		return cfg == null || cfg.physicsEnabled;
	}

	/** Switch for hits from other players' swings. */
	private static boolean remoteHitsEnabled() {
		LanternConfig cfg = SwingingLanterns.CONFIG;
		return cfg == null || cfg.physicsRemotePlayerHits;
	}
}
