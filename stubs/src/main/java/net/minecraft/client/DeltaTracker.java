// Stand-in for the game class net.minecraft.client.DeltaTracker.
package net.minecraft.client;

/** How far the frame is between two ticks. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);
}
