/*
 * Registers the swinging lantern block entity type, starts the shared mod code and wires up the
 * event listeners that NeoForge calls. The constructor attaches the deferred register and
 * listeners for payload registration and common setup to the mod bus, and listeners for chunk
 * loads and player logins to the game bus. On the client it also sets up config screens and
 * client-side hooks. Addon setup is deferred to the setup events, and pass-through payloads are
 * sent to joining players only when the config enables the feature and the client has the channel.
 */
package dev.ixdevan.swinginglanterns.neoforge;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.neoforge.addon.NeoForgeAddonActions;
import dev.ixdevan.swinginglanterns.neoforge.client.NeoForgeAddonActionsClient;
import dev.ixdevan.swinginglanterns.neoforge.client.SwingingLanternsNeoForgeClient;
import dev.ixdevan.swinginglanterns.network.PlayerPassThroughChandeliersPayload;
import dev.ixdevan.swinginglanterns.network.PlayerPassThroughEnabledPayload;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;
import dev.ixdevan.swinginglanterns.util.LanternBlockEntityRefresher;

import java.util.Arrays;
import java.util.LinkedHashSet;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("swinginglanterns")
public final class SwingingLanternsNeoForge {
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "swinginglanterns");

    /**
     * The supplier runs only when the block entity type registry fires, not when the class loads.
     * It passes the built type to SwingingLanternBlockEntityTypes.setLantern so that shared code
     * holds the same instance returned by LANTERN. The LinkedHashSet drops duplicate blocks from
     * lanternBlocks() and keeps their order.
     */
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SwingingLanternBlockEntity>> LANTERN =
            BLOCK_ENTITY_TYPES.register("lantern", () -> {
                BlockEntityType<SwingingLanternBlockEntity> type = new BlockEntityType<>(
                        SwingingLanternBlockEntity::new,
                        new LinkedHashSet<>(Arrays.asList(SwingingLanternBlockEntityTypes.lanternBlocks())));
                SwingingLanternBlockEntityTypes.setLantern(type);
                return type;
            });

    public SwingingLanternsNeoForge(IEventBus modBus, ModContainer modContainer) {
        Dist dist = currentDist();
        boolean isClient = dist == Dist.CLIENT;
        boolean isDedicatedServer = dist == Dist.DEDICATED_SERVER;
        // The deferred register has to be attached to the mod bus during construction, or the
        // supplier above never runs and LANTERN is never bound.
        BLOCK_ENTITY_TYPES.register(modBus);
        SwingingLanterns.init(isClient, isDedicatedServer);
        modBus.addListener(SwingingLanternsNeoForge::registerPayloads);
        modBus.addListener(SwingingLanternsNeoForge::onCommonSetup);
        var gameBus = NeoForge.EVENT_BUS;
        gameBus.addListener(SwingingLanternsNeoForge::onChunkLoad);
        gameBus.addListener(SwingingLanternsNeoForge::onPlayerJoin);
        // The client-only classes are referenced only inside this branch, so a dedicated server
        // never calls them.
        if (isClient) {
            modBus.addListener(SwingingLanternsNeoForge::onClientSetup);
            SwingingLanternsNeoForgeClient.registerConfigScreen(modContainer);
            SwingingLanternsNeoForgeClient.init(modBus, gameBus);
            NeoForgeAddonActionsClient.init(gameBus);
        }
    }

    private static void onCommonSetup(FMLCommonSetupEvent e) {
        // enqueueWork defers the addon hooks to the main thread instead of the parallel setup
        // phase; client setup below does the same.
        e.enqueueWork(AddonRegistry::runCommon);
    }

    private static void onClientSetup(FMLClientSetupEvent e) {
        e.enqueueWork(() -> {
            AddonRegistry.runClient();
            SwingingLanternsNeoForgeClient.registerAddonConfigScreens();
        });
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // optional() lets clients without these channels still connect, which is why onPlayerJoin
        // checks hasChannel before sending anything.
        PayloadRegistrar registrar = event.registrar("swinginglanterns").optional();
        NeoForgeAddonActions.registerPayloads(registrar);
        registrar.playToClient(PlayerPassThroughEnabledPayload.ID,
                PlayerPassThroughEnabledPayload.CODEC,
                SwingingLanternsNeoForge::handlePlayerPassThroughOnClient);
        registrar.playToClient(PlayerPassThroughChandeliersPayload.ID,
                PlayerPassThroughChandeliersPayload.CODEC,
                SwingingLanternsNeoForge::handlePlayerPassThroughChandeliersOnClient);
    }

    /**
     * This is valid only after the block entity type registry has fired and bound LANTERN.
     */
    public static BlockEntityType<SwingingLanternBlockEntity> lanternBlockEntityType() {
        return LANTERN.get();
    }

    /**
     * The payload carries no data that is read here; its arrival alone triggers the client
     * callback, which runs on the client main thread.
     */
    private static void handlePlayerPassThroughOnClient(PlayerPassThroughEnabledPayload payload, IPayloadContext context) {
        context.enqueueWork(SwingingLanternsNeoForgeClient::onPassThroughPayload);
    }

    private static void handlePlayerPassThroughChandeliersOnClient(PlayerPassThroughChandeliersPayload payload, IPayloadContext context) {
        context.enqueueWork(SwingingLanternsNeoForgeClient::onPassThroughChandeliersPayload);
    }

    @SubscribeEvent
    private static void onChunkLoad(ChunkEvent.Load event) {
        // Backfilling happens only on the logical server. A level that is not a Level instance
        // falls through and is still processed.
        if (event.getLevel() instanceof Level level && level.isClientSide()) {
            return;
        }
        // Chunks that are not full LevelChunks, such as chunks still generating, are skipped.
        if (event.getChunk() instanceof LevelChunk chunk) {
            LanternBlockEntityRefresher.backfillLanternBlockEntities(chunk);
        }
    }

    @SubscribeEvent
    private static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Addon join handling runs before the config check, so it happens even when pass-through
        // is disabled.
        NeoForgeAddonActions.onPlayerJoin(player);
        LanternConfig cfg = SwingingLanterns.CONFIG;
        if (cfg == null || !cfg.playerPassThroughLanternColliders) {
            return;
        }
        // The chandelier payload is sent only after the enabled payload, and only if the client
        // also has its separate channel.
        if (!player.connection.hasChannel(PlayerPassThroughEnabledPayload.ID)) {
            return;
        }
        PacketDistributor.sendToPlayer(player, PlayerPassThroughEnabledPayload.INSTANCE);
        if (player.connection.hasChannel(PlayerPassThroughChandeliersPayload.ID)) {
            PacketDistributor.sendToPlayer(player, PlayerPassThroughChandeliersPayload.INSTANCE);
        }
    }

    /**
     * Asks FMLEnvironment for the side through a getDist method first and falls back to a static
     * dist field, using whichever is present at runtime. It fails fast if neither can be read.
     */
    private static Dist currentDist() {
        try {
            return (Dist) FMLEnvironment.class.getMethod("getDist").invoke(null);
        } catch (ReflectiveOperationException ignored) {
            try {
                return ((Dist) FMLEnvironment.class.getField("dist").get(null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to resolve NeoForge distribution", e);
            }
        }
    }
}
