/*
 * Holds the one block entity type shared by the swinging lantern blocks. init registers it once
 * through the factory for the lantern, soul lantern and copper lantern blocks. setLantern instead
 * installs a type registered elsewhere.
 */
package dev.ixdevan.swinginglanterns.registry;

import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;

import java.util.ArrayList;
import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class SwingingLanternBlockEntityTypes {

    public static BlockEntityType<SwingingLanternBlockEntity> LANTERN;

    private SwingingLanternBlockEntityTypes() {}

    public static void init() {
        // Repeat calls do nothing, so a type set earlier through setLantern is kept.
        if (LANTERN != null) return;
        LANTERN = SwingingLanternBlockEntityTypeFactory.register(
                Identifier.fromNamespaceAndPath("swinginglanterns", "lantern"),
                lanternBlocks());
    }

    /** Sets the lantern block entity type; rejects {@code null}. */
    public static void setLantern(BlockEntityType<SwingingLanternBlockEntity> lantern) {
        LANTERN = Objects.requireNonNull(lantern, "lantern");
    }

    /**
     * Builds a new array on each call, in the order lantern, soul lantern, then the copper
     * variants.
     */
    public static Block[] lanternBlocks() {
        ArrayList<Block> blocks = new ArrayList<>();
        blocks.add(Blocks.LANTERN);
        blocks.add(Blocks.SOUL_LANTERN);
        CopperLanternCompat.collect(blocks);
        return blocks.toArray(Block[]::new);
    }
}
