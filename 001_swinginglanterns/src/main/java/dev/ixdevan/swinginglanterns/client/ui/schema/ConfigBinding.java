package dev.ixdevan.swinginglanterns.client.ui.schema;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.option.ConfigField;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A {@link Binding} over one {@link ConfigField}, reading and writing the live config.
 *
 * <p>Every method delegates to the field's own accessors. The live store is
 * {@link SwingingLanterns#CONFIG}, which may be {@code null}; reads then fall back to a fresh
 * {@link LanternConfig}, and writes are dropped.
 *
 * <p>An enum field is a {@link Binding.Kind#CHOICE}, except a {@linkplain ConfigField#isSwitch()
 * switch}, which is a {@link Binding.Kind#TOGGLE}: off is its {@code OFF} member (or its first member),
 * on is the field's default.
 */
public final class ConfigBinding implements Binding {
    /** Never written; an unloaded read yields the declared default. */
    private static final LanternConfig UNLOADED = new LanternConfig();

    /** One binding per field. */
    private static final Map<ConfigField, ConfigBinding> BY_FIELD = new IdentityHashMap<>();

    private final ConfigField field;
    /**
     * The map is keyed by identity and guarded by the synchronized of(), so each ConfigField
     * object gets exactly one binding.
     */
    private final Binding.Kind kind;
    /** Non-null exactly when this is a switch bound as a {@link Binding.Kind#TOGGLE}. */
    private final Enum<?> offValue;
    private final Enum<?> onValue;

    private ConfigBinding(ConfigField field) {
        this.field = field;
        // This switch is exhaustive over ConfigField.Kind, so adding a kind fails here until it is
        // mapped.
        this.kind = switch (field.kind()) {
            case FLOAT, INT -> Binding.Kind.NUMBER;
            case BOOLEAN -> Binding.Kind.TOGGLE;
            case ENUM -> field.isSwitch() ? Binding.Kind.TOGGLE : Binding.Kind.CHOICE;
        };

        // A switch is on when it is not its off value; the on value is the field's default.
        if (this.kind == Binding.Kind.TOGGLE && field.kind() == ConfigField.Kind.ENUM) {
            this.offValue = offValueOf(field);
            // The on value is whatever a fresh config holds, i.e. the field's default.
            this.onValue = field.reading(UNLOADED);
            // This is thrown from of() on the first lookup of a misdeclared switch, not later when
            // the switch is toggled.
            if (this.onValue == this.offValue) {
                throw new IllegalStateException(field.id() + " defaults to its own Off value, so its toggle could never be On");
            }
        } else {
            this.offValue = null;
            this.onValue = null;
        }
    }

    public static synchronized ConfigBinding of(ConfigField field) {
        // IdentityHashMap is not thread-safe, so the synchronized method guards creation.
        return BY_FIELD.computeIfAbsent(Objects.requireNonNull(field, "field"), ConfigBinding::new);
    }

    /** Reads the live store, falling back to defaults before it is loaded. */
    public static LanternConfig config() {
        LanternConfig config = SwingingLanterns.CONFIG;
        return config != null ? config : UNLOADED;
    }

    /** The live store, or {@code null} before it is loaded. */
    private static LanternConfig target() {
        return SwingingLanterns.CONFIG;
    }

    /** The member a switch's toggle maps {@code false} onto: {@code OFF}, or else the first member. */
    private static Enum<?> offValueOf(ConfigField field) {
        List<Enum<?>> choices = field.choices();
        for (Enum<?> choice : choices) if ("OFF".equals(choice.name())) return choice;
        // An enum field with no members would throw here.
        return choices.get(0);
    }

    @Override public String id() { return this.field.id(); }

    /** The field id is the lang suffix. */
    @Override public String langId() { return this.field.id(); }

    @Override public Binding.Kind kind() { return this.kind; }

    @Override public ConfigField field() { return this.field; }

    @Override public String addonTypeId() { return null; }

    @Override public float getNumber() { return this.field.getNumber(config()); }

    @Override
    public void setNumber(float value) {
        LanternConfig config = target();
        // Before the config is loaded, the write is silently dropped.
        if (config != null) this.field.setNumber(config, value);
    }

    @Override public float snap(float raw) { return this.field.snap(raw); }

    @Override public float min() { return this.field.min(); }

    @Override public float max() { return this.field.max(); }

    @Override public float step() { return this.field.step(); }

    @Override public float defaultNumber() { return this.field.defaultNumber(); }

    @Override public boolean getBoolean() { return readBoolean(config()); }

    /// A switch is on when its value is not {@link #offValue}; a plain boolean field is read directly.
    private boolean readBoolean(LanternConfig config) {
        requireKind(Binding.Kind.TOGGLE);
        // Any member other than the off value reads as on, not only onValue.
        return this.offValue != null ? this.field.reading(config) != this.offValue : this.field.getBoolean(config);
    }

    @Override
    public void setBoolean(boolean on) {
        requireKind(Binding.Kind.TOGGLE);
        LanternConfig config = target();
        if (config == null) return;
        // Turning a switch on when it already holds some other non-off member keeps that member
        // instead of forcing the default.
        if (this.offValue == null) {
            this.field.setBoolean(config, on);
        } else if (on != readBoolean(config)) {
            // Only write a switch when its on/off state actually changes.
            this.field.setEnum(config, on ? this.onValue : this.offValue);
        }
    }

    @Override public boolean defaultBoolean() {
        requireKind(Binding.Kind.TOGGLE);
        // For a switch this is always true, because the constructor rejects a default equal to the
        // off value.
        return this.offValue != null ? this.field.reading(UNLOADED) != this.offValue : this.field.defaultBoolean();
    }

    @Override public Enum<?> getChoice() { requireKind(Binding.Kind.CHOICE); return this.field.getEnum(config()); }

    @Override public void setChoice(Enum<?> value) {
        requireKind(Binding.Kind.CHOICE);
        LanternConfig config = target();
        if (config != null) this.field.setEnum(config, value);
    }

    @Override public List<Enum<?>> choices() { requireKind(Binding.Kind.CHOICE); return this.field.choices(); }

    @Override public Enum<?> defaultChoice() { requireKind(Binding.Kind.CHOICE); return this.field.defaultEnum(); }

    /**
     * Before loading, this reads UNLOADED, so every field reports as default.
     */
    @Override public boolean isDefault() { return this.field.matchesDefault(config()); }

    @Override
    public void resetToDefault() {
        LanternConfig config = target();
        if (config != null) this.field.resetToDefault(config);
    }

    @Override public boolean sameValue(Binding.Snapshot a, Binding.Snapshot b) { return this.field.sameValue(a.config(), b.config()); }

    /**
     * Before loading, the defaults are compared against the snapshot.
     */
    @Override public boolean differsFrom(Binding.Snapshot snapshot) { return !this.field.sameValue(config(), snapshot.config()); }

    @Override public String toString() { return this.field.id(); }

    private void requireKind(Binding.Kind expected) {
        if (this.kind != expected) {
            throw new IllegalStateException(this.field.id() + " is bound as " + this.kind + ", not " + expected);
        }
    }
}
