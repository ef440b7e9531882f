package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.schema.Translator;
import dev.ixdevan.swinginglanterns.client.ui.schema.ValueFormat;
import dev.ixdevan.swinginglanterns.client.ui.schema.WeatherFadeStops;

import java.math.BigDecimal;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

/**
 * A {@link SliderControl} over an <b>ordered set of discrete named stops</b>,
 * such as a weather-fade picker.
 * <p>
 * It reuses {@link SliderControl}'s input handling by supplying a {@link
 * SliderControl.Model} whose <em>units are stop indices</em> — {@code 0}-based,
 * {@code 1} apart — so every step moves by whole stops and the track lands on
 * the nearest stop. The labels come from the stop {@link Model} through
 * {@link SliderControl#formatValue} and {@link SliderControl#numberText}; a
 * typed number snaps to the nearest stop. A write is needed only when the
 * snapped stop differs from the stop the stored value lands on.
 */
public class StopSlider extends SliderControl {

    /** The discrete stops and the live stored value behind a {@link StopSlider}. */
    public interface Model {
        /** Number of stops; indices run {@code 0 .. count() - 1}. */
        int count();

        /** The stop the <em>stored</em> value lands on, or {@code -1} when it is
         *  between stops. */
        int stopIndex();

        /** The stop the stored value snaps to. */
        int nearestStop();

        /** Store the stored form of {@code index}'s value into the live store. */
        void select(int index);

        /** The stop reset returns to. */
        int defaultIndex();

        /** One stop's title, with any companion seconds. */
        String stopLabel(int index, String separator, Translator tr);

        /** The stored value formatted for display. */
        String currentText(String separator, Translator tr);

        /** The stored value as a bare number, in its own unit — what is opened
         *  for editing and parsed back. */
        String numberText(String separator);

        /** The stop index a typed-in seconds {@code value} snaps to. */
        int stopForTyped(double value);

        /** The stored value, for the widget to detect external changes to it. */
        float storedValue();

        /**
         * Optional hooks that bracket a drag gesture. The defaults do nothing.
         */
        default void beginGesture() {}

        default void endGesture(boolean committed) {}
    }

    private final Model stops;

    public StopSlider(Model stops) {
        // IndexModel rejects a null model or one with fewer than two stops. So every clamp below
        // has a range of at least [0, 1].
        super(new IndexModel(stops));
        this.stops = stops;
    }

    public Model stops() {
        return stops;
    }

    /** A stop model over a weather-fade value: {@code getter} reads the stored
     *  value and {@code setter} writes it back. */
    public static Model weatherFade(DoubleSupplier getter, DoubleConsumer setter,
            Runnable beginGesture, Consumer<Boolean> endGesture) {
        return new WeatherFadeModel(getter, setter, beginGesture, endGesture);
    }

    @Override
    protected String formatValue(UiContext ctx, float value, boolean current) {
        // The current reading shows the stored value itself; any other value
        // shows the label of the stop it rounds to.
        return current
                ? stops.currentText(separator(), ctx.platform())
                : stops.stopLabel(clampIndex(Math.round(value)), separator(), ctx.platform());
    }

    @Override
    protected int measureValueWidth(UiContext ctx) {
        int widest = 0;
        for (int i = 0; i < stops.count(); i++) {
            widest = Math.max(widest, ctx.textWidth(stops.stopLabel(i, separator(), ctx.platform())));
        }
        // The width is measured over every stop label, so the value column keeps one width
        // whichever stop is shown.
        return widest + VALUE_PAD;
    }

    @Override
    protected String numberText(UiContext ctx) {
        // A bare number in the value's own unit (seconds): commitNumber snaps
        // whatever is typed to the nearest stop.
        return stops.numberText(separator());
    }

    @Override
    protected void commitNumber(double value, UiContext ctx) {
        // Clamped because a typed value far outside the stops' range must still land on the first
        // or last stop.
        int stop = clampIndex(stops.stopForTyped(value));
        // When the stored value sits between stops, stopIndex() is -1, so any snapped stop counts
        // as a change and is written.
        if (needsWrite(stop)) {
            write(stop);
        }
        ctx.playClick();
    }

    @Override
    protected int valueIdentity() {
        // These are the raw bits of the stored value, so any external change registers, even one
        // that lands on the same stop.
        return Float.floatToIntBits(stops.storedValue());
    }

    @Override
    protected boolean needsWrite(float value) {
        // -1 (between stops) never equals a clamped index, so a between-stops value always needs a
        // write.
        return stops.stopIndex() != clampIndex(Math.round(value));
    }

    /**
     * count() is at least 2 (checked in IndexModel), so the range is never empty.
     */
    private int clampIndex(int stop) {
        return Math.max(0, Math.min(stops.count() - 1, stop));
    }

    /**
     * The {@link SliderControl.Model} a {@link StopSlider} drives its toolkit
     * on: the same stops and the same stored value, viewed in index coordinates
     * {@code [0, count - 1]} with a step of {@code 1}, so the widget's generic
     * range arithmetic moves in whole stops.
     */
    private static final class IndexModel implements SliderControl.Model {

        private final Model stops;

        IndexModel(Model stops) {
            if (stops == null) throw new NullPointerException("stops");
            if (stops.count() < 2) {
                throw new IllegalArgumentException("a stop slider needs at least two stops");
            }
            this.stops = stops;
        }

        @Override
        public float get() {
            // nearestStop() rather than stopIndex(), so a between-stops value places the thumb on
            // a stop instead of at -1.
            return stops.nearestStop();
        }

        @Override
        public void set(float value) {
            // Math.round rounds halves up: 2.5 selects stop 3, and -0.4 rounds to 0.
            stops.select(clampIndex(Math.round(value)));
        }

        @Override
        public float min() {
            return 0;
        }

        @Override
        public float max() {
            return stops.count() - 1;
        }

        @Override
        public float step() {
            return 1;
        }

        @Override
        public float defaultValue() {
            return stops.defaultIndex();
        }

        @Override
        public ValueFormat format() {
            return ValueFormat.plain(0); // formatValue owns the display
        }

        @Override
        public float snap(float value) {
            // NaN snaps to the first stop, and anything else to the nearest index in range.
            return Float.isNaN(value) ? 0 : clampIndex(Math.round(value));
        }

        @Override
        public boolean atDefault() {
            // A stored value between stops never counts as the default.
            return stops.stopIndex() == stops.defaultIndex();
        }

        @Override
        public void beginGesture() {
            stops.beginGesture();
        }

        @Override
        public void endGesture(boolean changed) {
            stops.endGesture(changed);
        }

        private int clampIndex(int stop) {
            // max() is count - 1, a whole number, so the int cast is exact.
            return Math.max(0, Math.min((int) max(), stop));
        }
    }

    /** The weather-fade stops, over a stored value read and written through
     *  the given functions. */
    private static final class WeatherFadeModel implements Model {

        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final Runnable beginGesture;
        private final Consumer<Boolean> endGesture;

        WeatherFadeModel(DoubleSupplier getter, DoubleConsumer setter,
                Runnable beginGesture, Consumer<Boolean> endGesture) {
            // Only the getter and setter are required. The gesture callbacks may be null and are
            // checked when called.
            if (getter == null || setter == null) {
                throw new NullPointerException("getter and setter are required");
            }
            this.getter = getter;
            this.setter = setter;
            this.beginGesture = beginGesture;
            this.endGesture = endGesture;
        }

        @Override
        public int count() {
            return WeatherFadeStops.COUNT;
        }

        @Override
        public int stopIndex() {
            return WeatherFadeStops.stopIndexFor(getter.getAsDouble());
        }

        @Override
        public int nearestStop() {
            return WeatherFadeStops.nearestStop(getter.getAsDouble());
        }

        @Override
        public void select(int index) {
            setter.accept(WeatherFadeStops.storedValue(index));
        }

        @Override
        public int defaultIndex() {
            return WeatherFadeStops.DEFAULT_INDEX;
        }

        @Override
        public String stopLabel(int index, String separator, Translator tr) {
            return WeatherFadeStops.label(index, separator, tr);
        }

        @Override
        public String currentText(String separator, Translator tr) {
            return WeatherFadeStops.format(getter.getAsDouble(), separator, tr);
        }

        @Override
        public String numberText(String separator) {
            // -1 means the stored value is between stops.
            int stop = stopIndex();
            if (stop >= 0) {
                // A stop's labelled seconds, with as many decimals as they need.
                double labeled = WeatherFadeStops.labelSeconds(stop);
                // The scale can go negative: 20.0 strips to 2E+1 with scale -1, hence the max(0,
                // …). 2.5 gives scale 1, so it shows "2.5", and 3.0 gives scale 0, so it shows
                // "3".
                int scale = BigDecimal.valueOf(labeled)
                        .stripTrailingZeros().scale();
                return ValueFormat
                        .number(labeled, Math.max(0, scale), separator);
            }
            // Between stops: the settle seconds of the stored value, 2 dp.
            return ValueFormat
                    .number(WeatherFadeStops.settleSeconds(getter.getAsDouble()),
                            2, separator);
        }

        @Override
        public int stopForTyped(double value) {
            return WeatherFadeStops.nearestStopForSeconds(value);
        }

        @Override
        public float storedValue() {
            return (float) getter.getAsDouble();
        }

        @Override
        public void beginGesture() {
            if (beginGesture != null) {
                beginGesture.run();
            }
        }

        @Override
        public void endGesture(boolean changed) {
            if (endGesture != null) {
                endGesture.accept(changed);
            }
        }
    }
}
