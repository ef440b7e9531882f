/*
 * Runs a scripted game session with the Fabric loader through StandInRun in a fresh temporary game
 * directory, and then checks the printed lines for what the mod registered and how it behaved. The
 * script builds a stone ceiling with a hanging lantern below it, joins, and then drives
 * collisions, ticks, pose dumps and screens in order. Every assertion passes the joined output as
 * its message, so a failure shows the whole run.
 */
package dev.ixdevan.swinginglanterns.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Fabric start, as the stand-in game's Fabric loader calls the entrypoints fabric.mod.json names. */
class FabricStartTest {
    /**
     * JUnit makes a new directory for each test, so config written by one run cannot reach
     * another.
     */
    @TempDir
    Path dir;

    @Test
    void entrypointsRegisterRendererHudPayloadsAndModMenuScreen() throws Exception {
        // The stone at y 70 is the ceiling the lantern at y 69 hangs from, which is what makes it
        // a hanging lantern to backfill.
        List<String> out = StandInRun.run("fabric", dir,
                "block 0 70 0 minecraft:stone",
                "block 0 69 0 minecraft:lantern hanging=true",
                "join",
                "collide 0 69 0",
                "tick 2",
                "poses",
                "screen config");
        String text = String.join("\n", out);
        assertTrue(out.contains("block entity renderer for swinginglanterns:lantern: SwingingLanternRenderer"), text);
        assertTrue(out.contains("picture-in-picture renderer: LanternPreviewPictureInPictureRenderer"), text);
        assertTrue(out.contains("HUD layer: swinginglanterns:debug_overlay"), text);
        assertTrue(out.contains("chunk 0,0 loaded (client): block entities [swinginglanterns:lantern@0,69,0]"), text);
        assertTrue(out.contains("[net] server -> client swinginglanterns:player_pass_through_chandeliers (0 bytes)"), text);
        assertTrue(out.contains("player at 0 69 0 passes through Block{minecraft:lantern}[hanging=true,waterlogged=false]"), text);
        assertTrue(text.contains("minecraft:block/lantern pos=("), text);
        // The final script command is "screen config", so its result must be the very last output
        // line.
        assertTrue(out.get(out.size() - 1).startsWith("opened Swinging Lanterns Settings (LanternConfigScreen)"), "ModMenu's factory");
    }

    @Test
    void auroraChandelierIsSwungAndDrawnWithItsCandlesThroughTheRendererApi() throws Exception {
        // runWith also loads the extra mod given, whose ceiling chandelier hangs under the stone
        // at y 67.
        List<String> out = StandInRun.runWith("fabric", dir, StandInRun.standInMod("aurora"),
                "block 0 67 -3 minecraft:stone", "block 0 66 -3 auroraslanterns:ceiling_chandelier", "join", "tick 5", "poses", "tick 5", "poses");
        String text = String.join("\n", out);
        assertTrue(out.stream().anyMatch(l -> l.contains("Aurora's Lanterns detected: its ceiling chandeliers are swung by this mod, "
                + "candles drawn through Fabric API's renderer")), text);
        // Its body (12 quads) and the candle of each holder (6 each), emitted into a mesh and drawn at the swung pose.
        List<String> drawn = out.stream().filter(l -> l.startsWith("  block_mesh cutout_block_item_sheet 36 quads pos=")).toList();
        // 36 quads is the 12-quad body plus four holders at 6 candle quads each; the two pose
        // dumps, taken 5 ticks apart, must differ, which shows the chandelier is moving.
        assertTrue(drawn.size() == 2 && !drawn.get(0).equals(drawn.get(1)), text);
    }
}
