/*
 * Keeps per-type settings (on/off, wind and push percentages, a pass-through flag) loaded from
 * addons.json and serves them to readers without locking. The file is read once, on first access,
 * into an unmodifiable map held in a volatile field. Every change is made under the class lock by
 * copying that map, editing the copy and publishing it as a new unmodifiable map, which also
 * increments a version counter. save writes whatever map is current back to the same file, and
 * types with no stored entry read as Entry.DEFAULT.
 */
package dev.ixdevan.swinginglanterns.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dev.ixdevan.swinginglanterns.SwingingLanterns;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AddonSettings {
    public static final int MIN_PERCENT = 0;
    public static final int MAX_PERCENT = 200;
    public static final int DEFAULT_PERCENT = 100;

    /**
     * Written into the file as "schemaVersion"; read ignores it.
     */
    private static final int SCHEMA_VERSION = 1;
    private static final Path PATH = LanternConfig.CONFIG_DIR.resolve("addons.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null until the first loaded() call, then never null again. Each published map is
     * unmodifiable and is replaced rather than changed, so a reference taken earlier keeps its
     * contents.
     */
    private static volatile Map<String, Entry> entries;
    /**
     * Starts at 0, and the first load does not bump it, so only changes made through publish
     * count. It is only written inside synchronized methods, so the increment is not lost between
     * writers.
     */
    private static volatile int version;

    private AddonSettings() {
    }

    /**
     * Percent fields are clamped on every construction path, so no Entry can hold a value outside
     * 0 to 200.
     */
    public record Entry(boolean enabled, int windPercent, int pushPercent, boolean playerPassThrough) {
        public static final Entry DEFAULT = new Entry(true, DEFAULT_PERCENT, DEFAULT_PERCENT, true);

        /**
         * Clamps rather than rejects, for example 250 becomes 200 and -5 becomes 0.
         */
        public Entry {
            windPercent = clampPercent(windPercent);
            pushPercent = clampPercent(pushPercent);
        }

        /** Defaults the pass-through flag on. */
        public Entry(boolean enabled, int windPercent, int pushPercent) {
            this(enabled, windPercent, pushPercent, true);
        }

        /**
         * Turns the percentage into a factor, for example 150 gives 1.5 and 0 gives 0.0.
         */
        public double windScale() {
            return windPercent / 100.0D;
        }

        public double pushScale() {
            return pushPercent / 100.0D;
        }

        public Entry withEnabled(boolean value) {
            return new Entry(value, windPercent, pushPercent, playerPassThrough);
        }

        public Entry withWindPercent(int value) {
            return new Entry(enabled, value, pushPercent, playerPassThrough);
        }

        public Entry withPushPercent(int value) {
            return new Entry(enabled, windPercent, value, playerPassThrough);
        }

        public Entry withPlayerPassThrough(boolean value) {
            return new Entry(enabled, windPercent, pushPercent, value);
        }
    }

    /**
     * A type with no stored entry gets the shared DEFAULT, which is not added to the map.
     */
    public static Entry get(String typeId) {
        Entry entry = loaded().get(typeId);
        return entry != null ? entry : Entry.DEFAULT;
    }

    public static boolean enabled(String typeId) {
        return get(typeId).enabled();
    }

    /** Bumped on every published change. */
    public static int version() {
        return version;
    }

    /** Does nothing for an unchanged entry. */
    public static synchronized void set(String typeId, Entry entry) {
        // Skipping an equal entry keeps version unchanged. A DEFAULT set for an absent type is not
        // equal to null, so it is still stored and published.
        if (typeId == null || entry == null || entry.equals(loaded().get(typeId))) {
            return;
        }
        // Works on a copy because the current map is unmodifiable and may be in use by readers.
        Map<String, Entry> changed = new LinkedHashMap<>(loaded());
        changed.put(typeId, entry);
        publish(changed);
    }

    /** An unmodifiable view that can later be handed back to {@link #restore}. */
    public static Map<String, Entry> snapshot() {
        // Safe to keep, since publish replaces the map instead of editing it, so this reference
        // keeps the state it had.
        return loaded();
    }

    public static synchronized void restore(Map<String, Entry> snapshot) {
        if (snapshot == null || snapshot.equals(loaded())) {
            return;
        }
        // Copied so that later changes to the caller's map cannot alter the published settings.
        publish(new LinkedHashMap<>(snapshot));
    }

    public static synchronized void resetToDefaults(Collection<String> typeIds) {
        Map<String, Entry> changed = new LinkedHashMap<>(loaded());
        boolean any = false;
        for (String typeId : typeIds) {
            // An absent type counts as already default. Example: for ids a (absent) and b (wind
            // 150), only b sets any, yet both end up stored as DEFAULT.
            Entry previous = changed.put(typeId, Entry.DEFAULT);
            any |= !Entry.DEFAULT.equals(previous == null ? Entry.DEFAULT : previous);
        }
        if (any) {
            publish(changed);
        }
    }

    /**
     * Writes every stored entry, including ones equal to DEFAULT, and returns false after logging
     * if the write fails.
     */
    public static synchronized boolean save() {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        JsonObject types = new JsonObject();
        for (Map.Entry<String, Entry> type : loaded().entrySet()) {
            JsonObject value = new JsonObject();
            value.addProperty("enabled", type.getValue().enabled());
            value.addProperty("windPercent", type.getValue().windPercent());
            value.addProperty("pushPercent", type.getValue().pushPercent());
            value.addProperty("playerPassThrough", type.getValue().playerPassThrough());
            types.add(type.getKey(), value);
        }
        root.add("types", types);
        try {
            // Creates the config directory first, so the first save on a fresh install does not
            // fail.
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(root, writer);
            }
            return true;
        } catch (IOException | JsonIOException failure) {
            SwingingLanterns.LOGGER.warn("Unable to save the add-on settings", failure);
            return false;
        }
    }

    private static void publish(Map<String, Entry> changed) {
        // The map is assigned before version is bumped. A reader that sees the new version through
        // the volatile read will therefore also see the new map.
        entries = Collections.unmodifiableMap(new LinkedHashMap<>(changed));
        version++;
    }

    private static Map<String, Entry> loaded() {
        // Reads the volatile field once into a local, so the fast path costs a single volatile
        // read.
        Map<String, Entry> current = entries;
        if (current == null) {
            // Double-checked locking: a second check under the lock makes sure that read runs only
            // once when several first calls race.
            synchronized (AddonSettings.class) {
                current = entries;
                if (current == null) {
                    // read never returns null, even after a failure. The file is therefore read at
                    // most once per process, and a failed read leaves defaults until settings are
                    // published.
                    current = read();
                    entries = current;
                }
            }
        }
        return current;
    }

    private static Map<String, Entry> read() {
        // A missing file is not an error. All types then read as defaults.
        if (!Files.exists(PATH)) {
            return Map.of();
        }
        Map<String, Entry> result = new LinkedHashMap<>();
        try (Reader reader = Files.newBufferedReader(PATH)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            // A root that is not an object, or a missing or non-object "types", gives no entries
            // instead of an error.
            JsonObject types = parsed.isJsonObject() && parsed.getAsJsonObject().has("types")
                    && parsed.getAsJsonObject().get("types").isJsonObject()
                    ? parsed.getAsJsonObject().getAsJsonObject("types")
                    : new JsonObject();
            for (Map.Entry<String, JsonElement> type : types.entrySet()) {
                // A malformed value for one type is skipped, and the other types still load.
                if (!type.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject value = type.getValue().getAsJsonObject();
                // Each field falls back on its own. For example "windPercent": 300 becomes 200
                // through the Entry constructor, and "pushPercent": {} falls back to 100.
                result.put(type.getKey(), new Entry(
                        readBoolean(value, "enabled", Entry.DEFAULT.enabled()),
                        readInt(value, "windPercent", DEFAULT_PERCENT),
                        readInt(value, "pushPercent", DEFAULT_PERCENT),
                        readBoolean(value, "playerPassThrough", Entry.DEFAULT.playerPassThrough())));
            }
        } catch (IOException | JsonParseException | IllegalStateException | UnsupportedOperationException failure) {
            // Any failure while reading or parsing discards what was parsed so far, so the
            // settings are all or nothing.
            SwingingLanterns.LOGGER.warn("Unable to read the add-on settings, using defaults", failure);
            return Map.of();
        }
        return Collections.unmodifiableMap(result);
    }

    private static boolean readBoolean(JsonObject value, String key, boolean fallback) {
        try {
            // A present field that Gson cannot convert throws, and the fallback is used.
            return value.has(key) ? value.get(key).getAsBoolean() : fallback;
        } catch (RuntimeException failure) {
            return fallback;
        }
    }

    private static int readInt(JsonObject value, String key, int fallback) {
        try {
            return value.has(key) ? value.get(key).getAsInt() : fallback;
        } catch (RuntimeException failure) {
            return fallback;
        }
    }

    private static int clampPercent(int percent) {
        // Limits the value to MIN_PERCENT..MAX_PERCENT, for example 201 becomes 200.
        return Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, percent));
    }
}
