package dev.ixdevan.swinginglanterns.client.ui.core;

import org.lwjgl.glfw.GLFW;

/// Key and modifier tests in GLFW numbering, the numbering the settings UI
/// receives its key codes and modifier bits in.
public final class UiKeys {
    private UiKeys() {}

    /// Control, or Command (the super key) as macOS uses it for shortcuts.
    public static boolean ctrl(int mods) {
        return (mods & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
    }

    public static boolean shift(int mods) {
        return (mods & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public static boolean alt(int mods) {
        return (mods & GLFW.GLFW_MOD_ALT) != 0;
    }

    /// Enter or the keypad's Enter.
    public static boolean enter(int key) {
        return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER;
    }

    /// The keys that press a focused control: Enter, keypad Enter and Space.
    public static boolean activate(int key) {
        return enter(key) || key == GLFW.GLFW_KEY_SPACE;
    }

    /// Ctrl (or Command) together with [key], e.g. Ctrl+F.
    public static boolean ctrlKey(int key, int mods, int wanted) {
        return key == wanted && ctrl(mods);
    }

    /// Shift, Control, Alt or Super on either side.
    public static boolean isModifier(int key) {
        return key >= GLFW.GLFW_KEY_LEFT_SHIFT && key <= GLFW.GLFW_KEY_RIGHT_SUPER;
    }
}
