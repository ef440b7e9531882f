package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sable sub-levels, with Sable's stand-in jar: its block tesselation (it prints the scale each
 * block is drawn at), and its mod class, which on the first client tick draws the blocks of a
 * sub-level (stone, chain, hanging lantern) and collides with them; then the suppression audit
 * reports Sable 200 ticks after login.
 */
class SableCompatTest {
    private static final String AUDIT_APPLIED = "Static-lantern suppression hooks applied";

    @TempDir
    Path dir;

    @Test
    void sableDrawsTheStaticLanternMicroscopicallyPassesThroughItAndTheAuditReportsItCovered() throws Exception {
        List<String> out = StandInRun.runWith("neoforge", dir.resolve("with"), StandInRun.standInMod("sable"), "join", "tick 202");
        String text = String.join("\n", out);
        assertTrue(out.stream().anyMatch(l -> l.equals("[sable] Block{minecraft:lantern} drawn at scale 1.0E-4")), text);
        assertTrue(out.stream().anyMatch(l -> l.equals("[sable] Block{minecraft:stone} drawn at scale 1.0")), text);
        // Its collision with the lantern assembly passes through; the stone stays solid.
        assertTrue(out.contains("[sable] Block{minecraft:lantern} collides: false"), text);
        assertTrue(out.contains("[sable] Block{minecraft:iron_chain} collides: false"), text);
        assertTrue(out.contains("[sable] Block{minecraft:stone} collides: true"), text);
        assertTrue(out.stream().anyMatch(l -> l.contains(AUDIT_APPLIED) && l.contains("SableSubLevelRenderPlatformImplMixin")), text);
        assertTrue(out.stream().anyMatch(l -> l.contains("Terrain backend Sable is installed and covered.")), text);

        List<String> without = StandInRun.run("neoforge", dir.resolve("without"), "join", "tick 202");
        assertTrue(without.stream().anyMatch(l -> l.contains(AUDIT_APPLIED)), String.join("\n", without));
        assertFalse(without.stream().anyMatch(l -> l.contains("Sable")), String.join("\n", without));
    }
}
