/*
 * Client-side wiring for the lanterns. It registers the config screen, renderer, optional debug
 * and performance keys, the overlay layer and the world debug drawing, and it handles client chunk
 * loads, ticks and login and logout. The static key fields are set during key registration and
 * read every tick. The pass-through flag in LanternPlayerCollisionControl is set here on login,
 * logout and each tick while an integrated server runs, and it is also set by the server payload.
 * Render-stage handling uses reflection so that it works whether NeoForge exposes an AfterLevel
 * event subclass or a stage value on RenderLevelStageEvent.
 */
package dev.ixdevan.swinginglanterns.neoforge.client;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.debug.LanternDebugTracker;
import dev.ixdevan.swinginglanterns.client.debug.LanternPerformanceTracker;
import dev.ixdevan.swinginglanterns.client.render.SwingingLanternRenderer;
import dev.ixdevan.swinginglanterns.client.screen.LanternConfigScreen;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternBlockEntityRefresher;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainCache;
import dev.ixdevan.swinginglanterns.client.util.MovingBlockDrawRouting;
import dev.ixdevan.swinginglanterns.neoforge.SwingingLanternsNeoForge;
import dev.ixdevan.swinginglanterns.neoforge.compat.KeyBindingCompat;
import dev.ixdevan.swinginglanterns.util.LanternPlayerCollisionControl;
import dev.ixdevan.swinginglanterns.util.LanternSuppressionAudit;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.event.level.ChunkEvent;
import org.lwjgl.glfw.GLFW;

public final class SwingingLanternsNeoForgeClient {
	/**
	 * Stays null unless the config enabled this key when key mappings were registered;
	 * onClientTick skips it while null.
	 */
	private static net.minecraft.client.KeyMapping debugOverlayKey;
	private static net.minecraft.client.KeyMapping performanceOverlayKey;

	private SwingingLanternsNeoForgeClient() {
	}

	public static void registerConfigScreen(ModContainer modContainer) {
		modContainer.registerExtensionPoint(
				IConfigScreenFactory.class,
				(IConfigScreenFactory) (container, screen) -> new LanternConfigScreen(screen));
	}

	public static void init(IEventBus modBus, IEventBus gameBus) {
		routeLanternsPastForgifiedRendererApi();
		modBus.addListener(SwingingLanternsNeoForgeClient::onRegisterRenderers);
		modBus.addListener(SwingingLanternsNeoForgeClient::onRegisterKeyMappings);
		modBus.addListener(SwingingLanternsNeoForgeClient::onRegisterGuiLayers);
		gameBus.addListener(SwingingLanternsNeoForgeClient::onClientChunkLoad);
		gameBus.addListener(SwingingLanternsNeoForgeClient::onClientTick);
		gameBus.addListener(SwingingLanternsNeoForgeClient::onClientLoggingIn);
		gameBus.addListener(SwingingLanternsNeoForgeClient::onClientLoggingOut);
		addRenderLevelStageListener(gameBus);
	}

	@SuppressWarnings("unchecked")
	private static void addRenderLevelStageListener(IEventBus gameBus) {
		Class<? extends RenderLevelStageEvent> eventClass = RenderLevelStageEvent.class;
		try {
			// Listens for the AfterLevel subclass when it exists, so the handler fires only after
			// the level is drawn, and otherwise listens for every RenderLevelStageEvent and
			// filters by stage in shouldRenderWorldDebug.
			Class<?> afterLevelClass = Class.forName("net.neoforged.neoforge.client.event.RenderLevelStageEvent$AfterLevel");
			if (RenderLevelStageEvent.class.isAssignableFrom(afterLevelClass)) {
				eventClass = (Class<? extends RenderLevelStageEvent>) afterLevelClass;
			}
		} catch (ClassNotFoundException ignored) {
			// Older NeoForge API jars expose lifecycle stages on RenderLevelStageEvent itself.
		}
		gameBus.addListener(eventClass, SwingingLanternsNeoForgeClient::onRenderLevelStage);
	}

	/// When Forgified Fabric API's renderer API is loaded, lanterns from other mods are submitted
	/// as full-size models instead of moving blocks.
	private static void routeLanternsPastForgifiedRendererApi() {
		if (ModList.get().isLoaded("fabric_renderer_api_v1")) {
			MovingBlockDrawRouting.markRedrawnByRendererApi();
			SwingingLanterns.LOGGER.info(
					"Forgified Fabric API renderer detected: lanterns from other mods are submitted as full-size models, not moving blocks");
		}
	}

	/**
	 * Called from the payload handler's queued work once the server has announced pass-through
	 * support.
	 */
	public static void onPassThroughPayload() {
		LanternPlayerCollisionControl.setClientServerSupportsPassThrough(true);
	}

	private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// The deferred block entity type must already be registered by the time this event fires,
		// because lanternBlockEntityType() reads it directly.
		event.registerBlockEntityRenderer(SwingingLanternsNeoForge.lanternBlockEntityType(),
				NeoForgeSwingingLanternRenderer::new);
	}

	private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
		// The config is read once here, so a key exists only if its option was on at registration
		// time; otherwise it is never registered.
		boolean enableDebugKey = SwingingLanterns.CONFIG != null && SwingingLanterns.CONFIG.debugOverlayKeybindEnabled;
		if (enableDebugKey) {
			debugOverlayKey = createKeyBinding("key.swinginglanterns.debug_overlay", GLFW.GLFW_KEY_F9);
			event.register(debugOverlayKey);
		}
		boolean enablePerformanceKey = SwingingLanterns.CONFIG != null
				&& SwingingLanterns.CONFIG.performanceOverlayKeybindEnabled;
		if (enablePerformanceKey) {
			performanceOverlayKey = createKeyBinding("key.swinginglanterns.performance_overlay", GLFW.GLFW_KEY_F10);
			event.register(performanceOverlayKey);
		}
	}

	private static net.minecraft.client.KeyMapping createKeyBinding(String translationKey, int keyCode) {
		return KeyBindingCompat.createMisc(translationKey, keyCode);
	}

	private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
		// A single layer above all others draws both overlays, and the trackers decide for
		// themselves whether anything shows.
		event.registerAboveAll(
				ResourceLocation.fromNamespaceAndPath("swinginglanterns", "debug_overlay"),
				(guiGraphics, deltaTracker) -> {
					LanternDebugTracker.render(guiGraphics);
					LanternPerformanceTracker.render(guiGraphics);
				});
	}

	private static void onClientChunkLoad(ChunkEvent.Load event) {
		// The client counterpart of the server chunk hook: it returns for non-Level or server-side
		// levels and backfills only client LevelChunks.
		if (!(event.getLevel() instanceof Level world) || !world.isClientSide()) {
			return;
		}
		if (event.getChunk() instanceof LevelChunk worldChunk) {
			ClientLanternBlockEntityRefresher.backfillLanternBlockEntities(worldChunk);
		}
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft client = Minecraft.getInstance();
		if (debugOverlayKey != null) {
			// Loops until consumeClick() returns false, so every press queued since the last tick
			// toggles the overlay once; two presses cancel each other out.
			while (debugOverlayKey.consumeClick()) {
				LanternDebugTracker.toggle();
			}
		}
		if (performanceOverlayKey != null) {
			while (performanceOverlayKey.consumeClick()) {
				LanternPerformanceTracker.toggle();
			}
		}
		// With no world loaded, the chain cache and renderer state are cleared and the tick stops,
		// so the audit and the cache update only run while a level exists.
		if (client.level == null) {
			ClientLanternChainCache.clear();
			SwingingLanternRenderer.clearClientState();
			return;
		}
		// On an integrated server the flag follows the local config on every tick; remote servers
		// are left to the payload.
		if (client.hasSingleplayerServer()) {
			boolean enable = SwingingLanterns.CONFIG != null
					&& SwingingLanterns.CONFIG.playerPassThroughLanternColliders;
			LanternPlayerCollisionControl.setClientServerSupportsPassThrough(enable);
		}
		LanternSuppressionAudit.tick();
		ClientLanternChainCache.update(client.level);
	}

	private static void onClientLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
		// Arms the suppression audit for the new session, which is then advanced by tick() in
		// onClientTick.
		LanternSuppressionAudit.arm();
		Minecraft client = Minecraft.getInstance();
		// Only an integrated server is enabled from local config here; a remote server starts at
		// false until its payload arrives.
		boolean integratedServerEnabled = client.hasSingleplayerServer()
				&& SwingingLanterns.CONFIG != null
				&& SwingingLanterns.CONFIG.playerPassThroughLanternColliders;
		LanternPlayerCollisionControl.setClientServerSupportsPassThrough(integratedServerEnabled);
	}

	private static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		// Reset so that the next server joined does not inherit pass-through support from this
		// one.
		LanternPlayerCollisionControl.setClientServerSupportsPassThrough(false);
	}

	private static void onRenderLevelStage(RenderLevelStageEvent event) {
		if (!shouldRenderWorldDebug(event)) {
			return;
		}

		MultiBufferSource.BufferSource consumers = Minecraft.getInstance().renderBuffers().bufferSource();
		SwingingLanternRenderer.renderWorldRaycastDebug(event.getPoseStack(), consumers);
	}

	private static boolean shouldRenderWorldDebug(RenderLevelStageEvent event) {
		try {
			// Reads the stage through getStage() when it exists. An enum stage matches by name,
			// and another stage type is compared with its static AFTER_TRANSLUCENT_BLOCKS field.
			// If that method or field is missing, the result falls back to true only when the
			// event class is named AfterLevel.
			Object stage = event.getClass().getMethod("getStage").invoke(event);
			if (stage instanceof Enum<?> enumStage) {
				return "AFTER_TRANSLUCENT_BLOCKS".equals(enumStage.name());
			}
			return stage != null && stage.equals(stage.getClass().getField("AFTER_TRANSLUCENT_BLOCKS").get(null));
		} catch (ReflectiveOperationException ignored) {
			return "AfterLevel".equals(event.getClass().getSimpleName());
		}
	}
}
