/*
 * Keeps a plain-text help file, README.txt, in the same folder as the lantern config files.
 * ensurePresent creates the folder and writes the fixed text when the file is missing or its
 * contents differ, while removeIfPresent deletes the file. Neither method throws: an I/O failure
 * is logged as a warning and the game goes on without the file.
 */
package dev.ixdevan.swinginglanterns.config;

import dev.ixdevan.swinginglanterns.SwingingLanterns;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ConfigReadme {
    private static final String README_NAME = "README.txt";
    /**
     * Lines are joined with "\n", never the platform separator, and ensurePresent compares the
     * file against this exact string, so editing any line here rewrites every existing readme on
     * its next call.
     */
    private static final String CONTENT = String.join(
            "\n",
            "Swinging Lanterns configuration",
            "",
            "Files:",
            "- swinginglanterns.json: main gameplay settings.",
            "- lantern_overrides.json: force-enable or force-disable lantern support.",
            "- raycast_ignored_blocks.json: blocks ignored by wind raycasts.",
            "",
            "lantern_overrides.json",
            "- forceEnable: list of entries to always treat as supported lanterns.",
            "- forceDisable: list of entries to never treat as supported lanterns.",
            "- Use \"modid\" to apply to all blocks from a mod.",
            "- Use \"modid:block_id\" to target a single block.",
            "",
            "raycast_ignored_blocks.json",
            "- ignored: list of block ids or block tags (tags start with '#').",
            "- Example entries: \"minecraft:torch\" or \"#minecraft:leaves\".",
            "",
            "Notes:",
            "- Entries are case-insensitive; spaces are trimmed.",
            "- Restart the game after editing config files."
    );

    private ConfigReadme() {
    }

    /**
     * An already absent file is not an error, since deleteIfExists then just returns false; other
     * I/O failures are logged and swallowed.
     */
    public static void removeIfPresent() {
        try {
            Path readmePath = LanternConfig.CONFIG_DIR.resolve(README_NAME);
            Files.deleteIfExists(readmePath);
        } catch (IOException e) {
            SwingingLanterns.LOGGER.warn("Unable to delete server-unused config README", e);
        }
    }

    public static void ensurePresent() {
        try {
            Files.createDirectories(LanternConfig.CONFIG_DIR);
            Path readmePath = LanternConfig.CONFIG_DIR.resolve(README_NAME);
            if (Files.notExists(readmePath)) {
                Files.writeString(readmePath, CONTENT, StandardCharsets.UTF_8);
                return;
            }
            String existing = Files.readString(readmePath, StandardCharsets.UTF_8);
            // Rewriting only on a mismatch leaves an identical file untouched, but any hand edit
            // to the readme is replaced on the next call.
            if (!CONTENT.equals(existing)) {
                Files.writeString(readmePath, CONTENT, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            SwingingLanterns.LOGGER.warn("Unable to write config README", e);
        }
    }
}
