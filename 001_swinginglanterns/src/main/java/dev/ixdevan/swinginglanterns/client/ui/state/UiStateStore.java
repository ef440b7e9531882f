/*
 * Keeps the settings screen's preview, fold and notice state in memory and mirrors it to a
 * pretty-printed JSON file. load() resets every field to its default, then overlays each valid
 * value found in the file, so a bad field falls back on its own without discarding the rest.
 * load() then records the serialised text as the persisted snapshot. save() serialises again and
 * writes only when that text differs from the snapshot. Setters clamp or default their input, so
 * sky is never null and versions are never negative.
 */
package dev.ixdevan.swinginglanterns.client.ui.state;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ixdevan.swinginglanterns.SwingingLanterns;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Persists the Settings screen's own state: the preview sky/night/roof choice,
 * open folds, the promo and addons notice versions, and whether the preview hint
 * was dismissed. Stored as JSON in its own file.
 */
public final class UiStateStore {
    /**
     * Written as schemaVersion into every serialised file; read() does not consult it.
     */
    private static final int SCHEMA_VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Static and shared by every instance, so after the first load warning in the process, later
     * load failures from any path are silent.
     */
    private static volatile boolean warned;

    /** The weather shown in the preview. */
    public enum Sky {
        CLEAR, RAIN, STORM, SNOW
    }

    private final Path path;

    // ── view-state ────────────────────────────────────────────────────────────
    private Sky sky;
    private boolean night;
    private boolean roof;
    private final Set<String> openFolds = new TreeSet<>();

    // ── notice state ──────────────────────────────────────────────────────────
    private int promoDismissedCatalogVersion;
    private int addonsSeenCatalogVersion;
    private boolean previewHintDismissed;

    /**
     * The text last known to match the file. It stays null until load() or a successful save(), so
     * the first save() on a fresh instance always writes.
     */
    private String persisted;

    public UiStateStore(Path path) {
        this.path = path;
        // Defaults only; persisted is still null here, and nothing is read from disk until load()
        // is called.
        reset();
    }

    /** The store at {@code config/swinginglanterns/ui.json}. */
    public static UiStateStore atDefaultPath() {
        return new UiStateStore(defaultPath());
    }

    /** The conventional location. Creates nothing on disk. */
    public static Path defaultPath() {
        return Path.of("config", "swinginglanterns", "ui.json");
    }

    public Path path() {
        return path;
    }

    /** Reads the file over fresh defaults. A missing file is silent; a malformed one
     *  logs once and resets to defaults, so loading never leaves a half-read mix. */
    public void load() {
        // Resetting first stops values from an earlier load surviving when the file now omits
        // those keys.
        reset();
        try {
            String text = Files.readString(path);
            // A blank file is treated like a missing one: defaults stand and nothing is logged.
            if (!text.isBlank()) {
                JsonElement parsed = JsonParser.parseString(text);
                if (parsed.isJsonObject()) {
                    read(parsed.getAsJsonObject());
                } else {
                    warnOnce("Settings screen state in " + path + " is not a JSON object, using defaults", null);
                }
            }
        } catch (NoSuchFileException missing) {
            // Expected on first run.
        } catch (IOException | RuntimeException e) {
            // read() may already have applied some fields before throwing, so this second reset
            // discards them.
            reset();
            warnOnce("Unable to read the settings screen state in " + path + ", using defaults", e);
        }
        // Taken after failures too. For example, a file holding [1] loads as defaults, and a
        // save() with no changes then returns true without touching that file.
        persisted = serialise();
    }

    /** Writes only when something actually changed. Returns whether the file on disk
     *  now matches the in-memory state. */
    public boolean save() {
        String content = serialise();
        // Unchanged state counts as success, because the disk already matches.
        if (content.equals(persisted)) return true;
        try {
            Path parent = path.getParent();
            // A bare file name has no parent, so the directory step is skipped.
            if (parent != null) Files.createDirectories(parent);
            Files.writeString(path, content);
        } catch (IOException e) {
            SwingingLanterns.LOGGER.warn("Unable to save the settings screen state to {}", path, e);
            return false;
        }
        // Updated only after a successful write, so after a failed write the next save() sees a
        // difference and retries.
        persisted = content;
        return true;
    }

    // ── preview story ─────────────────────────────────────────────────────────

    public Sky sky() {
        return sky;
    }

    public void setSky(Sky value) {
        // Null maps to CLEAR so that serialise() can call sky.name() safely.
        this.sky = value != null ? value : Sky.CLEAR;
    }

    public boolean night() {
        return night;
    }

    public void setNight(boolean value) {
        this.night = value;
    }

    public boolean roof() {
        return roof;
    }

    public void setRoof(boolean value) {
        this.roof = value;
    }

    // ── folds ─────────────────────────────────────────────────────────────────

    public boolean isFoldOpen(String foldId) {
        return foldId != null && openFolds.contains(foldId);
    }

    public void setFoldOpen(String foldId, boolean open) {
        // Null or blank ids are ignored, and re-adding an open id changes nothing. The sorted set
        // keeps the serialised order stable, so the same folds always produce identical text for
        // save() to compare.
        if (foldId == null || foldId.isBlank()) return;
        if (open) openFolds.add(foldId);
        else openFolds.remove(foldId);
    }

    /** Open fold ids as an unmodifiable set. */
    public Set<String> openFolds() {
        // Returns a copy, so callers cannot change the stored folds through it.
        return Set.copyOf(openFolds);
    }

    // ── promo notice ──────────────────────────────────────────────────────────

    public int promoDismissedCatalogVersion() {
        return promoDismissedCatalogVersion;
    }

    public void setPromoDismissedCatalogVersion(int version) {
        // Negative versions clamp to 0, which reads as not dismissed; for example, -3 becomes 0.
        this.promoDismissedCatalogVersion = Math.max(0, version);
    }

    /** True once the promo was dismissed at catalog version 1 or later. */
    public boolean promoDismissed() {
        return promoDismissedCatalogVersion >= 1;
    }

    public void dismissPromo() {
        // Never lowers a higher stored version: 4 stays 4, and 0 becomes 1.
        setPromoDismissedCatalogVersion(Math.max(promoDismissedCatalogVersion, 1));
    }

    // ── addons notice ─────────────────────────────────────────────────────────

    public int addonsSeenCatalogVersion() {
        return addonsSeenCatalogVersion;
    }

    public void setAddonsSeenCatalogVersion(int version) {
        this.addonsSeenCatalogVersion = Math.max(0, version);
    }

    /** True once the addons were seen at catalog version 1 or later. */
    public boolean addonsSeen() {
        return addonsSeenCatalogVersion >= 1;
    }

    /** Raises the seen version to at least 1; repeated calls change nothing. */
    public void markAddonsSeen() {
        setAddonsSeenCatalogVersion(Math.max(addonsSeenCatalogVersion, 1));
    }

    // ── preview hint ──────────────────────────────────────────────────────────

    public boolean previewHintDismissed() {
        return previewHintDismissed;
    }

    public void setPreviewHintDismissed(boolean value) {
        this.previewHintDismissed = value;
    }

    // ─────────────────────────────────────────────────────────────────────────

    private void reset() {
        sky = Sky.CLEAR;
        night = false;
        roof = false;
        openFolds.clear();
        promoDismissedCatalogVersion = 0;
        addonsSeenCatalogVersion = 0;
        previewHintDismissed = false;
    }

    private void read(JsonObject root) {
        // Each reader returns its default for a missing or wrongly typed value, so one bad key
        // does not affect the others.
        sky = readSky(root.get("previewSky"));
        night = readBoolean(root.get("previewNight"));
        roof = readBoolean(root.get("previewRoof"));
        JsonElement folds = root.get("openFolds");
        if (folds != null && folds.isJsonArray()) {
            for (JsonElement fold : folds.getAsJsonArray()) {
                // Going through setFoldOpen drops blank ids read from the file the same way it
                // drops them at runtime. Array entries that are not strings are skipped.
                if (isString(fold)) setFoldOpen(fold.getAsString(), true);
            }
        }
        // The setter clamps negative stored versions to 0.
        setPromoDismissedCatalogVersion(readVersion(root.get("promoDismissedCatalogVersion")));
        setAddonsSeenCatalogVersion(readVersion(root.get("addonsSeenCatalogVersion")));
        previewHintDismissed = readBoolean(root.get("previewHintDismissed"));
    }

    private String serialise() {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("previewSky", sky.name());
        root.addProperty("previewNight", night);
        root.addProperty("previewRoof", roof);
        JsonArray folds = new JsonArray();
        for (String fold : openFolds) folds.add(fold);
        root.add("openFolds", folds);
        root.addProperty("promoDismissedCatalogVersion", promoDismissedCatalogVersion);
        root.addProperty("addonsSeenCatalogVersion", addonsSeenCatalogVersion);
        root.addProperty("previewHintDismissed", previewHintDismissed);
        return GSON.toJson(root);
    }

    private static Sky readSky(JsonElement value) {
        if (isString(value)) {
            // The match ignores case and surrounding whitespace, so " storm " gives STORM. An
            // unknown name or a non-string falls through to CLEAR.
            String name = value.getAsString().trim().toUpperCase(Locale.ROOT);
            for (Sky candidate : Sky.values()) {
                if (candidate.name().equals(name)) return candidate;
            }
        }
        return Sky.CLEAR;
    }

    private static boolean readBoolean(JsonElement value) {
        // Only a JSON boolean true counts; the string "true" or the number 1 reads as false.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                && value.getAsBoolean();
    }

    private static int readVersion(JsonElement value) {
        // Strings and other non-numbers yield 0 rather than being parsed.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return 0;
        }
        try {
            return value.getAsInt();
        } catch (NumberFormatException e) {
            // A number Gson cannot turn into an int also reads as 0, which the caller then treats
            // like a missing version.
            return 0;
        }
    }

    private static boolean isString(JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
    }

    /** Logs only the first such warning in the process. */
    private static void warnOnce(String message, Throwable cause) {
        // Sets the flag before logging, so even a warning without a cause consumes the single
        // allowed message.
        if (warned) return;
        warned = true;
        if (cause != null) SwingingLanterns.LOGGER.warn(message, cause);
        else SwingingLanterns.LOGGER.warn(message);
    }
}
