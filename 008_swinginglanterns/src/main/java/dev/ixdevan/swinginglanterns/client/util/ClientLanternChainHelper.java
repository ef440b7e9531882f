/*
 * Decides whether a vertical chain block should be left out of terrain rendering. Every overload
 * first checks that chain animation is on and the state is a vertical chain, and all but one skip
 * full-size moving block views. ClientLanternChainCache answers first; the two view-based
 * overloads then fall back to a live connection check through LanternChainHelper, while
 * shouldHideChainCached uses the cache alone. The live check runs under a per-thread flag, so a
 * lookup that reaches this code again on the same thread gets false instead of recursing.
 */
package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.mixin.client.ChunkRendererRegionAccessor;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client-only chain helper for terrain rerendering paths.
 */
public final class ClientLanternChainHelper {
    /**
     * Per thread, so lookups running on different threads do not block each other.
     */
    private static final ThreadLocal<Boolean> CHAIN_LOOKUP_ACTIVE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private ClientLanternChainHelper() {}

    public static boolean shouldHideChain(BlockGetter view, BlockPos pos, BlockState state) {
        // Uses the same view for both the hidden-state checks and the live lookup.
        return shouldHideChain(view, pos, state, view);
    }

    public static boolean shouldHideChain(BlockGetter view, int x, int y, int z, BlockState state) {
        if (!LanternChainHelper.isChainAnimationEnabled()) {
            return false;
        }
        if (!supportsChainReplacementRendering()) {
            return false;
        }
        if (!LanternChainHelper.isVerticalChain(state)) {
            return false;
        }
        // A full-size moving block view keeps its chain visible.
        if (view instanceof MovingBlockRenderState && ClientLanternRenderHelper.isFullSizeMovingBlockRenderState(view)) {
            return false;
        }
        // Packs the coordinates directly, so a BlockPos is built only when the live fallback runs.
        long packedPos = BlockPos.asLong(x, y, z);
        if (ClientLanternChainCache.shouldHide(packedPos)) {
            return true;
        }
        // Fall back to a live scan when the cache does not cover this position.
        return view != null && isChainConnectedToLanternSafe(view, new BlockPos(x, y, z));
    }

    public static boolean shouldHideChain(BlockGetter view, BlockPos pos, BlockState state, BlockGetter lookupView) {
        if (!LanternChainHelper.isChainAnimationEnabled()) {
            return false;
        }
        if (!supportsChainReplacementRendering()) {
            return false;
        }
        if (!LanternChainHelper.isVerticalChain(state)) {
            return false;
        }
        if (pos == null) {
            return false;
        }
        if (view instanceof MovingBlockRenderState && ClientLanternRenderHelper.isFullSizeMovingBlockRenderState(view)) {
            return false;
        }
        if (ClientLanternChainCache.shouldHide(pos)) {
            return true;
        }
        if (view == null || lookupView == null) {
            return false;
        }
        // A section region is swapped for the level it was built from, taken through the accessor,
        // and the live lookup runs against that level.
        BlockGetter resolvedLookup = lookupView;
        if (lookupView instanceof RenderSectionRegion region) {
            resolvedLookup = ((ChunkRendererRegionAccessor) region).swinginglanterns$getWorld();
        }
        return isChainConnectedToLanternSafe(resolvedLookup, pos);
    }

    public static boolean shouldHideChainCached(BlockPos pos, BlockState state) {
        if (!LanternChainHelper.isChainAnimationEnabled()) {
            return false;
        }
        if (!supportsChainReplacementRendering()) {
            return false;
        }
        if (!LanternChainHelper.isVerticalChain(state)) {
            return false;
        }
        if (pos == null) {
            return false;
        }
        return ClientLanternChainCache.shouldHide(pos);
    }

    // Guards against re-entrant lookups on the same thread.
    private static boolean isChainConnectedToLanternSafe(BlockGetter view, BlockPos pos) {
        // A nested call returns false instead of repeating the scan, and the finally block clears
        // the flag even when the lookup throws.
        if (Boolean.TRUE.equals(CHAIN_LOOKUP_ACTIVE.get())) {
            return false;
        }
        CHAIN_LOOKUP_ACTIVE.set(Boolean.TRUE);
        try {
            return LanternChainHelper.isChainConnectedToLantern(view, pos);
        } finally {
            CHAIN_LOOKUP_ACTIVE.set(Boolean.FALSE);
        }
    }

    private static boolean supportsChainReplacementRendering() {
        return true;
    }
}
