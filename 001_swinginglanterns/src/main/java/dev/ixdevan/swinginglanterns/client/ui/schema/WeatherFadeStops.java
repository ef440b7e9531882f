/*
 * Converts a per-tick blend factor, stored as a float, to and from the time in seconds until only
 * 5% of the gap remains. It also maps that factor onto a fixed ladder of thirteen stops, whose
 * stored values and label seconds are paired by index. A value within STOP_TOLERANCE of a stop is
 * labelled with that stop's round seconds. Any other value is converted through settleSeconds and
 * shown with one or two decimals, or as instant when the time is near zero.
 */
package dev.ixdevan.swinginglanterns.client.ui.schema;

import java.math.BigDecimal;
import java.util.Objects;

public final class WeatherFadeStops {

    // Converts a per-tick blend factor into the seconds (at 20 ticks/s) until 5% of the gap remains.
    public static final double K = Math.log(20.0) / 20.0;
    public static final double STOP_TOLERANCE = 1.0e-6;

    private static final float[] STORED = {
            0f, 0.4507f, 0.2589f, 0.1810f, 0.1200f, 0.0950f, 0.0722f,
            0.0487f, 0.0368f, 0.0247f, 0.0185f, 0.0149f, 0.0100f
    };

    private static final double[] LABEL_SECONDS = {
            0, 0.25, 0.5, 0.75, 1.2, 1.5, 2, 3, 4, 6, 8, 10, 15
    };

    public static final int COUNT = STORED.length;
    public static final int DEFAULT_INDEX = 4;

    private WeatherFadeStops() {}

    public static float storedValue(int index) {
        return STORED[Objects.checkIndex(index, COUNT)];
    }

    public static double labelSeconds(int index) {
        return LABEL_SECONDS[Objects.checkIndex(index, COUNT)];
    }

    /**
     * After n ticks the gap is (1-stored)^n, so 5% remains after ln 20 / -ln(1-stored) ticks, and
     * dividing by 20 gives K / -log1p(-stored). Zero, negative, NaN and values of 1 or more all
     * give 0. Example: 0.2 gives 0.1498 / 0.2231, about 0.67 s.
     */
    public static double settleSeconds(double stored) {
        return !(stored > 0.0) || stored >= 1.0 ? 0.0 : K / -Math.log1p(-stored);
    }

    public static double storedForSeconds(double seconds) {
        // Inverse of settleSeconds, 1 - e^(-K/seconds); zero, negative or NaN seconds give 0.
        return !(seconds > 0) ? 0.0 : -Math.expm1(-K / seconds);
    }

    public static int stopIndexFor(double stored) {
        for (int i = 0; i < COUNT; i++) {
            // Returns the first stop within tolerance, or -1 when none is close enough.
            if (Math.abs(stored - STORED[i]) <= STOP_TOLERANCE) return i;
        }
        return -1;
    }

    public static int nearestStop(double stored) {
        int exact = stopIndexFor(stored);
        return exact >= 0 ? exact : nearestStopForSeconds(settleSeconds(stored));
    }

    public static int nearestStopForSeconds(double seconds) {
        // Zero, negative or NaN seconds map to stop 0, and anything at or past the last label maps
        // to the last stop. Otherwise the closest label wins, and a tie keeps the lower index
        // because the comparison is strict, so 5 s lands on index 8 (4 s) rather than 9 (6 s).
        if (!(seconds > 0) || seconds >= LABEL_SECONDS[COUNT - 1]) return seconds > 0 ? COUNT - 1 : 0;
        int best = 0;
        double bestDiff = Double.POSITIVE_INFINITY;
        for (int i = 0; i < COUNT; i++) {
            double diff = Math.abs(seconds - LABEL_SECONDS[i]);
            if (diff < bestDiff) { best = i; bestDiff = diff; }
        }
        return best;
    }

    public static String label(int index, String decimal, Translator tr) {
        double seconds = labelSeconds(index);
        if (seconds == 0) return tr.tr("unit.swinginglanterns.instant");
        // stripTrailingZeros drops the fraction of whole values, so 2.0 is passed on as 2 while
        // 1.2 stays 1.2.
        String number = ValueFormat.text(BigDecimal.valueOf(seconds).stripTrailingZeros(), decimal);
        return tr.tr("unit.swinginglanterns.seconds", number);
    }

    public static String format(double stored, String decimal, Translator tr) {
        int stop = stopIndexFor(stored);
        if (stop >= 0) return label(stop, decimal, tr);
        double seconds = settleSeconds(stored);
        if (seconds < 0.005) return tr.tr("unit.swinginglanterns.instant");
        // Below 0.995 s two decimals are kept, so a stored 0.2 shows as 0.67 s; from 0.995 s one
        // decimal is kept, which avoids a two-decimal "1.00".
        int decimals = seconds >= 0.995 ? 1 : 2;
        return tr.tr("unit.swinginglanterns.seconds", ValueFormat.number(seconds, decimals, decimal));
    }
}
