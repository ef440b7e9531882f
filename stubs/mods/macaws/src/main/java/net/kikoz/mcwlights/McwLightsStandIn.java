// Stands in for Macaw's Lights' mod class: it registers an iron wall lantern.
package net.kikoz.mcwlights;

import net.kikoz.mcwlights.objects.WallLantern;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("mcwlights")
public final class McwLightsStandIn {
    public McwLightsStandIn(FMLJavaModLoadingContext context) {
        // Registers only this block, where Macaw's Lights registers many.
        Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("mcwlights", "iron_wall_lantern"),
                new WallLantern(BlockBehaviour.Properties.of().noCollision()));
    }
}
