// Stand-in for the game class net.minecraft.client.gui.render.pip.PictureInPictureRenderer.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws one kind of picture-in-picture state: its scene is submitted into the feature dispatcher
 * with the picture's pose, drawn into the picture's texture, and the texture is blitted into the
 * GUI. The stand-in's texture is the list of submissions the scene made ({@link #lastSubmissions});
 * its blit outlines, in the picture's window, the screen box of each submitted unit cube.
 */
public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> {
    private final GpuTextureView textureView = new GpuTextureView(getClass().getSimpleName());
    private List<SubmitNodeStorage.Submission> lastSubmissions = List.of();
    private int lastGuiScale = 1;

    public abstract Class<T> getRenderStateClass();

    public void prepare(T state, GuiRenderState guiRenderState, FeatureRenderDispatcher dispatcher, int guiScale) {
        int width = (state.x1() - state.x0()) * guiScale;
        int height = (state.y1() - state.y0()) * guiScale;
        RenderSystem.outputColorTextureOverride = textureView;
        RenderSystem.outputDepthTextureOverride = textureView;
        RenderSystem.getModelViewStack().pushMatrix();
        PoseStack poseStack = new PoseStack();
        poseStack.translate(width / 2.0F, getTranslateY(height, guiScale), 0.0F);
        float scale = guiScale * state.scale();
        poseStack.scale(scale, scale, -scale);
        renderToTexture(state, poseStack, dispatcher.getSubmitNodeStorage());
        dispatcher.renderAllFeatures();
        lastSubmissions = dispatcher.lastRendered();
        lastGuiScale = guiScale;
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.outputColorTextureOverride = null;
        RenderSystem.outputDepthTextureOverride = null;
        blitTexture(state, guiRenderState);
    }

    protected abstract void renderToTexture(T state, PoseStack poseStack, SubmitNodeCollector collector);

    /** Puts the picture into the GUI at the state's window, inside its clip. */
    protected void blitTexture(T state, GuiRenderState guiRenderState) {
        Graphics2D g = guiRenderState.createGraphics(null, state.scissorArea());
        try {
            // Texture pixels: guiScale per GUI unit, origin at the window's top-left corner.
            g.translate(state.x0(), state.y0());
            g.scale(1.0 / lastGuiScale, 1.0 / lastGuiScale);
            g.setColor(new Color(0xC0FFD080, true));
            Vector3f p = new Vector3f();
            for (SubmitNodeStorage.Submission submission : lastSubmissions) {
                Matrix4f pose = submission.pose();
                float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
                float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
                for (int corner = 0; corner < 8; corner++) {
                    pose.transformPosition(p.set(corner & 1, corner >> 1 & 1, corner >> 2 & 1));
                    minX = Math.min(minX, p.x);
                    minY = Math.min(minY, p.y);
                    maxX = Math.max(maxX, p.x);
                    maxY = Math.max(maxY, p.y);
                }
                if (Float.isFinite(minX) && Float.isFinite(minY) && Float.isFinite(maxX) && Float.isFinite(maxY)) {
                    g.drawRect(Math.round(minX), Math.round(minY), Math.round(maxX - minX), Math.round(maxY - minY));
                }
            }
        } finally {
            g.dispose();
        }
    }

    /** Where the pose's origin sits vertically in the texture: at the bottom unless overridden. */
    protected float getTranslateY(int height, int guiScale) {
        return height;
    }

    protected abstract String getTextureLabel();

    /** What the scene submitted the last time it was drawn. */
    public List<SubmitNodeStorage.Submission> lastSubmissions() {
        return lastSubmissions;
    }
}
