package dev.ixdevan.swinginglanterns.config.preset;

import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.option.ConfigField;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One column of a {@link PresetFamily}: the settings that, applied together, put the config
 * into the state this preset describes.
 *
 * <p>{@link #settings()} is what gets written and compared: the declared settings whose field is
 * compiled in, in schema order.
 *
 * <p>{@link #declaredSettings()} is the source data, unfiltered.
 *
 * <p>Matching is by value: a preset is selected when every one of its settings equals the
 * matching field, so tuning a single knob by hand detaches the selection from the preset.
 */
public final class Preset {

    private final String familyId;
    private final String id;
    private final int pips;
    private final List<Setting> declared;
    private final List<Setting> settings;

    Preset(String familyId, String id, int pips, List<Setting> declared) {
        this.familyId = familyId;
        this.id = id;
        this.pips = pips;
        // Copied so later edits to the builder's column list cannot change this preset.
        // List.copyOf also rejects null elements.
        this.declared = List.copyOf(declared);
        // Keeps declared order. The builder sorts by schema before this runs, so settings() stays
        // in schema order.
        List<Setting> compiledIn = new ArrayList<>();
        for (Setting setting : this.declared) {
            if (setting.field().compiledIn()) compiledIn.add(setting);
        }
        this.settings = List.copyOf(compiledIn);
    }

    /**
     * One value a preset sets: a numeric position or an enum choice, by the field it belongs to.
     * A switch is never set by a preset, and the shape follows the field exactly - a number
     * where the field takes one, a choice where it is an enum.
     */
    public record Setting(ConfigField field, float number, Enum<?> choice) {

        /**
         * The shape must fit the field. A numeric field needs a non-NaN number and no choice. Any
         * other field needs a choice of its exact enum type, and its number is ignored.
         */
        public Setting {
            Objects.requireNonNull(field);
            if (field.isSwitch()) {
                throw new IllegalArgumentException("A preset never sets a switch: " + field.id());
            }
            if (field.isNumeric()) {
                // NaN is the builder's "leave this field off" marker, so a NaN that reaches here
                // is refused rather than stored.
                if (Float.isNaN(number) || choice != null) {
                    throw new IllegalArgumentException("A number is needed for " + field.id());
                }
            } else if (!field.enumType().isInstance(choice)) {
                throw new IllegalArgumentException(
                        field.id() + " takes a " + field.enumType().getSimpleName() + ", not " + choice);
            }
        }

        static Setting of(ConfigField field, float number) {
            return new Setting(field, number, null);
        }

        static Setting of(ConfigField field, Enum<?> choice) {
            return new Setting(field, Float.NaN, choice);
        }

        public boolean matches(LanternConfig config) {
            // How numbers compare is left to the field. Enum constants are singletons, so == is
            // enough for choices.
            return field.isNumeric() ? field.matches(config, number) : field.getEnum(config) == choice;
        }

        public void applyTo(LanternConfig config) {
            if (field.isNumeric()) {
                field.setNumber(config, number);
            } else {
                field.setEnum(config, choice);
            }
        }
    }

    /** Stable id within its family. */
    public String id() { return id; }

    public String familyId() { return familyId; }

    /** Lang key of this preset's name. */
    public String langKey() {
        return PresetFamily.LANG_PREFIX + familyId + "." + id;
    }

    /** Lang key of this preset's hover description. */
    public String descriptionKey() {
        return langKey() + ".desc";
    }

    /** Position on its family's intensity axis. */
    public int pips() { return pips; }

    /** The settings this preset applies and compares: the declared ones whose field is compiled in. */
    public List<Setting> settings() { return settings; }

    /** Every setting this preset declares, compiled in or not, as in the source data. */
    public List<Setting> declaredSettings() { return declared; }

    /** This preset's setting for {@code field}, or {@code null} if it has none. */
    public Setting setting(ConfigField field) {
        // Looks up by field identity, and only among compiled-in settings. A field that is
        // declared but compiled out returns null.
        for (Setting setting : settings) {
            if (setting.field() == field) return setting;
        }
        return null;
    }

    /**
     * Fields this preset has no setting for keep their current values.
     */
    public void applyTo(LanternConfig config) {
        for (Setting setting : settings) {
            setting.applyTo(config);
        }
    }

    /**
     * True when every one of this preset's settings equals the matching field. Also true when
     * {@link #settings()} is empty.
     */
    public boolean matches(LanternConfig config) {
        for (int i = 0; i < settings.size(); i++) {
            if (!settings.get(i).matches(config)) return false;
        }
        return true;
    }

    /** How many of this preset's settings differ from the config. */
    public int differenceCount(LanternConfig config) {
        // A count of 0 is exactly the case where matches(config) is true.
        int count = 0;
        for (int i = 0; i < settings.size(); i++) {
            if (!settings.get(i).matches(config)) count++;
        }
        return count;
    }

    @Override
    public String toString() {
        // Same suffix as the lang key. "wind.normal" pairs with
        // "preset.swinginglanterns.wind.normal".
        return familyId + "." + id;
    }
}
