// Stand-in for the game class com.mojang.blaze3d.platform.InputConstants.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}
