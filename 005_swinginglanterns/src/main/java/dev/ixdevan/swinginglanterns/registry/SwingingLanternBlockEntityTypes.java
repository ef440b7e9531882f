/*
 * Holds the single lantern block entity type, created once through the configured factory for the
 * vanilla lantern, the soul lantern and any blocks CopperLanternCompat appends.
 */
package dev.ixdevan.swinginglanterns.registry;

import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;

import java.util.ArrayList;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Static ref to the lantern BlockEntityType. */
public final class SwingingLanternBlockEntityTypes {
    public static BlockEntityType<SwingingLanternBlockEntity> LANTERN;

    private SwingingLanternBlockEntityTypes() {
    }

    public static void init() {
        // Repeat calls return here, so the factory is asked to register only once.
        if (LANTERN != null) {
            return;
        }
        LANTERN = SwingingLanternBlockEntityTypeFactory.register(
            ResourceLocation.fromNamespaceAndPath("swinginglanterns", "lantern"),
            lanternBlocks()
        );
    }

    /**
     * Replaces the type unconditionally, even after init, and rejects null.
     */
    public static void setLantern(BlockEntityType<SwingingLanternBlockEntity> lantern) {
        LANTERN = Objects.requireNonNull(lantern, "lantern");
    }

    public static Block[] lanternBlocks() {
        ArrayList<Block> blocks = new ArrayList<>();
        // A fresh array is built on each call, starting with these two vanilla blocks in this
        // order.
        blocks.add(Blocks.LANTERN);
        blocks.add(Blocks.SOUL_LANTERN);
        CopperLanternCompat.collect(blocks);
        return blocks.toArray(Block[]::new);
    }
}
