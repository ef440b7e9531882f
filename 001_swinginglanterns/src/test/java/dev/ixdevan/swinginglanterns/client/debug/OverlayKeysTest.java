package dev.ixdevan.swinginglanterns.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The overlay keys and the HUD layer both trackers draw through, on the Forge start. */
class OverlayKeysTest {
    private static final String PERF_KEY = "key.swinginglanterns.performance_overlay";

    @TempDir
    Path dir;

    /**
     * Unlike the compat tests, this uses the temp dir itself as the game dir, so a config written
     * into dir is picked up by the run.
     */
    private List<String> run(String... script) throws Exception {
        return StandInRun.run("forge", dir, script);
    }

    @Test
    void thePerformanceKeyTogglesTheOverlayWhoseFiguresCountTheLanternsInView() throws Exception {
        Files.createDirectories(dir.resolve("config/swinginglanterns"));
        Files.writeString(dir.resolve("config/swinginglanterns/swinginglanterns.json"), "{\"performanceOverlayKeybindEnabled\": true}");
        List<String> out = run(
                "block 0 70 0 minecraft:stone", "block 0 69 0 minecraft:lantern hanging=true",
                "block 2 70 0 minecraft:stone", "block 2 69 0 minecraft:iron_chain", "block 2 68 0 minecraft:lantern hanging=true",
                "join", "tick 2",
                "press " + PERF_KEY, "tick 10", "shot on.png",
                "press " + PERF_KEY, "tick 1", "shot off.png");
        String all = String.join("\n", out);
        assertTrue(out.contains("key mapping " + PERF_KEY + " (default key 299)"), all);
        assertTrue(out.contains("  text \"Lantern Perf (last / avg 10f)\""), all);
        // Two lanterns in view, one of them under a chain, every frame.
        assertTrue(out.stream().anyMatch(l -> l.matches("  text \"Submit: .* \\| renders 2 / 2\\.0 \\| chain 1 / 1\\.0\"")), all);
        // Both lanterns have physics enabled and none is disabled, both in the last frame and in
        // the ten-frame average.
        assertTrue(out.stream().anyMatch(l -> l.matches("  text \"Physics: .* \\| enabled 2 / 2\\.0 \\| disabled 0 / 0\\.0\"")), all);
        // The line after the echoed "> shot off.png" command is that screenshot's result; 0 px
        // drawn shows the second key press hid the overlay.
        String off = out.get(out.indexOf("> shot off.png") + 1);
        assertTrue(off.endsWith(" 0 px drawn"), off);
        // Exactly one title line appears in the whole output, so only shot on.png drew the
        // overlay.
        assertEquals(1, out.stream().filter(l -> l.startsWith("  text")).filter(l -> l.contains("Lantern Perf")).count());
    }

    @Test
    void thePhysicsFiguresAndTimesAreWhatTheUpdatesDid() throws Exception {
        Files.createDirectories(dir.resolve("config/swinginglanterns"));
        // No sway, so a lantern at rest sleeps; beyond the 16-block simulation distance one is skipped.
        Files.writeString(dir.resolve("config/swinginglanterns/swinginglanterns.json"),
                "{\"performanceOverlayKeybindEnabled\": true, \"physicsSimulationDistance\": 16, \"amplitudeX\": 0, \"amplitudeZ\": 0}");
        List<String> out = run(
                "block 0 70 0 minecraft:stone", "block 0 69 0 minecraft:lantern hanging=true",
                "block 0 70 40 minecraft:stone", "block 0 69 40 minecraft:lantern hanging=true",
                "join", "press " + PERF_KEY, "tick 10", "shot still.png",
                "snowball 0.5 69.5 -3 0.5 69.5 0.5", "tick 8", "shot hit.png");
        String all = String.join("\n", out);
        // The echoed shot commands split the output: still covers the first shot up to the second,
        // and struck covers everything from the second shot on.
        int hit = out.indexOf("> shot hit.png");
        List<String> still = out.subList(out.indexOf("> shot still.png"), hit);
        List<String> struck = out.subList(hit, out.size());
        // In the last frame before the hit there is one sleep skip and one cull skip, one for each
        // of the script's two lanterns.
        assertTrue(still.stream().anyMatch(l -> l.matches("  text \"Sleep skips: 1 / .* \\| cull skips 1 / .*\"")), all);
        // With both lanterns skipped, no substeps or collider checks run, in the last frame or on
        // average.
        assertTrue(still.contains("  text \"Substeps: 0 / 0.0 | collider checks 0 / 0.0\""), all);
        // The struck lantern steps, checks its colliders and samples entities; every time column moved.
        assertTrue(struck.stream().anyMatch(l -> l.matches("  text \"Substeps: [1-9]\\d* / .* \\| collider checks [1-9]\\d* / .*\"")), all);
        // The negative lookahead rejects an average of exactly 0.0.
        assertTrue(struck.stream().anyMatch(l -> l.matches("  text \"Collision samples: \\d+ / (?!0\\.0 ).*")), all);
        // Each timing row must show a nonzero last value after the hit; a row reading ": 0.000 /"
        // fails.
        for (String row : List.of("Update", "Submit", "Physics")) {
            assertTrue(struck.stream().anyMatch(l -> l.startsWith("  text \"" + row + ": ") && !l.contains(": 0.000 /")), all);
        }
    }

    @Test
    void noOverlayKeyIsRegisteredWhileTheOptionIsOff() throws Exception {
        // No config is written here, so the key option keeps its starting value, and the presses
        // find no mappings.
        List<String> out = run("join", "press " + PERF_KEY, "press key.swinginglanterns.debug_overlay", "tick 2", "shot hud.png");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("key mapping")), String.join("\n", out));
        assertTrue(out.contains("no key mapping " + PERF_KEY + " is registered"));
        assertTrue(out.contains("no key mapping key.swinginglanterns.debug_overlay is registered"));
        // The last output line is the screenshot result, and nothing is drawn because neither key
        // press had any effect.
        assertTrue(out.get(out.size() - 1).endsWith(" 0 px drawn"));
    }
}
