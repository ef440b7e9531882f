// Stand-in for the game class net.minecraft.util.Util.
package net.minecraft.util;

public final class Util {
    /** The game's monotonic clock; the host may replace it. */
    public static TimeSource.NanoTimeSource timeSource = System::nanoTime;

    private Util() {}

    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    public static long getNanos() {
        return timeSource.getAsLong();
    }
}
