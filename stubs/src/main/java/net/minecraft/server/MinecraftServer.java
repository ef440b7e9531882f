// Stand-in for the game class net.minecraft.server.MinecraftServer.
package net.minecraft.server;

public class MinecraftServer {
    /** Runs the task on the server thread; the stand-in game has only the one thread. */
    public void execute(Runnable task) {
        task.run();
    }
}
