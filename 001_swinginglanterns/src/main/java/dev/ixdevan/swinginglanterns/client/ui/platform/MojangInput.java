package dev.ixdevan.swinginglanterns.client.ui.platform;

/**
 * Maps the mouse buttons, modifiers and key codes of Mojang's input events to the
 * numbering the UI uses. Keys and modifiers pass through unchanged, and so do mouse
 * buttons.
 */
public final class MojangInput {
    /** Whether Mojang forwards the physical-key {@code keyCode} in GLFW numbering. */
    static final boolean GLFW_NUMBERING = true;

    /** SDL scancodes of the left and right GUI keys. */
    private static final int SDL_SCANCODE_LGUI = 227;
    private static final int SDL_SCANCODE_RGUI = 231;

    /** Sentinel for a key with no known code. */
    public static final int UNKNOWN_KEY = -1;

    private MojangInput() {}

    public static int mouseButton(int button) {
        // Buttons 0, 1 and 2 keep their numbers. Every other value, including negatives, is
        // returned unchanged.
        return button == 0 ? 0 : button == 1 ? 1 : button == 2 ? 2 : button >= 0 && button <= 2 ? -1 : button;
    }

    public static int mods(int mods) {
        return mods;
    }

    public static int key(int key) {
        return key;
    }
}
