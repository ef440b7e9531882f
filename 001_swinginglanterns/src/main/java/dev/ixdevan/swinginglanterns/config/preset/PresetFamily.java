package dev.ixdevan.swinginglanterns.config.preset;

import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.option.ConfigField;
import dev.ixdevan.swinginglanterns.config.option.ConfigFields;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of presets over the same fields, of which a config selects at most one. Matching is by
 * value: a config selects the first preset whose settings all equal it, otherwise it is custom
 * relative to its nearest preset.
 */
public final class PresetFamily {

    /** Prefix of every preset lang key. */
    public static final String LANG_PREFIX = "preset.swinginglanterns.";

    private final String id;
    private final boolean physicsOnly;
    private final List<Preset> presets;
    private final Preset defaultPreset;
    private final List<ConfigField> fields;
    /**
     * Keyed by instance, since Preset does not override equals or hashCode. Filled once so an
     * exact match hands back a shared object without allocating.
     */
    private final Map<Preset, PresetMatch> exactMatches = new IdentityHashMap<>();

    private PresetFamily(String id, boolean physicsOnly, List<Preset> presets, Preset defaultPreset,
            List<ConfigField> fields) {
        this.id = id;
        this.physicsOnly = physicsOnly;
        this.presets = List.copyOf(presets);
        this.defaultPreset = defaultPreset;
        this.fields = List.copyOf(fields);
        for (Preset preset : this.presets) {
            // An exact match always has an empty differences list.
            exactMatches.put(preset, new PresetMatch(this, preset, true, List.of()));
        }
    }

    /** Builds a family whose presets are columns of an intensity table. */
    static Builder builder(String id) {
        return new Builder(id);
    }

    /** Stable id; part of every preset's lang key. */
    public String id() { return id; }

    /** Lang key of the family's display name. */
    public String langKey() {
        return LANG_PREFIX + id;
    }

    /** Whether the family is marked as Physics Only. */
    public boolean physicsOnly() { return physicsOnly; }

    /** Whether the family is present in this build. */
    public boolean compiledIn() {
        if (physicsOnly) {
            return true;
        }
        return true;
    }

    public List<Preset> presets() { return presets; }

    public Preset defaultPreset() { return defaultPreset; }

    public Preset preset(String presetId) {
        for (Preset preset : presets) {
            if (preset.id().equals(presetId)) return preset;
        }
        return null;
    }

    /** Every field the family has a row for, in schema order. */
    public List<ConfigField> fields() { return fields; }

    /** The preset whose settings all equal the config, or {@code null} for a custom state. */
    public Preset selected(LanternConfig config) {
        // The first match in declared order wins. If two presets hold equal values, the later one
        // is never selected. A preset with no settings matches every config and hides every preset
        // after it.
        for (int i = 0; i < presets.size(); i++) {
            if (presets.get(i).matches(config)) return presets.get(i);
        }
        return null;
    }

    /**
     * The preset the config is nearest: fewest settings that differ, ties going to
     * {@link #defaultPreset()} and otherwise to declared order.
     */
    public Preset nearest(LanternConfig config) {
        Preset best = null;
        // Starts at MAX_VALUE so the first preset is always taken. build() guarantees at least one
        // preset, so the result is never null.
        int bestCount = Integer.MAX_VALUE;
        for (int i = 0; i < presets.size(); i++) {
            Preset preset = presets.get(i);
            int count = preset.differenceCount(config);
            // On a tie the default takes over even from an earlier preset, and nothing later can
            // take it back without a strictly lower count. Example: counts 1, 1, 1 with the
            // default second: the default wins.
            if (count < bestCount || (count == bestCount && preset == defaultPreset)) {
                best = preset;
                bestCount = count;
            }
        }
        return best;
    }

    /** The exactly matching preset, or the nearest preset with the settings the config differs from. */
    public PresetMatch match(LanternConfig config) {
        Preset exact = selected(config);
        // Returns the shared instance built in the constructor.
        if (exact != null) return exactMatches.get(exact);
        Preset base = nearest(config);
        List<Preset.Setting> differences = new ArrayList<>();
        // Walking the base's settings keeps the differences in schema order.
        for (Preset.Setting setting : base.settings()) {
            if (!setting.matches(config)) differences.add(setting);
        }
        return new PresetMatch(this, base, false, differences);
    }

    @Override
    public String toString() {
        return id;
    }

    /**
     * Assembles an intensity table: one row of values per field, one column per preset.
     * {@code NaN} or {@code null} values leave a field off that preset.
     */
    static final class Builder {

        private final String id;
        private boolean physicsOnly;
        private String[] presetIds = new String[0];
        private int[] pips = new int[0];
        private String defaultId;
        private final List<ConfigField> rowFields = new ArrayList<>();
        private final List<List<Preset.Setting>> columns = new ArrayList<>();

        private Builder(String id) {
            this.id = id;
        }

        Builder presets(String... ids) {
            // Cloned so later changes to the caller's array have no effect. Call this first: it
            // resets the columns, and pips() and row() check their lengths against it. Rows
            // already added are not cleared.
            presetIds = ids.clone();
            columns.clear();
            for (int i = 0; i < ids.length; i++) columns.add(new ArrayList<>());
            return this;
        }

        Builder pips(int... values) {
            // There must be one pip per preset.
            requireColumns(values.length);
            pips = values.clone();
            return this;
        }

        Builder defaultPreset(String presetId) {
            // Checked only in build(), which throws if no preset has this id.
            this.defaultId = presetId;
            return this;
        }

        Builder physicsOnly() {
            this.physicsOnly = true;
            return this;
        }

        /** One line of the table: the value a preset gives the field, {@code NaN} for none. */
        Builder row(ConfigField field, float... values) {
            addRow(field, values.length);
            for (int i = 0; i < values.length; i++) {
                // Column i gets no setting for this field, so that preset neither sets nor
                // compares it.
                if (!Float.isNaN(values[i])) columns.get(i).add(Preset.Setting.of(field, values[i]));
            }
            return this;
        }

        /** One line of the table: the choice a preset gives the field, {@code null} for none. */
        Builder row(ConfigField field, Enum<?>... values) {
            addRow(field, values.length);
            for (int i = 0; i < values.length; i++) {
                // A null choice leaves the field off that preset.
                if (values[i] != null) columns.get(i).add(Preset.Setting.of(field, values[i]));
            }
            return this;
        }

        PresetFamily build() {
            // Fails if pips() was never called, because the default array is empty.
            requireColumns(pips.length);
            // List.sort is stable, so fields unknown to the schema keep their row order at the
            // end.
            Comparator<Preset.Setting> schemaOrder = Comparator.comparingInt(setting -> schemaIndex(setting.field()));
            List<Preset> presets = new ArrayList<>();
            Preset defaultPreset = null;
            for (int i = 0; i < presetIds.length; i++) {
                List<Preset.Setting> settings = new ArrayList<>(columns.get(i));
                settings.sort(schemaOrder);
                Preset preset = new Preset(id, presetIds[i], pips[i], settings);
                // Checked before adding, so a duplicate id throws instead of shadowing the earlier
                // preset in preset(id).
                if (presets.stream().anyMatch(other -> other.id().equals(preset.id()))) {
                    throw new IllegalStateException("Two presets in " + id + " share the id " + preset.id());
                }
                presets.add(preset);
                if (preset.id().equals(defaultId)) defaultPreset = preset;
            }
            // This also fires when defaultPreset() was never called and defaultId is null.
            if (defaultPreset == null) {
                throw new IllegalStateException("The default preset of " + id + " is not one of its presets: " + defaultId);
            }
            List<ConfigField> fields = new ArrayList<>(rowFields);
            fields.sort(Comparator.comparingInt(Builder::schemaIndex));
            return new PresetFamily(id, physicsOnly, presets, defaultPreset, fields);
        }

        private void addRow(ConfigField field, int length) {
            requireColumns(length);
            // Each field may have only one row. A second row would give one preset two settings
            // for the same field.
            if (rowFields.contains(field)) {
                throw new IllegalStateException(field.id() + " has two rows in " + id);
            }
            rowFields.add(field);
        }

        private void requireColumns(int length) {
            // A family with no presets is refused, even when zero values are given.
            if (presetIds.length == 0 || length != presetIds.length) {
                throw new IllegalStateException(
                        id + " has " + presetIds.length + " presets, given " + length + " values");
            }
        }

        /** Position of the field in the schema; unknown fields sort last. */
        private static int schemaIndex(ConfigField field) {
            int index = ConfigFields.order(field);
            // A negative order means the schema does not know the field. MAX_VALUE sorts it after
            // every known one.
            return index < 0 ? Integer.MAX_VALUE : index;
        }
    }
}
