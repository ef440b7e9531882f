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
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Utility for detecting chain cables hanging above swinging lanterns.
 * When a lantern is removed, we need to check if a chain is connected above it.
 */
public final class LanternChainHelper {
    private LanternChainHelper() {}

    /**
     * Maximum number of chain segments to check above a lantern.
     * This prevents infinite loops with misbehaving chains.
     */
    public static final int MAX_CHAIN_SEGMENTS = 32;

    /**
     * Lantern-like blocks that are not {@link LanternBlock} instances are
     * recognized by their registry id; the result is cached per block.
     */
    private static final Map<Block, Boolean> BUILT_IN_LANTERN_CACHE = new ConcurrentHashMap<>();
    /**
     * Tags are resolved through block tag data, so tagged blocks count without being ChainBlock or
     * LanternBlock.
     */
    private static final TagKey<Block> CHAINS_TAG =
        TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", "chains"));
    private static final TagKey<Block> LANTERNS_TAG =
        TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", "lanterns"));

    /**
     * Checks if the given block state represents a vertically-hanging chain cable.
     * Chains have an AXIS property; vertical chains have AXIS = Y.
     *
     * @param state The block state to check
     * @return true if this is a vertical chain cable
     */
    public static boolean isVerticalChain(BlockState state) {
        // A block forced to be a chain that has no AXIS property counts as vertical here.
        if (!isChain(state)) return false;

        // Chains hang downward when AXIS is Y.
        return !state.hasProperty(BlockStateProperties.AXIS)
            || state.getValue(BlockStateProperties.AXIS) == Direction.Axis.Y;
    }

    /**
     * Checks if this is a chain block (any axis). Config decisions for the
     * block state take precedence.
     */
    public static boolean isChain(BlockState state) {
        if (state == null) {
            return false;
        }
        // The config may be null, for example before it loads; then only the block type and tag
        // decide.
        LanternOverrideConfig overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        if (overrides != null) {
            LanternOverrideConfig.Decision decision = overrides.getChainDecision(state);
            if (decision == LanternOverrideConfig.Decision.FORCE_DISABLE) {
                return false;
            }
            if (decision == LanternOverrideConfig.Decision.FORCE_ENABLE) {
                return true;
            }
        }
        // Without AXIS, only a FORCE_ENABLE decision makes a block a chain.
        return state.hasProperty(BlockStateProperties.AXIS)
            && (state.getBlock() instanceof ChainBlock || LanternOverrideConfig.isInTag(state, CHAINS_TAG));
    }

    /** Normalizes an orientable chain to its vertical state.
        Chains without an axis pass through unchanged. */
    public static BlockState asVerticalChain(BlockState state) {
        // Chains without AXIS are returned as they are, because setValue on a missing property
        // throws.
        return isChain(state) && state.hasProperty(BlockStateProperties.AXIS)
            ? state.setValue(BlockStateProperties.AXIS, Direction.Axis.Y)
            : state;
    }

    /** Whether the block's registry id is one of the known built-in lantern ids. */
    public static boolean isBuiltInLantern(Block block) {
        if (block == null) {
            return false;
        }
        // The registry lookup runs once per block; later calls use the cached answer.
        return BUILT_IN_LANTERN_CACHE.computeIfAbsent(block,
            b -> BuiltInLanternIds.isLantern(BuiltInRegistries.BLOCK.getKey(b).toString()));
    }

    /** Cheap negative guard for per-block-state block entity checks. */
    public static boolean mayOwnBlockEntity(BlockState state) {
        if (state == null) {
            return false;
        }
        Block block = state.getBlock();
        // False only for entity blocks that are not lanterns, so callers can skip them. True does
        // not promise a block entity.
        return block instanceof LanternBlock || !(block instanceof EntityBlock);
    }

    /**
     * Check if a block state is a hanging lantern (vanilla or compat).
     * Must have the HANGING property set to true.
     */
    public static boolean isHangingLantern(BlockState state) {
        // A lantern block, a block tagged as a lantern, or a known lantern id,
        // that also carries HANGING = true.
        return state != null
            && (state.getBlock() instanceof LanternBlock
                || LanternOverrideConfig.isInTag(state, LANTERNS_TAG)
                || isBuiltInLantern(state.getBlock()))
            && state.hasProperty(LanternBlock.HANGING)
            && state.getValue(LanternBlock.HANGING);
    }

    /** Whether a supported hanging lantern should not be rendered in its static form at all. */
    public static boolean shouldHideStaticLanternEntirely(BlockState state) {
        // With no config loaded, static lanterns are never hidden.
        LanternOverrideConfig overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        return overrides != null
            && overrides.staticLanternMode == LanternOverrideConfig.StaticLanternMode.INVISIBLE
            && isSupportedHangingLantern(state);
    }

    /** Whether this state is a hanging lantern the mod animates. */
    public static boolean isSupportedHangingLantern(BlockState state) {
        if (state == null) {
            return false;
        }
        LanternOverrideConfig overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        // A missing config gives a null decision, which falls through to the normal checks.
        LanternOverrideConfig.Decision decision = overrides != null ? overrides.getDecision(state) : null;
        if (decision == LanternOverrideConfig.Decision.FORCE_DISABLE) {
            return false;
        }

        // Aurora's Lanterns chandeliers are EntityBlocks. A ceiling chandelier
        // is claimed only when its takeover toggle is on; other Aurora blocks
        // with block entities are never claimed.
        Block block = state.getBlock();
        // This runs before the FORCE_ENABLE branch, so config cannot claim an Aurora entity block.
        // Only FORCE_DISABLE, checked above, overrides the takeover toggle.
        if (block instanceof EntityBlock && !(block instanceof LanternBlock)) {
            AuroraLanternsBlocks.Kind aurora = AuroraLanternsBlocks.kind(block);
            if (aurora == AuroraLanternsBlocks.Kind.CEILING_CHANDELIER) {
                return AuroraLanternsBlocks.isChandelierTakeoverEnabled();
            }
            if (aurora != AuroraLanternsBlocks.Kind.NONE) {
                return false;
            }
        }

        // overrides is non-null here, because a non-null decision only comes from it.
        if (decision == LanternOverrideConfig.Decision.FORCE_ENABLE) {
            return overrides.acceptsAsHanging(state);
        }
        if (!isHangingLantern(state)) {
            return false;
        }
        BlockEntityType<SwingingLanternBlockEntity> lantern = SwingingLanternBlockEntityTypes.LANTERN;
        // A null type means nothing is supported. The type must also accept this exact state.
        return lantern != null && lantern.isValid(state);
    }

    /**
     * Counts chain segments directly above a lantern position.
     * Stops at the first non-chain block or after MAX_CHAIN_SEGMENTS.
     *
     * @param world The block getter (can be ClientLevel or ServerLevel)
     * @param lanternPos Position of the lantern
     * @return Number of chain segments above the lantern (0 if none)
     */
    public static int countChainAbove(BlockGetter world, BlockPos lanternPos) {
        return countChainAbove(world, lanternPos, MAX_CHAIN_SEGMENTS);
    }

    /**
     * Counts chain segments directly above a lantern position with a custom limit.
     *
     * @param world The block getter
     * @param lanternPos Position of the lantern
     * @param maxSegments Maximum number of segments to check
     * @return Number of chain segments above the lantern
     */
    public static int countChainAbove(BlockGetter world, BlockPos lanternPos, int maxSegments) {
        return countChainAbove(world, lanternPos, maxSegments, false);
    }

    /**
     * @param allowRotatedChainStates false to count only vertical chains; true
     *     to count chains of any axis.
     */
    public static int countChainAbove(BlockGetter world, BlockPos lanternPos, int maxSegments, boolean allowRotatedChainStates) {
        // A null level or a non-positive limit counts zero without reading any block.
        if (world == null || maxSegments <= 0) {
            return 0;
        }

        int count = 0;
        // mutable() copies the position, so lanternPos is never moved, and the walk allocates no
        // position per step.
        BlockPos.MutableBlockPos cursor = lanternPos.mutable();
        for (int i = 0; i < maxSegments; i++) {
            cursor.move(Direction.UP);
            BlockState state = world.getBlockState(cursor);
            // Counting stops at the first gap, even if chain resumes higher up.
            if (allowRotatedChainStates ? !isChain(state) : !isVerticalChain(state)) {
                break;
            }
            count++;
        }
        return count;
    }

    /**
     * Checks if a chain cable is connected to a hanging lantern below.
     * Walks downward from the chain until it finds either a lantern or a non-chain block.
     *
     * @param world The block getter (can be ClientLevel or ServerLevel)
     * @param chainPos Position of the chain block
     * @return true if the chain leads down to a hanging lantern
     */
    public static boolean isChainConnectedToLantern(BlockGetter world, BlockPos chainPos) {
        return isChainConnectedToLantern(world, chainPos, MAX_CHAIN_SEGMENTS);
    }

    /**
     * Checks if a chain cable is connected to a hanging lantern below with a custom limit.
     *
     * @param world The block getter
     * @param chainPos Position of the chain block
     * @param maxSegments Maximum segments to check
     * @return true if the chain leads down to a hanging lantern
     */
    public static boolean isChainConnectedToLantern(BlockGetter world, BlockPos chainPos, int maxSegments) {
        if (world == null || maxSegments <= 0) {
            return false;
        }

        BlockState chainState = world.getBlockState(chainPos);
        // The start must itself be a vertical chain; the walk then begins one block below it.
        if (!isVerticalChain(chainState)) {
            return false;
        }

        return walkDownToLantern(world, chainPos, maxSegments);
    }

    /** Whether the chain below the given position ends in a supported hanging lantern,
     *  without checking the block at the position itself. */
    public static boolean isChainBelowConnectedToLantern(BlockGetter world, BlockPos chainPos) {
        // Unlike isChainConnectedToLantern, this does not check the block at chainPos itself.
        return world != null && walkDownToLantern(world, chainPos, MAX_CHAIN_SEGMENTS);
    }

    /** Whether the chain below the given position ends in a lantern players may pass through. */
    public static boolean isChainBelowConnectedToPassThroughLantern(BlockGetter world, BlockPos chainPos, boolean clientSide) {
        if (world == null) {
            return false;
        }
        // A chain longer than the bound yields null, which isPassThroughLantern turns into false.
        return isPassThroughLantern(findStateBelowChain(world, chainPos, MAX_CHAIN_SEGMENTS), clientSide);
    }

    /**
     * Whether players may pass through this lantern. Ceiling chandeliers
     * depend on the override config and, on the client, on the pass-through
     * exemptions; other Aurora wall lanterns and chandeliers are exempt.
     */
    public static boolean isPassThroughLantern(BlockState state, boolean clientSide) {
        if (state == null) {
            return false;
        }
        Block block = state.getBlock();
        // Ceiling chandeliers pass unless forced off by config and the
        // side-specific rule allows it.
        if (block instanceof EntityBlock && !(block instanceof LanternBlock)
                && AuroraLanternsBlocks.isCeilingChandelier(block)) {
            LanternOverrideConfig overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
            // With no config loaded, the config never blocks passing.
            return (overrides == null
                || overrides.getDecision(state) != LanternOverrideConfig.Decision.FORCE_DISABLE)
                && LanternPassThroughExemptions.mayPassCeilingChandelier(clientSide);
        }
        // Exempt Aurora blocks do not pass even when they are supported hanging lanterns.
        return isSupportedHangingLantern(state) && !LanternPassThroughExemptions.isExempt(block);
    }

    /**
     * Whether the vertical chain at {@code pos} hangs free: its run of vertical chain has air below
     * the lowest link and hangs from something other than air, within MAX_CHAIN_SEGMENTS each way.
     */
    public static boolean isFreeHangingChain(BlockGetter world, BlockPos pos) {
        if (world == null || !isVerticalChain(world.getBlockState(pos))) {
            return false;
        }
        BlockPos.MutableBlockPos cursor = pos.mutable();
        int links = 0;
        while (isVerticalChain(world.getBlockState(cursor.move(Direction.DOWN)))) {
            if (++links >= MAX_CHAIN_SEGMENTS) return false;
        }
        if (!world.getBlockState(cursor).isAir()) {
            return false;
        }
        cursor.set(pos);
        links = 0;
        while (isVerticalChain(world.getBlockState(cursor.move(Direction.UP)))) {
            if (++links >= MAX_CHAIN_SEGMENTS) return false;
        }
        return !world.getBlockState(cursor).isAir();
    }

    private static boolean walkDownToLantern(BlockGetter world, BlockPos chainPos, int maxSegments) {
        BlockState below = findStateBelowChain(world, chainPos, maxSegments);
        // A null state means the chain ran past the bound and counts as not connected.
        return below != null && isSupportedHangingLantern(below);
    }

    /** The first non-chain state below a chain, or null past the segment bound. */
    private static BlockState findStateBelowChain(BlockGetter world, BlockPos chainPos, int maxSegments) {
        BlockPos.MutableBlockPos cursor = chainPos.mutable();
        // With the default of 32, at most 32 blocks below are read. If all are vertical chains,
        // null is returned even when a lantern hangs one block lower.
        for (int i = 0; i < maxSegments; i++) {
            cursor.move(Direction.DOWN);
            BlockState state = world.getBlockState(cursor);
            if (!isVerticalChain(state)) {
                // This is the bottom of the chain. Is it a lantern?
                return state;
            }
            // Still a chain, keep walking down.
        }
        return null;
    }

    /**
     * Returns true when chain cables hanging from lanterns should visually swing.
     * Defaults to true when no config is loaded.
     */
    public static boolean isChainSwingEnabled() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // With no config loaded, chain swinging counts as enabled.
        return cfg == null || cfg.windSwingChains;
    }

    /**
     * Whether chains connected to a lantern should be animated: either chain
     * swinging or physics is enabled, or no config is loaded.
     */
    public static boolean isChainAnimationEnabled() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // With cfg null, isChainSwingEnabled is already true; the null check here only keeps
        // cfg.physicsEnabled from being read on null.
        return isChainSwingEnabled() || cfg == null || cfg.physicsEnabled;
    }
}
