package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.anim.Tween;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiKeys;
import dev.ixdevan.swinginglanterns.client.ui.core.UiSound;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;
import org.lwjgl.glfw.GLFW;

/**
 * Segmented control with equal-width text segments and a sliding highlight.
 *
 * <p>The control owns geometry, hit-testing, paint, focus, cursor policy and the highlight position;
 * {@link #model()} owns option selection.</p>
 *
 * <p>{@link #highlightPosition(UiContext)} reads the shared clock, {@link #choose(int, UiContext)} retargets the
 * highlight, and {@link #tick(float)} only advances hover and shake state.</p>
 */
public class SegmentedControl extends Widget {

    /** Duration of the highlight slide. */
    public static final float SLIDE_MS = 140f;

    /** Horizontal padding on each side of a label in {@link #preferredWidth}. */
    public static final int SEGMENT_PAD_X = 6;

    private static final float DISABLED_ALPHA = 0.45f;

    /** The backing selection model; labels come from {@link Model#labelKey(int)}. */
    private final Model model;

    private String[] labels = new String[0];
    /**
     * MIN_VALUE forces translation on first use.
     */
    private int epoch = Integer.MIN_VALUE;

    /** The selection the highlight last slid to, or {@code -1} before the first render. */
    private int shownSelection = -1;
    private final Tween slide;

    private float hover;
    private int hoveredSegment = -1;

    private float shakeMs = -1f;

    public SegmentedControl(Model model) {
        this.slide = new Tween(0f);
        if (model == null) {
            throw new NullPointerException("model");
        }
        this.model = model;
        setFocusable(true);
    }

    // ---- model API --------------------------------------------------------------------------------------

    public Model model() {
        return model;
    }

    /** Natural width: {@code N * (maxLabelWidth + 2 * pad) + 2px border}. */
    public int preferredWidth(UiContext ctx) {
        translate(ctx);
        int widest = 0;
        for (String label : labels) {
            widest = Math.max(widest, ctx.textWidth(label));
        }
        // Example: three labels with the widest at 30 px give 3 * (30 + 12) + 2 = 128.
        return labels.length * (widest + 2 * SEGMENT_PAD_X) + 2;
    }

    /** The highlight's current position in segment units. */
    public float highlightPosition(UiContext ctx) {
        return slide.value(ctx.now());
    }

    /** The segment index under {@code (mx, my)} inside the current geometry, or {@code -1}. */
    public int segmentAt(double mx, double my) {
        int n = model.count();
        if (n <= 0 || !contains(mx, my)) {
            return -1;
        }
        int inner = Math.max(1, w - 2);
        // Cells span the inner width between the 1 px borders. With w = 92 and n = 3, a click 45
        // px past the left border gives floor(45 * 3 / 90) = 1. The result is clamped so border
        // pixels map to the end cells.
        int index = (int) Math.floor((mx - (x + 1)) * n / inner);
        return Math.max(0, Math.min(n - 1, index));
    }

    /**
     * Select {@code index}: fires {@link Model#select}, clicks and retargets the highlight. Disabled shakes instead.
     */
    public void choose(int index, UiContext ctx) {
        if (!isEnabled()) {
            shake(ctx);
            return;
        }
        int n = model.count();
        // An out-of-range or already-selected index does nothing and plays no click. A disabled
        // control shakes whatever the index.
        if (index < 0 || index >= n || index == model.selected()) {
            return;
        }
        model.select(index);
        ctx.playClick();
        slideTo(index, ctx);
    }

    // ---- Widget ------------------------------------------------------------------------------------------

    @Override
    public void tick(float dtMs) {
        // Visual state only; the highlight position is read from the clock on render.
        float target = isHovered() && isEnabled() ? 1f : 0f;
        if (hover != target) {
            hover = Easing.approach(hover, target, dtMs, Theme.Motion.HOVER_TAU_MS);
        }
        // shakeMs is -1 when idle, and a shake runs for 150 ms from 0.
        if (shakeMs >= 0f) {
            shakeMs += dtMs;
            if (shakeMs >= Theme.Motion.DISABLED_SHAKE_MS) {
                shakeMs = -1f;
            }
        }
    }

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        translate(ctx);
        int n = model.count();
        int selected = model.selected();
        // The first render snaps without animating. A selection changed through the model
        // elsewhere is picked up here and slides; slideTo records it, so each change retargets
        // only once.
        if (shownSelection < 0) {
            shownSelection = selected;
            slide.snap(selected);
        } else if (selected != shownSelection) {
            slideTo(selected, ctx);
        }
        boolean enabled = isEnabled();
        // Every path must reach popAlpha, so there is no return between push and pop.
        if (!enabled) {
            c.pushAlpha(DISABLED_ALPHA);
        }
        int bx = x + ToggleSwitch.shakePx(shakeMs);
        Paint.roundPanel(c, bx, y, w, h, 2, Theme.SURFACE_3, Theme.BORDER_SUBTLE);
        hoveredSegment = isHovered() && enabled ? segmentAt(ctx.mouseX(), ctx.mouseY()) : -1;

        float position = slide.value(ctx.now());
        // The hover tint is skipped for the cell the highlight covers.
        if (hoveredSegment >= 0 && Math.abs(hoveredSegment - position) >= 0.5f && hover > 0f) {
            Paint.roundRect(c, segmentLeft(bx, hoveredSegment, n), y + 1,
                    segmentLeft(bx, hoveredSegment + 1, n) - segmentLeft(bx, hoveredSegment, n), h - 2, 1,
                    Theme.mulAlpha(Theme.SURFACE_2, hover));
        }
        // The single painted highlight — interpolated between cells while the Tween runs.
        if (n > 0 && selected >= 0) {
            int hx0 = segmentLeftAt(bx, position, n);
            int hx1 = segmentLeftAt(bx, position + 1f, n);
            Paint.roundRect(c, hx0, y + 1, hx1 - hx0, h - 2, 1, Theme.AMBER);
        }

        int ty = y + (h - 8) / 2;
        for (int i = 0; i < n && i < labels.length; i++) {
            int sx0 = segmentLeft(bx, i, n);
            int sx1 = segmentLeft(bx, i + 1, n);
            String shown = ctx.trim(labels[i], Math.max(0, sx1 - sx0 - 4));
            // Label colour follows the moving highlight and flips halfway through a slide.
            boolean underHighlight = Math.abs(i - position) < 0.5f;
            int colour = underHighlight ? Theme.TEXT_ON_ACCENT : i == hoveredSegment ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY;
            c.text(shown, sx0 + (sx1 - sx0 - ctx.textWidth(shown)) / 2, ty, colour, false);
        }
        if (showsFocusRing(ctx)) {
            Paint.focusRing(c, bx, y, w, h, 2);
        }

        if (!enabled) {
            c.popAlpha();
        }
        if (isHovered()) {
            ctx.requestCursor(enabled ? UiCursor.POINTER : UiCursor.NOT_ALLOWED);
        }
    }

    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        // Only the left button is handled; others pass through.
        if (button != 0 || !contains(mx, my)) {
            return false;
        }
        if (isFocusable()) {
            ctx.focus().focus(this, false);
        }
        // A disabled control still takes focus, then shakes.
        if (!isEnabled()) {
            shake(ctx);
            return true;
        }
        choose(segmentAt(mx, my), ctx);
        return true;
    }

    @Override
    public boolean key(int key, int mods, UiContext ctx) {
        // Ctrl and Alt combinations are left for the screen.
        if (UiKeys.ctrl(mods) || UiKeys.alt(mods)) {
            return false;
        }
        int n = model.count();
        int target;
        switch (key) {
            case GLFW.GLFW_KEY_LEFT -> target = model.selected() - 1; // Left
            case GLFW.GLFW_KEY_RIGHT -> target = model.selected() + 1; // Right
            case GLFW.GLFW_KEY_HOME -> target = 0; // Home
            case GLFW.GLFW_KEY_END -> target = n - 1; // End
            default -> {
                return false;
            }
        }
        // Unrecognised keys already returned false above, so only navigation keys shake a disabled
        // control.
        if (!isEnabled()) {
            shake(ctx);
            return true;
        }
        // Clamping turns Left at the first segment or Right at the last into the current index,
        // which choose ignores. With no segments the target becomes 0 and is rejected as out of
        // range.
        choose(Math.max(0, Math.min(n - 1, target)), ctx);
        return true; // focused controls consume arrows — nothing scrolls behind them
    }

    @Override
    public String narration(UiContext ctx) {
        translate(ctx);
        int selected = model.selected();
        // Returns null when nothing is selected or when the labels and the count disagree.
        return selected >= 0 && selected < labels.length ? labels[selected] : null;
    }

    // ---- internals --------------------------------------------------------------------------------------

    private void slideTo(int index, UiContext ctx) {
        boolean fromNothing = shownSelection < 0;
        shownSelection = index;
        // With no earlier selection there is no cell to slide from, so the highlight appears in place.
        if (fromNothing) {
            slide.snap(index);
            return;
        }
        // Reduced motion makes the slide a zero-length tween.
        slide.retarget(index, ctx.now(), ctx.reducedMotion() ? 0f : SLIDE_MS, Easing.OUT_CUBIC);
    }

    /** Re-resolve labels when the segment count or the language epoch changes; a no-op otherwise. */
    private void translate(UiContext ctx) {
        int n = model.count();
        // Labels are rebuilt when the language epoch moves or the segment count changes. The array
        // is reallocated only for a new count.
        if (epoch != ctx.textEpoch() || labels.length != n) {
            if (labels.length != n) {
                labels = new String[n];
            }
            for (int i = 0; i < n; i++) {
                labels[i] = ctx.tr(model.labelKey(i));
            }
            epoch = ctx.textEpoch();
        }
    }

    /** The left pixel edge of cell {@code i} for equal-width cells. */
    private int segmentLeft(int bx, int i, int n) {
        // The long keeps i * (w - 2) from overflowing, and integer division spreads the leftover
        // pixels. w = 92 and n = 3 give offsets 1, 31, 61 and 91, so i = n lands on the right
        // border.
        return bx + 1 + (int) ((long) i * (w - 2) / Math.max(1, n));
    }

    /** Interpolated edge for the highlight — the same cell math with a continuous position. */
    private int segmentLeftAt(int bx, float position, int n) {
        return bx + 1 + Math.round(position * (w - 2) / Math.max(1, n));
    }

    private void shake(UiContext ctx) {
        shakeMs = 0f;
        ctx.play(UiSound.DISABLED);
    }

    /**
     * The widget's view of the selection source. {@link #labelKey} is resolved through {@code UiContext#tr} on every
     * language change.
     */
    public interface Model {

        int count();

        /** The chosen segment index, or a negative value when nothing is chosen. */
        int selected();

        void select(int index);

        /** The translation key for segment {@code index}. */
        String labelKey(int index);
    }
}
