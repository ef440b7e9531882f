package dev.ixdevan.swinginglanterns.client.compat.aurora;

import dev.ixdevan.swinginglanterns.physics.LanternServerSwingQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Routes Aurora's Lanterns' wall-lantern block events into the swing queue: type {@code 1}
 * carries a swing direction and type {@code 2} the collision flag.
 */
public final class AuroraSwingEvents {
    private AuroraSwingEvents() {}

    /**
     * Handles one block event; it is ignored unless the block at {@code pos} is still the
     * event's block and a wall lantern this mod drives.
     */
    public static void onBlockEvent(Level level, BlockPos pos, Block block, int type, int data) {
        // Other event types are Aurora's own and pass through untouched.
        if (type != 1 && type != 2) return;
        BlockState state = level.getBlockState(pos);
        // The block can change between sending and handling, so a stale event must not drive
        // whatever stands there now.
        if (state.getBlock() != block || !AuroraWallLanterns.isDriven(state)) return;
        long posKey = pos.asLong();
        if (type == 2) {
            // Any non-zero data means colliding.
            LanternServerSwingQueue.onCollidingFlag(posKey, data != 0, level.getGameTime());
        } else {
            // A direction is stamped with both wall-clock millis and game time.
            LanternServerSwingQueue.onSwingDirection(posKey, data, Util.getMillis(), level.getGameTime());
        }
    }
}
