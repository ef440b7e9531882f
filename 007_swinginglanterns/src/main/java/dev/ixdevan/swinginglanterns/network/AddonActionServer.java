package dev.ixdevan.swinginglanterns.network;

import dev.ixdevan.swinginglanterns.registry.AddonActions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

/**
 * Server side of the addon-action channel. Offers the action ids registered in
 * {@link AddonActions} to clients and dispatches incoming actions to their handlers.
 *
 * <p>The handler does not trust the client: the chunk must be loaded and the block center
 * must lie within {@link #MAX_DISTANCE} of the player's eyes, and the dispatch time is taken
 * on the server.
 */
public final class AddonActionServer {

    /** Maximum distance from the player's eyes to the block center for an accepted action. */
    public static final double MAX_DISTANCE = 7.0;

    private AddonActionServer() {}

    /** Registered action ids to send a client, or {@code null} when none are registered. */
    public static List<String> offer() {
        return AddonActions.anyHandlers() ? AddonActions.handlerIds() : null;
    }

    public static void handle(ServerPlayer player, String actionId, long blockPos, int data) {
        // Spectators never trigger addon actions, and a null player or id is dropped without a
        // reply.
        if (player == null || actionId == null || player.isSpectator()) return;
        if (!(player.level() instanceof ServerLevel world)) return;
        BlockPos pos = BlockPos.of(blockPos);
        if (!world.hasChunkAt(pos)) return;
        Vec3 eye = player.getEyePosition();
        // Distance is measured to the block center, not to its nearest face.
        double dx = pos.getX() + 0.5D - eye.x;
        double dy = pos.getY() + 0.5D - eye.y;
        double dz = pos.getZ() + 0.5D - eye.z;
        // Squared values avoid a square root: 7.0 becomes 49.0, so an offset of (4, 4, 4) at 48
        // passes and (5, 5, 0) at 50 is rejected.
        if (dx * dx + dy * dy + dz * dz > MAX_DISTANCE * MAX_DISTANCE) return;
        long now = Util.getMillis();
        AddonActions.dispatch(player, world, actionId, blockPos, data, now);
    }
}
