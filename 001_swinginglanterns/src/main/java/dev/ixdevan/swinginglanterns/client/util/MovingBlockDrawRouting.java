package dev.ixdevan.swinginglanterns.client.util;

/**
 * Records whether a moving block has been redrawn through the renderer API.
 */
public final class MovingBlockDrawRouting {
    /** Mod id of the Forgified renderer API port. */
    public static final String FORGIFIED_RENDERER_API_MOD_ID = "fabric_renderer_api_v1";

    /**
     * Volatile so a mark made on one thread is seen by readers on another. It is only ever set to
     * true and nothing here resets it.
     */
    private static volatile boolean redrawnByRendererApi;

    private MovingBlockDrawRouting() {
    }

    public static void markRedrawnByRendererApi() {
        redrawnByRendererApi = true;
    }

    public static boolean isRedrawnByRendererApi() {
        return redrawnByRendererApi;
    }
}
