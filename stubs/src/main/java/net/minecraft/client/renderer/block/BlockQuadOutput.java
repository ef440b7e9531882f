// Stand-in for the game class net.minecraft.client.renderer.block.BlockQuadOutput.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.geometry.BakedQuad;

/** Receives the quads of a tesselated block, placed at a block offset. */
@FunctionalInterface
public interface BlockQuadOutput {
    void put(float x, float y, float z, BakedQuad quad);
}
