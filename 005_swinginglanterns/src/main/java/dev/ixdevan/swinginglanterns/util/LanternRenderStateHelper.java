/*
 * Checks, for rendering, whether a state belongs to a LanternBlock whose HANGING property exists
 * and is true.
 */
package dev.ixdevan.swinginglanterns.util;

import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Render-only checks for hanging lantern states. */
public final class LanternRenderStateHelper {
    private LanternRenderStateHelper() {}

    public static boolean isSupportedHangingLanternState(BlockState state) {
        if (state == null) return false;
        // Unlike LanternChainHelper, tags, overrides and built-in IDs are not consulted here.
        if (!(state.getBlock() instanceof LanternBlock)) return false;
        boolean hasHangingProperty = state.hasProperty(LanternBlock.HANGING);
        boolean hanging = hasHangingProperty
            && Boolean.TRUE.equals(state.getValue(LanternBlock.HANGING));
        return isSupportedHangingLanternState(true, hasHangingProperty, hanging);
    }

    /** Pure predicate over the extracted state flags. */
    static boolean isSupportedHangingLanternState(
            boolean isLanternBlock,
            boolean hasHangingProperty,
            boolean hanging) {
        return isLanternBlock && hasHangingProperty && hanging;
    }
}
