package dev.ixdevan.swinginglanterns;

/**
 * Compile-time feature switches for this build.
 */
public final class BuildFeatures {
    /** Lantern swinging physics. */
    public static final boolean PHYSICS = true;

    /** Player pass-through. */
    public static final boolean PLAYER_PASS_THROUGH = true;

    /** Debug diagnostics overlay. */
    public static final boolean DEBUG_OVERLAY = false;

    /** Addons settings UI. */
    public static final boolean ADDONS_UI = false;

    /**
     * These are compile-time constants, so javac inlines them; classes that read them must be
     * recompiled after a change.
     */
    private BuildFeatures() {}
}
