// Stand-in for the Fabric API (Indigo) class net.fabricmc.fabric.impl.client.indigo.renderer.render.AltModelBlockRendererImpl.
package net.fabricmc.fabric.impl.client.indigo.renderer.render;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Indigo's terrain block renderer. Bare type: the stand-in meshes no terrain. */
public class AltModelBlockRendererImpl {
    public void tesselateBlock(QuadEmitter emitter, float red, float green, float blue, BlockAndTintGetter blockView,
            BlockPos pos, BlockState state, BlockStateModel model, long seed) {
    }
}
