package dev.ixdevan.swinginglanterns.config.preset;

import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.option.ConfigFields;

import java.util.ArrayList;
import java.util.List;

/**
 * The preset families.
 *
 * <p>Each preset declares one setting per field it touches. Matching is by value, so a nudged
 * value reads custom instead of snapping to whichever preset was closest.
 */
public final class Presets {

    /** Leaves a field off a preset in a numeric row. */
    private static final float ANY = Float.NaN;

    /** Lanterns in the wind; the default is the normal column. */
    public static final PresetFamily WIND = PresetFamily.builder("wind")
            .presets("still", "breeze", "normal", "windy", "stormy")
            .defaultPreset("normal")
            .pips(0, 1, 2, 3, 4)
            .row(ConfigFields.SPEED, ANY, 0.6f, 1.00f, 1.35f, 1.80f)
            .row(ConfigFields.AMPLITUDE_X, 0.0f, 2.00f, 4.00f, 6.00f, 8.50f)
            .row(ConfigFields.AMPLITUDE_Z, 0.0f, 1.30f, 2.50f, 4.00f, 6.00f)
            .row(ConfigFields.YAW_AMPLITUDE, 0.0f, 0.60f, 1.30f, 2.00f, 3.00f)
            .row(ConfigFields.SPIN_AMPLITUDE, 0.0f, 0.30f, 0.60f, 1.00f, 1.50f)
            .row(ConfigFields.WIND_ROTATION_MULTIPLIER, ANY, 0.80f, 1.00f, 1.30f, 1.80f)
            .row(ConfigFields.WIND_DIRECTIONAL_LEAN, ANY, 1.00f, 1.70f, 1.90f, 2.00f)
            .row(ConfigFields.WIND_SNOW_BOOST, ANY, 0.05f, 0.10f, 0.20f, 0.40f)
            .build();

    /** Lantern weight, a Physics Only family. */
    public static final PresetFamily WEIGHT = PresetFamily.builder("weight")
            .physicsOnly()
            .presets("light", "normal", "heavy")
            .defaultPreset("normal")
            .pips(1, 2, 3)
            .row(ConfigFields.PHYSICS_PENDULUM_GRAVITY, 1.00f, 1.36f, 1.80f)
            .row(ConfigFields.PHYSICS_PENDULUM_DAMPING, 0.04f, 0.058f, 0.09f)
            .build();

    /** Simulation cost and wind detail. */
    public static final PresetFamily PERFORMANCE = PresetFamily.builder("performance")
            .presets("fastest", "fast", "balanced", "fancy")
            .defaultPreset("balanced")
            .pips(4, 3, 2, 1)
            .row(ConfigFields.PHYSICS_SIMULATION_DISTANCE, 24.0f, 40.0f, 64.0f, 128.0f)
            .row(ConfigFields.WIND_SAMPLE_RATE,
                    LanternConfig.WindSampleRate.LOW,
                    LanternConfig.WindSampleRate.LOW,
                    LanternConfig.WindSampleRate.MEDIUM,
                    LanternConfig.WindSampleRate.HIGH)
            .row(ConfigFields.WIND_RAYCAST_LENGTH, 6.0f, 8.0f, 12.0f, 20.0f)
            .row(ConfigFields.PHYSICS_WAKE_TICKS, 60.0f, 100.0f, 140.0f, 200.0f)
            .build();

    /**
     * Written with the same prefix as LANG_PREFIX. A family whose id is "caption", "custom" or
     * "back_to" would get a display-name key equal to one of these.
     */
    public static final String KEY_CAPTION = "preset.swinginglanterns.caption";
    public static final String KEY_CUSTOM = "preset.swinginglanterns.custom";

    public static final String KEY_CUSTOM_BASED = "preset.swinginglanterns.custom.based";
    public static final String KEY_CUSTOM_BASED_ONE = "preset.swinginglanterns.custom.based.one";
    public static final String KEY_CUSTOM_DIFF = "preset.swinginglanterns.custom.diff";
    public static final String KEY_BACK_TO = "preset.swinginglanterns.back_to";

    /**
     * Must stay below the family fields. Static fields initialise in text order, and List.of would
     * throw on a family that is still null.
     */
    private static final List<PresetFamily> ALL = List.of(WIND, WEIGHT, PERFORMANCE);
    /**
     * Must stay below ALL, which compiledInFamilies() reads during class initialisation.
     */
    private static final List<PresetFamily> COMPILED_IN = compiledInFamilies();

    private Presets() {}

    /** The families compiled into this build. */
    public static List<PresetFamily> families() {
        // Worked out once when the class loads and immutable, so it never changes at runtime.
        return COMPILED_IN;
    }

    /** Every declared family, compiled-out included. */
    public static List<PresetFamily> all() {
        return ALL;
    }

    /** Looks a family up across every declared family, compiled-out included. */
    public static PresetFamily family(String id) {
        // Searches every family, so the result may be missing from families(). Returns null for an
        // unknown id.
        for (PresetFamily family : ALL) {
            if (family.id().equals(id)) return family;
        }
        return null;
    }

    private static List<PresetFamily> compiledInFamilies() {
        List<PresetFamily> families = new ArrayList<>();
        for (PresetFamily family : ALL) {
            // Keeps the order of ALL.
            if (family.compiledIn()) families.add(family);
        }
        return List.copyOf(families);
    }

}
