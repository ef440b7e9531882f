package dev.ixdevan.swinginglanterns.network;

import dev.ixdevan.swinginglanterns.registry.AddonActions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

/**
 * Server side of the {@link AddonActionPayload} handshake.
 * <ul>
 *   <li>{@link #offer()} — the server's current action-id advertisement.</li>
 *   <li>{@link #handle} — receives the payload and dispatches via {@link AddonActions}.</li>
 * </ul>
 *
 * <p><b>Distance gate.</b> Enforced before dispatch: an action whose block centre lies farther
 * than {@link #MAX_DISTANCE} from the player's eye is silently discarded.
 */
public final class AddonActionServer {

    /** Maximum eye-to-block-centre distance, in blocks, for a dispatched action. */
    public static final double MAX_DISTANCE = 7.0;

    private AddonActionServer() {}

    /** Server's current handler advertisement, or {@code null} when no handler is registered. */
    public static List<String> offer() {
        // No handlers yields null rather than an empty list, so callers must check for null before
        // advertising.
        return AddonActions.anyHandlers() ? AddonActions.handlerIds() : null;
    }

    /** Packet receiver. All defensive guards collapse to a silent
     *  drop — no per-reject logging, no client feedback. */
    public static void handle(ServerPlayer player, String actionId, long blockPos, int data) {
        if (player == null || actionId == null) return;
        if (player.isSpectator()) return;
        ServerLevel level = player.level();
        // The position comes from the client. The loaded-chunk check runs before the distance test
        // and dispatch, so an unloaded position never reaches a handler.
        BlockPos pos = BlockPos.of(blockPos);
        if (level == null || !level.hasChunkAt(pos)) return;

        Vec3 eye = player.getEyePosition();
        double dx = pos.getX() + 0.5 - eye.x;
        double dy = pos.getY() + 0.5 - eye.y;
        double dz = pos.getZ() + 0.5 - eye.z;
        // Squared distances avoid a square root: 7 blocks becomes 49. For example, block (0,0,0)
        // has centre (0.5,0.5,0.5); an eye at (5.5,5.5,0.5) gives 25 + 25 = 50 > 49, so the action
        // is dropped.
        if (dx * dx + dy * dy + dz * dz > MAX_DISTANCE * MAX_DISTANCE) return;

        AddonActions.dispatch(player, level, actionId, blockPos, data, Util.getMillis());
    }
}
