/*
 * Registers the lantern block entity type, starts the shared mod code and connects server-side
 * game events, and on the client hands off to the client wiring class. The constructor runs in a
 * fixed order: it resolves the distribution, attaches the deferred register to the mod bus,
 * initialises the shared code, adds the payload registration listener and then the game-bus
 * listeners. When a chunk loads in a non-client level, lantern block entities are backfilled into
 * it. When a server player logs in with pass-through colliders enabled in config, an empty payload
 * is sent, and the client handler queues a flag update on its main thread.
 */
package dev.ixdevan.swinginglanterns.neoforge;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.neoforge.client.SwingingLanternsNeoForgeClient;
import dev.ixdevan.swinginglanterns.network.PlayerPassThroughEnabledPayload;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;
import dev.ixdevan.swinginglanterns.util.LanternBlockEntityRefresher;

import java.util.Arrays;
import java.util.LinkedHashSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@Mod("swinginglanterns")
public final class SwingingLanternsNeoForge {
    private static final net.neoforged.neoforge.registries.DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            net.neoforged.neoforge.registries.DeferredRegister.create(net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE, "swinginglanterns");

    /**
     * The supplier runs only when the block entity registry fires. It builds the type from the
     * lantern block array; the LinkedHashSet drops duplicate blocks but keeps their order. It also
     * publishes the type to SwingingLanternBlockEntityTypes so code outside this class can reach
     * it.
     */
    private static final net.neoforged.neoforge.registries.DeferredHolder<BlockEntityType<?>, BlockEntityType<SwingingLanternBlockEntity>> LANTERN =
            BLOCK_ENTITY_TYPES.register("lantern", () -> {
                BlockEntityType<SwingingLanternBlockEntity> type = new BlockEntityType<>(
                        SwingingLanternBlockEntity::new,
                        new LinkedHashSet<>(Arrays.asList(SwingingLanternBlockEntityTypes.lanternBlocks()))
                );
                SwingingLanternBlockEntityTypes.setLantern(type);
                return type;
            });

    public SwingingLanternsNeoForge(IEventBus modBus, ModContainer modContainer) {
        final var dist = currentDist();
        // Neither flag is true on any distribution other than these two.
        final boolean client = dist == net.neoforged.api.distmarker.Dist.CLIENT;
        final boolean dedicatedServer = dist == net.neoforged.api.distmarker.Dist.DEDICATED_SERVER;

        // Attaching the register here is what makes the supplier above run;
        // lanternBlockEntityType() depends on it.
        BLOCK_ENTITY_TYPES.register(modBus);
        SwingingLanterns.init(client, dedicatedServer);

        modBus.addListener(SwingingLanternsNeoForge::registerPayloads);

        IEventBus gameBus = NeoForge.EVENT_BUS;
        gameBus.addListener(SwingingLanternsNeoForge::onChunkLoad);
        gameBus.addListener(SwingingLanternsNeoForge::onPlayerJoin);

        // Client-only classes are touched only inside this branch, so a dedicated server never
        // loads them.
        if (client) {
            SwingingLanternsNeoForgeClient.registerConfigScreen(modContainer);
            SwingingLanternsNeoForgeClient.init(modBus, gameBus);
        }
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        net.neoforged.neoforge.network.registration.PayloadRegistrar registrar = event.registrar("swinginglanterns");
        // Only a server-to-client direction is registered, so this payload is never handled on the
        // server side.
        registrar.playToClient(
                PlayerPassThroughEnabledPayload.ID,
                PlayerPassThroughEnabledPayload.CODEC,
                SwingingLanternsNeoForge::handlePlayerPassThroughOnClient
        );
    }

    /**
     * Valid only after block entity registration has run; before that the holder has no value.
     */
    public static BlockEntityType<SwingingLanternBlockEntity> lanternBlockEntityType() {
        return LANTERN.get();
    }

    /**
     * The payload's contents are ignored, since receiving it is the whole signal. The flag update
     * is queued onto the main thread instead of running on the network thread.
     */
    private static void handlePlayerPassThroughOnClient(PlayerPassThroughEnabledPayload payload, IPayloadContext context) {
        context.enqueueWork(SwingingLanternsNeoForgeClient::onPassThroughPayload);
    }

    @SubscribeEvent
    private static void onChunkLoad(ChunkEvent.Load event) {
        // Client levels are skipped because the client class does its own backfill. A level that
        // is not a Level instance still falls through.
        if (event.getLevel() instanceof Level level && level.isClientSide()) {
            return;
        }
        // Only full LevelChunk instances are backfilled; other chunk kinds are ignored.
        if (event.getChunk() instanceof LevelChunk levelChunk) {
            LanternBlockEntityRefresher.backfillLanternBlockEntities(levelChunk);
        }
    }

    @SubscribeEvent
    private static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LanternConfig cfg = SwingingLanterns.CONFIG;
            // A null CONFIG means no packet is sent, so the client keeps whatever pass-through
            // state it already had.
            if (cfg != null && cfg.playerPassThroughLanternColliders) {
                PacketDistributor.sendToPlayer(player, PlayerPassThroughEnabledPayload.INSTANCE);
            }
        }
    }

    // Resolves the distribution through either the getDist() method or the dist field, whichever exists.
    private static net.neoforged.api.distmarker.Dist currentDist() {
        try {
            return (net.neoforged.api.distmarker.Dist) FMLEnvironment.class.getMethod("getDist").invoke(null);
        } catch (ReflectiveOperationException ignored) {
            try {
                return (net.neoforged.api.distmarker.Dist) FMLEnvironment.class.getField("dist").get(null);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Unable to resolve NeoForge distribution", exception);
            }
        }
    }
}
