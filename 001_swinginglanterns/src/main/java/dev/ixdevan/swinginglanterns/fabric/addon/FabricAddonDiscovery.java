package dev.ixdevan.swinginglanterns.fabric.addon;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.api.SwingingLanternsAddon;
import dev.ixdevan.swinginglanterns.api.SwingingLanternsApi;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/** Turns Fabric entrypoints into registered add-ons for the current environment. */
public final class FabricAddonDiscovery {
    private FabricAddonDiscovery() {
    }

    /**
     * Discover the add-ons, then run the common registrations. Called from the shared mod
     * initializer.
     *
     * <p>Never throws on a bad add-on: the entrypoint lookup is guarded, and each provider is
     * registered in isolation, so a broken add-on is logged and skipped.
     */
    public static void discover() {
        // Whether listing succeeds or fails, runCommon still runs afterwards. Add-ons registered
        // before a failure keep their common registrations.
        try {
            for (EntrypointContainer<SwingingLanternsAddon> container : FabricLoader.getInstance()
                    .getEntrypointContainers(SwingingLanternsApi.FABRIC_ENTRYPOINT, SwingingLanternsAddon.class)) {
                // Kept for the log in case the add-on fails.
                String providerId = container.getProvider().getMetadata().getId();
                // LinkageError is caught as well, for an add-on built against classes that are
                // absent at runtime. The loop then moves on to the next container.
                try {
                    SwingingLanternsApi.registerAddon(container.getEntrypoint());
                } catch (RuntimeException | LinkageError failure) {
                    SwingingLanterns.LOGGER.error(
                            "Add-on {} could not be loaded; Swinging Lanterns carries on without it",
                            providerId, failure);
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            // Not a single add-on to blame — the discovery itself broke.
            SwingingLanterns.LOGGER.error(
                    "Swinging Lanterns could not list its add-ons", failure);
        }
        // Run the common registrations.
        AddonRegistry.runCommon();
    }

    /**
     * Run the client-only half of the registrations. Client init only.
     */
    public static void discoverClient() {
        // This relies on discover() having already filled the registry. Fabric runs main
        // entrypoints before client entrypoints.
        AddonRegistry.runClient();
    }
}
