/*
 * Keeps a README describing the config files in the mod's config directory, or removes it on
 * request. ensurePresent writes the fixed text if the file is missing and rewrites it whenever the
 * content on disk differs. The file therefore always matches the text held in this class, and user
 * edits to it do not survive. Input and output failures in both methods are logged as warnings and
 * never thrown, so callers never see an exception from them.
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
	 * Joined with a bare \n and no trailing newline; the equality check in ensurePresent compares
	 * against exactly this string, so a copy saved with CRLF line endings counts as different and
	 * is rewritten.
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
			"Notes:",
			"- Entries are case-insensitive; spaces are trimmed.",
			"- Restart the game after editing config files.");

	private ConfigReadme() {
	}

	/** Delete the config README, which a server does not use. */
	public static void removeIfPresent() {
		try {
			Path readmePath = LanternConfig.CONFIG_DIR.resolve(README_NAME);
			// deleteIfExists makes an absent file a no-op rather than an error.
			Files.deleteIfExists(readmePath);
		} catch (IOException e) {
			SwingingLanterns.LOGGER.warn("Unable to delete server-unused config README", e);
		}
	}

	public static void ensurePresent() {
		try {
			// The directory is created first because writeString does not create parent
			// directories; createDirectories does nothing when the directory already exists.
			Files.createDirectories(LanternConfig.CONFIG_DIR);
			Path readmePath = LanternConfig.CONFIG_DIR.resolve(README_NAME);
			if (Files.notExists(readmePath)) {
				Files.writeString(readmePath, CONTENT, StandardCharsets.UTF_8);
				return;
			}

			// If the file's bytes are not valid UTF-8, readString throws, the exception is caught
			// below and that file is left untouched.
			String existing = Files.readString(readmePath, StandardCharsets.UTF_8);
			// The file is written only when the text differs, so an up-to-date README is neither
			// rewritten nor has its modification time changed.
			if (!CONTENT.equals(existing))
				Files.writeString(readmePath, CONTENT, StandardCharsets.UTF_8);
		} catch (IOException e) {
			SwingingLanterns.LOGGER.warn("Unable to write config README", e);
		}
	}
}
