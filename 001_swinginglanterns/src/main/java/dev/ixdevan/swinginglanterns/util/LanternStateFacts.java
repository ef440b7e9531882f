/*
 * Works out a bit set of facts about a block state and caches it on the state, packed with the
 * epoch it was computed in. The facts cover the axis, the chain class and tag, the override rules,
 * hanging, the add-on terrain body and two other block families. of reads the cache first, and a
 * value packed under an older epoch is ignored and recomputed. Facts worked out while the add-on
 * registry reports BUSY are returned but not stored, so a later call asks again.
 */
package dev.ixdevan.swinginglanterns.util;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.config.LanternOverrideConfig;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The {@link StateFacts} bits of a block state, cached on the state itself (see
 * {@link BlockStateFactsHolder}) until {@link StateFacts#invalidate()} starts a new epoch.
 */
public final class LanternStateFacts {
    /**
     * The tag bit is set apart from the ChainBlock class bit, so a chain in the tag and a chain by
     * class can be told apart.
     */
    private static final TagKey<Block> CHAINS_TAG =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", "chains"));

    private LanternStateFacts() {
    }

    /** The facts of {@code state}; 0 for null. */
    public static int of(BlockState state) {
        if (state == null) return 0;
        long epoch = StateFacts.epoch();
        // A state without the holder still gets correct facts, but they are recomputed on every
        // call.
        BlockStateFactsHolder holder = state instanceof BlockStateFactsHolder h ? h : null;
        if (holder != null) {
            long packed = holder.swinginglanterns$stateFacts();
            // A value packed under an earlier epoch is treated as absent.
            if (StateFacts.isCurrent(packed, epoch)) return StateFacts.facts(packed);
        }
        // Only a YES answer sets the terrain-body bit.
        int body = AddonRegistry.terrainBody(state);
        int facts = compute(state, body == AddonRegistry.TERRAIN_BODY_YES);
        // A nested lookup got no add-on answer, so its facts are not kept.
        if (holder != null && body != AddonRegistry.TERRAIN_BODY_BUSY) {
            holder.swinginglanterns$setStateFacts(StateFacts.pack(epoch, facts));
        }
        return facts;
    }

    private static int compute(BlockState state, boolean terrainBody) {
        Block block = state.getBlock();
        int facts = 0;
        if (state.hasProperty(BlockStateProperties.AXIS)) {
            facts |= StateFacts.HAS_AXIS;
            if (state.getValue(BlockStateProperties.AXIS) == Direction.Axis.Y) facts |= StateFacts.AXIS_Y;
        }
        if (block instanceof ChainBlock) facts |= StateFacts.CHAIN_BLOCK;
        if (LanternOverrideConfig.isInTag(state, CHAINS_TAG)) facts |= StateFacts.IN_CHAINS_TAG;
        LanternOverrideConfig overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        // With no override config set, no rule bits are added; the last argument tells the config
        // whether the block has a registry key.
        if (overrides != null) {
            facts |= overrides.ruleFacts(state, block, BuiltInRegistries.BLOCK.getResourceKey(block).isPresent());
        }
        // The bit needs both the HANGING property and a true value, so a standing lantern gets
        // none.
        if (state.hasProperty(BlockStateProperties.HANGING) && state.getValue(BlockStateProperties.HANGING)) {
            facts |= StateFacts.HANGING;
        }
        if (terrainBody) facts |= StateFacts.TERRAIN_BODY;
        if (AuroraLanternsBlocks.kind(block) != AuroraLanternsBlocks.Kind.NONE) facts |= StateFacts.AURORA;
        // MacawsLightsBlocks.factBits may add several bits at once, ORed in last.
        return facts | MacawsLightsBlocks.factBits(block);
    }
}
