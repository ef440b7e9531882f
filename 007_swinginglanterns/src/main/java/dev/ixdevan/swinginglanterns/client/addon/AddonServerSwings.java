/*
 * Turns block events from the server into swing directions for addon bodies on the client. An
 * event is passed on only when addon types exist, the block at the position still matches the
 * event's block, the state is driven in the level the client shows, and the event type equals the
 * one the active swinging type names. The event data, the wall clock in milliseconds and the
 * level's game time then go to LanternServerSwingQueue, keyed by the packed position.
 */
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

public final class AddonServerSwings {

    /**
     * Ids whose event-type lookup has thrown, so that each failing type is logged only once.
     */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    private AddonServerSwings() {
    }

    public static void onBlockEvent(Level world, BlockPos pos, Block block,
                                    int type, int data) {
        if (!AddonBodies.anyTypes()) {
            return;
        }
        BlockState state = world.getBlockState(pos);
        if (state.getBlock() != block || !AddonBodies.isDrivenIn(world, state)) {
            return;
        }
        SwingingType<?> swingingType = AddonBodies.activeType(state);
        if (swingingType == null || type != serverSwingEventType(swingingType)) {
            return;
        }
        LanternServerSwingQueue.onSwingDirection(pos.asLong(), data,
                Util.getMillis(), world.getGameTime());
    }

    private static int serverSwingEventType(SwingingType<?> type) {
        try {
            return type.serverSwingEventType();
        } catch (RuntimeException | LinkageError failure) {
            if (FAILED.add(type.id())) {
                SwingingLanterns.LOGGER.error(
                        "Swinging type {} failed naming its server swing event; the server's swings are not shown",
                        type.id(), failure);
            }
            // A type that throws gets Integer.MIN_VALUE in place of a real event type.
            return Integer.MIN_VALUE;
        }
    }
}
