package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Sprites;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;

import java.util.Locale;

/**
 * A small badge, filled or outlined, with an uppercase label.
 */
public class Badge extends Widget {

    /**
     * Each variant maps to one fill or outline and one text colour in render.
     */
    public enum Variant {
        INSTALLED,
        OFF,
        IDLE,
        MUTED,
        UPDATE_NEEDED,
        NEW,
        FREE,
        RESTART,
        DEMO,
        SERVER_YES,
        SERVER_NO
    }

    private Variant variant;
    /** the translation key of the label, null for a fixed label. */
    private String key;
    private String text = "";
    /** the context text epoch {@link #text} was taken for, reset to force a new lookup. */
    private int epoch = Integer.MIN_VALUE;
    /** {@link #text} uppercased, as drawn. */
    private String upper = "";

    public Badge(Variant variant, String key) {
        this.variant = variant;
        this.key = key;
    }

    /** a badge over a fixed, untranslated word. */
    public static Badge literal(Variant variant, String text) {
        // The key is null, so shownText never replaces the fixed word with a translation.
        Badge badge = new Badge(variant, null);
        badge.setText(text);
        return badge;
    }

    public Variant variant() {
        return variant;
    }

    public void setVariant(Variant variant) {
        this.variant = variant;
    }

    /** the card re-fits the badge in place as the state changes. */
    public void setKey(String key) {
        this.key = key;
        // Resetting the epoch makes the next shownText look up the new key.
        this.epoch = Integer.MIN_VALUE;
    }

    /**
     * Shows a fixed label and drops the translation key.
     */
    public void setText(String text) {
        // Dropping the key stops a later epoch change from overwriting the fixed label.
        this.key = null;
        this.text = text == null ? "" : text;
        this.upper = this.text.toUpperCase(Locale.ROOT);
    }

    /** the label as drawn, uppercase, looked up again when the context's text epoch changes. */
    public String shownText(UiContext ctx) {
        if (key != null && epoch != ctx.textEpoch()) {
            text = ctx.tr(key);
            // Locale.ROOT keeps the uppercasing the same whatever the JVM's default locale is.
            upper = text.toUpperCase(Locale.ROOT);
            epoch = ctx.textEpoch();
        }
        return upper;
    }

    /**
     * Its own width, the label's width plus 10 pixels for the ends.
     */
    public int preferredWidth(UiContext ctx) {
        // Example: a 30-pixel label gives a 40-pixel badge.
        return ctx.textWidth(shownText(ctx)) + 10;
    }

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        String word = shownText(ctx);
        int fg;
        switch (variant) {
            case INSTALLED -> {
                filled(c, Theme.BADGE_INSTALLED_BG);
                fg = Theme.GREEN_HI;
            }
            case OFF, IDLE, MUTED -> {
                filled(c, Theme.SURFACE_3);
                fg = Theme.TEXT_MUTED;
            }
            case UPDATE_NEEDED -> {
                filled(c, Theme.BADGE_DANGER_BG);
                fg = Theme.DANGER;
            }
            case NEW, FREE -> {
                filled(c, Theme.BADGE_AMBER_BG);
                fg = Theme.AMBER_HI;
            }
            case RESTART -> {
                // Outlined variants are drawn at a fixed height of 10, the height the card gives
                // the badge.
                Paint.roundBorder(c, x, y, w, 10, 2, Theme.AMBER);
                fg = Theme.AMBER_HI;
            }
            case DEMO -> {
                // translucent fill first, then the dashed outline around it
                Paint.roundRect(c, x + 1, y + 1, w - 2, 8, 1, Theme.DEMO_BACKDROP);
                Paint.dashedOutline(c, x, y, w, 10, 1, Theme.AMBER);
                fg = Theme.AMBER_HI;
            }
            case SERVER_YES -> {
                Paint.roundBorder(c, x, y, w, 10, 2, Theme.GREEN);
                fg = Theme.GREEN_HI;
            }
            case SERVER_NO -> {
                Paint.roundBorder(c, x, y, w, 10, 2, Theme.DANGER);
                fg = Theme.DANGER;
            }
            // A variant added without a case fails here. This branch also makes fg certainly
            // assigned.
            default -> throw new AssertionError(variant);
        }

        int textW = ctx.textWidth(word);
        // The label is trimmed when the box is narrower than preferredWidth, as when the card caps
        // a moved badge.
        if (textW > w - 10) {
            word = ctx.trim(word, Math.max(0, w - 10));
            textW = ctx.textWidth(word);
        }
        c.text(word, x + (w - textW) / 2, y + 1, fg, false);
    }

    /** the filled pill between its caps, tinted. */
    private void filled(UiCanvas c, int argb) {
        Paint.pill(c, x, y, w, Sprites.BADGE_CAP_L, Sprites.BADGE_CAP_R, argb);
    }
}
