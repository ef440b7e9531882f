/*
 * Decides whether a vertical chain block should be hidden when rendering. It checks
 * ClientLanternChainCache first and, on a miss, asks LanternChainHelper to walk the world. A
 * RenderChunkRegion lookup view is swapped for the level exposed through a mixin accessor before
 * that walk. A per-thread flag makes a walk started inside another walk on the same thread return
 * false. shouldHideChainCached performs the cache check alone.
 */
package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.mixin.client.ChunkRendererRegionAccessor;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client-side wrapper around LanternChainHelper logic that is safe for chunk rebuild threads.
 */
public final class ClientLanternChainHelper {
    /**
     * Per-thread, so lookups on different threads never block one another; TRUE while a walk is
     * running on this thread.
     */
    private static final ThreadLocal<Boolean> CHAIN_LOOKUP_ACTIVE =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    private ClientLanternChainHelper() {
    }

    public static boolean shouldHideChain(BlockGetter view, BlockPos pos, BlockState state) {
        // Uses the same getter as both the render view and the lookup view.
        return shouldHideChain(view, pos, state, view);
    }

    /**
     * Allocates a BlockPos only on a cache miss. It walks the given view directly, without
     * unwrapping a render region.
     */
    public static boolean shouldHideChain(BlockGetter view, int x, int y, int z, BlockState state) {
        if (LanternChainHelper.isChainAnimationEnabled() && LanternChainHelper.isVerticalChain(state)) {
            if (ClientLanternChainCache.shouldHide(BlockPos.asLong(x, y, z))) {
                return true;
            }
            return view != null && isChainConnectedToLanternSafe(view, new BlockPos(x, y, z));
        }
        return false;
    }

    /**
     * Checks run cheapest first: config flag, block state, null position, cache, then the world
     * walk.
     */
    public static boolean shouldHideChain(BlockGetter view, BlockPos pos, BlockState state, BlockGetter lookupView) {
        if (!LanternChainHelper.isChainAnimationEnabled()) {
            return false;
        }
        if (!LanternChainHelper.isVerticalChain(state)) {
            return false;
        }

        if (pos == null) {
            return false;
        }

        if (ClientLanternChainCache.shouldHide(pos)) {
            return true;
        }

        // view is only null-checked; the walk itself reads lookupView.
        if (view == null || lookupView == null) {
            return false;
        }

        BlockGetter resolvedLookup = lookupView;
        // Replaces the region with the level object the accessor returns, so the walk reads from
        // that level instead of the region.
        if (lookupView instanceof RenderChunkRegion region) {
            resolvedLookup = ((ChunkRendererRegionAccessor) region).swinginglanterns$getWorld();
        }

        return isChainConnectedToLanternSafe(resolvedLookup, pos);
    }

    /**
     * Returns whether a chain position should be hidden according to the cache only.
     * No world lookups are performed.
     */
    public static boolean shouldHideChainCached(BlockPos pos, BlockState state) {
        if (!LanternChainHelper.isChainAnimationEnabled()) {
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

    /**
     * Checks chain/lantern connection while guarding against accidental recursive lookups.
     * Uses a ThreadLocal reentrancy guard.
     */
    private static boolean isChainConnectedToLanternSafe(BlockGetter view, BlockPos pos) {
        // A nested call reports the chain as not hidden rather than starting a second walk.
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
}
