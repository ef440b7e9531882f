// Stand-in for the Fabric loader class net.fabricmc.fabric.api.client.renderer.v1.render.FabricOrderedSubmitNodeCollector.
package net.fabricmc.fabric.api.client.renderer.v1.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.Mesh;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface FabricOrderedSubmitNodeCollector {
    void submitBlockModel(PoseStack poseStack, Function<ChunkSectionLayer, RenderType> renderTypes, boolean ambientOcclusion,
            List<?> parts, Mesh mesh, int[] tints, int light, int overlay, int outlineColor);
}
