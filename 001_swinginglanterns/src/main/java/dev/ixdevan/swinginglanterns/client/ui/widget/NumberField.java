package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiKeys;
import dev.ixdevan.swinginglanterns.client.ui.core.UiSound;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;
import org.lwjgl.glfw.GLFW;

/**
 * Inline numeric text editor. It draws and handles input only between open() and a commit or
 * cancel. The owner supplies a Target that gets either the parsed value or a cancellation.
 */
public class NumberField extends Widget {

    /** The longest text the field accepts. */
    public static final int MAX_LENGTH = 12;
    /** Text inset from the field's left edge. */
    public static final int PAD_X = 3;
    /** How long the caret stays on, and then off, while blinking. */
    private static final long BLINK_MS = 530;

    /**
     * What the field edits.
     */
    public interface Target {
        /** The text the field opens with. */
        String initialText(UiContext ctx);

        /** Receives the parsed value when the field confirms. */
        void commit(double value, UiContext ctx);

        /** The field closed without committing. */
        default void cancelled(UiContext ctx) {
        }
    }

    /**
     * MAX_LENGTH is enforced by open() and charTyped(), so the buffer never grows past its
     * capacity.
     */
    private final StringBuilder text = new StringBuilder(MAX_LENGTH);
    /** {@link #text} as a {@code String}, rebuilt ONLY in {@link #edited}. */
    private String shown = "";
    /** Caret index into {@link #text}. */
    private int caret;
    /** The whole text is selected: the next keystroke replaces it. */
    private boolean allSelected;
    /** Caret x and selection width, both relative to the text origin ({@code x + PAD_X}),
     *  recomputed in {@link #edited} so render never measures text. */
    private int caretPx;
    private int selectedPx;

    /** The last edit; {@link #render} keeps the caret solid right after it and blinks afterwards. */
    private long lastEditMs;

    private boolean open;
    private Target target;
    /** Time into the refusal shake; negative when not shaking. */
    private float shakeMs = -1f;

    public NumberField() {
        setFocusable(false);
    }

    /** Parses ASCII digits with at most one separator — either {@code .} or {@code ,} — and an
     *  optional leading sign. Anything else, including null and blank text, gives NaN. */
    public static double parse(String s) {
        if (s == null) {
            return Double.NaN;
        }
        String t = s.trim();
        int n = t.length();
        if (n == 0) {
            return Double.NaN;
        }
        int i = 0;
        // A sign is accepted only at index 0. A leading '+' can only come from the initial text,
        // since charTyped accepts just '-'.
        if (t.charAt(0) == '-' || t.charAt(0) == '+') {
            i = 1;
        }
        int digits = 0;
        int seps = 0;
        for (int j = i; j < n; j++) {
            char ch = t.charAt(j);
            if (ch >= '0' && ch <= '9') {
                digits++;
            } else if (ch == '.' || ch == ',') {
                seps++;
            } else {
                return Double.NaN; // any other character
            }
        }
        /** No digit, or a second separator, is not a number. */
        if (digits == 0 || seps > 1) {
            // Examples: "-" and "," give NaN, "1.2.3" gives NaN, "1,5" gives 1.5, ".5" gives 0.5.
            return Double.NaN;
        }
        // The comma becomes a dot because parseDouble accepts only '.'.
        return Double.parseDouble(t.replace(',', '.'));
    }

    /**
     * Open on {@code target}. The initial text, capped at {@link #MAX_LENGTH}, starts SELECTED,
     * so typing without arrowing replaces it.
     */
    public void open(Target target, UiContext ctx) {
        this.target = java.util.Objects.requireNonNull(target, "target");
        this.open = true;
        text.setLength(0);
        String init = target.initialText(ctx);
        if (init != null) {
            // Longer initial text is cut to its first MAX_LENGTH characters.
            for (int i = 0; i < init.length() && text.length() < MAX_LENGTH; i++) {
                text.append(init.charAt(i));
            }
        }
        caret = text.length();
        // Empty text is not selected, so the caret shows at once.
        allSelected = text.length() > 0;
        edited(ctx);
    }

    public boolean isOpen() {
        return open;
    }

    /** The text as the player has it — NOT necessarily a number; {@link #parse} knows. */
    public String text() {
        return shown;
    }

    /** Whether the whole text is selected. */
    public boolean allSelected() {
        return allSelected;
    }

    /**
     * Confirm. An unparsable text does NOT close: the field shakes and plays the disabled sound,
     * so the player's text survives for a correction.
     *
     * @return whether the field is now closed
     */
    public boolean commit(UiContext ctx) {
        if (!open) {
            return true;
        }
        // shown is rebuilt on every edit, so it always matches text here.
        double v = parse(shown);
        if (Double.isNaN(v)) {
            // Starts the refusal shake; tick ends it after 150 ms.
            shakeMs = 0f;
            ctx.play(UiSound.DISABLED);
            return false;
        }
        // Closed before the target is called, so the target sees the field closed and may reopen
        // it.
        Target t = close();
        t.commit(v, ctx);
        return true;
    }

    /**
     * Confirm-or-cancel WITHOUT the refusal: an unparsable text cancels via
     * {@link Target#cancelled} instead of holding the field open with a shake.
     */
    public void commitOrCancel(UiContext ctx) {
        if (!open) {
            return;
        }
        if (Double.isNaN(parse(shown))) {
            cancel(ctx);
        } else {
            commit(ctx);
        }
    }

    /** Close without committing and notify the target. */
    public void cancel(UiContext ctx) {
        if (!open) {
            return;
        }
        close().cancelled(ctx);
    }

    /** The width that fits the current text, its padding and the caret. */
    public int preferredWidth(UiContext ctx) {
        // Example: text 20 px wide gives 20 + 6 + 1 = 27.
        return ctx.textWidth(shown) + 2 * PAD_X + 1; // both pads + the caret's own pixel
    }

    @Override
    public boolean wantsTextInput() {
        return open;
    }

    @Override
    public void tick(float dtMs) {
        if (shakeMs >= 0f) {
            shakeMs += dtMs;
            if (shakeMs >= Theme.Motion.DISABLED_SHAKE_MS) {
                shakeMs = -1f;
            }
        }
    }

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        if (!open) {
            return;
        }
        int s = ToggleSwitch.shakePx(shakeMs);
        Paint.roundPanel(c, x + s, y, w, h, 2, Theme.INSET, Theme.AMBER);
        int tx = x + s + PAD_X;
        int ty = y + (h - 8) / 2;
        // The clip is 1 px inside the border, so long text and the selection never paint over it.
        c.pushClip(x + s + 1, y + 1, x + s + w - 1, y + h - 1); // inside the border, not over it
        if (allSelected && selectedPx > 0) {
            c.fill(tx - 1, ty - 1, tx + selectedPx + 1, ty + 9, Theme.AMBER_LO);
        }
        c.text(shown, tx, ty, Theme.TEXT_PRIMARY, false);
        /** Solid right after an edit, blinking once the player stops; reduced motion keeps it
         *  solid. */
        boolean caretOn = ctx.reducedMotion() || (ctx.now() - lastEditMs) / BLINK_MS % 2 == 0;
        if (caretOn && !allSelected) {
            c.fill(tx + caretPx, ty - 1, tx + caretPx + 1, ty + 9, Theme.TEXT_PRIMARY);
        }
        c.popClip();

        if (isHovered()) {
            ctx.requestCursor(UiCursor.TEXT);
        }
    }

    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        if (!open || !contains(mx, my)) {
            return false; // clicks outside the open field are not ours
        }
        if (button == 0) {
            allSelected = false;
            // The click x is made relative to the text origin, like caretPx.
            caret = caretIndexAt(mx - (x + PAD_X), ctx);
            edited(ctx);
        }
        return true;
    }

    @Override
    public boolean key(int key, int mods, UiContext ctx) {
        if (!open) {
            return false;
        }
        if (key == GLFW.GLFW_KEY_TAB) {
            // Tab passes through
            return false;
        }
        if (UiKeys.enter(key)) {
            commit(ctx);
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            cancel(ctx);
            return true;
        }
        if (UiKeys.ctrlKey(key, mods, GLFW.GLFW_KEY_A)) {
            // Ctrl+A on empty text selects nothing.
            allSelected = text.length() > 0;
            caret = text.length();
            edited(ctx);
            return true;
        }
        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (allSelected) {
                    text.setLength(0);
                    caret = 0;
                } else if (caret > 0) {
                    text.deleteCharAt(caret - 1);
                    caret--;
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (allSelected) {
                    text.setLength(0);
                    caret = 0;
                } else if (caret < text.length()) {
                    text.deleteCharAt(caret);
                }
            }
            // With everything selected, Left collapses to the start and Right to the end.
            case GLFW.GLFW_KEY_LEFT -> caret = allSelected ? 0 : Math.max(0, caret - 1);
            case GLFW.GLFW_KEY_RIGHT -> caret = allSelected ? text.length() : Math.min(text.length(), caret + 1);
            case GLFW.GLFW_KEY_HOME -> caret = 0;
            case GLFW.GLFW_KEY_END -> caret = text.length();
            default -> {
                // Other keys return before the cleanup below, so they keep the selection and the
                // blink phase.
                return true; // the field swallows other keys while open
            }
        }
        // Every handled edit or move drops the selection and restarts the blink.
        allSelected = false;
        edited(ctx);
        return true;
    }

    @Override
    public boolean charTyped(int codepoint, UiContext ctx) {
        if (!open) {
            return false;
        }
        /** Only digits, separators and a minus sign are accepted. */
        boolean digit = codepoint >= '0' && codepoint <= '9';
        boolean sep = codepoint == '.' || codepoint == ',';
        boolean sign = codepoint == '-';
        if (!digit && !sep && !sign) {
            // Reported handled, so other letters do not reach other handlers while the field is
            // open.
            return true; // swallowed
        }
        // Cleared before the length check, so a keystroke can replace a selected full-length text.
        if (allSelected) {
            text.setLength(0);
            caret = 0;
            allSelected = false;
        }
        /** A sign belongs ONLY at the front. */
        if (sign && caret != 0) {
            return true;
        }
        if (text.length() >= MAX_LENGTH) {
            return true;
        }
        text.insert(caret, (char) codepoint);
        caret++;
        edited(ctx);
        return true;
    }

    /** Close the field, drop the selection, and hand back the target it had. */
    private Target close() {
        Target t = target;
        open = false;
        target = null;
        allSelected = false;
        return t;
    }

    /** The text or the selection changed: refresh the cached string and its pixel measurements,
     *  and restart the caret blink. */
    private void edited(UiContext ctx) {
        shown = text.toString();
        caretPx = ctx.textWidth(shown.substring(0, caret));
        selectedPx = ctx.textWidth(shown);
        lastEditMs = ctx.now();
    }

    /** The caret index whose pixel position is nearest {@code localX} — walk the prefix widths,
     *  keep the smallest distance. First wins on ties. */
    private int caretIndexAt(double localX, UiContext ctx) {
        int best = 0;
        // Index 0 is at distance |localX|. A click left of the text lands at 0, a click past its
        // end at the last index. Each prefix is measured, at most 12 of them.
        double bestD = Math.abs(localX);
        for (int i = 1; i <= shown.length(); i++) {
            double d = Math.abs(localX - ctx.textWidth(shown.substring(0, i)));
            if (d < bestD) {
                best = i;
                bestD = d;
            }
        }
        return best;
    }
}
