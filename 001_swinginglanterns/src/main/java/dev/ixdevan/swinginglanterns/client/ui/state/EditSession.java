/*
 * Edits the live global config and addon settings in place while recording undoable steps as
 * before/after snapshots. Each single-option edit first opens a pending step through open. Pointer
 * edits close that step at once, keyboard edits to one option within KEY_BURST_MS of each other
 * share one step, and a drag gesture stays open until endGesture or cancelGesture. Bulk actions
 * such as presets, resets and revert go through step, which closes any pending edit first. Every
 * real change bumps revision and notifies SideEffects. Save and discard work against the saved
 * snapshot, which starts as the opened snapshot.
 */
package dev.ixdevan.swinginglanterns.client.ui.state;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatform;
import dev.ixdevan.swinginglanterns.client.ui.schema.AddonSchema;
import dev.ixdevan.swinginglanterns.client.ui.schema.Binding;
import dev.ixdevan.swinginglanterns.client.ui.schema.OptionSpec;
import dev.ixdevan.swinginglanterns.client.ui.schema.PageId;
import dev.ixdevan.swinginglanterns.client.ui.schema.SettingsSchema;
import dev.ixdevan.swinginglanterns.config.AddonSettings;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.preset.Preset;
import dev.ixdevan.swinginglanterns.config.preset.PresetFamily;
import dev.ixdevan.swinginglanterns.config.preset.Presets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class EditSession {

    /**
     * Maximum gap between keyboard edits of the same option that still merges them into one undo
     * entry.
     */
    public static final long KEY_BURST_MS = 600;

    public static final String KEY_STEP_RESET_PAGE = "gui.swinginglanterns.undo.reset_page";
    public static final String KEY_STEP_RESET_ALL = "gui.swinginglanterns.undo.reset_all";
    public static final String KEY_STEP_REVERT = "gui.swinginglanterns.undo.revert";
    public static final String KEY_STEP_RESET_ADDON = "addon.swinginglanterns.reset_card";

    /**
     * DISCRETE is closed right after its edit, GESTURE stays open until ended or cancelled, and
     * KEYS stays open until the burst times out or another edit or action closes it.
     */
    private enum Pending { NONE, DISCRETE, GESTURE, KEYS }

    public enum Via { POINTER, KEYBOARD }

    public interface Saver {

        boolean saveConfig(LanternConfig config);

        boolean saveAddons();

        Saver FILES = new Saver() {
            public boolean saveConfig(LanternConfig config) { return config.save(); }
            public boolean saveAddons() { return AddonSettings.save(); }
        };
    }

    /**
     * Records, separately for the config file and the addon settings, whether each was left alone,
     * written, or failed to write.
     */
    public record SaveResult(SaveResult.Outcome config, SaveResult.Outcome addons) {

        public enum Outcome { UNCHANGED, SAVED, FAILED }

        public boolean ok() {
            return config != Outcome.FAILED && addons != Outcome.FAILED;
        }

        public boolean wroteAnything() {
            return config == Outcome.SAVED || addons == Outcome.SAVED;
        }
    }

    private final UiPlatform platform;
    private final SettingsSchema schema;
    private final AddonSchema addons;
    private final Saver saver;

    private final UndoStack history = new UndoStack();
    private final SideEffects effects;

    private final Binding.Snapshot opened;
    /**
     * Baseline that dirty checks compare against; it is replaced only after a successful write.
     */
    private Binding.Snapshot saved;

    private Pending pending = Pending.NONE;
    private OptionSpec pendingOption;
    private Binding.Snapshot pendingBefore;
    private UndoStack.Label pendingLabel;
    /**
     * Time of the last keyboard edit in a KEYS burst, read by tick and open to decide whether the
     * burst has expired.
     */
    private long pendingLastMs;

    /**
     * Incremented on every applied change, undo, redo, cancel and discard, so callers can detect
     * changes by comparing numbers.
     */
    private int revision;

    private final AddonDiff savedAddonDiff = new AddonDiff();
    /**
     * Two caches keep the comparison against saved from evicting the comparison against step
     * snapshots, since AddonDiff remembers only one baseline.
     */
    private final AddonDiff stepAddonDiff = new AddonDiff();

    public EditSession(UiPlatform platform, SettingsSchema schema, AddonSchema addons) {
        this(platform, schema, addons, Saver.FILES);
    }

    public EditSession(UiPlatform platform, SettingsSchema schema, AddonSchema addons, Saver saver) {
        this.platform = Objects.requireNonNull(platform, "platform");
        this.schema = Objects.requireNonNull(schema, "schema");
        this.addons = Objects.requireNonNull(addons, "addons");
        this.saver = Objects.requireNonNull(saver, "saver");

        // The config must exist before the snapshot below and every later config() call read it.
        if (SwingingLanterns.CONFIG == null) {
            SwingingLanterns.CONFIG = LanternConfig.load();
        }

        this.opened = Binding.Snapshot.capture();
        this.saved = opened;

        // Only options flagged REBUILD_CHUNKS, from both schemas, are watched for chunk rebuilds.
        this.effects = new SideEffects(platform, rebuildRows(schema, addons));
    }

    private static List<Binding> rebuildRows(SettingsSchema schema, AddonSchema addons) {
        List<Binding> rows = new ArrayList<>();
        for (OptionSpec o : schema.options()) if (o.has(OptionSpec.Effect.REBUILD_CHUNKS)) rows.add(o.binding());
        for (OptionSpec o : addons.options()) if (o.has(OptionSpec.Effect.REBUILD_CHUNKS)) rows.add(o.binding());
        return rows;
    }

    public UiPlatform platform() { return platform; }

    public SettingsSchema schema() { return schema; }

    public AddonSchema addons() { return addons; }

    public Binding.Snapshot opened() { return opened; }

    public Binding.Snapshot saved() { return saved; }

    public int revision() { return revision; }

    private static LanternConfig config() { return SwingingLanterns.CONFIG; }

    public void beginEvent() { effects.beginEvent(); }

    public void endEvent() { effects.endEvent(); }

    public void tick() {
        // A keyboard burst with no edit for more than KEY_BURST_MS becomes a finished undo entry
        // here, even without further input.
        if (pending == Pending.KEYS && platform.millis() - pendingLastMs > KEY_BURST_MS) closePending();
        effects.tick();
    }

    public void finish() {
        // Records any open gesture or key burst as a step, then runs a pending chunk rebuild at
        // once instead of waiting for the debounce.
        closePending();
        effects.flushNow();
    }

    public SideEffects sideEffects() { return effects; }

    public boolean setNumber(OptionSpec option, float value) { return setNumber(option, value, Via.POINTER); }

    public boolean setNumber(OptionSpec option, float value, Via via) {
        Binding binding = option.binding();
        open(option, via);
        float before = binding.getNumber();
        binding.setNumber(value);
        // Float.compare counts a change between 0.0 and -0.0 as real, and treats NaN as equal to
        // NaN.
        return afterEdit(Float.compare(before, binding.getNumber()) != 0);
    }

    public boolean setBoolean(OptionSpec option, boolean value) { return setBoolean(option, value, Via.POINTER); }

    public boolean setBoolean(OptionSpec option, boolean value, Via via) {
        Binding binding = option.binding();
        open(option, via);
        boolean before = binding.getBoolean();
        binding.setBoolean(value);
        return afterEdit(before != binding.getBoolean());
    }

    public boolean setChoice(OptionSpec option, Enum<?> value) { return setChoice(option, value, Via.POINTER); }

    public boolean setChoice(OptionSpec option, Enum<?> value, Via via) {
        Binding binding = option.binding();
        open(option, via);
        Enum<?> before = binding.getChoice();
        binding.setChoice(value);
        // Enum constants are singletons, so reference comparison detects a changed choice.
        return afterEdit(before != binding.getChoice());
    }

    public void beginGesture(OptionSpec option) {
        // Any earlier pending edit is committed first, so the gesture's before-snapshot holds only
        // the gesture's own changes.
        closePending();
        begin(Pending.GESTURE, Objects.requireNonNull(option, "option"));
    }

    public void endGesture() {
        if (pending == Pending.GESTURE) closePending();
    }

    /**
     * Rolls the live values back to the gesture's start without adding a history entry. It returns
     * true whenever a gesture was active, even when nothing had changed.
     */
    public boolean cancelGesture() {
        if (pending != Pending.GESTURE) return false;
        Binding.Snapshot before = pendingBefore;
        clearPending();
        if (!liveEquals(before)) {
            restore(before);
            changed();
        }
        return true;
    }

    public boolean gestureActive() { return pending == Pending.GESTURE; }

    public OptionSpec gestureOption() { return pending == Pending.GESTURE ? pendingOption : null; }

    public boolean applyPreset(Preset preset) {
        PresetFamily family = Presets.family(preset.familyId());
        // Falls back to a key built from the raw family id when no family is registered for it.
        String familyKey = family != null ? family.langKey() : "preset.swinginglanterns." + preset.familyId();
        return step(
                UndoStack.Label.of("preset.swinginglanterns.caption", familyKey, preset.langKey()),
                () -> preset.applyTo(config()));
    }

    public boolean resetOption(OptionSpec option) {
        Binding binding = option.binding();
        return step(labelOf(option), binding::resetToDefault);
    }

    public boolean resetPage(PageId page) {
        UndoStack.Label label = UndoStack.Label.of(KEY_STEP_RESET_PAGE, page.titleKey());
        // The addon page resets every addon type the schema knows, in one undoable step.
        if (page == PageId.ADDONS) {
            return step(label, () -> AddonSettings.resetToDefaults(addons.typeIds()));
        }
        // The families and rows are looked up before the step runs. Inside it, family default
        // presets are applied first and individual rows are reset after, so a row's own default
        // wins where both touch the same value.
        List<PresetFamily> families = schema.resetFamilies(page);
        List<OptionSpec> rows = schema.resetOptions(page);
        return step(label, () -> {
            LanternConfig config = config();
            for (PresetFamily family : families) family.defaultPreset().applyTo(config);
            for (OptionSpec option : rows) option.binding().resetToDefault();
        });
    }

    public boolean resetEverything() {
        return step(UndoStack.Label.of(KEY_STEP_RESET_ALL), () -> {
            config().resetToDefaults();
            AddonSettings.resetToDefaults(addons.typeIds());
        });
    }

    public boolean resetAddonTypes(List<String> typeIds) {
        // The copy is made before step closes any pending edit, so a null list or element fails
        // without touching history.
        List<String> types = List.copyOf(typeIds);
        return step(UndoStack.Label.of(KEY_STEP_RESET_ADDON), () -> AddonSettings.resetToDefaults(types));
    }

    public boolean revertToOpened() {
        // Returns to the values captured when the session opened, as an undoable step; the saved
        // baseline is left unchanged.
        return step(UndoStack.Label.of(KEY_STEP_REVERT), () -> restore(opened));
    }

    public boolean canUndo() {
        // An uncommitted key burst with a real change counts as undoable even though it is not on
        // the stack yet. While a gesture is active, undo and redo are both unavailable.
        return pending != Pending.GESTURE && (history.canUndo() || pendingChanged());
    }

    public boolean canRedo() { return pending != Pending.GESTURE && history.canRedo(); }

    public boolean undo() {
        if (pending == Pending.GESTURE) return false;
        // A pending key burst is pushed first, so undo reverts that burst rather than the entry
        // beneath it.
        closePending();
        UndoStack.Entry entry = history.undo();
        if (entry == null) return false;
        restore(entry.before());
        changed();
        return true;
    }

    public boolean redo() {
        if (pending == Pending.GESTURE) return false;
        closePending();
        UndoStack.Entry entry = history.redo();
        if (entry == null) return false;
        restore(entry.after());
        changed();
        return true;
    }

    public UndoStack.Label undoLabel() {
        // While a pending edit has changed something, that edit is what undo will revert, so its
        // label is shown.
        if (pending != Pending.NONE && pendingChanged()) return pendingLabel;
        UndoStack.Entry entry = history.peekUndo();
        return entry != null ? entry.label() : null;
    }

    public UndoStack.Label redoLabel() {
        UndoStack.Entry entry = history.peekRedo();
        return entry != null ? entry.label() : null;
    }

    public UndoStack.Entry latestStep() { return history.peekUndo(); }

    public boolean isLatestStep(UndoStack.Entry step) {
        // Identity check against the top of the stack; an active gesture or an uncommitted change
        // means the given step is no longer the one undo would revert.
        return step != null && pending != Pending.GESTURE && !pendingChanged() && history.peekUndo() == step;
    }

    public int undoDepth() { return history.size(); }

    public int redoDepth() { return history.redoSize(); }

    public boolean isDirty() { return !liveEquals(saved); }

    public int dirtyCount() {
        LanternConfig config = config();
        LanternConfig baseline = saved.config();
        int count = addonDifferences() + fileOnlyDifferences(config, baseline);
        List<OptionSpec> rows = schema.declaredOptions();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).binding().differsFrom(saved)) count++;
        }
        // If the counted items show no difference but the full comparison still finds one, 1 is
        // reported so a dirty session never shows zero.
        return count == 0 && isDirty() ? 1 : count;
    }

    public int dirtyCount(PageId page) {
        // Per-page counts include only declared options or addon differences, without the four
        // directly compared config fields or the minimum of one used by the total.
        if (page == PageId.ADDONS) return addonDifferences();
        int count = 0;
        List<OptionSpec> rows = schema.declaredOptions();
        for (int i = 0; i < rows.size(); i++) {
            OptionSpec row = rows.get(i);
            if (row.page() == page && row.binding().differsFrom(saved)) count++;
        }
        return count;
    }

    public boolean isUnsaved(OptionSpec option) { return option.binding().differsFrom(saved); }

    public boolean isAtDefault(OptionSpec option) { return option.binding().isDefault(); }

    private int addonDifferences() { return savedAddonDiff.count(saved.addons()); }

    // Caches the addon difference count until the addon settings version or the baseline map changes.
    private static final class AddonDiff {

        private int version = Integer.MIN_VALUE;
        private Map<String, AddonSettings.Entry> baseline;
        private int count;

        /**
         * Recounts when AddonSettings reports a new version or when a different map object is
         * passed in; the baseline check is by reference, so an equal map in a new object still
         * recounts.
         */
        int count(Map<String, AddonSettings.Entry> against) {
            int now = AddonSettings.version();
            if (now != version || against != baseline) {
                count = Binding.Snapshot.addonDifferences(AddonSettings.snapshot(), against);
                version = now;
                baseline = against;
            }
            return count;
        }
    }

    /**
     * Compares four config fields directly and counts each mismatch.
     */
    private static int fileOnlyDifferences(LanternConfig a, LanternConfig b) {
        int n = 0;
        if (a.schemaVersion != b.schemaVersion) n++;
        if (a.physicsAuroraWallLanterns != b.physicsAuroraWallLanterns) n++;
        if (a.physicsMacawsWallLanterns != b.physicsMacawsWallLanterns) n++;
        if (a.performanceOverlayKeybindEnabled != b.performanceOverlayKeybindEnabled) n++;
        return n;
    }

    public SaveResult save() {
        LanternConfig config = config();
        LanternConfig savedConfig = saved.config();

        SaveResult.Outcome configOutcome;
        // A config whose contents match the saved copy is not written at all.
        if (config.contentEquals(savedConfig)) {
            configOutcome = SaveResult.Outcome.UNCHANGED;
        } else if (saver.saveConfig(config)) {
            configOutcome = SaveResult.Outcome.SAVED;
            // A copy is stored so later live edits do not alter the new baseline.
            savedConfig = config.copy();
        } else {
            configOutcome = SaveResult.Outcome.FAILED;
        }

        Map<String, AddonSettings.Entry> liveAddons = AddonSettings.snapshot();
        Map<String, AddonSettings.Entry> savedAddons = saved.addons();
        SaveResult.Outcome addonsOutcome;
        if (Binding.Snapshot.sameAddons(liveAddons, savedAddons)) {
            addonsOutcome = SaveResult.Outcome.UNCHANGED;
        } else if (saver.saveAddons()) {
            addonsOutcome = SaveResult.Outcome.SAVED;
            savedAddons = liveAddons;
        } else {
            addonsOutcome = SaveResult.Outcome.FAILED;
        }

        // The baseline is rebuilt only for the halves that were written. A half that failed keeps
        // its old saved value and stays dirty, so a later save retries it.
        if (configOutcome == SaveResult.Outcome.SAVED || addonsOutcome == SaveResult.Outcome.SAVED) {
            saved = new Binding.Snapshot(savedConfig, savedAddons);
        }
        return new SaveResult(configOutcome, addonsOutcome);
    }

    public boolean discard() {
        // A pending edit is dropped without becoming a history entry. The undo stack itself is
        // kept, so earlier steps can still be undone after a discard.
        clearPending();
        boolean changedAny = !liveEquals(saved);
        if (changedAny) {
            restore(saved);
            changed();
        }
        effects.flushNow();
        return changedAny;
    }

    private void open(OptionSpec option, Via via) {
        Objects.requireNonNull(option, "option");
        // An edit to the option being dragged joins the gesture; an edit to any other option ends
        // the gesture first.
        if (pending == Pending.GESTURE) {
            if (pendingOption == option) return;
            closePending();
        }
        if (via == Via.KEYBOARD) {
            long now = platform.millis();
            // Same option within the window: extend the burst and restart its timeout instead of
            // opening a new step.
            if (pending == Pending.KEYS && pendingOption == option && now - pendingLastMs <= KEY_BURST_MS) {
                pendingLastMs = now;
                return;
            }
            closePending();
            begin(Pending.KEYS, option);
            pendingLastMs = now;
        } else {
            closePending();
            begin(Pending.DISCRETE, option);
        }
    }

    private boolean afterEdit(boolean changedValue) {
        if (changedValue) {
            // A real change invalidates anything that could be redone.
            history.clearRedo();
            changed();
        }
        if (pending == Pending.DISCRETE) closePending();
        return changedValue;
    }

    private void begin(Pending kind, OptionSpec option) {
        pending = kind;
        pendingOption = option;
        // Captures the full state, config and addons, as the point this step will undo back to.
        pendingBefore = Binding.Snapshot.capture();
        pendingLabel = labelOf(option);
    }

    private void closePending() {
        if (pending == Pending.NONE) return;
        Binding.Snapshot before = pendingBefore;
        UndoStack.Label label = pendingLabel;
        clearPending();
        // Steps that ended with no net change leave no history entry.
        if (!liveEquals(before)) {
            history.push(new UndoStack.Entry(before, Binding.Snapshot.capture(), label));
        }
    }

    private void clearPending() {
        pending = Pending.NONE;
        pendingOption = null;
        pendingBefore = null;
        pendingLabel = null;
    }

    private boolean pendingChanged() {
        return pending != Pending.NONE && !liveEquals(pendingBefore);
    }

    private boolean step(UndoStack.Label label, Runnable action) {
        // Committing first keeps a preceding edit as its own undo entry and makes the
        // before-capture exact.
        closePending();
        Binding.Snapshot before = Binding.Snapshot.capture();
        action.run();
        // An action that changed nothing produces no entry and no change notification.
        if (liveEquals(before)) return false;
        history.push(new UndoStack.Entry(before, Binding.Snapshot.capture(), label));
        changed();
        return true;
    }

    private void changed() {
        revision++;
        effects.changed();
    }

    private boolean liveEquals(Binding.Snapshot snapshot) {
        // The saved baseline uses its own cache; every other snapshot shares the step cache.
        AddonDiff diff = snapshot == saved ? savedAddonDiff : stepAddonDiff;
        return config().contentEquals(snapshot.config()) && diff.count(snapshot.addons()) == 0;
    }

    private static void restore(Binding.Snapshot snapshot) {
        config().copyFrom(snapshot.config());
        AddonSettings.restore(snapshot.addons());
    }

    private static UndoStack.Label labelOf(OptionSpec option) {
        return UndoStack.Label.of(option.labelKey());
    }
}
