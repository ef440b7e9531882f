// Stand-in for the game class net.minecraft.client.renderer.block.ModelBlockRenderer.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Turns a block's model into quads for the terrain mesh. */
public class ModelBlockRenderer {
    /**
     * This stub ignores level and pos and outputs every quad of every part, while the game skips
     * faces that neighbouring blocks hide.
     */
    public void tesselateBlock(BlockQuadOutput output, float x, float y, float z,
            BlockAndTintGetter level, BlockPos pos, BlockState state, BlockStateModel model, long seed) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(seed), parts);
        for (BlockStateModelPart part : parts) {
            for (BakedQuad quad : part.getQuads(null)) output.put(x, y, z, quad);
            for (Direction direction : Direction.values()) {
                for (BakedQuad quad : part.getQuads(direction)) output.put(x, y, z, quad);
            }
        }
    }
}
