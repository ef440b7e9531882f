// Stand-in for the NeoForge loader class net.neoforged.fml.event.lifecycle.FMLClientSetupEvent.
package net.neoforged.fml.event.lifecycle;

public final class FMLClientSetupEvent {
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
