// Stand-in for the game class net.minecraft.util.TimeSource.
package net.minecraft.util;

import java.util.function.LongSupplier;

public interface TimeSource {
    /** A clock in nanoseconds. */
    @FunctionalInterface
    interface NanoTimeSource extends LongSupplier {
    }
}
