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
        assertTrue(out.stream().anyMatch(l -> l.matches("  text \"Physics: .* \\| enabled 2 / 2\\.0 \\| disabled 0 / 0\\.0\"")), all);
        String off = out.get(out.indexOf("> shot off.png") + 1);
        assertTrue(off.endsWith(" 0 px drawn"), off);
        assertEquals(1, out.stream().filter(l -> l.startsWith("  text")).filter(l -> l.contains("Lantern Perf")).count());
    }

    @Test
    void noOverlayKeyIsRegisteredWhileTheOptionIsOff() throws Exception {
        List<String> out = run("join", "press " + PERF_KEY, "press key.swinginglanterns.debug_overlay", "tick 2", "shot hud.png");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("key mapping")), String.join("\n", out));
        assertTrue(out.contains("no key mapping " + PERF_KEY + " is registered"));
        assertTrue(out.contains("no key mapping key.swinginglanterns.debug_overlay is registered"));
        assertTrue(out.get(out.size() - 1).endsWith(" 0 px drawn"));
    }
}
