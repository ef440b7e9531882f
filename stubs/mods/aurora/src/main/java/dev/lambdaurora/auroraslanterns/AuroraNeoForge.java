// Stands in for Aurora's Lanterns' NeoForge mod class: it registers the ceiling chandelier and its model loader.
package dev.lambdaurora.auroraslanterns;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ModelEvent;

@Mod("auroraslanterns")
public final class AuroraNeoForge {
    public AuroraNeoForge(IEventBus modBus) {
        Chandeliers.register();
        modBus.addListener((ModelEvent.RegisterLoaders event) -> event.register(Chandeliers.LOADER, Chandeliers::bake));
    }
}
