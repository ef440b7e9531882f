/*
 * Keeps the set of blocks that lantern raycasts skip, read from a pretty-printed JSON file in the
 * lantern config directory. load parses the file with Gson, fills in a missing list or an outdated
 * schema version, and turns each entry into either a block tag key or a block id string. It
 * rewrites the file when anything was filled in, and replaces an absent or unreadable file with
 * the defaults. isIgnored checks a block state against the compiled tags first, then the ids. A
 * separate instance built from the defaults backs isDefaultIgnored.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blocks that lantern raycasts ignore.
 */
public final class RaycastIgnoreConfig {
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();
    private static final Path CONFIG_PATH = LanternConfig.CONFIG_DIR.resolve("raycast_ignored_blocks.json");
    private static final int CURRENT_VERSION = 1;

    /**
     * Entries starting with "#" name block tags and the rest name single blocks; entries read from
     * the file use the same syntax.
     */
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
     * Declared after DEFAULT_IGNORED so that list is already set when the constructor copies it
     * during static initialization.
     */
    private static final RaycastIgnoreConfig DEFAULT_CONFIG = createDefault();

    public int schemaVersion = CURRENT_VERSION;

    public List<String> ignored = new ArrayList<>(DEFAULT_IGNORED);
    /**
     * Transient, so these compiled forms stay out of the JSON and are rebuilt from ignored by
     * compileRules, which must run after any change to ignored.
     */
    private final transient Set<TagKey<Block>> ignoredTags = new HashSet<>();
    private final transient Set<String> ignoredBlockIds = new HashSet<>();

    private static RaycastIgnoreConfig createDefault() {
        RaycastIgnoreConfig cfg = new RaycastIgnoreConfig();
        cfg.compileRules();
        return cfg;
    }

    /**
     * getAsJsonObject throws IllegalStateException on a non-object root, and that is caught like
     * read and syntax errors. The code then falls through to the defaults, and saving them
     * overwrites the unreadable file.
     */
    public static RaycastIgnoreConfig load() {
        JsonObject rawJson = null;
        boolean changed = false;
        RaycastIgnoreConfig cfg = null;

        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                rawJson = JsonParser.parseReader(reader).getAsJsonObject();
                cfg = GSON.fromJson(rawJson, RaycastIgnoreConfig.class);
                if (cfg != null) {
                    changed = applyMissingDefaults(cfg, rawJson);
                    cfg.compileRules();
                    if (changed) {
                        cfg.save();
                    }
                    return cfg;
                }
            } catch (IOException | JsonSyntaxException | IllegalStateException e) {
                SwingingLanterns.LOGGER.warn("Unable to read raycast ignore config, using defaults", e);
            }
        }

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
            // Creating the directory first lets the first save work on a fresh install. Failures
            // are only logged, so load still returns its config.
            Files.createDirectories(LanternConfig.CONFIG_DIR);
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            SwingingLanterns.LOGGER.warn("Unable to save raycast ignore config", e);
        }
    }

    /**
     * Tag rules are checked before single ids, and an empty id set returns false without a
     * registry lookup.
     */
    public boolean isIgnored(BlockState state) {
        for (TagKey<Block> tag : ignoredTags) {
            if (LanternOverrideConfig.isInTag(state, tag)) {
                return true;
            }
        }

        if (ignoredBlockIds.isEmpty()) {
            return false;
        }

        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && ignoredBlockIds.contains(id.toString());
    }

    public static boolean isDefaultIgnored(BlockState state) {
        return DEFAULT_CONFIG.isIgnored(state);
    }

    private static boolean applyMissingDefaults(RaycastIgnoreConfig cfg, JsonObject rawJson) {
        boolean changed = false;
        // The version counts as 0 when the key is absent or not a primitive, so such a file
        // differs from CURRENT_VERSION and gets rewritten with version 1.
        int rawVersion = rawJson != null && rawJson.has("schemaVersion")
                && rawJson.get("schemaVersion").isJsonPrimitive()
                ? rawJson.get("schemaVersion").getAsInt()
                : 0;
        boolean missingIgnored = rawJson == null || !rawJson.has("ignored");

        // A "comment" key marks the file for saving; only the class fields are serialized, so that
        // key is dropped from the rewritten file.
        if (rawJson != null && rawJson.has("comment")) {
            changed = true;
        }

        // Covers both a missing key and an explicit "ignored": null; an empty list is kept as it
        // is and ignores nothing.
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
        ignoredBlockIds.clear();
        if (ignored == null) {
            return;
        }

        for (String raw : ignored) {
            if (raw == null) {
                continue;
            }

            // Example: " #minecraft:leaves " trims to a tag entry for minecraft:leaves, while
            // "minecraft:sand" becomes a block id; null and blank entries are skipped.
            String entry = raw.trim();
            if (entry.isEmpty()) {
                continue;
            }

            boolean isTag = entry.charAt(0) == '#';
            String idText = isTag ? entry.substring(1) : entry;
            // An entry that does not parse is logged and dropped, and the other entries stay in
            // effect.
            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id == null) {
                SwingingLanterns.LOGGER.warn("Invalid raycast ignore entry: {}", entry);
                continue;
            }

            if (isTag) {
                ignoredTags.add(TagKey.create(Registries.BLOCK, id));
            } else {
                // Stored through toString, so an entry without a namespace is held in the same
                // namespace:path form that the registry key in isIgnored produces.
                ignoredBlockIds.add(id.toString());
            }
        }
    }
}
