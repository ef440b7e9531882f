/*
 * Forge entry point that wires the shared mod code into the loader. The constructor registers the
 * deferred lantern block entity type and initializes shared state with the side flags. It forces
 * the add-on channel to be built and subscribes the setup, chunk-load and login listeners, plus
 * the client setup, config screen, add-on sender and client listeners on the client. The static
 * clientbound CHANNEL carries the pass-through notice from onPlayerJoin on the server to
 * handlePlayerPassThroughOnClient, which hands it to SwingingLanternsForgeClient.
 */
package dev.ixdevan.swinginglanterns.neoforge;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.neoforge.addon.ForgeAddonActions;
import dev.ixdevan.swinginglanterns.neoforge.client.SwingingLanternsForgeClient;
import dev.ixdevan.swinginglanterns.network.PlayerPassThroughEnabledPayload;
import dev.ixdevan.swinginglanterns.registry.AddonActions;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;
import dev.ixdevan.swinginglanterns.util.LanternBlockEntityRefresher;

import java.util.Arrays;
import java.util.LinkedHashSet;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Forge mod entrypoint. Registers the lantern block entity type, initializes the
 * shared mod state and wires the common and client event listeners.
 *
 * <p>On the client, {@link SwingingLanternsForgeClient#init()} registers the
 * client-side listeners such as the block entity renderer.
 */
@Mod("swinginglanterns")
public final class SwingingLanternsForge {

    /**
     * Built when the class loads, before the constructor runs. Marked optional, so a peer without
     * this channel can still connect, which is why onPlayerJoin checks isRemotePresent before
     * sending.
     */
    private static final Channel<CustomPacketPayload> CHANNEL = ChannelBuilder.named(PlayerPassThroughEnabledPayload.CHANNEL_ID)
            .optional()
            .payloadChannel()
            .play()
            .clientbound()
            .add(PlayerPassThroughEnabledPayload.ID, PlayerPassThroughEnabledPayload.CODEC, SwingingLanternsForge::handlePlayerPassThroughOnClient)
            .build();

    // --- Registration ---

    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "swinginglanterns");

    /**
     * The supplier runs when the registry fires, not at class load, so
     * SwingingLanternBlockEntityTypes.lanternBlocks() must already be filled by then; setLantern
     * publishes the created type to shared code.
     */
    private static final RegistryObject<BlockEntityType<SwingingLanternBlockEntity>> LANTERN =
            BLOCK_ENTITY_TYPES.register("lantern", () -> {
                // The LinkedHashSet drops duplicate blocks from the array while keeping their
                // order.
                final var type = new BlockEntityType<>(SwingingLanternBlockEntity::new,
                        new LinkedHashSet<>(Arrays.asList(SwingingLanternBlockEntityTypes.lanternBlocks())));
                SwingingLanternBlockEntityTypes.setLantern(type);
                return type;
            });

    // --- Constructor ---

    public SwingingLanternsForge(FMLJavaModLoadingContext context) {
        // Dist has only CLIENT and DEDICATED_SERVER, so exactly one of the two flags below is
        // true.
        final var modBus = context.getModBusGroup();
        final boolean isClient = FMLEnvironment.dist == Dist.CLIENT;
        final var isDedicatedServer = FMLEnvironment.dist == Dist.DEDICATED_SERVER;

        // Must attach to the mod bus before the registry events fire, or LANTERN never resolves.
        BLOCK_ENTITY_TYPES.register(modBus);
        SwingingLanterns.init(isClient, isDedicatedServer);
        // Calling this loads ForgeAddonActions, whose static initializer builds the add-on
        // channel.
        ForgeAddonActions.register();
        FMLCommonSetupEvent.getBus(modBus).addListener(SwingingLanternsForge::onCommonSetup);
        ChunkEvent.Load.BUS.addListener(SwingingLanternsForge::onChunkLoad);
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(SwingingLanternsForge::onPlayerJoin);

        // Client-only calls stay inside this branch, so a dedicated server never invokes
        // SwingingLanternsForgeClient.
        if (isClient) {
            FMLClientSetupEvent.getBus(modBus).addListener(SwingingLanternsForge::onClientSetup);
            SwingingLanternsForgeClient.registerConfigScreen(context.getContainer());
            // Gives the shared AddonActions a way to send actions to the server over the Forge
            // channel.
            AddonActions.installSender(ForgeAddonActions::sendToServer);
            SwingingLanternsForgeClient.init();
        }
    }

    private static void onCommonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers the common add-on setup to the main thread after the parallel setup
        // phase.
        event.enqueueWork(AddonRegistry::runCommon);
    }

    private static void onClientSetup(final FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            AddonRegistry.runClient();
            SwingingLanternsForgeClient.registerAddonConfigScreens();
        });
    }

    /**
     * Only valid once the block entity registry has run; the renderer registration in
     * SwingingLanternsForgeClient calls it from a later event.
     */
    public static BlockEntityType<SwingingLanternBlockEntity> lanternBlockEntityType() {
        return LANTERN.get();
    }

    /**
     * The payload carries no fields, so its arrival alone signals that the server has pass-through
     * enabled.
     */
    private static void handlePlayerPassThroughOnClient(final PlayerPassThroughEnabledPayload payload, final CustomPayloadEvent.Context context) {
        context.enqueueWork(SwingingLanternsForgeClient::onPassThroughPayload);
        context.setPacketHandled(true);
    }

    /**
     * Backfills lantern block entities in chunks as they load on the server side.
     * Client-side levels are skipped here.
     */
    private static void onChunkLoad(final ChunkEvent.Load event) {
        // Only a Level that reports client side is skipped; the client listener handles those
        // chunks instead.
        if (event.getLevel() instanceof Level level && level.isClientSide()) return;
        if (event.getChunk() instanceof LevelChunk levelChunk) {
            LanternBlockEntityRefresher.backfillLanternBlockEntities(levelChunk);
        }
    }

    /**
     * Sends the addon offer to a joining player and, when lantern pass-through is
     * enabled in the config and the client has the channel, tells the client that
     * the server supports it.
     */
    private static void onPlayerJoin(final PlayerEvent.PlayerLoggedInEvent event) {
        // Players that are not ServerPlayer instances are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Addon offers go out on every login, regardless of the pass-through setting.
        ForgeAddonActions.onPlayerJoin(player);
        final var cfg = SwingingLanterns.CONFIG;
        // A missing config is treated as pass-through disabled, and nothing is sent.
        if (cfg == null || !cfg.playerPassThroughLanternColliders) return;
        // Clients without this optional channel are skipped, so they never get a payload they
        // cannot decode.
        if (!CHANNEL.isRemotePresent(player.connection.getConnection())) return;
        CHANNEL.send(PlayerPassThroughEnabledPayload.INSTANCE, PacketDistributor.PLAYER.with(player));
    }
}
