/*
 * Keeps a plain-text README next to the mod's config files, built from one fixed string.
 * ensurePresent makes sure the config directory exists, writes the README when it is missing, and
 * rewrites it when its text differs from that string, so any hand edit is undone on the next call.
 * removeIfPresent deletes the same file instead. Both resolve the file as README_NAME inside
 * LanternConfig.CONFIG_DIR. Both catch IOException and only log a warning, so a failed file
 * operation never stops the caller.
 */
package dev.ixdevan.swinginglanterns.config;

import dev.ixdevan.swinginglanterns.SwingingLanterns;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Only static members and a private constructor, so the class is used through its two static
 * methods and never instantiated.
 */
public final class ConfigReadme {
    /**
     * Both methods resolve this same name, which is why removeIfPresent deletes exactly the file
     * ensurePresent writes.
     */
    private static final String README_NAME = "README.txt";
    /**
     * The lines are joined with a bare "\n" and there is no final newline. The check in
     * ensurePresent compares exact text, so a copy saved with CRLF endings or one extra trailing
     * newline counts as different and gets rewritten. Changing any line here makes every existing
     * README get overwritten on its next check.
     */
    private static final String CONTENT = String.join("\n",
            "Swinging Lanterns configuration",
            "",
            "Files:",
            "- swinginglanterns.json: main gameplay settings.",
            "- lantern_overrides.json: force-enable or force-disable lantern support.",
            "- raycast_ignored_blocks.json: blocks ignored by wind raycasts.",
            "",
            "lantern_overrides.json",
            "- forceEnable: entries to always treat as supported hanging lanterns.",
            "- forceDisable: entries to never treat as supported hanging lanterns.",
            "- defaultsAlreadyOffered: bookkeeping, not a list to edit. It records the default entries",
            "  this file has already been offered, so a default you delete on purpose stays deleted",
            "  when the mod updates, and a new one still reaches you.",
            "- chainForceEnable: entries to treat as chain segments, for modded chains that",
            "  are not vanilla ChainBlocks and are not in #minecraft:chains.",
            "- chainForceDisable: entries to never treat as chain segments.",
            "- attachMode: AUTO (default), REQUIRE_HANGING or ALWAYS. It decides when a",
            "  force-enabled block counts as hanging. AUTO honours the vanilla 'hanging'",
            "  property when the block has one and accepts blocks that do not have it, which",
            "  is what makes chandeliers and MCreator-style lanterns work. REQUIRE_HANGING",
            "  keeps the old behaviour. ALWAYS accepts every state.",
            "",
            "- staticLanternMode: MICRO_MODEL (default) or INVISIBLE. It decides how the",
            "  vanilla, non-animated lantern is kept out of sight. MICRO_MODEL shrinks it to",
            "  nothing, which keeps it as a light anchor for path-tracing shaders but has to",
            "  be implemented for every terrain renderer; if yours is not covered you will see",
            "  two lanterns, one still and one swinging. INVISIBLE makes the block decline to",
            "  render at all, which no renderer can get wrong, at the cost of that shader",
            "  anchor. Check your latest.log for a Swinging Lanterns warning naming your",
            "  renderer before switching. Side effect of INVISIBLE: the block no longer",
            "  contributes to the chunk mesh, so vanilla block-break particles for lanterns",
            "  may not appear. The swinging lantern, its chains and the breaking crack overlay",
            "  are unaffected.",
            "",
            "Entry syntax (all four lists):",
            "- \"modid\" applies to every block from that mod.",
            "- \"modid:block_id\" targets a single block.",
            "- \"#modid:tag_id\" targets a block tag. Note that datapack tags come from the",
            "  server, so a tag is empty when you join a server without the mod; use plain",
            "  ids for client-side-only setups.",
            "- forceDisable and chainForceDisable win over the matching force-enable list.",
            "",
            "raycast_ignored_blocks.json",
            "- ignored: list of block ids or block tags (tags start with '#').",
            "- Example entries: \"minecraft:torch\" or \"#minecraft:leaves\".",
            "",
            "swinginglanterns.json",
            "- playerPassThroughLanternColliders: on by default. Lets players walk through the",
            "  hanging lantern and chain, which is what makes it possible to hit the swinging",
            "  model rather than being stopped by the vanilla block short of it.",
            "  It needs singleplayer, or a server running this mod. Collision is decided by",
            "  the server, so on a vanilla server you are pushed back out and the setting has",
            "  no effect at all - the in-game toggle says so next to the option when that is",
            "  the case. Everything else the physics does works on any server.",
            "",
            "Aurora's Lanterns",
            "- Its hanging lanterns (amethyst, redstone) swing like any other lantern.",
            "- Its wall lanterns are swung by this mod's physics while physicsEnabled and",
            "  physicsAuroraWallLanterns (swinginglanterns.json) are both true. Set",
            "  physicsAuroraWallLanterns to false, or forceDisable a wall lantern id, to give",
            "  it back Aurora's own sway. Aurora still decides the bonk sound, the comparator",
            "  output and the advancement on the server.",
            "- Its ceiling chandeliers swing with their candles on Fabric 1.21.11, 26.1, 26.2",
            "  and 26.3, and on NeoForge 26.1. Wall and standing chandeliers stay still. forceDisable",
            "  \"auroraslanterns:chandelier/<set>/ceiling/<size>\" keeps one still.",
            "- Never forceEnable Aurora's wall lanterns or chandeliers: they are drawn by their",
            "  own renderer or with geometry only Aurora can produce, and the entry is refused.",
            "- Its swinging ceiling chandeliers, and the chain above them, follow",
            "  playerPassThroughLanternColliders as lanterns do, in singleplayer or on a",
            "  server running this version of the mod or a newer one. An older server keeps",
            "  them solid, and so does this client there. A chandelier left to Aurora stays",
            "  solid, and so do its wall lanterns, whatever the setting.",
            "",
            "Particles",
            "- Particles a swinging lantern gives off (flames, sparkles, redstone dust) follow",
            "  the swing. Start the game with -Dswinginglanterns.disableParticleFollow=true to",
            "  leave them where the still lantern would be.",
            "",
            "Notes:",
            "- Entries are case-insensitive; spaces are trimmed.",
            "- Restart the game after editing config files."
    );

    private ConfigReadme() {
    }

    /**
     * A missing file is not an error here, because deleteIfExists just returns false when there is
     * nothing to delete.
     */
    public static void removeIfPresent() {
        try {
            Path readmePath = LanternConfig.CONFIG_DIR.resolve(README_NAME);
            Files.deleteIfExists(readmePath);
        } catch (IOException e) {
            // The failure is only logged, so the stale README stays on disk and the caller carries
            // on.
            SwingingLanterns.LOGGER.warn("Unable to delete server-unused config README", e);
        }
    }

    public static void ensurePresent() {
        try {
            // This call does nothing when the directory already exists. It has to run before the
            // write, or a first launch with no config directory would fail with
            // NoSuchFileException.
            Files.createDirectories(LanternConfig.CONFIG_DIR);
            Path readmePath = LanternConfig.CONFIG_DIR.resolve(README_NAME);
            // notExists is true only when the file is known to be absent. When its status cannot
            // be determined, the code falls through to the read, and if that read fails the catch
            // below handles it.
            if (Files.notExists(readmePath)) {
                Files.writeString(readmePath, CONTENT, StandardCharsets.UTF_8);
                // Returning here skips reading back text that was just written.
                return;
            }

            // A file that is not valid UTF-8 makes this read throw MalformedInputException, which
            // is an IOException. The catch below then logs it and leaves the file unchanged rather
            // than replacing it.
            String existing = Files.readString(readmePath, StandardCharsets.UTF_8);
            // The file is rewritten only when its text differs, so a file that already matches is
            // never touched. Example: a user adds one line, so the text no longer equals CONTENT,
            // and the whole file is replaced, dropping that line.
            if (!CONTENT.equals(existing)) {
                Files.writeString(readmePath, CONTENT, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Any failure in creating the directory, reading or writing ends up here. It is logged
            // without being rethrown, so the README may be missing or out of date while the game
            // keeps running.
            SwingingLanterns.LOGGER.warn("Unable to write config README", e);
        }
    }
}
