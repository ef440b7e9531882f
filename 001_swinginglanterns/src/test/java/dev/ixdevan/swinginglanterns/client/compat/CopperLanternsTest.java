package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;
import dev.ixdevan.swinginglanterns.client.render.PoseLines;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Copper lanterns, every weathering and waxed stage, join the lantern block-entity type. */
class CopperLanternsTest {
    @TempDir
    Path dir;

    @Test
    void hangingCopperLanternGetsItsBlockEntityAndSwings() throws Exception {
        List<String> out = StandInRun.run("forge", dir, "block 0 70 0 minecraft:stone",
                "block 0 69 0 minecraft:waxed_oxidized_copper_lantern hanging=true", "join", "tick 2", "poses", "tick 10", "poses");
        String text = String.join("\n", out);
        assertTrue(out.contains("chunk 0,0 loaded (client): block entities [swinginglanterns:lantern@0,69,0]"), text);
        List<Map<String, double[]>> poses = PoseLines.read(out);
        double[] first = poses.get(0).get("0 69 0");
        double[] later = poses.get(1).get("0 69 0");
        assertTrue(first != null && later != null && text.contains("minecraft:block/waxed_oxidized_copper_lantern pos="), text);
        // Sums the change in pose components 3 and 5 between the two readings; the lantern counts
        // as swinging when that sum is above 0.1.
        assertTrue(Math.abs(later[3] - first[3]) + Math.abs(later[5] - first[5]) > 0.1, text);
    }
}
