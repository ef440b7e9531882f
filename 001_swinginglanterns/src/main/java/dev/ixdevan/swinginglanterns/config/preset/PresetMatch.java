package dev.ixdevan.swinginglanterns.config.preset;

import java.util.List;

/** A config observed against one family: selected, or custom relative to that family. */
public final class PresetMatch {

    private final PresetFamily family;
    private final Preset preset;
    private final boolean exact;
    private final List<Preset.Setting> differences;

    PresetMatch(PresetFamily family, Preset preset, boolean exact, List<Preset.Setting> differences) {
        this.family = family;
        this.preset = preset;
        this.exact = exact;
        // Copied, so the list a caller passes in cannot change this match later.
        this.differences = List.copyOf(differences);
    }

    public PresetFamily family() { return family; }

    /** Whether the config equals one of the family's presets exactly. */
    public boolean exact() { return exact; }

    /** Whether the config matches none of the family's presets. */
    public boolean custom() { return !exact; }

    /** The exactly matching preset, or {@code null} when custom. */
    public Preset selected() { return exact ? preset : null; }

    /** The nearest preset; exact matches have no differences. */
    public Preset base() { return preset; }

    /** The base preset's settings the config differs from, in schema order. */
    public List<Preset.Setting> differences() { return differences; }

    /**
     * Always 0 for an exact match.
     */
    public int changeCount() { return differences.size(); }

    @Override
    public String toString() {
        // Reads "wind: normal" when exact, or "wind: custom, normal + 2" when two settings differ.
        return exact
                ? family.id() + ": " + preset.id()
                : family.id() + ": custom, " + preset.id() + " + " + differences.size();
    }
}
