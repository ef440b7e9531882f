/*
 * Adapts one field of one add-on type's settings entry to the Binding interface. Every read looks
 * up the entry by type id. Every write builds an updated entry from the current one and stores it
 * with AddonSettings.set. Number fields convert stored whole percents to fractions by dividing by
 * 100, toggle fields map straight to booleans, and every choice method throws. The id joins the
 * field's lang suffix and the type id; equality and hashing use the type id and field only.
 */
package dev.ixdevan.swinginglanterns.client.ui.schema;

import dev.ixdevan.swinginglanterns.config.AddonSettings;
import dev.ixdevan.swinginglanterns.config.option.ConfigField;

import java.util.List;
import java.util.Objects;

/**
 * A {@link Binding} over one field of one add-on's {@link AddonSettings.Entry}.
 *
 * <p>Wind and push are stored as whole percents and exposed as fractions in {@code [0, 2]};
 * enabled and pass-through are exposed as toggles. The entry is resolved by {@code typeId} on every
 * read, and every write goes through {@link AddonSettings#set}.
 */
public final class AddonBinding implements Binding {
    /// The slider step, as a fraction (five percent).
    public static final float PERCENT_STEP = 0.05f;
    /// The snap grid, in whole percent points.
    private static final int PERCENT_GRID = 5;

    private final String typeId;
    private final Field field;
    /**
     * Built as the field's lang suffix, then "@", then the type id; for WIND on type "x" it is
     * "addon_wind@x".
     */
    private final String id;

    /**
     * The kind fixed here is what requireNumber and requireToggle check: WIND and PUSH are
     * numbers, ENABLED and PASS_THROUGH are toggles.
     */
    public enum Field {
        ENABLED("addon_enabled", Binding.Kind.TOGGLE),
        WIND("addon_wind", Binding.Kind.NUMBER),
        PUSH("addon_push", Binding.Kind.NUMBER),
        PASS_THROUGH("addon_pass_through", Binding.Kind.TOGGLE);

        private final String langId;
        private final Binding.Kind kind;

        Field(String langId, Binding.Kind kind) {
            this.langId = langId;
            this.kind = kind;
        }

        /// The lang suffix shared by this field across all add-on types.
        public String langId() { return this.langId; }

        public Binding.Kind kind() { return this.kind; }
    }

    private AddonBinding(String typeId, Field field) {
        this.typeId = typeId;
        this.field = field;
        this.id = field.langId + "@" + typeId;
    }

    /**
     * Rejects a null type id or field up front, so id, equals and hashCode can rely on both being
     * present.
     */
    public static AddonBinding forType(String typeId, Field field) {
        return new AddonBinding(Objects.requireNonNull(typeId, "typeId"), Objects.requireNonNull(field, "field"));
    }

    /** Which {@link Field field} of the entry this binds. */
    public Field setting() { return this.field; }

    @Override public String id() { return this.id; }

    @Override public String langId() { return this.field.langId; }

    @Override public Binding.Kind kind() { return this.field.kind; }

    /**
     * Null marks this as an add-on binding; addonTypeId carries the type instead.
     */
    @Override public ConfigField field() { return null; }

    @Override public String addonTypeId() { return this.typeId; }

    /**
     * Looked up on every call rather than cached, so reads reflect any set made since.
     */
    private dev.ixdevan.swinginglanterns.config.AddonSettings.Entry entry() {
        return AddonSettings.get(this.typeId);
    }

    @Override
    public float getNumber() {
        // A stored 150 reads as 1.5; percentOf throws for a toggle field.
        return percentOf(entry()) / 100f;
    }

    @Override
    public void setNumber(float value) {
        // Clamping to [0, 2] first keeps the percent within 0 to 200, and NaN becomes the default;
        // 0.337 stores as 34, unsnapped to the five-point grid.
        int percent = Math.round(clamp(value) * 100f);
        AddonSettings.Entry entry = entry();
        String id = this.typeId;
        // requireNumber throws before anything is written, so the default arm cannot be reached
        // for a toggle.
        AddonSettings.Entry updated = switch (requireNumber()) {
            case WIND -> entry.withWindPercent(percent);
            case PUSH -> entry.withPushPercent(percent);
            default -> throw new AssertionError(this.field);
        };
        AddonSettings.set(id, updated);
    }

    /**
     * Quantises to {@link #PERCENT_GRID}, in whole percent points, so the result lands exactly on the
     * integer percent grid the entry stores.
     */
    @Override
    public float snap(float value) {
        requireNumber();
        int percent = Math.round(clamp(value) * 100f);
        // For 0.37, percent is 37, 37 / 5 = 7.4 rounds to 7, so the result is 35 and then 0.35
        // after the MIN_PERCENT and MAX_PERCENT bounds.
        int snapped = Math.round(percent / (float) PERCENT_GRID) * PERCENT_GRID;
        return Math.max(AddonSettings.MIN_PERCENT, Math.min(AddonSettings.MAX_PERCENT, snapped)) / 100f;
    }

    private float clamp(float value) {
        // NaN would survive Math.max and Math.min unchanged, so it is replaced first; min() and
        // max() throw for a toggle field.
        if (Float.isNaN(value)) return defaultNumber();
        return Math.max(min(), Math.min(max(), value));
    }

    @Override public float min() { requireNumber(); return 0f; }

    @Override public float max() { requireNumber(); return 2f; }

    @Override public float step() { requireNumber(); return PERCENT_STEP; }

    @Override
    public float defaultNumber() {
        // Uses the same DEFAULT entry that snapshots substitute for absent type ids.
        return percentOf(AddonSettings.Entry.DEFAULT) / 100f;
    }

    @Override
    public boolean getBoolean() {
        return booleanOf(entry());
    }

    @Override
    public void setBoolean(boolean on) {
        AddonSettings.Entry entry = entry();
        String id = this.typeId;
        // requireToggle throws for a number field before any write, so the default arm cannot be
        // reached.
        AddonSettings.Entry updated = switch (requireToggle()) {
            case ENABLED -> entry.withEnabled(on);
            case PASS_THROUGH -> entry.withPlayerPassThrough(on);
            default -> throw new AssertionError(this.field);
        };
        AddonSettings.set(id, updated);
    }

    @Override
    public boolean defaultBoolean() {
        return booleanOf(AddonSettings.Entry.DEFAULT);
    }

    @Override public Enum<?> getChoice() { throw notAChoice(); }

    @Override public void setChoice(Enum<?> value) { throw notAChoice(); }

    @Override public List<Enum<?>> choices() { throw notAChoice(); }

    @Override public Enum<?> defaultChoice() { throw notAChoice(); }

    @Override
    public boolean isDefault() {
        // Only this binding's field is compared, so other fields of the entry being changed does
        // not make this row non-default.
        return same(entry(), AddonSettings.Entry.DEFAULT);
    }

    @Override
    public void resetToDefault() {
        AddonSettings.Entry entry = entry();
        AddonSettings.Entry defaults = AddonSettings.Entry.DEFAULT;
        String id = this.typeId;
        // Replaces just this field with its default and keeps the entry's other fields as they
        // are.
        AddonSettings.Entry updated = switch (this.field) {
            case ENABLED -> entry.withEnabled(defaults.enabled());
            case WIND -> entry.withWindPercent(defaults.windPercent());
            case PUSH -> entry.withPushPercent(defaults.pushPercent());
            case PASS_THROUGH -> entry.withPlayerPassThrough(defaults.playerPassThrough());
        };
        AddonSettings.set(id, updated);
    }

    /** Compares only this binding's field of the two snapshots' entries for this type. */
    @Override
    public boolean sameValue(Binding.Snapshot a, Binding.Snapshot b) {
        // Snapshot.entry yields DEFAULT for a type a snapshot lacks, so a missing type compares as
        // its defaults.
        return same(a.entry(this.typeId), b.entry(this.typeId));
    }

    @Override
    public boolean differsFrom(Binding.Snapshot snapshot) {
        return !same(entry(), snapshot.entry(this.typeId));
    }

    private boolean same(AddonSettings.Entry a, AddonSettings.Entry b) {
        return switch (this.field) {
            case ENABLED -> a.enabled() == b.enabled();
            case WIND -> a.windPercent() == b.windPercent();
            case PUSH -> a.pushPercent() == b.pushPercent();
            case PASS_THROUGH -> a.playerPassThrough() == b.playerPassThrough();
        };
    }

    private int percentOf(dev.ixdevan.swinginglanterns.config.AddonSettings.Entry entry) {
        // PUSH is the only other number field, so anything not WIND reads the push percent.
        return requireNumber() == Field.WIND ? entry.windPercent() : entry.pushPercent();
    }

    private boolean booleanOf(dev.ixdevan.swinginglanterns.config.AddonSettings.Entry entry) {
        return requireToggle() == Field.ENABLED ? entry.enabled() : entry.playerPassThrough();
    }

    private Field requireNumber() {
        if (this.field.kind != Binding.Kind.NUMBER) throw new IllegalStateException(this.id + " is a toggle, not a number");
        return this.field;
    }

    private Field requireToggle() {
        if (this.field.kind != Binding.Kind.TOGGLE) throw new IllegalStateException(this.id + " is a number, not a toggle");
        return this.field;
    }

    private IllegalStateException notAChoice() {
        // For WIND the message reads "… is an add-on NUMBER, never a choice".
        return new IllegalStateException(this.id + " is an add-on " + this.field.kind + ", never a choice");
    }

    @Override public boolean equals(Object other) {
        // The id is derived from type id and field, so comparing those two is enough.
        return other instanceof AddonBinding b && b.typeId.equals(this.typeId) && b.field == this.field;
    }

    @Override public int hashCode() { return this.typeId.hashCode() * 31 + this.field.hashCode(); }

    @Override public String toString() { return this.id; }
}
