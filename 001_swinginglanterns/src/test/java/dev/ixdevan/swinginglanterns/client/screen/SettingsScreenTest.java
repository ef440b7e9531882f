/*
 * Opens the mod's settings screen in a scripted run and drives it with clicks, drags, keys and
 * typing at fixed GUI coordinates, then checks the line the run prints after each input and the
 * JSON files left in config/swinginglanterns. Helper line finds the first output line with a given
 * start and fails with the whole output if there is none, and file parses a saved file with Gson.
 * The tests cover page navigation, editing and saving, presets, search, reset, undo and cancel,
 * and the preview picture. The coordinates follow the layout in the class comment, so a layout
 * change means updating them.
 */
package dev.ixdevan.swinginglanterns.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings screen the Forge loader opens for the mod, driven as a player would, in GUI units
 * of the stand-in's 640 x 360 window: nav items at x 50 (Swing y 73, Weather 97), the wind presets
 * at y 93 (Windy x 333), the footer at y 346 (undo x 17, Cancel x 517, Done x 591), the preview's
 * tool row at y 319.
 */
class SettingsScreenTest {
    /**
     * Each test gets a new run directory, so files saved by one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Only the first matching line is used, which is why repeated clicks on the same point are
     * told apart by adding the button label to the prefix.
     */
    private static String line(List<String> out, String start) {
        return out.stream().filter(l -> l.startsWith(start)).findFirst()
                .orElseThrow(() -> new AssertionError("no line " + start + " in\n" + String.join("\n", out)));
    }

    private JsonObject file(String name) throws Exception {
        // getAsJsonObject throws unless the file's top level is a JSON object.
        return JsonParser.parseString(Files.readString(dir.resolve("config/swinginglanterns").resolve(name))).getAsJsonObject();
    }

    @Test
    void opensOnQuickSetupAndTheNavSwitchesPagesWithNoAddonsPage() throws Exception {
        // Points a few units off the listed nav x (46, 55) still land on the item; ctrl+tab and
        // ctrl+shift+tab step forward and back through the pages.
        List<String> out = StandInRun.run("forge", dir,
                "screen config", "tick 3",
                "click 46 73", "click 50 97", "click 50 121", "click 55 145",
                "key ctrl+tab", "key ctrl+shift+tab");
        assertTrue(line(out, "opened Swinging Lanterns Settings").endsWith("heading \"Quick Setup\""));
        assertTrue(line(out, "clicked 46 73").contains("heading \"Swing\""));
        assertTrue(line(out, "clicked 50 97").contains("heading \"Weather\""));
        assertTrue(line(out, "clicked 50 121").contains("heading \"Physics\""));
        assertTrue(line(out, "clicked 55 145").contains("heading \"Performance\""));
        // With no addon installed the page after Performance is Quick Setup again, both ways.
        assertTrue(line(out, "key ctrl+tab").contains("heading \"Quick Setup\""));
        assertTrue(line(out, "key ctrl+shift+tab").contains("heading \"Performance\""));
    }

    @Test
    void toggleAndSliderEditTheConfigAndDoneSavesItAndTheScreenState() throws Exception {
        List<String> out = StandInRun.run("forge", dir,
                "screen config", "tick 3", "click 50 97",
                "click 414 206", "drag 312 171 380 171", "click 523 319",
                "click 591 346", "files");
        assertTrue(line(out, "clicked 414 206").contains("\"1 change\""));
        assertTrue(line(out, "clicked 523 319").contains("\"Outdoors · Night\""));
        assertTrue(line(out, "clicked 591 346").endsWith("on \"Done\"; the screen closed"));
        // The listed size must equal the file's size on disk, so ui.json was written by Done
        // before the listing.
        assertTrue(out.contains("config/swinginglanterns/ui.json (" + Files.size(dir.resolve("config/swinginglanterns/ui.json")) + " bytes)"));
        JsonObject config = file("swinginglanterns.json");
        assertTrue(config.get("windNightBoost").getAsBoolean());
        // The drag must have raised the snow boost above 0.3.
        assertTrue(config.get("windSnowBoost").getAsFloat() > 0.3F, config.toString());
        assertTrue(file("ui.json").get("previewNight").getAsBoolean());
    }

    @Test
    void aPresetShowsAsChosenAndAnEditedValueAsCustom() throws Exception {
        List<String> out = StandInRun.run("forge", dir,
                "screen config", "tick 3", "click 46 73",
                "click 333 93", "drag 326 147 360 147", "click 396 71", "click 591 346");
        assertTrue(line(out, "clicked 333 93").contains("\"Wind: Windy\""));
        assertTrue(line(out, "dragged 326 147").contains("\"Custom, based on Windy (1 change)\""));
        assertTrue(line(out, "clicked 396 71 on \"Back to Windy\"").contains("\"Wind: Windy\""));
        // Back to Windy must restore Windy's speed of 1.35, which Done then saves.
        assertEquals(1.35F, file("swinginglanterns.json").get("speed").getAsFloat(), 1e-4F);
    }

    @Test
    void searchListsTheMatchingOptions() throws Exception {
        List<String> out = StandInRun.run("forge", dir,
                "screen config", "tick 3", "click 552 17",
                "type chain", "key escape", "key ctrl+f", "type zzzz");
        String found = line(out, "typed \"chain\"");
        assertTrue(found.contains("heading \"Search Results\"; new \"Yaw Rotation\"") && found.contains("\"Chain to Lantern Lag\""), found);
        assertTrue(line(out, "key escape").contains("heading \"Quick Setup\""));
        assertTrue(line(out, "typed \"zzzz\"").contains("No settings match \"zzzz\""));
    }

    @Test
    void resetUndoAndCancelRestoreTheValues() throws Exception {
        List<String> out = StandInRun.run("forge", dir,
                "screen config", "tick 3", "click 333 93",
                "click 401 43", "click 391 202", "key ctrl+z",
                "click 31 320", "click 391 202", "click 17 346",
                "click 517 346", "click 517 346",
                "screen config", "tick 3", "click 333 93");
        assertTrue(line(out, "clicked 401 43 on \"Reset Page\"").contains("\"Reset Quick Setup?\""));
        assertTrue(line(out, "clicked 391 202 on \"Reset\"").contains("\"Wind: Normal\""));
        assertTrue(line(out, "key ctrl+z").contains("\"Wind: Windy\""));
        assertTrue(line(out, "clicked 31 320 on \"Reset All\"").contains("\"Reset all settings?\""));
        assertTrue(line(out, "clicked 17 346").contains("\"Wind: Windy\""));
        // The first Cancel opens a discard prompt counting 8 changes, and the second click on the
        // same point confirms it.
        assertTrue(line(out, "clicked 517 346 on \"Cancel\"").contains("\"Discard 8 cha"));
        assertTrue(line(out, "clicked 517 346 on \"Discard 8 cha").endsWith("the screen closed"));
        // The discarded edits are gone from the file and from the live config the reopened screen edits.
        assertEquals(1.0F, file("swinginglanterns.json").get("speed").getAsFloat());
        // Reopening and picking Windy again shows the same 8 changes, so the discard also put the
        // live config back to the values it had before the edits.
        assertTrue(out.get(out.size() - 1).startsWith("clicked 333 93; new \"Wind: Windy\", \"Cancel\", \"8 changes\""), out.get(out.size() - 1));
    }

    @Test
    void thePreviewHandsItsLanternsToThePictureRendererAndItsControlsAct() throws Exception {
        List<String> out = StandInRun.run("forge", dir,
                "screen config", "tick 5", "shot calm.png",
                "click 542 319", "click 470 319",
                "click 577 319", "tick 3", "shot gust.png");
        assertTrue(line(out, "  picture LanternPreviewPictureInPictureState")
                .contains("drawn by LanternPreviewPictureInPictureRenderer: 5 submissions"), String.join("\n", out));
        assertTrue(line(out, "clicked 542 319").contains("\"Indoors · Clear\""));
        assertTrue(line(out, "clicked 470 319").contains("\"Indoors · Rain\""));
        float calm = lanternRoll(out, "shot calm.png");
        float gust = lanternRoll(out, "shot gust.png");
        assertTrue(Math.abs(gust - calm) > 2.0F, calm + " -> " + gust);
        assertTrue(Files.size(dir.resolve("gust.png")) > 0);
    }

    /** The roll of the lantern the preview picture drew in the shot. */
    private static float lanternRoll(List<String> out, String shot) {
        // The greedy groups before it leave the captured group with the text after the last ", "
        // before the closing bracket, the third rotation value.
        Pattern lantern = Pattern.compile(".*minecraft:block/lantern.*rot=\\(.*, .*, (.*)\\)");
        // The search starts at the shot's own line, so a lantern drawn before the shot is never
        // picked up.
        for (int i = out.indexOf(line(out, shot)); i < out.size(); i++) {
            Matcher m = lantern.matcher(out.get(i));
            if (m.matches()) return Float.parseFloat(m.group(1));
        }
        throw new AssertionError("no lantern after " + shot);
    }
}
