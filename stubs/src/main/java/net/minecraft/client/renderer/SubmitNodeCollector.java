// Stand-in for the game class net.minecraft.client.renderer.SubmitNodeCollector.
package net.minecraft.client.renderer;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.sprite.Material;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;

/** What a renderer hands its draws to during the submit phase of a frame. */
public interface SubmitNodeCollector {
    void submitBlockModel(PoseStack poseStack, RenderType renderType, List<BlockStateModelPart> parts,
            int[] tints, int light, int overlay, int outlineColor);

    void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState movingBlock, int outlineColor);

    void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, int progress);

    void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int light, int overlay,
            int outlineColor, int[] tintLayers, List<BakedQuad> quads, RenderType renderType);

    /** An entity-style model in {@code state}, textured with {@code material} from the atlases. */
    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, int light, int overlay, int tintedColor,
            Material material, AtlasManager atlasManager, int outlineColor,
            ModelFeatureRenderer.CrumblingOverlay crumblingOverlay);

    /** Geometry the renderer emits itself, with the pose at submission, when the frame is drawn. */
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
