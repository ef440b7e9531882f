/*
 * Reads, migrates and rewrites a JSON override file, then compiles its four string lists into two
 * Rules sets, one for lanterns and one for chains, that report whether a block state is
 * force-enabled, force-disabled or left alone. load parses the file with Gson, fills missing keys
 * and newly offered defaults, compiles, and saves again only when something changed. A missing,
 * empty or unparsable file yields a fresh default config, which is then written over it. Verdict
 * methods read only the compiled sets, so compileRules must run after the lists change, and it
 * also drops the StateFacts cache.
 */
package dev.ixdevan.swinginglanterns.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.util.LanternStateFacts;
import dev.ixdevan.swinginglanterns.util.StateFacts;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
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
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

// Loads user overrides from lantern_overrides.json in the config directory.
public final class LanternOverrideConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path CONFIG_PATH = LanternConfig.CONFIG_DIR.resolve("lantern_overrides.json");
	/**
	 * A stored schemaVersion that differs from this value, or is absent, is replaced on load and
	 * marks the file for rewriting.
	 */
	private static final int CURRENT_VERSION = 2;

	// Default entries seeded into the matching lists: Textiles & Trinkets lanterns by exact block id.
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
	private static final List<String> DEFAULT_FORCE_DISABLE = List.of();
	private static final List<String> DEFAULT_CHAIN_FORCE_ENABLE = List.of("textiles_and_trinkets:ferrymans_chain");
	private static final List<String> DEFAULT_CHAIN_FORCE_DISABLE = List.of();

	public enum StaticLanternMode {
		MICRO_MODEL, INVISIBLE
	}

	public enum AttachMode {
		// use hanging when the property exists, otherwise allow
		AUTO,
		// only states flagged hanging=true
		REQUIRE_HANGING,
		// every matched block hangs
		ALWAYS
	}

	// rewritten to CURRENT_VERSION on load (see applyMissingDefaults)
	public int schemaVersion = CURRENT_VERSION;
	/**
	 * These initializers also run when Gson builds an instance from JSON, so a missing key would
	 * still hold a default; applyMissingDefaults uses the raw JSON to tell absent keys apart and
	 * replaces them itself.
	 */
	public List<String> forceEnable = new ArrayList<>(DEFAULT_FORCE_ENABLE);
	public List<String> forceDisable = new ArrayList<>(DEFAULT_FORCE_DISABLE);
	public List<String> chainForceEnable = new ArrayList<>(DEFAULT_CHAIN_FORCE_ENABLE);
	public List<String> chainForceDisable = new ArrayList<>(DEFAULT_CHAIN_FORCE_DISABLE);
	// defaults already offered to this config, per list
	public List<String> defaultsAlreadyOffered = new ArrayList<>();
	public AttachMode attachMode = AttachMode.AUTO;
	// how static (non-swinging) lanterns are rendered
	public StaticLanternMode staticLanternMode = StaticLanternMode.MICRO_MODEL;

	public enum Decision {
		FORCE_ENABLE, FORCE_DISABLE, NONE
	}

	// Compiled view of one list set: (id, namespace, tag) x (force-enable, force-disable) plus a
	// per-block memo of id/namespace verdicts.
	private static final class Rules {
		final Set<String> enableIds = new HashSet<>();
		final Set<String> disableIds = new HashSet<>();
		final Set<String> enableNamespaces = new HashSet<>();
		final Set<String> disableNamespaces = new HashSet<>();
		final Set<TagKey<Block>> enableTags = new HashSet<>();
		final Set<TagKey<Block>> disableTags = new HashSet<>();
		/**
		 * Filled lazily by decide through computeIfAbsent and emptied only by clear; it holds
		 * id/namespace results only, never tag results.
		 */
		final Map<Block, Decision> byBlock = new ConcurrentHashMap<>();
		volatile boolean any; // hot-path fast reject
		/**
		 * Set by reportUnknownOnce so unknown-id warnings are logged once per compile; clear
		 * resets it so a recompile reports again.
		 */
		volatile boolean unknownReported;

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

		/**
		 * Must run after the sets are filled: clear leaves any false, and with any false every
		 * query returns NONE or 0.
		 */
		void recompute() {
			any = !enableIds.isEmpty() || !disableIds.isEmpty() || !enableNamespaces.isEmpty()
					|| !disableNamespaces.isEmpty() || !enableTags.isEmpty() || !disableTags.isEmpty();
		}
	}

	// swinging-lantern override rules, compiled in compileRules()
	private final transient Rules lanterns = new Rules();
	// chain override rules
	private final transient Rules chains = new Rules();

	public static LanternOverrideConfig load() {
		// Kept so applyMissingDefaults can check which keys the file really contains.
		JsonObject rawJson = null; // for missing-key defaults on load
		boolean changed = false;
		LanternOverrideConfig cfg = null;
		if (Files.exists(CONFIG_PATH)) {
			try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
				// An empty file or a top-level array makes getAsJsonObject throw
				// IllegalStateException, which is caught below, so the code falls through to a
				// fresh default config.
				rawJson = JsonParser.parseReader(reader).getAsJsonObject();
				cfg = GSON.fromJson(rawJson, LanternOverrideConfig.class);
				if (cfg != null) {
					// null/missing lists → defaults, schemaVersion migration
					changed = applyMissingDefaults(cfg, rawJson);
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
		// Reached when the file is absent, unreadable or parsed to null; the save below replaces
		// whatever was on disk.
		cfg = new LanternOverrideConfig();
		seedNewDefaults(cfg); // records the shipped defaults as offered
		cfg.compileRules();
		cfg.save();
		return cfg;
	}

	/**
	 * Creates the config directory first; write failures are only logged, so callers never see an
	 * error. The transient Rules fields are not serialized.
	 */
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

	public Decision getDecision(BlockState state) {
		return decide(lanterns, state, "forceEnable", "forceDisable",
				StateFacts.LANTERN_FORCE_ENABLE, StateFacts.LANTERN_FORCE_DISABLE);
	}

	// Chain overrides use their own rules.
	public Decision getChainDecision(BlockState state) {
		return decide(chains, state, "chainForceEnable", "chainForceDisable",
				StateFacts.CHAIN_FORCE_ENABLE, StateFacts.CHAIN_FORCE_DISABLE);
	}

	/**
	 * Resolved override facts for one state: the chain and lantern verdicts as bits, each combining
	 * the registered id/namespace verdict with the block tag verdicts.
	 */
	public int ruleFacts(BlockState state, net.minecraft.world.level.block.Block block, boolean registered) {
		// The chain and lantern results are combined with bitwise OR, so a caller tests each bit
		// using its own StateFacts constant.
		return ruleFacts(chains, state, block, registered, "chainForceEnable", "chainForceDisable",
				StateFacts.CHAIN_FORCE_ENABLE, StateFacts.CHAIN_FORCE_DISABLE)
				| ruleFacts(lanterns, state, block, registered, "forceEnable", "forceDisable",
				StateFacts.LANTERN_FORCE_ENABLE, StateFacts.LANTERN_FORCE_DISABLE);
	}

	private static int ruleFacts(Rules rules, BlockState state, net.minecraft.world.level.block.Block block,
			boolean registered, String enableLabel, String disableLabel, int enableBit, int disableBit) {
		// With no entries in any set there is nothing to match, so no bits are set.
		if (!rules.any) return 0;
		if (!rules.unknownReported) reportUnknownOnce(rules, enableLabel, disableLabel);
		// Unregistered blocks skip the id/namespace lookup and only tags can decide; unlike
		// decide, this path does not use the byBlock memo.
		Decision byId = registered ? resolve(rules, block) : Decision.NONE;
		// Maps the id verdict to a bit: FORCE_DISABLE gives disableBit, FORCE_ENABLE gives
		// enableBit, NONE gives 0.
		int byIdBit = byId == Decision.FORCE_DISABLE ? disableBit : (byId == Decision.FORCE_ENABLE ? enableBit : 0);
		// the id verdict is combined with the tag verdicts
		return StateFacts.ruleVerdict(byIdBit,
				matchesAnyTag(state, rules.disableTags), matchesAnyTag(state, rules.enableTags),
				enableBit, disableBit);
	}

	/**
	 * Traced: AUTO with no hanging property accepts; REQUIRE_HANGING with no property rejects;
	 * with the property present, both modes follow its value, so hanging=false rejects.
	 */
	public boolean acceptsAsHanging(BlockState state) {
		if (state == null) {
			return false;
		}
		if (attachMode == AttachMode.ALWAYS) {
			return true;
		}
		if (!state.hasProperty(BlockStateProperties.HANGING)) {
			return attachMode == AttachMode.AUTO;
		}
		return state.getValue(BlockStateProperties.HANGING);
	}

	private Decision decide(Rules rules, BlockState state, String enableLabel, String disableLabel,
			int enableBit, int disableBit) {
		if (state == null || !rules.any) {
			return Decision.NONE;
		}
		if (!rules.unknownReported) {
			reportUnknownOnce(rules, enableLabel, disableLabel);
		}
		// the global config reads its verdicts from the per-state facts cache
		if (this == SwingingLanterns.LANTERN_OVERRIDE_CONFIG) {
			// Only the global instance answers from the cached facts; any other instance falls
			// through and computes directly. The disable bit is tested first, so a state carrying
			// both bits yields FORCE_DISABLE.
			int facts = LanternStateFacts.of(state);
			return (facts & disableBit) != 0 ? Decision.FORCE_DISABLE
					: (facts & enableBit) != 0 ? Decision.FORCE_ENABLE : Decision.NONE;
		}
		Block block = state.getBlock();
		// Registered blocks are resolved once and memoized until the next compile; unregistered
		// blocks get NONE here, leaving only tags to decide.
		Decision byId = BuiltInRegistries.BLOCK.getResourceKey(block).isPresent()
				? rules.byBlock.computeIfAbsent(block, b -> resolve(rules, b)) : Decision.NONE;
		// Checks run in this order: disable id/namespace, disable tag, enable id/namespace, enable
		// tag. For example, a block listed in forceEnable that is also in a forceDisable tag ends
		// up FORCE_DISABLE.
		if (byId == Decision.FORCE_DISABLE) {
			return byId;
		}
		if (matchesAnyTag(state, rules.disableTags)) {
			return Decision.FORCE_DISABLE;
		}
		if (byId == Decision.FORCE_ENABLE) {
			return byId;
		}
		return matchesAnyTag(state, rules.enableTags) ? Decision.FORCE_ENABLE : Decision.NONE;
	}

	/**
	 * A false returned before tags are bound is never memoized, because tag checks repeat on every
	 * call, so results become correct once tags bind.
	 */
	public static boolean isInTag(BlockState state, TagKey<Block> tag) {
		try {
			return state.is(tag);
		} catch (IllegalStateException tagsNotBoundYet) { // tags may not be bound yet
			return false;
		}
	}

	private static boolean matchesAnyTag(BlockState state, Set<TagKey<Block>> tags) {
		if (tags.isEmpty()) return false;
		for (TagKey<Block> tag : tags) {
			if (isInTag(state, tag)) return true;
		}
		return false;
	}

	/**
	 * A block with no registry key resolves to NONE. Example: id "mymod:lamp" with
	 * disableNamespaces {"mymod"} and enableIds {"mymod:lamp"} returns FORCE_DISABLE from the
	 * namespace check.
	 */
	private static Decision resolve(Rules rules, Block block) {
		Identifier id = BuiltInRegistries.BLOCK.getKey(block);
		String blockId = id == null ? null : id.toString();
		String namespace = id == null ? null : id.getNamespace();
		// forceDisable wins over every forceEnable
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
	 * A class-wide lock with the flag checked again inside it, so concurrent first queries log
	 * only once; both Rules instances share this lock.
	 */
	private static synchronized void reportUnknownOnce(Rules rules, String enableLabel, String disableLabel) {
		if (rules.unknownReported) {
			return;
		}
		rules.unknownReported = true;
		reportUnknown(rules.enableIds, enableLabel);
		reportUnknown(rules.disableIds, disableLabel);
	}

	// every shipped default id; these are not reported as unknown when absent
	private static final Set<String> SHIPPED_DEFAULT_IDS = Stream.of(DEFAULT_FORCE_ENABLE,
					DEFAULT_FORCE_DISABLE, DEFAULT_CHAIN_FORCE_ENABLE, DEFAULT_CHAIN_FORCE_DISABLE)
			.flatMap(Collection::stream).collect(Collectors.toUnmodifiableSet());

	/**
	 * Only exact ids are checked; namespace and tag entries are never reported. Ids that failed to
	 * parse never reach these sets, because compileList drops them.
	 */
	private static void reportUnknown(Set<String> ids, String label) {
		for (String entryId : ids) {
			if (SHIPPED_DEFAULT_IDS.contains(entryId)) {
				// shipped defaults may be absent when their mod isn't installed
				continue;
			}
			Identifier id = Identifier.tryParse(entryId);
			if (id != null && !BuiltInRegistries.BLOCK.containsKey(id)) {
				SwingingLanterns.LOGGER.warn("Unknown block in lantern override {}: {}", label, entryId);
			}
		}
	}

	// seeds every default list (lantern forceEnable / forceDisable + the chain pair) and records
	// the seeded entries as offered.
	private static boolean seedNewDefaults(LanternOverrideConfig cfg) {
		// Returns true if any of the four lists gained entries, which tells load to save.
		boolean changed = false;
		changed |= seedOne(cfg, "forceEnable", cfg.forceEnable, DEFAULT_FORCE_ENABLE);
		changed |= seedOne(cfg, "forceDisable", cfg.forceDisable, DEFAULT_FORCE_DISABLE);
		changed |= seedOne(cfg, "chainForceEnable", cfg.chainForceEnable, DEFAULT_CHAIN_FORCE_ENABLE);
		changed |= seedOne(cfg, "chainForceDisable", cfg.chainForceDisable, DEFAULT_CHAIN_FORCE_DISABLE);
		return changed;
	}

	private static boolean seedOne(LanternOverrideConfig cfg, String listName,
			List<String> list, List<String> shipped) {
		// On load, applyMissingDefaults has already replaced null lists, so this guard only
		// matters for other callers.
		if (list == null) return false; // nothing to seed into
		// The seeding result supplies entries to append to the list and entries to append to
		// defaultsAlreadyOffered; an empty result leaves both unchanged and reports no change.
		var seeding = LanternDefaultSeeding.seed(
				listName, list, shipped, cfg.defaultsAlreadyOffered);
		if (seeding.isEmpty()) return false;
		list.addAll(seeding.toAdd());
		cfg.defaultsAlreadyOffered.addAll(seeding.toRecord());
		return true;
	}

	// replaces missing or null keys, seeds new defaults and updates schemaVersion; returns whether
	// the file needs rewriting
	private static boolean applyMissingDefaults(LanternOverrideConfig config, JsonObject rawJson) {
		boolean changed = false;
		// A missing or non-primitive schemaVersion counts as 0. Example: a file written with
		// version 1 gives rawVersion 1, which differs from 2, so the version is updated and the
		// file rewritten.
		int rawVersion = rawJson != null && rawJson.has("schemaVersion") && rawJson.get("schemaVersion").isJsonPrimitive()
				? rawJson.get("schemaVersion").getAsInt() : 0;
		if (rawJson != null && rawJson.has("comment")) changed = true; // strip the legacy comment key
		// A missing forceEnable starts empty rather than pre-filled, so the defaults it receives
		// come only through seedNewDefaults below. Each replaced key sets changed, so the saved
		// file gains the key.
		if (rawJson == null || !rawJson.has("forceEnable") || config.forceEnable == null) { config.forceEnable = new ArrayList<>(); changed = true; }
		if (rawJson == null || !rawJson.has("forceDisable") || config.forceDisable == null) { config.forceDisable = new ArrayList<>(DEFAULT_FORCE_DISABLE); changed = true; }
		if (rawJson == null || !rawJson.has("chainForceEnable") || config.chainForceEnable == null) { config.chainForceEnable = new ArrayList<>(); changed = true; }
		if (rawJson == null || !rawJson.has("chainForceDisable") || config.chainForceDisable == null) { config.chainForceDisable = new ArrayList<>(DEFAULT_FORCE_DISABLE); changed = true; }
		if (rawJson == null || !rawJson.has("attachMode") || config.attachMode == null) { config.attachMode = AttachMode.AUTO; changed = true; }
		if (rawJson == null || !rawJson.has("staticLanternMode") || config.staticLanternMode == null) { config.staticLanternMode = StaticLanternMode.MICRO_MODEL; changed = true; }
		// start the offered record empty when it is missing
		if (rawJson == null || !rawJson.has("defaultsAlreadyOffered") || config.defaultsAlreadyOffered == null) { config.defaultsAlreadyOffered = new ArrayList<>(); changed = true; }
		// Runs after every list and defaultsAlreadyOffered are guaranteed non-null.
		changed |= seedNewDefaults(config);
		if (rawVersion != CURRENT_VERSION) { config.schemaVersion = CURRENT_VERSION; changed = true; }
		return changed;
	}

	/**
	 * Rebuilds both rule sets from scratch; clear also empties the byBlock memos and re-arms the
	 * unknown-id warning.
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
		// drop the cached per-BlockState facts
		StateFacts.invalidate();
	}

	// Entry forms: "ns" = whole namespace, "#ns:tag" = block tag, "ns:path" = one block.
	private static void compileList(List<String> entries, Set<String> ids, Set<String> namespaces,
			Set<TagKey<Block>> tags, String label) {
		if (entries == null) {
			return;
		}
		for (String raw : entries) {
			if (raw == null) continue;
			// Entries are trimmed and lowercased before classification, so "  #Foo:Bar " becomes
			// tag foo:bar and "MyMod" becomes namespace "mymod".
			String entry = raw.trim().toLowerCase(Locale.ROOT);
			if (entry.isEmpty()) continue;
			boolean isTag = entry.charAt(0) == '#';
			String idText = isTag ? entry.substring(1) : entry;
			// Only entries without '#' and without ':' are treated as namespaces; a tag entry
			// without ':' still goes to tryParse.
			if (!isTag && idText.indexOf(':') < 0) {
				namespaces.add(idText);
				continue;
			}
			Identifier id = Identifier.tryParse(idText);
			// tryParse returns null for text that is not a valid identifier; such entries are
			// logged and skipped rather than failing the whole list.
			if (id == null) {
				SwingingLanterns.LOGGER.warn("Invalid lantern override entry in {}: {}", label, entry);
				continue;
			}
			if (isTag) {
				tags.add(TagKey.create(Registries.BLOCK, id)); // membership is checked live
			} else {
				// Stored in the same string form as BuiltInRegistries keys, which resolve compares
				// against.
				ids.add(id.toString());
			}
		}
	}
}
