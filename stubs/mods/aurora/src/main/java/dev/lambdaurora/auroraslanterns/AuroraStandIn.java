// Stands in for Aurora's Lanterns' mod class: it registers a wall lantern, its block entity and its own renderer.
package dev.lambdaurora.auroraslanterns;

import dev.lambdaurora.auroraslanterns.block.WallLanternBlock;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("auroraslanterns")
public final class AuroraStandIn {
    public AuroraStandIn(FMLJavaModLoadingContext context) {
        Identifier id = Identifier.fromNamespaceAndPath("auroraslanterns", "wall_lantern");
        WallLanternBlock block = Registry.register(BuiltInRegistries.BLOCK, id, new WallLanternBlock(BlockBehaviour.Properties.of()));
        WallLanternBlock.TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id,
                new BlockEntityType<>(WallLanternBlock.Entity::new, Set.of(block)));
        EntityRenderersEvent.RegisterRenderers.BUS.addListener(event ->
                event.registerBlockEntityRenderer(WallLanternBlock.TYPE, ctx -> new WallLanternBlock.OwnRenderer()));
    }
}
