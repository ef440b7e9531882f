/*
 * Builds one fixed catalog of ConfigField descriptors. Each descriptor ties a string id and a
 * LanternConfig field name to a getter lambda and a setter lambda on that config, plus numeric
 * bounds with a step, a toggle, stops or an enum choice. Java initialises the constants in the
 * order they appear, then gathers them into ALL and indexes them by id into BY_ID. As a result
 * byId and order both answer from that single list. Some descriptors carry a gate through
 * onlyWith, and the weather mode adds a mapping applied when it is read. FILE_ONLY_FIELD_NAMES
 * lists config field names that get no descriptor here.
 */
package dev.ixdevan.swinginglanterns.config.option;

import dev.ixdevan.swinginglanterns.config.LanternConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The describable fields, in display order. The write methods map to the fields of {@link LanternConfig}.
 *
 * {@link #WEATHER_EFFECT_MODE} reads {@code EVERYWHERE} as {@code OUTDOOR_ONLY}.
 */
public final class ConfigFields {
    // ---------------------------------------------------------------------------------------------
    // Movement
    // ---------------------------------------------------------------------------------------------
    public static final ConfigField SPEED = ConfigField.decimal("speed", "speed", 0.1F, 3.0F, 0.05F,
            c -> c.speed, (c, v) -> c.speed = v);
    /**
     * The two swing axes share the same 0 to 10 bounds and 0.1 step. The setter lambdas write
     * straight into the given config and do no clamping of their own, so any range check must
     * happen before they are called.
     */
    public static final ConfigField AMPLITUDE_X = ConfigField.decimal("amplitude_x", "amplitudeX", 0.0F, 10.0F, 0.1F,
            c -> c.amplitudeX, (c, v) -> c.amplitudeX = v);
    /**
     * The id uses snake case, amplitude_z, while the second string matches the camelCase field
     * that the lambdas touch. byId matches only the first string.
     */
    public static final ConfigField AMPLITUDE_Z = ConfigField.decimal("amplitude_z", "amplitudeZ", 0.0F, 10.0F, 0.1F,
            c -> c.amplitudeZ, (c, v) -> c.amplitudeZ = v);
    /**
     * The id here is the short "yaw" while the field is yawAmplitude, so a lookup through byId
     * must pass "yaw". Passing "yaw_amplitude" or "yawAmplitude" returns null.
     */
    public static final ConfigField YAW_AMPLITUDE = ConfigField.decimal("yaw", "yawAmplitude", 0.0F, 5.0F, 0.1F,
            c -> c.yawAmplitude, (c, v) -> c.yawAmplitude = v);
    /**
     * Like yaw, the id "spin" differs from the field name spinAmplitude. Both use a tighter 0 to 5
     * range than the swing axes, at the same 0.1 step.
     */
    public static final ConfigField SPIN_AMPLITUDE = ConfigField.decimal("spin", "spinAmplitude", 0.0F, 5.0F, 0.1F,
            c -> c.spinAmplitude, (c, v) -> c.spinAmplitude = v);

    // ---------------------------------------------------------------------------------------------
    // Wind reaction
    // ---------------------------------------------------------------------------------------------
    public static final ConfigField WIND_SWING_CHAINS = ConfigField.toggle("wind_swing_chains", "windSwingChains",
            c -> c.windSwingChains, (c, v) -> c.windSwingChains = v);
    /**
     * The upper bound is LanternConfig.MAX_WIND_ROTATION_MULTIPLIER rather than a literal, so this
     * descriptor and the config share one constant. Editing that constant moves this bound as
     * well.
     */
    public static final ConfigField WIND_ROTATION_MULTIPLIER = ConfigField.decimal("wind_rotation_multiplier",
            "windRotationMultiplier", 0.0F, LanternConfig.MAX_WIND_ROTATION_MULTIPLIER, 0.05F,
            c -> c.windRotationMultiplier, (c, v) -> c.windRotationMultiplier = v);

    /**
     * Shown as a switch. A saved {@code EVERYWHERE} reads as {@code OUTDOOR_ONLY}; every other mode reads as it is.
     */
    public static final ConfigField WEATHER_EFFECT_MODE = ConfigField
            .choice("weather_effect", "weatherEffectMode", LanternConfig.WeatherEffectMode.class,
                    c -> c.weatherEffectMode, (c, v) -> c.weatherEffectMode = v)
            .asSwitch()
            .readingAs(mode -> mode == LanternConfig.WeatherEffectMode.EVERYWHERE
                    ? LanternConfig.WeatherEffectMode.OUTDOOR_ONLY
                    : mode);

    // ---------------------------------------------------------------------------------------------
    // Wind intensities
    // ---------------------------------------------------------------------------------------------
    public static final ConfigField WIND_DIRECTIONAL_LEAN = ConfigField.decimal("wind_directional_lean",
            "windDirectionalLean", 0.0F, 2.0F, 0.05F,
            c -> c.windDirectionalLean, (c, v) -> c.windDirectionalLean = v);
    /**
     * Snow boost has the narrowest range in this section, 0 to 0.6, and its finest step, 0.01. The
     * other decimals here step by 0.05 or 0.5.
     */
    public static final ConfigField WIND_SNOW_BOOST = ConfigField.decimal("wind_snow_boost", "windSnowBoost",
            0.0F, 0.6F, 0.01F,
            c -> c.windSnowBoost, (c, v) -> c.windSnowBoost = v);
    /**
     * Toggles take only an id, a field name and the two boolean lambdas, with no bounds or step.
     */
    public static final ConfigField WIND_NIGHT_BOOST = ConfigField.toggle("wind_night_boost", "windNightBoost",
            c -> c.windNightBoost, (c, v) -> c.windNightBoost = v);
    public static final ConfigField WIND_MOVE_INDOORS = ConfigField.toggle("wind_move_indoors", "windMoveIndoors",
            c -> c.windMoveIndoors, (c, v) -> c.windMoveIndoors = v);
    /**
     * Indoor intensity and indoor speed use the same 0 to 2 range and 0.05 step. A change to one
     * range does not carry over to the other.
     */
    public static final ConfigField WIND_INDOOR_INTENSITY = ConfigField.decimal("wind_indoor_intensity", "windIndoorIntensity",
            0.0F, 2.0F, 0.05F,
            c -> c.windIndoorIntensity, (c, v) -> c.windIndoorIntensity = v);
    /**
     * As with the other wind descriptors, this one has no onlyWith gate. Gates appear only on the
     * physics group and the debug overlay key.
     */
    public static final ConfigField WIND_INDOOR_SPEED = ConfigField.decimal("wind_indoor_speed", "windIndoorSpeed", 0.0F, 2.0F, 0.05F,
            c -> c.windIndoorSpeed, (c, v) -> c.windIndoorSpeed = v);
    /**
     * The id and field name follow the usual snake-to-camel pairing, so the id
     * wind_weather_boost_indoors matches the field windWeatherBoostIndoors.
     */
    public static final ConfigField WIND_WEATHER_BOOST_INDOORS = ConfigField.toggle("wind_weather_boost_indoors", "windWeatherBoostIndoors",
            c -> c.windWeatherBoostIndoors, (c, v) -> c.windWeatherBoostIndoors = v);
    /**
     * Built with stops instead of decimal, and passed only the 0 to 1 bounds. No step value is
     * supplied here.
     */
    public static final ConfigField WIND_SMOOTHING = ConfigField.stops("wind_smoothing", "windSmoothing",
            0.0F, 1.0F,
            c -> c.windSmoothing, (c, v) -> c.windSmoothing = v);
    /**
     * The id drops the "_seconds" suffix that the field name windExposureTransitionSeconds
     * carries. The range is 0 to 10 with a 0.5 step.
     */
    public static final ConfigField WIND_EXPOSURE_TRANSITION_SECONDS = ConfigField.decimal("wind_exposure_transition",
            "windExposureTransitionSeconds", 0.0F, 10.0F, 0.5F,
            c -> c.windExposureTransitionSeconds, (c, v) -> c.windExposureTransitionSeconds = v);

    // ---------------------------------------------------------------------------------------------
    // Physics
    // ---------------------------------------------------------------------------------------------
    public static final ConfigField PHYSICS_ENABLED = ConfigField.toggle("physics_enabled", "physicsEnabled",
            c -> c.physicsEnabled, (c, v) -> c.physicsEnabled = v)
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * The floor is the literal 0 while the ceiling is
     * LanternConfig.MAX_HIT_SWING_FORCE_MULTIPLIER. As with every physics entry, the constant
     * holds whatever onlyWith returns, so that result is the object placed in ALL and BY_ID.
     */
    public static final ConfigField HIT_SWING_FORCE_MULTIPLIER = ConfigField.decimal("hit_swing_force_multiplier",
            "hitSwingForceMultiplier", 0.0F, LanternConfig.MAX_HIT_SWING_FORCE_MULTIPLIER, 0.05F,
            c -> c.hitSwingForceMultiplier, (c, v) -> c.hitSwingForceMultiplier = v)
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * This is a boolean gated by Gate.PHYSICS, the same gate as the physics toggle above it.
     */
    public static final ConfigField PHYSICS_REMOTE_PLAYER_HITS = ConfigField.toggle("physics_remote_player_hits",
            "physicsRemotePlayerHits", c -> c.physicsRemotePlayerHits, (c, v) -> c.physicsRemotePlayerHits = v)
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * Unlike its neighbours, this toggle is gated by Gate.PASS_THROUGH rather than Gate.PHYSICS,
     * so it follows a separate condition from the rest of the section.
     */
    public static final ConfigField PLAYER_PASS_THROUGH_LANTERN_COLLIDERS = ConfigField.toggle("player_pass_through_lantern_colliders",
            "playerPassThroughLanternColliders", c -> c.playerPassThroughLanternColliders,
            (c, v) -> c.playerPassThroughLanternColliders = v)
            .onlyWith(ConfigField.Gate.PASS_THROUGH);
    /**
     * This toggle sits directly before the force and radius decimals it is grouped with in ALL.
     */
    public static final ConfigField PHYSICS_EXPLOSION_BURST_ENABLED = ConfigField.toggle("physics_explosion_burst_enabled",
            "physicsExplosionBurstEnabled", c -> c.physicsExplosionBurstEnabled,
            (c, v) -> c.physicsExplosionBurstEnabled = v)
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * Force and radius are both bounded by the same MIN_ and MAX_PHYSICS_EXPLOSION_BURST_SCALE
     * pair. Changing either constant shifts both ranges at once.
     */
    public static final ConfigField PHYSICS_EXPLOSION_BURST_FORCE = ConfigField.decimal("physics_explosion_burst_force",
            "physicsExplosionBurstForce",
            LanternConfig.MIN_PHYSICS_EXPLOSION_BURST_SCALE, LanternConfig.MAX_PHYSICS_EXPLOSION_BURST_SCALE, 0.05F,
            c -> c.physicsExplosionBurstForce, (c, v) -> c.physicsExplosionBurstForce = v)
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * This uses the same scale bounds and 0.05 step as the force entry above, but it reads and
     * writes physicsExplosionBurstRadius.
     */
    public static final ConfigField PHYSICS_EXPLOSION_BURST_RADIUS = ConfigField.decimal("physics_explosion_burst_radius",
            "physicsExplosionBurstRadius",
            LanternConfig.MIN_PHYSICS_EXPLOSION_BURST_SCALE, LanternConfig.MAX_PHYSICS_EXPLOSION_BURST_SCALE, 0.05F,
            c -> c.physicsExplosionBurstRadius, (c, v) -> c.physicsExplosionBurstRadius = v)
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * Gravity uses its own MIN and MAX constants from LanternConfig with a 0.01 step.
     */
    public static final ConfigField PHYSICS_PENDULUM_GRAVITY = ConfigField.decimal("physics_pendulum_gravity",
            "physicsPendulumGravity",
            LanternConfig.MIN_PHYSICS_PENDULUM_GRAVITY, LanternConfig.MAX_PHYSICS_PENDULUM_GRAVITY, 0.01F,
            c -> c.physicsPendulumGravity, (c, v) -> c.physicsPendulumGravity = v)
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * Damping steps by 0.001, ten times finer than gravity, within the MIN and MAX damping
     * constants.
     */
    public static final ConfigField PHYSICS_PENDULUM_DAMPING = ConfigField.decimal("physics_pendulum_damping",
            "physicsPendulumDamping",
            LanternConfig.MIN_PHYSICS_PENDULUM_DAMPING, LanternConfig.MAX_PHYSICS_PENDULUM_DAMPING, 0.001F,
            c -> c.physicsPendulumDamping, (c, v) -> c.physicsPendulumDamping = v)
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * Like damping, this uses a 0.001 step between its own MIN and MAX constants.
     */
    public static final ConfigField PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG = ConfigField.decimal("physics_chain_velocity_to_relative_lag",
            "physicsChainVelocityToRelativeLag",
            LanternConfig.MIN_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG,
            LanternConfig.MAX_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG, 0.001F,
            c -> c.physicsChainVelocityToRelativeLag, (c, v) -> c.physicsChainVelocityToRelativeLag = v)
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * This is a multiplier on relative damping, bounded by its own MIN and MAX pair and stepping
     * by 0.01.
     */
    public static final ConfigField PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER = ConfigField.decimal(
            "physics_lantern_relative_damping_multiplier", "physicsLanternRelativeDampingMultiplier",
            LanternConfig.MIN_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER,
            LanternConfig.MAX_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER, 0.01F,
            c -> c.physicsLanternRelativeDampingMultiplier, (c, v) -> c.physicsLanternRelativeDampingMultiplier = v)
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * The block-hit impulse steps by 0.05 within the LanternConfig impulse bounds.
     */
    public static final ConfigField PHYSICS_BLOCK_HIT_IMPULSE = ConfigField.decimal("physics_block_hit_impulse", "physicsBlockHitImpulse",
            LanternConfig.MIN_PHYSICS_BLOCK_HIT_IMPULSE, LanternConfig.MAX_PHYSICS_BLOCK_HIT_IMPULSE, 0.05F,
            c -> c.physicsBlockHitImpulse, (c, v) -> c.physicsBlockHitImpulse = v)
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * This has the coarsest decimal step in the physics section, 0.25.
     */
    public static final ConfigField PHYSICS_HIT_KNOCKBACK_PER_LEVEL = ConfigField.decimal("physics_hit_knockback_per_level",
            "physicsHitKnockbackPerLevel",
            LanternConfig.MIN_PHYSICS_HIT_KNOCKBACK_PER_LEVEL, LanternConfig.MAX_PHYSICS_HIT_KNOCKBACK_PER_LEVEL, 0.25F,
            c -> c.physicsHitKnockbackPerLevel, (c, v) -> c.physicsHitKnockbackPerLevel = v)
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * At 0.0005 this has the finest step in the whole catalog, half of the 0.001 used for damping.
     */
    public static final ConfigField PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK = ConfigField.decimal(
            "physics_hand_hit_oscillation_decay_per_tick", "physicsHandHitOscillationDecayPerTick",
            LanternConfig.MIN_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK,
            LanternConfig.MAX_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK, 0.0005F,
            c -> c.physicsHandHitOscillationDecayPerTick, (c, v) -> c.physicsHandHitOscillationDecayPerTick = v)
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * This shares the 0.01 step with the relative-damping variant below, but each has its own
     * bound constants.
     */
    public static final ConfigField PHYSICS_HAND_HIT_DAMPING_MIN_SCALE = ConfigField.decimal("physics_hand_hit_damping_min_scale",
            "physicsHandHitDampingMinScale",
            LanternConfig.MIN_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE, LanternConfig.MAX_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE, 0.01F,
            c -> c.physicsHandHitDampingMinScale, (c, v) -> c.physicsHandHitDampingMinScale = v)
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * This is the relative counterpart of the entry above, writing
     * physicsHandHitRelativeDampingMinScale.
     */
    public static final ConfigField PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE = ConfigField.decimal(
            "physics_hand_hit_relative_damping_min_scale", "physicsHandHitRelativeDampingMinScale",
            LanternConfig.MIN_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE,
            LanternConfig.MAX_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE, 0.01F,
            c -> c.physicsHandHitRelativeDampingMinScale, (c, v) -> c.physicsHandHitRelativeDampingMinScale = v)
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * An integer descriptor whose setter still receives a float and stores Math.round(v). For
     * example, 15.6 becomes 16 and 15.4 becomes 15. The getter returns the stored int field.
     */
    public static final ConfigField PHYSICS_SIMULATION_DISTANCE = ConfigField.integer("physics_simulation_distance",
            "physicsSimulationDistance",
            LanternConfig.MIN_PHYSICS_SIMULATION_DISTANCE, LanternConfig.MAX_PHYSICS_SIMULATION_DISTANCE, 8,
            c -> c.physicsSimulationDistance, (c, v) -> c.physicsSimulationDistance = Math.round(v))
            .onlyWith(ConfigField.Gate.PHYSICS);
    /**
     * This rounds the same way as the simulation distance, with a step of 10 between the wake-tick
     * bounds.
     */
    public static final ConfigField PHYSICS_WAKE_TICKS = ConfigField.integer("physics_wake_ticks", "physicsWakeTicks",
            LanternConfig.MIN_PHYSICS_WAKE_TICKS, LanternConfig.MAX_PHYSICS_WAKE_TICKS, 10,
            c -> c.physicsWakeTicks, (c, v) -> c.physicsWakeTicks = Math.round(v))
            .onlyWith(ConfigField.Gate.PHYSICS);

    // ---------------------------------------------------------------------------------------------
    // Technical
    // ---------------------------------------------------------------------------------------------
    public static final ConfigField WIND_SAMPLE_RATE = ConfigField.choice("wind_sample_rate", "windSampleRate",
            LanternConfig.WindSampleRate.class,
            c -> c.windSampleRate, (c, v) -> c.windSampleRate = v);
    /**
     * This is a plain toggle in the technical group and has no gate.
     */
    public static final ConfigField WIND_SKYLIGHT_CHECK = ConfigField.toggle("wind_skylight_check", "windSkylightCheck",
            c -> c.windSkylightCheck, (c, v) -> c.windSkylightCheck = v);
    /**
     * The range of 4 to 40 uses a whole-number step of 1.0, but the value is still stored as a
     * float, with no rounding in the setter.
     */
    public static final ConfigField WIND_RAYCAST_LENGTH = ConfigField.decimal("wind_raycast_length", "windRaycastLength",
            4.0F, 40.0F, 1.0F,
            c -> c.windRaycastLength, (c, v) -> c.windRaycastLength = v);
    /**
     * The id "debug_overlay_key" is shorter than the field name debugOverlayKeybindEnabled. This
     * is the only field gated by Gate.DEBUG_OVERLAY.
     */
    public static final ConfigField DEBUG_OVERLAY_KEYBIND_ENABLED = ConfigField.toggle("debug_overlay_key",
            "debugOverlayKeybindEnabled", c -> c.debugOverlayKeybindEnabled, (c, v) -> c.debugOverlayKeybindEnabled = v)
            .onlyWith(ConfigField.Gate.DEBUG_OVERLAY);

    // ---------------------------------------------------------------------------------------------
    // The ordered catalog
    // ---------------------------------------------------------------------------------------------

    /** Every describable field, in screen order. */
    public static final List<ConfigField> ALL = List.of(
            SPEED, AMPLITUDE_X, AMPLITUDE_Z, YAW_AMPLITUDE, SPIN_AMPLITUDE,
            WIND_SWING_CHAINS, WIND_ROTATION_MULTIPLIER, WEATHER_EFFECT_MODE,
            WIND_DIRECTIONAL_LEAN, WIND_SNOW_BOOST, WIND_NIGHT_BOOST, WIND_MOVE_INDOORS,
            WIND_INDOOR_INTENSITY, WIND_INDOOR_SPEED, WIND_WEATHER_BOOST_INDOORS,
            WIND_SMOOTHING, WIND_EXPOSURE_TRANSITION_SECONDS,
            PHYSICS_ENABLED, HIT_SWING_FORCE_MULTIPLIER,
            PHYSICS_REMOTE_PLAYER_HITS, PLAYER_PASS_THROUGH_LANTERN_COLLIDERS,
            PHYSICS_EXPLOSION_BURST_ENABLED, PHYSICS_EXPLOSION_BURST_FORCE,
            PHYSICS_EXPLOSION_BURST_RADIUS, PHYSICS_PENDULUM_GRAVITY, PHYSICS_PENDULUM_DAMPING,
            PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG, PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER,
            PHYSICS_BLOCK_HIT_IMPULSE, PHYSICS_HIT_KNOCKBACK_PER_LEVEL,
            PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK, PHYSICS_HAND_HIT_DAMPING_MIN_SCALE,
            PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE, PHYSICS_SIMULATION_DISTANCE,
            PHYSICS_WAKE_TICKS,
            WIND_SAMPLE_RATE, WIND_SKYLIGHT_CHECK, WIND_RAYCAST_LENGTH,
            DEBUG_OVERLAY_KEYBIND_ENABLED);

    /** The {@link LanternConfig} field names that stay off the screen. */
    public static final List<String> FILE_ONLY_FIELD_NAMES = List.of(
            "schemaVersion",
            "physicsAuroraWallLanterns",
            "physicsMacawsWallLanterns",
            "performanceOverlayKeybindEnabled");

    /**
     * This must be declared after ALL. Static fields initialise in textual order, so if it were
     * moved above ALL, indexById would loop over a null list and class initialisation would fail.
     */
    private static final Map<String, ConfigField> BY_ID = indexById();

    /**
     * The private constructor makes the class hold only static members; it is never instantiated.
     */
    private ConfigFields() {
    }

    /** The field with the given id, or {@code null} for an id this catalog does not describe. */
    public static ConfigField byId(String id) {
        // This returns null for an unknown id. A null id throws NullPointerException instead,
        // because maps made by Map.copyOf reject null lookups.
        return BY_ID.get(id);
    }

    /** The catalog position of a field ({@code -1} for a foreign one). */
    public static int order(ConfigField field) {
        // This uses List.indexOf on ALL, so order(SPEED) is 0 and
        // order(DEBUG_OVERLAY_KEYBIND_ENABLED) is 38 among the 39 entries. Passing null throws
        // NullPointerException, since lists from List.of reject null in indexOf.
        return ALL.indexOf(field);
    }

    /**
     * This runs once during class initialisation and fails that initialisation outright if ALL
     * holds two fields with the same id.
     */
    private static Map<String, ConfigField> indexById() {
        // A mutable map is needed here because put reports any earlier value, which is what the
        // duplicate check relies on.
        Map<String, ConfigField> byId = new LinkedHashMap<>();

        // Iteration follows ALL's order, so the error reports the later of two clashing fields.
        for (ConfigField field : ALL) {
            // put returns the previous mapping for that id, so a non-null result means an earlier
            // field already claimed it.
            if (byId.put(field.id(), field) != null) {
                // Because this throws inside a static initialiser, the first use of the class
                // surfaces it as an ExceptionInInitializerError.
                throw new IllegalStateException("Two config fields share the id " + field.id());
            }
        }

        // Map.copyOf yields an unmodifiable map that also throws NullPointerException for a null
        // id or field, so a field with a null id fails here as well.
        return Map.copyOf(byId);
    }
}
