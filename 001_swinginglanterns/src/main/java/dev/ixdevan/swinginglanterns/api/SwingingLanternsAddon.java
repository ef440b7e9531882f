package dev.ixdevan.swinginglanterns.api;

/**
 * The entrypoint the mod calls an addon back on.
 *
 * <p>Both registration methods default to no-ops: implement only what the addon needs.
 */
public interface SwingingLanternsAddon {

    /** The owning mod's id. */
    String modId();

    /**
     * The API version this addon was built against; compare with {@link SwingingLanternsApi#apiVersion()}.
     */
    int requiredApiVersion();

    /** Common content: server actions and player pass-through. */
    default void registerCommon(CommonRegistrar registrar) {
    }

    /**
     * Client-only content: swinging types and FancyWorldAnimations claims.
     */
    default void registerClient(ClientRegistrar registrar) {
    }
}
