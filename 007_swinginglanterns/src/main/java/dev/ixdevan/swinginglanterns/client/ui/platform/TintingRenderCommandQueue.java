/*
 * Wraps a render submission collector so that each submission is either dropped or forwarded to a
 * target collector, with some colours multiplied by an ARGB tint on the way. A caller calls
 * use(...) before a pass to set the target, tint and layer filter, then release() afterwards to
 * clear the target references. order(depth) returns a new TintedRenderCommandQueue that wraps the
 * target's ordered collector and carries the same tint and filter. Every submit method first calls
 * passes, which tells text apart from everything else. Only text, model, model part and block
 * model colours are tinted; other submissions go through unchanged.
 */
package dev.ixdevan.swinginglanterns.client.ui.platform;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Forwards submitted render commands to a target collector: colours are multiplied by the
 * active tint, and commands belonging to a dropped layer (text or non-text) are not forwarded.
 */
public abstract class TintingRenderCommandQueue implements SubmitNodeCollector {

    /** Which slice of the submitted output is allowed through. */
    public static final int KEEP_ALL = 0;
    /**
     * passes(false) is true and passes(true) is false here. Any keep value other than 0 or 2
     * filters the same way as this one.
     */
    public static final int KEEP_ALL_BUT_TEXT = 1;
    public static final int KEEP_TEXT_ONLY = 2;

    /**
     * Receives every forwarded submission and is set to null by release().
     */
    protected OrderedSubmitNodeCollector target;
    /** Makes the ordered views; null inside a view made by order. */
    private SubmitNodeCollector ordering;
    /**
     * Opaque white, which multiply treats as "no tint" and returns colours unchanged.
     */
    private int tint = 0xFFFFFFFF;
    private int keep = KEEP_ALL;

    /** Point the queue at the real target for one pass, dropping nothing. */
    public SubmitNodeCollector use(SubmitNodeCollector target, int tint) {
        // Same as the three-argument form with KEEP_ALL, so no layer is dropped.
        return use(target, tint, KEEP_ALL);
    }

    /**
     * Point the queue at the real target for one pass, keeping only the slice of output
     * selected by {@code keep}.
     */
    public SubmitNodeCollector use(SubmitNodeCollector target, int tint, int keep) {
        this.target = target;
        // Kept apart from target because order() asks this field for the depth-specific collector.
        this.ordering = target;
        this.tint = tint;
        this.keep = keep;
        return this;
    }

    /**
     * For example, with KEEP_TEXT_ONLY, submitText calls passes(true): (2 == 2) == true, so it
     * passes. submitBlock calls passes(false): true == false, so it is dropped.
     */
    protected final boolean passes(boolean textLayer) {
        return keep == KEEP_ALL || (keep == KEEP_TEXT_ONLY) == textLayer;
    }

    /**
     * Only the collector references are cleared; tint and keep keep their last values until the
     * next use call.
     */
    public void release() {
        this.target = null;
        this.ordering = null;
    }

    /** Multiply an ARGB colour by the active tint. */
    protected final int tinted(int color) {
        return multiply(color, this.tint);
    }

    /**
     * Works on each 8-bit channel separately, so channels never bleed into each other. For
     * example, color 0xFF808080 with tint 0xFF00FF00 gives a = 255, r = 0, g = (128*255+127)/255 =
     * 128, b = 0, which is 0xFF008000.
     */
    static int multiply(int color, int tint) {
        if (tint == 0xFFFFFFFF) {
            return color;
        }
        // The unsigned shift leaves alpha in 0..255 even when the top bit is set; the lower
        // channels are masked with 0xFF.
        int a = mul(color >>> 24, tint >>> 24);
        int r = mul(color >>> 16 & 0xFF, tint >>> 16 & 0xFF);
        int g = mul(color >>> 8 & 0xFF, tint >>> 8 & 0xFF);
        int b = mul(color & 0xFF, tint & 0xFF);
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int mul(int channel, int by) {
        // Adding 127 before dividing rounds to the nearest value, so 255 times 255 stays 255. The
        // largest product, 65152, fits easily in an int, and the result never exceeds 255.
        return (channel * by + 127) / 255;
    }

    @Override
    public OrderedSubmitNodeCollector order(int depth) {
        // The ordered view copies the tint and filter, so its commands are tinted and filtered too.
        TintingRenderCommandQueue view = new TintedRenderCommandQueue();
        // The view forwards to the collector this queue's ordering source returns for the
        // requested depth.
        view.target = this.ordering.order(depth);
        view.tint = this.tint;
        view.keep = this.keep;
        return view;
    }

    @Override
    public void submitShadow(PoseStack poseStack, float radius, List<EntityRenderState.ShadowPiece> pieces) {
        // Shadows count as non-text, so KEEP_TEXT_ONLY drops them.
        if (!passes(false)) {
            return;
        }
        this.target.submitShadow(poseStack, radius, pieces);
    }

    @Override
    public void submitNameTag(PoseStack poseStack, Vec3 nameTagAttachment, int offset, Component name, boolean seeThrough, int lightCoords, double distanceToCameraSq, CameraRenderState camera) {
        // Name tags are filtered as non-text: KEEP_TEXT_ONLY drops them and KEEP_ALL_BUT_TEXT
        // keeps them.
        if (!passes(false)) {
            return;
        }
        this.target.submitNameTag(poseStack, nameTagAttachment, offset, name, seeThrough, lightCoords, distanceToCameraSq, camera);
    }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        if (!passes(true)) {
            return;
        }
        // The foreground and outline colours are tinted, but backgroundColor is passed through
        // unchanged.
        this.target.submitText(poseStack, x, y, text, dropShadow, displayMode, lightCoords, tinted(color), backgroundColor, tinted(outlineColor));
    }

    @Override
    public void submitFlame(PoseStack poseStack, EntityRenderState renderState, Quaternionf rotation) {
        if (!passes(false)) {
            return;
        }
        this.target.submitFlame(poseStack, renderState, rotation);
    }

    @Override
    public void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leashState) {
        if (!passes(false)) {
            return;
        }
        this.target.submitLeash(poseStack, leashState);
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int lightCoords, int overlayCoords, int tintedColor, TextureAtlasSprite crumblingSprite, int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        if (!passes(false)) {
            return;
        }
        // Only the model colour is tinted; outlineColor and the crumbling arguments are forwarded
        // as given.
        this.target.submitModel(model, state, poseStack, renderType, lightCoords, overlayCoords, tinted(tintedColor), crumblingSprite, outlineColor, crumblingOverlay);
    }

    @Override
    public void submitModelPart(ModelPart modelPart, PoseStack poseStack, RenderType renderType, int lightCoords, int overlayCoords, TextureAtlasSprite crumblingSprite, boolean sheeted, boolean hasFoil, int tintedColor, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay, int outlineColor) {
        if (!passes(false)) {
            return;
        }
        this.target.submitModelPart(modelPart, poseStack, renderType, lightCoords, overlayCoords, crumblingSprite, sheeted, hasFoil, tinted(tintedColor), crumblingOverlay, outlineColor);
    }

    @Override
    public void submitBlock(PoseStack poseStack, BlockState state, int lightCoords, int overlayCoords, int outlineColor) {
        if (!passes(false)) {
            return;
        }
        this.target.submitBlock(poseStack, state, lightCoords, overlayCoords, outlineColor);
    }

    @Override
    public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState movingBlockRenderState) {
        if (!passes(false)) {
            return;
        }
        this.target.submitMovingBlock(poseStack, movingBlockRenderState);
    }

    @Override
    public void submitBlockModel(PoseStack poseStack, RenderType renderType, BlockStateModel model, float r, float g, float b, int lightCoords, int overlayCoords, int outlineColor) {
        if (!passes(false)) {
            return;
        }
        // the block model colour is given as floats rather than an ARGB int, so the tint's
        // RGB channels are applied here by hand.
        int tint = this.tint;
        // Each float channel is scaled by the tint channel divided by 255, and the tint's alpha is
        // ignored. For example, r = 1.0 with a tint red channel of 0x80 becomes 128/255, about
        // 0.502.
        this.target.submitBlockModel(poseStack, renderType, model,
                r * (tint >>> 16 & 0xFF) / 255.0F,
                g * (tint >>> 8 & 0xFF) / 255.0F,
                b * (tint & 0xFF) / 255.0F,
                lightCoords, overlayCoords, outlineColor);
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int lightCoords, int overlayCoords, int outlineColors, int[] tintLayers, List<BakedQuad> quads, RenderType renderType, ItemStackRenderState.FoilType foilType) {
        if (!passes(false)) {
            return;
        }
        // Items are forwarded untinted, and their tintLayers array is passed on as received.
        this.target.submitItem(poseStack, displayContext, lightCoords, overlayCoords, outlineColors, tintLayers, quads, renderType, foilType);
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer customGeometryRenderer) {
        if (!passes(false)) {
            return;
        }
        // Custom geometry draws through its own renderer, so no tint reaches it; only the layer
        // filter applies.
        this.target.submitCustomGeometry(poseStack, renderType, customGeometryRenderer);
    }

    @Override
    public void submitParticleGroup(SubmitNodeCollector.ParticleGroupRenderer particleGroupRenderer) {
        if (!passes(false)) {
            return;
        }
        // Particle groups, like the other non-text submissions, are only filtered and are never
        // tinted.
        this.target.submitParticleGroup(particleGroupRenderer);
    }
}
