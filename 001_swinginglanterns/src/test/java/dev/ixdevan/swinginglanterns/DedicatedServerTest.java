/*
 * Runs a scripted dedicated server under Forge, NeoForge and Fabric, twice each: first with player
 * pass-through off, then on. Each run checks the chunk's lantern block entities, the packets sent
 * and whether the player collides with the lantern. The first run also checks how the config
 * folder and main config file are rewritten, and the second run starts from that rewritten file.
 */
package dev.ixdevan.swinginglanterns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod on a dedicated server ({@code --server}), through each loader's start. */
class DedicatedServerTest {
    @TempDir
    Path dir;

    @Test
    void serverKeepsItsTwoKeysBackfillsAndSendsPassThroughOnlyWhenOn() throws Exception {
        // The glass is force-enabled: it gets no block entity when placed, only from the backfill.
        String[] script = {"block 0 70 0 minecraft:stone", "block 0 69 0 minecraft:lantern hanging=true",
                "block 2 64 0 minecraft:glass", "join", "collide 0 69 0"};
        // Each loader gets its own directory, so one loader's config rewrite does not carry into
        // the next.
        for (String loader : List.of("forge", "neoforge", "fabric")) {
            Path config = dir.resolve(loader).resolve("config/swinginglanterns");
            Files.createDirectories(config);
            // windSmoothing and the stray README are written so the run can show that keys and
            // files the mod does not keep are dropped.
            Files.writeString(config.resolve("swinginglanterns.json"),
                    "{\"schemaVersion\": 26, \"playerPassThroughLanternColliders\": false, \"windSmoothing\": 0.3}");
            Files.writeString(config.resolve("lantern_overrides.json"), "{\"forceEnable\": [\"minecraft:glass\"]}");
            Files.writeString(config.resolve("raycast_ignored_blocks.json"), "{}");
            Files.writeString(config.resolve("README.txt"), "old");

            List<String> off = StandInRun.runServer(loader, dir.resolve(loader), script);
            String text = loader + ":\n" + String.join("\n", off);
            // Both the real lantern and the force-enabled glass carry block entities once the
            // chunk loads.
            assertTrue(off.contains("chunk 0,0 loaded (server): block entities [swinginglanterns:lantern@0,69,0, swinginglanterns:lantern@2,64,0]"), text);
            assertFalse(off.stream().anyMatch(l -> l.contains("player_pass_through")), text);
            assertTrue(off.get(off.size() - 1).startsWith("player at 0 69 0 collides with"), text);
            JsonObject main = JsonParser.parseString(Files.readString(config.resolve("swinginglanterns.json"))).getAsJsonObject();
            // Only two keys survive the rewrite; windSmoothing is removed although it was in the
            // file.
            assertEquals(Set.of("schemaVersion", "playerPassThroughLanternColliders"), main.keySet(), text);
            // README.txt and raycast_ignored_blocks.json are both gone after the run.
            try (Stream<Path> files = Files.list(config)) {
                assertEquals(Set.of("swinginglanterns.json", "lantern_overrides.json"),
                        files.map(p -> p.getFileName().toString()).collect(Collectors.toSet()), text);
            }

            // Only the flag is flipped in the server's own rewritten file before the second run.
            main.addProperty("playerPassThroughLanternColliders", true);
            Files.writeString(config.resolve("swinginglanterns.json"), main.toString());
            List<String> on = StandInRun.runServer(loader, dir.resolve(loader), script);
            text = loader + ":\n" + String.join("\n", on);
            assertTrue(on.contains("[net] server -> client swinginglanterns:player_pass_through_enabled (0 bytes)"), text);
            // Forge is exempt from the chandeliers packet check; NeoForge and Fabric must send it.
            assertTrue(loader.equals("forge") || on.contains("[net] server -> client swinginglanterns:player_pass_through_chandeliers (0 bytes)"), text);
            // The last output line answers the script's final collide command, which now passes
            // through.
            assertTrue(on.get(on.size() - 1).startsWith("player at 0 69 0 passes through"), text);
        }
    }
}
