// Stand-in for the game class net.minecraft.client.resources.model.ModelManager.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;

/** Holds the baked models; a resource reload replaces the model set. */
public class ModelManager {
    private BlockStateModelSet blockStateModelSet = new BlockStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    /** Bakes a fresh model set, as a resource reload does. */
    public void reload() {
        blockStateModelSet = new BlockStateModelSet();
    }
}
