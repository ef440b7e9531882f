/*
 * Decides whether a block state is a hanging lantern: it rejects null and non-lantern states, then
 * passes the block and HANGING checks to a boolean overload that requires all three.
 */
package dev.ixdevan.swinginglanterns.util;

import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class LanternRenderStateHelper {
    private LanternRenderStateHelper() {
    }

    public static boolean isSupportedHangingLanternState(BlockState state) {
        if (state == null) {
            return false;
        }

        if (!(state.getBlock() instanceof LanternBlock)) {
            return false;
        }

        boolean hasHangingProperty = state.hasProperty(LanternBlock.HANGING);
        // The short circuit means getValue runs only on states that declare HANGING.
        boolean hanging = hasHangingProperty && state.getValue(LanternBlock.HANGING);
        return isSupportedHangingLanternState(true, hasHangingProperty, hanging);
    }

    /**
     * A standing lantern gives (true, true, false), which returns false.
     */
    static boolean isSupportedHangingLanternState(
        boolean isLanternBlock,
        boolean hasHangingProperty,
        boolean hanging
    ) {
        return isLanternBlock && hasHangingProperty && hanging;
    }
}
