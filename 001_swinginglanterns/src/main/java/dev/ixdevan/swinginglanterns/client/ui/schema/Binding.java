package dev.ixdevan.swinginglanterns.client.ui.schema;

import dev.ixdevan.swinginglanterns.config.AddonSettings;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.option.ConfigField;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The handle the settings screen holds on a setting, whose value is a number, a toggle or a choice.
 *
 * <p>Implementations read the live stored value and write through to the live store.
 */
public interface Binding {
    /** A unique identifier for this binding. */
    String id();

    /** The {@code option.swinginglanterns.<id>} suffix, which may differ from {@link #id}. */
    String langId();

    /**
     * The kind decides which accessor group is valid; in the shown implementations, the other
     * groups throw IllegalStateException.
     */
    Kind kind();

    /** The {@link ConfigField} this binds, or {@code null} for a registered-add-on binding. */
    ConfigField field();

    /** Which registered add-on type, or {@code null} for a {@link ConfigBinding}. */
    String addonTypeId();

    float getNumber();
    void setNumber(float value);
    /** Snap {@code raw} to this binding's grid and clamp to {@code [min, max]}. */
    float snap(float raw);
    float min();
    float max();
    float step();
    float defaultNumber();

    boolean getBoolean();
    void setBoolean(boolean on);
    boolean defaultBoolean();

    Enum<?> getChoice();
    void setChoice(Enum<?> value);
    List<Enum<?>> choices();
    Enum<?> defaultChoice();

    boolean isDefault();
    /** Writes the declared default back to the live store. */
    void resetToDefault();
    /// Whether the two snapshots hold the same value for this binding.
    boolean sameValue(Binding.Snapshot a, Binding.Snapshot b);
    /** Whether the live value differs from the one in {@code snapshot}. */
    boolean differsFrom(Binding.Snapshot snapshot);

    enum Kind {
        NUMBER,
        TOGGLE,
        /** A listed enum. A {@link ConfigField.Kind#ENUM} that
         * {@linkplain ConfigField#isSwitch() is a switch} binds {@link #TOGGLE} instead. */
        CHOICE
    }

    /**
     * A copy of the config and the add-on settings, for comparing the live store against.
     *
     * <p>Add-on state is keyed by registered type id.
     */
    record Snapshot(LanternConfig config, Map<String, AddonSettings.Entry> addons) {
        public Snapshot { Objects.requireNonNull(config, "config"); Objects.requireNonNull(addons, "addons"); }

        /**
         * The config is copied, so later live edits can be compared against this capture.
         */
        public static Snapshot capture() { return new Snapshot(ConfigBinding.config().copy(), AddonSettings.snapshot()); }

        /** Absent ids read as {@link AddonSettings.Entry#DEFAULT}. */
        public AddonSettings.Entry entry(String typeId) { return entry(this.addons, typeId); }

        /** Whole-value equality of config and add-on settings. */
        public boolean contentEquals(Snapshot other) {
            // A null other is never equal.
            return other != null && this.config.contentEquals(other.config) && sameAddons(this.addons, other.addons);
        }

        public static AddonSettings.Entry entry(Map<String, AddonSettings.Entry> addons, String typeId) {
            AddonSettings.Entry entry = addons.get(typeId);
            // A missing type reads as the default, so it compares equal to an entry that is
            // explicitly at the defaults.
            return entry != null ? entry : AddonSettings.Entry.DEFAULT;
        }

        /// {@code true} when the add-on maps have no field-level differences.
        public static boolean sameAddons(Map<String, AddonSettings.Entry> a, Map<String, AddonSettings.Entry> b) {
            return a == b || addonDifferences(a, b) == 0;
        }

        /// How many field-level differences separate two add-on maps.
        public static int addonDifferences(Map<String, AddonSettings.Entry> a, Map<String, AddonSettings.Entry> b) {
            if (a == b) return 0;
            int count = 0;
            // A type missing from one map counts as its default there.
            for (Map.Entry<String, AddonSettings.Entry> type : a.entrySet()) count += differences(type.getValue(), entry(b, type.getKey()));
            // The second loop counts only types absent from a, so a type present in both maps is
            // counted once.
            for (Map.Entry<String, AddonSettings.Entry> type : b.entrySet()) {
                if (!a.containsKey(type.getKey())) count += differences(AddonSettings.Entry.DEFAULT, type.getValue());
            }
            return count;
        }

        private static int differences(AddonSettings.Entry a, AddonSettings.Entry b) {
            int count = 0;
            // Each type contributes 0 to 4, one for each differing field; e.g. a changed wind and
            // a flipped enable give 2.
            if (a.enabled() != b.enabled()) count++;
            if (a.windPercent() != b.windPercent()) count++;
            if (a.pushPercent() != b.pushPercent()) count++;
            if (a.playerPassThrough() != b.playerPassThrough()) count++;
            return count;
        }
    }
}
