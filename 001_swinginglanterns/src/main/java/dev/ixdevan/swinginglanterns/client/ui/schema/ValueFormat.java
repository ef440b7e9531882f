package dev.ixdevan.swinginglanterns.client.ui.schema;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;

/** How a stored value is written down: the readout under a slider. */
public record ValueFormat(ValueFormat.Kind kind, int decimals) {

	// --- The language keys this file consumes --- //

	/** The decimal separator key. */
	public static final String DECIMAL_SEPARATOR_KEY = "gui.swinginglanterns.decimal_separator";
	/** The unit key of an angle in degrees. */
	public static final String UNIT_DEGREES = "unit.swinginglanterns.degrees";

	/** The unit key of a multiplier. */
	public static final String UNIT_TIMES = "unit.swinginglanterns.times";
	/** The unit key of a percentage. */
	public static final String UNIT_PERCENT = "unit.swinginglanterns.percent";
	/** The unit key of a signed percentage. */
	public static final String UNIT_PERCENT_PLUS = "unit.swinginglanterns.percent_plus";
	/** The unit key of a percentage per level. */
	public static final String UNIT_PER_LEVEL = "unit.swinginglanterns.per_level";
	/** The unit key of a distance in blocks. */
	public static final String UNIT_BLOCKS = "unit.swinginglanterns.blocks";
	/** The unit key of a duration in seconds. */
	public static final String UNIT_SECONDS = "unit.swinginglanterns.seconds";
	/** The unit key of a per-tick value. */
	public static final String UNIT_PER_TICK = "unit.swinginglanterns.per_tick";
	/** The off label for a zero percentage. */
	public static final String UNIT_OFF = "unit.swinginglanterns.off";
	/** The label of a zero duration. */
	public static final String UNIT_INSTANT = "unit.swinginglanterns.instant";

	/** Every key this file consumes. */
	public static final List<String> LANG_KEYS = List.of(
			DECIMAL_SEPARATOR_KEY,
			UNIT_DEGREES,
			UNIT_TIMES,
			UNIT_PERCENT,
			UNIT_PERCENT_PLUS,
			UNIT_BLOCKS,
			UNIT_SECONDS,
			UNIT_PER_LEVEL,
			UNIT_PER_TICK,
			UNIT_OFF,
			UNIT_INSTANT);

	/** Vanilla's tick rate. */
	public static final int TICKS_PER_SECOND = 20;

	/** The most decimals a format may show. */
	private static final int MAX_DECIMALS = 8;

	/** One tick in seconds, as an exact decimal, so shown-seconds rounding keeps HALF_UP ties. */
	private static final BigDecimal SECONDS_PER_TICK = new BigDecimal("0.05");

	// --- The formats in use --- //

	public static final ValueFormat MULTIPLIER = new ValueFormat(Kind.MULTIPLIER, 2);
	/**
	 * The second argument is the digit count shown after the separator. The constructor limits it
	 * to the range 0 to 8.
	 */
	public static final ValueFormat DEGREES = new ValueFormat(Kind.DEGREES, 1);
	public static final ValueFormat PERCENT = new ValueFormat(Kind.PERCENT, 0);
	public static final ValueFormat PERCENT_PLUS = new ValueFormat(Kind.PERCENT_PLUS, 0);
	public static final ValueFormat PERCENT_OR_OFF = new ValueFormat(Kind.PERCENT_OR_OFF, 0);
	public static final ValueFormat PERCENT_PER_LEVEL = new ValueFormat(Kind.PERCENT_PER_LEVEL, 0);
	public static final ValueFormat SECONDS = new ValueFormat(Kind.SECONDS, 1);
	public static final ValueFormat TICKS_AS_SECONDS = new ValueFormat(Kind.TICKS_AS_SECONDS, 1);
	public static final ValueFormat BLOCKS = new ValueFormat(Kind.BLOCKS, 0);
	public static final ValueFormat PER_TICK = new ValueFormat(Kind.PER_TICK, 4);
	public static final ValueFormat WEATHER_FADE = new ValueFormat(Kind.WEATHER_FADE, 1);

	public enum Kind {
		/** Shown as a multiplier. */
		MULTIPLIER,
		/** Shown as an angle in degrees. */
		DEGREES,
		/** Shown as a percentage: 0.05 reads {@code 5%}. */
		PERCENT,
		/** Shown as a signed percentage. */
		PERCENT_PLUS,
		/** Shown as a percentage, except zero or less reads Off. */
		PERCENT_OR_OFF,
		/** Shown as a percentage per level. */
		PERCENT_PER_LEVEL,
		/** Shown in seconds; zero or less reads instant. The stored value is seconds. */
		SECONDS,
		/** Shown in seconds; the stored value is ticks, bridged by {@link #toShown} / {@link #toStored}. */
		TICKS_AS_SECONDS,
		/** Shown in blocks. */
		BLOCKS,
		/** Shown as a per-tick value. */
		PER_TICK,
		/** Plain number with the given separator. */
		PLAIN,
		/** Delegated to {@link WeatherFadeStops}. */
		WEATHER_FADE
	}

  public ValueFormat {
    Objects.requireNonNull(kind, "kind");
    // Keeps setScale within a sane range. withDecimals re-runs this check.
    if (decimals < 0 || decimals > MAX_DECIMALS)
      throw new IllegalArgumentException("decimals must be 0 to 8, was " + decimals);
  }

	public static ValueFormat plain(int decimals) {
		return new ValueFormat(Kind.PLAIN, decimals);
	}

	public ValueFormat withDecimals(int decimals) {
		return new ValueFormat(kind, decimals);
	}

	/** The decimal separator of the language, or {@code "."} when the language has none of its own. */
	public static String decimalSeparator(Translator tr) {
		String separator = tr.tr(DECIMAL_SEPARATOR_KEY);
		// A missing translation comes back as null, empty or the key itself.
		if (separator == null
				|| separator.isEmpty()
				|| separator.equals(DECIMAL_SEPARATOR_KEY)) return ".";
		return separator;
	}

	// --- Formatting --- //

	/** Formats a stored value, drawing the separator from the language. */
	public String format(double stored, Translator tr) {
		return format(stored, decimalSeparator(tr), tr);
	}

	/** Formats a stored value with a given separator. */
	public String format(double stored, String decimalSeparator, Translator tr) {
		// Handled before the finiteness check and scaling, so WeatherFadeStops receives the raw
		// stored value, including NaN.
		if (kind == Kind.WEATHER_FADE) return WeatherFadeStops.format(stored, decimalSeparator, tr);
		// NaN and Infinity are shown as they are rather than scaled.
		if (!Double.isFinite(stored)) return String.valueOf(stored);
		// Rounds after scaling. A PERCENT value of 0.125 becomes 12.5 and rounds HALF_UP to 13.
		// For TICKS_AS_SECONDS, 30 ticks becomes 1.500 and then 1.5.
		var shown = scaled(exactDecimal(stored)).setScale(decimals, RoundingMode.HALF_UP);
		var number = text(shown, decimalSeparator);
		// Tested on the rounded value. PERCENT_OR_OFF at 0.004 reads Off, and SECONDS at 0.04 with
		// one decimal reads instant.
		var noneShown = shown.signum() <= 0;
		return switch (kind) {
			case MULTIPLIER -> tr.tr(UNIT_TIMES, number);
			case DEGREES -> tr.tr(UNIT_DEGREES, number);
			case PERCENT -> tr.tr(UNIT_PERCENT, number);
			// A negative number already carries its minus sign, so it uses the plain percent key.
			// Zero and positive values use the plus key.
			case PERCENT_PLUS -> tr.tr(shown.signum() < 0 ? UNIT_PERCENT : UNIT_PERCENT_PLUS, number);
			case PERCENT_OR_OFF -> noneShown ? tr.tr(UNIT_OFF) : tr.tr(UNIT_PERCENT, number);
			case PERCENT_PER_LEVEL -> tr.tr(UNIT_PER_LEVEL, number);
			case SECONDS -> noneShown ? tr.tr(UNIT_INSTANT) : tr.tr(UNIT_SECONDS, number);
			case TICKS_AS_SECONDS -> tr.tr(UNIT_SECONDS, number);
			case BLOCKS -> tr.tr(UNIT_BLOCKS, number);
			case PER_TICK -> tr.tr(UNIT_PER_TICK, number);
			case PLAIN -> number;
			// Unreachable because of the early return above. It stays so the switch covers every
			// kind.
			case WEATHER_FADE -> throw new AssertionError("formatted above");
		};
	}

	// --- Shown <-> stored --- //

	public double toShown(double stored) {
		return switch (kind) {
			// Must mirror toStored. These are the slider's shown and stored scales, and they
			// differ from scaled(), which only shapes the readout.
			case PERCENT, PERCENT_PLUS, PERCENT_OR_OFF, PERCENT_PER_LEVEL -> stored * 100.0;
			case TICKS_AS_SECONDS -> ticksToSeconds(stored);
			case WEATHER_FADE -> WeatherFadeStops.settleSeconds(stored);
			default -> stored;
		};
	}

	public double toStored(double shown) {
		return switch (kind) {
			case PERCENT, PERCENT_PLUS, PERCENT_OR_OFF, PERCENT_PER_LEVEL -> shown / 100.0;
			// Rounds to whole ticks, so the round trip is not exact. 1.23 s stores 25 ticks, which
			// shows again as 1.25 s.
			case TICKS_AS_SECONDS -> secondsToTicks(shown);
			case WEATHER_FADE -> WeatherFadeStops.storedForSeconds(shown);
			default -> shown;
		};
	}

	/** Ticks to seconds. */
	public static double ticksToSeconds(double ticks) {
		return ticks / TICKS_PER_SECOND;
	}

	/** Seconds to ticks, rounded. */
	public static int secondsToTicks(double seconds) {
		// Math.round breaks ties upward. 0.125 s is 2.5 ticks and becomes 3, while -2.5 becomes
		// -2.
		return (int) Math.round(seconds * TICKS_PER_SECOND);
	}

	/** A bare number with an explicit separator and no unit. */
	public static String number(double value, int decimals, String decimalSeparator) {
		// Unlike the constructor, there is no upper cap on decimals here.
		if (decimals < 0) throw new IllegalArgumentException("decimals must not be negative, was " + decimals);
		if (!Double.isFinite(value)) return String.valueOf(value);
		return text(exactDecimal(value).setScale(decimals, RoundingMode.HALF_UP), decimalSeparator);
	}

	/** The digits of a rounded value, with the separator swapped in. */
	static String text(BigDecimal rounded, String decimalSeparator) {
		var plain = rounded.toPlainString();
		// toPlainString never uses exponent notation. The separator string replaces the single "."
		// whole, so a separator may be longer than one character.
		return ".".equals(decimalSeparator) ? plain : plain.replace(".", decimalSeparator);
	}

	/**
	 * The decimal to round: a value that is exactly a float uses the float's shortest
	 * decimal text, so {@code 0.1f} rounds as 0.1 rather than as its binary expansion.
	 */
	private static BigDecimal exactDecimal(double value) {
		var asFloat = (float) value;
		// 0.45f is 0.44999998... in binary, which would round to 0.4 at one decimal. Its text
		// "0.45" rounds to 0.5. Values that are not floats use Double.toString's shortest text.
		return asFloat == value ? new BigDecimal(Float.toString(asFloat)) : BigDecimal.valueOf(value);
	}

	private BigDecimal scaled(BigDecimal stored) {
		return switch (kind) {
			case PERCENT, PERCENT_PLUS, PERCENT_OR_OFF, PERCENT_PER_LEVEL -> stored.movePointRight(2);
			// An exact decimal multiply, so 3 ticks gives exactly 0.15 and rounds HALF_UP to 0.2.
			case TICKS_AS_SECONDS -> stored.multiply(SECONDS_PER_TICK);
			default -> stored;
		};
	}
}
