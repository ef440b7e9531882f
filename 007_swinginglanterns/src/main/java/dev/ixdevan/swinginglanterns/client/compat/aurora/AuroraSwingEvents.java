package dev.ixdevan.swinginglanterns.client.compat.aurora;

import dev.ixdevan.swinginglanterns.physics.LanternServerSwingQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Routes Aurora's Lanterns' swing block events into the lantern swing queue.
 */
public final class AuroraSwingEvents {

    private AuroraSwingEvents() {
    }

    /**
     * Block event type whose data is the swing direction.
     */
    private static final int MOVE = 1;

    /**
     * Block event type whose data is a colliding flag (non-zero while colliding).
     */
    private static final int COLLIDING = 2;

    /**
     * Routes one block event to this mod's swing queue if, and only if, this mod drives the lantern at that position.
     */
    public static void onBlockEvent(Level world, BlockPos pos, Block block, int type, int data) {
        // Only the move and colliding event types are routed; any other type is left untouched.
        if (type != MOVE && type != COLLIDING) {
            return;
        }
        BlockState state = world.getBlockState(pos);
        // The state at the position must still be this event's block and be driven by this mod.
        // Otherwise the event is left alone.
        if (state.getBlock() != block || !AuroraWallLanterns.isDriven(state)) {
            return;
        }

        long posKey = pos.asLong();
        if (type == COLLIDING) {
            LanternServerSwingQueue.onCollidingFlag(posKey, data != 0, world.getGameTime());
        } else {
            // A direction carries wall-clock milliseconds as well as game time, while a colliding
            // flag carries only game time.
            LanternServerSwingQueue.onSwingDirection(posKey, data, Util.getMillis(), world.getGameTime());
        }
    }
}
