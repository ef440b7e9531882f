// The stand-in game's player actions on screens and the HUD: opening the config screen, mouse and keys, screenshots.
package standin;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Acts as the player at the screen: the mouse and keyboard go to the screen shown, in GUI
 * coordinates of the stand-in window ({@code Minecraft.getWindow()}), and after each action a frame
 * is drawn, as the game draws one between two inputs. Each action prints one line: the text that
 * lay under the pointer, whether the screen took the input, and what the next frame shows anew.
 */
public final class ScreenActions {
    /** How many new texts an action's line names at most. */
    private static final int NEW_TEXTS = 16;
    private static final DeltaTracker DELTA = ignoreFrozen -> 0.0F;
    private static double mouseX = -1;
    private static double mouseY = -1;
    /** Two presses of the button closer together than this are a double click, as in the game. */
    private static final long DOUBLE_CLICK_NANOS = 250_000_000L;
    private static long lastClickNanos = Long.MIN_VALUE / 2;
    /** A frame's time at 60 frames a second. */
    private static final long FRAME_NANOS = 16_666_667L;
    /** When the last frame of the screen was drawn ({@link System#nanoTime}). */
    private static long lastFrameNanos;
    /** What the last frame of the screen showed. */
    private static GuiRenderState lastFrame;
    /** The HUD of the last game frame drawn with no screen open; null once a screen opened. */
    private static GuiRenderState lastHud;

    private ScreenActions() {}

    /** Runs the action if it is one of these; false when it is not. */
    static boolean run(Game game, List<String> words) throws IOException {
        switch (words.get(0)) {
            case "screen" -> open(game, words);
            case "click" -> click(number(words, 1), number(words, 2));
            case "drag" -> drag(number(words, 1), number(words, 2), number(words, 3), number(words, 4));
            case "scroll" -> scroll(number(words, 1), number(words, 2), number(words, 3));
            case "key" -> key(word(words, 1));
            case "type" -> type(String.join(" ", words.subList(1, words.size())));
            case "close" -> close();
            case "shot" -> shot(game, word(words, 1));
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * The GUI part of a game tick and its frame: a screen shown ticks and is drawn; with none, the
     * HUD layers are drawn over the world.
     */
    public static void tick(Game game) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            lastHud = hud(game);
            return;
        }
        screen.tick();
        frame(screen);
    }

    private static void open(Game game, List<String> words) {
        if (!"config".equals(word(words, 1))) throw new IllegalArgumentException("screen config [MODID]");
        // Without a mod id, the config button of the mod itself; with one, that mod's button.
        String modId = words.size() > 2 ? words.get(2) : "swinginglanterns";
        Screen screen = game.host().configScreen(modId, null);
        if (screen == null) {
            Log.line("the loader has no config screen for " + modId);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(screen);
        lastHud = null;
        frame(screen);
        Log.line("opened " + screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ") at "
                + screen.width + "x" + screen.height + " GUI units (window " + mc.getWindow().getWidth() + "x"
                + mc.getWindow().getHeight() + ", GUI scale " + mc.getWindow().getGuiScale() + ")"
                + "; heading \"" + heading(lastFrame) + "\"");
    }

    private static void click(double x, double y) {
        Screen screen = shown();
        String under = textAt(x, y);
        move(x, y);
        MouseButtonEvent event = new MouseButtonEvent(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0);
        long now = System.nanoTime();
        boolean down = screen.mouseClicked(event, now - lastClickNanos < DOUBLE_CLICK_NANOS);
        lastClickNanos = now;
        boolean up = screen.mouseReleased(event);
        after("clicked " + fmt(x) + " " + fmt(y) + under + taken(down || up));
    }

    private static void drag(double x1, double y1, double x2, double y2) {
        Screen screen = shown();
        String under = textAt(x1, y1);
        move(x1, y1);
        boolean taken = screen.mouseClicked(new MouseButtonEvent(x1, y1, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), false);
        int steps = 8;
        double px = x1;
        double py = y1;
        for (int i = 1; i <= steps; i++) {
            double x = x1 + (x2 - x1) * i / steps;
            double y = y1 + (y2 - y1) * i / steps;
            taken |= screen.mouseDragged(new MouseButtonEvent(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), x - px, y - py);
            px = x;
            py = y;
            mouseX = x;
            mouseY = y;
            draw(screen);
        }
        taken |= screen.mouseReleased(new MouseButtonEvent(x2, y2, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0));
        after("dragged " + fmt(x1) + " " + fmt(y1) + " to " + fmt(x2) + " " + fmt(y2) + under + taken(taken));
    }

    private static void scroll(double x, double y, double amount) {
        Screen screen = shown();
        move(x, y);
        boolean taken = screen.mouseScrolled(x, y, 0, amount);
        after("scrolled " + fmt(amount) + " at " + fmt(x) + " " + fmt(y) + textAt(x, y) + taken(taken));
    }

    /** A key by its GLFW name ({@code escape}, {@code enter}, {@code z}), with {@code ctrl+}/{@code shift+}/{@code alt+} before it. */
    private static void key(String name) {
        Screen screen = shown();
        int mods = 0;
        String rest = name.toLowerCase(Locale.ROOT);
        while (rest.contains("+")) {
            String mod = rest.substring(0, rest.indexOf('+'));
            rest = rest.substring(rest.indexOf('+') + 1);
            mods |= switch (mod) {
                case "ctrl" -> GLFW.GLFW_MOD_CONTROL;
                case "shift" -> GLFW.GLFW_MOD_SHIFT;
                case "alt" -> GLFW.GLFW_MOD_ALT;
                default -> throw new IllegalArgumentException("unknown modifier " + mod);
            };
        }
        int code = glfwKey(rest);
        Minecraft mc = Minecraft.getInstance();
        mc.setHeldModifiers(mods);
        boolean taken;
        try {
            taken = screen.keyPressed(new KeyEvent(code, 0, mods));
        } finally {
            mc.setHeldModifiers(0);
        }
        after("key " + name + taken(taken));
    }

    private static void type(String text) {
        Screen screen = shown();
        boolean taken = false;
        for (int cp : text.codePoints().toArray()) taken |= screen.charTyped(new CharacterEvent(cp, 0));
        after("typed \"" + text + "\"" + taken(taken));
    }

    private static void close() {
        Screen screen = shown();
        screen.onClose();
        Screen now = Minecraft.getInstance().screen;
        if (now == screen) {
            frame(now);
            Log.line("closing: the screen stays open");
        } else {
            Log.line("closed " + screen.getTitle().getString() + (now == null ? "; back in game" : "; now " + now.getTitle().getString()));
        }
    }

    /**
     * Draws the screen shown into a PNG in the game dir; with no screen, the HUD of the last game
     * frame (drawn now when no frame was drawn since the screen closed).
     */
    private static void shot(Game game, String file) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.screen;
        GuiRenderState frame;
        String what;
        if (screen != null) {
            frame(screen);
            frame = lastFrame;
            what = screen.getTitle().getString();
        } else {
            if (lastHud == null) lastHud = hud(game);
            frame = lastHud;
            what = "the HUD (layers " + String.join(", ", game.host().hudLayers().keySet().stream().map(Identifier::toString).toList()) + ")";
        }
        ImageIO.write(frame.image(), "png", Path.of(file).toFile());
        Log.line("shot " + file + ": " + what + ", " + frame.image().getWidth() + "x" + frame.image().getHeight()
                + " px, " + drawnPixels(frame) + " px drawn");
        if (screen == null) {
            // The HUD's texts, as a player reads them off the shot.
            for (GuiRenderState.DrawnText text : frame.texts()) Log.line("  text \"" + text.text() + "\"");
        }
        for (PictureInPictureRenderState picture : frame.picturesInPicture()) {
            PictureInPictureRenderer<?> renderer = mc.gameRenderer.pictureInPictureRenderer(picture.getClass());
            if (renderer == null) {
                Log.line("  picture " + picture.getClass().getSimpleName() + ": no renderer registered for it");
                continue;
            }
            List<SubmitNodeStorage.Submission> submissions = renderer.lastSubmissions();
            Log.line("  picture " + picture.getClass().getSimpleName() + " at " + picture.x0() + " " + picture.y0() + " to "
                    + picture.x1() + " " + picture.y1() + " drawn by " + renderer.getClass().getSimpleName() + ": "
                    + submissions.size() + " submissions");
            for (SubmitNodeStorage.Submission submission : submissions) {
                // The rotation of the part in the picture, the picture's scale taken out.
                Vector3f angles = new Matrix4f(submission.pose()).normalize3x3().getEulerAnglesXYZ(new Vector3f());
                Log.line(String.format(Locale.ROOT, "    %s %s rot=(%.2f, %.2f, %.2f)", submission.kind(), submission.what(),
                        Math.toDegrees(angles.x), Math.toDegrees(angles.y), Math.toDegrees(angles.z)));
            }
        }
    }

    // -- helpers ---------------------------------------------------------------------------------

    private static Screen shown() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) throw new IllegalArgumentException("no screen is open");
        return screen;
    }

    private static void move(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /**
     * Draws a frame of what is shown now, then prints the action's line with what changed on
     * screen (see {@link #changes}).
     */
    private static void after(String line) {
        GuiRenderState before = lastFrame;
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            Log.line(line + "; the screen closed");
            return;
        }
        frame(screen);
        Log.line(line + changes(before, lastFrame));
    }

    /**
     * What a frame shows that the one before did not: its heading (the tallest text) when that
     * changed, then the first texts that are new.
     */
    private static String changes(GuiRenderState before, GuiRenderState now) {
        String out = "";
        String heading = heading(now);
        if (heading != null && (before == null || !heading.equals(heading(before)))) out += "; heading \"" + heading + "\"";
        Set<String> old = new HashSet<>();
        if (before != null) for (GuiRenderState.DrawnText t : before.texts()) old.add(t.text());
        Set<String> fresh = new LinkedHashSet<>();
        for (GuiRenderState.DrawnText t : now.texts()) {
            // Single characters are letter-spaced captions drawn a letter at a time.
            if (t.text().strip().length() > 1 && !old.contains(t.text()) && !t.text().equals(heading)) fresh.add("\"" + t.text() + "\"");
        }
        if (!fresh.isEmpty()) out += "; new " + String.join(", ", fresh.stream().limit(NEW_TEXTS).toList());
        return out;
    }

    /** The tallest text of the frame (the first of equals), or null. */
    private static String heading(GuiRenderState frame) {
        GuiRenderState.DrawnText best = null;
        for (GuiRenderState.DrawnText t : frame.texts()) {
            if (best == null || t.bounds().getHeight() > best.bounds().getHeight() + 0.01) best = t;
        }
        return best == null ? null : best.text();
    }

    /**
     * Draws the next frame of the screen and keeps it as the last frame. As at 60 frames a second,
     * it comes at least a frame's time after the one before, so what the screen animates moves on.
     */
    private static void frame(Screen screen) {
        long wait = lastFrameNanos + FRAME_NANOS - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastFrame = draw(screen);
        lastFrameNanos = System.nanoTime();
    }

    private static GuiRenderState draw(Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        GuiRenderState frame = newFrame();
        screen.extractRenderState(new GuiGraphicsExtractor(mc, frame, (int) mouseX, (int) mouseY), (int) mouseX, (int) mouseY, 0.0F);
        return frame;
    }

    /** Draws every HUD layer the loader registered, in order, into a new frame. */
    private static GuiRenderState hud(Game game) {
        GuiRenderState frame = newFrame();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Minecraft.getInstance(), frame, (int) mouseX, (int) mouseY);
        for (BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer : game.host().hudLayers().values()) {
            layer.accept(graphics, DELTA);
        }
        return frame;
    }

    private static GuiRenderState newFrame() {
        Minecraft mc = Minecraft.getInstance();
        return new GuiRenderState(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(), mc.getWindow().getGuiScale());
    }

    /** The text the last frame drew under the point, as {@code  on "…"}; empty when none. */
    private static String textAt(double x, double y) {
        if (lastFrame == null) return "";
        String text = lastFrame.textAt(x, y);
        return text == null ? "" : " on \"" + text + "\"";
    }

    private static String taken(boolean taken) {
        return taken ? "" : " (not taken)";
    }

    private static long drawnPixels(GuiRenderState frame) {
        long n = 0;
        var image = frame.image();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) >>> 24 != 0) n++;
            }
        }
        return n;
    }

    /** The GLFW key code of a key name (the constants are compiled in, so GLFW's natives are not loaded). */
    private static int glfwKey(String name) {
        if (name.length() == 1 && (Character.isLetterOrDigit(name.charAt(0)))) {
            return Character.toUpperCase(name.charAt(0)); // GLFW_KEY_A.., GLFW_KEY_0.. are their ASCII codes
        }
        if (name.matches("f([1-9]|1[0-2])")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(name.substring(1)) - 1;
        return switch (name) {
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "delete" -> GLFW.GLFW_KEY_DELETE;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "left" -> GLFW.GLFW_KEY_LEFT;
            case "right" -> GLFW.GLFW_KEY_RIGHT;
            case "up" -> GLFW.GLFW_KEY_UP;
            case "down" -> GLFW.GLFW_KEY_DOWN;
            case "home" -> GLFW.GLFW_KEY_HOME;
            case "end" -> GLFW.GLFW_KEY_END;
            case "page_up" -> GLFW.GLFW_KEY_PAGE_UP;
            case "page_down" -> GLFW.GLFW_KEY_PAGE_DOWN;
            default -> throw new IllegalArgumentException("unknown key " + name);
        };
    }

    private static String word(List<String> words, int index) {
        if (words.size() <= index) throw new IllegalArgumentException(words.get(0) + ": missing argument " + index);
        return words.get(index);
    }

    private static double number(List<String> words, int index) {
        try {
            return Double.parseDouble(word(words, index));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(words.get(0) + ": not a number: " + words.get(index));
        }
    }

    private static String fmt(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
    }
}
