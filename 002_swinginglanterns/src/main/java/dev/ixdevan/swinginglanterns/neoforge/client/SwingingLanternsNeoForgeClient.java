/*
 * Sets up the client side: the config screen, the lantern renderer, two optional overlay keybinds,
 * one GUI layer that draws both overlays, chunk backfill for client levels, and a per-tick update.
 * init must be called with the mod bus before the registration events fire, or the renderer, keys
 * and layer are never registered. The key fields are written once during key registration and read
 * on every tick. The pass-through flag in LanternPlayerCollisionControl is set from several
 * places: login, each singleplayer tick and the server payload set it, and logout clears it.
 */
package dev.ixdevan.swinginglanterns.neoforge.client;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.debug.LanternDebugTracker;
import dev.ixdevan.swinginglanterns.client.debug.LanternPerformanceTracker;
import dev.ixdevan.swinginglanterns.client.render.SwingingLanternRenderer;
import dev.ixdevan.swinginglanterns.client.screen.LanternConfigScreen;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternBlockEntityRefresher;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainCache;
import dev.ixdevan.swinginglanterns.neoforge.SwingingLanternsNeoForge;
import dev.ixdevan.swinginglanterns.util.LanternPlayerCollisionControl;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.event.level.ChunkEvent;

public final class SwingingLanternsNeoForgeClient {
    /**
     * Both keys stay null unless config enabled them when key registration ran. The tick handler
     * checks for null before using them.
     */
    private static KeyMapping debugOverlayKey;
    private static KeyMapping performanceOverlayKey;

    private SwingingLanternsNeoForgeClient() {
    }

    public static void registerConfigScreen(ModContainer modContainer) {
        modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                (container, screen) -> new LanternConfigScreen(screen));
    }

    public static void init(IEventBus modBus, IEventBus gameBus) {
        modBus.addListener(SwingingLanternsNeoForgeClient::onRegisterRenderers);
        modBus.addListener(SwingingLanternsNeoForgeClient::onRegisterKeyMappings);
        modBus.addListener(SwingingLanternsNeoForgeClient::onRegisterGuiLayers);

        gameBus.addListener(SwingingLanternsNeoForgeClient::onClientChunkLoad);
        gameBus.addListener(SwingingLanternsNeoForgeClient::onClientTick);
        gameBus.addListener(SwingingLanternsNeoForgeClient::onClientLoggingIn);
        gameBus.addListener(SwingingLanternsNeoForgeClient::onClientLoggingOut);
    }

    public static void onPassThroughPayload() {
        LanternPlayerCollisionControl.setClientServerSupportsPassThrough(true);
    }

    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(
                SwingingLanternsNeoForge.lanternBlockEntityType(),
                SwingingLanternRenderer::new
        );
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Config is read only when this event fires, so changing the setting later does not add or
        // remove the key here.
        boolean enableDebugKey = SwingingLanterns.CONFIG != null && SwingingLanterns.CONFIG.debugOverlayKeybindEnabled;
        if (enableDebugKey) {
            debugOverlayKey = new KeyMapping(
                    "key.swinginglanterns.debug_overlay",
                    298,
                    KeyMapping.Category.MISC
            );
            event.register(debugOverlayKey);
        }

        boolean enablePerformanceKey = SwingingLanterns.CONFIG != null && SwingingLanterns.CONFIG.performanceOverlayKeybindEnabled;
        if (enablePerformanceKey) {
            performanceOverlayKey = new KeyMapping(
                    "key.swinginglanterns.performance_overlay",
                    299,
                    KeyMapping.Category.MISC
            );
            event.register(performanceOverlayKey);
        }
    }

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // A single layer is drawn above all others and renders both trackers, the debug tracker
        // first.
        event.registerAboveAll(
                Identifier.fromNamespaceAndPath("swinginglanterns", "debug_overlay"),
                (context, tickCounter) -> {
                    LanternDebugTracker.render(context);
                    LanternPerformanceTracker.render(context);
                }
        );
    }

    private static void onClientChunkLoad(ChunkEvent.Load event) {
        // This is the reverse of the server handler: only client-side levels are backfilled here.
        if (!(event.getLevel() instanceof Level level) || !level.isClientSide()) {
            return;
        }

        if (event.getChunk() instanceof LevelChunk levelChunk) {
            ClientLanternBlockEntityRefresher.backfillLanternBlockEntities(levelChunk);
        }
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();

        if (debugOverlayKey != null) {
            // Queued clicks are drained in a loop, so every press in a tick toggles. For example,
            // two presses in one tick toggle twice and leave the overlay as it was.
            while (debugOverlayKey.consumeClick()) {
                LanternDebugTracker.toggle();
            }
        }
        if (performanceOverlayKey != null) {
            while (performanceOverlayKey.consumeClick()) {
                LanternPerformanceTracker.toggle();
            }
        }

        // Key clicks are still handled with no level loaded. Only the chain cache is cleared, and
        // the cache update is skipped.
        if (client.level == null) {
            ClientLanternChainCache.clear();
            return;
        }

        // In singleplayer, config is re-read every tick, so changing the setting takes effect
        // without logging in again. On a remote server the flag is left to the login handler and
        // the payload.
        if (client.hasSingleplayerServer()) {
            boolean enabled = SwingingLanterns.CONFIG != null && SwingingLanterns.CONFIG.playerPassThroughLanternColliders;
            LanternPlayerCollisionControl.setClientServerSupportsPassThrough(enabled);
        }

        ClientLanternChainCache.update(client.level);
    }

    private static void onClientLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        Minecraft client = Minecraft.getInstance();
        // On a remote server this comes out false, so only the server's payload can set support to
        // true.
        boolean integratedServerEnabled = client.hasSingleplayerServer()
                && SwingingLanterns.CONFIG != null
                && SwingingLanterns.CONFIG.playerPassThroughLanternColliders;
        LanternPlayerCollisionControl.setClientServerSupportsPassThrough(integratedServerEnabled);
    }

    private static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing the flag on logout means the next server starts without pass-through support
        // until it confirms it.
        LanternPlayerCollisionControl.setClientServerSupportsPassThrough(false);
    }
}
