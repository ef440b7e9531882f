package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiKeys;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Sprites;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;
import org.lwjgl.glfw.GLFW;

/**
 * Search input with single-line editing and a fixed left magnifier icon.
 *
 * <p>Caret position and click-to-caret are measured with {@link UiContext#textWidth} on whole substrings cut at
 * codepoint boundaries, so supplementary-plane characters are never split.
 *
 * <p>In {@link #isCompact()} mode the field collapses to a square magnifier toggle and expands in place when focused
 * or non-empty.
 *
 * <p>{@code Ctrl+F} and {@code /} are public helpers so the screen root can bind the shortcuts.
 */
public class SearchField extends Widget {

    /** Placeholder translation key; a trailing {@code (...)} shortcut suffix is shortened away when it does not fit. */
    public static final String PLACEHOLDER_KEY = "gui.swinginglanterns.search";
    /** Maximum length of the text in UTF-16 units. */
    public static final int MAX_LENGTH = 64;

    /** Field height. */
    public static final int HEIGHT = 16;

    /** Text starts past the left magnifier plus a little air. */
    private static final int TEXT_X = 16;
    /** The fixed left magnifier's x offset. */
    private static final int ICON_X = 4;
    /** The clear button's hit zone on the right. */
    private static final int CLEAR_W = 12;

    private static final long BLINK_MS = 530L;

    /** The live editor buffer. {@link #text()} reads the published {@link #value}. */
    private final StringBuilder text = new StringBuilder();
    /** The last published value — the buffer's {@code toString()}, materialized once per edit. No trim, no validation. */
    private String value = "";

    /**
     * A string index into the buffer, kept on a codepoint boundary by changed().
     */
    private int caret;
    /**
     * Set only by Ctrl+A or Ctrl+F on non-empty text. A handled key, a click or a typed character
     * clears it.
     */
    private boolean allSelected;
    /** Horizontal viewport: the string index drawn at {@link #TEXT_X}. */
    private int viewStart;
    /**
     * The value from viewStart to the end, drawn clipped and rebuilt in changed().
     */
    private String visible = "";
    /** Caret x relative to the viewport origin. */
    private int caretPx;
    /** {@link UiContext#now()} of the last edit — blink restarts solid right after typing. */
    private long lastEditMs;
    private boolean compact;

    /**
     * May be null, in which case edits go unreported.
     */
    private Listener listener;

    // ---- placeholder, re-resolved once per language epoch ----------------------------------------------
    private String placeholder = "";
    private String placeholderShort = "";
    private int placeholderW;
    private int placeholderShortW;
    private boolean placeholderShortened;
    private int epoch = Integer.MIN_VALUE;

    private float hover;

    public SearchField() {
        setFocusable(true);
    }

    // ---- global shortcuts -------------------------------------------------------------------------------

    /** {@code Ctrl+F} — focus the search field from anywhere on the screen. */
    public static boolean isFocusShortcut(int key, int mods) {
        return UiKeys.ctrlKey(key, mods, GLFW.GLFW_KEY_F); // F
    }

    /** {@code /} — focus the search field. */
    public static boolean isSlashShortcut(int codepoint) {
        return codepoint == '/';
    }

    // ---- model API --------------------------------------------------------------------------------------

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The current text. No trim, no validation. */
    public String text() {
        return value;
    }

    /**
     * Replaces the whole buffer, drops any selection and puts the caret at the end. A null
     * argument leaves the field empty, and notify decides whether the listener hears the change.
     */
    public void setText(String s, boolean notify, UiContext ctx) {
        text.setLength(0);
        if (s != null) {
            int end = Math.min(s.length(), MAX_LENGTH);
            // For example, 65 units where units 63 and 64 form one pair keep only the first 63.
            if (end > 0 && end < s.length()
                    && Character.isHighSurrogate(s.charAt(end - 1)) && Character.isLowSurrogate(s.charAt(end))) {
                end--; // never leave a half pair at the cap
            }
            text.append(s, 0, end);
        }
        caret = text.length();
        allSelected = false;
        changed(ctx, notify);
    }

    public void clear(UiContext ctx) {
        if (text.length() > 0) {
            setText("", true, ctx);
        }
    }

    // ---- compact mode -----------------------------------------------------------------------------------

    /** Collapsible magnifier-toggle mode. */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public boolean isCompact() {
        return compact;
    }

    /** A plain (non-compact) field is always expanded; compact expands on focus or content. */
    public boolean isExpanded() {
        return !compact || isFocused() || text.length() > 0;
    }

    // ---- behaviour --------------------------------------------------------------------------------------

    /**
     * Escape inside the field: clear a non-empty value, otherwise blur. Public so the owning screen's Escape chain
     * can reach it.
     *
     * @return whether the key was consumed.
     */
    public boolean escape(UiContext ctx) {
        // A non-empty field is cleared first, so only a second Escape on the now-empty field blurs
        // it.
        if (text.length() > 0) {
            clear(ctx);
            return true;
        }
        if (isFocused()) {
            ctx.focus().blur();
            return true;
        }
        return false;
    }

    // ---- Widget ------------------------------------------------------------------------------------------

    @Override
    public boolean wantsTextInput() {
        return true;
    }

    @Override
    public void tick(float dtMs) {
        float target = isHovered() ? 1f : 0f;
        if (hover != target) {
            hover = Easing.approach(hover, target, dtMs, Theme.Motion.HOVER_TAU_MS);
        }
    }

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        if (epoch != ctx.textEpoch()) {
            // Epoch starts at MIN_VALUE, so the first render resolves the placeholder. A new
            // language epoch can change text widths, so the viewport is re-measured here without
            // notifying the listener.
            placeholder = ctx.tr(PLACEHOLDER_KEY);
            placeholderShort = withoutShortcut(placeholder);
            placeholderW = ctx.textWidth(placeholder);
            placeholderShortW = ctx.textWidth(placeholderShort);
            epoch = ctx.textEpoch();
            changed(ctx, false);
        }
        boolean focused = isFocused();

        // Collapsed mode draws only the toggle and returns before any text, caret or clear button.
        if (!isExpanded()) {
            // Collapsed: a square magnifier toggle, hover-highlighted.
            int fill = Theme.lerpArgb(Theme.SURFACE_2, Theme.SURFACE_3, hover);
            Paint.roundPanel(c, x, y, w, h, 2, fill, Theme.BORDER_SUBTLE);
            Sprites.draw(c, Sprites.SEARCH, x + (w - Sprites.SEARCH.w()) / 2, y + (h - Sprites.SEARCH.h()) / 2,
                    Theme.lerpArgb(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, hover));
            if (isHovered()) {
                ctx.requestCursor(UiCursor.POINTER);
            }
            return;
        }

        int border = focused ? Theme.AMBER_LO
                : Theme.lerpArgb(Theme.BORDER_STRONG, Theme.AMBER_LO, hover * 0.5f);
        Paint.roundPanel(c, x, y, w, h, 2, Theme.INSET, border);

        int ty = y + (h - 8) / 2;
        Sprites.draw(c, Sprites.SEARCH, x + ICON_X, ty, focused ? Theme.TEXT_SECONDARY : Theme.TEXT_MUTED);

        int tx = x + TEXT_X;
        int textRight = textRight();
        // Scissor padded one px so the caret stroke survives at the left edge.
        c.pushClip(tx - 1, y + 1, textRight, y + h - 1);
        placeholderShortened = false;
        if (text.length() == 0) {
            int room = Math.max(0, textRight - tx);
            String shown = placeholder;
            if (placeholderW > room) {
                // This is flagged only when the suffix strip actually removed something; the
                // tooltip then carries the full label.
                placeholderShortened = placeholderShort.length() < placeholder.length();
                // Trimming is the fallback only when even the shortened form overflows.
                shown = placeholderShortW <= room ? placeholderShort : ctx.trim(placeholderShort, room);
            }
            c.text(shown, tx, ty, Theme.TEXT_MUTED, false);
        } else {
            if (allSelected) {
                // The highlight spans only the drawn tail, with one px of margin.
                c.fill(tx - 1, ty - 1, tx + ctx.textWidth(visible) + 1, ty + 9, Theme.AMBER_LO);
            }
            c.text(visible, tx, ty, Theme.TEXT_PRIMARY, false);
        }
        // The caret is solid for the first BLINK_MS after the last change, then alternates. For
        // example, 600 ms after an edit gives 600 / 530 = 1, odd, so it is hidden. Reduced motion
        // keeps it always on.
        boolean caretOn = ctx.reducedMotion() || (ctx.now() - lastEditMs) / BLINK_MS % 2 == 0;
        if (focused && caretOn && !allSelected) {
            c.fill(tx + caretPx, ty - 1, tx + caretPx + 1, ty + 9, Theme.TEXT_PRIMARY);
        }
        c.popClip();

        // Clear (x) in the fixed right hit zone.
        if (text.length() > 0) {
            boolean overClear = ctx.mouseOver(x + w - CLEAR_W, y, CLEAR_W, h);
            Sprites.draw(c, Sprites.CLOSE, x + w - CLEAR_W + (CLEAR_W - Sprites.CLOSE.w()) / 2 - 1, ty,
                    overClear ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED);
            // Over the clear button the pointer cursor wins, and returning skips the text cursor
            // below.
            if (overClear) {
                ctx.requestCursor(UiCursor.POINTER);
                return;
            }
        }
        if (isHovered()) {
            ctx.requestCursor(UiCursor.TEXT);
        }
    }

    @Override
    protected void offerTooltip(UiContext ctx) {
        // Full label for collapsed mode (the icon alone says nothing) and for a shortcut suffix that did not fit.
        if ((!isExpanded() || placeholderShortened) && !placeholder.isEmpty()) {
            ctx.requestTooltip(this, placeholder, null, x, y, w, h, !isHovered());
        }
    }

    /** Whether the placeholder had a shortcut suffix chopped at the current width. */
    public boolean placeholderShortened() {
        return placeholderShortened;
    }

    /** Strip a trailing {@code " (…)"} keyboard-shortcut suffix, for fields too narrow to show it. */
    static String withoutShortcut(String placeholder) {
        // open > 0 keeps a label that starts with its parenthesis whole. For example, "Search
        // (Ctrl+F)" becomes "Search".
        int open = placeholder.lastIndexOf('(');
        if (open > 0 && placeholder.endsWith(")")) {
            return placeholder.substring(0, open).stripTrailing();
        }
        return placeholder;
    }

    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        if (!contains(mx, my)) {
            return false;
        }
        if (isFocusable()) {
            ctx.focus().focus(this, false);
        }
        // Other buttons take focus and are consumed but leave the caret alone.
        if (button != 0) {
            return true;
        }
        // The clear zone wins over caret placement. It only exists while there is text, matching
        // what render draws.
        if (text.length() > 0 && mx >= x + w - CLEAR_W) {
            clear(ctx);
            return true;
        }
        allSelected = false;
        caret = caretIndexAt(mx - (x + TEXT_X), ctx);
        changed(ctx, false);
        return true;
    }

    @Override
    public boolean key(int key, int mods, UiContext ctx) {
        if (key == GLFW.GLFW_KEY_ESCAPE) { // Escape
            return escape(ctx);
        }
        // Tab, Up, Down, Page Up and Page Down are left to the surrounding screen.
        if (key == GLFW.GLFW_KEY_TAB || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            return false;
        }
        boolean ctrl = UiKeys.ctrl(mods);
        // Both shortcuts select all, but an empty field stays unselected. The caret parks at the
        // end either way.
        if (ctrl && (key == GLFW.GLFW_KEY_A || key == GLFW.GLFW_KEY_F)) { // Ctrl+A, Ctrl+F select all
            allSelected = text.length() > 0;
            caret = text.length();
            changed(ctx, false);
            return true;
        }
        // With Ctrl held only Backspace, Left and Right are handled here.
        if (ctrl && key != GLFW.GLFW_KEY_BACKSPACE && key != GLFW.GLFW_KEY_LEFT && key != GLFW.GLFW_KEY_RIGHT) {
            return false;
        }
        boolean notify = false;
        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE -> { // Backspace
                if (allSelected) {
                    text.setLength(0);
                    caret = 0;
                } else if (caret > 0) {
                    int from = ctrl ? wordStart(caret) : previousCodePoint(caret);
                    text.delete(from, caret);
                    caret = from;
                }
                // Notification is requested unconditionally; changed() drops it when nothing was
                // removed.
                notify = true;
            }
            case GLFW.GLFW_KEY_DELETE -> { // Delete
                if (allSelected) {
                    text.setLength(0);
                    caret = 0;
                } else if (caret < text.length()) {
                    text.delete(caret, nextCodePoint(caret));
                }
                notify = true;
            }
            // With everything selected, Left and Right collapse the selection to that end instead
            // of stepping.
            case GLFW.GLFW_KEY_LEFT -> caret = allSelected ? 0 // Left
                    : (ctrl ? wordStart(caret) : previousCodePoint(caret));
            case GLFW.GLFW_KEY_RIGHT -> caret = allSelected ? text.length() // Right
                    : (ctrl ? wordEnd(caret) : nextCodePoint(caret));
            case GLFW.GLFW_KEY_HOME -> caret = 0; // Home
            case GLFW.GLFW_KEY_END -> caret = text.length(); // End
            default -> { // a bare modifier is not consumed
                return !UiKeys.isModifier(key);
            }
        }
        // Every handled key ends the select-all.
        allSelected = false;
        changed(ctx, notify);
        return true;
    }

    @Override
    public boolean charTyped(int codepoint, UiContext ctx) {
        // Control characters, DEL and invalid codepoints are not consumed here.
        if (codepoint < 32 || codepoint == 0x7f || !Character.isValidCodePoint(codepoint)) {
            return false;
        }
        // Typing over a select-all replaces it. This runs before the length check, so a full field
        // can still be overwritten.
        if (allSelected) {
            text.setLength(0);
            caret = 0;
            allSelected = false;
        }
        int units = Character.charCount(codepoint);
        // A supplementary codepoint needs two units, so at 63 units a BMP character still fits but
        // a supplementary one is dropped.
        if (text.length() + units > MAX_LENGTH) {
            return true; // swallow, nothing inserted
        }
        text.insert(caret, Character.toChars(codepoint));
        caret += units;
        changed(ctx, true);
        return true;
    }

    @Override
    public String narration(UiContext ctx) {
        // Say what is typed, or fall back to what the field is for.
        return text.length() > 0 ? value : placeholder;
    }

    // ---- internals --------------------------------------------------------------------------------------

    private int textRight() {
        // The clear button's zone is reserved only while there is text; an empty field keeps a 3
        // px right margin.
        return x + w - (text.length() > 0 ? CLEAR_W : 3);
    }

    /**
     * This is the single sync point after every edit, caret move or re-measure. It publishes the
     * buffer, snaps the caret to a codepoint boundary, refits the viewport and restarts the blink.
     * The listener hears only notify calls whose value actually differs, so a Backspace at index 0
     * fires nothing.
     */
    private void changed(UiContext ctx, boolean notify) {
        String before = value;
        value = text.toString();
        caret = boundary(value, Math.max(0, Math.min(caret, value.length())));
        // Re-fit the viewport so the caret is always visible.
        int room = Math.max(1, textRight() - (x + TEXT_X) - 1);
        if (caret < viewStart) {
            viewStart = caret;
        }
        viewStart = boundary(value, Math.min(viewStart, value.length()));
        // Scroll right one codepoint at a time until the span up to the caret fits.
        while (viewStart < caret && ctx.textWidth(value.substring(viewStart, caret)) > room) {
            viewStart = value.offsetByCodePoints(viewStart, 1);
        }
        // Then scroll back left while the whole tail from the previous codepoint still fits.
        // Deleting near the end then pulls hidden text back into view instead of leaving blank
        // space.
        while (viewStart > 0 && ctx.textWidth(value.substring(value.offsetByCodePoints(viewStart, -1))) <= room) {
            viewStart = value.offsetByCodePoints(viewStart, -1);
        }
        visible = value.substring(viewStart);
        caretPx = ctx.textWidth(value.substring(viewStart, caret));
        lastEditMs = ctx.now();
        if (notify && listener != null && !value.equals(before)) {
            listener.searchChanged(value);
        }
    }

    /** The string index whose left boundary is nearest the click. */
    private int caretIndexAt(double localX, UiContext ctx) {
        // The scan starts at the viewport's first index at distance |localX|, and ties keep the
        // earlier index. Measuring each prefix is quadratic in length but bounded by MAX_LENGTH.
        int best = viewStart;
        double bestDistance = Math.abs(localX);
        for (int i = viewStart; i < value.length(); ) {
            i = value.offsetByCodePoints(i, 1);
            double distance = Math.abs(localX - ctx.textWidth(value.substring(viewStart, i)));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private int previousCodePoint(int from) {
        // Clamped at both ends, so callers need not check.
        return from <= 0 ? 0 : text.offsetByCodePoints(from, -1);
    }

    private int nextCodePoint(int from) {
        return from >= text.length() ? text.length() : text.offsetByCodePoints(from, 1);
    }

    /** Moves an index that sits between the halves of a surrogate pair back to the pair's start. */
    private static int boundary(String s, int index) {
        if (index > 0 && index < s.length() && Character.isLowSurrogate(s.charAt(index))
                && Character.isHighSurrogate(s.charAt(index - 1))) {
            return index - 1;
        }
        return index;
    }

    private int wordStart(int from) {
        int i = from;
        // Only ' ' separates words. From the caret, skip spaces and then non-spaces: in "ab  cd",
        // index 6 goes to 4 and index 4 goes to 0.
        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }
        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        return i;
    }

    private int wordEnd(int from) {
        int i = from;
        int n = text.length();
        // This mirrors wordStart, skipping spaces and then one word to land just after it.
        while (i < n && text.charAt(i) == ' ') {
            i++;
        }
        while (i < n && text.charAt(i) != ' ') {
            i++;
        }
        return i;
    }

    /** Fired when the value changes and the change asks for notification. */
    @FunctionalInterface
    public interface Listener {
        void searchChanged(String text);
    }
}
