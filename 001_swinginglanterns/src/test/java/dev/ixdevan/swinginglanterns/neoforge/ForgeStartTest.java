/*
 * Runs scripted sessions with the Forge loader through StandInRun and checks chunk-load backfill,
 * the files written, the pass-through offer and the client tick audit. The second test runs twice
 * in the same directory: it edits the config file written by the first run before the second run
 * starts, so the file on disk carries the setting between runs.
 */
package dev.ixdevan.swinginglanterns.neoforge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Forge start, as the stand-in game's Forge loader constructs SwingingLanternsForge. */
class ForgeStartTest {
    @TempDir
    Path dir;

    @Test
    void startWritesConfigAndBackfillsHangingLanternsOnChunkLoad() throws Exception {
        // The lantern at 3,64,0 has no hanging=true, and the asserted entity lists name only
        // 0,69,0, so only hanging lanterns gain a block entity.
        List<String> out = StandInRun.run("forge", dir,
                "block 0 70 0 minecraft:stone",
                "block 0 69 0 minecraft:lantern hanging=true",
                "block 3 64 0 minecraft:lantern",
                "join",
                "files");
        // The entity has to appear on both the server and the client chunk load, so the backfill
        // runs on each side.
        assertTrue(out.contains("chunk 0,0 loaded (server): block entities [swinginglanterns:lantern@0,69,0]"), String.join("\n", out));
        assertTrue(out.contains("chunk 0,0 loaded (client): block entities [swinginglanterns:lantern@0,69,0]"));
        for (String file : List.of("README.txt", "lantern_overrides.json", "raycast_ignored_blocks.json", "swinginglanterns.json")) {
            assertTrue(Files.exists(dir.resolve("config/swinginglanterns").resolve(file)), file);
        }
    }

    @Test
    void joinGivesPassThroughOnlyWhenTheServerOffersIt() throws Exception {
        // Join, leave and join again in one run, so the last collide line shows pass-through is
        // granted again after a rejoin.
        List<String> on = StandInRun.run("forge", dir,
                "block 0 70 0 minecraft:stone",
                "block 0 69 0 minecraft:lantern hanging=true",
                "join",
                "collide 0 69 0",
                "leave",
                "join",
                "collide 0 69 0");
        assertTrue(on.contains("[net] server -> client swinginglanterns:player_pass_through_enabled (0 bytes)"), String.join("\n", on));
        assertTrue(on.get(on.size() - 1).startsWith("player at 0 69 0 passes through"), String.join("\n", on));

        Files.writeString(dir.resolve("config/swinginglanterns/swinginglanterns.json"),
                Files.readString(dir.resolve("config/swinginglanterns/swinginglanterns.json"))
                        .replace("\"playerPassThroughLanternColliders\": true", "\"playerPassThroughLanternColliders\": false"));
        List<String> off = StandInRun.run("forge", dir,
                "block 0 70 0 minecraft:stone",
                "block 0 69 0 minecraft:lantern hanging=true",
                "join",
                "collide 0 69 0");
        assertFalse(off.stream().anyMatch(l -> l.contains("player_pass_through_enabled")), String.join("\n", off));
        // Without the offer, the same collision is reported as a collision rather than a
        // pass-through.
        assertTrue(off.get(off.size() - 1).startsWith("player at 0 69 0 collides with"), String.join("\n", off));
    }

    @Test
    void clientTicksRunTheSuppressionAuditAfterJoin() throws Exception {
        // 199 ticks and then 2 more, so the run goes past 200 client ticks after join.
        List<String> out = StandInRun.run("forge", dir, "join", "tick 199", "tick 2");
        int audit = -1;
        for (int i = 0; i < out.size(); i++) {
            // Keeps the index of the last matching line, not the first.
            if (out.get(i).contains("suppression hooks")) audit = i;
        }
        // The last audit line must follow the echo of the second tick command, so an audit line is
        // printed during those final 2 ticks.
        assertTrue(audit > out.indexOf("> tick 2"), String.join("\n", out));
    }
}
