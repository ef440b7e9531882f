// Stand-in for the game class net.minecraft.client.Minecraft.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.glfw.GLFW;

/** The client: the level and player it shows. The stand-in game fills these in. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public ClientLevel level;
    public LocalPlayer player;

    // -- the GUI ---------------------------------------------------------------------------------
    public final Options options = new Options();
    public final Font font = new Font();
    /** The screen shown, or null in game. */
    public Screen screen;
    private final Window window = new Window(1280, 720, 2);
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final GameNarrator narrator = new GameNarrator();
    /** GLFW modifier bits of the keys held down. */
    private int heldModifiers;
    /** Whether the shown screen asked for text input (an on-screen keyboard, an IME). */
    private boolean textInputFocused;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager getResourceManager() {
        return ResourceManager.CLASS_PATH;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    /** Shows {@code screen} (null: back to the game): the old one is removed, the new one sized. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        textInputFocused = false;
        if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Shows {@code screen} as {@link #setScreen} does and brings the window to it. */
    public void setScreenAndShow(Screen screen) {
        setScreen(screen);
    }

    public void onTextInputFocusChange(Screen screen, boolean focused) {
        if (screen == this.screen) textInputFocused = focused;
    }

    public boolean isTextInputFocused() {
        return textInputFocused;
    }

    public void setHeldModifiers(int glfwModifiers) {
        this.heldModifiers = glfwModifiers;
    }

    public boolean hasShiftDown() {
        return (heldModifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public boolean hasControlDown() {
        return (heldModifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    public boolean hasAltDown() {
        return (heldModifiers & GLFW.GLFW_MOD_ALT) != 0;
    }
}
