/*
 * Holds user rules that force lantern behaviour on or off for particular blocks or whole mod
 * namespaces, and answers getDecision for a BlockState. load follows the same read, repair,
 * compile and rewrite-if-changed sequence as the raycast config, and falls back to empty defaults
 * on a missing or unreadable file. compileRules splits each JSON list into two sets: entries that
 * contain ':' are parsed as block IDs, and all others are treated as namespaces. getDecision then
 * checks the disable sets before the enable sets, so disable always takes precedence.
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
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Override rules for lantern blocks.
 *
 * Entries are block IDs or bare namespaces.
 *
 * Precedence:
 *  1) forceDisable  (strongest; blocks, then namespaces)
 *  2) forceEnable   (blocks, then namespaces)
 */
public final class LanternOverrideConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = LanternConfig.CONFIG_DIR.resolve("lantern_overrides.json");
    private static final int CURRENT_VERSION = 1;
    /**
     * Empty, so forceDisable starts with no entries unless the user adds some.
     */
    private static final List<String> DEFAULT_FORCE_DISABLE = List.of();

    public int schemaVersion = CURRENT_VERSION;
    public List<String> forceEnable = new ArrayList<>();
    public List<String> forceDisable = new ArrayList<>(DEFAULT_FORCE_DISABLE);

    /**
     * Transient caches rebuilt by compileRules; Gson skips them, so only the string lists are
     * saved.
     */
    private final transient Set<Block> forceEnableBlocks = new HashSet<>();
    private final transient Set<Block> forceDisableBlocks = new HashSet<>();
    private final transient Set<String> forceEnableNamespaces = new HashSet<>();
    private final transient Set<String> forceDisableNamespaces = new HashSet<>();

    /**
     * NONE is returned when the state is null or no entry in either list matches it.
     */
    public enum Decision {
        FORCE_ENABLE,
        FORCE_DISABLE,
        NONE
    }

    public static LanternOverrideConfig load() {
        JsonObject rawJson = null;
        boolean changed = false;
        LanternOverrideConfig cfg = null;

        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                rawJson = JsonParser.parseReader(reader).getAsJsonObject();
                cfg = GSON.fromJson(rawJson, LanternOverrideConfig.class);
                if (cfg != null) {
                    changed = applyMissingDefaults(cfg, rawJson);
                    cfg.compileRules();
                    if (changed) cfg.save();
                    return cfg;
                }
            } catch (IOException | JsonSyntaxException | IllegalStateException e) {
                SwingingLanterns.LOGGER.warn("Unable to read lantern override config, using defaults", e);
            }
        }

        cfg = new LanternOverrideConfig();
        cfg.compileRules();
        cfg.save();
        return cfg;
    }

    public void save() {
        try {
            Files.createDirectories(LanternConfig.CONFIG_DIR);
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            SwingingLanterns.LOGGER.warn("Unable to save lantern override config", e);
        }
    }

    /**
     * Example: if a block is listed in forceEnable but its namespace is in forceDisable, the
     * namespace check runs first and the result is FORCE_DISABLE.
     */
    public Decision getDecision(BlockState state) {
        if (state == null) return Decision.NONE;
        Block block = state.getBlock();

        if (forceDisableBlocks.contains(block)) return Decision.FORCE_DISABLE;
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        // The null check guards the namespace lookups; the exact-block checks do not need an ID.
        if (id != null && forceDisableNamespaces.contains(id.getNamespace())) {
            return Decision.FORCE_DISABLE;
        }
        if (forceEnableBlocks.contains(block)) return Decision.FORCE_ENABLE;
        if (id != null && forceEnableNamespaces.contains(id.getNamespace())) {
            return Decision.FORCE_ENABLE;
        }
        return Decision.NONE;
    }

    private static boolean applyMissingDefaults(LanternOverrideConfig cfg, JsonObject rawJson) {
        boolean changed = false;
        // A missing or non-numeric schemaVersion becomes 0, which forces the version to be
        // rewritten as 1.
        int rawVersion = rawJson != null && rawJson.has("schemaVersion")
                && rawJson.get("schemaVersion").isJsonPrimitive()
                && rawJson.get("schemaVersion").getAsJsonPrimitive().isNumber()
                ? rawJson.get("schemaVersion").getAsInt()
                : 0;

        boolean missingForceEnable = rawJson == null || !rawJson.has("forceEnable");
        boolean missingForceDisable = rawJson == null || !rawJson.has("forceDisable");

        // A "comment" key triggers a rewrite, and since no field matches it, the saved file loses
        // the key.
        if (rawJson != null && rawJson.has("comment")) {
            changed = true;
        }
        // A missing key and an explicit null are both reset to an empty list. An existing empty
        // list is left untouched.
        if (missingForceEnable || cfg.forceEnable == null) {
            cfg.forceEnable = new ArrayList<>();
            changed = true;
        }
        if (missingForceDisable || cfg.forceDisable == null) {
            cfg.forceDisable = new ArrayList<>(DEFAULT_FORCE_DISABLE);
            changed = true;
        }
        if (rawVersion != CURRENT_VERSION) {
            cfg.schemaVersion = CURRENT_VERSION;
            changed = true;
        }
        return changed;
    }

    /**
     * Clearing first means a repeated call cannot keep rules from an earlier list.
     */
    private void compileRules() {
        forceEnableBlocks.clear();
        forceDisableBlocks.clear();
        forceEnableNamespaces.clear();
        forceDisableNamespaces.clear();

        compileList(forceEnable, forceEnableBlocks, forceEnableNamespaces, "forceEnable");
        compileList(forceDisable, forceDisableBlocks, forceDisableNamespaces, "forceDisable");
    }

    private void compileList(List<String> entries,
                             Set<Block> blocks,
                             Set<String> namespaces,
                             String label) {
        if (entries == null) return;
        for (String raw : entries) {
            if (raw == null) continue;
            String entry = raw.trim();
            if (entry.isEmpty()) continue;
            // Lowercasing lets "MyMod:Lantern" parse as "mymod:lantern", and it lets a namespace
            // entry match the lowercase value from getNamespace.
            entry = entry.toLowerCase(Locale.ROOT);
            // Any colon selects the block-ID path; a bare word such as "minecraft" becomes a
            // namespace that matches every block registered under it, and it is not validated.
            if (entry.indexOf(':') >= 0) {
                // A separate copy is needed because the lambda below cannot capture entry, which
                // is reassigned above.
                String entryId = entry;
                Identifier id = Identifier.tryParse(entryId);
                if (id == null) {
                    SwingingLanterns.LOGGER.warn("Invalid lantern override entry in {}: {}", label, entryId);
                    continue;
                }
                BuiltInRegistries.BLOCK.getOptional(id).ifPresentOrElse(blocks::add,
                        () -> SwingingLanterns.LOGGER.warn(
                                "Unknown block in lantern override {}: {}", label, entryId));
            } else {
                namespaces.add(entry);
            }
        }
    }
}
