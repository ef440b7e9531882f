// Stand-in for the game class net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModContainer;

public final class FMLJavaModLoadingContext {
    private final BusGroup modBusGroup;
    private final ModContainer container;

    public FMLJavaModLoadingContext(BusGroup modBusGroup, ModContainer container) {
        this.modBusGroup = modBusGroup;
        this.container = container;
    }

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }

    public ModContainer getContainer() {
        return container;
    }
}
