// Stands in for Aurora's Lanterns' Fabric entrypoints: the ceiling chandelier, and on the client its model deserializer.
package dev.lambdaurora.auroraslanterns;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.model.loading.v1.UnbakedModelDeserializer;

public final class AuroraFabric implements ModInitializer, ClientModInitializer {
    @Override
    public void onInitialize() {
        Chandeliers.register();
    }

    @Override
    public void onInitializeClient() {
        UnbakedModelDeserializer.register(Chandeliers.LOADER, Chandeliers::bake);
    }
}
