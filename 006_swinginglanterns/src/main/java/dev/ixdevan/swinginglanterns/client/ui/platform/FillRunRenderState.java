/*
 * A GUI element state for one batch of solid rectangles, drawn with the untextured GUI pipeline.
 * It holds a pose, a packed rectangle array with a count of entries in use, a scissor and bounds.
 * buildVertices hands the array to FillRun.vertices, which calls back once per vertex with a
 * position and a colour; each position is transformed by the pose and given that colour.
 */
package dev.ixdevan.swinginglanterns.client.ui.platform;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ixdevan.swinginglanterns.client.ui.core.FillRun;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;

/**
 * A GUI element that draws one batch of solid rectangles.
 */
public final class FillRunRenderState implements GuiElementRenderState {
    private final Matrix3x2f pose;
    /**
     * Stored as passed, not copied, so changes made to the array before vertices are built show up
     * in the batch.
     */
    private final int[] rects;
    private final int count;
    private final ScreenRectangle scissor;
    private final ScreenRectangle bounds;

    FillRunRenderState(final Matrix3x2f pose, final int[] rects, final int count,
                       final ScreenRectangle scissor, final ScreenRectangle bounds) {
        this.pose = pose;
        this.rects = rects;
        this.count = count;
        this.scissor = scissor;
        this.bounds = bounds;
    }

    /**
     * The scissor to use for a batch: the given clip as is; the graphics
     * extractor is not consulted.
     */
    static ScreenRectangle scissorFor(final ScreenRectangle clip, final GuiGraphicsExtractor graphics) {
        // Returns the given clip unchanged; the graphics argument has no effect on the result.
        return clip;
    }

    @Override
    public void buildVertices(final VertexConsumer consumer) {
        // Vertex layout and order come entirely from FillRun.vertices; this only applies the 2D
        // pose and writes the colour.
        FillRun.vertices(rects, count, (x, y, argb) -> consumer
                .addVertexWith2DPose(pose, x, y)
                .setColor(argb));
    }

    @Override
    public RenderPipeline pipeline() {
        return RenderPipelines.GUI;
    }

    @Override
    public TextureSetup textureSetup() {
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
