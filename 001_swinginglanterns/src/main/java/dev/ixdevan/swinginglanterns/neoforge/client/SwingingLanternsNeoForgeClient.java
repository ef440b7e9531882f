package dev.ixdevan.swinginglanterns.neoforge.client;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraChandelierDraw;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraChandelierVersion;
import dev.ixdevan.swinginglanterns.client.compat.aurora.ReflectiveChandelierGeometry;
import dev.ixdevan.swinginglanterns.client.debug.LanternDebugTracker;
import dev.ixdevan.swinginglanterns.client.debug.LanternPerformanceTracker;
import dev.ixdevan.swinginglanterns.client.render.AssemblyRenderBounds;
import dev.ixdevan.swinginglanterns.client.render.SwingingLanternRenderer;
import dev.ixdevan.swinginglanterns.client.screen.LanternConfigScreen;
import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatformHooks;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternBlockEntityRefresher;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainCache;
import dev.ixdevan.swinginglanterns.client.util.MovingBlockDrawRouting;
import dev.ixdevan.swinginglanterns.neoforge.SwingingLanternsNeoForge;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;
import dev.ixdevan.swinginglanterns.util.LanternPassThroughExemptions;
import dev.ixdevan.swinginglanterns.util.LanternPlayerCollisionControl;
import dev.ixdevan.swinginglanterns.util.LanternSuppressionAudit;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * NeoForge-only client glue: config-screen wiring, renderer registration, and chunk/tick
 * observers.
 */
public final class SwingingLanternsNeoForgeClient {

    /** Bound only when {@code debugOverlayKeybindEnabled}; null otherwise. */
    private static KeyMapping debugOverlayKey;

    /** Bound only when {@code performanceOverlayKeybindEnabled}; null otherwise. */
    private static KeyMapping performanceOverlayKey;

    private SwingingLanternsNeoForgeClient() {}

    /**
     * Registers the config screen as this mod's "Config" button in the NeoForge mods list,
     * and passes its version to the UI platform hooks.
     */
    public static void registerConfigScreen(ModContainer modContainer) {
        // The version reaches the UI hooks before the screen factory exists, so any screen built
        // later can show it.
        UiPlatformHooks.setModVersion(modContainer.getModInfo().getVersion().toString());
        modContainer.registerExtensionPoint(
                IConfigScreenFactory.class,
                (container, parent) -> new LanternConfigScreen(parent));
    }

    /**
     * Registers each loaded addon's "Config" button in the NeoForge mods list, opened directly
     * on the addon's settings page.
     */
    public static void registerAddonConfigScreens() {
        // Addon ids with no loaded mod container are skipped without error.
        for (String modId : AddonRegistry.addonIds()) {
            ModList.get().getModContainerById(modId).ifPresent(container ->
                    container.registerExtensionPoint(
                            IConfigScreenFactory.class,
                            (mod, parent) -> LanternConfigScreen.addonSettings(parent, modId)));
        }
    }

    /** Registers client-only NeoForge event listeners and renderers. */
    public static void init(IEventBus modBus, IEventBus gameBus) {
        UiPlatformHooks.setLoaderName("neoforge");
        // Both hooks are set before any listener is added, so they are in place before renderers
        // are registered.
        routeLanternsPastForgifiedRendererApi();
        askRenderersForTheirBox();
        modBus.addListener(SwingingLanternsNeoForgeClient::onRegisterRenderers);
        modBus.addListener(NeoForgeLanternPreviewRegistration::register);
        modBus.addListener(SwingingLanternsNeoForgeClient::onRegisterKeyMappings);
        modBus.addListener(SwingingLanternsNeoForgeClient::onRegisterGuiLayers);
        gameBus.addListener(SwingingLanternsNeoForgeClient::onClientChunkLoad);
        gameBus.addListener(SwingingLanternsNeoForgeClient::onClientTick);
        gameBus.addListener(SwingingLanternsNeoForgeClient::onClientLoggingIn);
        gameBus.addListener(SwingingLanternsNeoForgeClient::onClientLoggingOut);
    }

    /** Asks a block entity renderer for its render box, falling back to the block's own box. */
    private static void askRenderersForTheirBox() {
        // Unchecked cast: any BlockEntityRenderer is asked for its box. Any other renderer gets
        // only the single block box at the entity's position.
        AssemblyRenderBounds.setRendererBox((renderer, entity) ->
                renderer instanceof BlockEntityRenderer<?, ?> wrapped
                        ? ((BlockEntityRenderer<BlockEntity, ?>) wrapped).getRenderBoundingBox(entity)
                        : new AABB(entity.getBlockPos()));
    }

    /**
     * When the Forgified Fabric API renderer is loaded, lanterns from other mods are marked
     * as redrawn by the renderer API, so they are submitted as full-size models.
     */
    private static void routeLanternsPastForgifiedRendererApi() {
        // This is the mod id of the Forgified Fabric API renderer module. Without it, routing
        // stays at its default.
        if (ModList.get().isLoaded("fabric_renderer_api_v1")) {
            MovingBlockDrawRouting.markRedrawnByRendererApi();
            SwingingLanterns.LOGGER.info("Forgified Fabric API renderer detected: lanterns from other mods are submitted as full-size models, not moving blocks");
        }
    }

    /** Payload handler: this server supports passing through lantern colliders. */
    public static void onPassThroughPayload() {
        // This only ever turns the flag on. Logout or a new login resets it.
        LanternPlayerCollisionControl.setClientServerSupportsPassThrough(true);
    }

    /** Payload handler: this server lets players pass through ceiling chandeliers. */
    public static void onPassThroughChandeliersPayload() {
        LanternPassThroughExemptions.setClientServerPassesCeilingChandeliers(true);
    }

    /** Registers the lantern block entity renderer, taking over Aurora's Chandeliers if enabled. */
    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        takeOverAuroraChandeliers();
        event.registerBlockEntityRenderer(
                SwingingLanternsNeoForge.lanternBlockEntityType(),
                NeoForgeSwingingLanternRenderer::new);
    }

    /**
     * Draws Aurora's chandeliers through this mod only when the takeover is enabled and
     * Aurora is loaded; otherwise Aurora keeps its own chandeliers.
     */
    private static void takeOverAuroraChandeliers() {
        // Both conditions are required. If either fails, Aurora keeps drawing its own chandeliers
        // and nothing is registered.
        if (!AuroraChandelierVersion.neoForgeEnabled() || !ModList.get().isLoaded("auroraslanterns")) {
            return;
        }
        AuroraChandelierDraw.register(ReflectiveChandelierGeometry.tryCreate(), "reflection over Aurora's chandelier model");
    }

    /** Registers the lantern debug and performance overlay keybinds. */
    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // A null CONFIG counts as disabled. The key then stays null, and onClientTick skips it.
        boolean enableDebugKey = SwingingLanterns.CONFIG != null && SwingingLanterns.CONFIG.debugOverlayKeybindEnabled;
        if (enableDebugKey) {
            // The number is only the default key. Players can rebind it in the controls menu.
            debugOverlayKey = new KeyMapping(
                    "key.swinginglanterns.debug_overlay", 66, KeyMapping.Category.MISC);
            event.register(debugOverlayKey);
        }
        boolean enablePerformanceKey = SwingingLanterns.CONFIG != null && SwingingLanterns.CONFIG.performanceOverlayKeybindEnabled;
        if (enablePerformanceKey) {
            performanceOverlayKey = new KeyMapping(
                    "key.swinginglanterns.performance_overlay", 67, KeyMapping.Category.MISC);
            event.register(performanceOverlayKey);
        }
    }

    /** Registers the above-all HUD layer that renders enabled diagnostic overlays. */
    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
                Identifier.fromNamespaceAndPath("swinginglanterns", "debug_overlay"),
                (graphics, deltaTracker) -> {
                    LanternDebugTracker.render(graphics);
                    LanternPerformanceTracker.render(graphics);
                });
    }

    /** Backfills lantern block entities in client chunks as they load. */
    private static void onClientChunkLoad(ChunkEvent.Load event) {
        // Server-side chunk loads fire the same event. Only client levels are backfilled, and only
        // full LevelChunks.
        if (!(event.getLevel() instanceof Level level) || !level.isClientSide()) return;
        if (event.getChunk() instanceof LevelChunk levelChunk) {
            ClientLanternBlockEntityRefresher.backfillLanternBlockEntities(levelChunk);
        }
    }

    /** Updates client-only overlay, suppression, and chain-cache state once per tick. */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        if (debugOverlayKey != null) {
            // Every queued click is drained, so two presses within one tick toggle twice.
            while (debugOverlayKey.consumeClick()) {
                LanternDebugTracker.toggle();
            }
        }
        if (performanceOverlayKey != null) {
            while (performanceOverlayKey.consumeClick()) {
                LanternPerformanceTracker.toggle();
            }
        }
        // With no level, such as on menus or between worlds, caches are wiped every tick so
        // nothing from the last world survives. The early return skips work that needs a level.
        if (client.level == null) {
            ClientLanternChainCache.clear();
            SwingingLanternRenderer.clearClientState();
            return;
        }
        // Integrated server lives in this process - keep its pass-through state current in
        // real time (settings toggled mid-session take effect immediately).
        if (client.hasSingleplayerServer()) {
            // A null CONFIG counts as off. One setting drives both pass-through flags.
            boolean enabled = SwingingLanterns.CONFIG != null
                    && SwingingLanterns.CONFIG.playerPassThroughLanternColliders;
            LanternPlayerCollisionControl.setClientServerSupportsPassThrough(enabled);
            LanternPassThroughExemptions.setClientServerPassesCeilingChandeliers(enabled);
        }
        LanternSuppressionAudit.tick();
        ClientLanternChainCache.update(client.level);
    }

    /** Arms suppression auditing and seeds pass-through capability for singleplayer servers. */
    private static void onClientLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Auditing is armed on each login, while the per-tick audit runs only once a level exists.
        LanternSuppressionAudit.arm();
        // Singleplayer's integrated server lives in this client's process: pass through only
        // when the user enabled it.
        Minecraft client = Minecraft.getInstance();
        // On a remote server both flags start false. Only that server's pass-through payloads can
        // turn them on.
        boolean integratedServerEnabled = client.hasSingleplayerServer()
                && SwingingLanterns.CONFIG != null
                && SwingingLanterns.CONFIG.playerPassThroughLanternColliders;
        LanternPlayerCollisionControl.setClientServerSupportsPassThrough(integratedServerEnabled);
        LanternPassThroughExemptions.setClientServerPassesCeilingChandeliers(integratedServerEnabled);
    }

    /** Clears per-connection capability state when leaving a client world. */
    private static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both flags are reset so the next server starts without capabilities the previous one
        // announced.
        LanternPlayerCollisionControl.setClientServerSupportsPassThrough(false);
        LanternPassThroughExemptions.setClientServerPassesCeilingChandeliers(false);
    }
}
