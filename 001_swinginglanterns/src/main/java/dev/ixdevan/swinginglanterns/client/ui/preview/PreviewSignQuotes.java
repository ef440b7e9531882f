package dev.ixdevan.swinginglanterns.client.ui.preview;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntUnaryOperator;

/**
 * The canned lines the preview sign cycles through, and how the next one
 * is picked. {@link #pick} never returns {@code current} when it is in the
 * pool.
 */
public final class PreviewSignQuotes {
    /** Every line the preview sign can show. */
    public static final List<String> ALL = List.of(
            "Welcome!", "Hello!", "Hiya!", "Howdy!", "Oh, hi!", "Ahoy!", "Hey!",
            "Swing!", "Swingy!", "Swing it!", "Swaying!", "Sway!", "Wheee!", "Woosh!",
            "Wobble!", "Boing!", "Breezy!", "Gusty!",
            "Stay lit!", "Lit!", "Glowy!", "Flicker!", "Cozy!", "Warm!",
            "Click me!", "Look up!", "Boop!", "Thunk!", "Clang!", "Ding!",
            "Clink!", "Gravity!", "Inertia!", "Torque!", "Whoa!", "Ta-da!");

    /** The lines that ask the visitor to click - only offered while clicks
     *  push the lantern ({@link #lines}'s flag). */
    public static final List<String> ASK_FOR_A_CLICK = List.of("Click me!");

    /** {@link #ALL} minus {@link #ASK_FOR_A_CLICK}: the pool when clicks do not push. */
    private static final List<String> WITHOUT_CLICK_ASKS;

    static {
        // removeAll drops every copy of each click ask, not only the first.
        List<String> rest = new ArrayList<>(ALL);
        rest.removeAll(ASK_FOR_A_CLICK);
        WITHOUT_CLICK_ASKS = List.copyOf(rest);
    }

    private PreviewSignQuotes() { }

    /** The pool the sign cycles through: every line when clicks push,
     *  otherwise every line but the click asks. */
    public static List<String> lines(boolean clicksPush) {
        return clicksPush ? ALL : WITHOUT_CLICK_ASKS;
    }

    /** True iff {@code line} is one that asks the visitor to click. */
    public static boolean asksForAClick(String line) {
        // The null test must come first, because a List.of list throws on contains(null).
        return line != null && ASK_FOR_A_CLICK.contains(line);
    }

    /**
     * Pick the next line from the full pool - a uniform pick over every line
     * but {@code current}. {@code random} receives the exclusive upper bound
     * and its result is folded into {@code [0, bound)}. Pass {@code null} to
     * exclude nothing.
     *
     * @throws NullPointerException if {@code random} is null
     */
    public static String pick(IntUnaryOperator random, String current) {
        return pick(random, current, true);
    }

    /**
     * {@link #pick}(random, current) over {@link #lines}{@code (clicksPush)}:
     * a {@code current} in that pool is excluded, one outside it excludes
     * nothing.
     */
    public static String pick(IntUnaryOperator random, String current, boolean clicksPush) {
        Objects.requireNonNull(random, "random");
        List<String> pool = lines(clicksPush);
        // Only the first matching index is excluded.
        int at = current == null ? -1 : pool.indexOf(current);
        // Drawing from one fewer slot and stepping over current keeps the pick uniform without
        // retrying. For example, with 36 lines and current at 5, a draw of 5 gives index 6 and a
        // draw of 34 gives 35.
        int choices = at >= 0 ? pool.size() - 1 : pool.size();
        // floorMod folds a negative or too-large result from random back into range.
        int index = Math.floorMod(random.applyAsInt(choices), choices);
        if (at >= 0 && index >= at) index++;
        return pool.get(index);
    }
}
