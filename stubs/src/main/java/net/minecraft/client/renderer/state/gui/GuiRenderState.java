// Stand-in for the game class net.minecraft.client.renderer.state.gui.GuiRenderState.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix3x2fc;

/**
 * What one frame of the GUI shows. The stand-in draws each element as it is added onto a
 * {@link BufferedImage} of {@code guiScale} pixels per GUI unit, so elements added later lie above
 * earlier ones (as the strata do in the game), and the image can be saved as a PNG.
 */
public class GuiRenderState {
    private final BufferedImage image;
    private final int guiScale;
    private final List<PictureInPictureRenderState> picturesInPicture = new ArrayList<>();
    /** The texts drawn this frame, in order, with the screen box each covers (GUI units). */
    private final List<DrawnText> texts = new ArrayList<>();

    /** A text drawn in the frame and the screen box it covers, in GUI units. */
    public record DrawnText(String text, java.awt.geom.Rectangle2D bounds) {
    }

    public GuiRenderState(int guiWidth, int guiHeight, int guiScale) {
        this(new BufferedImage(guiWidth * guiScale, guiHeight * guiScale, BufferedImage.TYPE_INT_ARGB), guiScale);
    }

    /** Draws onto an existing image of {@code guiScale} pixels per GUI unit. */
    public GuiRenderState(BufferedImage image, int guiScale) {
        this.image = image;
        this.guiScale = guiScale;
    }

    /** The frame drawn so far. */
    public BufferedImage image() {
        return image;
    }

    public int guiScale() {
        return guiScale;
    }

    /**
     * A drawing surface in GUI units: through {@code pose}, clipped to {@code scissor} (GUI units;
     * null for none). The caller disposes it.
     */
    public Graphics2D createGraphics(Matrix3x2fc pose, ScreenRectangle scissor) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.scale(guiScale, guiScale);
        if (scissor != null) g.clipRect(scissor.left(), scissor.top(), scissor.width(), scissor.height());
        if (pose != null) {
            g.transform(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
        }
        return g;
    }

    /** Draws the element's quads (four vertices each, in screen units) inside its clip. */
    public void addGuiElement(GuiElementRenderState element) {
        if (element.bounds() == null) return;
        Graphics2D g = createGraphics(null, element.scissorArea());
        try {
            element.buildVertices(new VertexConsumer() {
                private final float[] xs = new float[4];
                private final float[] ys = new float[4];
                private int n;

                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    xs[n] = x;
                    ys[n] = y;
                    n++;
                    return this;
                }

                @Override
                public VertexConsumer setColor(int argb) {
                    if (n == 4) {
                        Path2D.Float quad = new Path2D.Float();
                        quad.moveTo(xs[0], ys[0]);
                        for (int i = 1; i < 4; i++) quad.lineTo(xs[i], ys[i]);
                        quad.closePath();
                        g.setColor(new Color(argb, true));
                        g.fill(quad);
                        n = 0;
                    }
                    return this;
                }
            });
        } finally {
            g.dispose();
        }
    }

    /**
     * Hands the picture to the picture-in-picture renderer registered for its class (see
     * {@link net.minecraft.client.renderer.GameRenderer#registerPictureInPictureRenderer}); with none
     * registered the picture is only recorded.
     */
    public void addPicturesInPictureState(PictureInPictureRenderState state) {
        picturesInPicture.add(state);
        Minecraft minecraft = Minecraft.getInstance();
        @SuppressWarnings("unchecked")
        PictureInPictureRenderer<PictureInPictureRenderState> renderer = (PictureInPictureRenderer<PictureInPictureRenderState>)
                minecraft.gameRenderer.pictureInPictureRenderer(state.getClass());
        if (renderer != null) {
            renderer.prepare(state, this, minecraft.gameRenderer.getFeatureRenderDispatcher(), guiScale);
        }
    }

    /** Notes a text drawn at the box {@code local} through {@code pose} (null: none), inside {@code scissor}. */
    public void recordText(String text, java.awt.geom.Rectangle2D local, Matrix3x2fc pose, ScreenRectangle scissor) {
        java.awt.geom.Rectangle2D box = pose == null ? local
                : new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21())
                        .createTransformedShape(local).getBounds2D();
        if (scissor != null) {
            box = box.createIntersection(new java.awt.geom.Rectangle2D.Double(scissor.left(), scissor.top(), scissor.width(), scissor.height()));
            if (box.isEmpty()) return;
        }
        texts.add(new DrawnText(text, box));
    }

    /** The texts drawn this frame, in order. */
    public List<DrawnText> texts() {
        return texts;
    }

    /** The text drawn last whose box holds the point (GUI units), or null. */
    public String textAt(double x, double y) {
        for (int i = texts.size() - 1; i >= 0; i--) {
            if (texts.get(i).bounds().contains(x, y)) return texts.get(i).text();
        }
        return null;
    }

    /** The pictures added this frame, in order. */
    public List<PictureInPictureRenderState> picturesInPicture() {
        return picturesInPicture;
    }
}
