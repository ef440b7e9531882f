package dev.ixdevan.swinginglanterns.client.addon;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.api.SwingingType;
import dev.ixdevan.swinginglanterns.physics.LanternServerSwingQueue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reads a block event from the server as a swing direction for an add-on body the client drives.
 */
public final class AddonServerSwings {
    // Type ids whose failure in serverSwingEventType has already been logged.
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
    private AddonServerSwings() {
    }

    public static void onBlockEvent(Level level, BlockPos pos, Block eventBlock,
                                     int eventType, int data) {
        // The cheap registry test comes first, so no block is read when no add-on types exist.
        if (!AddonBodies.anyTypes()) return;
        BlockState state = level.getBlockState(pos);
        // The event's block must still be the one at the position.
        if (state.getBlock() != eventBlock || !AddonBodies.isDrivenIn(level, state)) return;
        SwingingType<?> type = AddonBodies.activeType(state);
        // A type that failed naming its event type answers Integer.MIN_VALUE and is compared like
        // any other value.
        if (type == null || eventType != serverSwingEventType(type)) return;
        // The event data is passed on as the swing direction, stamped with both wall-clock millis
        // and game time.
        LanternServerSwingQueue.onSwingDirection(
                pos.asLong(), data, Util.getMillis(), level.getGameTime());
    }

    /**
     * The block event type the swinging type uses for server swings. A type that throws
     * is logged once and answers a value that matches no event.
     */
    private static int serverSwingEventType(SwingingType<?> type) {
        try {
            return type.serverSwingEventType();
        } catch (RuntimeException | LinkageError e) {
            if (FAILED.add(type.id())) {
                SwingingLanterns.LOGGER.error(
                        "Swinging type {} failed naming its server swing event; the server's swings are not shown",
                        type.id(), e);
            }
            return Integer.MIN_VALUE;
        }
    }
}
