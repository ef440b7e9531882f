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
 * Decides whether a vertical chain is left out of rendering because it belongs to an animated
 * lantern.
 */
public final class ClientLanternChainHelper {
	/**
	 * Per-thread flag, so lookups on different render threads never block one another.
	 */
	private static final ThreadLocal<Boolean> CHAIN_LOOKUP_ACTIVE = ThreadLocal.withInitial(() -> Boolean.FALSE);

	private ClientLanternChainHelper() {
	}

	public static boolean shouldHideChain(BlockGetter view, BlockPos pos, BlockState state) {
		// The render view also serves as the view for the connection lookup.
		return shouldHideChain(view, pos, state, view);
	}

	public static boolean shouldHideChain(
		BlockGetter view,
		int x,
		int y,
		int z,
		BlockState state
	) {
		if (!LanternChainHelper.isChainAnimationEnabled() || !LanternChainHelper.isVerticalChain(state))
			return false;

		// Full-size moving block render states always render their chains as they are.
		if (view instanceof MovingBlockRenderState moving
			&& ClientLanternRenderHelper.isFullSizeMovingBlockRenderState(moving))
			return false;

		// A cache hit hides the chain without a connection lookup, even when view is null.
		if (ClientLanternChainCache.shouldHide(BlockPos.asLong(x, y, z)))
			return true;

		return view != null && isChainConnectedToLanternSafe(view, new BlockPos(x, y, z));
	}

	public static boolean shouldHideChain(
		BlockGetter view,
		BlockPos pos,
		BlockState state,
		BlockGetter lookupView
	) {
		if (!LanternChainHelper.isChainAnimationEnabled() || !LanternChainHelper.isVerticalChain(state) || pos == null)
			return false;

		if (view instanceof MovingBlockRenderState moving && ClientLanternRenderHelper.isFullSizeMovingBlockRenderState(moving))
			return false;

		if (ClientLanternChainCache.shouldHide(pos))
			return true;

		if (view == null || lookupView == null)
			return false;

		// A RenderSectionRegion is swapped for the world behind it, so the connection lookup reads
		// the world rather than the region.
		BlockGetter resolvedLookup = lookupView instanceof RenderSectionRegion region
			? ((ChunkRendererRegionAccessor) region).swinginglanterns$getWorld()
			: lookupView;

		return isChainConnectedToLanternSafe(resolvedLookup, pos);
	}

	/**
	 * A waterlogged chain becomes its water block, and a dry chain becomes air.
	 */
	public static BlockState hiddenChainTerrainState(BlockState chain) {
		return chain.getFluidState().createLegacyBlock();
	}

	/**
	 * Resolves the terrain-baking substitute for a block position.
	 *
	 * <ul>
	 *   <li>A tracked wall lantern, or a hung body that hangs from chains, is
	 *       baked as {@code MOVING_PISTON}.
	 *   <li>A vertical chain in a free chain column is baked as
	 *       {@code MOVING_PISTON} for role 2, otherwise as its fluid state.
	 * </ul>
	 *
	 * Returns {@code null} for everything else — the caller keeps the real state.
	 */
	public static BlockState freeChainTerrainState(int x, int y, int z, BlockState state) {
		int facts = LanternStateFacts.of(state);

		if ((facts & 0x800) != 0 && WallLanternPositions.contains(x, y, z))
			return Blocks.MOVING_PISTON.defaultBlockState();
		if ((facts & 0x200) != 0
			&& ClientLanternChainCache.isHungBody(x, y, z)
			&& AddonBodies.hangsFromChains(state))
			return Blocks.MOVING_PISTON.defaultBlockState();
		if (!StateFacts.isVerticalChain(facts))
			return null;
		int role = FreeChainColumns.role(x, y, z);

		if (role == 0)
			return null;

		return role == 2
			? Blocks.MOVING_PISTON.defaultBlockState()
			: hiddenChainTerrainState(state);
	}

	/**
	 * Cheap predicate: true for states that {@link #freeChainTerrainState} may
	 * substitute (flagged lantern states and vertical chains).
	 */
	public static boolean mayChangeInTerrain(BlockState state) {
		if (state == null)
			return false;
		int facts = LanternStateFacts.of(state);
		// 0xa00 is 0x800 | 0x200, the two bits that freeChainTerrainState tests. It has to cover
		// every state that method can substitute, or substitutions are skipped.
		return (facts & 0xa00) != 0
			|| StateFacts.isVerticalChain(facts);
	}

	/**
	 * Reads the cache only and never walks the chain, so an uncached chain always gives false.
	 */
	public static boolean shouldHideChainCached(BlockPos pos, BlockState state) {
		if (!LanternChainHelper.isChainAnimationEnabled() || !LanternChainHelper.isVerticalChain(state) || pos == null)
			return false;

		return ClientLanternChainCache.shouldHide(pos);
	}

	private static boolean isChainConnectedToLanternSafe(BlockGetter view, BlockPos pos) {
		// Guards against re-entrant lookups on the same thread.
		if (Boolean.TRUE.equals(CHAIN_LOOKUP_ACTIVE.get()))
			return false;

		CHAIN_LOOKUP_ACTIVE.set(Boolean.TRUE);

		try {
			return LanternChainHelper.isChainConnectedToLantern(view, pos);
		}
		finally {
			CHAIN_LOOKUP_ACTIVE.set(Boolean.FALSE);
		}
	}
}
