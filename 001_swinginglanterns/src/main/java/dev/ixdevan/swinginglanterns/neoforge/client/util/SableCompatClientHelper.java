/*
 * Decides whether a block at a given position and state should be skipped when rendering.
 * Supported hanging lanterns are always skipped; chains are skipped only when walking downward
 * reaches such a lantern. The getter's type is not known here, so its level is fetched through a
 * reflective getLevel call, and block states below the chain are read through a reflective
 * getBlockState(BlockPos). Any reflective failure or unexpected type gives false. The first skip
 * logs one info message, guarded by a shared static flag.
 */
package dev.ixdevan.swinginglanterns.neoforge.client.util;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decides which static sublevel blocks to hide for Sable compatibility. The level behind the
 * block getter is reached reflectively.
 */
public final class SableCompatClientHelper {
    /**
     * Set on the first skip so the info message is written once per run; later skips log nothing.
     */
    private static boolean loggedStaticFilter = false;

    private SableCompatClientHelper() {
    }

    public static boolean shouldSkipStaticSubLevelBlock(Object blockAndTintGetter, Object pos, Object state) {
        // Arguments arrive as Object; anything other than a BlockPos and a BlockState is never
        // skipped.
        if (!(pos instanceof BlockPos blockPos) || !(state instanceof BlockState blockState)) {
            return false;
        }

        if (LanternChainHelper.isSupportedHangingLantern(blockState)) {
            logStaticFilter();
            return true;
        }
        // A chain is hidden only when it leads down to a lantern; a chain with anything else below
        // keeps rendering.
        if (LanternChainHelper.isChain(blockState)
            && isChainConnectedToLantern(blockAndTintGetter, blockPos)) {
            logStaticFilter();
            return true;
        }
        return false;
    }

    private static boolean isChainConnectedToLantern(Object blockAndTintGetter, BlockPos chainPos) {
        Object level = getLevel(blockAndTintGetter);
        if (level == null) {
            return false;
        }
        Method getBlockState = findGetBlockState(level);
        if (getBlockState == null) {
            return false;
        }

        // Walk down the chain and check whether it ends in a hanging lantern.
        BlockPos.MutableBlockPos cursor = chainPos.mutable();
        // The cursor moves before each read, so the chain's own position is never checked. The
        // walk is capped at MAX_CHAIN_SEGMENTS blocks: with a cap of 3, a lantern four blocks down
        // is not found and the method returns false.
        for (int i = 0; i < LanternChainHelper.MAX_CHAIN_SEGMENTS; i++) {
            cursor.move(Direction.DOWN);
            Object state;
            try {
                state = getBlockState.invoke(level, cursor);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return false;
            }
            if (!(state instanceof BlockState blockState)) {
                return false;
            }
            if (!LanternChainHelper.isChain(blockState)) {
                // The first block below that is not a chain decides the result: true only for a
                // supported hanging lantern.
                return LanternChainHelper.isSupportedHangingLantern(blockState);
            }
        }
        return false;
    }

    private static Object getLevel(Object blockAndTintGetter) {
        if (blockAndTintGetter == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included; if none exists, the
            // catch returns null and the chain is treated as unconnected.
            Method method = blockAndTintGetter.getClass().getMethod("getLevel");
            method.setAccessible(true);
            return method.invoke(blockAndTintGetter);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Method findGetBlockState(Object level) {
        try {
            Method method = level.getClass().getMethod("getBlockState", BlockPos.class);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static void logStaticFilter() {
        if (!loggedStaticFilter) {
            loggedStaticFilter = true;
            SwingingLanterns.LOGGER.info("Swinging Lanterns Sable compatibility is hiding static sublevel lantern geometry.");
        }
    }
}
