/*
 * Registers the chime block and its block entity type on Fabric's common init, and its renderer on
 * client init. The client registration reads ExampleChimes.CHIME_ENTITY, so onInitialize must
 * already have run.
 */
package example.chimes;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Fabric entries: register the chime; the add-on itself is found through the "swinginglanterns" entrypoint. */
public final class ChimesFabric implements ModInitializer, ClientModInitializer {
    private static final Identifier CHIME_ID = Identifier.fromNamespaceAndPath(ExampleChimes.MOD_ID, "chime");

    @Override
    public void onInitialize() {
        Block chime = Registry.register(BuiltInRegistries.BLOCK, CHIME_ID, new ChimeBlock(BlockBehaviour.Properties.of()));
        // Stored statically because ChimeBlockEntity's constructor and the client renderer
        // registration both read it.
        ExampleChimes.CHIME_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, CHIME_ID,
                FabricBlockEntityTypeBuilder.create(ChimeBlockEntity::new, chime).build());
    }

    @Override
    public void onInitializeClient() {
        // ChimeRenderer::new is the provider, so a renderer is built from the context Fabric
        // passes in.
        BlockEntityRendererRegistry.register(ExampleChimes.CHIME_ENTITY, ChimeRenderer::new);
    }
}
