// Stand-in for the game class com.mojang.blaze3d.platform.cursor.CursorTypes.
package com.mojang.blaze3d.platform.cursor;

/** The standard pointer shapes. */
public final class CursorTypes {
    public static final CursorType IBEAM = new CursorType("ibeam");
    public static final CursorType POINTING_HAND = new CursorType("pointing_hand");
    public static final CursorType RESIZE_EW = new CursorType("resize_ew");
    public static final CursorType RESIZE_ALL = new CursorType("resize_all");
    public static final CursorType NOT_ALLOWED = new CursorType("not_allowed");

    private CursorTypes() {}
}
