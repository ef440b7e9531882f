// Stand-in for the game class net.minecraft.client.gui.GuiGraphicsExtractor.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.logging.LogUtils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.slf4j.Logger;

/**
 * What a screen draws with: fills, gradients, text, textures and items in GUI units, through a
 * 2D pose stack and a stack of scissor rectangles. The stand-in draws each call straight onto the
 * image of its {@link GuiRenderState}.
 */
public class GuiGraphicsExtractor {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Textures read from the class path, by id; an empty entry is a texture that is missing. */
    private static final Map<Identifier, Optional<BufferedImage>> TEXTURES = new HashMap<>();

    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** Scissor rectangles in screen space, innermost on top. */
    private final Deque<ScreenRectangle> scissorStack = new ArrayDeque<>();
    private final int mouseX;
    private final int mouseY;
    private CursorType requestedCursor = CursorType.DEFAULT;
    private int stratum;

    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState guiRenderState, int mouseX, int mouseY) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    /** Draws onto {@code image} at one pixel per GUI unit (the HUD, say). */
    public GuiGraphicsExtractor(BufferedImage image) {
        this(Minecraft.getInstance(), new GuiRenderState(image, 1), 0, 0);
    }

    /** The image drawn onto. */
    public BufferedImage image() {
        return guiRenderState.image();
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Everything drawn from here on lies above what was drawn before. */
    public void nextStratum() {
        stratum++;
    }

    // -- scissor ---------------------------------------------------------------------------------

    /** Clips to the rectangle (local coordinates, through the pose), inside the current clip. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle rect = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformAxisAligned(pose);
        ScreenRectangle current = scissorStack.peek();
        if (current != null) {
            ScreenRectangle both = current.intersection(rect);
            rect = both != null ? both : ScreenRectangle.empty();
        }
        scissorStack.push(rect);
    }

    public void disableScissor() {
        if (scissorStack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissorStack.pop();
    }

    /** Whether the screen point lies inside the current clip (always, when nothing is clipped). */
    public boolean containsPointInScissor(int x, int y) {
        ScreenRectangle current = scissorStack.peek();
        return current == null
                || x >= current.left() && x < current.right() && y >= current.top() && y < current.bottom();
    }

    // -- shapes ----------------------------------------------------------------------------------

    public void fill(int x0, int y0, int x1, int y1, int color) {
        int left = Math.min(x0, x1);
        int top = Math.min(y0, y1);
        Graphics2D g = surface();
        try {
            g.setColor(new Color(color, true));
            g.fillRect(left, top, Math.max(x0, x1) - left, Math.max(y0, y1) - top);
        } finally {
            g.dispose();
        }
    }

    /** A vertical gradient from {@code colorTop} to {@code colorBottom}. */
    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        Graphics2D g = surface();
        try {
            g.setPaint(new GradientPaint(0, y0, new Color(colorTop, true), 0, y1, new Color(colorBottom, true)));
            g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
        } finally {
            g.dispose();
        }
    }

    // -- text ------------------------------------------------------------------------------------

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        drawString(font, text.visualText(), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawString(font, Language.getInstance().getVisualOrder(text).visualText(), x, y, color, shadow);
    }

    private void drawString(Font font, String s, int x, int y, int color, boolean shadow) {
        if (s.isEmpty() || color >>> 24 == 0) return;
        guiRenderState.recordText(s, new java.awt.geom.Rectangle2D.Float(x, y, font.width(s), font.lineHeight), pose, scissorStack.peek());
        Graphics2D g = surface();
        try {
            g.setFont(font.face());
            if (shadow) {
                // The shadow is the colour at a quarter brightness, one unit down and right.
                int r = (color >> 16 & 0xFF) / 4;
                int gr = (color >> 8 & 0xFF) / 4;
                int b = (color & 0xFF) / 4;
                g.setColor(new Color(r, gr, b, color >>> 24));
                g.drawString(s, x + 1F, y + 1F + Font.BASELINE);
            }
            g.setColor(new Color(color, true));
            g.drawString(s, (float) x, y + (float) Font.BASELINE);
        } finally {
            g.dispose();
        }
    }

    // -- textures and items ----------------------------------------------------------------------

    /**
     * Draws the region ({@code u}, {@code v}, {@code regionWidth} x {@code regionHeight}) of a
     * texture {@code textureWidth} x {@code textureHeight} units large into the box ({@code x},
     * {@code y}, {@code width} x {@code height}), tinted by {@code color}. A missing texture draws
     * magenta.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        BufferedImage image = texture(texture);
        if (image == null) {
            fill(x, y, x + width, y + height, 0xFFFF00FF);
            return;
        }
        double sx = (double) image.getWidth() / textureWidth;
        double sy = (double) image.getHeight() / textureHeight;
        int px0 = (int) Math.round(u * sx);
        int py0 = (int) Math.round(v * sy);
        int px1 = (int) Math.round((u + regionWidth) * sx);
        int py1 = (int) Math.round((v + regionHeight) * sy);
        px0 = clamp(px0, image.getWidth());
        px1 = clamp(px1, image.getWidth());
        py0 = clamp(py0, image.getHeight());
        py1 = clamp(py1, image.getHeight());
        if (px1 <= px0 || py1 <= py0) return;
        BufferedImage region = tinted(image.getSubimage(px0, py0, px1 - px0, py1 - py0), color);
        Graphics2D g = surface();
        try {
            g.drawImage(region, x, y, width, height, null);
        } finally {
            g.dispose();
        }
    }

    /**
     * Draws an item's 16 x 16 icon: its flat texture {@code ns:textures/item/<path>.png} when there
     * is one, else a grey tile with the item's initial.
     */
    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        Identifier sprite = id == null ? null
                : Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png");
        if (sprite != null && texture(sprite) != null) {
            blit(null, sprite, x, y, 0, 0, 16, 16, 16, 16, 16, 16, -1);
            return;
        }
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF8B8B8B);
        String initial = id == null ? "?" : id.getPath().substring(0, 1).toUpperCase(java.util.Locale.ROOT);
        drawString(minecraft.font, initial, x + 8 - minecraft.font.width(initial) / 2, y + 4, 0xFFFFFFFF, true);
    }

    // -- cursor ----------------------------------------------------------------------------------

    /** The pointer shape the screen asks for this frame. */
    public void requestCursor(CursorType type) {
        this.requestedCursor = type;
    }

    /** The pointer shape asked for last (the default arrow when none was). */
    public CursorType requestedCursor() {
        return requestedCursor;
    }

    // -- helpers ---------------------------------------------------------------------------------

    private Graphics2D surface() {
        return guiRenderState.createGraphics(pose, scissorStack.peek());
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    private static BufferedImage tinted(BufferedImage source, int color) {
        if (color == -1) return source;
        float a = (color >>> 24) / 255F;
        float r = (color >> 16 & 0xFF) / 255F;
        float gr = (color >> 8 & 0xFF) / 255F;
        float b = (color & 0xFF) / 255F;
        BufferedImage out = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < source.getHeight(); py++) {
            for (int px = 0; px < source.getWidth(); px++) {
                int c = source.getRGB(px, py);
                int na = Math.round((c >>> 24) * a);
                int nr = Math.round((c >> 16 & 0xFF) * r);
                int ng = Math.round((c >> 8 & 0xFF) * gr);
                int nb = Math.round((c & 0xFF) * b);
                out.setRGB(px, py, na << 24 | nr << 16 | ng << 8 | nb);
            }
        }
        return out;
    }

    /** The texture image behind an id, read once from the resource manager; null when missing. */
    private BufferedImage texture(Identifier id) {
        synchronized (TEXTURES) {
            Optional<BufferedImage> cached = TEXTURES.get(id);
            if (cached == null) {
                cached = Optional.empty();
                Optional<Resource> resource = minecraft.getResourceManager().getResource(id);
                if (resource.isPresent()) {
                    try (InputStream in = resource.get().open()) {
                        cached = Optional.ofNullable(ImageIO.read(in));
                    } catch (IOException e) {
                        LOGGER.warn("Could not read the texture {}", id, e);
                    }
                }
                if (cached.isEmpty()) LOGGER.warn("Missing texture {}", id);
                TEXTURES.put(id, cached);
            }
            return cached.orElse(null);
        }
    }
}
