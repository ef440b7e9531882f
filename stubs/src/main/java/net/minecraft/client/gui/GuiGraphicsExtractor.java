// Stand-in for the game class net.minecraft.client.gui.GuiGraphicsExtractor.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;

/** What the HUD and screens draw with. The stand-in draws each call onto an image, in GUI units. */
public class GuiGraphicsExtractor {
    private final BufferedImage image;

    public GuiGraphicsExtractor(BufferedImage image) {
        this.image = image;
    }

    public BufferedImage image() {
        return image;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        int left = Math.min(x0, x1);
        int top = Math.min(y0, y1);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(new Color(color, true));
            g.fillRect(left, top, Math.max(x0, x1) - left, Math.max(y0, y1) - top);
        } finally {
            g.dispose();
        }
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        String s = text.getString();
        if (s.isEmpty() || color >>> 24 == 0) return;
        Graphics2D g = image.createGraphics();
        try {
            g.setFont(font.face());
            if (shadow) {
                // The shadow is the colour at a quarter brightness, one unit down and right.
                g.setColor(new Color((color >> 16 & 0xFF) / 4, (color >> 8 & 0xFF) / 4, (color & 0xFF) / 4, color >>> 24));
                g.drawString(s, x + 1F, y + 1F + Font.BASELINE);
            }
            g.setColor(new Color(color, true));
            g.drawString(s, (float) x, y + (float) Font.BASELINE);
        } finally {
            g.dispose();
        }
    }
}
