// Stand-in for the game class net.minecraft.util.Util.
package net.minecraft.util;

public final class Util {
    /** The game's monotonic clock, in nanoseconds, that its time in milliseconds reads; the host may replace it. */
    public static TimeSource.NanoTimeSource timeSource = System::nanoTime;

    private Util() {}

    public static long getMillis() {
        return timeSource.getAsLong() / 1_000_000L;
    }

    /** The machine's monotonic clock, which durations are measured on: it moves while a frame runs. */
    public static long getNanos() {
        return System.nanoTime();
    }
}
