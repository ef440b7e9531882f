// Stand-in for the game class com.mojang.blaze3d.platform.cursor.CursorType.
package com.mojang.blaze3d.platform.cursor;

/** A pointer shape a screen can ask for, by name. */
public final class CursorType {
    public static final CursorType DEFAULT = new CursorType("default");

    private final String name;

    public CursorType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
