/*
 * Lays out and draws one settings row: a translated label, an optional badge, a reset glyph, a
 * wrapped description or a lock reason, and one embedded control placed either beside the label or
 * stacked under it. layout measures the text and the control, picks side-by-side or stacked form,
 * wraps and trims the description, builds the tooltip body and fixes the row height. placeControl
 * then positions the control from that result. render re-translates, and re-lays out when the
 * context's text epoch has changed, syncs the enabled flag from the Model, and paints hover,
 * flash, glow and search-match highlights. Mouse and key input reach the control first, and the
 * row handles what the control declines: reset, the show-reason link and whole-row toggle clicks.
 */
package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiKeys;
import dev.ixdevan.swinginglanterns.client.ui.layout.RowLayout;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Sprites;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;
import org.lwjgl.glfw.GLFW;

import java.util.Arrays;
import java.util.List;

/**
 * A labelled row holding one control, with a wrapped description below the label.
 */
public class OptionRow extends Widget {

    /** Live state of the option shown by a row. */
    public interface Model {
        /**
         * When enabled is false and reason is non-null, the description area shows the reason
         * behind a lock sprite, and canShowReason adds a clickable link that calls showReason.
         */
        default boolean enabled() { return true; }
        default String reason() { return null; }
        default boolean canShowReason() { return false; }
        default void showReason() { }
        /**
         * unsaved paints an amber bar on the left edge; atDefault false lets the hover glyph,
         * Backspace/Delete or a right-click on a slider call resetToDefault.
         */
        default boolean unsaved() { return false; }
        default boolean atDefault() { return true; }
        default void resetToDefault() { }
        /** Current default label; null hides the reset tooltip and the default line. */
        default String defaultText() { return null; }
    }

    /**
     * Used whenever a null model is passed, so model is never null inside the row; all defaults
     * describe an enabled option at its default.
     */
    public static final Model ALWAYS = new Model() {};

    /**
     * RESET_KEY and DEFAULT_KEY are translated with the model's defaultText as their argument.
     */
    public static final String SHOW_KEY = "gui.swinginglanterns.needs.show";
    public static final String RESET_KEY = "gui.swinginglanterns.row.reset";
    public static final String DEFAULT_KEY = "gui.swinginglanterns.row.default";

    public static final int BADGE_LINE_H = 12;

    /**
     * Where a visible badge goes: after the label, left of a toggle on the stacked control line,
     * or on its own BADGE_LINE_H line above the stacked control.
     */
    private static final int BADGE_AFTER_LABEL = 0, BADGE_ON_CONTROL_LINE = 1, BADGE_OWN_LINE = 2;

    public static final int PAD_X = 8, PAD_TOP = 6, LABEL_GAP = 6;
    public static final int DESC_TOP = 18;
    public static final int STACKED_CONTROL_TOP = 19, STACKED_DESC_GAP = 3;

    public static final int LINE_ADVANCE = 10;
    private static final int STANDARD_CONTROL_H = 12;

    /**
     * sliderWidth clamps 40% of the content width into this range: 300 gives 120, 500 gives 200
     * clamped to 170, and 100 gives 40 raised to 88.
     */
    private static final int SLIDER_MIN_W = 88, SLIDER_MAX_W = 170;
    private static final float SLIDER_SHARE = 0.40F;

    private static final int BADGE_GAP = 4, GLYPH_GAP = 4, GLYPH = 8, LOCK_GAP = 4, SHOW_GAP = 6;
    private static final int UNSAVED_BAR_W = 2, UNSAVED_BAR_INSET = 3;
    private static final float FLASH_ALPHA = 0.30F, GLOW_ALPHA = 0.25F;

    private final String labelKey, descriptionKey;
    private String helpKey;
    private final Widget control;
    private Model model;
    private Badge badge;
    private final Object resetOwner = new Object();

    private String label = "", description = "", help;
    private String showWord = "";
    /**
     * Text epoch at which label, description, help and showWord were translated; MIN_VALUE makes
     * the first translate call fetch them.
     */
    private int epoch = Integer.MIN_VALUE;
    /**
     * Cached reset tooltip, valid while both the default text and the text epoch match.
     */
    private String resetTooltip, resetFor;
    private int resetEpoch = Integer.MIN_VALUE;

    private int maxLines = 1;

    private int controlWidthOverride;

    /**
     * Text epoch of the last layout; setters reset it to MIN_VALUE so the next render lays the row
     * out again.
     */
    private int layoutEpoch = Integer.MIN_VALUE;

    private boolean laidOut;
    private boolean stacked;
    private boolean valueOnLabelLine;
    private int badgeRow = BADGE_AFTER_LABEL;

    private int controlW, controlH = STANDARD_CONTROL_H, valueW;

    private int lines;
    /**
     * Description lines as drawn, with the last line replaced by a trimmed remainder or a search
     * snippet when the text is cut.
     */
    private String[] descShown = new String[0];
    private boolean descCut;

    private String tooltipBody;

    private boolean enabled = true, rowHeld;
    private float hover;
    private boolean glyphShown;
    private int glyphX, glyphY;
    private boolean showShown;
    private int showX, showY, showW;
    /**
     * Long.MIN_VALUE means no animation is running; wash resets the field to it once a pulse ends.
     */
    private long flashStart = Long.MIN_VALUE, glowStart = Long.MIN_VALUE;
    private String highlight;

    private final MatchSpans labelMatches = new MatchSpans();
    private MatchSpans[] descMatches = new MatchSpans[0];

    /**
     * Label snippet cache, keyed by the room it was fitted to and the text epoch; setHighlight
     * clears it.
     */
    private String labelSnippetFor;
    private int labelSnippetRoom = -1;
    private int labelSnippetEpoch = Integer.MIN_VALUE;

    public OptionRow(String labelKey, String descriptionKey, Widget control, Model model) {
        // The control is made non-focusable and the row focusable, so focus always lands on the
        // row and onFocusChanged mirrors it to the control.
        if (control == null) throw new NullPointerException("control");
        this.labelKey = labelKey;
        this.descriptionKey = descriptionKey;
        this.control = control;
        this.model = model != null ? model : ALWAYS;
        control.setFocusable(false);
        setFocusable(true);
    }

    public static int sliderWidth(int contentWidth) {
        return Math.max(SLIDER_MIN_W, Math.min(SLIDER_MAX_W, Math.round(contentWidth * SLIDER_SHARE)));
    }

    /**
     * Height grows by LINE_ADVANCE per description line, so two lines add 20 to the side-by-side
     * base height.
     */
    public static int sideBySideHeight(int lines) {
        return RowLayout.SIDE_BY_SIDE_BASE_H + LINE_ADVANCE * lines;
    }

    public static int stackedHeight(int lines) {
        return RowLayout.STACKED_BASE_H + LINE_ADVANCE * lines;
    }

    /**
     * Screens shorter than 270 get one description line, all others two.
     */
    public static int descriptionLines(int screenHeight) {
        return screenHeight < 270 ? 1 : 2;
    }

    public Widget control() { return control; }
    public Model model() { return model; }

    public void setModel(Model model) {
        this.model = model != null ? model : ALWAYS;
    }

    public void setHelpKey(String helpKey) {
        // Resetting both epochs makes translate re-read the help text and forces a fresh layout,
        // whose tooltip body includes the help.
        this.helpKey = helpKey;
        this.epoch = Integer.MIN_VALUE;
        layoutEpoch = Integer.MIN_VALUE;
    }
    public void setBadge(Badge badge) { this.badge = badge; layoutEpoch = Integer.MIN_VALUE; }
    public Badge badge() { return badge; }

    public void setHighlight(String query) {
        // A null or blank query clears highlighting; an unchanged query returns early and keeps
        // the cached match spans.
        String q = (query == null || query.isBlank()) ? null : query;
        if (q == null ? highlight == null : q.equals(highlight)) return;
        highlight = q;
        labelMatches.forget();
        for (MatchSpans s : descMatches) s.forget();
        labelSnippetFor = null;
        // Layout depends on the query, because a cut description may swap its last line for a
        // snippet around the match.
        layoutEpoch = Integer.MIN_VALUE;
    }

    private String labelShowingMatch(UiContext ctx, String trimmed, int room) {
        // The label is kept as is when it was not trimmed or still shows the match; otherwise a
        // snippet around the match is built once per room and text epoch, falling back to the
        // trimmed label when no snippet fits.
        if (trimmed.equals(label) || showsLine(trimmed, highlight)) return trimmed;
        if (labelSnippetFor == null || labelSnippetRoom != room || labelSnippetEpoch != ctx.textEpoch()) {
            String snippet = snippet(ctx, label, highlight, room);
            labelSnippetFor = snippet != null ? snippet : trimmed;
            labelSnippetRoom = room;
            labelSnippetEpoch = ctx.textEpoch();
        }
        return labelSnippetFor;
    }

    private static boolean shows(String[] shown, String query) {
        for (String line : shown) if (showsLine(line, query)) return true;
        return false;
    }

    private static boolean showsLine(String line, String query) {
        if (line == null) return false;
        // A trailing "..." is excluded from the search, so only real text can count as showing the
        // match; an empty query never matches.
        int end = line.endsWith("...") ? line.length() - "...".length() : line.length();
        int n = query.length();
        for (int i = 0; n > 0 && i + n <= end; i++) {
            if (line.regionMatches(true, i, query, 0, n)) return true;
        }
        return false;
    }

    /**
     * Returns the text from the start of the matched word, grown leftward one word at a time while
     * "..." + text + "..." still fits the width, or null when even the match alone is too wide.
     * For "Lanterns swing" with query "swing", at = 9 and start = 9; the loop then tries start = 0
     * and keeps it if the whole prefix fits.
     */
    static String snippet(UiContext ctx, String text, String query, int width) {
        int at = indexOfIgnoreCase(text, query, 0);
        if (at < 0) return null;
        String dots = "...";
        int end = at + query.length();
        int start = text.lastIndexOf(' ', Math.max(0, at - 1)) + 1;
        // When the text begins with a space and the match is at 0, lastIndexOf finds that space
        // and start would pass the match, so it is clamped back.
        if (start > at) start = at;
        // A word too long to fit gets no surrounding context - show from the match itself.
        if (ctx.textWidth(dots + text.substring(start, end) + dots) > width) {
            start = at;
            if (ctx.textWidth(dots + text.substring(start, end) + dots) > width) return null;
        }
        while (start > 0) {
            // start - 2 skips the space just before the current word, so this finds the space
            // before the previous word; previous >= start stops the loop when no progress is made.
            int previous = text.lastIndexOf(' ', Math.max(0, start - 2)) + 1;
            if (previous >= start
                    || ctx.textWidth(dots + text.substring(previous, end) + dots) > width) break;
            start = previous;
        }
        String rest = text.substring(start).trim();
        // The leading dots are added only when the text was cut at the front.
        return start == 0 ? ctx.trim(rest, width) : ctx.trim(dots + rest, width);
    }

    private static int indexOfIgnoreCase(String text, String query, int from) {
        int n = query.length();
        // Returns -1 for an empty query, so snippet returns null in that case.
        for (int i = Math.max(0, from); n > 0 && i + n <= text.length(); i++) {
            if (text.regionMatches(true, i, query, 0, n)) return i;
        }
        return -1;
    }

    public String highlight() { return highlight; }

    /**
     * Zero, or any negative width clamped to zero, means no override, since controlWidth only uses
     * values above 0.
     */
    public void setControlWidth(int width) { controlWidthOverride = Math.max(0, width); layoutEpoch = Integer.MIN_VALUE; }

    public void setRollDelay(float delayMs) {
        if (control instanceof SliderControl slider) slider.setRollDelay(delayMs);
    }
    public boolean isStacked() { return stacked; }
    public boolean isEditing() { return control instanceof SliderControl s && s.isEditing(); }
    public int descriptionLineCount() { return lines; }
    public boolean descriptionCut() { return descCut; }

    /** Bottom edge of the row's lowest line of text. */
    @Override
    public int textBottom() {
        // With description lines, this is the bottom of the last line; without them, the bottom of
        // the stacked control or of the label line.
        if (lines > 0) return y + descTop() + (lines - 1) * LINE_ADVANCE + 9;
        return stacked ? y + STACKED_CONTROL_TOP + badgeLineHeight() + controlH : y + PAD_TOP + 9;
    }

    public String label(UiContext ctx) { translate(ctx); return label; }

    /**
     * Returns the row height, which depends on the chosen form, the description lines kept and any
     * badge line. maxDescriptionLines is stored so render can repeat the layout after a language
     * change.
     */
    public int layout(UiContext ctx, int x, int y, int width, int maxDescriptionLines) {
        translate(ctx);
        maxLines = Math.max(0, maxDescriptionLines);
        int c = Math.max(0, width);
        int inner = c - PAD_X * 2;
        controlW = controlWidth(ctx, c);
        controlH = controlHeight();

        int textW = ctx.textWidth(label);
        int badgeW = (badge != null && badge.isVisible()) ? badge.preferredWidth(ctx) : 0;
        int labelW = textW + (badgeW > 0 ? BADGE_GAP + badgeW : 0);
        valueW = control instanceof SliderControl slider ? slider.valueWidth(ctx) : 0;
        // The row stacks when RowLayout says label and control do not fit side by side, or when a
        // slider's track, its width minus the value text, would drop below MIN_TRACK_W.
        stacked = RowLayout.stacks(labelW, c, controlW)
            || control instanceof SliderControl && controlW - valueW < RowLayout.MIN_TRACK_W;
        // In stacked form the slider's value text moves to the right end of the label line, if
        // label, gap and value fit the inner width.
        valueOnLabelLine = stacked && valueW > 0 && textW + LABEL_GAP + valueW <= inner;

        badgeRow = BADGE_AFTER_LABEL;
        // A badge leaves the label line when it would collide with the value text; it joins the
        // control line only for a toggle with room to its left, otherwise it takes its own line.
        if (stacked && badgeW > 0
                && textW + BADGE_GAP + badgeW > inner - (valueOnLabelLine ? valueW + LABEL_GAP : 0)) {
            badgeRow = (control instanceof ToggleSwitch && badgeW <= inner - controlW - LABEL_GAP)
                ? BADGE_ON_CONTROL_LINE : BADGE_OWN_LINE;
        }

        int descWidth = Math.max(1, c - PAD_X * 2);
        List<String> wrapped = description.isEmpty() ? List.of() : ctx.wrap(description, descWidth);
        lines = Math.min(maxLines, wrapped.size());
        descCut = wrapped.size() > lines && lines > 0;
        descShown = new String[lines];
        for (int i = 0; i < lines; i++) descShown[i] = wrapped.get(i);
        if (descCut) {
            String rest = String.join(" ", wrapped.subList(lines - 1, wrapped.size()));
            descShown[lines - 1] = ctx.trim(rest, descWidth);
            if (highlight != null && !shows(descShown, highlight)) {
                String snippet = snippet(ctx, description, highlight, descWidth);
                if (snippet != null) descShown[lines - 1] = snippet;
            }
        }
        // Each shown line gets fresh span caches, and the label's cache is dropped because the
        // widths may have changed.
        descMatches = new MatchSpans[lines];
        for (int i = 0; i < lines; i++) descMatches[i] = new MatchSpans();
        labelMatches.forget();

        String def = model.defaultText();
        String defaultLine = def == null ? null : ctx.tr(DEFAULT_KEY, def);
        // The tooltip holds the full description only when it was cut, then the help, then the
        // default line, joined by newlines; it is null when all three are absent.
        tooltipBody = join(join(descCut ? description : null, help), defaultLine);

        // Stacked height also counts extra control height beyond 12, so a 16-pixel segmented
        // control adds 4, plus any badge line.
        int height = stacked
            ? stackedHeight(lines) + (controlH - STANDARD_CONTROL_H) + badgeLineHeight()
            : sideBySideHeight(lines);

        laidOut = true;
        layoutEpoch = ctx.textEpoch();
        setBounds(x, y, c, height);
        return height;
    }

    public void flash(UiContext ctx) { flashStart = ctx.now(); }
    /**
     * The delay puts the start in the future; wash ignores negative elapsed time, so the glow
     * waits until then.
     */
    public void glow(UiContext ctx, float delayMs) { glowStart = ctx.now() + (long) Math.max(0F, delayMs); }

    @Override protected void onBoundsChanged() { placeControl(); }
    @Override protected void onFocusChanged(boolean focused) { control.setFocused(focused); }
    @Override public boolean wantsTextInput() { return control.wantsTextInput(); }

    @Override
    public void tick(float dtMs) {
        float target = isHovered() ? 1F : 0F;
        // Hover eases toward 1 or 0 rather than jumping, which fades the row highlight in and out.
        if (hover != target) hover = Easing.approach(hover, target, dtMs, Theme.Motion.HOVER_TAU_MS);
    }

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        translate(ctx);
        // A re-layout happens only after an explicit layout has run, reusing the stored bounds and
        // line limit.
        if (laidOut && layoutEpoch != ctx.textEpoch()) layout(ctx, x, y, w, maxLines);
        syncState();
        long now = ctx.now();

        if (hover > 0F) Paint.roundRect(c, x, y, w, h, 2, Theme.mulAlpha(Theme.ROW_HOVER, hover));
        float wash = wash(now);
        if (wash > 0F) Paint.roundRect(c, x, y, w, h, 2, Theme.withAlpha(Theme.AMBER, wash));
        if (model.unsaved()) c.fill(x, y + UNSAVED_BAR_INSET, x + UNSAVED_BAR_W, y + h - UNSAVED_BAR_INSET, Theme.AMBER);

        // The reset glyph shows only on hover, while enabled and away from the default;
        // offerTooltip and mouseDown rely on this flag.
        glyphShown = isHovered() && enabled && !model.atDefault();
        int lx = x + PAD_X;
        boolean badgeShown = badge != null && badge.isVisible();
        boolean badgeAfterLabel = badgeShown && badgeRow == BADGE_AFTER_LABEL;
        // Room for the label shrinks by the badge and glyph widths when they share the label line.
        int labelRoom = labelRoom() - (badgeAfterLabel ? BADGE_GAP + badge.preferredWidth(ctx) : 0)
            - (glyphShown ? GLYPH + GLYPH_GAP : 0);
        String shownLabel = ctx.trim(label, Math.max(0, labelRoom));
        if (highlight != null) {
            shownLabel = labelShowingMatch(ctx, shownLabel, Math.max(0, labelRoom));
            // Match spans are filled before the label text so the highlight sits behind it.
            labelMatches.draw(c, ctx, shownLabel, highlight, lx, y + PAD_TOP);
        }
        c.text(shownLabel, lx, y + PAD_TOP, enabled ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED, false);
        // after tracks the x just past the label, and then past the badge, so the reset glyph
        // follows both.
        int after = lx + ctx.textWidth(shownLabel);

        if (badgeShown) {
            int bw = badge.preferredWidth(ctx), bx, by;
            if (badgeAfterLabel) { bx = after + BADGE_GAP; by = y + PAD_TOP; after = bx + bw; }
            else if (badgeRow == BADGE_ON_CONTROL_LINE) { bx = lx; by = y + STACKED_CONTROL_TOP + (controlH - 10) / 2; }
            else { bx = lx; by = y + STACKED_CONTROL_TOP; bw = Math.min(bw, w - PAD_X * 2); }
            // Bounds are only reset when they change; on the control line the badge is centred on
            // the control's height.
            if (badge.x() != bx || badge.y() != by || badge.width() != bw) badge.setBounds(bx, by, bw, 10);
            badge.draw(c, ctx);
        }

        boolean overGlyph = false;
        if (glyphShown) {
            glyphX = after + GLYPH_GAP;
            glyphY = y + PAD_TOP;
            overGlyph = inGlyph(ctx.mouseX(), ctx.mouseY());
            Sprites.draw(c, Sprites.RESET, glyphX, glyphY, overGlyph ? Theme.AMBER_HI : Theme.TEXT_SECONDARY);
        }

        drawDescription(c, ctx);

        // Pointer over the glyph or show link; toggle rows show a pointer anywhere on the row, or
        // not-allowed when disabled.
        if (overGlyph || showShown && inShow(ctx.mouseX(), ctx.mouseY())) ctx.requestCursor(UiCursor.POINTER);
        else if (isHovered() && control instanceof ToggleSwitch) ctx.requestCursor(enabled ? UiCursor.POINTER : UiCursor.NOT_ALLOWED);
        control.draw(c, ctx);
    }

    /**
     * A disabled row with a reason replaces its description with lock, reason and optional link,
     * trimming the reason so the link fits. showShown is cleared on each draw, so hit tests only
     * see a link that was actually painted.
     */
    private void drawDescription(UiCanvas c, UiContext ctx) {
        int dx = x + PAD_X, dy = y + descTop();
        String reason = enabled ? null : model.reason();
        showShown = false;
        if (reason != null) {
            Sprites.draw(c, Sprites.LOCK, dx, dy, Theme.TEXT_MUTED);
            int rx = dx + GLYPH + LOCK_GAP;
            boolean show = model.canShowReason();
            int showWidth = show ? ctx.textWidth(showWord) : 0;
            int room = x + w - PAD_X - rx - (show ? SHOW_GAP + showWidth : 0);
            String shownReason = ctx.trim(reason, Math.max(0, room));
            c.text(shownReason, rx, dy, Theme.TEXT_MUTED, false);
            if (show) {
                showShown = true;
                showX = rx + ctx.textWidth(shownReason) + SHOW_GAP;
                showY = dy;
                showW = showWidth;
                boolean over = inShow(ctx.mouseX(), ctx.mouseY());
                int colour = over ? Theme.AMBER_HI : Theme.AMBER;
                c.text(showWord, showX, showY, colour, false);
                // A one-pixel underline under the link in the same colour.
                c.fill(showX, showY + 9 - 1, showX + showW, showY + 9, colour);
            }
            return;
        }
        int colour = enabled ? Theme.TEXT_SECONDARY : Theme.TEXT_MUTED;
        for (int i = 0; i < descShown.length; i++) {
            if (highlight != null && i < descMatches.length) {
                descMatches[i].draw(c, ctx, descShown[i], highlight, dx, dy + i * LINE_ADVANCE);
            }
            c.text(descShown[i], dx, dy + i * LINE_ADVANCE, colour, false);
        }
    }

    /**
     * Caches the pixel x-ranges of every match for one text and query pair, stored as start/end
     * pairs in spans, which doubles in size when full.
     */
    private static final class MatchSpans {
        private String forText, forQuery;
        private int[] spans = new int[4];
        private int count;

        void forget() { forText = null; forQuery = null; count = 0; }

        void draw(UiCanvas c, UiContext ctx, String text, String query, int x, int y) {
            if (text == null || text.isEmpty()) return;
            // Matches are searched again only when the text or query differs from the cached pair.
            if (!text.equals(forText) || !query.equals(forQuery)) find(ctx, text, query);
            for (int i = 0; i < count; i++) {
                c.fill(x + spans[2 * i] - 1, y - 1, x + spans[2 * i + 1], y + 9, Theme.SEARCH_MATCH);
            }
        }

        private void find(UiContext ctx, String text, String query) {
            forText = text;
            forQuery = query;
            count = 0;
            int n = query.length();
            // As in showsLine, a trailing "..." cannot match.
            int end = text.endsWith("...") ? text.length() - 3 : text.length();
            for (int i = 0; n > 0 && i + n <= end;) {
                if (text.regionMatches(true, i, query, 0, n)) {
                    if (2 * count + 2 > spans.length) spans = Arrays.copyOf(spans, spans.length * 2);
                    spans[2 * count] = ctx.textWidth(text.substring(0, i));
                    spans[2 * count + 1] = ctx.textWidth(text.substring(0, i + n));
                    count++;
                    // Jumping past the match keeps spans from overlapping: "aa" in "aaaa" gives
                    // two spans, not three.
                    i += n;
                } else {
                    i++;
                }
            }
        }
    }

    @Override
    protected void offerTooltip(UiContext ctx) {
        // The glyph tooltip wins over the row tooltip and uses its own owner object; it returns
        // even when there is no default text, so no row tooltip shows over the glyph.
        if (glyphShown && isHovered() && inGlyph(ctx.mouseX(), ctx.mouseY())) {
            String text = resetTooltip(ctx);
            if (text != null) ctx.requestTooltip(resetOwner, text, null, glyphX - 1, glyphY - 1, GLYPH + 2, GLYPH + 2);
            return;
        }
        if (tooltipBody != null) ctx.requestTooltip(this, label, tooltipBody, x, y, w, h, !isHovered());
    }

    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        // Order: focus the row, let the control act, then reset on a slider right-click, consume
        // other non-left buttons, then glyph reset, show link, and finally a toggle press that
        // flips only on release.
        if (!contains(mx, my)) return false;
        syncState();
        if (isFocusable()) ctx.focus().focus(this, false);
        if (control.mouseDown(mx, my, button, ctx)) return true;
        if (button == 1 && control instanceof SliderControl && control.contains(mx, my)) { reset(ctx); return true; }
        if (button != 0) return true;
        if (glyphShown && inGlyph(mx, my)) { reset(ctx); return true; }
        if (showShown && !enabled && inShow(mx, my)) { ctx.playClick(); model.showReason(); return true; }
        // Capturing the pointer routes drag and release to this row, and mouseUp flips the toggle
        // only if the release is still inside the row.
        if (control instanceof ToggleSwitch) { rowHeld = true; ctx.capture(this, button, mx, my); }
        return true;
    }

    @Override
    public boolean mouseDrag(double mx, double my, int button, double dx, double dy, UiContext ctx) {
        return rowHeld;
    }

    @Override
    public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
        if (!rowHeld) return false;
        rowHeld = false;
        if (contains(mx, my) && control instanceof ToggleSwitch toggle) toggle.toggle(ctx);
        return true;
    }

    @Override public void pointerCancelled(UiContext ctx) { rowHeld = false; }

    @Override
    public boolean key(int key, int mods, UiContext ctx) {
        syncState();
        // The control gets keys first; Ctrl-modified Backspace or Delete never resets.
        if (control.key(key, mods, ctx)) return true;
        // Backspace (259) or Delete (261) resets the option to its default.
        if ((key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE) && !UiKeys.ctrl(mods)
                && enabled && !model.atDefault()) {
            reset(ctx);
            return true;
        }
        return false;
    }

    @Override public boolean charTyped(int codepoint, UiContext ctx) { return control.charTyped(codepoint, ctx); }

    @Override
    public String narration(UiContext ctx) {
        translate(ctx);
        syncState();
        StringBuilder s = new StringBuilder(label);
        String value = control.narration(ctx);
        if (value != null && !value.isEmpty()) s.append(", ").append(value);
        String reason = enabled ? null : model.reason();
        String tail = reason != null ? reason : description;
        if (tail != null && !tail.isEmpty()) s.append(", ").append(tail);
        return s.toString();
    }

    private void reset(UiContext ctx) {
        // Repeats the callers' checks so a disabled or unchanged option neither resets nor clicks.
        if (!enabled || model.atDefault()) return;
        model.resetToDefault();
        ctx.playClick();
    }

    private void syncState() {
        enabled = model.enabled();
        // setEnabled is called only on a real change.
        if (control.isEnabled() != enabled) control.setEnabled(enabled);
    }

    private void translate(UiContext ctx) {
        if (epoch != ctx.textEpoch()) {
            label = labelKey == null ? "" : ctx.tr(labelKey);
            description = descriptionKey == null ? "" : ctx.tr(descriptionKey);
            // Help is null when the platform has no such key, which leaves it out of the tooltip.
            help = helpKey != null && ctx.platform().has(helpKey) ? ctx.tr(helpKey) : null;
            showWord = ctx.tr(SHOW_KEY);
            epoch = ctx.textEpoch();
        }
    }

    private String resetTooltip(UiContext ctx) {
        String def = model.defaultText();
        if (def == null) return null;
        if (resetEpoch != ctx.textEpoch() || !def.equals(resetFor)) {
            resetTooltip = ctx.tr(RESET_KEY, def);
            resetFor = def;
            resetEpoch = ctx.textEpoch();
        }
        return resetTooltip;
    }

    /**
     * An explicit override wins; toggles get at least TOGGLE_CONTROL_W, and segmented controls are
     * capped at half the row width.
     */
    private int controlWidth(UiContext ctx, int c) {
        if (controlWidthOverride > 0) return controlWidthOverride;
        if (control instanceof SliderControl) return sliderWidth(c);
        if (control instanceof ToggleSwitch toggle) return Math.max(Theme.Metrics.TOGGLE_CONTROL_W, toggle.preferredWidth(ctx));
        if (control instanceof SegmentedControl segments) return Math.min(segments.preferredWidth(ctx), c / 2);
        return control.width();
    }

    private int controlHeight() {
        if (control instanceof SliderControl) return STANDARD_CONTROL_H;
        if (control instanceof ToggleSwitch) return STANDARD_CONTROL_H;
        if (control instanceof SegmentedControl) return 16;
        // Other controls keep their own height, falling back to 12 when it is zero.
        return control.height() > 0 ? control.height() : STANDARD_CONTROL_H;
    }

    /**
     * Stacked descriptions start 3 pixels below the control, which itself sits under any badge
     * line.
     */
    private int descTop() { return stacked ? STACKED_CONTROL_TOP + badgeLineHeight() + controlH + STACKED_DESC_GAP : DESC_TOP; }
    private int badgeLineHeight() { return (stacked && badgeRow == BADGE_OWN_LINE && badge != null && badge.isVisible()) ? BADGE_LINE_H : 0; }

    /**
     * join("a", "b") gives "a\nb"; a null part is dropped, and two nulls give null.
     */
    private static String join(String first, String second) {
        if (first == null) return second;
        return second == null ? first : first + "\n" + second;
    }

    private int labelRoom() {
        // Side by side, the room runs from the label start to the control's x minus a gap, so it
        // needs the control already placed.
        if (!stacked) return control.x() - LABEL_GAP - (x + PAD_X);
        return w - PAD_X * 2 - (valueOnLabelLine ? valueW + LABEL_GAP : 0);
    }

    /**
     * Does nothing until layout has run. Side by side, the control is right-aligned and centred on
     * the label line: with height 12, (9 - 12) / 2 is -1. Stacked, toggles stay right-aligned
     * while other controls span the inner width.
     */
    private void placeControl() {
        if (!laidOut) return;
        SliderControl slider = control instanceof SliderControl s ? s : null;
        if (!stacked) {
            int cy = y + PAD_TOP + (9 - controlH) / 2;
            control.setBounds(x + w - PAD_X - controlW, cy, controlW, controlH);
            if (slider != null) slider.clearValueArea();
            return;
        }
        int cy = y + STACKED_CONTROL_TOP + badgeLineHeight();
        if (control instanceof ToggleSwitch) control.setBounds(x + w - PAD_X - controlW, cy, controlW, controlH);
        else control.setBounds(x + PAD_X, cy, w - PAD_X * 2, controlH);
        if (slider != null) {
            if (valueOnLabelLine) {
                int area = 12;
                // A 12-pixel value area centred against the label line: y + PAD_TOP - 2.
                slider.setValueArea(x + w - PAD_X - valueW, y + PAD_TOP - (area - 8) / 2, valueW, area);
            } else {
                slider.clearValueArea();
            }
        }
    }

    private boolean inGlyph(double mx, double my) {
        // The hit box adds one pixel around the 8-pixel glyph, making it 10 by 10.
        return mx >= glyphX - 1 && mx < glyphX + GLYPH + 1 && my >= glyphY - 1 && my < glyphY + GLYPH + 1;
    }

    private boolean inShow(double mx, double my) {
        return mx >= showX - 1 && mx < showX + showW + 1 && my >= showY - 1 && my < showY + 9 + 1;
    }

    private float wash(long now) {
        float a = 0F;
        if (flashStart != Long.MIN_VALUE) {
            long t = now - flashStart;
            // Two 300 ms pulses.
            if (t >= 0 && t < 600L) { float p = (t % 300L) / 300.0F; a = FLASH_ALPHA * (float) Math.sin(Math.PI * p); }
            else if (t >= 0) flashStart = Long.MIN_VALUE;
        }
        if (glowStart != Long.MIN_VALUE) {
            long t = now - glowStart;
            // Glow fades linearly from 0.25 to 0 over 500 ms; when flash and glow overlap, the
            // larger alpha is used.
            if (t >= 0 && t < 500L) a = Math.max(a, GLOW_ALPHA * (1F - t / 500.0F));
            else if (t >= 0) glowStart = Long.MIN_VALUE;
        }
        return a;
    }
}
