package dev.ixdevan.swinginglanterns.client.ui.schema;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Why a row is greyed, as data rather than a predicate: a list of conditions, each paired with the
 * {@link Reason} shown when it does not hold.
 */
public final class EnableRule {
    /// Lang key for a row that needs one toggle; its argument is the toggle's label.
    public static final String KEY_NEEDS = "gui.swinginglanterns.needs";
    public static final String KEY_NEEDS_EITHER = "gui.swinginglanterns.needs.either";
    public static final String KEY_SHOW = "gui.swinginglanterns.needs.show";
    public static final String KEY_NO_TURNING = "gui.swinginglanterns.reason.no_turning";

    /**
     * Shared by all rules; it is never mutated, because and() always builds new arrays.
     */
    public static final EnableRule ALWAYS = new EnableRule(new Condition[0], new Reason[0]);

    @FunctionalInterface
    public interface Condition {
        boolean holds();
    }

    /**
     * One grey cause: a message key whose arguments are themselves lang keys, plus the id of the
     * option it points at. Arguments are resolved only when {@link #text} is called.
     */
    public record Reason(String key, List<String> argKeys, String showOptionId) {
        public Reason {
            Objects.requireNonNull(key, "key");
            argKeys = List.copyOf(argKeys);
        }

        /// A row that needs {@code control} to be on.
        public static Reason needs(Binding control) {
            // The literal equals KEY_NEEDS; the option to show is the control itself.
            return new Reason(
                    "gui.swinginglanterns.needs",
                    List.of(labelKey(control)),
                    control.id()
            );
        }

        public static Reason needsEither(Binding a, Binding b) {
            // The option to show points only at the first toggle.
            return new Reason(
                    "gui.swinginglanterns.needs.either",
                    List.of(labelKey(a), labelKey(b)),
                    a.id()
            );
        }

        /// Translates the argument keys, then the message.
        public String text(Translator tr) {
            Object[] args = new Object[this.argKeys.size()];
            // Each argument is itself a lang key, so it is translated before being passed to the
            // message.
            for (int i = 0; i < args.length; i++) args[i] = tr.tr(this.argKeys.get(i));
            return tr.tr(this.key, args);
        }
    }

    private final Condition[] conditions;
    private final Reason[] reasons;

    private EnableRule(Condition[] conditions, Reason[] reasons) {
        this.conditions = conditions;
        this.reasons = reasons;
    }

    /// Enabled while {@code condition} holds; greyed out with {@code reason} when it does not.
    public static EnableRule when(Condition condition, Reason reason) {
        return ALWAYS.and(condition, reason);
    }

    /// Enabled while {@code control} is on.
    public static EnableRule needs(Binding control) {
        return ALWAYS.andNeeds(control);
    }

    /// Enabled while either toggle is on; greyed while both are off.
    public static EnableRule needsEither(Binding a, Binding b) {
        requireToggle(a);
        requireToggle(b);
        // The lambda captures the bindings and reads their live values at each evaluation.
        return when(() -> a.getBoolean() || b.getBoolean(), Reason.needsEither(a, b));
    }

    public EnableRule and(Condition condition, Reason reason) {
        // Copy-on-append leaves this rule unchanged, so a shared prefix such as a card's
        // needsSwinging is not altered by andNeeds.
        Condition[] moreConditions = Arrays.copyOf(this.conditions, this.conditions.length + 1);
        Reason[] moreReasons = Arrays.copyOf(this.reasons, this.reasons.length + 1);
        moreConditions[this.conditions.length] = Objects.requireNonNull(condition, "condition");
        moreReasons[this.reasons.length] = Objects.requireNonNull(reason, "reason");
        return new EnableRule(moreConditions, moreReasons);
    }

    public EnableRule andNeeds(Binding control) {
        requireToggle(control);
        // The condition reads the live value each time the rule is evaluated.
        return and(control::getBoolean, Reason.needs(control));
    }

    /// Appends every condition of {@code next}, each keeping its own reason.
    public EnableRule andThen(EnableRule next) {
        EnableRule rule = this;
        // next's conditions are added after this rule's, so this rule's reasons win in reason().
        for (int i = 0; i < next.conditions.length; i++) rule = rule.and(next.conditions[i], next.reasons[i]);
        return rule;
    }

    public boolean enabled() {
        // Conditions are evaluated in order and stop at the first failure; with no conditions the
        // result is true.
        for (Condition condition : this.conditions) if (!condition.holds()) return false;
        return true;
    }

    /// The reason of the first failing condition, or {@code null} when {@link #enabled} holds.
    public Reason reason() {
        for (int i = 0; i < this.conditions.length; i++) {
            // The earliest-added failing condition decides the reason.
            if (!this.conditions[i].holds()) return this.reasons[i];
        }
        return null;
    }

    /// A rule that can never grey a row.
    public boolean always() { return this.conditions.length == 0; }

    /**
     * This copies the array into an unmodifiable list; and() has already rejected null reasons.
     */
    public List<Reason> reasons() { return List.of(this.reasons); }

    static String labelKey(Binding binding) {
        // e.g. "option.swinginglanterns.addon_wind" for an add-on wind binding.
        return "option.swinginglanterns." + binding.langId();
    }

    private static void requireToggle(Binding control) {
        // Conditions call getBoolean(), which throws for the other kinds, so only toggles are
        // accepted.
        if (control.kind() != Binding.Kind.TOGGLE) {
            throw new IllegalArgumentException("A row can only need a toggle, not " + control.id());
        }
    }

}
