package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.client.addon.AddonBodies;
import dev.ixdevan.swinginglanterns.mixin.client.ChunkRendererRegionAccessor;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;
import dev.ixdevan.swinginglanterns.util.LanternStateFacts;
import dev.ixdevan.swinginglanterns.util.StateFacts;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decides whether a vertical chain block drops out of the terrain mesh because a lantern animation
 * draws it elsewhere.
 */
public final class ClientLanternChainHelper {
    /**
     * One flag per thread, so a lookup running on one thread never suppresses a lookup on another.
     */
    private static final ThreadLocal<Boolean> CHAIN_LOOKUP_ACTIVE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private ClientLanternChainHelper() {
    }

    public static boolean shouldHideChain(final BlockGetter view, final BlockPos pos, final BlockState state) {
        return shouldHideChain(view, pos, state, view);
    }

    /**
     * Coordinate overload for callers without a BlockPos. Unlike the four-argument version, it
     * looks up through the given view directly and never swaps a section region for its world.
     */
    public static boolean shouldHideChain(final BlockGetter view, final int x, final int y, final int z, final BlockState state) {
        if (!LanternChainHelper.isChainAnimationEnabled() || !supportsChainReplacementRendering() || !LanternChainHelper.isVerticalChain(state))
            return false;
        // Full-size moving block render states always draw the chain, even when the cache marks
        // its position as hidden.
        if (view instanceof MovingBlockRenderState && ClientLanternRenderHelper.isFullSizeMovingBlockRenderState(view))
            return false;
        // A cache hit answers before any world lookup, so it returns true even when the view is
        // null.
        if (ClientLanternChainCache.shouldHide(BlockPos.asLong(x, y, z)))
            return true;
        return view != null && isChainConnectedToLanternSafe(view, new BlockPos(x, y, z));
    }

    public static boolean shouldHideChain(
            final BlockGetter view,
            final BlockPos pos,
            final BlockState state,
            final BlockGetter lookupView
    ) {
        if (!LanternChainHelper.isChainAnimationEnabled())
            return false;
        if (!supportsChainReplacementRendering())
            return false;
        if (!LanternChainHelper.isVerticalChain(state))
            return false;
        if (pos == null)
            return false;
        if (view instanceof MovingBlockRenderState && ClientLanternRenderHelper.isFullSizeMovingBlockRenderState(view))
            return false;

        // Cached positions are hidden without needing either view, which is why this runs before
        // the null checks below.
        if (ClientLanternChainCache.shouldHide(pos))
            return true;

        if (view == null || lookupView == null)
            return false;
        BlockGetter resolvedLookup = lookupView;
        // Chunk section regions only cover part of the world; look up through the backing world instead
        if (lookupView instanceof RenderSectionRegion region)
            resolvedLookup = ((ChunkRendererRegionAccessor) region).swinginglanterns$getWorld();
        return isChainConnectedToLanternSafe(resolvedLookup, pos);
    }

    /** The terrain-time rendering of a hidden chain: only the fluid it is submerged
     * in, nothing otherwise. */
    public static BlockState hiddenChainTerrainState(final BlockState chain) {
        return chain.getFluidState().createLegacyBlock();
    }

    /** What a block's terrain-mesh rendering must become while it is animated
     * elsewhere, or null to render normally: MOVING_PISTON for wall lantern housings,
     * hung bodies and block-model bodies, and a role-derived state for chains of
     * managed free chain columns. */
    public static BlockState freeChainTerrainState(final int x, final int y, final int z, final BlockState state) {
        final int facts = LanternStateFacts.of(state);
        // The checks run in order and the first match wins. A wall lantern housing is replaced
        // before the body and chain rules are tried.
        if ((facts & StateFacts.MACAWS_WALL_LANTERN) != 0
                && WallLanternPositions.contains(x, y, z))
            return Blocks.MOVING_PISTON.defaultBlockState();

        if ((facts & StateFacts.TERRAIN_BODY) != 0) {
            if (ClientLanternChainCache.isHungBody(x, y, z) && AddonBodies.hangsFromChains(state))
                return Blocks.MOVING_PISTON.defaultBlockState();
            if (ClientLanternChainCache.isModelBody(x, y, z) && AddonBodies.swingsBlockModel(state))
                return Blocks.MOVING_PISTON.defaultBlockState();
        }

        if (!StateFacts.isVerticalChain(facts))
            return null;
        // Role NONE renders normally, role LOWEST becomes MOVING_PISTON, and any other role keeps only
        // the fluid.
        final int role = FreeChainColumns.role(x, y, z);
        if (role == FreeChainColumns.NONE)
            return null;
        return role == FreeChainColumns.LOWEST ? Blocks.MOVING_PISTON.defaultBlockState() : hiddenChainTerrainState(state);
    }

    /** Cheap pre-check: whether {@link #freeChainTerrainState} can return a
     * replacement for this state at all. */
    public static boolean mayChangeInTerrain(final BlockState state) {
        if (state == null)
            return false;
        final int facts = LanternStateFacts.of(state);
        // These are exactly the two bits tested in freeChainTerrainState. Keep both
        // methods in step, or this pre-check will skip states that could be replaced.
        return (facts & (StateFacts.MACAWS_WALL_LANTERN | StateFacts.TERRAIN_BODY)) != 0
                || StateFacts.isVerticalChain(facts);
    }

    /**
     * Cache-only variant. It never consults the world, so a chain missing from the cache stays
     * visible.
     */
    public static boolean shouldHideChainCached(final BlockPos pos, final BlockState state) {
        if (!LanternChainHelper.isChainAnimationEnabled())
            return false;
        if (!supportsChainReplacementRendering())
            return false;
        if (!LanternChainHelper.isVerticalChain(state))
            return false;
        if (pos == null)
            return false;
        return ClientLanternChainCache.shouldHide(pos);
    }

    private static boolean isChainConnectedToLanternSafe(final BlockGetter view, final BlockPos pos) {
        // Guards against re-entrant lookups on the same thread
        if (Boolean.TRUE.equals(CHAIN_LOOKUP_ACTIVE.get()))
            return false;
        CHAIN_LOOKUP_ACTIVE.set(Boolean.TRUE);
        try {
            return LanternChainHelper.isChainConnectedToLantern(view, pos);
        } finally {
            // The reset sits in finally so a throwing lookup cannot leave the flag set, which
            // would make every later lookup on this thread return false.
            CHAIN_LOOKUP_ACTIVE.set(Boolean.FALSE);
        }
    }

    private static boolean supportsChainReplacementRendering() {
        return true;
    }
}
