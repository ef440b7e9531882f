// Stand-in for the game class net.minecraft.client.renderer.SubmitNodeStorage.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.Mesh;
import net.fabricmc.fabric.api.client.renderer.v1.render.FabricOrderedSubmitNodeCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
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
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Collects the frame's submissions. Nothing is drawn: each submission is kept with a copy of its
 * pose matrix so the stand-in game can read and print what was submitted.
 */
public class SubmitNodeStorage implements SubmitNodeCollector, FabricOrderedSubmitNodeCollector {
    /** One submitted draw: its kind, what it draws, the pose at submission, light, overlay and tints. */
    public record Submission(String kind, String what, Matrix4f pose, int light, int overlay, int[] tints) {
        @Override
        public String toString() {
            return kind + " " + what + " light=" + light + " overlay=" + overlay
                    + (tints == null || tints.length == 0 ? "" : " tints=" + Arrays.toString(tints))
                    + " pose=" + pose.toString(new java.text.DecimalFormat("0.###")).replace('\n', ' ').trim();
        }
    }

    private final List<Submission> submissions = new ArrayList<>();

    public List<Submission> submissions() {
        return Collections.unmodifiableList(submissions);
    }

    public void clear() {
        submissions.clear();
    }

    /**
     * Copies the current top pose matrix and the tint array, because callers go on pushing,
     * popping and reusing both after submitting; light -1 with overlay 0 is what the kinds without
     * a light argument record.
     */
    private void add(String kind, String what, PoseStack poseStack, int light, int overlay, int[] tints) {
        submissions.add(new Submission(kind, what, new Matrix4f(poseStack.last().pose()), light, overlay,
                tints == null ? null : tints.clone()));
    }

    /** The game's models by name; another part (a mod's subset of a model) by the sprites of its quads. */
    private static String describe(List<BlockStateModelPart> parts) {
        List<String> names = new ArrayList<>();
        for (BlockStateModelPart part : parts) {
            if (part.getClass().getName().startsWith("net.minecraft.")) {
                names.add(String.valueOf(part));
                continue;
            }
            Set<String> sprites = new LinkedHashSet<>();
            for (Direction side : Direction.values()) part.getQuads(side).forEach(q -> sprites.add(q.materialInfo().sprite().contents().name().toString()));
            part.getQuads(null).forEach(q -> sprites.add(q.materialInfo().sprite().contents().name().toString()));
            names.add("part" + sprites);
        }
        return names.toString();
    }

    @Override
    public void submitBlockModel(PoseStack poseStack, RenderType renderType, List<BlockStateModelPart> parts,
            int[] tints, int light, int overlay, int outlineColor) {
        // outlineColor is dropped here, as in every submit method of this stub, while the game
        // keeps it with the submission for drawing outlines.
        add("block_model", renderType + " " + describe(parts), poseStack, light, overlay, tints);
    }

    /** Fabric API's mesh submit (its renderer adds it to the game's collector): a mesh is recorded by its quad count. */
    @Override
    public void submitBlockModel(PoseStack poseStack, Function<ChunkSectionLayer, RenderType> renderTypes, boolean ambientOcclusion,
            List<?> parts, Mesh mesh, int[] tints, int light, int overlay, int outlineColor) {
        add("block_mesh", renderTypes.apply(ChunkSectionLayer.CUTOUT) + " " + mesh.size() + " quads", poseStack, light, overlay, tints);
    }

    @Override
    public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState movingBlock, int outlineColor) {
        add("moving_block", movingBlock.blockState + " at " + movingBlock.blockPos, poseStack, -1, 0, null);
    }

    @Override
    public void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, int progress) {
        add("breaking_block_model", "stage " + progress + " " + describe(parts), poseStack, -1, 0, null);
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int light, int overlay,
            int outlineColor, int[] tintLayers, List<BakedQuad> quads, RenderType renderType) {
        String sprite = quads.isEmpty() ? "-" : String.valueOf(quads.get(0).materialInfo().sprite().contents().name());
        add("item", displayContext + " " + quads.size() + " quads " + sprite, poseStack, light, overlay, tintLayers);
    }

    /** The submissions in order, as a list the caller may clear. */
    public List<Submission> getSubmitsPerOrder() {
        // The game keys its submissions by draw order here, but the stub hands out its one flat
        // list itself, unlike the read-only view from submissions().
        return submissions;
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, int light, int overlay,
            int tintedColor, Material material, AtlasManager atlasManager, int outlineColor,
            ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        add("model", model + " " + state + " " + atlasManager.get(material).sprite(), poseStack, light, overlay,
                new int[] {tintedColor});
    }

    /** Runs the renderer at once into a counter and records how many quads it emitted, in which colour. */
    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        // The game keeps the renderer and calls it when the frame is drawn, but here it runs
        // during the submit; the colour is kept only while exactly one vertex has been added, so
        // the first vertex's colour is recorded, and 8 vertices count as 2 quads.
        int[] vertices = new int[1];
        int[] firstColor = {-1};
        renderer.render(poseStack.last(), new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                vertices[0]++;
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                if (vertices[0] == 1) firstColor[0] = argb;
                return this;
            }
        });
        add("custom_geometry", renderType + " " + vertices[0] / 4 + " quads", poseStack, -1, 0, firstColor);
    }

    /** Draw order is not rebuilt: every order records into this one list, in the order submitted. */
    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return this;
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay,
            TextureAtlasSprite sprite, boolean sheeted, boolean hasFoil, int color,
            ModelFeatureRenderer.CrumblingOverlay crumblingOverlay, int outlineColor) {
        add("model_part", renderType + " " + part + " " + sprite, poseStack, light, overlay, new int[] {color});
    }

    @Override
    public void submitShadow(PoseStack poseStack, float radius, List<EntityRenderState.ShadowPiece> pieces) {
        add("shadow", "radius " + radius + " " + pieces.size() + " pieces", poseStack, -1, 0, null);
    }

    @Override
    public void submitNameTag(PoseStack poseStack, Vec3 nameTagAttachment, int offset, Component name, boolean seeThrough,
            int light, double distanceToCameraSq, CameraRenderState camera) {
        add("name_tag", name.getString() + " at " + nameTagAttachment, poseStack, light, 0, null);
    }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode displayMode, int light, int color, int backgroundColor, int outlineColor) {
        add("text", text.visualText() + " at " + x + "," + y, poseStack, light, 0, new int[] {color, outlineColor});
    }

    @Override
    public void submitFlame(PoseStack poseStack, EntityRenderState entity, Quaternionf rotation) {
        add("flame", String.valueOf(entity), poseStack, -1, 0, null);
    }

    @Override
    public void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leash) {
        add("leash", String.valueOf(leash), poseStack, -1, 0, null);
    }

    @Override
    public void submitParticleGroup(ParticleGroupRenderer renderer) {
        // No pose is passed for a particle group, so an identity matrix is recorded.
        submissions.add(new Submission("particle_group", String.valueOf(renderer), new Matrix4f(), -1, 0, null));
    }
}
