// Stand-in for the Fabric API (Indigo) class net.fabricmc.fabric.impl.client.indigo.renderer.render.AltModelBlockRendererImpl.
package net.fabricmc.fabric.impl.client.indigo.renderer.render;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Indigo's block renderer: emits the model's quads (picked with the seed) into the emitter. Tint and lighting are not rebuilt. */
public class AltModelBlockRendererImpl {
    public void tesselateBlock(QuadEmitter emitter, float red, float green, float blue, BlockAndTintGetter blockView,
            BlockPos pos, BlockState state, BlockStateModel model, long seed) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(seed), parts);
        for (BlockStateModelPart part : parts) {
            for (BakedQuad quad : part.getQuads(null)) emitter.fromBakedQuad(quad).emit();
            // Every face is emitted with no neighbor check; Indigo culls faces hidden by adjacent
            // blocks.
            for (Direction direction : Direction.values()) {
                for (BakedQuad quad : part.getQuads(direction)) emitter.fromBakedQuad(quad).emit();
            }
        }
    }
}
