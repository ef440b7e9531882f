/*
 * Registers the chime block and block entity type through deferred registers on Forge, adds the
 * renderer listener, and hands an ExampleChimes instance to SwingingLanternsApi.registerAddon, all
 * in the mod constructor.
 */
package example.chimes;

import dev.ixdevan.swinginglanterns.api.SwingingLanternsApi;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Forge entry: registers the chime and hands the add-on to Swinging Lanterns. */
@Mod(ExampleChimes.MOD_ID)
public final class ChimesForge {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, ExampleChimes.MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ExampleChimes.MOD_ID);
    /**
     * Deferred: the block is built only when Forge fires block registration.
     */
    private static final RegistryObject<Block> CHIME = BLOCKS.register("chime", () -> new ChimeBlock(BlockBehaviour.Properties.of()));
    private static final RegistryObject<BlockEntityType<ChimeBlockEntity>> CHIME_ENTITY = ENTITIES.register("chime", () -> {
        // CHIME.get() needs the block already registered; the supplier also sets the static field
        // that ChimeBlockEntity's constructor reads.
        ExampleChimes.CHIME_ENTITY = new BlockEntityType<>(ChimeBlockEntity::new, Set.of(CHIME.get()));
        return ExampleChimes.CHIME_ENTITY;
    });

    public ChimesForge(FMLJavaModLoadingContext context) {
        // Both registers must be attached to the mod bus here, or their suppliers never run.
        BLOCKS.register(context.getModBusGroup());
        ENTITIES.register(context.getModBusGroup());
        // CHIME_ENTITY.get() is only called when the renderer event fires, after the entity type
        // supplier has run.
        EntityRenderersEvent.RegisterRenderers.BUS.addListener(
                event -> event.registerBlockEntityRenderer(CHIME_ENTITY.get(), ChimeRenderer::new));
        SwingingLanternsApi.registerAddon(new ExampleChimes());
    }
}
