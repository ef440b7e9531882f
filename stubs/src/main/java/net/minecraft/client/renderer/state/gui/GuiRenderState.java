// Stand-in for the game class net.minecraft.client.renderer.state.gui.GuiRenderState.
package net.minecraft.client.renderer.state.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2fc;

/**
 * What one frame of the GUI shows. The stand-in draws each element as it is added onto a
 * {@link BufferedImage} of {@code guiScale} pixels per GUI unit, so elements added later lie above
 * earlier ones (as the strata do in the game), and the image can be saved as a PNG.
 */
public class GuiRenderState {
    private final BufferedImage image;
    private final int guiScale;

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
}
