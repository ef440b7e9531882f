package dev.ixdevan.swinginglanterns.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.mixin.client.FeatureRenderDispatcherAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.resources.model.ModelManager;

/**
 * The settings-card preview picture, drawn by the game's own renderers through
 * {@link LanternPreviewParts}.
 *
 * <p>A failure anywhere in the picture-in-picture pass is caught in {@link #prepare}; the state the
 * interrupted stage left open is undone and the failing part kinds (or the whole preview) are
 * turned off.
 */
public final class LanternPreviewPictureInPictureRenderer
        extends PictureInPictureRenderer<LanternPreviewPictureInPictureState> {

    // Which stage of the pass is running, for recovery.
    private static final int OUTSIDE = 0;
    /**
     * Set while renderToTexture submits into the collector.
     */
    private static final int DRAWING = 1;
    /**
     * Set while the finished texture is blitted to the GUI.
     */
    private static final int BLITTING = 2;

    private final LanternPreviewParts parts;
    private int stage = OUTSIDE;

    /** The card's collector, valid while DRAWING. */
    private SubmitNodeCollector collector;

    public LanternPreviewPictureInPictureRenderer(ModelManager modelManager) {
        this.parts = new LanternPreviewParts(modelManager);
    }

    @Override
    public Class<LanternPreviewPictureInPictureState> getRenderStateClass() {
        return LanternPreviewPictureInPictureState.class;
    }

    /**
     * Runs the whole picture-in-picture pass; any failure in it is recovered here instead of
     * propagating.
     */
    @Override
    public void prepare(LanternPreviewPictureInPictureState state, GuiRenderState guiRenderState,
            FeatureRenderDispatcher dispatcher, int guiScale) {
        // If the parent's prepare fails before renderToTexture, the stage stays OUTSIDE and no
        // draw state is undone.
        stage = OUTSIDE;
        try {
            super.prepare(state, guiRenderState, dispatcher, guiScale);
        } catch (RuntimeException | LinkageError failure) {
            // Catching here keeps a preview failure from breaking the rest of the GUI frame.
            recover(state, dispatcher, failure);
        } finally {
            // The collector does not outlive the pass it was handed to.
            stage = OUTSIDE;
            collector = null;
        }
    }

    @Override
    protected void renderToTexture(LanternPreviewPictureInPictureState state, PoseStack poseStack,
            SubmitNodeCollector collector) {
        // This is set before anything is submitted, so a failure during the draw is recovered as
        // DRAWING.
        stage = DRAWING;
        this.collector = collector;
        // Entity-in-UI lighting is set up before the parts submit.
        Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
        parts.submit(state, poseStack, collector);
    }

    @Override
    protected void blitTexture(LanternPreviewPictureInPictureState state, GuiRenderState guiRenderState) {
        // A failure while blitting is recovered without undoing draw state, and it turns off the
        // whole preview.
        stage = BLITTING;
        super.blitTexture(state, guiRenderState);
    }

    /** Undoes what the throwing stage left open and marks the preview parts as failed. */
    private void recover(LanternPreviewPictureInPictureState state, FeatureRenderDispatcher dispatcher,
            Throwable failure) {
        boolean drawing = stage == DRAWING;
        if (drawing) {
            // An interrupted draw leaves the model-view push, the output overrides, the prepared
            // frame and any undispatched submits behind.
            try {
                // A failing pop is attached to the original failure, so the overrides and frame
                // below are still reset.
                RenderSystem.getModelViewStack().popMatrix();
            } catch (RuntimeException | LinkageError close) {
                failure.addSuppressed(close);
            }
            // Clearing the overrides sends later drawing back to the normal output targets.
            RenderSystem.outputColorTextureOverride = null;
            RenderSystem.outputDepthTextureOverride = null;
            try {
                ((FeatureRenderDispatcherAccessor) dispatcher)
                        .swinginglanterns$preparedFrame().close();
            } catch (RuntimeException | LinkageError closeFrame) {
                // Closing the prepared frame is best-effort.
            }
            // Leftover submits are dropped so the next pass does not draw them.
            clearQuietly(collector, failure);
        }
        // Block-entity kinds can be blamed only for a failure during the draw stage.
        parts.flushFailed(state, drawing, failure);
    }

    /**
     * Drops the submits left in the collector; a failure while doing so is attached to the original
     * failure instead of being thrown.
     */
    private static void clearQuietly(SubmitNodeCollector collector, Throwable failure) {
        try {
            // Only a SubmitNodeStorage can be cleared. Any other collector is left as it is.
            if (collector instanceof SubmitNodeStorage storage) storage.getSubmitsPerOrder().clear();
        } catch (RuntimeException | LinkageError close) {
            failure.addSuppressed(close);
        }
    }

    @Override
    protected float getTranslateY(int height, int guiScale) {
        // The picture is centred vertically on the texture.
        return height / 2.0F;
    }

    @Override
    protected String getTextureLabel() {
        return "swinging_lantern_preview";
    }
}
