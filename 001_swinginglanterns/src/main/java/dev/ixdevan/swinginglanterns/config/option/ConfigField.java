package dev.ixdevan.swinginglanterns.config.option;

import dev.ixdevan.swinginglanterns.config.LanternConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * One lantern setting, described once.
 *
 * <p>A field knows its id, kind, range, and how to read and write itself on a
 * {@link LanternConfig}.
 *
 * <p>{@code gate} is orthogonal to kind. PASS_THROUGH fields are compiled in but
 * ignored while pass-through is active; PHYSICS fields stop applying when
 * physics is off; DEBUG_OVERLAY fields are not compiled into this build.
 */
public final class ConfigField {

	public enum Kind {
		FLOAT, INT, BOOLEAN, ENUM
	}

	public enum Gate {
		/** Always compiled in and always applied. */
		NONE,
		/** Ignored while physics is off. */
		PHYSICS,
		/** Ignored while pass-through is active. */
		PASS_THROUGH,
		/** Does not exist in this build. */
		DEBUG_OVERLAY
	}

	/** Function forms for the accessors. */
	@FunctionalInterface public interface NumberGetter { float get(LanternConfig c); }
	@FunctionalInterface public interface NumberSetter { void set(LanternConfig c, float v); }
	@FunctionalInterface public interface BooleanGetter { boolean get(LanternConfig c); }
	@FunctionalInterface public interface BooleanSetter { void set(LanternConfig c, boolean v); }

	// Shared read-only defaults source. Never mutated.
	private static final LanternConfig DEFAULTS = new LanternConfig();

	/**
	 * The numeric-comparison fallback. Field comparison normally uses each
	 * field's grid half-step; this is what a degenerate grid inherits.
	 */
	private static final double STOP_TOLERANCE = 1e-6;

	private final String id;
	private final String fieldName;
	private final Kind kind;
	private final Gate gate;
	/** Renders the field as an on/off switch. */
	private final boolean switchOverride;

	// Numeric bounds.
	private final float min;
	private final float max;
	/**
	 * Grid interval. {@code > 0} means the field is its own grid and the value is
	 * snapped to that grid. {@code <= 0} means CONTINUOUS: any value is legal and
	 * near-equality is decided by {@link #tolerance} alone (which then means a real
	 * epsilon).
	 */
	private final float step;

	// Numeric accessors (FLOAT and INT).
	private final NumberGetter numberGetter;
	private final NumberSetter numberSetter;

	// Boolean accessors (BOOLEAN only).
	private final BooleanGetter booleanGetter;
	private final BooleanSetter booleanSetter;

	// Enum type and its choices (ENUM only).
	private final Class<? extends Enum<?>> enumType;
	private final List<Enum<?>> choices;

	// Typed enum accessors (ENUM only), stored as Enum<?> and cast in one place.
	private final Function<LanternConfig, Enum<?>> enumGetter;
	private final BiConsumer<LanternConfig, Enum<?>> enumSetter;

	/** How a value reads on screen; identity unless the field supplies one. */
	private final UnaryOperator<Enum<?>> enumReading;

	private ConfigField(String id, String fieldName, Kind kind, Gate gate,
			boolean switchOverride, float min, float max, float step,
			NumberGetter numberGetter, NumberSetter numberSetter,
			BooleanGetter booleanGetter, BooleanSetter booleanSetter,
			Class<? extends Enum<?>> enumType, List<Enum<?>> choices,
			Function<LanternConfig, Enum<?>> enumGetter,
			BiConsumer<LanternConfig, Enum<?>> enumSetter,
			UnaryOperator<Enum<?>> enumReading) {
		// Only id and fieldName are checked. Accessors for other kinds stay null, and the require
		// guards keep them from being called.
		this.id = Objects.requireNonNull(id);
		this.fieldName = Objects.requireNonNull(fieldName);
		this.kind = kind;
		this.gate = gate;
		this.switchOverride = switchOverride;
		this.min = min;
		this.max = max;
		this.step = step;
		this.numberGetter = numberGetter;
		this.numberSetter = numberSetter;
		this.booleanGetter = booleanGetter;
		this.booleanSetter = booleanSetter;
		this.enumType = enumType;
		this.choices = choices;
		this.enumGetter = enumGetter;
		this.enumSetter = enumSetter;
		this.enumReading = enumReading;
	}

	static ConfigField decimal(String id, String fieldName, float min, float max,
			float step, NumberGetter get, NumberSetter set) {
		return new ConfigField(id, fieldName, Kind.FLOAT, Gate.NONE, false,
				min, max, step, get, set, null, null, null, null, null, null, null);
	}

	/**
	 * A value compared by {@code tolerance}, with no grid to respect and nothing
	 * to snap to.
	 */
	static ConfigField stops(String id, String fieldName, float min, float max,
			NumberGetter get, NumberSetter set) {
		// step 0 = continuous: no snap grid, and tolerance does true equality work.
		return decimal(id, fieldName, min, max, 0f, get, set);
	}

	/**
	 * An int step of 0 or below makes the field stop-based with a 1e-6 tolerance.
	 */
	static ConfigField integer(String id, String fieldName, int min, int max,
			int step, NumberGetter get, NumberSetter set) {
		return new ConfigField(id, fieldName, Kind.INT, Gate.NONE, false,
				min, max, step, get, set, null, null, null, null, null, null, null);
	}

	static ConfigField toggle(String id, String fieldName,
			BooleanGetter get, BooleanSetter set) {
		return new ConfigField(id, fieldName, Kind.BOOLEAN, Gate.NONE, false,
				0f, 0f, 0f, null, null, get, set, null, null, null, null, null);
	}

	static <E extends Enum<E>> ConfigField choice(String id, String fieldName,
			Class<E> type, Function<LanternConfig, E> get, BiConsumer<LanternConfig, E> set) {
		// choices is an immutable list in declaration order. The typed setter is widened to
		// Enum<?> and cast back with type.cast, so a wrong type would fail there with
		// ClassCastException.
		return new ConfigField(id, fieldName, Kind.ENUM, Gate.NONE, false,
				0f, 0f, 0f, null, null, null, null,
				type, List.of(type.getEnumConstants()),
				get::apply,
				(config, value) -> set.accept(config, type.cast(value)),
				UnaryOperator.identity());
	}

	/**
	 * Each of these returns a new field and leaves this one unchanged.
	 */
	ConfigField onlyWith(Gate feature) {
		return new ConfigField(id, fieldName, kind, feature, switchOverride, min, max, step,
				numberGetter, numberSetter, booleanGetter, booleanSetter,
				enumType, choices, enumGetter, enumSetter, enumReading);
	}

	ConfigField asSwitch() {
		return new ConfigField(id, fieldName, kind, gate, true, min, max, step,
				numberGetter, numberSetter, booleanGetter, booleanSetter,
				enumType, choices, enumGetter, enumSetter, enumReading);
	}

	ConfigField readingAs(UnaryOperator<Enum<?>> reading) {
		// Only ENUM fields have a reading mapping.
		requireKind(Kind.ENUM);
		return new ConfigField(id, fieldName, kind, gate, switchOverride, min, max, step,
				numberGetter, numberSetter, booleanGetter, booleanSetter,
				enumType, choices, enumGetter, enumSetter, Objects.requireNonNull(reading));
	}

	// ---- identity and applicability -------------------------------------

	/** Stable id of the field. */
	public String id() { return id; }

	/** Name of the matching {@link LanternConfig} field. */
	public String fieldName() { return fieldName; }

	public Kind kind() { return kind; }

	public Gate gate() { return gate; }

	public boolean physicsOnly() { return gate == Gate.PHYSICS; }

	public boolean passThroughOnly() { return gate == Gate.PASS_THROUGH; }

	public boolean debugOnly() { return gate == Gate.DEBUG_OVERLAY; }

	/**
	 * False when the field does not exist in this build.
	 */
	public boolean compiledIn() {
		// With no default branch, adding a Gate constant stops this compiling until the constant
		// is placed.
		return switch (gate) {
			case DEBUG_OVERLAY -> false;
			case NONE, PHYSICS, PASS_THROUGH -> true;
		};
	}

	public boolean isNumeric() { return kind == Kind.FLOAT || kind == Kind.INT; }

	/** True for BOOLEAN, and for fields that read as an on/off switch. */
	public boolean isSwitch() { return kind == Kind.BOOLEAN || switchOverride; }

	/**
	 * True when this numeric field has no grid and is compared by
	 * {@link #tolerance} alone.
	 */
	public boolean stopBased() { return isNumeric() && step <= 0f; }

	// ---- numeric access --------------------------------------------------

	public float min() { requireNumeric(); return min; }

	public float max() { requireNumeric(); return max; }

	public float step() { requireNumeric(); return step; }

	/**
	 * The grid half-step, or 1e-6 for a degenerate grid.
	 */
	public double tolerance() {
		requireNumeric();
		// With half a step, any value nearer this grid point than its neighbours matches: step 1
		// gives 0.5, step 0.1 gives 0.05. A step of 0 or below falls back to 1e-6.
		return step > 0f ? step * 0.5 : STOP_TOLERANCE;
	}

	public float getNumber(LanternConfig config) {
		requireNumeric();
		return numberGetter.get(config);
	}

	public void setNumber(LanternConfig config, float value) {
		requireNumeric();
		// The value is clamped but not snapped, so a FLOAT can land between grid points.
		numberSetter.set(config, clamp(value));
	}

	public float defaultNumber() {
		return getNumber(DEFAULTS);
	}

	public float clamp(float value) {
		requireNumeric();
		// NaN would pass through Math.max and Math.min unchanged, so it is replaced by the
		// default. The default is returned as stored in DEFAULTS, without clamping.
		if (Float.isNaN(value)) return defaultNumber();
		float clamped = Math.max(min, Math.min(max, value));
		// INT fields still store a float. Math.round brings it to a whole number with halves going
		// up, so 2.5 becomes 3 and -2.5 becomes -2.
		return kind == Kind.INT ? Math.round(clamped) : clamped;
	}

	/**
	 * Clamp, then round to the nearest grid point measured from {@code min}. A
	 * continuous field (step 0) has no grid, so it is only clamped and returned
	 * as-is.
	 */
	public float snap(float value) {
		float clamped = clamp(value);
		if (step <= 0f) return clamped; // continuous: no grid to snap to
		// Round in decimal: nearest step from min, half up.
		BigDecimal gridMin = decimal(min);
		// Both operands go through Float.toString, so 0.1 stays 0.1 rather than its binary
		// expansion. Otherwise 0.25 / 0.1 could come out just under 2.5 and round down to 2.
		BigDecimal gridStep = decimal(step);
		// Example: min 0, step 0.1, value 0.25 gives 2.5 steps, rounded half up to 3, so 0.3.
		// Scale 0 makes the quotient a whole number of steps. After clamping the difference is
		// never negative, so half up always rounds toward max.
		BigDecimal steps = decimal(clamped).subtract(gridMin)
				.divide(gridStep, 0, RoundingMode.HALF_UP);
		// A grid point can overshoot max when the range is not a whole number of steps. With min
		// 0, max 1, step 0.4 and value 1 there are 2.5 steps, rounded to 3, which gives 1.2,
		// clamped back to 1. For INT fields this clamp also rounds the result.
		return clamp(Float.parseFloat(
				gridMin.add(gridStep.multiply(steps)).toString()));
	}

	/**
	 * A float as a decimal, digit for digit.
	 */
	private static BigDecimal decimal(float v) {
		return new BigDecimal(Float.toString(v));
	}

	/**
	 * Whether the current value is within {@link #tolerance} of {@code target}.
	 */
	public boolean matches(LanternConfig config, float target) {
		// The difference is taken in double. The bound is inclusive, so a value exactly one
		// tolerance away still matches.
		return Math.abs((double) getNumber(config) - target) <= tolerance();
	}

	// ---- boolean and enum access -----------------------------------------

	public boolean getBoolean(LanternConfig config) {
		requireKind(Kind.BOOLEAN);
		return booleanGetter.get(config);
	}

	public void setBoolean(LanternConfig config, boolean value) {
		requireKind(Kind.BOOLEAN);
		booleanSetter.set(config, value);
	}

	public boolean defaultBoolean() {
		return getBoolean(DEFAULTS);
	}

	public Enum<?> getEnum(LanternConfig config) {
		requireKind(Kind.ENUM);
		return enumGetter.apply(config);
	}

	public void setEnum(LanternConfig config, Enum<?> value) {
		requireKind(Kind.ENUM);
		// isInstance is false for null, so null is rejected here as well.
		if (!enumType.isInstance(value)) {
			throw new IllegalArgumentException(
					id + " takes a " + enumType.getSimpleName() + ", not " + value);
		}
		enumSetter.accept(config, value);
	}

	public Enum<?> defaultEnum() {
		return getEnum(DEFAULTS);
	}

	/**
	 * The selection as it reads on screen: the stored value passed through the
	 * field's reading mapping.
	 */
	public Enum<?> reading(LanternConfig config) {
		requireKind(Kind.ENUM);
		return enumReading.apply(enumGetter.apply(config));
	}

	public Class<? extends Enum<?>> enumType() {
		requireKind(Kind.ENUM);
		return enumType;
	}

	public List<Enum<?>> choices() {
		requireKind(Kind.ENUM);
		return choices;
	}

	// ---- whole-config operations -----------------------------------------

	/** Copy the value from one config to another, regardless of kind. */
	public void copy(LanternConfig from, LanternConfig to) {
		// This is a raw copy that bypasses the clamp in setNumber and the type check in setEnum.
		// No kind guard is needed, because each branch only touches the accessors its factory
		// always sets.
		switch (kind) {
			case FLOAT, INT -> numberSetter.set(to, numberGetter.get(from));
			case BOOLEAN -> booleanSetter.set(to, booleanGetter.get(from));
			case ENUM -> enumSetter.accept(to, enumGetter.apply(from));
		}
	}

	public void resetToDefault(LanternConfig config) {
		// Restores the values a fresh LanternConfig holds, as stored and unclamped.
		copy(DEFAULTS, config);
	}

	public boolean matchesDefault(LanternConfig config) {
		return switch (kind) {
			case FLOAT, INT -> matches(config, defaultNumber());
			case BOOLEAN -> getBoolean(config) == defaultBoolean();
			// Compared as read, so values that read the same count as default.
			case ENUM -> reading(config) == reading(DEFAULTS);
		};
	}

	/** Exact equality of the stored value. */
	public boolean sameValue(LanternConfig a, LanternConfig b) {
		return switch (kind) {
			// The stored floats, not the displayed integer: two values that round
			// to the same number are still different configs.
			case FLOAT, INT -> Float.compare(numberGetter.get(a), numberGetter.get(b)) == 0;
			case BOOLEAN -> booleanGetter.get(a) == booleanGetter.get(b);
			// Enum constants are singletons, so identity is equality. This compares stored values,
			// not readings as matchesDefault does.
			case ENUM -> enumGetter.apply(a) == enumGetter.apply(b);
		};
	}

	@Override
	public String toString() {
		return id;
	}

	// ---- guards -----------------------------------------------------------

	private void requireNumeric() {
		if (!isNumeric()) throw new IllegalStateException(id + " is " + kind + ", not a number");
	}

	private void requireKind(Kind expected) {
		if (kind != expected) {
			throw new IllegalStateException(id + " is " + kind + ", not " + expected);
		}
	}
}
