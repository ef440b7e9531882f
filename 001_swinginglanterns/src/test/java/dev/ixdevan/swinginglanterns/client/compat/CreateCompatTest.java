package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Create contraptions, with Create's stand-in jar: on the first client tick it assembles a hanging
 * lantern under a chain and a stone into a contraption, which then moves east for ten ticks and
 * stops; its visual and entity renderer print the blocks they mesh and the block entities drawn,
 * and the player's collision with it prints the contraption's colliders.
 */
class CreateCompatTest {
    private static final Pattern LANTERN = Pattern.compile("\\[create] block entity at y 0: item .* minecraft:block/lantern pos=.* rot=\\(.*, .*, (.*)\\)");

    @TempDir
    Path dir;

    @Test
    void contraptionLanternIsDrawnByTheModAndSwingsAsItMovesWhileItsStaticCopyAndCollidersAreFiltered() throws Exception {
        List<String> out = StandInRun.runWith("forge", dir.resolve("game"), StandInRun.standInMod("create"), "join", "tick 12");
        String all = String.join("\n", out);
        String meshed = " [y 2 Block{minecraft:stone}, y 1 Block{minecraft:air}, y 0 Block{minecraft:air}]";
        assertTrue(out.contains("[create] visual structure" + meshed), all);
        assertTrue(out.contains("[create] structure buffer" + meshed), all);
        // The lantern and its chain let the player through; the stone does not.
        assertTrue(out.contains("[create] the player collides with the contraption's boxes [AABB[0.0, 2.0, 0.0] -> [1.0, 3.0, 1.0]]"), all);
        double maxTilt = 0;
        for (String line : out) {
            Matcher m = LANTERN.matcher(line);
            if (m.matches()) maxTilt = Math.max(maxTilt, Math.abs(Double.parseDouble(m.group(1))));
        }
        // Moving east, the lantern lags behind it.
        assertTrue(maxTilt > 5, all);
    }
}
