/*
 * Runs scripted sessions with the NeoForge loader through StandInRun and checks the NeoForge
 * renderer, backfill, both pass-through payloads, the config screen factory, detection of optional
 * mods, and keybind registration driven by the config. Some tests start two runs: either in
 * separate subfolders of the temporary directory so their files stay apart, or in the same folder
 * with the config edited between runs so the second run reads the changed setting.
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

/** The NeoForge start, as the stand-in game's NeoForge loader constructs SwingingLanternsNeoForge. */
class NeoForgeStartTest {
    @TempDir
    Path dir;

    @Test
    void startRegistersItsRendererAndDrawsBackfilledLanterns() throws Exception {
        List<String> out = StandInRun.run("neoforge", dir,
                "block 0 70 0 minecraft:stone",
                "block 0 69 0 minecraft:lantern hanging=true",
                "join",
                "tick 2",
                "poses");
        String text = String.join("\n", out);
        // The NeoForge start registers its own renderer class, not the SwingingLanternRenderer
        // that the Fabric test expects.
        assertTrue(out.contains("block entity renderer for swinginglanterns:lantern: NeoForgeSwingingLanternRenderer"), text);
        assertTrue(out.contains("chunk 0,0 loaded (client): block entities [swinginglanterns:lantern@0,69,0]"), text);
        // The pose dump names the vanilla lantern model with a position, showing the backfilled
        // entity is actually drawn.
        assertTrue(text.contains("minecraft:block/lantern pos=("), text);
        assertTrue(Files.exists(dir.resolve("config/swinginglanterns/swinginglanterns.json")));
    }

    @Test
    void joinSendsBothPassThroughPayloadsAndTheConfigScreenFactoryOpens() throws Exception {
        List<String> out = StandInRun.run("neoforge", dir,
                "block 0 70 0 minecraft:stone",
                "block 0 69 0 minecraft:lantern hanging=true",
                "join",
                "collide 0 69 0",
                "screen config");
        String text = String.join("\n", out);
        assertTrue(out.contains("[net] server -> client swinginglanterns:player_pass_through_enabled (0 bytes)"), text);
        assertTrue(out.contains("[net] server -> client swinginglanterns:player_pass_through_chandeliers (0 bytes)"), text);
        // Script commands are echoed as "> ..." lines, so the collide result sits third from the
        // end, before the echo of "screen config" and its result.
        assertTrue(out.get(out.size() - 3).startsWith("player at 0 69 0 passes through"), text);
        assertTrue(out.get(out.size() - 1).startsWith("opened Swinging Lanterns Settings (LanternConfigScreen)"), text);
    }

    @Test
    void auroraChandelierIsSwungAndDrawnWithItsCandlesWhenAurorasLanternsIsLoaded() throws Exception {
        String detected = "Aurora's Lanterns detected: its ceiling chandeliers are swung by this mod";
        // A run without the extra mod, in its own subfolder, proves the detection message is not
        // printed unconditionally.
        List<String> absent = StandInRun.run("neoforge", dir.resolve("absent"), "files");
        assertFalse(absent.stream().anyMatch(l -> l.contains(detected)), String.join("\n", absent));

        List<String> present = StandInRun.runWith("neoforge", dir.resolve("present"), StandInRun.standInMod("aurora"),
                "block 0 67 -3 minecraft:stone", "block 0 66 -3 auroraslanterns:ceiling_chandelier", "join", "tick 5", "poses", "tick 5", "poses");
        String text = String.join("\n", present);
        // Under NeoForge the candles are drawn through reflection, where the Fabric run draws them
        // through the renderer API.
        assertTrue(present.stream().anyMatch(l -> l.contains(detected + ", candles drawn through reflection")), text);
        // Its baked model from the model set, body and the candle of each holder, drawn at the swung pose.
        List<String> drawn = present.stream().filter(l -> l.startsWith("  block_model cutout_block_item_sheet [ElementModel{auroraslanterns:ceiling_chandelier}, "
                + "ElementModel{auroraslanterns:candle_0}, ElementModel{auroraslanterns:candle_1}, ElementModel{auroraslanterns:candle_2}, "
                + "ElementModel{auroraslanterns:candle_3}] pos=")).toList();
        // Two dumps 5 ticks apart must differ, so the chandelier is swinging and not drawn at a
        // fixed pose.
        assertTrue(drawn.size() == 2 && !drawn.get(0).equals(drawn.get(1)), text);
    }

    /** The mod's constructor sees the renderer API mod although it comes later on the class path. */
    @Test
    void forgifiedRendererApiIsDetectedFromTheModList() throws Exception {
        List<String> out = StandInRun.runWith("neoforge", dir, StandInRun.standInMod("frapi"), "files");
        assertTrue(out.stream().anyMatch(l -> l.contains("Forgified Fabric API renderer detected")), String.join("\n", out));
    }

    @Test
    void performanceKeyRegistersOnlyWhenTheConfigAllowsIt() throws Exception {
        // The default config leaves the performance key off, so no key mapping line is printed at
        // all.
        List<String> off = StandInRun.run("neoforge", dir, "files");
        assertFalse(off.stream().anyMatch(l -> l.startsWith("key mapping")), String.join("\n", off));

        Path config = dir.resolve("config/swinginglanterns/swinginglanterns.json");
        // Only the key's flag is flipped on disk; the next run in the same directory reads it at
        // startup.
        Files.writeString(config, Files.readString(config).replace(
                "\"performanceOverlayKeybindEnabled\": false", "\"performanceOverlayKeybindEnabled\": true"));
        List<String> on = StandInRun.run("neoforge", dir, "files");
        // The line names the key and its default key code exactly as printed by the run.
        assertTrue(on.contains("key mapping key.swinginglanterns.performance_overlay (default key 67)"), String.join("\n", on));
        assertFalse(on.stream().anyMatch(l -> l.contains("debug_overlay (")), "the debug key never registers in this build");
    }
}
