/*
 * Holds the mod's lantern sway, wind and physics settings as one mutable object and moves them
 * between memory and a pretty-printed JSON file through Gson. load() picks the current file, or
 * the legacy one when only that exists, and parses it twice: once as a raw JsonObject to see which
 * keys are present, then into a LanternConfig. applyMissingDefaults then fills absent keys, clamps
 * ranges and sets the version, and load() calls save() when anything changed or the legacy path
 * was used. save() writes the whole object on clients but only the schema version and the player
 * pass-through flag on a dedicated server, and load() forces that rewrite when a server file still
 * holds client-only keys. Instances are plain value holders; copy, copyFrom, resetToDefaults and
 * contentEquals each list every field by hand.
 */
package dev.ixdevan.swinginglanterns.config;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import dev.ixdevan.swinginglanterns.SwingingLanterns;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * Every instance field is public and read or written directly. A new field must be added by hand
 * to resetToDefaults, copyFrom and contentEquals. When it needs a default or range on load, it
 * must also go into applyMissingDefaults. Unless a dedicated server must keep it, it must also go
 * into CLIENT_ONLY_KEYS.
 */
public final class LanternConfig {
    /**
     * Feature switches read by the Gson exclusion strategy below. While a flag is false, its
     * fields are neither written to nor read from the JSON file, so they keep their field
     * initializer values. With the values shown, only the debug overlay field is excluded.
     */
    public static final boolean PHYSICS_OPTIONS_ENABLED = true;
    public static final boolean PLAYER_PASS_THROUGH_OPTION_ENABLED = true;
    public static final boolean DEBUG_OVERLAY_OPTION_ENABLED = false;
    /**
     * These are Java field names, because FieldAttributes.getName returns the declared name, and
     * with no renaming annotations in this class that is also the JSON key. A name that does not
     * match a field exactly is simply never excluded.
     */
    private static final Set<String> PHYSICS_OPTION_FIELDS = Set.of(
        "physicsEnabled",
        "physicsBlockHitImpulse",
        "physicsHitKnockbackPerLevel",
        "physicsRemotePlayerHits",
        "physicsAuroraWallLanterns",
        "physicsMacawsWallLanterns",
        "physicsPendulumGravity",
        "physicsPendulumDamping",
        "physicsChainVelocityToRelativeLag",
        "physicsLanternRelativeDampingMultiplier",
        "physicsHandHitOscillationDecayPerTick",
        "physicsHandHitDampingMinScale",
        "physicsHandHitRelativeDampingMinScale",
        "physicsWakeTicks",
        "physicsExplosionBurstEnabled",
        "physicsExplosionBurstForce",
        "physicsExplosionBurstRadius",
        "physicsSimulationDistance"
    );
    /**
     * Single field names gated by the pass-through and debug overlay switches; like the set above,
     * they must match the field declarations exactly.
     */
    private static final String PASS_THROUGH_FIELD = "playerPassThroughLanternColliders";
    private static final String DEBUG_OVERLAY_FIELD = "debugOverlayKeybindEnabled";
    /**
     * Built once during class initialisation. The strategy only reads the switch constants and
     * name sets when Gson inspects fields, which happens after all of them are assigned.
     */
    private static final Gson GSON = buildGson();

    /**
     * The same strategy instance is registered for both directions. An excluded field therefore
     * never appears in a saved file, and a value for it in an existing file is ignored on read.
     */
    static Gson buildGson() {
        ExclusionStrategy disabledFeatureFields = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes field) {
                String name = field.getName();
                // Example with the current flags: for debugOverlayKeybindEnabled the third clause
                // is true, since its switch is false and the name matches, so the field is
                // skipped. For physicsEnabled the first clause is false because the physics switch
                // is true, so the field is kept.
                return (!PHYSICS_OPTIONS_ENABLED && PHYSICS_OPTION_FIELDS.contains(name))
                    || (!PLAYER_PASS_THROUGH_OPTION_ENABLED && PASS_THROUGH_FIELD.equals(name))
                    || (!DEBUG_OVERLAY_OPTION_ENABLED && DEBUG_OVERLAY_FIELD.equals(name));
            }

            @Override
            public boolean shouldSkipClass(Class<?> type) {
                // Whole types are never skipped, so the enum fields windSampleRate and
                // weatherEffectMode are always written and read, by constant name.
                return false;
            }
        };
        return new GsonBuilder()
            .setPrettyPrinting()
            .addSerializationExclusionStrategy(disabledFeatureFields)
            .addDeserializationExclusionStrategy(disabledFeatureFields)
            .create();
    }
    // Central config location: config/swinginglanterns/swinginglanterns.json
    static final Path CONFIG_DIR = Path.of("config", "swinginglanterns");
    /**
     * Every save() writes here, including the save that follows a read of the legacy file.
     */
    private static final Path CONFIG_PATH = CONFIG_DIR.resolve("swinginglanterns.json");
    /**
     * Older single-file location directly under config. load() reads it only when the new file is
     * absent, and nothing in this class writes to it or deletes it.
     */
    private static final Path LEGACY_CONFIG_PATH = Path.of("config", "swinginglanterns.json");
    // Current schema version; configs with any other version are migrated on load.
    private static final int CURRENT_VERSION = 26;
    // Keys that are client-only. Server-side configs do not need these entries.
    private static final String[] CLIENT_ONLY_KEYS = {
        "amplitudeX",
        "amplitudeZ",
        "yawAmplitude",
        "spinAmplitude",
        "speed",
        "windSmoothing",
        "windRotationMultiplier",
        "windDirectionalLean",
        "hitSwingForceMultiplier",
        "physicsEnabled",
        "physicsBlockHitImpulse",
        "physicsHitKnockbackPerLevel",
        "physicsRemotePlayerHits",
        "physicsAuroraWallLanterns",
        "physicsMacawsWallLanterns",
        "physicsPendulumGravity",
        "physicsPendulumDamping",
        "physicsChainVelocityToRelativeLag",
        "physicsLanternRelativeDampingMultiplier",
        "physicsHandHitOscillationDecayPerTick",
        "physicsHandHitDampingMinScale",
        "physicsHandHitRelativeDampingMinScale",
        "physicsWakeTicks",
        "physicsExplosionBurstEnabled",
        "physicsExplosionBurstForce",
        "physicsExplosionBurstRadius",
        "physicsSimulationDistance",
        "windSwingChains",
        "windMoveIndoors",
        "windWeatherBoostIndoors",
        "windIndoorIntensity",
        "windIndoorSpeed",
        "windNightBoost",
        "windSnowBoost",
        "windRaycastLength",
        "windSkylightCheck",
        "windSampleRate",
        "windExposureTransitionSeconds",
        "debugOverlayKeybindEnabled",
        "performanceOverlayKeybindEnabled",
        "weatherEffectMode"
    };
    /**
     * Defaults and bounds shared by the field initializers, resetToDefaults and the clamping in
     * applyMissingDefaults, so changing one here changes all three places. Several other defaults,
     * such as 4.0F for amplitudeX or 0.12F for windSmoothing, are literals repeated in those
     * places and must be edited in each.
     */
    public static final float DEFAULT_WIND_SNOW_BOOST = 0.10F;
    public static final float MAX_WIND_ROTATION_MULTIPLIER = 2.0F;
    public static final float MAX_HIT_SWING_FORCE_MULTIPLIER = 2.0F;
    public static final float DEFAULT_HIT_SWING_FORCE_MULTIPLIER = 1.0F;
    public static final boolean DEFAULT_PHYSICS_ENABLED = true;
    public static final float DEFAULT_PHYSICS_BLOCK_HIT_IMPULSE = 4.60F;
    public static final float DEFAULT_PHYSICS_PENDULUM_GRAVITY = 1.36F;
    public static final float DEFAULT_PHYSICS_PENDULUM_DAMPING = 0.058F;
    public static final float DEFAULT_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG = 0.043F;
    public static final float DEFAULT_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER = 0.96F;
    public static final float DEFAULT_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK = 0.0055F;
    public static final float DEFAULT_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE = 0.30F;
    public static final float DEFAULT_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE = 0.28F;
    public static final int DEFAULT_PHYSICS_WAKE_TICKS = 140;
    public static final boolean DEFAULT_PHYSICS_EXPLOSION_BURST_ENABLED = true;
    public static final float DEFAULT_PHYSICS_EXPLOSION_BURST_FORCE = 1.00F;
    public static final float DEFAULT_PHYSICS_EXPLOSION_BURST_RADIUS = 1.00F;
    public static final float MIN_PHYSICS_EXPLOSION_BURST_SCALE = 0.0F;
    public static final float MAX_PHYSICS_EXPLOSION_BURST_SCALE = 3.0F;
    public static final int DEFAULT_PHYSICS_SIMULATION_DISTANCE = 64;
    public static final int MIN_PHYSICS_SIMULATION_DISTANCE = 16;
    public static final int MAX_PHYSICS_SIMULATION_DISTANCE = 256;
    /**
     * Each MIN/MAX pair is the inclusive range applyMissingDefaults enforces for the matching
     * physics field on clients. A value exactly on a bound passes unchanged.
     */
    public static final float MIN_PHYSICS_BLOCK_HIT_IMPULSE = 0.5F;
    public static final float MAX_PHYSICS_BLOCK_HIT_IMPULSE = 9.0F;
    public static final float DEFAULT_PHYSICS_HIT_KNOCKBACK_PER_LEVEL = 2.75F;
    public static final float MIN_PHYSICS_HIT_KNOCKBACK_PER_LEVEL = 0.0F;
    public static final float MAX_PHYSICS_HIT_KNOCKBACK_PER_LEVEL = 5.0F;
    public static final boolean DEFAULT_PHYSICS_REMOTE_PLAYER_HITS = true;
    public static final boolean DEFAULT_PHYSICS_AURORA_WALL_LANTERNS = true;
    public static final boolean DEFAULT_PHYSICS_MACAWS_WALL_LANTERNS = true;
    public static final float MIN_PHYSICS_PENDULUM_GRAVITY = 0.30F;
    public static final float MAX_PHYSICS_PENDULUM_GRAVITY = 3.0F;
    public static final float MIN_PHYSICS_PENDULUM_DAMPING = 0.01F;
    public static final float MAX_PHYSICS_PENDULUM_DAMPING = 0.25F;
    public static final float MIN_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG = 0.0F;
    public static final float MAX_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG = 0.15F;
    public static final float MIN_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER = 0.25F;
    public static final float MAX_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER = 1.50F;
    public static final float MIN_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK = 0.001F;
    public static final float MAX_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK = 0.04F;
    public static final float MIN_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE = 0.10F;
    public static final float MAX_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE = 1.00F;
    public static final float MIN_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE = 0.10F;
    public static final float MAX_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE = 1.00F;
    public static final int MIN_PHYSICS_WAKE_TICKS = 20;
    public static final int MAX_PHYSICS_WAKE_TICKS = 400;

    // --- Pendulum lantern config ---
    public int schemaVersion = CURRENT_VERSION;
    // Horizontal sway amplitudes.
    public float amplitudeX = 4.0F;
    public float amplitudeZ = 2.5F;

    // Yaw around the chain's vertical axis.
    public float yawAmplitude = 1.3F;

    // Spin around the lantern's vertical axis.
    public float spinAmplitude = 0.6F;

    // Sway speed multiplier. 1.0 is normal speed.
    public float speed = 1.0F;

    /**
     * No range is enforced on load; the only correction is resetting a missing key to 0.12F.
     */
    public float windSmoothing = 0.12F;

    // Swing rotation multiplier. 1.0 = unchanged. Range: 0.0-2.0.
    public float windRotationMultiplier = 1.0F;

    // Directional lantern swing lean strength. Range: 0.0-2.0.
    public float windDirectionalLean = 1.7F;
    // Strike impulse multiplier. Higher values make successful lantern hits start larger swings.
    public float hitSwingForceMultiplier = DEFAULT_HIT_SWING_FORCE_MULTIPLIER;
    /**
     * Physics fields. On clients the numeric ones are clamped to their MIN/MAX pair on load. The
     * exceptions are the explosion burst fields and the simulation distance, which
     * applyMissingDefaults does not touch.
     */
    public boolean physicsEnabled = DEFAULT_PHYSICS_ENABLED;
    public float physicsBlockHitImpulse = DEFAULT_PHYSICS_BLOCK_HIT_IMPULSE;
    public float physicsHitKnockbackPerLevel = DEFAULT_PHYSICS_HIT_KNOCKBACK_PER_LEVEL;
    public boolean physicsRemotePlayerHits = DEFAULT_PHYSICS_REMOTE_PLAYER_HITS;
    public boolean physicsAuroraWallLanterns = DEFAULT_PHYSICS_AURORA_WALL_LANTERNS;
    public boolean physicsMacawsWallLanterns = DEFAULT_PHYSICS_MACAWS_WALL_LANTERNS;
    public float physicsPendulumGravity = DEFAULT_PHYSICS_PENDULUM_GRAVITY;
    public float physicsPendulumDamping = DEFAULT_PHYSICS_PENDULUM_DAMPING;
    public float physicsChainVelocityToRelativeLag = DEFAULT_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG;
    public float physicsLanternRelativeDampingMultiplier = DEFAULT_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER;
    public float physicsHandHitOscillationDecayPerTick = DEFAULT_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK;
    public float physicsHandHitDampingMinScale = DEFAULT_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE;
    public float physicsHandHitRelativeDampingMinScale = DEFAULT_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE;
    public int physicsWakeTicks = DEFAULT_PHYSICS_WAKE_TICKS;
    public boolean physicsExplosionBurstEnabled = DEFAULT_PHYSICS_EXPLOSION_BURST_ENABLED;
    public float physicsExplosionBurstForce = DEFAULT_PHYSICS_EXPLOSION_BURST_FORCE;
    public float physicsExplosionBurstRadius = DEFAULT_PHYSICS_EXPLOSION_BURST_RADIUS;
    public int physicsSimulationDistance = DEFAULT_PHYSICS_SIMULATION_DISTANCE;
    /**
     * Apart from schemaVersion, this is the only setting a dedicated server keeps. It is absent
     * from CLIENT_ONLY_KEYS, is written by the server branch of save(), and gets its default on
     * load in both environments.
     */
    public static final boolean DEFAULT_PLAYER_PASS_THROUGH = true;
    public boolean playerPassThroughLanternColliders = DEFAULT_PLAYER_PASS_THROUGH;

    public boolean windSwingChains = true;

    // Indoor behavior and boosters.
    public boolean windMoveIndoors = true;
    public boolean windWeatherBoostIndoors = false;
    /**
     * Indoor intensity and indoor speed are each clamped to 0.0-2.0 on client load, and the snow
     * boost below to 0.0-0.60.
     */
    public float windIndoorIntensity = 0.20F;
    public float windIndoorSpeed = 0.70F;
    public boolean windNightBoost = false;
    public float windSnowBoost = DEFAULT_WIND_SNOW_BOOST;

    /**
     * Clamped to 4.0-40.0 on client load; a missing key becomes 12.0F.
     */
    public float windRaycastLength = 12.0F;
    public boolean windSkylightCheck = true;
    /**
     * Gson reads an enum by constant name. An unknown name or an explicit JSON null leaves this
     * field null. applyMissingDefaults replaces that null with MEDIUM only on clients, so on a
     * dedicated server it can stay null in memory.
     */
    public WindSampleRate windSampleRate = WindSampleRate.MEDIUM;
    public float windExposureTransitionSeconds = 2.0F;
    /**
     * Excluded from reading and writing while DEBUG_OVERLAY_OPTION_ENABLED is false. After load it
     * therefore holds its initializer value false, and it is never written to a saved client file.
     */
    public boolean debugOverlayKeybindEnabled = false;
    public boolean performanceOverlayKeybindEnabled = false;

    // Weather sway mode. EVERYWHERE is mapped back to OUTDOOR_ONLY on load.
    public WeatherEffectMode weatherEffectMode = WeatherEffectMode.OUTDOOR_ONLY;

    /**
     * Stored by constant name. Only OFF and OUTDOOR_ONLY survive a client load, because
     * applyMissingDefaults rewrites EVERYWHERE.
     */
    public enum WeatherEffectMode {
        OFF,
        OUTDOOR_ONLY,
        EVERYWHERE
    }

    /**
     * Stored by constant name; a null or unrecognised value becomes MEDIUM on client load.
     */
    public enum WindSampleRate {
        LOW,
        MEDIUM,
        HIGH
    }

    /**
     * Assigns the same value the field initializers give, field by field. A reset object therefore
     * compares equal under contentEquals to a freshly constructed one. Nothing is written to disk;
     * the caller must call save().
     */
    public void resetToDefaults() {
        this.schemaVersion = CURRENT_VERSION;
        this.amplitudeX = 4.0F;
        this.amplitudeZ = 2.5F;
        this.yawAmplitude = 1.3F;
        this.spinAmplitude = 0.6F;
        this.speed = 1.0F;
        this.windSmoothing = 0.12F;
        this.windRotationMultiplier = 1.0F;
        this.windDirectionalLean = 1.7F;
        this.hitSwingForceMultiplier = DEFAULT_HIT_SWING_FORCE_MULTIPLIER;
        this.physicsEnabled = DEFAULT_PHYSICS_ENABLED;
        this.physicsBlockHitImpulse = DEFAULT_PHYSICS_BLOCK_HIT_IMPULSE;
        this.physicsHitKnockbackPerLevel = DEFAULT_PHYSICS_HIT_KNOCKBACK_PER_LEVEL;
        this.physicsRemotePlayerHits = DEFAULT_PHYSICS_REMOTE_PLAYER_HITS;
        this.physicsAuroraWallLanterns = DEFAULT_PHYSICS_AURORA_WALL_LANTERNS;
        this.physicsMacawsWallLanterns = DEFAULT_PHYSICS_MACAWS_WALL_LANTERNS;
        this.physicsPendulumGravity = DEFAULT_PHYSICS_PENDULUM_GRAVITY;
        this.physicsPendulumDamping = DEFAULT_PHYSICS_PENDULUM_DAMPING;
        this.physicsChainVelocityToRelativeLag = DEFAULT_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG;
        this.physicsLanternRelativeDampingMultiplier = DEFAULT_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER;
        this.physicsHandHitOscillationDecayPerTick = DEFAULT_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK;
        this.physicsHandHitDampingMinScale = DEFAULT_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE;
        this.physicsHandHitRelativeDampingMinScale = DEFAULT_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE;
        this.physicsWakeTicks = DEFAULT_PHYSICS_WAKE_TICKS;
        this.physicsExplosionBurstEnabled = DEFAULT_PHYSICS_EXPLOSION_BURST_ENABLED;
        this.physicsExplosionBurstForce = DEFAULT_PHYSICS_EXPLOSION_BURST_FORCE;
        this.physicsExplosionBurstRadius = DEFAULT_PHYSICS_EXPLOSION_BURST_RADIUS;
        this.physicsSimulationDistance = DEFAULT_PHYSICS_SIMULATION_DISTANCE;
        this.playerPassThroughLanternColliders = DEFAULT_PLAYER_PASS_THROUGH;
        this.windSwingChains = true;
        this.windMoveIndoors = true;
        this.windWeatherBoostIndoors = false;
        this.windIndoorIntensity = 0.20F;
        this.windIndoorSpeed = 0.70F;
        this.windNightBoost = false;
        this.windSnowBoost = DEFAULT_WIND_SNOW_BOOST;
        this.windRaycastLength = 12.0F;
        this.windSkylightCheck = true;
        this.windSampleRate = WindSampleRate.MEDIUM;
        this.windExposureTransitionSeconds = 2.0F;
        this.debugOverlayKeybindEnabled = false;
        this.performanceOverlayKeybindEnabled = false;
        this.weatherEffectMode = WeatherEffectMode.OUTDOOR_ONLY;
    }

    /**
     * Overwrites each field of this object from other, including schemaVersion, so holders of this
     * reference see the new values without the reference being replaced. All fields are primitives
     * or enum constants, so no mutable state is shared afterwards. A null other throws
     * NullPointerException on the first assignment.
     */
    public void copyFrom(LanternConfig other) {
        this.schemaVersion = other.schemaVersion;
        this.amplitudeX = other.amplitudeX;
        this.amplitudeZ = other.amplitudeZ;
        this.yawAmplitude = other.yawAmplitude;
        this.spinAmplitude = other.spinAmplitude;
        this.speed = other.speed;
        this.windSmoothing = other.windSmoothing;
        this.windRotationMultiplier = other.windRotationMultiplier;
        this.windDirectionalLean = other.windDirectionalLean;
        this.hitSwingForceMultiplier = other.hitSwingForceMultiplier;
        this.physicsEnabled = other.physicsEnabled;
        this.physicsBlockHitImpulse = other.physicsBlockHitImpulse;
        this.physicsHitKnockbackPerLevel = other.physicsHitKnockbackPerLevel;
        this.physicsRemotePlayerHits = other.physicsRemotePlayerHits;
        this.physicsAuroraWallLanterns = other.physicsAuroraWallLanterns;
        this.physicsMacawsWallLanterns = other.physicsMacawsWallLanterns;
        this.physicsPendulumGravity = other.physicsPendulumGravity;
        this.physicsPendulumDamping = other.physicsPendulumDamping;
        this.physicsChainVelocityToRelativeLag = other.physicsChainVelocityToRelativeLag;
        this.physicsLanternRelativeDampingMultiplier = other.physicsLanternRelativeDampingMultiplier;
        this.physicsHandHitOscillationDecayPerTick = other.physicsHandHitOscillationDecayPerTick;
        this.physicsHandHitDampingMinScale = other.physicsHandHitDampingMinScale;
        this.physicsHandHitRelativeDampingMinScale = other.physicsHandHitRelativeDampingMinScale;
        this.physicsWakeTicks = other.physicsWakeTicks;
        this.physicsExplosionBurstEnabled = other.physicsExplosionBurstEnabled;
        this.physicsExplosionBurstForce = other.physicsExplosionBurstForce;
        this.physicsExplosionBurstRadius = other.physicsExplosionBurstRadius;
        this.physicsSimulationDistance = other.physicsSimulationDistance;
        this.playerPassThroughLanternColliders = other.playerPassThroughLanternColliders;
        this.windSwingChains = other.windSwingChains;
        this.windMoveIndoors = other.windMoveIndoors;
        this.windWeatherBoostIndoors = other.windWeatherBoostIndoors;
        this.windIndoorIntensity = other.windIndoorIntensity;
        this.windIndoorSpeed = other.windIndoorSpeed;
        this.windNightBoost = other.windNightBoost;
        this.windSnowBoost = other.windSnowBoost;
        this.windRaycastLength = other.windRaycastLength;
        this.windSkylightCheck = other.windSkylightCheck;
        this.windSampleRate = other.windSampleRate;
        this.windExposureTransitionSeconds = other.windExposureTransitionSeconds;
        this.debugOverlayKeybindEnabled = other.debugOverlayKeybindEnabled;
        this.performanceOverlayKeybindEnabled = other.performanceOverlayKeybindEnabled;
        this.weatherEffectMode = other.weatherEffectMode;
    }

    /**
     * Builds a default instance and then overwrites every field, so later changes to either object
     * do not affect the other.
     */
    public LanternConfig copy() {
        LanternConfig copy = new LanternConfig();
        copy.copyFrom(this);
        return copy;
    }

    /**
     * Compares every field, including schemaVersion. Floats go through Float.compare rather than
     * ==, so two NaN values count as equal while 0.0F and -0.0F count as different. For example,
     * amplitudeX 0.0F against -0.0F makes the whole result false. A null other returns false.
     */
    public boolean contentEquals(LanternConfig other) {
        if (other == this) {
            return true;
        }
        return other != null
            && this.schemaVersion == other.schemaVersion
            && Float.compare(this.amplitudeX, other.amplitudeX) == 0
            && Float.compare(this.amplitudeZ, other.amplitudeZ) == 0
            && Float.compare(this.yawAmplitude, other.yawAmplitude) == 0
            && Float.compare(this.spinAmplitude, other.spinAmplitude) == 0
            && Float.compare(this.speed, other.speed) == 0
            && Float.compare(this.windSmoothing, other.windSmoothing) == 0
            && Float.compare(this.windRotationMultiplier, other.windRotationMultiplier) == 0
            && Float.compare(this.windDirectionalLean, other.windDirectionalLean) == 0
            && Float.compare(this.hitSwingForceMultiplier, other.hitSwingForceMultiplier) == 0
            && this.physicsEnabled == other.physicsEnabled
            && Float.compare(this.physicsBlockHitImpulse, other.physicsBlockHitImpulse) == 0
            && Float.compare(this.physicsHitKnockbackPerLevel, other.physicsHitKnockbackPerLevel) == 0
            && this.physicsRemotePlayerHits == other.physicsRemotePlayerHits
            && this.physicsAuroraWallLanterns == other.physicsAuroraWallLanterns
            && this.physicsMacawsWallLanterns == other.physicsMacawsWallLanterns
            && Float.compare(this.physicsPendulumGravity, other.physicsPendulumGravity) == 0
            && Float.compare(this.physicsPendulumDamping, other.physicsPendulumDamping) == 0
            && Float.compare(this.physicsChainVelocityToRelativeLag, other.physicsChainVelocityToRelativeLag) == 0
            && Float.compare(this.physicsLanternRelativeDampingMultiplier, other.physicsLanternRelativeDampingMultiplier) == 0
            && Float.compare(this.physicsHandHitOscillationDecayPerTick, other.physicsHandHitOscillationDecayPerTick) == 0
            && Float.compare(this.physicsHandHitDampingMinScale, other.physicsHandHitDampingMinScale) == 0
            && Float.compare(this.physicsHandHitRelativeDampingMinScale, other.physicsHandHitRelativeDampingMinScale) == 0
            && this.physicsWakeTicks == other.physicsWakeTicks
            && this.physicsExplosionBurstEnabled == other.physicsExplosionBurstEnabled
            && Float.compare(this.physicsExplosionBurstForce, other.physicsExplosionBurstForce) == 0
            && Float.compare(this.physicsExplosionBurstRadius, other.physicsExplosionBurstRadius) == 0
            && this.physicsSimulationDistance == other.physicsSimulationDistance
            && this.playerPassThroughLanternColliders == other.playerPassThroughLanternColliders
            && this.windSwingChains == other.windSwingChains
            && this.windMoveIndoors == other.windMoveIndoors
            && this.windWeatherBoostIndoors == other.windWeatherBoostIndoors
            && Float.compare(this.windIndoorIntensity, other.windIndoorIntensity) == 0
            && Float.compare(this.windIndoorSpeed, other.windIndoorSpeed) == 0
            && this.windNightBoost == other.windNightBoost
            && Float.compare(this.windSnowBoost, other.windSnowBoost) == 0
            && Float.compare(this.windRaycastLength, other.windRaycastLength) == 0
            && this.windSkylightCheck == other.windSkylightCheck
            && this.windSampleRate == other.windSampleRate
            && Float.compare(this.windExposureTransitionSeconds, other.windExposureTransitionSeconds) == 0
            && this.debugOverlayKeybindEnabled == other.debugOverlayKeybindEnabled
            && this.performanceOverlayKeybindEnabled == other.performanceOverlayKeybindEnabled
            && this.weatherEffectMode == other.weatherEffectMode;
    }

    // Reads config from disk or creates defaults on first launch.
    public static LanternConfig load() {
        // The parsed tree is kept so applyMissingDefaults and hasClientOnlyEntries can tell an
        // absent key from one that holds the default value, which the deserialised object alone
        // cannot show.
        JsonObject rawJson = null;
        boolean changed = false;
        LanternConfig cfg = null;
        Path loadPath = CONFIG_PATH;
        boolean legacyLoaded = false;

        // The legacy file is used only when the new one does not exist; if both exist, the legacy
        // file is ignored. Example: with only config/swinginglanterns.json present, loadPath
        // switches to it, and legacyLoaded forces a save that creates
        // config/swinginglanterns/swinginglanterns.json.
        if (!Files.exists(CONFIG_PATH) && Files.exists(LEGACY_CONFIG_PATH)) {
            loadPath = LEGACY_CONFIG_PATH;
            legacyLoaded = true;
        }

        // Still false when neither path exists, which sends a first launch straight to the
        // defaults below.
        if (Files.exists(loadPath)) {
            try (Reader reader = Files.newBufferedReader(loadPath)) {
                // getAsJsonObject throws IllegalStateException when the file holds valid JSON that
                // is not an object, such as an array or a number. That exception is in the catch
                // list below.
                rawJson = JsonParser.parseReader(reader).getAsJsonObject();
                // The tree already in memory is deserialised instead of reading the file again.
                // Gson builds the instance through the no-argument constructor, so keys absent
                // from the file keep their field initializer values. A value of the wrong type
                // makes Gson throw JsonSyntaxException, which is caught below.
                cfg = GSON.fromJson(rawJson, LanternConfig.class);
                if (cfg != null) {
                    // The result reports whether any default, clamp, enum replacement or version
                    // change altered cfg. It is combined with the server check and the legacy flag
                    // to decide whether the file is rewritten.
                    changed = applyMissingDefaults(cfg, rawJson);
                    // If config still has client-only fields on a dedicated server, normalize them.
                    if (isDedicatedServerEnvironment() && hasClientOnlyEntries(rawJson)) {
                        // Forces a rewrite even when no value needed a default, so the server
                        // branch of save() strips the client-only keys from the file.
                        changed = true;
                    }
                    // Saving after a legacy read copies the settings to the new path. The result
                    // of save() is ignored, so after a failed write the loaded config is still
                    // returned, and the next load reads the legacy file again.
                    if (changed || legacyLoaded) {
                        cfg.save();
                    }
                    return cfg;
                }
            } catch (IOException | JsonSyntaxException | IllegalStateException e) {
                // After an I/O, syntax or non-object failure, execution falls through to the defaults path
                // below, which overwrites the unreadable file with a fresh default one.
                SwingingLanterns.LOGGER.warn("Unable to read config, using defaults", e);
            }
        }

        // Reached on a first launch, when neither file exists, and after a read failure. When the
        // failure came from the legacy file, the defaults are written to the new path and the
        // legacy file stays as it was.
        cfg = new LanternConfig();
        cfg.save();
        return cfg;
    }

    /**
     * Returns true when the file was written. After logging, it returns false when the directory
     * or file could not be created or written. load() ignores the result.
     */
    public boolean save() {
        try {
            // createDirectories does nothing when the directory already exists, and it creates the
            // parent config directory first if that is missing.
            Files.createDirectories(CONFIG_DIR);
            // newBufferedWriter with no options truncates an existing file, so the old content is
            // replaced rather than appended to; the writer encodes UTF-8.
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                // If this is a dedicated server, never persist client-only fields.
                if (isDedicatedServerEnvironment()) {
                    // The server file is built as a JSON tree instead of by serialising this
                    // object, so exactly two keys are written whatever the in-memory client values
                    // are. Example output: schemaVersion 26 and playerPassThroughLanternColliders
                    // true.
                    JsonObject serverConfig = new JsonObject();
                    // Writes CURRENT_VERSION rather than this.schemaVersion, so a server file
                    // always carries the current version and the next server load sees no
                    // mismatch.
                    serverConfig.addProperty("schemaVersion", CURRENT_VERSION);
                    // Read from this object, so a pass-through value changed in memory on the
                    // server is the one persisted.
                    serverConfig.addProperty("playerPassThroughLanternColliders", playerPassThroughLanternColliders);
                    GSON.toJson(serverConfig, writer);
                    // Returning inside try-with-resources still flushes and closes the writer
                    // before the method exits.
                    return true;
                }

                // Client environment: persist the full config object as usual.
                GSON.toJson(this, writer);
            }
            return true;
        } catch (IOException | JsonIOException e) {
            // JsonIOException covers I/O errors Gson meets while writing to the writer; both kinds
            // end here and are reported as false.
            SwingingLanterns.LOGGER.warn("Unable to save config", e);
            return false;
        }
    }

    // Migrations set explicit defaults for older configs and bump version as needed.
    // Client-only fields are only migrated in client environments; on dedicated servers they are removed on save.
    static boolean applyMissingDefaults(LanternConfig cfg, JsonObject rawJson) {
        boolean changed = false;
        // A missing schemaVersion, or one held as an object or array, counts as version 0, so the
        // version update at the end fires for such files.
        int rawVersion = (rawJson != null && rawJson.has("schemaVersion") && rawJson.get("schemaVersion").isJsonPrimitive())
                ? rawJson.get("schemaVersion").getAsInt() : 0;
        // Read once, so the whole migration sees a single environment value.
        boolean dedicatedServer = isDedicatedServerEnvironment();

        // A key counts as missing only when it is absent; a key present with a JSON null value is
        // not missing here. A null rawJson marks every key as missing, so every default below is
        // applied.
        boolean missingWindSmoothing = rawJson == null || !rawJson.has("windSmoothing");
        boolean missingWindRotationMultiplier = rawJson == null || !rawJson.has("windRotationMultiplier");
        boolean missingWindDirectionalLean = rawJson == null || !rawJson.has("windDirectionalLean");
        boolean missingHitSwingForceMultiplier = rawJson == null || !rawJson.has("hitSwingForceMultiplier");
        boolean missingPhysicsEnabled = rawJson == null || !rawJson.has("physicsEnabled");
        boolean missingPhysicsBlockHitImpulse = rawJson == null || !rawJson.has("physicsBlockHitImpulse");
        boolean missingPhysicsHitKnockbackPerLevel = rawJson == null || !rawJson.has("physicsHitKnockbackPerLevel");
        boolean missingPhysicsRemotePlayerHits = rawJson == null || !rawJson.has("physicsRemotePlayerHits");
        boolean missingPhysicsAuroraWallLanterns = rawJson == null || !rawJson.has("physicsAuroraWallLanterns");
        boolean missingPhysicsMacawsWallLanterns = rawJson == null || !rawJson.has("physicsMacawsWallLanterns");
        boolean missingPhysicsPendulumGravity = rawJson == null || !rawJson.has("physicsPendulumGravity");
        boolean missingPhysicsPendulumDamping = rawJson == null || !rawJson.has("physicsPendulumDamping");
        boolean missingPhysicsChainVelocityToRelativeLag = rawJson == null || !rawJson.has("physicsChainVelocityToRelativeLag");
        boolean missingPhysicsLanternRelativeDampingMultiplier = rawJson == null || !rawJson.has("physicsLanternRelativeDampingMultiplier");
        boolean missingPhysicsHandHitOscillationDecayPerTick = rawJson == null || !rawJson.has("physicsHandHitOscillationDecayPerTick");
        boolean missingPhysicsHandHitDampingMinScale = rawJson == null || !rawJson.has("physicsHandHitDampingMinScale");
        boolean missingPhysicsHandHitRelativeDampingMinScale = rawJson == null || !rawJson.has("physicsHandHitRelativeDampingMinScale");
        boolean missingPhysicsWakeTicks = rawJson == null || !rawJson.has("physicsWakeTicks");
        boolean missingPlayerPassThroughLanternColliders = rawJson == null || !rawJson.has("playerPassThroughLanternColliders");
        boolean missingWindSwingChains = rawJson == null || !rawJson.has("windSwingChains");
        boolean missingWindMoveIndoors = rawJson == null || !rawJson.has("windMoveIndoors");
        boolean missingWindWeatherBoostIndoors = rawJson == null || !rawJson.has("windWeatherBoostIndoors");
        boolean missingWindIndoorIntensity = rawJson == null || !rawJson.has("windIndoorIntensity");
        boolean missingWindIndoorSpeed = rawJson == null || !rawJson.has("windIndoorSpeed");
        boolean missingWindNightBoost = rawJson == null || !rawJson.has("windNightBoost");
        boolean missingWindSnowBoost = rawJson == null || !rawJson.has("windSnowBoost");
        boolean missingWindRaycastLength = rawJson == null || !rawJson.has("windRaycastLength");
        boolean missingWindSkylightCheck = rawJson == null || !rawJson.has("windSkylightCheck");
        boolean missingWindSampleRate = rawJson == null || !rawJson.has("windSampleRate");
        boolean missingWindExposureTransitionSeconds = rawJson == null || !rawJson.has("windExposureTransitionSeconds");
        boolean missingDebugOverlayKeybindEnabled = rawJson == null || !rawJson.has("debugOverlayKeybindEnabled");
        boolean missingPerformanceOverlayKeybindEnabled = rawJson == null || !rawJson.has("performanceOverlayKeybindEnabled");
        boolean missingWeatherEffectMode = rawJson == null || !rawJson.has("weatherEffectMode");

        // Always migrate server common option: player pass-through lantern colliders.
        if (missingPlayerPassThroughLanternColliders) {
            cfg.playerPassThroughLanternColliders = DEFAULT_PLAYER_PASS_THROUGH;
            changed = true;
        }

        // On a dedicated server this whole block is skipped, so client-only values parsed from the
        // file are neither defaulted nor clamped; the server save drops them from the file anyway.
        // The amplitudes, speed, explosion burst fields and simulation distance have no block here
        // in either environment. They are kept as read, or at their initializer values when
        // absent.
        if (!dedicatedServer) {
            if (missingWindSmoothing) {
                // For an absent key this assignment repeats the value Gson already left from the
                // initializer. Its useful effect is setting changed, so load() rewrites the file
                // with the key included.
                cfg.windSmoothing = 0.12F;
                changed = true;
            }

            if (missingWindRotationMultiplier) {
                cfg.windRotationMultiplier = 1.0F;
                changed = true;
            } else if (cfg.windRotationMultiplier < 0.0F || cfg.windRotationMultiplier > MAX_WIND_ROTATION_MULTIPLIER) {
                // Clamping pattern used by every range check below: min caps the top and max lifts
                // the bottom. Example: 3.5 gives min(2.0, 3.5) = 2.0, then max(0.0, 2.0) = 2.0.
                // And -0.4 gives min(2.0, -0.4) = -0.4, then max(0.0, -0.4) = 0.0. Values already
                // inside the range never reach this line, so changed stays false for them.
                cfg.windRotationMultiplier = Math.max(0.0F, Math.min(MAX_WIND_ROTATION_MULTIPLIER, cfg.windRotationMultiplier));
                changed = true;
            }

            if (missingWindDirectionalLean) {
                cfg.windDirectionalLean = 1.7F;
                changed = true;
            } else if (cfg.windDirectionalLean < 0.0F || cfg.windDirectionalLean > 2.0F) {
                // The bounds here are literals, 0.0 to 2.0, rather than named constants.
                cfg.windDirectionalLean = Math.max(0.0F, Math.min(2.0F, cfg.windDirectionalLean));
                changed = true;
            }

            if (missingHitSwingForceMultiplier) {
                cfg.hitSwingForceMultiplier = DEFAULT_HIT_SWING_FORCE_MULTIPLIER;
                changed = true;
            } else if (cfg.hitSwingForceMultiplier < 0.0F || cfg.hitSwingForceMultiplier > MAX_HIT_SWING_FORCE_MULTIPLIER) {
                cfg.hitSwingForceMultiplier = Math.max(0.0F, Math.min(MAX_HIT_SWING_FORCE_MULTIPLIER, cfg.hitSwingForceMultiplier));
                changed = true;
            }

            if (missingPhysicsEnabled) {
                cfg.physicsEnabled = DEFAULT_PHYSICS_ENABLED;
                changed = true;
            }

            if (missingPhysicsBlockHitImpulse) {
                cfg.physicsBlockHitImpulse = DEFAULT_PHYSICS_BLOCK_HIT_IMPULSE;
                changed = true;
            } else if (cfg.physicsBlockHitImpulse < MIN_PHYSICS_BLOCK_HIT_IMPULSE
                || cfg.physicsBlockHitImpulse > MAX_PHYSICS_BLOCK_HIT_IMPULSE) {
                // Example: an impulse of 12.0 read from the file becomes 9.0, and one of 0.2
                // becomes 0.5.
                cfg.physicsBlockHitImpulse = Math.max(MIN_PHYSICS_BLOCK_HIT_IMPULSE,
                    Math.min(MAX_PHYSICS_BLOCK_HIT_IMPULSE, cfg.physicsBlockHitImpulse));
                changed = true;
            }

            if (missingPhysicsHitKnockbackPerLevel) {
                cfg.physicsHitKnockbackPerLevel = DEFAULT_PHYSICS_HIT_KNOCKBACK_PER_LEVEL;
                changed = true;
            } else if (cfg.physicsHitKnockbackPerLevel < MIN_PHYSICS_HIT_KNOCKBACK_PER_LEVEL
                || cfg.physicsHitKnockbackPerLevel > MAX_PHYSICS_HIT_KNOCKBACK_PER_LEVEL) {
                cfg.physicsHitKnockbackPerLevel = Math.max(MIN_PHYSICS_HIT_KNOCKBACK_PER_LEVEL,
                    Math.min(MAX_PHYSICS_HIT_KNOCKBACK_PER_LEVEL, cfg.physicsHitKnockbackPerLevel));
                changed = true;
            }

            if (missingPhysicsRemotePlayerHits) {
                cfg.physicsRemotePlayerHits = DEFAULT_PHYSICS_REMOTE_PLAYER_HITS;
                changed = true;
            }

            if (missingPhysicsAuroraWallLanterns) {
                cfg.physicsAuroraWallLanterns = DEFAULT_PHYSICS_AURORA_WALL_LANTERNS;
                changed = true;
            }

            if (missingPhysicsMacawsWallLanterns) {
                cfg.physicsMacawsWallLanterns = DEFAULT_PHYSICS_MACAWS_WALL_LANTERNS;
                changed = true;
            }

            if (missingPhysicsPendulumGravity) {
                cfg.physicsPendulumGravity = DEFAULT_PHYSICS_PENDULUM_GRAVITY;
                changed = true;
            } else if (cfg.physicsPendulumGravity < MIN_PHYSICS_PENDULUM_GRAVITY
                || cfg.physicsPendulumGravity > MAX_PHYSICS_PENDULUM_GRAVITY) {
                cfg.physicsPendulumGravity = Math.max(MIN_PHYSICS_PENDULUM_GRAVITY,
                    Math.min(MAX_PHYSICS_PENDULUM_GRAVITY, cfg.physicsPendulumGravity));
                changed = true;
            }

            if (missingPhysicsPendulumDamping) {
                cfg.physicsPendulumDamping = DEFAULT_PHYSICS_PENDULUM_DAMPING;
                changed = true;
            } else if (cfg.physicsPendulumDamping < MIN_PHYSICS_PENDULUM_DAMPING
                || cfg.physicsPendulumDamping > MAX_PHYSICS_PENDULUM_DAMPING) {
                cfg.physicsPendulumDamping = Math.max(MIN_PHYSICS_PENDULUM_DAMPING,
                    Math.min(MAX_PHYSICS_PENDULUM_DAMPING, cfg.physicsPendulumDamping));
                changed = true;
            }

            if (missingPhysicsChainVelocityToRelativeLag) {
                cfg.physicsChainVelocityToRelativeLag = DEFAULT_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG;
                changed = true;
            } else if (cfg.physicsChainVelocityToRelativeLag < MIN_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG
                || cfg.physicsChainVelocityToRelativeLag > MAX_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG) {
                cfg.physicsChainVelocityToRelativeLag = Math.max(MIN_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG,
                    Math.min(MAX_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG, cfg.physicsChainVelocityToRelativeLag));
                changed = true;
            }

            if (missingPhysicsLanternRelativeDampingMultiplier) {
                cfg.physicsLanternRelativeDampingMultiplier = DEFAULT_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER;
                changed = true;
            } else if (cfg.physicsLanternRelativeDampingMultiplier < MIN_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER
                || cfg.physicsLanternRelativeDampingMultiplier > MAX_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER) {
                cfg.physicsLanternRelativeDampingMultiplier = Math.max(MIN_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER,
                    Math.min(MAX_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER, cfg.physicsLanternRelativeDampingMultiplier));
                changed = true;
            }

            if (missingPhysicsHandHitOscillationDecayPerTick) {
                cfg.physicsHandHitOscillationDecayPerTick = DEFAULT_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK;
                changed = true;
            } else if (cfg.physicsHandHitOscillationDecayPerTick < MIN_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK
                || cfg.physicsHandHitOscillationDecayPerTick > MAX_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK) {
                cfg.physicsHandHitOscillationDecayPerTick = Math.max(MIN_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK,
                    Math.min(MAX_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK, cfg.physicsHandHitOscillationDecayPerTick));
                changed = true;
            }

            if (missingPhysicsHandHitDampingMinScale) {
                cfg.physicsHandHitDampingMinScale = DEFAULT_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE;
                changed = true;
            } else if (cfg.physicsHandHitDampingMinScale < MIN_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE
                || cfg.physicsHandHitDampingMinScale > MAX_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE) {
                cfg.physicsHandHitDampingMinScale = Math.max(MIN_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE,
                    Math.min(MAX_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE, cfg.physicsHandHitDampingMinScale));
                changed = true;
            }

            if (missingPhysicsHandHitRelativeDampingMinScale) {
                cfg.physicsHandHitRelativeDampingMinScale = DEFAULT_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE;
                changed = true;
            } else if (cfg.physicsHandHitRelativeDampingMinScale < MIN_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE
                || cfg.physicsHandHitRelativeDampingMinScale > MAX_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE) {
                cfg.physicsHandHitRelativeDampingMinScale = Math.max(MIN_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE,
                    Math.min(MAX_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE, cfg.physicsHandHitRelativeDampingMinScale));
                changed = true;
            }

            if (missingPhysicsWakeTicks) {
                cfg.physicsWakeTicks = DEFAULT_PHYSICS_WAKE_TICKS;
                changed = true;
            } else if (cfg.physicsWakeTicks < MIN_PHYSICS_WAKE_TICKS
                || cfg.physicsWakeTicks > MAX_PHYSICS_WAKE_TICKS) {
                // Integer clamp to 20-400 ticks; for example, 10 becomes 20 and 1000 becomes 400.
                cfg.physicsWakeTicks = Math.max(MIN_PHYSICS_WAKE_TICKS,
                    Math.min(MAX_PHYSICS_WAKE_TICKS, cfg.physicsWakeTicks));
                changed = true;
            }

            if (missingWindSwingChains) {
                cfg.windSwingChains = true;
                changed = true;
            }

            if (missingWindMoveIndoors) {
                cfg.windMoveIndoors = true;
                changed = true;
            }

            if (missingWindWeatherBoostIndoors) {
                cfg.windWeatherBoostIndoors = false;
                changed = true;
            }

            if (missingWindIndoorIntensity) {
                cfg.windIndoorIntensity = 0.20F;
                changed = true;
            } else if (cfg.windIndoorIntensity < 0.0F || cfg.windIndoorIntensity > 2.0F) {
                cfg.windIndoorIntensity = Math.max(0.0F, Math.min(2.0F, cfg.windIndoorIntensity));
                changed = true;
            }

            if (missingWindIndoorSpeed) {
                cfg.windIndoorSpeed = 0.70F;
                changed = true;
            } else if (cfg.windIndoorSpeed < 0.0F || cfg.windIndoorSpeed > 2.0F) {
                cfg.windIndoorSpeed = Math.max(0.0F, Math.min(2.0F, cfg.windIndoorSpeed));
                changed = true;
            }

            if (missingWindNightBoost) {
                cfg.windNightBoost = false;
                changed = true;
            }

            if (missingWindSnowBoost) {
                cfg.windSnowBoost = DEFAULT_WIND_SNOW_BOOST;
                changed = true;
            } else if (cfg.windSnowBoost < 0.0F || cfg.windSnowBoost > 0.60F) {
                // The narrowest range in this method, 0.0 to 0.60; for example, 0.9 becomes 0.60.
                cfg.windSnowBoost = Math.max(0.0F, Math.min(0.60F, cfg.windSnowBoost));
                changed = true;
            }

            if (missingWindRaycastLength) {
                cfg.windRaycastLength = 12.0F;
                changed = true;
            } else if (cfg.windRaycastLength < 4.0F || cfg.windRaycastLength > 40.0F) {
                // Example: a ray length of 2.0 becomes 4.0, and one of 50.0 becomes 40.0.
                cfg.windRaycastLength = Math.max(4.0F, Math.min(40.0F, cfg.windRaycastLength));
                changed = true;
            }

            if (missingWindSkylightCheck) {
                cfg.windSkylightCheck = true;
                changed = true;
            }

            // The null test catches an explicit JSON null and a name Gson could not map to a
            // constant, not only a missing key. Any of these becomes MEDIUM and marks the file for
            // rewriting.
            if (missingWindSampleRate || cfg.windSampleRate == null) {
                cfg.windSampleRate = WindSampleRate.MEDIUM;
                changed = true;
            }

            if (missingWindExposureTransitionSeconds) {
                cfg.windExposureTransitionSeconds = 2.0F;
                changed = true;
            } else if (cfg.windExposureTransitionSeconds < 0.0F || cfg.windExposureTransitionSeconds > 10.0F) {
                // Allowed range is 0 to 10 seconds; for example, 15.0 becomes 10.0.
                cfg.windExposureTransitionSeconds = Math.max(0.0F, Math.min(10.0F, cfg.windExposureTransitionSeconds));
                changed = true;
            }

            if (missingDebugOverlayKeybindEnabled) {
                cfg.debugOverlayKeybindEnabled = false;
                changed = true;
            }

            if (missingPerformanceOverlayKeybindEnabled) {
                cfg.performanceOverlayKeybindEnabled = false;
                changed = true;
            }

            if (missingWeatherEffectMode || cfg.weatherEffectMode == null) {
                // As with the sample rate, a null left by an unknown name or an explicit JSON null
                // is replaced here along with a missing key.
                cfg.weatherEffectMode = WeatherEffectMode.OUTDOOR_ONLY;
                changed = true;
            }
            // Map EVERYWHERE back to OUTDOOR_ONLY.
            if (cfg.weatherEffectMode == WeatherEffectMode.EVERYWHERE) {
                // This runs after the null check and whether or not the key was present, so a file
                // holding EVERYWHERE is rewritten with OUTDOOR_ONLY on the same load.
                cfg.weatherEffectMode = WeatherEffectMode.OUTDOOR_ONLY;
                changed = true;
            }
        }

        // Runs in both environments, and any mismatch, older or newer, is set to the current
        // value. Example: a file with schemaVersion 25, or with none (read as 0), ends with 26 and
        // changed true.
        if (rawVersion != CURRENT_VERSION) {
            cfg.schemaVersion = CURRENT_VERSION;
            changed = true;
        }

        // Covers only the edits made in this method; load() adds the legacy and server reasons for
        // saving.
        return changed;
    }

    // Identifies client-only fields in raw JSON. This allows minimization of server configs.
    private static boolean hasClientOnlyEntries(JsonObject rawJson) {
        // Returns at the first client-only key found. A key counts even when its value is JSON
        // null, because has only checks presence. Example: a server file holding only
        // schemaVersion and playerPassThroughLanternColliders returns false, since neither key is
        // in the list.
        if (rawJson == null) return false;
        for (String key : CLIENT_ONLY_KEYS) {
            if (rawJson.has(key)) return true;
        }
        return false;
    }

    /**
     * Reads the flag from SwingingLanterns on every call rather than caching it, so load, save and
     * applyMissingDefaults each follow its value at the moment they run.
     */
    private static boolean isDedicatedServerEnvironment() {
        return SwingingLanterns.DEDICATED_SERVER;
    }
}
