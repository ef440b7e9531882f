package dev.ixdevan.swinginglanterns.fabric.compat;

/**
 * Empty bridge; registration does nothing.
 */
public final class WorldRenderDebugBridge {
    private WorldRenderDebugBridge() {}

    /**
     * Does nothing and may be called any number of times.
     */
    public static void register() {}
}
