// Stand-in for the game class net.minecraft.client.renderer.OrderedSubmitNodeCollector.
package net.minecraft.client.renderer;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.sprite.Material;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** What a renderer hands its draws to during the submit phase of a frame, within one draw order. */
public interface OrderedSubmitNodeCollector {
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

    void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay,
            TextureAtlasSprite sprite, boolean sheeted, boolean hasFoil, int color,
            ModelFeatureRenderer.CrumblingOverlay crumblingOverlay, int outlineColor);

    /** Geometry the renderer emits itself, with the pose at submission, when the frame is drawn. */
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer renderer);

    void submitShadow(PoseStack poseStack, float radius, List<EntityRenderState.ShadowPiece> pieces);

    void submitNameTag(PoseStack poseStack, Vec3 nameTagAttachment, int offset, Component name, boolean seeThrough,
            int light, double distanceToCameraSq, CameraRenderState camera);

    void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode displayMode, int light, int color, int backgroundColor, int outlineColor);

    void submitFlame(PoseStack poseStack, EntityRenderState entity, Quaternionf rotation);

    void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leash);

    void submitParticleGroup(SubmitNodeCollector.ParticleGroupRenderer renderer);
}
