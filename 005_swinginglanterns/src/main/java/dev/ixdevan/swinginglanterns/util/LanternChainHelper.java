/*
 * Classifies block states as chains, vertical chains, hanging lanterns and lanterns that let
 * players pass through, and walks vertical chain stacks up or down from a position. The override
 * config in SwingingLanterns, when loaded, is consulted first and can force a block in or out.
 * Without it, class checks and the minecraft chains and lanterns tags decide. Supported lanterns
 * must also be valid for the registered lantern block entity type. Chain walks stop at the first
 * non-chain block or after a segment cap, 32 by default.
 */
package dev.ixdevan.swinginglanterns.util;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.LanternOverrideConfig;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Detects hanging lanterns and vertical chains ({@code AXIS=Y}) and walks
 * vertical chain stacks above and below lanterns.
 */
public final class LanternChainHelper {
    /** Chain-stack cap. */
    public static final int MAX_CHAIN_SEGMENTS = 32;

    /** Per-block cache of the built-in lantern ID lookup. */
    private static final Map<Block, Boolean> BUILT_IN_LANTERN_CACHE =
        new ConcurrentHashMap<>();

    /** Minecraft's chains tag. */
    private static final TagKey<Block> CHAINS_TAG =
        TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", "chains"));

    /** Minecraft's lanterns tag. */
    private static final TagKey<Block> LANTERNS_TAG =
        TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", "lanterns"));

    private LanternChainHelper() {
    }

    /**
     * {@code true} if {@code state} is a chain in vertical orientation
     * (or without an axis), eligible for stack-counting.
     */
    public static boolean isVerticalChain(BlockState state) {
        // A state with no AXIS can only pass isChain through a FORCE_ENABLE override, so such
        // forced chains count as vertical.
        if (!isChain(state)) {
            return false;
        }
        if (!state.hasProperty(BlockStateProperties.AXIS)) {
            return true;
        }
        return state.getValue(BlockStateProperties.AXIS) == Direction.Axis.Y;
    }

    public static boolean isChain(BlockState state) {
        if (state == null) {
            return false;
        }
        // The override decision is checked before any class or tag test, so it can both add and
        // remove chains.
        LanternOverrideConfig overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        if (overrides != null) {
            LanternOverrideConfig.Decision decision = overrides.getChainDecision(state);
            if (decision == LanternOverrideConfig.Decision.FORCE_DISABLE) return false;
            if (decision == LanternOverrideConfig.Decision.FORCE_ENABLE) return true;
        }
        // Without an override, a chain needs an AXIS property and either the ChainBlock class or
        // the chains tag.
        return state.hasProperty(BlockStateProperties.AXIS)
            && (state.getBlock() instanceof ChainBlock
                    || LanternOverrideConfig.isInTag(state, CHAINS_TAG));
    }

    public static BlockState asVerticalChain(BlockState state) {
        // Returns the state turned to the Y axis when it is a chain with an axis, otherwise the
        // state unchanged, including null.
        return isChain(state) && state.hasProperty(BlockStateProperties.AXIS)
            ? state.setValue(BlockStateProperties.AXIS, Direction.Axis.Y)
            : state;
    }

    /**
     * {@code true} if the block's registry ID is one of the known
     * built-in lantern IDs.
     */
    public static boolean isBuiltInLantern(Block b) {
        if (b == null) return false;
        // The registry lookup and ID check run once per block; later calls read the cached result,
        // and the concurrent map allows lookups from several threads.
        return BUILT_IN_LANTERN_CACHE.computeIfAbsent(b, block -> {
            String id = BuiltInRegistries.BLOCK.getKey(block).toString();
            return BuiltInLanternIds.isLantern(id);
        });
    }

    public static boolean mayOwnBlockEntity(BlockState state) {
        if (state == null) return false;
        Block block = state.getBlock();
        // True for every LanternBlock, even one that is also an EntityBlock, and for any block
        // that is not an EntityBlock; all other entity blocks give false.
        return block instanceof LanternBlock || !(block instanceof EntityBlock);
    }

    public static boolean isHangingLantern(BlockState state) {
        // The block must count as a lantern by class, by the lanterns tag or by its built-in ID,
        // and its HANGING property must then be present and true; a standing lantern fails.
        return state != null
            && (state.getBlock() instanceof LanternBlock
                    || LanternOverrideConfig.isInTag(state, LANTERNS_TAG)
                    || isBuiltInLantern(state.getBlock()))
            && state.hasProperty(LanternBlock.HANGING)
            && Boolean.TRUE.equals(state.getValue(LanternBlock.HANGING));
    }

    public static boolean shouldHideStaticLanternEntirely(BlockState state) {
        LanternOverrideConfig overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        // Needs a loaded override config in INVISIBLE static mode; with no config this is always
        // false.
        return overrides != null
            && overrides.staticLanternMode == LanternOverrideConfig.StaticLanternMode.INVISIBLE
            && isSupportedHangingLantern(state);
    }

    /**
     * {@code true} when a block is a hanging lantern (or accepted
     * chandelier) that this mod supports.
     */
    public static boolean isSupportedHangingLantern(BlockState state) {
        if (state == null) return false;
        LanternOverrideConfig overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        LanternOverrideConfig.Decision decision = overrides != null
            ? overrides.getDecision(state)
            : null;
        // FORCE_DISABLE wins over every later rule, including the chandelier takeover.
        if (decision == LanternOverrideConfig.Decision.FORCE_DISABLE) return false;

        Block block = state.getBlock();
        // Entity blocks other than lanterns are judged by their Aurora kind: a ceiling chandelier
        // depends only on the takeover setting, any other Aurora kind is refused, and non-Aurora
        // blocks fall through.
        if (block instanceof EntityBlock && !(block instanceof LanternBlock)) {
            AuroraLanternsBlocks.Kind aurora = AuroraLanternsBlocks.kind(block);
            if (aurora == AuroraLanternsBlocks.Kind.CEILING_CHANDELIER) {
                return AuroraLanternsBlocks.isChandelierTakeoverEnabled();
            }
            if (aurora != AuroraLanternsBlocks.Kind.NONE) return false;
        }
        // A non-null decision means overrides is non-null here; FORCE_ENABLE skips both the
        // hanging check and the block entity type check.
        if (decision == LanternOverrideConfig.Decision.FORCE_ENABLE) {
            return overrides.acceptsAsHanging(state);
        }
        if (!isHangingLantern(state)) return false;

        BlockEntityType<SwingingLanternBlockEntity> lantern =
            SwingingLanternBlockEntityTypes.LANTERN;
        // Until the lantern type is registered, every lantern reaching this point is rejected.
        return lantern != null && lantern.isValid(state);
    }

    /**
     * Count consecutive vertical chains directly above
     * {@code lanternPos}, capped at {@link #MAX_CHAIN_SEGMENTS}.
     *
     * <p>Returns 0 when the lantern has nothing chain-shaped above it.
     */
    public static int countChainAbove(BlockGetter world, BlockPos lanternPos) {
        return countChainAbove(world, lanternPos, MAX_CHAIN_SEGMENTS);
    }

    public static int countChainAbove(BlockGetter world, BlockPos lanternPos, int maxSegments) {
        return countChainAbove(world, lanternPos, maxSegments, false);
    }

    public static int countChainAbove(BlockGetter world, BlockPos lanternPos, int maxSegments,
                                      boolean allowRotatedChainStates) {
        // A null world or a non-positive cap yields 0 without reading any block.
        if (world == null || maxSegments <= 0) return 0;
        BlockPos.MutableBlockPos cursor = lanternPos.mutable();
        int count = 0;
        // At most maxSegments positions are read, and lanternPos itself is not moved. Example:
        // vertical chains one and two blocks above, air at three, returns 2; with
        // allowRotatedChainStates, horizontal chains count too.
        for (int i = 0; i < maxSegments; i++) {
            cursor.move(Direction.UP);
            BlockState state = world.getBlockState(cursor);
            boolean chain = allowRotatedChainStates
                ? isChain(state)
                : isVerticalChain(state);
            if (!chain) break;
            count++;
        }
        return count;
    }

    /**
     * Returns true when the vertical chain segment at {@code chainPos} is part
     * of a stack that connects to a supported hanging lantern below it within
     * {@code maxSegments} segments.
     */
    public static boolean isChainConnectedToLantern(BlockGetter world, BlockPos chainPos) {
        return isChainConnectedToLantern(world, chainPos, MAX_CHAIN_SEGMENTS);
    }

    public static boolean isChainConnectedToLantern(BlockGetter world, BlockPos chainPos, int maxSegments) {
        if (world == null || maxSegments <= 0) return false;
        // The starting block itself must be a vertical chain, unlike
        // isChainBelowConnectedToLantern, which only checks the blocks beneath it.
        if (!isVerticalChain(world.getBlockState(chainPos))) return false;
        return walkDownToLantern(world, chainPos, maxSegments);
    }

    public static boolean isChainBelowConnectedToLantern(BlockGetter world, BlockPos chainPos) {
        // Any block at chainPos qualifies here; only the run below it is examined, with the
        // default cap.
        return world != null && walkDownToLantern(world, chainPos, MAX_CHAIN_SEGMENTS);
    }

    /** True when the first non-chain block below {@code chainPos} is a pass-through lantern. */
    public static boolean isChainBelowConnectedToPassThroughLantern(
            BlockGetter world, BlockPos chainPos, boolean clientSide) {
        if (world == null) return false;
        // A null result from an over-long chain run reaches isPassThroughLantern as null and gives
        // false.
        return isPassThroughLantern(findStateBelowChain(world, chainPos, MAX_CHAIN_SEGMENTS),
            clientSide);
    }

    public static boolean isPassThroughLantern(BlockState state, boolean clientSide) {
        if (state == null) return false;
        Block block = state.getBlock();
        // An Aurora ceiling chandelier passes unless overridden off, and then only if the
        // exemptions allow chandeliers on this side; the supported-lantern rules are not applied
        // to it.
        if (block instanceof EntityBlock && !(block instanceof LanternBlock)
                && AuroraLanternsBlocks.isCeilingChandelier(block)) {
            LanternOverrideConfig overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
            return (overrides == null || overrides.getDecision(state)
                    != LanternOverrideConfig.Decision.FORCE_DISABLE)
                && LanternPassThroughExemptions.mayPassCeilingChandelier(clientSide);
        }
        // Any other block must be a supported hanging lantern that is not listed as exempt.
        return isSupportedHangingLantern(state)
            && !LanternPassThroughExemptions.isExempt(block);
    }

    /**
     * Walks down the vertical chain run below {@code chainPos} and returns
     * true when the first non-vertical-chain block is a supported hanging
     * lantern. The walk is bounded by {@code maxSegments}.
     */
    private static boolean walkDownToLantern(BlockGetter world, BlockPos chainPos, int maxSegments) {
        // Null means the walk reached the cap without leaving the chain run, which counts as not
        // connected.
        BlockState below = findStateBelowChain(world, chainPos, maxSegments);
        return below != null && isSupportedHangingLantern(below);
    }

    private static BlockState findStateBelowChain(BlockGetter world, BlockPos chainPos,
                                                  int maxSegments) {
        BlockPos.MutableBlockPos cursor = chainPos.mutable();
        // Example: with vertical chains one and two blocks below chainPos and a lantern three
        // below, the third read returns the lantern's state; if all maxSegments reads are vertical
        // chains, the result is null.
        for (int i = 0; i < maxSegments; i++) {
            cursor.move(Direction.DOWN);
            BlockState state = world.getBlockState(cursor);
            if (!isVerticalChain(state)) return state;
        }
        return null;
    }

    public static boolean isChainSwingEnabled() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // With no config loaded, chain swinging defaults to enabled.
        return cfg == null || cfg.windSwingChains;
    }

    public static boolean isChainAnimationEnabled() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // True when chains swing in the wind or physics is on; a missing config makes it true.
        return isChainSwingEnabled() || (cfg == null || cfg.physicsEnabled);
    }
}
