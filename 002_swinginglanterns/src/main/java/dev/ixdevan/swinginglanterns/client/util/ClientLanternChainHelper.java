/*
 * Decides whether a vertical chain block should be left out of normal rendering because a swinging
 * lantern hangs from it. Both public checks share the same early exits: feature off, not a
 * vertical chain, or null position. shouldHideChainCached answers from ClientLanternChainCache
 * alone. shouldHideChain falls back to walking the chain through the level when the cache misses,
 * guarded by a per-thread flag so that a lookup started inside another lookup returns false
 * instead of recursing.
 */
package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.mixin.client.ChunkRendererRegionAccessor;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class ClientLanternChainHelper {
    /**
     * Per-thread, so concurrent threads each track their own nesting without blocking one another.
     */
    private static final ThreadLocal<Boolean> CHAIN_LOOKUP_ACTIVE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private ClientLanternChainHelper() {
    }

    public static boolean shouldHideChain(BlockGetter view, BlockPos pos, BlockState state) {
        // The render view itself serves as the view for the chain walk.
        return shouldHideChain(view, pos, state, view);
    }

    public static boolean shouldHideChain(BlockGetter view, BlockPos pos, BlockState state, BlockGetter lookupView) {
        if (!LanternChainHelper.isChainSwingEnabled()) {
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
        // Full-size moving block render states keep their chains drawn.
        if (view instanceof MovingBlockRenderState && ClientLanternRenderHelper.isFullSizeMovingBlockRenderState(view)) {
            return false;
        }
        if (ClientLanternChainCache.shouldHide(pos)) {
            return true;
        }
        // The cache hit above needs no view; only the fallback walk requires both views.
        if (view == null || lookupView == null) {
            return false;
        }
        BlockGetter resolvedLookup = lookupView;
        // A section region is replaced by the level it was built from, through the accessor mixin,
        // so the walk reads the level rather than the region.
        if (lookupView instanceof RenderSectionRegion region) {
            resolvedLookup = ((ChunkRendererRegionAccessor) region).swinginglanterns$getWorld();
        }
        return isChainConnectedToLanternSafe(resolvedLookup, pos);
    }

    public static boolean shouldHideChainCached(BlockPos pos, BlockState state) {
        if (!LanternChainHelper.isChainSwingEnabled()) {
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
        if (Boolean.TRUE.equals(CHAIN_LOOKUP_ACTIVE.get())) {
            return false;
        }

        // The flag is reset in finally, so an exception cannot leave this thread returning false
        // for every later lookup.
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
