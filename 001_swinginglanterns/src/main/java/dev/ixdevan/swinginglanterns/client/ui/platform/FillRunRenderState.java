package dev.ixdevan.swinginglanterns.client.ui.platform;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ixdevan.swinginglanterns.client.ui.core.FillRun;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;

/**
 * A {@link GuiElementRenderState} that draws one {@link FillRun} buffer of solid rectangles in a
 * single element, using the GUI pipeline with {@link TextureSetup#noTexture()}.
 */
public final class FillRunRenderState implements GuiElementRenderState {
    private final Matrix3x2f pose;
    private final int[] rects;
    private final int count;
    private final ScreenRectangle scissor;
    private final ScreenRectangle bounds;

    FillRunRenderState(Matrix3x2f pose, int[] rects, int count, ScreenRectangle scissor, ScreenRectangle bounds) {
        // The rects array is kept by reference, not copied, so its contents must stay unchanged
        // until the vertices are built.
        this.pose = pose;
        this.rects = rects;
        this.count = count;
        this.scissor = scissor;
        this.bounds = bounds;
    }

    /**
     * Clamps the clip to the screen. A {@code null} clip means no scissor; a clip entirely off
     * screen becomes an empty rectangle rather than {@code null}.
     */
    static ScreenRectangle scissorFor(ScreenRectangle clip, GuiGraphicsExtractor graphics) {
        if (clip == null) return null;
        ScreenRectangle screen = new ScreenRectangle(0, 0, graphics.guiWidth(), graphics.guiHeight());
        // intersection gives null when the clip lies fully off screen, and null here would mean no
        // scissor at all. The empty rectangle keeps such an element clipped away instead of drawn
        // unclipped.
        return Objects.requireNonNullElse(clip.intersection(screen), ScreenRectangle.empty());
    }

    @Override
    public void buildVertices(VertexConsumer consumer) {
        // Only the first count rectangles of the buffer are emitted, each vertex transformed by
        // the stored pose.
        FillRun.vertices(rects, count, (x, y, argb) -> consumer.addVertexWith2DPose(pose, x, y).setColor(argb));
    }

    @Override
    public RenderPipeline pipeline() {
        return RenderPipelines.GUI;
    }

    @Override
    public TextureSetup textureSetup() {
        // Untextured, so each vertex colour is drawn as a solid fill.
        return TextureSetup.noTexture();
    }

    @Override
    public ScreenRectangle scissorArea() {
        return scissor;
    }

    @Override
    public ScreenRectangle bounds() {
        return bounds;
    }
}
