/*
 * Loads, repairs, saves and resets the lantern settings kept as JSON under
 * config/swinginglanterns. load picks the current file or falls back to the older top-level file,
 * and parses it twice: once as a raw JsonObject to see which keys exist, and once into a
 * LanternConfig through Gson. applyMissingDefaults then fills absent keys and clamps out-of-range
 * values against the MIN_/MAX_ constants and reports whether anything changed, so that load writes
 * the file back. Dedicated servers keep and write only the schema version and the player
 * pass-through flag, while clients write every field except the debug overlay flag.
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

    /**
     * Of these flags, only DEBUG_OVERLAY_OPTION_ENABLED is read here, as the value
     * applyMissingDefaults assigns when the debug overlay key is absent.
     */
    public static final boolean PHYSICS_OPTIONS_ENABLED = true;
    public static final boolean PLAYER_PASS_THROUGH_OPTION_ENABLED = true;
    public static final boolean DEBUG_OVERLAY_OPTION_ENABLED = false;

    // Names of the physics option fields
    private static final Set<String> PHYSICS_OPTION_FIELDS = Set.of(
            "physicsEnabled",
            "physicsBlockHitImpulse",
            "physicsHitKnockbackPerLevel",
            "physicsRemotePlayerHits",
            "physicsAuroraWallLanterns",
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
     * Besides schemaVersion, this is the only key a dedicated server writes in save and the only
     * key applyMissingDefaults fills on a server.
     */
    private static final String PASS_THROUGH_FIELD = "playerPassThroughLanternColliders";
    /**
     * The exclusion strategy in buildGson matches this name, so the matching field is skipped both
     * when the file is read and when it is written.
     */
    private static final String DEBUG_OVERLAY_FIELD = "debugOverlayKeybindEnabled";

    /**
     * Built once during class initialization and shared by load and save; DEBUG_OVERLAY_FIELD is a
     * compile-time constant, so it is already set when buildGson runs.
     */
    private static final Gson GSON = buildGson();

    /**
     * Package-private factory for the pretty-printing Gson, registering one strategy for both
     * directions so a skipped field is neither read from JSON nor written to it.
     */
    static Gson buildGson() {
        ExclusionStrategy disabledFeatureFields = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes field) {
                // The match is on the Java field name only, so a field in any class with this name
                // would also be skipped by this Gson.
                String name = field.getName();
                // The debug overlay field is neither read from nor written to disk.
                return DEBUG_OVERLAY_FIELD.equals(name);
            }

            @Override
            public boolean shouldSkipClass(Class<?> c) {
                // No whole type is excluded; filtering happens field by field.
                return false;
            }
        };
        // Pretty printing keeps the file one key per line for hand editing.
        return new GsonBuilder()
                .setPrettyPrinting()
                .addSerializationExclusionStrategy(disabledFeatureFields)
                .addDeserializationExclusionStrategy(disabledFeatureFields)
                .create();
    }

    /**
     * A relative path, so it resolves against the process working directory; save creates it when
     * missing.
     */
    static final Path CONFIG_DIR = Path.of("config", "swinginglanterns");
    private static final Path CONFIG_PATH = CONFIG_DIR.resolve("swinginglanterns.json");
    /**
     * The older location one level up, read only when the new file is absent; save always writes
     * to CONFIG_PATH, and nothing here deletes this file.
     */
    private static final Path LEGACY_CONFIG_PATH = Path.of("config", "swinginglanterns.json");
    /**
     * Any file whose schemaVersion differs from this, including one without the key (read as 0),
     * is rewritten with this value by load.
     */
    private static final int CURRENT_VERSION = 26;

    // Client-only keys that might still exist in saved configs.
    // Used to trigger a re-save on dedicated servers to strip stale client-only data.
    private static final String[] CLIENT_ONLY_KEYS = {
            "amplitudeX", "amplitudeZ", "yawAmplitude", "spinAmplitude",
            "speed", "windSmoothing", "windRotationMultiplier", "windDirectionalLean",
            "hitSwingForceMultiplier",
            "physicsEnabled", "physicsBlockHitImpulse", "physicsHitKnockbackPerLevel", "physicsRemotePlayerHits",
            "physicsAuroraWallLanterns", "physicsPendulumGravity",
            "physicsPendulumDamping", "physicsChainVelocityToRelativeLag",
            "physicsLanternRelativeDampingMultiplier", "physicsHandHitOscillationDecayPerTick",
            "physicsHandHitDampingMinScale", "physicsHandHitRelativeDampingMinScale", "physicsWakeTicks",
            "physicsExplosionBurstEnabled", "physicsExplosionBurstForce", "physicsExplosionBurstRadius",
            "physicsSimulationDistance",
            "windSwingChains", "windMoveIndoors", "windWeatherBoostIndoors", "windIndoorIntensity", "windIndoorSpeed",
            "windNightBoost", "windSnowBoost", "windRaycastLength",
            "windSkylightCheck", "windSampleRate", "windExposureTransitionSeconds", "debugOverlayKeybindEnabled",
            "performanceOverlayKeybindEnabled",
            "weatherEffectMode"
    };

    public static final float DEFAULT_WIND_SNOW_BOOST = 0.1f;
    /**
     * The lower bound for hitSwingForceMultiplier is a literal 0 in applyMissingDefaults, not a
     * named constant.
     */
    public static final float MAX_HIT_SWING_FORCE_MULTIPLIER = 2f;
    public static final float DEFAULT_HIT_SWING_FORCE_MULTIPLIER = 1f;
    public static final boolean DEFAULT_PHYSICS_ENABLED = true;
    public static final float DEFAULT_PHYSICS_BLOCK_HIT_IMPULSE = 4.6f;
    public static final float DEFAULT_PHYSICS_PENDULUM_GRAVITY = 1.36f;
    public static final float DEFAULT_PHYSICS_PENDULUM_DAMPING = 0.058f;
    public static final float DEFAULT_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG = 0.043f;
    public static final float DEFAULT_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER = 0.96f;
    public static final float DEFAULT_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK = 0.0055f;
    public static final float DEFAULT_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE = 0.30f;
    public static final float DEFAULT_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE = 0.28f;
    public static final int DEFAULT_PHYSICS_WAKE_TICKS = 140;
    public static final boolean DEFAULT_PHYSICS_EXPLOSION_BURST_ENABLED = true;
    public static final float DEFAULT_PHYSICS_EXPLOSION_BURST_FORCE = 1.0f;
    public static final float DEFAULT_PHYSICS_EXPLOSION_BURST_RADIUS = 1.0f;
    /**
     * One range serves both the explosion burst force and radius; values outside 0 to 3 are
     * clamped on a client load.
     */
    public static final float MIN_PHYSICS_EXPLOSION_BURST_SCALE = 0f;
    public static final float MAX_PHYSICS_EXPLOSION_BURST_SCALE = 3f;
    /**
     * Clamped into 16 to 256 on a client load, for example 300 becomes 256 and 8 becomes 16.
     */
    public static final int DEFAULT_PHYSICS_SIMULATION_DISTANCE = 64;
    public static final int MIN_PHYSICS_SIMULATION_DISTANCE = 16;
    public static final int MAX_PHYSICS_SIMULATION_DISTANCE = 256;
    public static final float MIN_PHYSICS_BLOCK_HIT_IMPULSE = 0.5f;
    public static final float MAX_PHYSICS_BLOCK_HIT_IMPULSE = 9f;
    public static final float DEFAULT_PHYSICS_HIT_KNOCKBACK_PER_LEVEL = 2.75f;
    public static final float MIN_PHYSICS_HIT_KNOCKBACK_PER_LEVEL = 0f;
    public static final float MAX_PHYSICS_HIT_KNOCKBACK_PER_LEVEL = 5f;
    public static final boolean DEFAULT_PHYSICS_REMOTE_PLAYER_HITS = true;
    public static final boolean DEFAULT_PHYSICS_AURORA_WALL_LANTERNS = true;
    public static final float MIN_PHYSICS_PENDULUM_GRAVITY = 0.3f;
    public static final float MAX_PHYSICS_PENDULUM_GRAVITY = 3.0f;
    public static final float MIN_PHYSICS_PENDULUM_DAMPING = 0.01f;
    public static final float MAX_PHYSICS_PENDULUM_DAMPING = 0.25f;
    public static final float MIN_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG = 0f;
    public static final float MAX_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG = 0.15f;
    public static final float MIN_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER = 0.25f;
    public static final float MAX_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER = 1.5f;
    public static final float MIN_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK = 0.001f;
    public static final float MAX_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK = 0.04f;
    public static final float MIN_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE = 0.10f;
    public static final float MAX_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE = 1.0f;
    public static final float MIN_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE = 0.10f;
    public static final float MAX_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE = 1.0f;
    /**
     * Clamped into 20 to 400 on a client load; for example 500 becomes min(400, 500) = 400, then
     * max(20, 400) = 400.
     */
    public static final int MIN_PHYSICS_WAKE_TICKS = 20;
    public static final int MAX_PHYSICS_WAKE_TICKS = 400;

    /**
     * Written on every save; applyMissingDefaults compares the file's value with CURRENT_VERSION
     * to decide whether a rewrite is needed.
     */
    public int schemaVersion = CURRENT_VERSION;

    // Animation tuning
    public float amplitudeX = 4.0f;
    public float amplitudeZ = 2.5f;
    public float yawAmplitude = 1.3f;
    public float spinAmplitude = 0.6f;
    public float speed = 1.0f;
    public float windSmoothing = 0.12f;
    public float windRotationMultiplier = 1.0f;
    public float windDirectionalLean = 1.7f;
    /**
     * Field initializers hold the defaults: Gson builds the object with the no-argument
     * constructor, so any key absent from the file leaves the initializer value in place.
     */
    public float hitSwingForceMultiplier = DEFAULT_HIT_SWING_FORCE_MULTIPLIER;
    public boolean physicsEnabled = DEFAULT_PHYSICS_ENABLED;
    public float physicsBlockHitImpulse = DEFAULT_PHYSICS_BLOCK_HIT_IMPULSE;
    public float physicsHitKnockbackPerLevel = DEFAULT_PHYSICS_HIT_KNOCKBACK_PER_LEVEL;
    public boolean physicsRemotePlayerHits = DEFAULT_PHYSICS_REMOTE_PLAYER_HITS;
    public boolean physicsAuroraWallLanterns = DEFAULT_PHYSICS_AURORA_WALL_LANTERNS;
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
     * This default and its field are the only ones that also apply on a dedicated server.
     */
    public static final boolean DEFAULT_PLAYER_PASS_THROUGH = true;
    public boolean playerPassThroughLanternColliders = DEFAULT_PLAYER_PASS_THROUGH;

    // Wind dynamics
    public boolean windSwingChains = true;
    public boolean windMoveIndoors = true;
    public boolean windWeatherBoostIndoors = false;
    public float windIndoorIntensity = 0.2f;
    public float windIndoorSpeed = 0.7f;
    public boolean windNightBoost = false;
    public float windSnowBoost = DEFAULT_WIND_SNOW_BOOST;

    // Wind exposure
    public float windRaycastLength = 12.0f;
    public boolean windSkylightCheck = true;
    /**
     * Gson maps the enum by constant name; a name it does not know yields null, which
     * applyMissingDefaults replaces with MEDIUM.
     */
    public WindSampleRate windSampleRate = WindSampleRate.MEDIUM;
    public float windExposureTransitionSeconds = 2.0f;
    // Kept in memory, but excluded from the JSON file.
    public boolean debugOverlayKeybindEnabled = false;
    public boolean performanceOverlayKeybindEnabled = false;

    // Weather effects
    public WeatherEffectMode weatherEffectMode = WeatherEffectMode.OUTDOOR_ONLY;

    /**
     * Puts every field back to the same values as the field initializers, including schemaVersion,
     * without touching the disk; a caller must call save for the reset to persist. A field added
     * to the class but not here keeps its current value after a reset.
     */
    public void resetToDefaults() {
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
        physicsEnabled = DEFAULT_PHYSICS_ENABLED;
        physicsBlockHitImpulse = DEFAULT_PHYSICS_BLOCK_HIT_IMPULSE;
        physicsHitKnockbackPerLevel = DEFAULT_PHYSICS_HIT_KNOCKBACK_PER_LEVEL;
        physicsRemotePlayerHits = DEFAULT_PHYSICS_REMOTE_PLAYER_HITS;
        physicsAuroraWallLanterns = DEFAULT_PHYSICS_AURORA_WALL_LANTERNS;
        physicsPendulumGravity = DEFAULT_PHYSICS_PENDULUM_GRAVITY;
        physicsPendulumDamping = DEFAULT_PHYSICS_PENDULUM_DAMPING;
        physicsChainVelocityToRelativeLag = DEFAULT_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG;
        physicsLanternRelativeDampingMultiplier = DEFAULT_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER;
        physicsHandHitOscillationDecayPerTick = DEFAULT_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK;
        physicsHandHitDampingMinScale = DEFAULT_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE;
        physicsHandHitRelativeDampingMinScale = DEFAULT_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE;
        physicsWakeTicks = DEFAULT_PHYSICS_WAKE_TICKS;
        physicsExplosionBurstEnabled = DEFAULT_PHYSICS_EXPLOSION_BURST_ENABLED;
        physicsExplosionBurstForce = DEFAULT_PHYSICS_EXPLOSION_BURST_FORCE;
        physicsExplosionBurstRadius = DEFAULT_PHYSICS_EXPLOSION_BURST_RADIUS;
        physicsSimulationDistance = DEFAULT_PHYSICS_SIMULATION_DISTANCE;
        playerPassThroughLanternColliders = DEFAULT_PLAYER_PASS_THROUGH;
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
     * Returns a usable config in every handled case: the parsed and repaired file, or new defaults
     * when the file is absent or fails to parse. Any rewrite caused by a repair, a version change
     * or a legacy read goes to CONFIG_PATH through save.
     */
    public static LanternConfig load() {
        JsonObject rawJson = null;
        boolean changed = false;
        LanternConfig cfg = null;
        Path loadPath = CONFIG_PATH;
        boolean legacyLoaded = false;
        // The legacy file is used only when the new one is missing, so once a new file exists the
        // old one is ignored.
        if (!Files.exists(CONFIG_PATH) && Files.exists(LEGACY_CONFIG_PATH)) {
            loadPath = LEGACY_CONFIG_PATH;
            legacyLoaded = true;
        }

        // When neither file exists, control drops straight to the defaults path below, which
        // creates the new file.
        if (Files.exists(loadPath)) {
            try (Reader reader = Files.newBufferedReader(loadPath)) {
                // The raw tree is kept so applyMissingDefaults can tell a key that is absent from
                // one set to its default value. getAsJsonObject throws IllegalStateException for a
                // top-level array or for an empty file (parsed as JsonNull), and that is caught
                // below.
                rawJson = JsonParser.parseReader(reader).getAsJsonObject();
                // Parsing from the already-read tree avoids reading the file twice.
                cfg = GSON.fromJson(rawJson, LanternConfig.class);
                if (cfg != null) {
                    // This must follow fromJson, because it corrects the object Gson just produced
                    // and reads key presence from the same rawJson.
                    changed = applyMissingDefaults(cfg, rawJson);
                    // On a server, leftover client keys force a rewrite even when nothing else
                    // changed, so the two-key save strips them.
                    if (isDedicatedServerEnvironment() && hasClientOnlyEntries(rawJson)) {
                        changed = true;
                    }
                    // A legacy read always re-saves, which copies the settings into the new
                    // location even if nothing needed repair.
                    if (changed || legacyLoaded) {
                        cfg.save();
                    }
                    // Returning here skips the defaults path, so a successfully parsed file is
                    // never overwritten with defaults.
                    return cfg;
                }
            } catch (IOException | JsonSyntaxException | IllegalStateException e) {
                // After this warning control continues to the defaults path, which saves defaults
                // over CONFIG_PATH, so the unreadable content is replaced.
                SwingingLanterns.LOGGER.warn("Unable to read config, using defaults", e);
            }
        }

        cfg = new LanternConfig();
        // Writes the default file right away, so the next load finds it and takes the parse path.
        cfg.save();
        return cfg;
    }

    /**
     * Writes the current state to CONFIG_PATH, logging instead of throwing when the directory or
     * file cannot be written. On a dedicated server the in-memory values other than the
     * pass-through flag are not written.
     */
    public void save() {
        try {
            // Creates config/swinginglanterns and its parents when missing; this is a no-op when
            // the directory already exists.
            Files.createDirectories(CONFIG_DIR);
            // Opening the writer truncates any existing file, so the content is the new JSON only.
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                if (isDedicatedServerEnvironment()) {
                    // Built by hand rather than from this object, so the version written is
                    // CURRENT_VERSION even if schemaVersion was changed in memory.
                    JsonObject serverConfig = new JsonObject();
                    serverConfig.addProperty("schemaVersion", CURRENT_VERSION);
                    serverConfig.addProperty(PASS_THROUGH_FIELD, playerPassThroughLanternColliders);
                    GSON.toJson(serverConfig, writer);
                } else {
                    // Keys filtered during serialization — disabled features are not written to disk.
                    GSON.toJson(this, writer);
                }
            }
        } catch (IOException e) {
            // The file may be left empty or partial if writing fails after the writer opened; the
            // next load then falls back to defaults.
            SwingingLanterns.LOGGER.warn("Unable to save config", e);
        }
    }

    /**
     * Returns true when cfg was altered or the file needs rewriting. A key counts as missing only
     * when absent from rawJson, and a null rawJson counts every key as missing. Assigning a
     * default to a missing key mostly repeats the initializer value but sets changed, which makes
     * load re-save. Present values are clamped into their ranges only on clients.
     */
    static boolean applyMissingDefaults(LanternConfig cfg, JsonObject rawJson) {
        boolean changed = false;
        // A missing or non-primitive schemaVersion reads as 0, which never equals CURRENT_VERSION
        // and so always sets changed at the end.
        int rawVersion = rawJson != null && rawJson.has("schemaVersion") && rawJson.get("schemaVersion").isJsonPrimitive()
                ? rawJson.get("schemaVersion").getAsInt() : 0;
        // Read once so every branch below sees the same answer.
        boolean dedicatedServer = isDedicatedServerEnvironment();
        // Presence flags are all taken from the raw JSON before any field is changed, since the
        // deserialized object cannot tell an absent key from one holding the default.
        boolean missingWindSmoothing = rawJson == null || !rawJson.has("windSmoothing");
        boolean missingWindRotationMultiplier = rawJson == null || !rawJson.has("windRotationMultiplier");
        boolean missingWindDirectionalLean = rawJson == null || !rawJson.has("windDirectionalLean");
        boolean missingHitSwingForceMultiplier = rawJson == null || !rawJson.has("hitSwingForceMultiplier");
        boolean missingPhysicsEnabled = rawJson == null || !rawJson.has("physicsEnabled");
        boolean missingPhysicsBlockHitImpulse = rawJson == null || !rawJson.has("physicsBlockHitImpulse");
        boolean missingPhysicsHitKnockbackPerLevel = rawJson == null || !rawJson.has("physicsHitKnockbackPerLevel");
        boolean missingPhysicsRemotePlayerHits = rawJson == null || !rawJson.has("physicsRemotePlayerHits");
        boolean missingPhysicsAuroraWallLanterns = rawJson == null || !rawJson.has("physicsAuroraWallLanterns");
        boolean missingPhysicsPendulumGravity = rawJson == null || !rawJson.has("physicsPendulumGravity");
        boolean missingPhysicsPendulumDamping = rawJson == null || !rawJson.has("physicsPendulumDamping");
        boolean missingPhysicsChainVelocityToRelativeLag = rawJson == null || !rawJson.has("physicsChainVelocityToRelativeLag");
        boolean missingPhysicsLanternRelativeDampingMultiplier = rawJson == null
                || !rawJson.has("physicsLanternRelativeDampingMultiplier");
        boolean missingPhysicsHandHitOscillationDecayPerTick = rawJson == null
                || !rawJson.has("physicsHandHitOscillationDecayPerTick");
        boolean missingPhysicsHandHitDampingMinScale = rawJson == null
                || !rawJson.has("physicsHandHitDampingMinScale");
        boolean missingPhysicsHandHitRelativeDampingMinScale = rawJson == null
                || !rawJson.has("physicsHandHitRelativeDampingMinScale");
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

        // Client-only fields are filled in and clamped only on client installs.
        if (missingPlayerPassThroughLanternColliders) {
            // This key is handled before the server check, so a server file without it is also
            // repaired and re-saved.
            cfg.playerPassThroughLanternColliders = DEFAULT_PLAYER_PASS_THROUGH;
            changed = true;
        }

        // On a server the block below is skipped entirely, so client values are neither defaulted
        // nor clamped and, with the two-key server save, never persisted.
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

            if (missingPhysicsEnabled) {
                cfg.physicsEnabled = DEFAULT_PHYSICS_ENABLED;
                changed = true;
            }
            if (missingPhysicsBlockHitImpulse) {
                cfg.physicsBlockHitImpulse = DEFAULT_PHYSICS_BLOCK_HIT_IMPULSE;
                changed = true;
            } else if (cfg.physicsBlockHitImpulse < MIN_PHYSICS_BLOCK_HIT_IMPULSE
                    || cfg.physicsBlockHitImpulse > MAX_PHYSICS_BLOCK_HIT_IMPULSE) {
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
                cfg.physicsWakeTicks = Math.max(MIN_PHYSICS_WAKE_TICKS,
                        Math.min(MAX_PHYSICS_WAKE_TICKS, cfg.physicsWakeTicks));
                changed = true;
            }
            // Burst force, burst radius and simulation distance have no absent-key branch: a
            // missing key keeps its initializer default, which already lies in range, so only
            // present values are clamped here and a missing key alone does not set changed.
            if (cfg.physicsExplosionBurstForce < MIN_PHYSICS_EXPLOSION_BURST_SCALE
                    || cfg.physicsExplosionBurstForce > MAX_PHYSICS_EXPLOSION_BURST_SCALE) {
                cfg.physicsExplosionBurstForce = Math.max(MIN_PHYSICS_EXPLOSION_BURST_SCALE,
                        Math.min(MAX_PHYSICS_EXPLOSION_BURST_SCALE, cfg.physicsExplosionBurstForce));
                changed = true;
            }
            if (cfg.physicsExplosionBurstRadius < MIN_PHYSICS_EXPLOSION_BURST_SCALE
                    || cfg.physicsExplosionBurstRadius > MAX_PHYSICS_EXPLOSION_BURST_SCALE) {
                cfg.physicsExplosionBurstRadius = Math.max(MIN_PHYSICS_EXPLOSION_BURST_SCALE,
                        Math.min(MAX_PHYSICS_EXPLOSION_BURST_SCALE, cfg.physicsExplosionBurstRadius));
                changed = true;
            }
            if (cfg.physicsSimulationDistance < MIN_PHYSICS_SIMULATION_DISTANCE
                    || cfg.physicsSimulationDistance > MAX_PHYSICS_SIMULATION_DISTANCE) {
                cfg.physicsSimulationDistance = Math.max(MIN_PHYSICS_SIMULATION_DISTANCE,
                        Math.min(MAX_PHYSICS_SIMULATION_DISTANCE, cfg.physicsSimulationDistance));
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
            // A present key with an unknown name deserializes to null, so it is handled the same
            // as a missing key.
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
            // The exclusion strategy keeps this key out of the file save writes, so on a client it
            // is absent after a save, this branch sets changed, and load rewrites the file.
            if (missingDebugOverlayKeybindEnabled) {
                cfg.debugOverlayKeybindEnabled = DEBUG_OVERLAY_OPTION_ENABLED;
                changed = true;
            }
            if (missingPerformanceOverlayKeybindEnabled) {
                cfg.performanceOverlayKeybindEnabled = false;
                changed = true;
            }

            // A null here means the key was absent or named no known constant; both get
            // OUTDOOR_ONLY.
            if (missingWeatherEffectMode || cfg.weatherEffectMode == null) {
                cfg.weatherEffectMode = WeatherEffectMode.OUTDOOR_ONLY;
                changed = true;
            } else if (cfg.weatherEffectMode == WeatherEffectMode.EVERYWHERE) {
                cfg.weatherEffectMode = WeatherEffectMode.OUTDOOR_ONLY;
                changed = true;
            }
        }

        // Runs for servers and clients alike; for example a file holding 25 gets 26 and sets
        // changed.
        if (rawVersion != CURRENT_VERSION) {
            cfg.schemaVersion = CURRENT_VERSION;
            changed = true;
        }
        return changed;
    }

    /**
     * Reports whether the raw JSON still holds any client-only key, stopping at the first match; a
     * null tree has none.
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
     * Checks go through this one method so every branch in the class reads the same environment
     * flag.
     */
    private static boolean isDedicatedServerEnvironment() {
        return SwingingLanterns.DEDICATED_SERVER;
    }

    /**
     * Read back by Gson from constant names; an unknown name becomes null and is replaced with
     * MEDIUM on a client load.
     */
    public enum WindSampleRate {
        LOW,
        MEDIUM,
        HIGH
    }

    /**
     * EVERYWHERE can be held in memory, but a client load rewrites it to OUTDOOR_ONLY.
     */
    public enum WeatherEffectMode {
        OFF,
        OUTDOOR_ONLY,
        EVERYWHERE
    }
}
