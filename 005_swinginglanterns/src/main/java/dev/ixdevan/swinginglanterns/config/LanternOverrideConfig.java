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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * JSON overrides for lantern/chain detection.
 *
 * <p>This config lists block ids, namespaces and {@code #tags} that force blocks to be treated
 * (or not treated) as animated lanterns or chains. It also exposes two runtime settings:
 * <ul>
 *   <li>{@link #attachMode}: How a lantern state is judged to be hanging.</li>
 *   <li>{@link #staticLanternMode}: How the static lantern is shown.</li>
 * </ul>
 * <p>
 * Entries are compiled into sets at load time, and per-block decisions are cached on first lookup,
 * so runtime checks avoid string parsing.
 */
public final class LanternOverrideConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = LanternConfig.CONFIG_DIR.resolve("lantern_overrides.json");
    /**
     * Files with a different or missing schemaVersion are rewritten with this value on load.
     */
    private static final int CURRENT_VERSION = 2;

    /**
     * Shipped defaults, seeded into the lists unless they were already offered.
     */
    private static final List<String> DEFAULT_FORCE_ENABLE = List.of(
            "textiles_and_trinkets:ferrymans_lantern_blue",
            "textiles_and_trinkets:ferrymans_lantern_green",
            "textiles_and_trinkets:ferrymans_lantern_orange",
            "textiles_and_trinkets:ferrymans_lantern_purple",
            "textiles_and_trinkets:ferrymans_lantern_red",
            "textiles_and_trinkets:hanging_blue_essence_lantern",
            "textiles_and_trinkets:hanging_green_essence_lantern",
            "textiles_and_trinkets:hanging_orange_essence_lantern",
            "textiles_and_trinkets:hanging_purple_essence_lantern",
            "textiles_and_trinkets:hanging_red_essence_lantern"
    );

    private static final List<String> DEFAULT_FORCE_DISABLE = List.of(
    );

    private static final List<String> DEFAULT_CHAIN_FORCE_ENABLE = List.of(
            "textiles_and_trinkets:ferrymans_chain"
    );

    private static final List<String> DEFAULT_CHAIN_FORCE_DISABLE = List.of(
    );

    public enum StaticLanternMode {
        /** Tiny static lantern model (default). */
        MICRO_MODEL,
        /** Fully invisible static lantern (no model). */
        INVISIBLE
    }

    // How acceptsAsHanging judges a lantern state
    public enum AttachMode {
        /** Use the hanging property if present; states without it are accepted. */
        AUTO,
        /** Only accept states that have hanging=true. */
        REQUIRE_HANGING,
        /** Always consider the lantern valid. */
        ALWAYS
    }

    // Decision for a block
    public enum Decision {
        FORCE_ENABLE,
        FORCE_DISABLE,
        NONE
    }

    // Public fields
    public int schemaVersion = CURRENT_VERSION;
    public List<String> forceEnable = new ArrayList<>(DEFAULT_FORCE_ENABLE);
    public List<String> forceDisable = new ArrayList<>(DEFAULT_FORCE_DISABLE);
    public List<String> chainForceEnable = new ArrayList<>(DEFAULT_CHAIN_FORCE_ENABLE);
    public List<String> chainForceDisable = new ArrayList<>(DEFAULT_CHAIN_FORCE_DISABLE);
    /** Tracks default entries we have already seeded, so a user can delete one to opt out. */
    public List<String> defaultsAlreadyOffered = new ArrayList<>();
    public AttachMode attachMode = AttachMode.AUTO;
    public StaticLanternMode staticLanternMode = StaticLanternMode.MICRO_MODEL;

    // Cached decisions for fast lookup
    private static final class Rules {
        // Cached ID strings for fast equality checks
        final Set<String> enableIds = new HashSet<>();
        // Disabled IDs, checked before enables for priority
        final Set<String> disableIds = new HashSet<>();
        // Namespaces to force-enable
        final Set<String> enableNamespaces = new HashSet<>();
        // Namespaces can also be blocked
        final Set<String> disableNamespaces = new HashSet<>();
        // Tags are matched directly by TagKey
        final Set<TagKey<Block>> enableTags = new HashSet<>();
        // Disabled tags are evaluated before enables
        final Set<TagKey<Block>> disableTags = new HashSet<>();
        // Cache resolved block decisions to avoid repeated registry work
        final Map<Block, Decision> byBlock = new ConcurrentHashMap<>();
        // If all lists empty, skip lookups
        volatile boolean any;
        // Report unknown entries once to avoid log spam
        volatile boolean unknownReported;

        /**
         * Also resets unknownReported, so recompiled lists are reported again.
         */
        void clear() {
            enableIds.clear();
            disableIds.clear();
            enableNamespaces.clear();
            disableNamespaces.clear();
            enableTags.clear();
            disableTags.clear();
            byBlock.clear();
            any = false;
            unknownReported = false;
        }

        void recompute() {
            // any == true means at least one rule exists, so we can do real lookups
            any = !enableIds.isEmpty()
                    || !disableIds.isEmpty()
                    || !enableNamespaces.isEmpty()
                    || !disableNamespaces.isEmpty()
                    || !enableTags.isEmpty()
                    || !disableTags.isEmpty();
        }
    }

    /**
     * transient keeps the compiled rules out of the JSON that Gson reads and writes.
     */
    private final transient Rules lanterns = new Rules();
    private final transient Rules chains = new Rules();

    public static LanternOverrideConfig load() {
        JsonObject rawJson = null;
        boolean changed = false;
        LanternOverrideConfig cfg = null;

        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                // A non-object top level throws IllegalStateException, caught below. Any read
                // failure falls through to a fresh config that is saved over the file.
                rawJson = JsonParser.parseReader(reader).getAsJsonObject();
                cfg = GSON.fromJson(rawJson, LanternOverrideConfig.class);
                if (cfg != null) {
                    // Fill in any missing fields so saving back is consistent
                    changed = applyMissingDefaults(cfg, rawJson);
                    // Compile tokens into cached sets for fast lookups
                    cfg.compileRules();
                    if (changed) {
                        cfg.save();
                    }
                    return cfg;
                }
            } catch (IOException | JsonSyntaxException | IllegalStateException e) {
                SwingingLanterns.LOGGER.warn("Unable to read lantern override config, using defaults", e);
            }
        }

        cfg = new LanternOverrideConfig();
        // Seed the shipped defaults and record them as offered
        seedNewDefaults(cfg);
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

    // Return force-enable/disable decision for a lantern block state.
    // logs unknown IDs once to report mistakes without spamming logs
    public Decision getDecision(BlockState state) {
        // The labels appear only in unknown-entry warnings.
        return decide(lanterns, state, "forceEnable", "forceDisable");
    }

    // Chain override decisions (separate lists)
    public Decision getChainDecision(BlockState state) {
        return decide(chains, state, "chainForceEnable", "chainForceDisable");
    }

    // Whether a lantern state counts as hanging under the current attachMode
    public boolean acceptsAsHanging(BlockState state) {
        if (state == null) {
            return false;
        }

        // Fast path: skip state lookups entirely
        if (attachMode == AttachMode.ALWAYS) {
            return true;
        }

        // No hanging property
        if (!state.hasProperty(BlockStateProperties.HANGING)) {
            // AUTO accepts states without a hanging property; REQUIRE_HANGING rejects them.
            return attachMode == AttachMode.AUTO;
        }

        return state.getValue(BlockStateProperties.HANGING);
    }

    /**
     * Resolve override decision with deterministic priority:
     * disable-by-block, disable-by-tag, enable-by-block, enable-by-tag.
     */
    private Decision decide(Rules rules, BlockState state, String enableLabel, String disableLabel) {
        // With no rules at all, skips everything, including unknown-entry reporting.
        if (state == null || !rules.any) {
            return Decision.NONE;
        }

        // Cheap volatile check before the synchronized call, which checks again.
        if (!rules.unknownReported) {
            reportUnknownOnce(rules, enableLabel, disableLabel);
        }

        Block block = state.getBlock();

        // Check block ID and namespace rules first
        Decision byId = BuiltInRegistries.BLOCK.getResourceKey(block).isPresent()
                ? rules.byBlock.computeIfAbsent(block, b -> resolve(rules, b))
                : Decision.NONE;
        // Disable always wins over enable
        if (byId == Decision.FORCE_DISABLE) {
            return byId;
        }

        // Disable tags beat enabling by ID or namespace
        if (matchesAnyTag(state, rules.disableTags)) {
            return Decision.FORCE_DISABLE;
        }
        if (byId == Decision.FORCE_ENABLE) {
            return byId;
        }

        return matchesAnyTag(state, rules.enableTags) ? Decision.FORCE_ENABLE : Decision.NONE;
    }

    // Safe wrapper for tag checks during early init
    public static boolean isInTag(BlockState state, TagKey<Block> tag) {
        try {
            return state.is(tag);
        } catch (IllegalStateException tagsNotBoundYet) {
            // Tags might not be loaded yet (e.g. early init)
            return false;
        }
    }

    private static boolean matchesAnyTag(BlockState state, Set<TagKey<Block>> tags) {
        if (tags.isEmpty()) {
            return false;
        }

        for (TagKey<Block> tag : tags) {
            if (isInTag(state, tag)) {
                return true;
            }
        }
        return false;
    }

    // Resolve a single block using the rule priority
    private static Decision resolve(Rules rules, Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        String blockId = id == null ? null : id.toString();
        String namespace = id == null ? null : id.getNamespace();

        // Any disable, by id or namespace, beats any enable. With "minecraft" in forceDisable and
        // "minecraft:lantern" in forceEnable, the lantern is FORCE_DISABLE.
        if (blockId != null && rules.disableIds.contains(blockId)) {
            return Decision.FORCE_DISABLE;
        }
        if (namespace != null && rules.disableNamespaces.contains(namespace)) {
            return Decision.FORCE_DISABLE;
        }

        if (blockId != null && rules.enableIds.contains(blockId)) {
            return Decision.FORCE_ENABLE;
        }
        if (namespace != null && rules.enableNamespaces.contains(namespace)) {
            return Decision.FORCE_ENABLE;
        }

        return Decision.NONE;
    }

    /**
     * Synchronized and flag-checked, so each Rules logs its warnings at most once across threads.
     */
    private static synchronized void reportUnknownOnce(Rules rules, String enableLabel, String disableLabel) {
        if (rules.unknownReported) {
            return;
        }
        rules.unknownReported = true;

        // Only exact ids are checked; namespaces and tags are never reported.
        reportUnknown(rules.enableIds, enableLabel);
        reportUnknown(rules.disableIds, disableLabel);
    }

    /** Every id a shipped default mentions; never warn about these even once "offered". */
    private static final Set<String> SHIPPED_DEFAULT_IDS = Stream.of(
            DEFAULT_FORCE_ENABLE, DEFAULT_FORCE_DISABLE,
            DEFAULT_CHAIN_FORCE_ENABLE, DEFAULT_CHAIN_FORCE_DISABLE)
            .flatMap(List::stream)
            .collect(Collectors.toUnmodifiableSet());

    private static void reportUnknown(Set<String> ids, String label) {
        for (String entryId : ids) {
            // A shipped default that resolved nothing just means its mod isn't installed; that is fine.
            if (SHIPPED_DEFAULT_IDS.contains(entryId)) {
                continue;
            }
            // Entries were stored as id.toString() by compileList, so they normally parse again
            // here.
            ResourceLocation id = ResourceLocation.tryParse(entryId);
            if (id == null) {
                continue;
            }
            if (!BuiltInRegistries.BLOCK.containsKey(id)) {
                SwingingLanterns.LOGGER.warn("Unknown block in lantern override {}: {}", label, entryId);
            }
        }
    }

    /**
     * Seed every shipped default that the user has not already had a chance to keep or delete.
     */
    private static boolean seedNewDefaults(LanternOverrideConfig cfg) {
        boolean changed = false;
        // |= rather than || so every list is seeded, with no short-circuit.
        changed |= seedOne(cfg, "forceEnable", cfg.forceEnable, DEFAULT_FORCE_ENABLE);
        changed |= seedOne(cfg, "forceDisable", cfg.forceDisable, DEFAULT_FORCE_DISABLE);
        changed |= seedOne(cfg, "chainForceEnable", cfg.chainForceEnable, DEFAULT_CHAIN_FORCE_ENABLE);
        changed |= seedOne(cfg, "chainForceDisable", cfg.chainForceDisable, DEFAULT_CHAIN_FORCE_DISABLE);
        return changed;
    }

    private static boolean seedOne(LanternOverrideConfig cfg, String listName, List<String> list, List<String> shipped) {
        if (list == null) {
            return false;
        }
        LanternDefaultSeeding.Seeding seeding = LanternDefaultSeeding.seed(listName, list, shipped, cfg.defaultsAlreadyOffered);
        if (seeding.isEmpty()) {
            return false;
        }
        // Added entries are also recorded as offered, so a later load does not re-add one the user
        // removed.
        list.addAll(seeding.toAdd());
        cfg.defaultsAlreadyOffered.addAll(seeding.toRecord());
        return true;
    }

    private static boolean applyMissingDefaults(LanternOverrideConfig cfg, JsonObject rawJson) {
        boolean changed = false;

        // A missing version counts as 0, which always triggers the upgrade below.
        int rawVersion = (rawJson != null && rawJson.has("schemaVersion")
                && rawJson.get("schemaVersion").isJsonPrimitive())
                ? rawJson.get("schemaVersion").getAsInt()
                : 0;

        // Remove legacy comment
        if (rawJson != null && rawJson.has("comment")) {
            // Gson ignores the unknown key; forcing a save rewrites the file with only the
            // declared fields, dropping it.
            changed = true;
        }

        // Fill missing fields so we can save a complete config later
        if (rawJson == null || !rawJson.has("forceEnable") || cfg.forceEnable == null) {
            // A missing list becomes empty here; seedNewDefaults below adds back any shipped
            // default not yet offered.
            cfg.forceEnable = new ArrayList<>();
            changed = true;
        }

        if (rawJson == null || !rawJson.has("forceDisable") || cfg.forceDisable == null) {
            cfg.forceDisable = new ArrayList<>(DEFAULT_FORCE_DISABLE);
            changed = true;
        }

        if (rawJson == null || !rawJson.has("chainForceEnable") || cfg.chainForceEnable == null) {
            cfg.chainForceEnable = new ArrayList<>();
            changed = true;
        }

        if (rawJson == null || !rawJson.has("chainForceDisable") || cfg.chainForceDisable == null) {
            cfg.chainForceDisable = new ArrayList<>(DEFAULT_FORCE_DISABLE);
            changed = true;
        }

        if (rawJson == null || !rawJson.has("attachMode") || cfg.attachMode == null) {
            cfg.attachMode = AttachMode.AUTO;
            changed = true;
        }

        if (rawJson == null || !rawJson.has("staticLanternMode") || cfg.staticLanternMode == null) {
            cfg.staticLanternMode = StaticLanternMode.MICRO_MODEL;
            changed = true;
        }

        if (rawJson == null || !rawJson.has("defaultsAlreadyOffered") || cfg.defaultsAlreadyOffered == null) {
            cfg.defaultsAlreadyOffered = new ArrayList<>();
            changed = true;
        }

        // Seed shipped defaults not yet offered (works even when lists existed but were missing entries).
        changed |= seedNewDefaults(cfg);

        // Update schema version after fills
        if (rawVersion != CURRENT_VERSION) {
            // Setting the version marks the file for saving, so it is rewritten once per version
            // change.
            cfg.schemaVersion = CURRENT_VERSION;
            changed = true;
        }

        return changed;
    }

    /**
     * Cleared first so a recompile never mixes old and new entries; any is recomputed only after
     * all four lists are compiled.
     */
    private void compileRules() {
        lanterns.clear();
        chains.clear();

        compileList(forceEnable, lanterns.enableIds, lanterns.enableNamespaces, lanterns.enableTags, "forceEnable");
        compileList(forceDisable, lanterns.disableIds, lanterns.disableNamespaces, lanterns.disableTags, "forceDisable");
        compileList(chainForceEnable, chains.enableIds, chains.enableNamespaces, chains.enableTags, "chainForceEnable");
        compileList(chainForceDisable, chains.disableIds, chains.disableNamespaces, chains.disableTags, "chainForceDisable");

        lanterns.recompute();
        chains.recompute();
    }

    private static void compileList(
            List<String> entries,
            Set<String> ids,
            Set<String> namespaces,
            Set<TagKey<Block>> tags,
            String label
    ) {
        if (entries == null) {
            return;
        }

        for (String raw : entries) {
            if (raw == null) {
                continue;
            }
            // Normalized, so "  Minecraft:Lantern " becomes "minecraft:lantern"; blank entries are
            // dropped.
            String entry = raw.trim().toLowerCase(Locale.ROOT);
            if (entry.isEmpty()) {
                continue;
            }

            // "#minecraft:lanterns" is a tag. "#foo" parses with the default minecraft namespace.
            boolean isTag = entry.charAt(0) == '#';
            String idText = isTag ? entry.substring(1) : entry;

            // An entry without ':' that is not a tag names a whole namespace
            if (!isTag && idText.indexOf(':') < 0) {
                namespaces.add(idText);
                continue;
            }

            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id == null) {
                SwingingLanterns.LOGGER.warn("Invalid lantern override entry in {}: {}", label, entry);
                continue;
            }

            if (isTag) {
                tags.add(TagKey.create(Registries.BLOCK, id));
            } else {
                // Stored in normalized string form to match BuiltInRegistries keys compared in
                // resolve.
                ids.add(id.toString());
            }
        }
    }
}
