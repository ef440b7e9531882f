package dev.ixdevan.swinginglanterns.fabric.client;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.debug.LanternDebugTracker;
import dev.ixdevan.swinginglanterns.client.render.SwingingLanternRenderState;
import dev.ixdevan.swinginglanterns.client.render.SwingingLanternRenderer;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternBlockEntityRefresher;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainCache;
import dev.ixdevan.swinginglanterns.client.util.MovingBlockDrawRouting;
import dev.ixdevan.swinginglanterns.fabric.addon.FabricAddonActions;
import dev.ixdevan.swinginglanterns.fabric.addon.FabricAddonDiscovery;
import dev.ixdevan.swinginglanterns.fabric.compat.AuroraChandelierCompat;
import dev.ixdevan.swinginglanterns.fabric.compat.LanternPreviewRendererRegistration;
import dev.ixdevan.swinginglanterns.network.PlayerPassThroughChandeliersPayload;
import dev.ixdevan.swinginglanterns.network.PlayerPassThroughEnabledPayload;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;
import dev.ixdevan.swinginglanterns.util.LanternPassThroughExemptions;
import dev.ixdevan.swinginglanterns.util.LanternPlayerCollisionControl;
import dev.ixdevan.swinginglanterns.util.LanternSuppressionAudit;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Client entrypoint: registers our BE renderer. Also binds a HUD element for the debug overlay
 * (see {@link dev.ixdevan.swinginglanterns.client.debug.LanternDebugTracker}).
 */
public final class SwingingLanternsFabricClient implements ClientModInitializer {

    /** Identifier for our debug HUD overlay element. */
    private static final Identifier HUD_OVERLAY_ID =
        Identifier.fromNamespaceAndPath("swinginglanterns", "debug_overlay");

    /** GLFW key code for F9. */
    private static final int KEY_F9 = 298 /* GLFW_KEY_F9 */;
    private static KeyMapping debugOverlayKey;

    @Override
    public void onInitializeClient() {
        // Must be set before the first frame draws.
        MovingBlockDrawRouting.markRedrawnByRendererApi();

        // Aurora's Lanterns chandeliers through Fabric API's renderer. A no-op when the flag is off or the mod
        // is absent. See AuroraChandelierCompat.
        AuroraChandelierCompat.register();
        LanternPreviewRendererRegistration.register();
        FabricAddonActions.registerClient();
        FabricAddonDiscovery.discoverClient();

        // Declaring the provider over BlockEntity lets SwingingLanternRenderer::new be passed to
        // the registry with the LANTERN type.
        BlockEntityRendererProvider<BlockEntity, SwingingLanternRenderState> widened =
            SwingingLanternRenderer::new;
        BlockEntityRendererRegistry.register(SwingingLanternBlockEntityTypes.LANTERN, widened);

        // Backfill lantern block entities in every chunk the client loads.
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> {
            if (chunk instanceof LevelChunk levelChunk) {
                ClientLanternBlockEntityRefresher.backfillLanternBlockEntities(levelChunk);
            }
        });

        // ── Debug overlay wiring ──
        // No key binding is registered; the tick handler skips the key while it is null.
        debugOverlayKey = null;

        // ── Client tick — keybind listener, level null-guard, chain cache refresh ──
        // Polls the debug key (only when the config allows it), clears client state when no level is loaded,
        // and otherwise refreshes the chain cache.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Every check is needed: the key is only ever set to null here, and CONFIG can be null
            // before it loads.
            if (debugOverlayKey != null
                && dev.ixdevan.swinginglanterns.SwingingLanterns.CONFIG != null
                && dev.ixdevan.swinginglanterns.SwingingLanterns.CONFIG.debugOverlayKeybindEnabled) {
                // Drains every click queued since the last tick. Two presses within one tick
                // toggle twice and cancel each other out.
                while (debugOverlayKey.consumeClick()) {
                    LanternDebugTracker.toggle();
                }
            }
            // Runs every tick while no level is loaded, such as on the title screen. The client
            // caches are emptied and the audit tick and cache update are skipped.
            if (client.level == null) {
                ClientLanternChainCache.clear();
                SwingingLanternRenderer.clearClientState();
                return;
            }
            // Integrated server shares the JVM, so reading the config directly stands in for the JOIN
            // S2C payload sent by dedicated servers.
            if (client.hasSingleplayerServer()) {
                // This is re-read every tick, so a config change during a singleplayer session
                // takes effect on the next tick. It also overwrites whatever the JOIN handler set.
                boolean enabled = dev.ixdevan.swinginglanterns.SwingingLanterns.CONFIG != null
                    && dev.ixdevan.swinginglanterns.SwingingLanterns.CONFIG.playerPassThroughLanternColliders;
                LanternPlayerCollisionControl.setClientServerSupportsPassThrough(enabled);
                LanternPassThroughExemptions.setClientServerPassesCeilingChandeliers(enabled);
            }
            LanternSuppressionAudit.tick();
            ClientLanternChainCache.update(client.level);
        });

        // ── Client S2C — handlers receiving pass-through opt-in from server ──
        ClientPlayNetworking.registerGlobalReceiver(
            PlayerPassThroughEnabledPayload.ID,
            (payload, ctx) -> {
                // Receivers only ever turn the flags on. Turning them off happens in the JOIN and
                // DISCONNECT handlers.
                LanternPlayerCollisionControl.setClientServerSupportsPassThrough(true);
            }
        );
        ClientPlayNetworking.registerGlobalReceiver(
            PlayerPassThroughChandeliersPayload.ID,
            (payload, ctx) -> {
                LanternPassThroughExemptions.setClientServerPassesCeilingChandeliers(true);
            }
        );

        // Light-update suppressor audit backend for Fabric's Indigo renderer.
        LanternSuppressionAudit.registerBackend(
            "Fabric Indigo",
            List.of("net.fabricmc.fabric.impl.client.indigo.renderer.render.AltModelBlockRendererImpl"),
            List.of("AltModelBlockRendererImplMixin"),
            false
        );
        // When connecting to a remote server this writes false to both flags. From then on, only
        // the two payloads can turn them back on.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Re-armed on every join, so the audit runs again for each session.
            LanternSuppressionAudit.arm();
            // Integrated server shares the JVM; derive the flag locally. For dedicated servers, the S2C
            // payload above flips this true.
            boolean integratedServerEnabled = client.hasSingleplayerServer()
                && dev.ixdevan.swinginglanterns.SwingingLanterns.CONFIG != null
                && dev.ixdevan.swinginglanterns.SwingingLanterns.CONFIG.playerPassThroughLanternColliders;
            LanternPlayerCollisionControl.setClientServerSupportsPassThrough(integratedServerEnabled);
            LanternPassThroughExemptions.setClientServerPassesCeilingChandeliers(integratedServerEnabled);
        });
        // Reset the flags on DISCONNECT so a later join to a server without the mod does not keep
        // pass-through on.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            LanternPlayerCollisionControl.setClientServerSupportsPassThrough(false);
            LanternPassThroughExemptions.setClientServerPassesCeilingChandeliers(false);
        });

        // ── HUD layer — debug overlay ──
        HudElementRegistry.addLast(HUD_OVERLAY_ID, (graphics, tickCounter) -> {
            LanternDebugTracker.render(graphics);
        });

        // ── Debug world raycast rendering ──
        LevelRenderEvents.BEFORE_GIZMOS
            .register(ctx -> SwingingLanternRenderer.renderWorldRaycastDebug());

    }
}
