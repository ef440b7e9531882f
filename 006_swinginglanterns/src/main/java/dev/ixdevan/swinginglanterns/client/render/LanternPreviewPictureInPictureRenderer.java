/*
 * Draws a lantern preview into an off-screen GUI texture and blits it into the GUI. prepare()
 * wraps super.prepare(), and the stage field records which callback that call has reached, so that
 * on failure recover() knows whether drawing had begun. Drawing sets up entity-in-UI lighting,
 * clears the feature dispatcher's submit nodes, lets LanternPreviewParts submit into its storage
 * and renders all features. Every failure ends up in parts.flushFailed(), and cleanup errors are
 * attached to it as suppressed exceptions.
 */
package dev.ixdevan.swinginglanterns.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.resources.model.ModelManager;

public final class LanternPreviewPictureInPictureRenderer extends PictureInPictureRenderer<LanternPreviewPictureInPictureState> {
    private static final int OUTSIDE = 0;
    private static final int DRAWING = 1;
    private static final int BLITTING = 2;

    /**
     * Builds the submissions for each state and is told about every failure, with a flag for
     * whether drawing had started.
     */
    private final LanternPreviewParts parts;
    private int stage = OUTSIDE;
    private SubmitNodeCollector collector;

    public LanternPreviewPictureInPictureRenderer(MultiBufferSource.BufferSource bufferSource, ModelManager modelManager) {
        super(bufferSource);
        parts = new LanternPreviewParts(modelManager);
    }

    @Override
    public Class<LanternPreviewPictureInPictureState> getRenderStateClass() {
        return LanternPreviewPictureInPictureState.class;
    }

    @Override
    public void prepare(LanternPreviewPictureInPictureState state, GuiRenderState guiRenderState, int scale) {
        // Reset before delegating, so a stage left over from an earlier frame cannot make
        // recover() treat a failure as happening mid-draw.
        stage = OUTSIDE;
        try {
            super.prepare(state, guiRenderState, scale);
        } catch (RuntimeException | LinkageError failure) {
            recover(state, failure);
        } finally {
            // Runs on success and on failure, so stage and collector never carry over into the
            // next prepare.
            stage = OUTSIDE;
            collector = null;
        }
    }

    @Override
    protected void renderToTexture(LanternPreviewPictureInPictureState state, PoseStack poseStack) {
        stage = DRAWING;
        Minecraft minecraft = Minecraft.getInstance();
        FeatureRenderDispatcher features = minecraft.gameRenderer.getFeatureRenderDispatcher();
        minecraft.gameRenderer.getLighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
        features.clearSubmitNodes();
        collector = features.getSubmitNodeStorage();
        // When parts reports that it submitted nothing to draw, queued nodes are cleared and
        // rendering is skipped.
        if (!parts.submit(state, poseStack, collector)) {
            features.clearSubmitNodes();
            return;
        }
        try {
            features.renderAllFeatures();
        } catch (RuntimeException | LinkageError failure) {
            // Leftover nodes are cleared so they are not drawn later, then the failure is reported
            // with drawing set to true.
            clearQuietly(features, failure);
            parts.flushFailed(state, true, failure);
        }
    }

    @Override
    protected void blitTexture(LanternPreviewPictureInPictureState state, GuiRenderState guiRenderState) {
        stage = BLITTING;
        super.blitTexture(state, guiRenderState);
    }

    private void recover(LanternPreviewPictureInPictureState state, Throwable failure) {
        // A failure while BLITTING or before drawing needs no render-target or node cleanup, only
        // the report.
        boolean drawing = stage == DRAWING;
        if (drawing) {
            // Drops the output texture overrides so that later drawing is not left aimed at the
            // preview texture after an interrupted draw.
            RenderSystem.outputColorTextureOverride = null;
            RenderSystem.outputDepthTextureOverride = null;
            try {
                clearQuietly(Minecraft.getInstance().gameRenderer.getFeatureRenderDispatcher(), failure);
            } catch (RuntimeException | LinkageError cleanup) {
                failure.addSuppressed(cleanup);
            }
        }
        parts.flushFailed(state, drawing, failure);
    }

    /**
     * A cleanup error becomes suppressed on the original failure, so the original failure is still
     * the one reported.
     */
    private static void clearQuietly(FeatureRenderDispatcher features, Throwable failure) {
        try {
            features.clearSubmitNodes();
        } catch (RuntimeException | LinkageError cleanup) {
            failure.addSuppressed(cleanup);
        }
    }

    @Override
    protected float getTranslateY(int height, int scaleFactor) {
        return height / 2.0F;
    }

    @Override
    protected String getTextureLabel() {
        return "swinging_lantern_preview";
    }
}
