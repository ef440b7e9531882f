package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Create contraptions, with Create's stand-in jar: its contraption and its client copy: the stand-in
 * mod assembles a hanging lantern under a chain into a contraption on the first client tick and
 * prints what the contraption renders.
 */
class CreateCompatTest {
    @TempDir
    Path dir;

    @Test
    void lanternOnAContraptionGetsItsBlockEntityAndItsStaticCopyIsFiltered() throws Exception {
        List<String> out = StandInRun.runWith("forge", dir.resolve("game"), StandInRun.standInMod("create"), "join", "tick 1");
        String all = String.join("\n", out);
        assertTrue(out.contains("[create] block entity swinginglanterns:lantern at 0"), all);
        assertTrue(out.contains("[create] renders y 0 as Block{minecraft:air}"), all);
        assertTrue(out.contains("[create] renders y 1 as Block{minecraft:air}"), all);
        assertTrue(out.contains("[create] renders y 2 as Block{minecraft:stone}"), all);
    }
}
