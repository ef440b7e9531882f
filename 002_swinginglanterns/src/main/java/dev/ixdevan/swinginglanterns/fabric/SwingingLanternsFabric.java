/*
 * Fabric entry point that connects platform-specific registration to the shared initialisation. It
 * first installs a factory that registers the lantern block entity type through Fabric's builder,
 * then runs the shared type init, which depends on that factory being set. Common init follows,
 * with the environment flags. It then hooks server chunk loading to backfill lantern block
 * entities. Finally, it registers a clientbound payload that is sent to each joining player when
 * pass-through colliders are enabled in the config.
 */
package dev.ixdevan.swinginglanterns.fabric;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.network.PlayerPassThroughEnabledPayload;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypeFactory;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;
import dev.ixdevan.swinginglanterns.util.LanternBlockEntityRefresher;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.chunk.LevelChunk;

public final class SwingingLanternsFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // EnvType has only CLIENT and SERVER, so exactly one of the two flags below is true.
        EnvType env = FabricLoader.getInstance().getEnvironmentType();
        boolean isClient = env == EnvType.CLIENT;
        boolean dedicatedServer = env == EnvType.SERVER;

        // Register block entity type through our abstracted factory (Fabric-specific)
        SwingingLanternBlockEntityTypeFactory.set((id, blocks) ->
                Registry.register(
                        BuiltInRegistries.BLOCK_ENTITY_TYPE,
                        id,
                        FabricBlockEntityTypeBuilder.create(SwingingLanternBlockEntity::new, blocks).build()
                )
        );
        // Now init the shared registry
        SwingingLanternBlockEntityTypes.init();

        // Common init
        SwingingLanterns.init(isClient, dedicatedServer);

        // Backfill lantern block entities in chunks as they load
        ServerChunkEvents.CHUNK_LOAD.register((world, chunk, generated) -> {
            // Only fully loaded LevelChunk instances are backfilled; other chunk types are
            // skipped.
            if (chunk instanceof LevelChunk levelChunk) {
                LanternBlockEntityRefresher.backfillLanternBlockEntities(levelChunk);
            }
        });

        // The payload type must be registered with Fabric before ServerPlayNetworking can send it
        // in the join handler.
        PayloadTypeRegistry.clientboundPlay()
                .register(PlayerPassThroughEnabledPayload.ID, PlayerPassThroughEnabledPayload.CODEC);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            LanternConfig cfg = SwingingLanterns.CONFIG;
            // Nothing is sent if the config has not been loaded or the option is off, so clients
            // receive the payload only when pass-through is enabled.
            if (cfg != null && cfg.playerPassThroughLanternColliders) {
                ServerPlayNetworking.send(handler.getPlayer(), PlayerPassThroughEnabledPayload.INSTANCE);
            }
        });
    }
}
