package example.chimes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The example add-on loaded beside the mod, as another mod calls the API. */
class ExampleAddonTest {
    @TempDir
    Path dir;

    static final String[] WORLD = {
        "block 0 70 0 minecraft:stone",
        "block 0 69 0 examplechimes:chime",
        "join",
    };

    static String[] script(String... more) {
        String[] all = new String[WORLD.length + more.length];
        System.arraycopy(WORLD, 0, all, 0, WORLD.length);
        System.arraycopy(more, 0, all, WORLD.length, more.length);
        return all;
    }

    @Test
    void registeredAtSetupAndSwungThroughTheWrappedRenderer() throws Exception {
        for (String loader : List.of("forge", "fabric")) {
            List<String> out = StandInRun.run(loader, dir.resolve(loader), script("collide 0 69 0", "tick 10", "poses"));
            String text = String.join("\n", out);
            assertTrue(text.contains("Swinging Lanterns add-on found: examplechimes"), text);
            assertTrue(text.contains("Add-on examplechimes registered 1 swinging type(s)"), text);
            assertTrue(text.contains("This server offers the add-on actions"), text);
            assertTrue(out.contains("player at 0 69 0 passes through Block{examplechimes:chime}"), text);
            assertTrue(text.contains("CubeModel{examplechimes:block/chime}] pos="), text);
        }
    }
}
