/*
 * Turns attack swings into lantern hit events on the client. The local player's attack and other
 * players' swing packets both end in LanternHandHitQueue.offer, which receives the block position,
 * the exact hit point, the attacker's eye position, a knockback level and a millisecond timestamp.
 * The local path uses the current crosshair ray. The remote path rebuilds the ray from the actor's
 * synced pose and adds reach, game-mode and per-actor cooldown checks. Either path stops silently
 * when physics is off in config or when the struck block is not a lantern, a chain or a driven
 * wall lantern.
 */
package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.physics.LanternHandHitQueue;
import dev.ixdevan.swinginglanterns.physics.LanternRemoteSwingCooldown;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-only routing from player attack intent into the physics hit queue.
 */
public final class LanternAttackHooks {
    /**
     * Compared against the swing packet's action id, so only main-hand swings count as attacks.
     */
    private static final int SWING_MAIN_HAND = 0;

    private LanternAttackHooks() {
    }

    /**
     * Queues a hit only when the given position is the block the crosshair currently targets, so
     * the queued hit point comes from the real ray and not from a guess.
     */
    public static void onLocalAttack(BlockPos pos) {
        if (pos == null || !isPhysicsEnabled()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }

        if (!(minecraft.hitResult instanceof BlockHitResult blockHit)) {
            return;
        }
        // A different block here means the ray's hit location lies on another block, so it cannot
        // describe this attack.
        if (!blockHit.getBlockPos().equals(pos)) {
            return;
        }
        if (!isLanternAssembly(minecraft.level, pos)) {
            return;
        }

        Vec3 hitLocation = blockHit.getLocation();
        if (hitLocation == null) {
            return;
        }

        var player = minecraft.player;
        // The eye height, not the feet, is passed as the attacker origin, and the same values are
        // used in the remote path below.
        LanternHandHitQueue.offer(pos.getX(), pos.getY(), pos.getZ(),
                hitLocation.x, hitLocation.y, hitLocation.z,
                player.getX(), player.getEyeY(), player.getZ(),
                LanternHitEnchantments.knockbackLevel(player),
                Util.getMillis());
    }

    /**
     * Packet-driven fallback for other players' attacks. Uses the actor's
     * synced position and rotation to reconstruct the lantern they hit.
     */
    public static void onRemoteSwing(ClientLevel level, int actorId, int action) {
        // Off-hand swings and disabled settings are rejected before any entity lookup.
        if (level == null || action != SWING_MAIN_HAND || !isPhysicsEnabled() || !remoteHitsEnabled()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        Entity actorEntity = level.getEntity(actorId);
        if (!(actorEntity instanceof Player actor) || actor.isSpectator()) {
            return;
        }
        // The packet carries only the swing, so the target must be rebuilt from the actor's synced
        // state.
        if (actor == minecraft.player) {
            // The local attack raycast already queues this swing. Avoid a second
            // copy from the server's loopback swing packet.
            return;
        }
        // A non-finite or non-positive reach would make both the pick and the distance check
        // meaningless.
        double range = actor.blockInteractionRange();
        if (!Double.isFinite(range) || range <= 0.0) {
            return;
        }
        // The ray is cast with partial tick 0 and ignores fluids, so it follows the actor's last
        // synced rotation rather than an interpolated one.
        HitResult result = actor.pick(range, 0.0f, false);
        if (!(result instanceof BlockHitResult blockHit) || result.getType() != HitResult.Type.BLOCK) {
            return;
        }
        Vec3 hitLocation = blockHit.getLocation();
        Vec3 eye = actor.getEyePosition();
        // The ray is cast with the same reach, so this rejects a hit point beyond the eye distance
        // it allows.
        if (hitLocation == null || eye == null || hitLocation.distanceTo(eye) > range) {
            return;
        }
        BlockPos pos = blockHit.getBlockPos();
        if (!isLanternAssembly(level, pos)) {
            return;
        }

        // The game mode comes from the tab-list entry. When the connection or the entry is
        // missing, survival is assumed.
        PlayerInfo tabEntry = minecraft.getConnection() == null
                ? null
                : minecraft.getConnection().getPlayerInfo(actor.getUUID());
        GameType mode = tabEntry == null || tabEntry.getGameMode() == null
                ? GameType.SURVIVAL
                : tabEntry.getGameMode();
        if (actor.blockActionRestricted(level, pos, mode)) {
            return;
        }

        long now = Util.getMillis();
        // The cooldown is keyed by actor and block and uses the same timestamp that is queued,
        // which throttles repeated packets for one lantern.
        if (!LanternRemoteSwingCooldown.allow(actorId, pos.getX(), pos.getY(), pos.getZ(), now)) {
            return;
        }
        LanternHandHitQueue.offer(pos.getX(), pos.getY(), pos.getZ(),
                hitLocation.x, hitLocation.y, hitLocation.z,
                actor.getX(), actor.getEyeY(), actor.getZ(),
                LanternHitEnchantments.knockbackLevel(actor),
                now);
    }

    /**
     * Chains count as targets here as well, so hitting the chain above a lantern still queues a
     * hit at the chain's position.
     */
    private static boolean isLanternAssembly(Level level, BlockPos pos) {
        BlockState target = level.getBlockState(pos);
        return LanternChainHelper.isSupportedHangingLantern(target)
                || LanternChainHelper.isChain(target)
                || dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns.isDriven(target);
    }

    /**
     * A null config counts as enabled, and remoteHitsEnabled follows the same rule.
     */
    private static boolean isPhysicsEnabled() {
        dev.ixdevan.swinginglanterns.config.LanternConfig cfg = dev.ixdevan.swinginglanterns.SwingingLanterns.CONFIG;
        return cfg == null || cfg.physicsEnabled;
    }

    private static boolean remoteHitsEnabled() {
        dev.ixdevan.swinginglanterns.config.LanternConfig cfg = dev.ixdevan.swinginglanterns.SwingingLanterns.CONFIG;
        return cfg == null || cfg.physicsRemotePlayerHits;
    }
}
