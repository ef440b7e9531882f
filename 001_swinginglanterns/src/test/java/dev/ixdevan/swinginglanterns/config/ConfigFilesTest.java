/*
 * Checks, through SwingingLanterns.init run against the process working directory, which files the
 * mod writes under config/swinginglanterns and how it reads back legacy, malformed, empty and
 * partial ones. Each test starts from an emptied config tree (cleanGameDir), calls init with a
 * pair of side flags, and then parses what was written through read. All tests share that
 * directory and the static SwingingLanterns state, so init must run before read, and any static
 * state a test changes has to be put back before the next test.
 */
package dev.ixdevan.swinginglanterns.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ixdevan.swinginglanterns.SwingingLanterns;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The config files as a start of the mod writes, migrates and minimises them (the working directory is the game dir). */
class ConfigFilesTest {
    /**
     * Relative, so it resolves against the working directory; OverrideRulesTest writes its
     * override files through this same path.
     */
    static final Path DIR = Path.of("config", "swinginglanterns");

    @BeforeEach
    void cleanGameDir() throws IOException {
        if (Files.exists(Path.of("config"))) {
            try (Stream<Path> files = Files.walk(Path.of("config"))) {
                // Reverse order puts deeper paths before their parents, so each file is deleted
                // before the directory that holds it; a directory can only be deleted once it is
                // empty.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    static JsonObject read(String name) throws IOException {
        // getAsJsonObject throws when the top level is an array or a primitive, so a file of the
        // wrong shape fails the test here rather than at a later assertion.
        return JsonParser.parseString(Files.readString(DIR.resolve(name))).getAsJsonObject();
    }

    @Test
    void firstClientStartWritesEveryFileWithDefaults() throws IOException {
        SwingingLanterns.init(true, false);

        JsonObject main = read("swinginglanterns.json");
        assertEquals(26, main.get("schemaVersion").getAsInt());
        assertTrue(main.has("windSmoothing"));
        // Unlike windSmoothing, this key is absent even from a first write, so the assertions
        // cover both an included and an excluded field.
        assertFalse(main.has("debugOverlayKeybindEnabled"), "the disabled debug field is excluded");
        assertTrue(read("lantern_overrides.json").getAsJsonArray("forceEnable").toString()
                .contains("textiles_and_trinkets:ferrymans_lantern_blue"));
        assertTrue(read("raycast_ignored_blocks.json").getAsJsonArray("ignored").toString().contains("#minecraft:fences"));
        assertTrue(Files.readString(DIR.resolve("README.txt")).contains("lantern_overrides.json"));
    }

    @Test
    void dedicatedServerKeepsOnlyServerKeysAndRemovesClientFiles() throws IOException {
        SwingingLanterns.init(true, false);
        // The client start first creates every file, so the following server start has client keys
        // and client-only files to strip away.
        SwingingLanterns.init(false, true);

        JsonObject main = read("swinginglanterns.json");
        // Exactly two keys survive, the schema version and the pass-through flag; the JSON text is
        // the failure message so any extra key shows up.
        assertEquals(2, main.size(), main.toString());
        assertTrue(main.has("schemaVersion") && main.has("playerPassThroughLanternColliders"));
        assertFalse(Files.exists(DIR.resolve("raycast_ignored_blocks.json")));
        assertFalse(Files.exists(DIR.resolve("README.txt")));
        assertTrue(Files.exists(DIR.resolve("lantern_overrides.json")));
        // The dedicated-server flag is static and outlives this test, so it is cleared here to let
        // later tests in the same JVM start as a client.
        SwingingLanterns.DEDICATED_SERVER = false;
    }

    @Test
    void legacyOlderFileIsMigratedToTheNewPath() throws IOException {
        Files.createDirectories(Path.of("config"));
        // Legacy location: directly under config rather than in the swinginglanterns subfolder,
        // with schema 20, which is older than the 26 written on save.
        Files.writeString(Path.of("config", "swinginglanterns.json"),
                "{\"schemaVersion\": 20, \"windRotationMultiplier\": 3.5, \"physicsWakeTicks\": 5,"
                        + " \"weatherEffectMode\": \"EVERYWHERE\", \"speed\": 0.5}");

        SwingingLanterns.init(true, false);

        LanternConfig cfg = SwingingLanterns.CONFIG;
        // The stored 3.5 comes back as 2.0 and physicsWakeTicks 5 comes back as 20, so
        // out-of-range values are clamped during migration instead of rejected.
        assertEquals(2.0F, cfg.windRotationMultiplier, "clamped to its bound");
        assertEquals(20, cfg.physicsWakeTicks, "clamped to its lower bound");
        assertEquals(LanternConfig.WeatherEffectMode.OUTDOOR_ONLY, cfg.weatherEffectMode);
        assertEquals(0.12F, cfg.windSmoothing, "a missing key takes its default");
        JsonObject written = read("swinginglanterns.json");
        assertEquals(26, written.get("schemaVersion").getAsInt());
        // "speed" is not a field this test reads from LanternConfig, yet it is still present in
        // the rewritten file with its value of 0.5.
        assertEquals(0.5, written.get("speed").getAsDouble(), 1e-6, "a present value is kept");
    }

    @Test
    void malformedFilesAreReplacedByDefaults() throws IOException {
        Files.createDirectories(DIR);
        // Unterminated object and array text, so both files fail to parse; the README is
        // hand-edited to a 6-character body.
        Files.writeString(DIR.resolve("swinginglanterns.json"), "{ not json");
        Files.writeString(DIR.resolve("lantern_overrides.json"), "[1, 2");
        Files.writeString(DIR.resolve("README.txt"), "edited");

        SwingingLanterns.init(true, false);

        assertEquals(26, read("swinginglanterns.json").get("schemaVersion").getAsInt());
        assertEquals(2, read("lantern_overrides.json").get("schemaVersion").getAsInt());
        // The test treats a length above 100 as the rewritten text, which tells it apart from the
        // 6-character "edited" placed above.
        assertTrue(Files.readString(DIR.resolve("README.txt")).length() > 100, "a changed README is rewritten");
    }

    @Test
    void emptyOrNonObjectFilesAndANullVersionFallBackToDefaults() throws IOException {
        Files.createDirectories(DIR);
        // An empty main file, a null schema version and a top-level array each test a different
        // way a file can fail to yield a usable versioned object.
        Files.writeString(DIR.resolve("swinginglanterns.json"), "");
        Files.writeString(DIR.resolve("lantern_overrides.json"), "{\"schemaVersion\": null}");
        Files.writeString(DIR.resolve("raycast_ignored_blocks.json"), "[]");

        SwingingLanterns.init(true, false);

        assertEquals(26, read("swinginglanterns.json").get("schemaVersion").getAsInt());
        assertEquals(2, read("lantern_overrides.json").get("schemaVersion").getAsInt());
        assertTrue(read("raycast_ignored_blocks.json").getAsJsonArray("ignored").toString().contains("#minecraft:fences"));
    }
}
