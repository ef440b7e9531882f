// Stands in for Fancy World Animations' mod class: on the first client tick in a level it asks its helper about lanterns.
package fr.madu59.fwa;

import fr.madu59.fwa.utils.SwingingBlockHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("fwa")
public final class FwaStandIn {
    private static boolean asked;

    public FwaStandIn(FMLJavaModLoadingContext context) {
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> {
            if (asked || Minecraft.getInstance().level == null) return;
            asked = true;
            System.out.println("[fwa] hanging lantern active: " + SwingingBlockHelper.isActiveHangingLantern(
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true)));
            System.out.println("[fwa] standing lantern active: " + SwingingBlockHelper.isActiveHangingLantern(
                    Blocks.LANTERN.defaultBlockState()));
        });
    }
}
