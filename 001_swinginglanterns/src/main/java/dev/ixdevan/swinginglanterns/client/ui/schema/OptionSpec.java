package dev.ixdevan.swinginglanterns.client.ui.schema;

import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatformHooks;
import dev.ixdevan.swinginglanterns.config.option.ConfigField;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * One screen option: presentation metadata for a {@link ConfigField} or addon
 * setting.
 */
public final class OptionSpec {

	/** Language key prefix: a field's name is its key. */
	public static final String LABEL_PREFIX = "option.swinginglanterns.";

	private final Binding binding;
	private final Control control;
	private final ValueFormat format;

	/**
	 * Stay NaN for TOGGLE and SEGMENTED, and the accessors below refuse to return them. A
	 * STOP_SLIDER takes its range from the binding and has a step of 0.
	 */
	private final float min, max, step; // sliders only
	private final Stops stops; // Control.STOP_SLIDER only
	private final List<Enum<?>> choices; // Control.SEGMENTED only; empty otherwise

	private final PageId page;
	private final String sectionId;
	private final Tier tier;
	private final List<PageId> mirrors;

	private final EnableRule enableRule;
	private final ConfigField.Gate gate;

	private final Preview preview;
	private final Set<Effect> effects;
	private final StatusBadge badge;

	private final boolean hasHelp;
	private final List<String> keywords;

	/** Translation keys are derived once here. */
	private final String labelKey, descKey, helpKey;
	private final List<String> choiceKeys;

	private OptionSpec(Builder b) {
		binding = b.binding;
		control = b.control;
		format = b.format;

		min = b.min;
		max = b.max;
		step = b.step;
		stops = b.stops;
		// The choices are copied from the binding when the spec is built. Their order at that
		// moment is the display order, and choiceKeys follows the same order.
		choices = b.control == Control.SEGMENTED ? List.copyOf(b.binding.choices()) : List.of();

		// Both are set only through Builder.at(). build() fails with a NullPointerException naming
		// the option when either is missing.
		page = Objects.requireNonNull(b.page, () -> binding.id() + " has no home page");
		sectionId = Objects.requireNonNull(b.sectionId, () -> binding.id() + " has no section");
		tier = b.tier;
		mirrors = List.copyOf(b.mirrors);

		enableRule = b.enableRule;
		gate = b.gate;

		preview = b.preview;
		// Copies the builder's EnumSet into an immutable set, so later builder calls cannot change
		// a built spec.
		effects = b.effects.isEmpty() ? Set.of() : Set.copyOf(b.effects);
		badge = b.badge;

		hasHelp = b.help;
		keywords = List.copyOf(b.keywords);

		// Every key hangs off the binding's langId. For a langId of "x" the label is
		// "option.swinginglanterns.x" and the description is "option.swinginglanterns.x.desc".
		labelKey = LABEL_PREFIX + b.binding.langId();
		descKey = labelKey + ".desc";
		// Null unless help() was called, so a non-null helpKey always matches hasHelp.
		helpKey = b.help ? labelKey + ".help" : null;
		var keys = new ArrayList<String>(choices.size());
		// Locale.ROOT keeps the lowercasing independent of the user's default locale. A constant
		// FAST maps to labelKey + ".fast".
		for (var choice : choices) keys.add(labelKey + "." + choice.name().toLowerCase(Locale.ROOT));
		choiceKeys = List.copyOf(keys);
	}

	/** An on/off switch. */
	public static Builder toggle(Binding binding) {
		return new Builder(binding, Control.TOGGLE, Binding.Kind.TOGGLE);
	}

	/** A continuous slider; range and step are mandatory, set via a builder. */
	public static Builder slider(Binding binding, ValueFormat format) {
		var builder = new Builder(binding, Control.SLIDER, Binding.Kind.NUMBER);
		builder.format = Objects.requireNonNull(format, "format");
		return builder;
	}

	/** A slider that snaps between the given stops. */
	public static Builder stopSlider(Binding binding, ValueFormat format, Stops stops) {
		var builder = new Builder(binding, Control.STOP_SLIDER, Binding.Kind.NUMBER);
		builder.format = Objects.requireNonNull(format, "format");
		builder.stops = Objects.requireNonNull(stops, "stops");
		// The range comes from the binding.
		builder.min = binding.min();
		builder.max = binding.max();
		return builder;
	}

	/** A one-of-N choice; the choices come from the binding. */
	public static Builder segmented(Binding binding) {
		return new Builder(binding, Control.SEGMENTED, Binding.Kind.CHOICE);
	}

	/** The config id. */
	public String id() {
		return binding.id();
	}

	public Binding binding() {
		return binding;
	}

	/** The backing core field, or {@code null} for addon settings. */
	public ConfigField configField() {
		return binding.field();
	}

	/** The owning addon's type id. */
	public String addonTypeId() {
		return binding.addonTypeId();
	}

	public String labelKey() {
		return labelKey;
	}

	public String descKey() {
		return descKey;
	}

	/** The expandable help body, or {@code null} when the option has none. */
	public String helpKey() {
		return helpKey;
	}

	public boolean hasHelp() {
		return hasHelp;
	}

	public Control control() {
		return control;
	}

	public ValueFormat format() {
		return format;
	}

	public float min() {
		// Toggles and segmented choices have no range. Reading one throws rather than handing out
		// NaN.
		requireSlider();
		return min;
	}

	public float max() {
		requireSlider();
		return max;
	}

	public float step() {
		requireSlider();
		return step;
	}

	/** The stop table, or {@code null} when the control is not {@link Control#STOP_SLIDER}. */
	public Stops stops() {
		return stops;
	}

	/** For {@link Control#SEGMENTED}: the allowed values, in display order. */
	public List<Enum<?>> choices() {
		return choices;
	}

	/** For {@link Control#SEGMENTED}: one label key per choice; empty otherwise. */
	public List<String> choiceKeys() {
		return choiceKeys;
	}

	public PageId page() {
		return page;
	}

	public String sectionId() {
		return sectionId;
	}

	public Tier tier() {
		return tier;
	}

	public boolean advanced() {
		return tier == Tier.ADVANCED;
	}

	public List<PageId> mirrors() {
		return mirrors;
	}

	/** Whether this option is rendered on {@code page}, as its home or a mirror. */
	public boolean shownOn(PageId page) {
		// Enum identity comparison. A page listed both as home and as a mirror still counts only
		// once.
		return this.page == page || mirrors.contains(page);
	}

	public EnableRule enableRule() {
		return enableRule;
	}

	public boolean enabled() {
		return enableRule.enabled();
	}

	public EnableRule.Reason disabledReason() {
		return enableRule.reason();
	}

	public ConfigField.Gate gate() {
		return gate;
	}

	public Preview preview() {
		return preview;
	}

	public Set<Effect> effects() {
		return effects;
	}

	public boolean has(Effect effect) {
		return effects.contains(effect);
	}

	public StatusBadge badge() {
		return badge;
	}

	/** A {@code RESTART} badge is hidden when the debug key applies changes live. */
	public boolean restartBadgeShown() {
		// Re-evaluated on every call, so the chip follows the debug key without rebuilding the
		// spec.
		return badge == StatusBadge.RESTART && !UiPlatformHooks.debugKeyAppliesLive();
	}

	/** Words beyond the label that should also find this option in search. */
	public List<String> keywords() {
		return keywords;
	}

	/** The readout for a stored value. */
	public String formatValue(float stored, String decimalSeparator, Translator tr) {
		// format is null for toggles and segmented choices. This check turns the resulting null
		// dereference into a descriptive IllegalStateException.
		requireSlider();
		return format.format(stored, decimalSeparator, tr);
	}

	@Override
	public String toString() {
		return binding.id();
	}

	private void requireSlider() {
		if (control != Control.SLIDER && control != Control.STOP_SLIDER)
			throw new IllegalStateException(binding.id() + " is a " + control + ", not a slider");
	}

	// --- Enums --- //

	/** How the value is drawn. */
	public enum Control {
		/** An on/off switch. */
		TOGGLE,
		/** A continuous slider. */
		SLIDER,
		/** A slider that snaps to a fixed, ordered set of stops. */
		STOP_SLIDER,
		/** A one-of-N choice. */
		SEGMENTED
	}

	/** Rendering grouping on a page. */
	public enum Tier {
		CORE,
		ADVANCED
	}

	/** Which preview follows this option. */
	public enum Preview {
		/** The realtime lantern preview. */
		LIVE,
		/** The roof preview. */
		ROOF,
		/** The push preview. */
		PUSH,
		/** The blast preview. */
		BLAST,
		/** No preview follows this option. */
		NONE;

		public boolean shown() {
			return this != NONE;
		}
	}

	/** Side effects beyond writing the config field. */
	public enum Effect {
		/** Rebuilds the chunks. */
		REBUILD_CHUNKS
	}

	/** The per-option status chip. */
	public enum StatusBadge {
		/** No chip. */
		NONE,
		LANTERN_SERVER,
		ADDON_SERVER,
		/** The change applies after a restart. */
		RESTART
	}

	/** A slider's discrete resting values. */
	public interface Stops {

		/** The weather fade stops. */
		Stops WEATHER_FADE = new Stops() {
			@Override
			public int count() {
				return WeatherFadeStops.COUNT;
			}

			@Override
			public float value(int index) {
				return WeatherFadeStops.storedValue(index);
			}

			@Override
			public int nearest(double storedValue) {
				return WeatherFadeStops.nearestStop(storedValue);
			}

			@Override
			public int indexOf(double storedValue) {
				return WeatherFadeStops.stopIndexFor(storedValue);
			}

			@Override
			public int defaultIndex() {
				return 4;
			}

			@Override
			public String label(int index, String decimalSeparator, Translator tr) {
				return WeatherFadeStops.label(index, decimalSeparator, tr);
			}
		};

		/** How many stops there are. */
		int count();

		/** The exact stored value of stop {@code index}. */
		float value(int index);

		/** The index of the stop nearest a stored value. */
		int nearest(double storedValue);

		/** The index of the stop a stored value sits on. */
		int indexOf(double storedValue);

		/** The index of the stop a slider rests on by default. */
		int defaultIndex();

		/** The slider readout for stop {@code index}. */
		String label(int index, String decimalSeparator, Translator tr);
	}

	// --- Builder --- //

	public static final class Builder {

		private final Binding binding;
		private final Control control;
		private ValueFormat format;

		/**
		 * NaN marks "not set". build() checks this only for Control.SLIDER, so a plain slider must
		 * get both range() and step().
		 */
		private float min = Float.NaN, max = Float.NaN, step = Float.NaN;
		private Stops stops;

		private PageId page;
		private String sectionId;
		private Tier tier = Tier.CORE;
		private final List<PageId> mirrors = new ArrayList<>();

		private EnableRule enableRule = EnableRule.ALWAYS;
		private ConfigField.Gate gate;

		private Preview preview = Preview.LIVE;
		private final Set<Effect> effects = EnumSet.noneOf(Effect.class);
		private StatusBadge badge = StatusBadge.NONE;

		private boolean help;
		private final List<String> keywords = new ArrayList<>();

		/**
		 * Each factory fixes the binding kind its control needs. A mismatch fails here, before any
		 * other builder call.
		 */
		private Builder(Binding binding, Control control, Binding.Kind requiredKind) {
			this.binding = Objects.requireNonNull(binding, "binding");
			this.control = control;
			if (binding.kind() != requiredKind)
				throw new IllegalArgumentException(
						binding.id() + " is " + binding.kind() + "; a " + control + " needs " + requiredKind);

			var field = binding.field();
			// Addon settings have no field, so they start with Gate.NONE. gate() can override
			// either default.
			gate = field != null ? field.gate() : ConfigField.Gate.NONE;
			// A stopped slider has no step of its own.
			if (control == Control.STOP_SLIDER) step = 0f;
		}

		/**
		 * Only plain sliders take an explicit range. Calling this on a STOP_SLIDER throws.
		 */
		public Builder range(float min, float max) {
			requireControl(Control.SLIDER);
			this.min = min;
			this.max = max;
			return this;
		}

		/** The slider's movement step. */
		public Builder step(float step) {
			requireControl(Control.SLIDER);
			this.step = step;
			return this;
		}

		/** Homes this option in a section. */
		public Builder at(PageId page, String sectionId) {
			this.page = page;
			this.sectionId = sectionId;
			return this;
		}

		public Builder advanced() {
			tier = Tier.ADVANCED;
			return this;
		}

		/** Also shows this option on these pages. */
		public Builder mirror(PageId... pages) {
			// Skips duplicates and keeps first-seen order.
			for (var page : pages)
				if (!mirrors.contains(page)) mirrors.add(page);
			return this;
		}

		public Builder enabledWhen(EnableRule rule) {
			enableRule = Objects.requireNonNull(rule, "rule");
			return this;
		}

		/** Overrides the gate defaulted from the field. */
		public Builder gate(ConfigField.Gate gate) {
			this.gate = Objects.requireNonNull(gate, "gate");
			return this;
		}

		public Builder preview(Preview preview) {
			this.preview = Objects.requireNonNull(preview, "preview");
			return this;
		}

		public Builder effect(Effect effect) {
			// Repeating an effect has no further effect, because the set holds each constant once.
			effects.add(effect);
			return this;
		}

		public Builder badge(StatusBadge badge) {
			this.badge = Objects.requireNonNull(badge, "badge");
			return this;
		}

		/** This option has a {@code .help} body. */
		public Builder help() {
			help = true;
			return this;
		}

		/** Words beyond the label, lowercased for search. */
		public Builder keywords(String... words) {
			for (var word : words)
				keywords.add(word.toLowerCase(Locale.ROOT));
			return this;
		}

		public OptionSpec build() {
			// STOP_SLIDER is exempt because its constructor path already filled min, max and step.
			if (control == Control.SLIDER && (Float.isNaN(min) || Float.isNaN(max) || Float.isNaN(step)))
				throw new IllegalStateException(binding.id() + " is a slider with no range or step");
			return new OptionSpec(this);
		}

		private void requireControl(Control expected) {
			if (control != expected)
				throw new IllegalStateException(binding.id() + " is a " + control + ", not a " + expected);
		}
	}
}
