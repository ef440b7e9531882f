/*
 * Runs the example add-on in StandInRun, a scripted game for a named loader, and checks the lines
 * it prints and the files it writes. WORLD places stone over a chime at 0 69 0 and joins, and
 * script appends more commands after it. The tests cover four things: registration and walking
 * through the chime on each loader, hits reaching the swing listener, the server's range check on
 * ring requests, the refusal of an add-on that needs API 2, and saved settings turning
 * pass-through off.
 */
package example.chimes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Files;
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

    /**
     * Joins WORLD and the extra commands in that order, so script("tick 10") gives four commands
     * ending in "tick 10".
     */
    static String[] script(String... more) {
        String[] all = new String[WORLD.length + more.length];
        System.arraycopy(WORLD, 0, all, 0, WORLD.length);
        System.arraycopy(more, 0, all, WORLD.length, more.length);
        return all;
    }

    @Test
    void registeredAtSetupAndSwungThroughTheWrappedRenderer() throws Exception {
        // Each loader gets its own folder under the temp directory, so one run's files don't reach
        // the next.
        for (String loader : List.of("forge", "neoforge", "fabric")) {
            List<String> out = StandInRun.run(loader, dir.resolve(loader), script("collide 0 69 0", "tick 10", "poses"));
            String text = String.join("\n", out);
            assertTrue(text.contains("Swinging Lanterns add-on found: examplechimes"), text);
            assertTrue(text.contains("Add-on examplechimes registered 1 swinging type(s)"), text);
            assertTrue(text.contains("This server offers the add-on actions"), text);
            // Checked as a whole output line rather than as a substring of the joined text.
            assertTrue(out.contains("player at 0 69 0 passes through Block{examplechimes:chime}"), text);
            assertTrue(text.contains("CubeModel{examplechimes:block/chime}] pos="), text);
        }
    }

    @Test
    void hitsReachTheListenerAndServerActionsPassTheServersChecks() throws Exception {
        for (String loader : List.of("forge", "fabric")) {
            // Near chime at 0 66 -4 and far chime at 0 69 3, each under stone. The player attacks
            // the near one, then a snowball flies along z from -3.5 to 3.5 at height 69.5 towards
            // the far one.
            List<String> out = StandInRun.run(loader, dir.resolve(loader),
                    "block 0 67 -4 minecraft:stone", "block 0 66 -4 examplechimes:chime",
                    "block 0 70 3 minecraft:stone", "block 0 69 3 examplechimes:chime",
                    "join", "tick 5", "attack 0 66 -4", "tick 10",
                    "snowball 0.5 69.5 -3.5 0.5 69.5 3.5", "tick 20");
            String text = String.join("\n", out);
            assertTrue(text.contains("chime swung: SwingEvent[HAND"), text);
            assertTrue(text.contains("chime at 0 66 -4 rung by Player"), text);
            // The far chime's request is sent, but the server drops it: the player is more than 7 blocks away.
            assertTrue(text.contains("chime swung: SwingEvent[PROJECTILE"), text);
            // The hand hit and the snowball hit each send one request, so exactly two action
            // packets leave the client.
            assertEquals(2, out.stream().filter(l -> l.startsWith("[net] client -> server swinginglanterns:addon_action ")).count(), text);
            assertFalse(text.contains("chime at 0 69 3 rung"), text);
        }
    }

    @Test
    void newerApiAddonIsRefusedAndTheAddonsPageSaysSo() throws Exception {
        // The test class path carries a second add-on, built for API 2, found through its Fabric entrypoint.
        List<String> out = StandInRun.run("fabric", dir, "join", "screen config", "tick 30", "click 48 169");
        String text = String.join("\n", out);
        assertTrue(text.contains("Add-on examplefuture needs Swinging Lanterns API 2 but this Swinging Lanterns offers 1"), text);
        // orElse("") turns a missing click line into a failed assertion instead of an exception.
        String page = out.stream().filter(l -> l.startsWith("clicked 48 169")).findFirst().orElse("");
        assertTrue(page.contains("heading \"Addons\"") && page.contains("\"examplefuture\", \"UPDATE NEEDED\""), text);
    }

    @Test
    void addonSettingsSaveAndTurnPassThroughOff() throws Exception {
        // NeoForge's mod list button of the add-on opens its settings page.
        List<String> out = StandInRun.run("neoforge", dir, script(
                "screen config examplechimes", "click 404 211", "click 591 346", "collide 0 69 0"));
        String text = String.join("\n", out);
        assertTrue(out.get(out.size() - 1).equals("player at 0 69 0 collides with Block{examplechimes:chime}"), text);
        // Reads the settings file under the run's config folder; readString throws if it was never
        // written, which fails the test.
        String saved = Files.readString(dir.resolve("config/swinginglanterns/addons.json"));
        assertTrue(saved.contains("\"examplechimes:chime\"") && saved.contains("\"playerPassThrough\": false"), saved);
    }
}
