/*
 * Sets up the lantern mod on the common side, which runs on both the client and a dedicated
 * server. It installs a block-entity-type factory before the lantern types are initialized, then
 * runs the shared mod init and the addon hooks. It then registers a handler that backfills lantern
 * block entities on each server chunk load, registers two clientbound payload types, and registers
 * a join handler that sends both payloads when the config enables player pass-through.
 */
package dev.ixdevan.swinginglanterns.fabric;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.fabric.addon.FabricAddonActions;
import dev.ixdevan.swinginglanterns.fabric.addon.FabricAddonDiscovery;
import dev.ixdevan.swinginglanterns.network.PlayerPassThroughChandeliersPayload;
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

/**
 * Main entrypoint. Calls {@link SwingingLanterns#init} with the server-safe entity-type hook, registers the
 * payload types and the server event handlers.
 */
public final class SwingingLanternsFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        final EnvType env = FabricLoader.getInstance().getEnvironmentType();
        // EnvType has only CLIENT and SERVER, so exactly one of these two flags is true.
        final boolean isClient = env == EnvType.CLIENT;
        final boolean dedicatedServer = env == EnvType.SERVER;

        // The factory turns each (id, blocks) pair into a block entity type built with the
        // SwingingLanternBlockEntity constructor and registers it in the built-in registry under
        // that id.
        SwingingLanternBlockEntityTypeFactory.set(
            (id, blocks) -> Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE,
                id,
                FabricBlockEntityTypeBuilder.create(SwingingLanternBlockEntity::new, blocks).build()
            )
        );
        // Runs after the factory is installed, so any type it creates goes through the Fabric
        // registration above.
        SwingingLanternBlockEntityTypes.init();
        SwingingLanterns.init(isClient, dedicatedServer);
        FabricAddonActions.registerCommon();
        FabricAddonDiscovery.discover();

        // Backfill lantern block entities in every chunk the server loads.
        ServerChunkEvents.CHUNK_LOAD.register((world, chunk, force) -> {
            // Only full LevelChunk instances are backfilled; other chunk kinds passed to the event
            // are skipped.
            if (chunk instanceof LevelChunk levelChunk) {
                LanternBlockEntityRefresher.backfillLanternBlockEntities(levelChunk);
            }
        });

        // Register the S2C payload types.
        PayloadTypeRegistry.clientboundPlay().register(
            PlayerPassThroughEnabledPayload.ID,
            PlayerPassThroughEnabledPayload.CODEC);
        // Fabric requires payload types to be registered before ServerPlayNetworking.send can send
        // them from the join handler below.
        PayloadTypeRegistry.clientboundPlay().register(
            PlayerPassThroughChandeliersPayload.ID,
            PlayerPassThroughChandeliersPayload.CODEC);

        // On join, tell the player the server lets players pass through lantern colliders when enabled.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // If the config has not been loaded yet, the null check means neither payload is sent.
            var cfg = dev.ixdevan.swinginglanterns.SwingingLanterns.CONFIG;
            if (cfg != null && cfg.playerPassThroughLanternColliders) {
                // Both payloads are sent under the same single flag, so the chandelier
                // pass-through is never sent on its own.
                ServerPlayNetworking.send(handler.getPlayer(), PlayerPassThroughEnabledPayload.INSTANCE);
                ServerPlayNetworking.send(handler.getPlayer(), PlayerPassThroughChandeliersPayload.INSTANCE);
            }
        });
    }
}
