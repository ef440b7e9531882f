package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fancy World Animations, with its stand-in jar: its animation disabler (which prints each block handed
 * over) and of its swinging-block helper (which on its own calls no lantern active), plus an add-on
 * with a chain type, so hanging chains are handed over too.
 */
class FancyWorldAnimationsCompatTest {
    @TempDir
    Path dir;

    @Test
    void lanternsAndAddonChainsAreHandedOverAndFwaSeesOurHangingLanternsAsActive() throws Exception {
        Path addon = StandInRun.testMod(dir.resolve("addon"), chains.ChainAddon.class, "META-INF/mods.toml",
                "modLoader = \"javafml\"\n[[mods]]\nmodId = \"freechains\"\nversion = \"1.0\"\n");
        // Two class-path entries: the stand-in jar and the add-on.
        Path classPath = Path.of(StandInRun.standInMod("fwa") + File.pathSeparator + addon);
        List<String> out = StandInRun.runWith("forge", dir.resolve("game"), classPath, "join", "tick 2");
        String text = String.join("\n", out);
        assertTrue(out.contains("[fwa] animation disabled for minecraft:soul_lantern"), text);
        assertTrue(out.contains("[fwa] animation disabled for minecraft:iron_chain"), text);
        assertTrue(out.contains("[fwa] hanging lantern active: true"), text);
        assertTrue(out.contains("[fwa] standing lantern active: false"), text);
        assertFalse(out.stream().anyMatch(l -> l.contains("minecraft:stone")), text);
    }
}
