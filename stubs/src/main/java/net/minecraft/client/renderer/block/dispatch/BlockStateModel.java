// Stand-in for the game class net.minecraft.client.renderer.block.dispatch.BlockStateModel.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;

/** The model of a block state: it adds its parts (picked with the given random) to a list. */
public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);

    default List<BlockStateModelPart> collectParts(RandomSource random) {
        List<BlockStateModelPart> parts = new java.util.ArrayList<>();
        collectParts(random, parts);
        return parts;
    }

    Material.Baked particleMaterial();

    /** Bit flags of the materials the model uses (1 = translucent). */
    int materialFlags();

    default boolean hasMaterialFlag(int flag) {
        return (materialFlags() & flag) != 0;
    }
}
