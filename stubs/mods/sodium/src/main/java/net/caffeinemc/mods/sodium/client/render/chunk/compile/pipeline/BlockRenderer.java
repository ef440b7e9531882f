// Stands in for Sodium's BlockRenderer: meshes each block's model of a chunk section into the section's buffers.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderer {
    private BlockQuadOutput buffers;

    /** Starts a section: its buffers, the level slice it reads, and the collector of its translucent geometry. */
    public void prepare(BlockQuadOutput buffers, LevelSlice level, Object collector) {
        this.buffers = buffers;
    }

    public void release() {
        this.buffers = null;
    }

    /** Puts the quads of {@code model} for the block at {@code pos} into the buffers, relative to the section's {@code origin}. */
    public void renderModel(BlockStateModel model, BlockState state, BlockPos pos, BlockPos origin) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(state.getSeed(pos)), parts);
        float x = pos.getX() - origin.getX(), y = pos.getY() - origin.getY(), z = pos.getZ() - origin.getZ();
        for (BlockStateModelPart part : parts) {
            for (BakedQuad quad : part.getQuads(null)) buffers.put(x, y, z, quad);
            for (Direction direction : Direction.values()) {
                for (BakedQuad quad : part.getQuads(direction)) buffers.put(x, y, z, quad);
            }
        }
    }
}
