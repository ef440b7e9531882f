package dev.ixdevan.swinginglanterns.client.compat.aurora;

import dev.ixdevan.swinginglanterns.physics.LanternServerSwingQueue;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Applies a server-sent Aurora wall-lantern swing to the client's animation state.
 */
public final class AuroraSwingEvents {
    private AuroraSwingEvents() {}

    /**
     * Handles block event types 1 (swing direction) and 2 (colliding flag). The event is applied only
     * when the block at the position still matches the event's block and is a driven Aurora lantern.
     */
    public static void onBlockEvent(Level world, BlockPos pos, Block block, int type, int data) {
        if (type != 1 && type != 2) {
            return;
        }
        BlockState state = world.getBlockState(pos);
        // The event may arrive after the block changed; a different block, or a lantern that is no
        // longer driven, drops it.
        if (state.getBlock() != block || !AuroraWallLanterns.isDriven(state)) {
            return;
        }
        long posKey = pos.asLong();
        if (type == 2) {
            // For type 2 the data is a flag: any nonzero value means colliding.
            LanternServerSwingQueue.onCollidingFlag(posKey, data != 0, world.getGameTime());
        } else {
            // Stamp receipt with the local clock as well as the game time.
            LanternServerSwingQueue.onSwingDirection(posKey, data, Util.getMillis(), world.getGameTime());
        }
    }
}
