/*
 * Wires the client side at startup: the lantern block entity renderer, the client block-entity
 * refresher, an F9 debug-overlay key, a HUD overlay and a world-render debug hook. A per-tick
 * callback turns key presses into debug-tracker toggles, empties the chain cache while no level is
 * loaded and otherwise refreshes it from the current level. Whether the server lets players pass
 * through lantern colliders is held in LanternPlayerCollisionControl and is written from four
 * places: the tick for integrated servers, a server payload, joining and disconnecting.
 */
package dev.ixdevan.swinginglanterns.fabric.client;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.debug.LanternDebugTracker;
import dev.ixdevan.swinginglanterns.client.render.SwingingLanternRenderer;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternBlockEntityRefresher;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainCache;
import dev.ixdevan.swinginglanterns.network.PlayerPassThroughEnabledPayload;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;
import dev.ixdevan.swinginglanterns.util.LanternPlayerCollisionControl;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/** Fabric client bootstrap for renderer registration and debug overlay keys. */
public final class SwingingLanternsFabricClient implements ClientModInitializer {
    private static final Identifier HUD_OVERLAY_ID = Identifier.fromNamespaceAndPath("swinginglanterns", "debug_overlay");
    /**
     * Stays null until onInitializeClient registers it, which is why the tick callback checks it
     * before polling.
     */
    private static KeyMapping debugOverlayKey;

    @Override
    public void onInitializeClient() {
        BlockEntityRendererRegistry.register(
            SwingingLanternBlockEntityTypes.LANTERN,
            SwingingLanternRenderer::new
        );
        ClientLanternBlockEntityRefresher.init();

        // 298 is GLFW_KEY_F9
        debugOverlayKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.swinginglanterns.debug_overlay",
            298,
            KeyMapping.Category.MISC
        ));

        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> {
            // Presses are only acted on while the config is loaded and its keybind option is on.
            if (debugOverlayKey != null && SwingingLanterns.CONFIG != null && SwingingLanterns.CONFIG.debugOverlayKeybindEnabled) {
                // consumeClick yields true once per queued press, so the loop toggles once for
                // each press since the last tick; two presses leave the overlay as it was.
                while (debugOverlayKey.consumeClick()) {
                    LanternDebugTracker.toggle();
                }
            }

            // With no level loaded, the chain cache is emptied so entries from an earlier level
            // are not reused in the next one.
            if (client.level == null) {
                ClientLanternChainCache.clear();
                return;
            }

            // On an integrated server the local config is the server's config, so the flag is
            // re-read each tick and follows config changes without any payload.
            if (client.hasSingleplayerServer()) {
                boolean enabled = SwingingLanterns.CONFIG != null
                    && SwingingLanterns.CONFIG.playerPassThroughLanternColliders;
                LanternPlayerCollisionControl.setClientServerSupportsPassThrough(enabled);
            }

            ClientLanternChainCache.update(client.level);
        });

        // The server announces pass-through support with this payload.
        ClientPlayNetworking.registerGlobalReceiver(
            PlayerPassThroughEnabledPayload.ID,
            (payload, context) -> LanternPlayerCollisionControl.setClientServerSupportsPassThrough(true)
        );

        // Joining resets the flag: true only for an integrated server with the option on; for a
        // remote server it starts false and turns true only when the payload arrives.
        ClientPlayConnectionEvents.JOIN.register((ClientPlayConnectionEvents.Join) (handler, sender, client) -> {
            boolean integratedServerEnabled = client.hasSingleplayerServer()
                && SwingingLanterns.CONFIG != null
                && SwingingLanterns.CONFIG.playerPassThroughLanternColliders;
            LanternPlayerCollisionControl.setClientServerSupportsPassThrough(integratedServerEnabled);
        });

        // Leaving a server clears the flag so the next server starts without pass-through until it
        // says otherwise.
        ClientPlayConnectionEvents.DISCONNECT.register((ClientPlayConnectionEvents.Disconnect) (handler, client) -> {
            LanternPlayerCollisionControl.setClientServerSupportsPassThrough(false);
        });

        HudElementRegistry.addLast(
            HUD_OVERLAY_ID,
            (context, tickCounter) -> LanternDebugTracker.render(context)
        );

        // Raycast debug drawing is hooked just before gizmos are rendered in the level pass.
        LevelRenderEvents.BEFORE_GIZMOS.register((LevelRenderEvents.BeforeGizmos) SwingingLanternRenderer::renderWorldRaycastDebug);
    }
}
