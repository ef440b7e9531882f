/*
 * Holds the lantern settings as public fields and stores them as pretty-printed JSON through Gson.
 * load reads the new path, or the legacy path when only that exists, parses it to a raw JSON tree
 * and binds that tree; applyMissingDefaults then uses the tree to fill absent keys, clamp
 * out-of-range values and stamp the schema version, and any change or legacy read makes load call
 * save. The dedicated-server flag from SwingingLanterns changes both halves: client settings are
 * then left alone and save writes only the schema version. Physics and pass-through fields are
 * excluded from Gson in both directions.
 */
package dev.ixdevan.swinginglanterns.config;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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

public final class LanternConfig {
    public static final boolean PHYSICS_OPTIONS_ENABLED = false;

    public static final boolean PLAYER_PASS_THROUGH_OPTION_ENABLED = false;

    /**
     * The exclusion strategy compares these names as strings, so they must match the field names
     * exactly; a field renamed without updating this set would start being written to and read
     * from the file.
     */
    private static final Set<String> PHYSICS_OPTION_FIELDS = Set.of(
            "physicsEnabled",
            "physicsBlockHitImpulse",
            "physicsPendulumGravity",
            "physicsPendulumDamping",
            "physicsChainVelocityToRelativeLag",
            "physicsLanternRelativeDampingMultiplier",
            "physicsHandHitOscillationDecayPerTick",
            "physicsHandHitDampingMinScale",
            "physicsHandHitRelativeDampingMinScale",
            "physicsWakeTicks"
    );
    private static final String PASS_THROUGH_FIELD = "playerPassThroughLanternColliders";

    private static final Gson GSON = buildGson();

    // Physics and pass-through fields are neither written to nor read from the config file.
    private static Gson buildGson() {
        ExclusionStrategy disabledFeatureFields = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes field) {
                // Matching uses the bare field name only, so a field with one of these names in
                // any class this Gson instance handles would be skipped too.
                String name = field.getName();
                if (PHYSICS_OPTION_FIELDS.contains(name)) {
                    return true;
                }
                return PASS_THROUGH_FIELD.equals(name);
            }

            @Override
            public boolean shouldSkipClass(Class<?> type) {
                return false;
            }
        };

        // Registering the strategy for deserialization as well as serialization means a key
        // hand-added to the file for one of these fields is ignored on load rather than applied.
        return new GsonBuilder()
                .setPrettyPrinting()
                .addSerializationExclusionStrategy(disabledFeatureFields)
                .addDeserializationExclusionStrategy(disabledFeatureFields)
                .create();
    }
    /**
     * Package-private so ConfigReadme writes into the same folder; the path is relative, so it
     * resolves against the process working directory.
     */
    static final Path CONFIG_DIR = Path.of("config", "swinginglanterns");
    private static final Path CONFIG_PATH = CONFIG_DIR.resolve("swinginglanterns.json");
    /**
     * Only ever read: load falls back to it when the new file is absent, and save always writes
     * CONFIG_PATH, so after a legacy load the settings are copied to the new location while the
     * old file stays in place.
     */
    private static final Path LEGACY_CONFIG_PATH = Path.of("config", "swinginglanterns.json");
    /**
     * A loaded file whose schemaVersion differs from this value, whether lower, higher or absent,
     * is stamped with it and saved again.
     */
    private static final int CURRENT_VERSION = 26;
    /**
     * Checked against the raw JSON, and only on a dedicated server: if any of these keys appears
     * in the file, load forces a save, and the server save writes just schemaVersion, which strips
     * them. The physics names are listed even though Gson skips those fields, because this check
     * reads the raw tree, not the bound object.
     */
    private static final String[] CLIENT_ONLY_KEYS = new String[]{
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
            "physicsPendulumGravity",
            "physicsPendulumDamping",
            "physicsChainVelocityToRelativeLag",
            "physicsLanternRelativeDampingMultiplier",
            "physicsHandHitOscillationDecayPerTick",
            "physicsHandHitDampingMinScale",
            "physicsHandHitRelativeDampingMinScale",
            "physicsWakeTicks",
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
     * Gson builds instances through the implicit no-argument constructor, so these initialisers
     * are the values kept for any key absent from the file, before applyMissingDefaults reassigns
     * them.
     */
    public int schemaVersion = CURRENT_VERSION;
    public float amplitudeX = 4.0f;
    public float amplitudeZ = 2.5f;
    public float yawAmplitude = 1.3f;
    public float spinAmplitude = 0.6f;
    public float speed = 1.0f;
    public float windSmoothing = 0.12f;
    public float windRotationMultiplier = 1.0f;
    public float windDirectionalLean = 1.7f;
    public float hitSwingForceMultiplier = 1.0f;
    /**
     * Because Gson never reads this field or the other physics and pass-through fields, a loaded
     * config always holds these initialiser values, whatever the file contains.
     */
    public boolean physicsEnabled = false;
    public float physicsBlockHitImpulse = DEFAULT_PHYSICS_BLOCK_HIT_IMPULSE;
    public float physicsPendulumGravity = DEFAULT_PHYSICS_PENDULUM_GRAVITY;
    public float physicsPendulumDamping = DEFAULT_PHYSICS_PENDULUM_DAMPING;
    public float physicsChainVelocityToRelativeLag = DEFAULT_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG;
    public float physicsLanternRelativeDampingMultiplier = DEFAULT_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER;
    public float physicsHandHitOscillationDecayPerTick = DEFAULT_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK;
    public float physicsHandHitDampingMinScale = DEFAULT_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE;
    public float physicsHandHitRelativeDampingMinScale = DEFAULT_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE;
    public int physicsWakeTicks = DEFAULT_PHYSICS_WAKE_TICKS;
    public boolean playerPassThroughLanternColliders = false;
    public boolean windSwingChains = true;
    public boolean windMoveIndoors = true;
    public boolean windWeatherBoostIndoors = false;
    public float windIndoorIntensity = 0.2f;
    public float windIndoorSpeed = 0.7f;
    public boolean windNightBoost = false;
    public float windSnowBoost = DEFAULT_WIND_SNOW_BOOST;
    public float windRaycastLength = 12.0f;
    public boolean windSkylightCheck = true;
    /**
     * Gson maps enums by constant name; a name it does not recognise leaves null here, which
     * applyMissingDefaults on a client replaces with MEDIUM.
     */
    public WindSampleRate windSampleRate = WindSampleRate.MEDIUM;
    public float windExposureTransitionSeconds = 2.0f;
    public boolean debugOverlayKeybindEnabled = false;
    public boolean performanceOverlayKeybindEnabled = false;
    public WeatherEffectMode weatherEffectMode = WeatherEffectMode.OUTDOOR_ONLY;

    public static final float DEFAULT_WIND_SNOW_BOOST = 0.1f;
    /**
     * Upper bound used when clamping hitSwingForceMultiplier: a file value of 3.5 becomes min(2.0,
     * 3.5) = 2.0, and -0.5 becomes max(0.0, -0.5) = 0.0.
     */
    public static final float MAX_HIT_SWING_FORCE_MULTIPLIER = 2.0f;
    public static final float DEFAULT_HIT_SWING_FORCE_MULTIPLIER = 1.0f;
    public static final boolean DEFAULT_PHYSICS_ENABLED = true;
    public static final float DEFAULT_PHYSICS_BLOCK_HIT_IMPULSE = 3.55f;
    public static final float DEFAULT_PHYSICS_PENDULUM_GRAVITY = 1.36f;
    public static final float DEFAULT_PHYSICS_PENDULUM_DAMPING = 0.058f;
    public static final float DEFAULT_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG = 0.043f;
    public static final float DEFAULT_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER = 0.96f;
    public static final float DEFAULT_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK = 0.0055f;
    public static final float DEFAULT_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE = 0.3f;
    public static final float DEFAULT_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE = 0.28f;
    public static final int DEFAULT_PHYSICS_WAKE_TICKS = 140;
    public static final float MIN_PHYSICS_BLOCK_HIT_IMPULSE = 0.5f;
    public static final float MAX_PHYSICS_BLOCK_HIT_IMPULSE = 6.0f;
    public static final float MIN_PHYSICS_PENDULUM_GRAVITY = 0.3f;
    public static final float MAX_PHYSICS_PENDULUM_GRAVITY = 3.0f;
    public static final float MIN_PHYSICS_PENDULUM_DAMPING = 0.01f;
    public static final float MAX_PHYSICS_PENDULUM_DAMPING = 0.25f;
    public static final float MIN_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG = 0.0f;
    public static final float MAX_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG = 0.15f;
    public static final float MIN_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER = 0.25f;
    public static final float MAX_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER = 1.5f;
    public static final float MIN_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK = 0.001f;
    public static final float MAX_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK = 0.04f;
    public static final float MIN_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE = 0.1f;
    public static final float MAX_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE = 1.0f;
    public static final float MIN_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE = 0.1f;
    public static final float MAX_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE = 1.0f;
    public static final int MIN_PHYSICS_WAKE_TICKS = 20;
    public static final int MAX_PHYSICS_WAKE_TICKS = 400;

    /** Restores every field to its built-in default. */
    public void resetToDefaults() {
        // Mirrors the field initialisers above and must be kept in step with them; it changes only
        // this instance, so a caller has to call save to persist the reset.
        schemaVersion = CURRENT_VERSION;
        amplitudeX = 4.0f;
        amplitudeZ = 2.5f;
        yawAmplitude = 1.3f;
        spinAmplitude = 0.6f;
        speed = 1.0f;
        windSmoothing = 0.12f;
        windRotationMultiplier = 1.0f;
        windDirectionalLean = 1.7f;
        hitSwingForceMultiplier = DEFAULT_HIT_SWING_FORCE_MULTIPLIER;
        physicsEnabled = false;
        physicsBlockHitImpulse = DEFAULT_PHYSICS_BLOCK_HIT_IMPULSE;
        physicsPendulumGravity = DEFAULT_PHYSICS_PENDULUM_GRAVITY;
        physicsPendulumDamping = DEFAULT_PHYSICS_PENDULUM_DAMPING;
        physicsChainVelocityToRelativeLag = DEFAULT_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG;
        physicsLanternRelativeDampingMultiplier = DEFAULT_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER;
        physicsHandHitOscillationDecayPerTick = DEFAULT_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK;
        physicsHandHitDampingMinScale = DEFAULT_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE;
        physicsHandHitRelativeDampingMinScale = DEFAULT_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE;
        physicsWakeTicks = DEFAULT_PHYSICS_WAKE_TICKS;
        playerPassThroughLanternColliders = false;
        windSwingChains = true;
        windMoveIndoors = true;
        windWeatherBoostIndoors = false;
        windIndoorIntensity = 0.2f;
        windIndoorSpeed = 0.7f;
        windNightBoost = false;
        windSnowBoost = DEFAULT_WIND_SNOW_BOOST;
        windRaycastLength = 12.0f;
        windSkylightCheck = true;
        windSampleRate = WindSampleRate.MEDIUM;
        windExposureTransitionSeconds = 2.0f;
        debugOverlayKeybindEnabled = false;
        performanceOverlayKeybindEnabled = false;
        weatherEffectMode = WeatherEffectMode.OUTDOOR_ONLY;
    }

    /**
     * Never returns null: a read or parse failure, a null binding or a missing file all end at the
     * default instance below.
     */
    public static LanternConfig load() {
        JsonObject rawJson = null;
        boolean changed = false;
        LanternConfig cfg = null;

        Path loadPath = CONFIG_PATH;
        boolean legacyLoaded = false;
        // The legacy file is used only when the new one is missing; when both exist the legacy
        // file is ignored.
        if (!Files.exists(CONFIG_PATH) && Files.exists(LEGACY_CONFIG_PATH)) {
            loadPath = LEGACY_CONFIG_PATH;
            legacyLoaded = true;
        }

        if (Files.exists(loadPath)) {
            try (Reader reader = Files.newBufferedReader(loadPath)) {
                // Parsing to a tree first lets applyMissingDefaults see which keys were really
                // present, which the bound object cannot show, since an absent key and an explicit
                // default look alike. getAsJsonObject throws IllegalStateException when the top
                // level is not an object, such as an array.
                rawJson = JsonParser.parseReader(reader).getAsJsonObject();
                cfg = GSON.fromJson(rawJson, LanternConfig.class);
                if (cfg != null) {
                    changed = applyMissingDefaults(cfg, rawJson);
                    // On a server, stray client keys force a rewrite even when nothing else
                    // changed, so the next file holds only schemaVersion.
                    if (isDedicatedServerEnvironment() && hasClientOnlyEntries(rawJson)) {
                        changed = true;
                    }
                    // legacyLoaded alone is enough to save, which is what moves a legacy file's
                    // settings to CONFIG_PATH.
                    if (changed || legacyLoaded) {
                        cfg.save();
                    }
                    return cfg;
                }
            } catch (IOException | JsonSyntaxException | IllegalStateException e) {
                SwingingLanterns.LOGGER.warn("Unable to read config, using defaults", e);
            }
        }

        cfg = new LanternConfig();
        cfg.save();
        return cfg;
    }

    public void save() {
        try {
            // newBufferedWriter fails when the parent folder is missing, so the folders are
            // created first; the writer then truncates any existing file.
            Files.createDirectories(CONFIG_DIR);
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                // Dedicated servers only persist the schema version.
                if (isDedicatedServerEnvironment()) {
                    JsonObject serverConfig = new JsonObject();
                    serverConfig.addProperty("schemaVersion", CURRENT_VERSION);
                    GSON.toJson(serverConfig, writer);
                } else {
                    // On clients every field except the Gson-excluded physics and pass-through
                    // ones is written, so those keys never appear in a file saved here.
                    GSON.toJson(this, writer);
                }
            }
        } catch (IOException e) {
            // A failed save is only logged; the in-memory values stay in effect for the caller.
            SwingingLanterns.LOGGER.warn("Unable to save config", e);
        }
    }

    /**
     * Returns true whenever it assigned a field, telling load to save. rawJson may be null, in
     * which case every key counts as missing and the version as 0. On a dedicated server the
     * client block is skipped entirely, so only the version check can report a change there.
     */
    static boolean applyMissingDefaults(LanternConfig cfg, JsonObject rawJson) {
        boolean changed = false;
        // A missing, JSON-null or non-primitive schemaVersion reads as 0, which never equals
        // CURRENT_VERSION, so such a file is always treated as outdated.
        int rawVersion = rawJson != null && rawJson.has("schemaVersion") && rawJson.get("schemaVersion").isJsonPrimitive()
                ? rawJson.get("schemaVersion").getAsInt() : 0;
        boolean dedicatedServer = isDedicatedServerEnvironment();
        // Presence is judged by key alone: a key written with a JSON null value counts as present
        // here.
        boolean missingWindSmoothing = rawJson == null || !rawJson.has("windSmoothing");
        boolean missingWindRotationMultiplier = rawJson == null || !rawJson.has("windRotationMultiplier");
        boolean missingWindDirectionalLean = rawJson == null || !rawJson.has("windDirectionalLean");
        boolean missingHitSwingForceMultiplier = rawJson == null || !rawJson.has("hitSwingForceMultiplier");
        boolean missingPhysicsEnabled = rawJson == null || !rawJson.has("physicsEnabled");
        boolean missingPhysicsBlockHitImpulse = rawJson == null || !rawJson.has("physicsBlockHitImpulse");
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

        if (!dedicatedServer) {
            if (missingWindSmoothing) {
                cfg.windSmoothing = 0.12f;
                changed = true;
            }
            if (missingWindRotationMultiplier) {
                cfg.windRotationMultiplier = 1.0f;
                changed = true;
            }
            if (missingWindDirectionalLean) {
                cfg.windDirectionalLean = 1.7f;
                changed = true;
            } else if (cfg.windDirectionalLean < 0.0f || cfg.windDirectionalLean > 2.0f) {
                cfg.windDirectionalLean = Math.max(0.0f, Math.min(2.0f, cfg.windDirectionalLean));
                changed = true;
            }
            if (missingHitSwingForceMultiplier) {
                cfg.hitSwingForceMultiplier = DEFAULT_HIT_SWING_FORCE_MULTIPLIER;
                changed = true;
            } else if (cfg.hitSwingForceMultiplier < 0.0f || cfg.hitSwingForceMultiplier > MAX_HIT_SWING_FORCE_MULTIPLIER) {
                cfg.hitSwingForceMultiplier = Math.max(0.0f, Math.min(MAX_HIT_SWING_FORCE_MULTIPLIER, cfg.hitSwingForceMultiplier));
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
                cfg.windIndoorIntensity = 0.2f;
                changed = true;
            } else if (cfg.windIndoorIntensity < 0.0f || cfg.windIndoorIntensity > 2.0f) {
                cfg.windIndoorIntensity = Math.max(0.0f, Math.min(2.0f, cfg.windIndoorIntensity));
                changed = true;
            }
            if (missingWindIndoorSpeed) {
                cfg.windIndoorSpeed = 0.7f;
                changed = true;
            } else if (cfg.windIndoorSpeed < 0.0f || cfg.windIndoorSpeed > 2.0f) {
                cfg.windIndoorSpeed = Math.max(0.0f, Math.min(2.0f, cfg.windIndoorSpeed));
                changed = true;
            }
            if (missingWindNightBoost) {
                cfg.windNightBoost = false;
                changed = true;
            }
            if (missingWindSnowBoost) {
                cfg.windSnowBoost = DEFAULT_WIND_SNOW_BOOST;
                changed = true;
            } else if (cfg.windSnowBoost < 0.0f || cfg.windSnowBoost > 0.6f) {
                cfg.windSnowBoost = Math.max(0.0f, Math.min(0.6f, cfg.windSnowBoost));
                changed = true;
            }
            if (missingWindRaycastLength) {
                cfg.windRaycastLength = 12.0f;
                changed = true;
            } else if (cfg.windRaycastLength < 4.0f || cfg.windRaycastLength > 40.0f) {
                cfg.windRaycastLength = Math.max(4.0f, Math.min(40.0f, cfg.windRaycastLength));
                changed = true;
            }
            if (missingWindSkylightCheck) {
                cfg.windSkylightCheck = true;
                changed = true;
            }
            // A null here comes from an enum name Gson did not recognise or an explicit null, and
            // is treated like a missing key.
            if (missingWindSampleRate || cfg.windSampleRate == null) {
                cfg.windSampleRate = WindSampleRate.MEDIUM;
                changed = true;
            }
            if (missingWindExposureTransitionSeconds) {
                cfg.windExposureTransitionSeconds = 2.0f;
                changed = true;
            } else if (cfg.windExposureTransitionSeconds < 0.0f || cfg.windExposureTransitionSeconds > 10.0f) {
                cfg.windExposureTransitionSeconds = Math.max(0.0f, Math.min(10.0f, cfg.windExposureTransitionSeconds));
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
            // EVERYWHERE is not kept; it falls back to OUTDOOR_ONLY like a missing value.
            if (missingWeatherEffectMode || cfg.weatherEffectMode == null) {
                cfg.weatherEffectMode = WeatherEffectMode.OUTDOOR_ONLY;
                changed = true;
            } else if (cfg.weatherEffectMode == WeatherEffectMode.EVERYWHERE) {
                cfg.weatherEffectMode = WeatherEffectMode.OUTDOOR_ONLY;
                changed = true;
            }
        }

        // Runs on servers too, outside the client block, so an outdated version alone is enough to
        // trigger a save.
        if (rawVersion != CURRENT_VERSION) {
            cfg.schemaVersion = CURRENT_VERSION;
            changed = true;
        }

        return changed;
    }

    /**
     * Stops at the first listed key found; a null tree has none.
     */
    private static boolean hasClientOnlyEntries(JsonObject rawJson) {
        if (rawJson == null) {
            return false;
        }
        for (String key : CLIENT_ONLY_KEYS) {
            if (rawJson.has(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read on each call, so load, save and applyMissingDefaults all follow the current value of
     * the SwingingLanterns flag.
     */
    private static boolean isDedicatedServerEnvironment() {
        return SwingingLanterns.DEDICATED_SERVER;
    }

    /**
     * Stored by constant name, so renaming a constant makes existing files load null here, which
     * applyMissingDefaults replaces with OUTDOOR_ONLY on clients.
     */
    public enum WeatherEffectMode {
        OFF,
        OUTDOOR_ONLY,
        EVERYWHERE
    }

    /**
     * Also stored by constant name; an unknown name loads as null and becomes MEDIUM on clients.
     */
    public enum WindSampleRate {
        LOW,
        MEDIUM,
        HIGH
    }
}
