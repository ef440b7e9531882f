/*
 * Forge client wiring, entered at three points. The mod constructor calls registerConfigScreen and
 * then init, which subscribes the render, key, overlay, chunk, tick and login listeners. Client
 * setup calls registerAddonConfigScreens. The two key mappings are static state: they are set only
 * during key registration and polled on every tick. The pass-through support flag has four
 * writers. Login sets it from the integrated server's config, each tick in singleplayer refreshes
 * it, the server payload turns it on, and logout clears it.
 */
package dev.ixdevan.swinginglanterns.neoforge.client;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.debug.LanternDebugTracker;
import dev.ixdevan.swinginglanterns.client.debug.LanternPerformanceTracker;
import dev.ixdevan.swinginglanterns.client.render.SwingingLanternRenderer;
import dev.ixdevan.swinginglanterns.client.screen.LanternConfigScreen;
import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatformHooks;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternBlockEntityRefresher;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainCache;
import dev.ixdevan.swinginglanterns.neoforge.SwingingLanternsForge;
import dev.ixdevan.swinginglanterns.registry.AddonActions;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;
import dev.ixdevan.swinginglanterns.util.LanternPlayerCollisionControl;
import dev.ixdevan.swinginglanterns.util.LanternSuppressionAudit;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterPictureInPictureRendererEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

import org.lwjgl.glfw.GLFW;

/**
 * Forge-specific client init: config screens, block entity renderer, picture-in-picture
 * preview renderer, key mappings, the debug overlay layer and client event listeners.
 *
 * <p>Config screens are registered through the
 * {@code ConfigScreenHandler.ConfigScreenFactory} extension point. The screen itself
 * lives in common {@link LanternConfigScreen}.
 */
public final class SwingingLanternsForgeClient {

    /**
     * Stays null when its keybind was disabled in the config at key registration; onClientTick
     * skips null keys.
     */
    private static KeyMapping debugOverlayKey;
    private static KeyMapping performanceOverlayKey;

    private SwingingLanternsForgeClient() {}

    /**
     * Called from {@link SwingingLanternsForge}'s constructor on the client — records
     * the mod version and registers our config screen as a mod list extension point.
     */
    public static void registerConfigScreen(final ModContainer modContainer) {
        // Records the loader's version string for the shared UI before any screen is opened.
        UiPlatformHooks.setModVersion(
                modContainer.getModInfo().getVersion().toString());
        modContainer.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        (client, parent) -> new LanternConfigScreen(parent)));
    }

    /**
     * FMLClientSetupEvent — register one config factory per installed add-on so
     * its config button opens the add-on's settings screen.
     */
    public static void registerAddonConfigScreens() {
        // Add-on ids with no loaded mod container are skipped by ifPresent. Each factory captures
        // its own modId, so every add-on opens its own settings page.
        for (final String modId : AddonRegistry.addonIds()) {
            ModList.getModContainerById(modId).ifPresent(container ->
                    container.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                            () -> new ConfigScreenHandler.ConfigScreenFactory(
                                    (client, parent) -> LanternConfigScreen.addonSettings(parent, modId))));
        }
    }

    /**
     * Must run on the client before the subscribed events fire, which is why the mod constructor
     * calls it.
     */
    public static void init() {
        UiPlatformHooks.setLoaderName("forge");
        EntityRenderersEvent.RegisterRenderers.BUS.addListener(SwingingLanternsForgeClient::onRegisterRenderers);
        RegisterPictureInPictureRendererEvent.BUS.addListener(ForgeLanternPreviewRegistration::register);
        RegisterKeyMappingsEvent.BUS.addListener(SwingingLanternsForgeClient::onRegisterKeyMappings);
        AddGuiOverlayLayersEvent.BUS.addListener(SwingingLanternsForgeClient::onAddGuiOverlayLayers);
        // The common ChunkEvent.Load listener skips client levels and this one handles only client
        // levels, so each loaded chunk is backfilled by exactly one of them.
        ChunkEvent.Load.BUS.addListener(SwingingLanternsForgeClient::onClientChunkLoad);
        TickEvent.ClientTickEvent.Post.BUS.addListener(SwingingLanternsForgeClient::onClientTick);
        ClientPlayerNetworkEvent.LoggingIn.BUS.addListener(SwingingLanternsForgeClient::onClientLoggingIn);
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(SwingingLanternsForgeClient::onClientLoggingOut);
    }

    /**
     * Called from {@code SwingingLanternsForge}'s clientbound {@link net.minecraftforge.network.Channel}
     * when the server reports {@code playerPassThroughLanternColliders=true}. Invoked on the main
     * client thread (the channel handler wraps it in {@code context.enqueueWork}).
     */
    public static void onPassThroughPayload() {
        // Only ever sets the flag to true; onClientLoggingOut and onClientLoggingIn reset it for
        // the next connection.
        LanternPlayerCollisionControl.setClientServerSupportsPassThrough(true);
    }

    private static void onRegisterRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(SwingingLanternsForge.lanternBlockEntityType(), SwingingLanternRenderer::new);
    }

    private static void onRegisterKeyMappings(final RegisterKeyMappingsEvent event) {
        // A null config counts as disabled, so no F9 key is registered and debugOverlayKey stays
        // null.
        final var debugEnabled = SwingingLanterns.CONFIG != null && SwingingLanterns.CONFIG.debugOverlayKeybindEnabled;
        if (debugEnabled) {
            debugOverlayKey = new KeyMapping(
                    "key.swinginglanterns.debug_overlay",
                    GLFW.GLFW_KEY_F9,
                    KeyMapping.Category.MISC);
            event.register(debugOverlayKey);
        }

        final var performanceEnabled = SwingingLanterns.CONFIG != null && SwingingLanterns.CONFIG.performanceOverlayKeybindEnabled;
        if (performanceEnabled) {
            performanceOverlayKey = new KeyMapping(
                    "key.swinginglanterns.performance_overlay",
                    GLFW.GLFW_KEY_F10,
                    KeyMapping.Category.MISC);
            event.register(performanceOverlayKey);
        }
    }

    private static void onAddGuiOverlayLayers(final AddGuiOverlayLayersEvent event) {
        // A single layer draws both the debug and performance trackers.
        event.getLayeredDraw().add(Identifier.fromNamespaceAndPath("swinginglanterns", "debug_overlay"), (graphics, deltaTracker) -> {
            LanternDebugTracker.render(graphics);
            LanternPerformanceTracker.render(graphics);
        });
    }

    private static void onClientChunkLoad(final ChunkEvent.Load event) {
        if (event.getLevel() instanceof Level level && level.isClientSide()) {
            if (event.getChunk() instanceof LevelChunk levelChunk) {
                ClientLanternBlockEntityRefresher.backfillLanternBlockEntities(levelChunk);
            }
        }
    }

    private static void onClientTick(final TickEvent.ClientTickEvent.Post event) {
        final var mc = Minecraft.getInstance();

        if (debugOverlayKey != null) {
            // The loop drains every click queued since the last tick, so two quick presses toggle
            // twice and end where they started.
            while (debugOverlayKey.consumeClick()) {
                LanternDebugTracker.toggle();
            }
        }

        if (performanceOverlayKey != null) {
            while (performanceOverlayKey.consumeClick()) {
                LanternPerformanceTracker.toggle();
            }
        }

        // With no level loaded, the chain cache and renderer state are cleared and the rest of the
        // tick is skipped, so nothing carries over into the next world.
        if (mc.level == null) {
            ClientLanternChainCache.clear();
            SwingingLanternRenderer.clearClientState();
            return;
        }

        // Re-reading the config every tick lets a config change take effect in singleplayer
        // without rejoining.
        if (mc.hasSingleplayerServer()) {
            // The integrated server uses this same config, so adopt its value each tick.
            final boolean enabled = SwingingLanterns.CONFIG != null && SwingingLanterns.CONFIG.playerPassThroughLanternColliders;
            LanternPlayerCollisionControl.setClientServerSupportsPassThrough(enabled);
        }

        LanternSuppressionAudit.tick();
        ClientLanternChainCache.update(mc.level);
    }

    private static void onClientLoggingIn(final ClientPlayerNetworkEvent.LoggingIn event) {
        // Arms the audit at the start of each connection; onClientTick then ticks it while a level
        // is loaded.
        LanternSuppressionAudit.arm();
        // Only an integrated server can enable pass-through here; remote servers
        // enable it later through the clientbound payload.
        final boolean allowed = Minecraft.getInstance().hasSingleplayerServer() && SwingingLanterns.CONFIG != null
                && SwingingLanterns.CONFIG.playerPassThroughLanternColliders;
        // On a remote server this is false until the clientbound payload reaches
        // onPassThroughPayload.
        LanternPlayerCollisionControl.setClientServerSupportsPassThrough(allowed);
    }

    private static void onClientLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the flag so a later server starts without pass-through until it enables it again.
        LanternPlayerCollisionControl.setClientServerSupportsPassThrough(false);
        // Drop any add-on offer the server pushed.
        AddonActions.clearServerOffer();
    }
}
