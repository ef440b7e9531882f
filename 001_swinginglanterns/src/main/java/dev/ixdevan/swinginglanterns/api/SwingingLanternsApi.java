package dev.ixdevan.swinginglanterns.api;

import dev.ixdevan.swinginglanterns.registry.AddonActions;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;

/**
 * Public entrypoint for addons — mods that opt their own content into Swinging Lanterns.
 */
public final class SwingingLanternsApi {

    /**
     * The Fabric entrypoint key addons are listed under.
     */
    public static final String FABRIC_ENTRYPOINT = "swinginglanterns";

    /**
     * Static members only; never instantiated.
     */
    private SwingingLanternsApi() {
    }

    /**
     * The API version this mod supports.
     */
    public static int apiVersion() {
        // This is the value an addon's requiredApiVersion is compared with.
        return AddonRegistry.API_VERSION;
    }

    /**
     * Enqueues an addon for registration.
     */
    public static void registerAddon(SwingingLanternsAddon addon) {
        // Only hands the addon to the registry's queue.
        AddonRegistry.enqueue(addon);
    }

    /** True when the swinging physics is available. */
    public static boolean physicsAvailable() {
        return AddonRegistry.physicsAvailable();
    }

    /**
     * True when the server is expected to honour a request for {@code actionId}.
     */
    public static boolean serverActionAvailable(String actionId) {
        // Reports what the server is expected to honour; a later request can still go unhandled.
        return AddonActions.serverOffers(actionId);
    }

    /**
     * Requests the server-side {@code actionId} for {@code blockPos}, with one data value.
     *
     * @return whether the request was made
     */
    public static boolean requestServerAction(String actionId, long blockPos, int data) {
        // A true result means the request was made, not that the server acted on it.
        return AddonActions.request(actionId, blockPos, data);
    }
}
