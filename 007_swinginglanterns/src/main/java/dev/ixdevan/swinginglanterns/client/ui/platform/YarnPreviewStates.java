/*
 * Builds, once, the block states that the settings preview draws, and hands them out two ways.
 * states() returns an unmodifiable copy keyed as Object, for callers that don't know BlockState;
 * state() looks up one typed entry. Both readers call the synchronized build() when their field is
 * still null. build() writes byBlock before states, so any reader that sees states set also finds
 * byBlock set.
 */
package dev.ixdevan.swinginglanterns.client.ui.platform;

import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewBlock;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Block states of the preview blocks for the SETTINGS viewer, built once on
 * first use.
 */
public final class YarnPreviewStates {

	/**
	 * Read without a lock; null until build() has run.
	 */
	private static volatile Map<PreviewBlock, Object> states;
	private static volatile EnumMap<PreviewBlock, BlockState> byBlock;

	private YarnPreviewStates() {}

	public static Map<PreviewBlock, Object> states() {
		Map<PreviewBlock, Object> built = states;

		if (built == null) {
			build();
			built = states;
		}

		return built;
	}

	/** The block state for one preview block, or null. */
	public static BlockState state(PreviewBlock block) {
		if (block == null) {
			return null;
		}

		EnumMap<PreviewBlock, BlockState> built = byBlock;

		if (built == null) {
			build();
			built = byBlock;
		}

		return built.get(block);
	}

	/**
	 * Returns early if another caller already finished building while this one waited for the
	 * lock.
	 */
	private static synchronized void build() {
		if (states != null) {
			return;
		}

		EnumMap<PreviewBlock, BlockState> map = new EnumMap<>(PreviewBlock.class);

		map.put(PreviewBlock.BEAM, Blocks.SPRUCE_PLANKS.defaultBlockState());
		// The chain stands vertical.
		map.put(PreviewBlock.CHAIN_LINK,
				with(Blocks.IRON_CHAIN, RotatedPillarBlock.AXIS, Direction.Axis.Y));
		// The lantern hangs.
		map.put(PreviewBlock.LANTERN,
				with(Blocks.LANTERN, LanternBlock.HANGING, Boolean.TRUE));

		// One ceiling-attached bell state serves both the frame and the body entries.
		BlockState bell = with(Blocks.BELL, BellBlock.ATTACHMENT, BellAttachType.CEILING);

		map.put(PreviewBlock.BELL_FRAME, bell);
		map.put(PreviewBlock.BELL_BODY, bell);

		// ATTACHED false; the same state feeds the board model and the sign entity made in
		// YarnPreviewBlockEntities.
		BlockState sign = with(Blocks.OAK_HANGING_SIGN, CeilingHangingSignBlock.ATTACHED, Boolean.FALSE);

		map.put(PreviewBlock.SIGN_BOARD, sign);
		map.put(PreviewBlock.SIGN_BER, sign);

		// Published before states, so the early-return check in build() never leaves byBlock null.
		byBlock = map;
		states = Collections.unmodifiableMap(new EnumMap<>(map));
	}

	// Keeps the default state when the block lacks the property.
	private static <T extends Comparable<T>> BlockState with(Block block, Property<T> property, T value) {
		BlockState state = block.defaultBlockState();

		return state.hasProperty(property) ? state.setValue(property, value) : state;
	}
}
