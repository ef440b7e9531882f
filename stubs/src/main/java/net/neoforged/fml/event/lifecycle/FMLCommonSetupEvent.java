// Stand-in for the NeoForge loader class net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent.
package net.neoforged.fml.event.lifecycle;

public final class FMLCommonSetupEvent {
    /** Runs the work on the main thread; the stand-in game has only that one. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
