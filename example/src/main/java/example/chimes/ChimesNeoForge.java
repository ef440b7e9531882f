/*
 * Registers the chime block and its block-entity type with NeoForge deferred registers. The mod
 * constructor then attaches both registers to the mod bus, adds the chime's renderer and hands a
 * new ExampleChimes to the Swinging Lanterns API.
 */
package example.chimes;

import dev.ixdevan.swinginglanterns.api.SwingingLanternsApi;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** NeoForge entry: registers the chime and hands the add-on to Swinging Lanterns. */
@Mod(ExampleChimes.MOD_ID)
public final class ChimesNeoForge {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, ExampleChimes.MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ExampleChimes.MOD_ID);
    private static final DeferredHolder<Block, Block> CHIME = BLOCKS.register("chime", () -> new ChimeBlock(BlockBehaviour.Properties.of()));
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChimeBlockEntity>> CHIME_ENTITY =
            ENTITIES.register("chime", () -> {
                // Runs only when NeoForge fills the block-entity registry, which comes after
                // blocks, so CHIME.get() is bound here; the new type is also kept in
                // ExampleChimes.CHIME_ENTITY for code that does not see this holder.
                ExampleChimes.CHIME_ENTITY = new BlockEntityType<>(ChimeBlockEntity::new, Set.of(CHIME.get()));
                return ExampleChimes.CHIME_ENTITY;
            });

    public ChimesNeoForge(IEventBus modBus) {
        BLOCKS.register(modBus);
        ENTITIES.register(modBus);
        // CHIME_ENTITY.get() is called inside the listener rather than in the constructor, because
        // the holder is not bound until registration has run.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerBlockEntityRenderer(CHIME_ENTITY.get(), ChimeRenderer::new));
        SwingingLanternsApi.registerAddon(new ExampleChimes());
    }
}
