/*
 * Turns player attacks on lantern blocks into queued hand hits for the lantern physics. Local
 * attacks reuse the client's current block hit result. Remote main-hand swings are re-raycast from
 * the other player's eye and checked against reach, block kind, action restrictions and a
 * per-player, per-block cooldown before they are queued. Both paths give LanternHandHitQueue the
 * block position, the hit point, the player's eye position, the knockback level and a timestamp,
 * and only the local path passes the trailing true flag. Both paths are gated by config flags that
 * count as on when no config is loaded.
 */
package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.addon.AddonBodies;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns;
import dev.ixdevan.swinginglanterns.client.util.ClientWallLanterns;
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

/** Client hooks that queue hand hits on lantern assemblies from local attacks and remote swings. */
public final class LanternAttackHooks {

    /**
     * Swing action value that onRemoteSwing accepts; every other action value is ignored.
     */
    private static final int SWING_MAIN_HAND = 0;

    private LanternAttackHooks() {}

    /**
     * Queues a hit when the local player's current block target is the attacked lantern assembly,
     * using the exact point the player's ray struck.
     */
    public static void onLocalAttack(BlockPos pos) {
        if (pos == null || !isPhysicsEnabled()) return;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || client.level == null) return;
        if (!(client.hitResult instanceof BlockHitResult blockHit)) return;
        // The crosshair target must be the same block as the attacked position, so the queued hit
        // point lies on that block. The block must also be part of a lantern assembly.
        if (!blockHit.getBlockPos().equals(pos) || !isLanternAssembly(client.level, pos)) return;
        Vec3 hit = blockHit.getLocation();
        if (hit == null) return;
        Player player = client.player;
        LanternHandHitQueue.offer(pos.getX(), pos.getY(), pos.getZ(),
                hit.x, hit.y, hit.z,
                player.getX(), player.getEyeY(), player.getZ(),
                LanternHitEnchantments.knockbackLevel(player),
                Util.getMillis(),
                true);
    }

    /**
     * Replays a remote player's main-hand swing as a hit when the player's ray, within block reach,
     * lands on a lantern assembly the player may act on. Repeated swings are rate-limited per player
     * and block.
     */
    public static void onRemoteSwing(ClientLevel level, int entityId, int action) {
        if (level == null || action != SWING_MAIN_HAND) return;
        if (!isPhysicsEnabled() || !remoteHitsEnabled()) return;
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        Entity entity = level.getEntity(entityId);
        if (!(entity instanceof Player player) || player.isSpectator()) return;
        // Swings by the local player are dropped here, so that player's hits reach the queue only
        // through onLocalAttack.
        if (player == client.player) return;
        double reach = player.blockInteractionRange();
        // A reach that is NaN, infinite, zero or negative leaves nothing to pick against, so that
        // player is skipped.
        if (!Double.isFinite(reach) || reach <= 0.0) return;
        // Raycast at partial tick 0 that ignores fluids. The type check below drops MISS results,
        // which are still BlockHitResult instances.
        HitResult result = player.pick(reach, 0.0F, false);
        if (!(result instanceof BlockHitResult blockHit)
                || blockHit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        Vec3 hit = blockHit.getLocation();
        Vec3 eye = player.getEyePosition(0.0F);
        // The hit point must lie within reach of the eye; for example, with a reach of 4.5, a hit
        // 4.6 blocks away is rejected.
        if (hit == null || eye == null || hit.distanceTo(eye) > reach) return;
        BlockPos pos = blockHit.getBlockPos();
        if (!isLanternAssembly(level, pos)) return;
        // Players that are not client player entities have no known game mode, so the restriction
        // check treats them as survival.
        GameType mode = player instanceof AbstractClientPlayer remoteClientPlayer
                ? remoteClientPlayer.gameMode()
                : GameType.SURVIVAL;
        if (player.blockActionRestricted(level, pos, mode)) return;
        // The cooldown is checked only after every other test has passed. The same nowMs goes to
        // both the cooldown and the queued hit.
        long nowMs = Util.getMillis();
        if (!LanternRemoteSwingCooldown.allow(
                entityId, pos.getX(), pos.getY(), pos.getZ(), nowMs)) return;
        LanternHandHitQueue.offer(pos.getX(), pos.getY(), pos.getZ(),
                hit.x, hit.y, hit.z,
                player.getX(), player.getEyeY(), player.getZ(),
                LanternHitEnchantments.knockbackLevel(player), nowMs);
    }

    private static boolean isLanternAssembly(Level level, BlockPos pos) {
        // Chain blocks and driven wall or addon bodies count as well as the lantern itself, so
        // hitting any of them queues a hit.
        BlockState state = level.getBlockState(pos);
        return LanternChainHelper.isSupportedHangingLantern(state)
                || LanternChainHelper.isChain(state)
                || AuroraWallLanterns.isDriven(state)
                || ClientWallLanterns.isDriven(state)
                || AddonBodies.isDriven(state);
    }

    private static boolean isPhysicsEnabled() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // Physics counts as enabled when no config is loaded.
        return cfg == null || cfg.physicsEnabled;
    }

    private static boolean remoteHitsEnabled() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // Remote hits likewise count as enabled when no config is loaded.
        return cfg == null || cfg.physicsRemotePlayerHits;
    }
}
