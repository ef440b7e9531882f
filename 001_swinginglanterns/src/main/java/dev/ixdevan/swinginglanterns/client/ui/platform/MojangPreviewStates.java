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
 * The {@link BlockState} each {@link PreviewBlock} renders in the settings preview, built on first
 * use and shared read-only afterwards.
 */
public final class MojangPreviewStates {

    /** Built on first use; only the build is synchronised. */
    private static volatile Map<PreviewBlock, Object> states;

    /** The same states with their {@link BlockState} type, kept beside {@link #states}. */
    private static volatile EnumMap<PreviewBlock, BlockState> byBlock;

    private MojangPreviewStates() {}

    /** The states for the preview scene, built on first use and shared read-only afterwards. */
    public static Map<PreviewBlock, Object> states() {
        // The lock is taken only while nothing is built yet; build re-checks under the lock.
        Map<PreviewBlock, Object> built = states;
        if (built == null) { build(); built = states; }
        return built;
    }

    /** The state of one preview block, or null for a null block; built on first use like {@link #states()}. */
    public static BlockState state(PreviewBlock block) {
        if (block == null) return null;
        EnumMap<PreviewBlock, BlockState> built = byBlock;
        // If this reads null, build runs. It may return early when states is already set, which is
        // safe only because byBlock is written before states.
        if (built == null) { build(); built = byBlock; }
        return built.get(block);
    }

    private static synchronized void build() {
        // The re-check inside the lock means threads that raced past the null check build only
        // once.
        if (states != null) return;
        EnumMap<PreviewBlock, BlockState> map = new EnumMap<>(PreviewBlock.class);
        map.put(PreviewBlock.BEAM, Blocks.SPRUCE_PLANKS.defaultBlockState());
        // The chain hangs vertically.
        map.put(PreviewBlock.CHAIN_LINK, with(Blocks.IRON_CHAIN, RotatedPillarBlock.AXIS, Direction.Axis.Y));
        map.put(PreviewBlock.LANTERN, with(Blocks.LANTERN, LanternBlock.HANGING, Boolean.TRUE));
        // The frame and the body share the ceiling-mounted bell state.
        BlockState bell = with(Blocks.BELL, BellBlock.ATTACHMENT, BellAttachType.CEILING);
        map.put(PreviewBlock.BELL_FRAME, bell);
        map.put(PreviewBlock.BELL_BODY, bell);
        // The board and the block entity share the oak hanging sign state.
        BlockState sign = with(Blocks.OAK_HANGING_SIGN, CeilingHangingSignBlock.ATTACHED, Boolean.FALSE);
        map.put(PreviewBlock.SIGN_BOARD, sign);
        map.put(PreviewBlock.SIGN_BER, sign);
        // Must be assigned before states. Otherwise a reader could see states set, skip the build,
        // and still find byBlock null.
        byBlock = map;
        // Callers get an unmodifiable copy, so the mutable EnumMap behind state() is never handed
        // out.
        states = Collections.unmodifiableMap(new EnumMap<>(map));
    }

    private static <T extends Comparable<T>> BlockState with(Block block, Property<T> property, T value) {
        BlockState state = block.defaultBlockState();
        // A block that lacks the property keeps its default state instead of setValue throwing.
        return state.hasProperty(property) ? state.setValue(property, value) : state;
    }
}
