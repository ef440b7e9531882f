/*
 * Wraps a submit collector so that each submission is forwarded to a target, with one ARGB tint
 * multiplied into the colours of text, models and model parts, and with submissions the keep
 * filter rejects dropped. use() points the instance at a collector and sets the tint and filter
 * before anything is submitted, and release() clears the collector references afterwards. order()
 * returns a fresh view bound to the wrapped collector's ordered collector, and that view carries
 * the same tint and filter. A submit call made before use() or after release() dereferences a null
 * target and throws NullPointerException.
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
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * A submit collector that folds one colour onto every thing passed through it.
 */
public final class TintedSubmitNodeCollector implements SubmitNodeCollector {
    /**
     * Receives every forwarded submission; null until use() is called and again after release().
     */
    private OrderedSubmitNodeCollector target;
    /**
     * Source for order(), set only by use(); views built by order() leave it null, so their own
     * order() wraps their current target again.
     */
    private SubmitNodeCollector ordering;
    /**
     * -1 has every channel at 0xFF and means no tint: multiply returns colours unchanged for it.
     */
    private int tint = -1;
    /**
     * Filter mode read by passes(); see use() for its values.
     */
    private int keep = 0;

    /**
     * Aim at one collector with a tint and a filter: keep 0 passes everything,
     * keep 2 passes only text, any other value passes everything but text.
     */
    public SubmitNodeCollector use(
            final SubmitNodeCollector collector, final int tint, final int keep) {
        this.target = collector;
        this.ordering = collector;
        this.tint = tint;
        this.keep = keep;
        return this;
    }

    /**
     * Example: keep 1 with text true gives (1 == 2) == true, which is false, so text is dropped;
     * keep 1 with text false passes.
     */
    private boolean passes(final boolean text) {
        return keep == 0 || (keep == 2) == text;
    }

    /**
     * Tint and keep stay as they are and are only overwritten by the next use(); the views made by
     * order() keep their own target.
     */
    public void release() {
        this.target = null;
        this.ordering = null;
    }

    /** Component-wise multiply in 0..255, rounding to nearest, alpha folded in. */
    static int multiply(final int argb, final int tint) {
        // Skipping the arithmetic changes nothing, because mul(c, 255) = (255c + 127) / 255 is
        // always c for c in 0..255.
        if (tint == -1) {
            return argb;
        }
        // The unsigned shift brings alpha down to 0..255 without a mask, even when the top bit is
        // set.
        final int a = mul(argb >>> 24, tint >>> 24);
        final int r = mul((argb >>> 16) & 0xFF, (tint >>> 16) & 0xFF);
        final int g = mul((argb >>> 8) & 0xFF, (tint >>> 8) & 0xFF);
        final int b = mul(argb & 0xFF, tint & 0xFF);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int mul(final int channel, final int by) {
        // Adding 127 before dividing rounds to the nearest value: mul(200, 128) = 25727 / 255 =
        // 100, and 200 * 128 / 255 is 100.39. The largest product, 255 * 255 + 127 = 65152, fits
        // easily in an int.
        return (channel * by + 127) / 255;
    }

    // Orders through the wrapped collector when there is one, otherwise falls
    // back to the plain target; the returned view keeps the same tint and filter.
    @Override
    public OrderedSubmitNodeCollector order(final int order) {
        final SubmitNodeCollector source = ordering;
        final OrderedSubmitNodeCollector inner = source != null ? source.order(order) : target;
        // A new object on each call, so later use() or release() on this instance does not
        // redirect views already handed out.
        final TintedSubmitNodeCollector view = new TintedSubmitNodeCollector();
        view.target = inner;
        view.tint = tint;
        view.keep = keep;
        return view;
    }

    @Override
    public void submitShadow(
            final PoseStack poses,
            final float radius,
            final List<EntityRenderState.ShadowPiece> pieces) {
        // Shadows, name tags and the other non-text kinds count as non-text, so keep 2 drops them.
        if (!passes(false)) {
            return;
        }
        this.target.submitShadow(poses, radius, pieces);
    }

    @Override
    public void submitNameTag(
            final PoseStack poses,
            final Vec3 at,
            final int offset,
            final Component name,
            final boolean visible,
            final int light,
            final double distance,
            final CameraRenderState camera) {
        if (!passes(false)) {
            return;
        }
        this.target.submitNameTag(poses, at, offset, name, visible, light, distance, camera);
    }

    @Override
    public void submitText(
            final PoseStack poses,
            final float x,
            final float y,
            final FormattedCharSequence text,
            final boolean dropShadow,
            final Font.DisplayMode displayMode,
            final int packedLightCoords,
            final int color,
            final int backgroundColor,
            final int outlineColor) {
        // Only keep 0 or keep 2 lets text through.
        if (!passes(true)) {
            return;
        }
        // text and outline colours are tinted; the background is left as is
        this.target.submitText(poses, x, y, text, dropShadow, displayMode,
                packedLightCoords, multiply(color, tint), backgroundColor, multiply(outlineColor, tint));
    }

    @Override
    public void submitFlame(
            final PoseStack poses, final EntityRenderState entity, final Quaternionf rotation) {
        if (!passes(false)) {
            return;
        }
        this.target.submitFlame(poses, entity, rotation);
    }

    @Override
    public void submitLeash(final PoseStack poses, final EntityRenderState.LeashState leash) {
        if (!passes(false)) {
            return;
        }
        this.target.submitLeash(poses, leash);
    }

    @Override
    public <S> void submitModel(
            final Model<? super S> model,
            final S state,
            final PoseStack poses,
            final int light,
            final int overlay,
            final int color,
            final Material material,
            final AtlasManager atlasManager,
            final int outlineColor,
            final ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        if (!passes(false)) {
            return;
        }
        // Only the model colour is tinted; the outline colour is passed on as given.
        this.target.submitModel(model, state, poses, light, overlay,
                multiply(color, tint), material, atlasManager, outlineColor, crumblingOverlay);
    }

    @Override
    public void submitModelPart(
            final ModelPart part,
            final PoseStack poses,
            final RenderType renderType,
            final int light,
            final int overlay,
            final TextureAtlasSprite sprite,
            final boolean sheeted,
            final boolean hasFoil,
            final int color,
            final ModelFeatureRenderer.CrumblingOverlay crumblingOverlay,
            final int outlineColor) {
        if (!passes(false)) {
            return;
        }
        this.target.submitModelPart(part, poses, renderType, light, overlay, sprite, sheeted,
                hasFoil, multiply(color, tint), crumblingOverlay, outlineColor);
    }

    /**
     * Moving blocks, block models, breaking overlays, items, custom geometry and particles are
     * forwarded with their colours untouched; only the filter applies to them.
     */
    @Override
    public void submitMovingBlock(final PoseStack poses, final MovingBlockRenderState block, final int outlineColor) {
        if (!passes(false)) {
            return;
        }
        this.target.submitMovingBlock(poses, block, outlineColor);
    }

    @Override
    public void submitBlockModel(
            final PoseStack poses,
            final RenderType renderType,
            final List<BlockStateModelPart> parts,
            final int[] tintLayers,
            final int light,
            final int overlay,
            final int outlineColor) {
        if (!passes(false)) {
            return;
        }
        this.target.submitBlockModel(poses, renderType, parts, tintLayers, light, overlay, outlineColor);
    }

    @Override
    public void submitBreakingBlockModel(
            final PoseStack poses, final List<BlockStateModelPart> parts, final int progress) {
        if (!passes(false)) {
            return;
        }
        this.target.submitBreakingBlockModel(poses, parts, progress);
    }

    @Override
    public void submitItem(
            final PoseStack poses,
            final ItemDisplayContext displayContext,
            final int light,
            final int overlay,
            final int outlineColor,
            final int[] tintLayers,
            final List<BakedQuad> quads,
            final RenderType renderType) {
        if (!passes(false)) {
            return;
        }
        this.target.submitItem(poses, displayContext, light, overlay, outlineColor, tintLayers, quads, renderType);
    }

    @Override
    public void submitCustomGeometry(
            final PoseStack poses, final RenderType renderType, final SubmitNodeCollector.CustomGeometryRenderer customGeometryRenderer) {
        if (!passes(false)) {
            return;
        }
        this.target.submitCustomGeometry(poses, renderType, customGeometryRenderer);
    }

    @Override
    public void submitParticleGroup(final SubmitNodeCollector.ParticleGroupRenderer particleGroupRenderer) {
        if (!passes(false)) {
            return;
        }
        this.target.submitParticleGroup(particleGroupRenderer);
    }
}
