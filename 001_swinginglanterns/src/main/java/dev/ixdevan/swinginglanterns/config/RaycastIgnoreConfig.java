/*
 * Loads, repairs and saves a JSON list of block IDs and '#'-prefixed block tags, then compiles
 * that list into tag and block sets that isIgnored checks a BlockState against. load reads the
 * file with Gson and uses applyMissingDefaults to restore a missing list or an outdated
 * schemaVersion. It then compiles the rules and rewrites the file only when something changed. A
 * missing or unreadable file falls back to defaults, which are written back to disk. A separate
 * DEFAULT_CONFIG, compiled from the built-in list, answers isDefaultIgnored whatever the user's
 * file says, and removeIfPresent deletes the file.
 */
package dev.ixdevan.swinginglanterns.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import dev.ixdevan.swinginglanterns.SwingingLanterns;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Raycast ignore list.
 *
 * Entries use block IDs or block tags (prefix with '#').
 */
public final class RaycastIgnoreConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = LanternConfig.CONFIG_DIR.resolve("raycast_ignored_blocks.json");
    private static final int CURRENT_VERSION = 1;

    private static final List<String> DEFAULT_IGNORED = List.of(
            "#minecraft:fences",
            "#minecraft:fence_gates",
            "#minecraft:walls",
            "#minecraft:leaves",
            "#minecraft:saplings",
            "#minecraft:bamboo_blocks",
            "#minecraft:flowers",
            "#minecraft:crops",
            "#minecraft:cave_vines",
            "#minecraft:coral_plants",
            "#minecraft:replaceable",
            "#minecraft:dirt",
            "#minecraft:snow",
            "#minecraft:tall_flowers",
            "#minecraft:wool_carpets",
            "#minecraft:lanterns",
            "minecraft:sand",
            "minecraft:farmland",
            "minecraft:tall_grass"
    );

    /**
     * Static fields initialise in textual order, so DEFAULT_IGNORED already exists when
     * createDefault runs and the new instance's ignored field can copy it.
     */
    private static final RaycastIgnoreConfig DEFAULT_CONFIG = createDefault();

    public int schemaVersion = CURRENT_VERSION;
    public List<String> ignored = new ArrayList<>(DEFAULT_IGNORED);

    /**
     * Transient, so Gson neither writes nor reads these sets; they hold nothing until compileRules
     * runs after construction or deserialisation.
     */
    private final transient Set<TagKey<Block>> ignoredTags = new HashSet<>();
    private final transient Set<Block> ignoredBlocks = new HashSet<>();

    private static RaycastIgnoreConfig createDefault() {
        RaycastIgnoreConfig cfg = new RaycastIgnoreConfig();
        cfg.compileRules();
        return cfg;
    }

    public static RaycastIgnoreConfig load() {
        JsonObject rawJson = null;
        boolean changed = false;
        RaycastIgnoreConfig cfg = null;

        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                rawJson = JsonParser.parseReader(reader).getAsJsonObject();
                cfg = GSON.fromJson(rawJson, RaycastIgnoreConfig.class);
                // A null result falls through to the default path below, as does any exception
                // caught here.
                if (cfg != null) {
                    changed = applyMissingDefaults(cfg, rawJson);
                    cfg.compileRules();
                    if (changed) cfg.save();
                    return cfg;
                }
            } catch (IOException | JsonSyntaxException | IllegalStateException e) {
                SwingingLanterns.LOGGER.warn("Unable to read raycast ignore config, using defaults", e);
            }
        }

        // Reached when the file is missing or failed to parse, so an unreadable file is
        // overwritten with the defaults here.
        cfg = new RaycastIgnoreConfig();
        cfg.compileRules();
        cfg.save();
        return cfg;
    }

    public static void removeIfPresent() {
        try {
            Files.deleteIfExists(CONFIG_PATH);
        } catch (IOException e) {
            SwingingLanterns.LOGGER.warn("Unable to delete server-unused raycast ignore config", e);
        }
    }

    public void save() {
        try {
            Files.createDirectories(LanternConfig.CONFIG_DIR);
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            SwingingLanterns.LOGGER.warn("Unable to save raycast ignore config", e);
        }
    }

    /**
     * Tags are tested first and any match returns at once; for example the entry
     * "#minecraft:leaves" matches every leaves block state before the exact-block set is
     * consulted.
     */
    public boolean isIgnored(BlockState state) {
        for (TagKey<Block> tag : ignoredTags) {
            if (state.is(tag)) return true;
        }
        return ignoredBlocks.contains(state.getBlock());
    }

    public static boolean isDefaultIgnored(BlockState state) {
        return DEFAULT_CONFIG.isIgnored(state);
    }

    private static boolean applyMissingDefaults(RaycastIgnoreConfig cfg, JsonObject rawJson) {
        boolean changed = false;
        // Falls back to 0 when schemaVersion is absent or not a number, which always differs from
        // CURRENT_VERSION and so forces a rewrite with version 1.
        int rawVersion = rawJson != null && rawJson.has("schemaVersion")
                && rawJson.get("schemaVersion").isJsonPrimitive()
                && rawJson.getAsJsonPrimitive("schemaVersion").isNumber()
                ? rawJson.get("schemaVersion").getAsInt()
                : 0;

        boolean missingIgnored = rawJson == null || !rawJson.has("ignored");

        // A "comment" key marks the file as changed; the class has no such field, so the rewrite
        // leaves the key out.
        if (rawJson != null && rawJson.has("comment")) {
            changed = true;
        }
        // Covers both a missing key and an explicit "ignored": null. An empty list [] is kept as
        // it is and means nothing is ignored.
        if (missingIgnored || cfg.ignored == null) {
            cfg.ignored = new ArrayList<>(DEFAULT_IGNORED);
            changed = true;
        }
        if (rawVersion != CURRENT_VERSION) {
            cfg.schemaVersion = CURRENT_VERSION;
            changed = true;
        }
        return changed;
    }

    private void compileRules() {
        ignoredTags.clear();
        ignoredBlocks.clear();
        if (ignored == null) return;

        for (String raw : ignored) {
            if (raw == null) continue;
            String entry = raw.trim();
            if (entry.isEmpty()) continue;
            // "#minecraft:leaves" becomes the tag minecraft:leaves, while "minecraft:sand" stays a
            // block ID.
            boolean isTag = entry.charAt(0) == '#';
            String idText = isTag ? entry.substring(1) : entry;
            Identifier id = Identifier.tryParse(idText);
            if (id == null) {
                SwingingLanterns.LOGGER.warn("Invalid raycast ignore entry: {}", entry);
                continue;
            }

            // Tags are not checked against the registry, so an unknown tag is kept without a
            // warning. Unknown block IDs are logged and dropped.
            if (isTag) {
                ignoredTags.add(TagKey.create(Registries.BLOCK, id));
            } else {
                BuiltInRegistries.BLOCK.getOptional(id).ifPresentOrElse(ignoredBlocks::add,
                        () -> SwingingLanterns.LOGGER.warn("Unknown block for raycast ignore: {}", entry));
            }
        }
    }
}
