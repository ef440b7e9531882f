// Stand-in for the game class net.minecraft.client.gui.Font.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

import net.minecraft.network.chat.FormattedText;

/**
 * The GUI font: a {@code java.awt} sans-serif face sized to the game's 9-unit line. Widths are
 * measured in GUI units, with the same metrics {@link GuiGraphicsExtractor} draws with.
 */
public class Font {
    /** Distance from the top of a line to the text baseline, in GUI units. */
    static final int BASELINE = 7;

    public final int lineHeight = 9;

    private final java.awt.Font face = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private final FontRenderContext metrics = new FontRenderContext(new AffineTransform(), true, true);

    public int width(String text) {
        if (text == null || text.isEmpty()) return 0;
        return (int) Math.ceil(face.getStringBounds(text, metrics).getWidth());
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    java.awt.Font face() {
        return face;
    }

    /** How world text is drawn; the built code only passes it on. */
    public enum DisplayMode {
    }
}
