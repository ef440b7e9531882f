package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.anim.Tween;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiKeys;
import dev.ixdevan.swinginglanterns.client.ui.core.UiSound;
import dev.ixdevan.swinginglanterns.client.ui.schema.ValueFormat;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;
import org.lwjgl.glfw.GLFW;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A horizontal slider over a {@link Model}: track, thumb, default tick, value readout and a hover
 * bubble.
 *
 * <p>The readout takes the right-hand {@link #valueWidth} of the control unless an external value
 * area is set with {@link #setValueArea}; the track then spans the whole control.
 *
 * <p>Dragging scrubs the value, with a magnet at the default tick that Shift bypasses. Arrows step
 * by the grid step (Shift ×10), Home/End jump to the bounds, and Enter or a double-click on the
 * readout opens a {@link NumberField}. A disabled slider shakes instead of reacting.
 */
public class SliderControl extends Widget {

    /** Layout constants, in pixels. */
    public static final int TRACK_H = 4;
    public static final int THUMB_W = 6;
    public static final int THUMB_H = 12;
    /** Thumb size while hovered or dragged. */
    public static final int THUMB_HOVER_W = 8;
    public static final int THUMB_HOVER_H = THUMB_H + 2;
    /** The default tick overshoots the track 1 px each side. */
    public static final int TICK_H = TRACK_H + 2;
    /** Padding added to the widest readout label. */
    public static final int VALUE_PAD = 4;
    /** Default-tick magnet radius, px. */
    public static final float DEFAULT_SNAP_PX = 2.0f;
    /** Double-click window on the readout, ms. */
    public static final long DOUBLE_CLICK_MS = 400L;
    /** Disabled-slider alpha. */
    private static final float DISABLED_ALPHA = 0.45f;

    private static final int BUBBLE_H = 12;
    private static final int BUBBLE_PAD = 4;
    private static final int BUBBLE_POINTER_ROWS = 3;
    private static final int BUBBLE_RISE_PX = 3; // the fade-in lift distance

    /** Keyboard stepping with an empty step: 1 % of the range per press. */
    private static final float CONTINUOUS_KEY_STEP = 0.01f;

    /** Value storage behind the slider. */
    public interface Model {
        /** Current value in stored units. */
        float get();

        /** Write a value in stored units. */
        void set(float value);

        /** Range bounds in stored units. */
        float min();

        float max();

        /** Grid step; 0 or less for a continuous slider. */
        float step();

        /** The default value, marked by a tick on the track. */
        float defaultValue();

        /** Display format rule. */
        ValueFormat format();

        /**
         * Clamp {@code proposed} into {@code [min, max]} and round it onto the grid; see
         * {@link SliderControl#snapToGrid}.
         */
        default float snap(float proposed) {
            return snapToGrid(proposed, min(), max(), step());
        }

        /**
         * Whether the value is at the default: within half a step, or for a continuous slider
         * within a tiny fraction of the range.
         */
        default boolean atDefault() {
            float step = step();
            // Example: step 0.5 gives a tolerance of 0.25; a continuous range of 0..100 gives
            // 1e-4. The inner max keeps the tolerance positive when the range is zero or negative.
            double tolerance = step > 0.0f ? step * 0.5 : 1.0e-6 * Math.max(1.0e-6, max() - min());
            return Math.abs((double) get() - defaultValue()) <= tolerance;
        }

        /** Called when a drag starts. */
        default void beginGesture() {
        }

        /**
         * Called when a drag ends — {@code committed} is true for a released drag, false when it
         * was cancelled and the pre-drag value has been written back.
         */
        default void endGesture(boolean committed) {
        }
    }

    /**
     * Clamps {@code value} into [min, max] and snaps it to the grid anchored at min, computed in
     * exact decimal arithmetic and rounded half up, then clamps again so a max that isn't a grid
     * multiple is still reachable. A non-positive step only clamps; NaN gives min.
     */
    public static float snapToGrid(float value, float min, float max, float step) {
        if (Float.isNaN(value)) return min; // NaN would pass through Math.max/min unclamped
        float clamped = Math.max(min, Math.min(max, value));
        // Written as a negated comparison so that a NaN step also counts as continuous and only
        // clamps.
        if (!(step > 0.0f)) return clamped;
        // Goes through Float.toString so the grid works on the float's shortest decimal form, not
        // its binary expansion. Example: min 0, step 0.1, value 0.35 gives 0.35 / 0.1 = 3.5 steps,
        // rounded half up to 4, so the result is 0.4.
        BigDecimal gridMin = new BigDecimal(Float.toString(min));
        BigDecimal gridStep = new BigDecimal(Float.toString(step));
        BigDecimal steps = new BigDecimal(Float.toString(clamped))
                .subtract(gridMin)
                .divide(gridStep, 0, RoundingMode.HALF_UP);
        // Rounding can land one step past max. Example: min 0, max 1, step 0.4, value 1 gives 2.5
        // steps, rounded to 3, which is 1.2; the clamp below brings it back to 1.
        float snapped = Float.parseFloat(gridMin.add(gridStep.multiply(steps)).toString());
        return Math.max(min, Math.min(max, snapped)); // a grid point past max clamps back
    }

    private final Model model;

    public SliderControl(Model model) {
        // Fails fast here rather than at the first render or input.
        if (model == null) throw new NullPointerException("model");
        this.model = model;
        setFocusable(true);
    }

    public Model model() {
        return model;
    }

    // --- state ------------------------------------------------------------

    /** Readout roll animation. */
    private final Tween roll = new Tween(0.0f);

    /** Field target reused across openings. */
    private final FieldTarget fieldTarget = new FieldTarget();
    private NumberField field;

    /** The ctx the field was opened with — focus loss brings none of its own. */
    private UiContext editCtx;

    /** Text epoch the separator and reserved width were measured under. */
    private int epoch = Integer.MIN_VALUE;

    /** {@link ValueFormat#decimalSeparator} of the current platform. */
    private String separator = ".";

    /** Width reserved for the readout: the widest of the min, max and default labels plus padding. */
    private int reservedWidth;

    // --- text caches ----------------------------------------------------------------------------

    private int textIdentity;
    private int textEpoch = Integer.MIN_VALUE;
    private String text = "";
    private int rollTextBits;
    private int rollTextEpoch = Integer.MIN_VALUE;
    private String rollText = "";

    /** An external readout area is set; the track spans the whole control. */
    private boolean detached;
    private int valueX;
    private int valueY;
    private int valueW;
    private int valueH;

    // --- sync bookkeeping ------------------------------------------------------------------------

    private boolean synced;
    private int lastIdentity;
    private float rollDelayMs;

    // --- drag --------------------------------------------------------------------------

    private boolean dragging;
    /** The pre-drag value — a cancelled gesture restores it. */
    private float preDrag;
    /** Offset from the thumb centre to the press point when the press landed on the thumb,
     *  otherwise 0. */
    private double grab;
    /** Last side of the default (-1 below, 0 at, 1 above) — the snap signal edge. */
    private int lastSide;
    /** Decile of the last drag value, for the tick sound. */
    private int lastDecile;

    /** Time of the last readout click, for double-click detection. */
    private long lastValueClickMs = Long.MIN_VALUE;

    // --- tweens -------------------------------------------------------------------

    private float grow;
    private float bubble;
    /** The hover/focus bubble request as of {@link #render}. */
    private boolean bubbleWanted;
    /** ≥ 0 while the default tick flashes after crossing the default, ms into 200. */
    private float flashMs = -1f;
    /** ≥ 0 while a disabled click shakes the track/readout, ms into 150. */
    private float shakeMs = -1f;

    @Override
    public boolean contains(double mx, double my) {
        // A detached value area lies outside the track row's bounds — claim it too so hover,
        // press and cursor land on the readout.
        return super.contains(mx, my) || (isVisible() && detached && inDetachedValue(mx, my));
    }

    @Override
    public boolean wantsTextInput() {
        return isEditing();
    }

    @Override
    protected void onFocusChanged(boolean focused) {
        // Blur commits the edit, using the ctx the field was opened with.
        if (!focused && isEditing() && editCtx != null) field.commitOrCancel(editCtx);
    }

    // --- skin hooks: readout maths & text -------------------------------------------------------------

    /**
     * Formats a value for the readout. {@code current} is true for the settled model value,
     * false for bounds and mid-roll values.
     */
    protected String formatValue(UiContext ctx, float value, boolean current) {
        return model.format().format(value, separator, ctx.platform());
    }

    /** The width the readout reserves: the widest of the min, max and default labels plus
     *  padding. */
    protected int measureValueWidth(UiContext ctx) {
        int widest = Math.max(ctx.textWidth(formatValue(ctx, model.min(), false)),
                ctx.textWidth(formatValue(ctx, model.max(), false)));
        widest = Math.max(widest, ctx.textWidth(formatValue(ctx, model.defaultValue(), false)));
        return widest + VALUE_PAD;
    }

    /** The number field's initial text: the current value in display units. */
    protected String numberText(UiContext ctx) {
        ValueFormat format = model.format();
        return ValueFormat.number(format.toShown(model.get()), format.decimals(), separator);
    }

    /** A committed field value: convert display units to stored units, snap and write. */
    protected void commitNumber(double typed, UiContext ctx) {
        write(model.snap((float) model.format().toStored(typed)));
        ctx.playClick();
    }

    /**
     * The value's identity for the readout cache and external-change sync — bit-exact, so any
     * change of the stored float counts.
     */
    protected int valueIdentity() {
        return Float.floatToIntBits(model.get());
    }

    /** Whether writing {@code value} would change the model. */
    protected boolean needsWrite(float value) {
        return Float.compare(value, model.get()) != 0;
    }

    /** The decimal separator the readout currently renders with. */
    protected final String separator() {
        return separator;
    }

    // --- tick ------------------------------------------------------------------------------------

    @Override
    public void tick(float dtMs) {
        boolean growWanted = (isHovered() || dragging) && isEnabled();
        float growTarget = growWanted ? 1.0f : 0.0f;
        // Only eased while off target, so a settled value is left exactly at 0 or 1.
        if (grow != growTarget) grow = Easing.approach(grow, growTarget, dtMs, Theme.Motion.HOVER_TAU_MS);

        // The bubble fades linearly: in over 120 ms, out over 150 ms.
        float bubbleTarget = bubbleWanted ? 1.0f : 0.0f;
        if (bubble != bubbleTarget) {
            float duration = bubbleWanted ? Theme.Motion.BUBBLE_IN_MS : Theme.Motion.BUBBLE_OUT_MS;
            // Linear, not eased. Example: a 16 ms frame moves a fade-in by 16/120, about 0.13, so
            // it completes in about eight frames.
            float step = dtMs / duration;
            bubble = bubble < bubbleTarget
                    ? Math.min(bubbleTarget, bubble + step)
                    : Math.max(bubbleTarget, bubble - step);
        }
        if (flashMs >= 0.0f) {
            flashMs += dtMs;
            if (flashMs >= Theme.Motion.SNAP_FLASH_MS) flashMs = -1.0f;
        }
        if (shakeMs >= 0.0f) {
            shakeMs += dtMs;
            if (shakeMs >= Theme.Motion.DISABLED_SHAKE_MS) shakeMs = -1.0f;
        }
    }

    // --- render ----------------------------------------------------------------------------------

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        measure(ctx);
        sync(ctx);
        boolean enabled = isEnabled();
        boolean editing = isEditing();
        // The matching popAlpha is keyed on the same enabled flag, so the pushes and pops stay
        // paired within one render.
        if (!enabled) c.pushAlpha(DISABLED_ALPHA);

        // The shake offset shifts the track, tick, thumb and readout together, and the bubble
        // follows the thumb.
        int dx = ToggleSwitch.shakePx(shakeMs);
        long now = ctx.now();
        float shownValue = roll.value(now);

        // Track: gradient up to the thumb, plain after it; thumb position = shown value.
        int x0 = trackX0() + dx;
        int tw = trackWidth();
        int ty = y + (h - TRACK_H) / 2;
        // Multiplying by tw - 1 puts fraction 1 on the track's last pixel. Example: tw 100 puts cx
        // between x0 and x0 + 99.
        int cx = x0 + Math.round(fractionOf(shownValue) * (tw - 1));
        // At the minimum cx equals x0, so the filled gradient is skipped rather than drawn with
        // zero width.
        if (cx > x0) Paint.roundGradientV(c, x0, ty, cx - x0, TRACK_H, 1, Theme.AMBER_HI, Theme.AMBER);
        Paint.roundRect(c, cx, ty, (x0 + tw) - cx, TRACK_H, 1, Theme.SURFACE_3);

        float def = model.defaultValue();
        // A default outside [min, max] gets no tick, and the drag magnet ignores it too.
        if (def >= model.min() && def <= model.max()) {
            int tickX = x0 + Math.round(fractionOf(def) * (tw - 1));
            // Fades from the fill colour back to the plain tick colour over the 200 ms flash that
            // tick() counts.
            int tickColour = flashMs >= 0.0f
                    ? Theme.lerpArgb(Theme.AMBER_HI, Theme.TEXT_MUTED, flashMs / 200.0f)
                    : Theme.TEXT_MUTED;
            c.fill(tickX, ty - 1, tickX + 1, ty - 1 + TICK_H, tickColour);
        }

        // The thumb switches size at the halfway point of the grow tween rather than scaling
        // smoothly.
        boolean big = grow > 0.5f;
        int thumbW = big ? THUMB_HOVER_W : THUMB_W;
        int thumbH = big ? THUMB_HOVER_H : THUMB_H;
        int thumbX = cx - thumbW / 2;
        int thumbY = y + (h - thumbH) / 2;
        Paint.roundPanel(c, thumbX, thumbY, thumbW, thumbH, 1, Theme.THUMB, Theme.AMBER_LO);
        if (showsFocusRing(ctx)) Paint.focusRing(c, thumbX, thumbY, thumbW, thumbH, 1);

        // Readout, right-aligned in the value area; the number field replaces it while editing.
        int areaX = valueAreaX();
        int areaY = valueAreaY();
        int areaW = valueAreaW();
        int areaH = valueAreaH();
        String shown = shownText(ctx, shownValue);
        if (editing) {
            // A field wider than the value area grows leftwards from the area's right edge.
            int fw = Math.max(areaW, field.preferredWidth(ctx));
            field.setBounds(areaX + areaW - fw, areaY, fw, areaH);
            field.draw(c, ctx);
        } else {
            // The readout colour tells whether the value sits at its default.
            int colour = model.atDefault() ? Theme.TEXT_PRIMARY : Theme.AMBER_HI;
            c.text(shown, areaX + areaW - ctx.textWidth(shown) + dx, areaY + (areaH - 8) / 2, colour, false);
        }

        // Bubble shows while hovered, dragged or focused.
        bubbleWanted = enabled && !editing && (isHovered() || dragging || showsFocusRing(ctx));
        // Keeps drawing during the fade-out until bubble reaches 0, but is hidden at once when
        // disabled or editing.
        if (bubble > 0.0f && enabled && !editing) drawBubble(c, ctx, shown, cx);

        if (!enabled) c.popAlpha();

        if (dragging) {
            ctx.requestCursor(UiCursor.RESIZE_EW);
        } else if (isHovered() || (detached && ctx.mouseOver(valueX, valueY, valueW, valueH))) {
            ctx.requestCursor(!enabled ? UiCursor.NOT_ALLOWED
                    : inValueArea(ctx.mouseX(), ctx.mouseY()) ? UiCursor.TEXT : UiCursor.RESIZE_EW);
        }
    }

    /** Tooltip-shaped bubble above the thumb, fading in with a subtle settle. */
    private void drawBubble(UiCanvas c, UiContext ctx, String shown, int cx) {
        c.pushAlpha(bubble);
        int bw = ctx.textWidth(shown) + BUBBLE_PAD * 2;
        // At bubble 0 the bubble sits 3 px low, and it rises to its resting place as it reaches
        // full alpha.
        int rise = Math.round((1.0f - bubble) * BUBBLE_RISE_PX);
        // Anchored to the resting thumb height, so the bubble does not move when the thumb grows.
        int thumbTop = y + (h - THUMB_H) / 2;
        int tipY = thumbTop - 2 + rise;
        int pointerTop = tipY - 2;
        int by = pointerTop - BUBBLE_H;
        int bx = cx - bw / 2;
        Paint.roundPanel(c, bx, by, bw, BUBBLE_H, 2, Theme.INSET, Theme.GOLD);
        Paint.triangleDown(c, cx, pointerTop, BUBBLE_POINTER_ROWS, Theme.GOLD);
        c.text(shown, bx + BUBBLE_PAD, by + 2, Theme.TEXT_PRIMARY, false);
        c.popAlpha();
    }

    // --- input -----------------------------------------------------------------------------------

    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        if (!isVisible()) return false;
        measure(ctx);

        // Clicks inside the open field go to it; anywhere else commits it first.
        if (isEditing()) {
            if (field.contains(mx, my)) return field.mouseDown(mx, my, button, ctx);
            field.commitOrCancel(ctx);
        }

        boolean inValue = inValueArea(mx, my);
        boolean inTrack = inTrackArea(mx, my);
        // Runs after the field commit above, so a click outside the slider, or with another
        // button, still commits the open field.
        if (!(inValue || inTrack) || button != 0) return false;
        // Focus is taken before the enabled check, so a disabled slider still gains focus when
        // clicked.
        if (isFocusable()) ctx.focus().focus(this, false);
        if (!isEnabled()) {
            shake(ctx); // disabled: no drag, no field
            return true;
        }

        // The areas overlap only when the value area is detached; in that case the track wins and
        // the press starts a drag.
        if (inValue && !inTrack) {
            // Double-click on the readout opens the number field.
            long now = ctx.platform().millis();
            // The sentinel check must come first, since now - Long.MIN_VALUE overflows. It is
            // reset on open so a third click does not reopen the field.
            if (lastValueClickMs != Long.MIN_VALUE && now - lastValueClickMs <= DOUBLE_CLICK_MS) {
                lastValueClickMs = Long.MIN_VALUE;
                openNumberField(ctx);
            } else {
                lastValueClickMs = now;
            }
            return true;
        }

        // Must run before preDrag is read and dragging is set. Otherwise an external change seen
        // later would be taken for this drag's own write.
        sync(ctx); // a pending external change must not ease while the thumb is in hand
        dragging = true;
        preDrag = model.get();
        model.beginGesture();
        int thumbX = trackX0() + Math.round(fractionOf(model.get()) * (trackWidth() - 1));
        // A press within 4 px of the thumb keeps its offset, so the value does not jump. A press
        // elsewhere centres the thumb on the pointer. This uses the model value, not the rolling
        // readout.
        grab = Math.abs(mx - thumbX) <= 4.0 ? mx - thumbX : 0.0; // press on the thumb = zero jump
        lastSide = sideOf(preDrag);
        lastDecile = decileOf(preDrag);
        ctx.capture(this, button, mx, my);
        // press = true, so no snap or decile sound plays on the initial press. It does still
        // write.
        dragTo(mx, ctx, true);
        return true;
    }

    @Override
    public boolean mouseDrag(double mx, double my, int button, double dx, double dy, UiContext ctx) {
        if (!dragging) return false;
        dragTo(mx, ctx, false);
        return true;
    }

    @Override
    public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
        // Only the left button ends the drag; other buttons released during the drag are ignored.
        if (!dragging || button != 0) return false;
        dragging = false;
        ctx.play(UiSound.SLIDER_RELEASE);
        model.endGesture(true);
        return true;
    }

    @Override
    public void pointerCancelled(UiContext ctx) {
        if (!dragging) return;
        dragging = false;
        // A cancelled drag restores the pre-drag value.
        if (needsWrite(preDrag)) write(preDrag);
        model.endGesture(false);
    }

    @Override
    public boolean key(int key, int mods, UiContext ctx) {
        measure(ctx);
        if (isEditing()) return field.key(key, mods, ctx);
        // Escape (256) cancels a drag this slider owns.
        if (key == GLFW.GLFW_KEY_ESCAPE && dragging && ctx.pointer().isOwner(this)) {
            ctx.pointer().cancel(ctx);
            return true;
        }
        // Ctrl and Alt combinations are left unhandled so they reach other handlers.
        if (UiKeys.ctrl(mods) || UiKeys.alt(mods)) return false;
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { // Enter, keypad Enter
                openNumberField(ctx);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT -> { // Right, Left
                if (!isEnabled()) {
                    shake(ctx);
                    return true;
                }
                int steps = (key == GLFW.GLFW_KEY_RIGHT ? 1 : -1) * (UiKeys.shift(mods) ? 10 : 1);
                stepBy(steps, ctx);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> { // Home
                if (!isEnabled()) {
                    shake(ctx);
                    return true;
                }
                // Passing the bound through snap keeps Home and End on the grid anchored at min.
                keyWrite(model.snap(model.min()), ctx);
                return true;
            }
            case GLFW.GLFW_KEY_END -> { // End
                if (!isEnabled()) {
                    shake(ctx);
                    return true;
                }
                keyWrite(model.snap(model.max()), ctx);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean charTyped(int codepoint, UiContext ctx) {
        return isEditing() && field.charTyped(codepoint, ctx);
    }

    @Override
    public String narration(UiContext ctx) {
        return valueText(ctx);
    }

    // --- drag & steps ----------------------------------------------------------------------------

    /** Write a keyboard-stepped value and play the step tick; equal values are skipped. */
    private void keyWrite(float value, UiContext ctx) {
        if (needsWrite(value)) {
            write(value);
            ctx.playSliderTick(fractionOf(value));
        }
    }

    /**
     * Step by {@code steps} grid steps (1 % of the range for a continuous slider). An off-grid
     * value first moves to the next grid line in the step direction.
     */
    private void stepBy(int steps, UiContext ctx) {
        float step = model.step();
        float range = model.max() - model.min();
        // Example: a continuous range of 0..200 steps by 2 per press, or 20 with Shift.
        if (!(step > 0.0f)) step = CONTINUOUS_KEY_STEP * range;
        float v = model.get();
        float base = model.snap(v);
        int dir = steps > 0 ? 1 : -1;
        int count = Math.abs(steps);
        float target;
        // The on-grid tolerance scales with the range but never drops below 1e-6 absolute, so
        // float noise from earlier writes doesn't count as off-grid.
        if (Math.abs(base - v) <= 1.0e-6f * Math.max(1.0f, Math.abs(range))) {
            // On the grid: move by whole steps.
            target = model.snap(v + steps * step);
        } else {
            // Example with step 1: from 2.3, base is 2. Right goes up to 3 and left goes down to
            // 2. From 2.7, base is 3. Right goes to 3 and left goes to 2. The remaining count - 1
            // steps are added from that first grid line.
            float first = dir > 0 ? (base > v ? base : model.snap(base + step))
                    : (base < v ? base : model.snap(base - step));
            target = model.snap(first + dir * (count - 1) * step);
        }
        keyWrite(target, ctx);
    }

    /** Map a drag position to a snapped value, with a magnet to the default tick within
     *  {@value #DEFAULT_SNAP_PX} px (Shift bypasses it). Sounds play only after the initial
     *  press. */
    private void dragTo(double mx, UiContext ctx, boolean press) {
        int x0 = trackX0();
        // At least 1, so a track that is 1 px wide never divides by zero.
        int span = Math.max(1, trackWidth() - 1);
        double thumbPx = mx - grab;
        float f = Easing.clamp01((float) ((thumbPx - x0) / span));
        float v = model.snap(model.min() + f * (model.max() - model.min()));

        float def = model.defaultValue();
        boolean shift = UiKeys.shift(ctx.platform().heldModifiers());
        if (!shift && def >= model.min() && def <= model.max()) {
            int tickX = x0 + Math.round(fractionOf(def) * span);
            // The magnet compares pixels, not values, so its pull is 2 px at any range. Setting v
            // to exactly def makes sideOf return 0, which the snap signal relies on.
            if (Math.abs(thumbPx - tickX) <= DEFAULT_SNAP_PX) v = def;
        }

        int side = sideOf(v);
        boolean snapped = false;
        // Fires when the drag lands exactly on the default, or jumps straight from one side to the
        // other. Leaving the default (last side 0, now ±1) is silent. The press itself never
        // fires.
        if (!press && side != lastSide && (side == 0 || lastSide != 0)) {
            // Landing on or crossing the default flashes the tick and plays the snap sound.
            flashMs = 0.0f;
            ctx.play(UiSound.SLIDER_SNAP);
            snapped = true;
        }
        lastSide = side;
        if (needsWrite(v)) write(v);

        // 10 % ticks, skipped when the snap sound just fired.
        int decile = decileOf(v);
        if (!press && !snapped && decile != lastDecile) {
            ctx.playSliderTick(fractionOf(v));
        }
        lastDecile = decile;
    }

    /**
     * Write and record the value's identity, so the sync poll doesn't take its own write for an
     * external change.
     */
    protected final void write(float value) {
        model.set(value);
        lastIdentity = valueIdentity();
        roll.snap(model.get()); // clamping models may not accept exactly what was asked
    }

    private int sideOf(float value) {
        float def = model.defaultValue();
        // An exact comparison: only a value equal to the default is side 0, which the drag magnet
        // produces.
        return value == def ? 0 : (value < def ? -1 : 1);
    }

    private int decileOf(float value) {
        // Without the min, a fraction of exactly 1 would give 10. It gives 10 anyway, so the top
        // bound is a bucket of its own.
        return Math.min(10, (int) Math.floor(fractionOf(value) * 10));
    }

    // --- geometry ---------------------------------------------------------------------------------

    /** Re-measures the separator and reserved width when the text epoch changes. */
    private void measure(UiContext ctx) {
        // The separator and reserved width are recomputed only when the text epoch changes, so
        // locale or font changes take effect on the next call.
        if (epoch != ctx.textEpoch()) {
            epoch = ctx.textEpoch();
            separator = ValueFormat.decimalSeparator(ctx.platform());
            reservedWidth = measureValueWidth(ctx);
        }
    }

    /** Detects external value changes and rolls the readout to them; snaps while dragging. */
    private void sync(UiContext ctx) {
        int identity = valueIdentity();
        // The first sync snaps to the current value, so a newly shown slider does not roll in from
        // 0.
        if (!synced) {
            synced = true;
            lastIdentity = identity;
            roll.snap(model.get());
            return;
        }
        if (identity != lastIdentity) {
            lastIdentity = identity;
            float to = model.get();
            // While dragging, external changes snap, so the readout never lags the thumb in hand.
            if (dragging) {
                roll.snap(to);
            } else {
                float from = roll.value(ctx.now()); // retarget from wherever the roll sits
                // Reduced motion gives a zero-length roll, although the configured delay still
                // applies.
                roll.startDelayed(from, to, ctx.now(), rollDelayMs,
                        ctx.reducedMotion() ? 0.0f : Theme.Motion.VALUE_ROLL_MS, Easing.OUT_CUBIC);
            }
        }
    }

    private void shake(UiContext ctx) {
        shakeMs = 0.0f;
        ctx.play(UiSound.DISABLED);
    }

    /** The width the readout reserves at the right of the control. */
    public int valueWidth(UiContext ctx) {
        measure(ctx);
        return reservedWidth;
    }

    /** Draw the readout in an external area; the track then spans the whole control. */
    public void setValueArea(int x, int y, int w, int h) {
        detached = true;
        valueX = x;
        valueY = y;
        valueW = w;
        valueH = h;
    }

    /** Return the readout to the control's own right-hand area. */
    public void clearValueArea() {
        detached = false;
    }

    /** Whether an external value area is set. */
    public boolean hasDetachedValue() {
        return detached;
    }

    private boolean inValueArea(double mx, double my) {
        if (detached) return inDetachedValue(mx, my);
        int ax = valueAreaX();
        return mx >= ax && mx < x + w && my >= y && my < y + h;
    }

    private boolean inDetachedValue(double mx, double my) {
        return mx >= valueX && mx < valueX + valueW && my >= valueY && my < valueY + valueH;
    }

    /** Delay before a readout roll starts, ms. */
    public void setRollDelay(float delayMs) {
        // Negative delays are treated as 0.
        rollDelayMs = Math.max(0.0f, delayMs);
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isEditing() {
        return field != null && field.isOpen();
    }

    public NumberField numberField() {
        return isEditing() ? field : null;
    }

    /** Open the number field with the current value; a disabled slider shakes instead. */
    public void openNumberField(UiContext ctx) {
        if (!isEnabled()) {
            shake(ctx);
            return;
        }
        if (field == null) field = new NumberField();
        editCtx = ctx; // the blur hook has no ctx to commit with later
        field.open(fieldTarget, ctx);
    }

    /** Commit the open field, if any. */
    public void commitEditing(UiContext ctx) {
        if (isEditing()) field.commitOrCancel(ctx);
    }

    /** Cancel the open field, if any. */
    public void cancelEditing(UiContext ctx) {
        if (isEditing()) field.cancel(ctx);
    }

    /** The readout text at this moment, mid-roll included. */
    public String valueText(UiContext ctx) {
        measure(ctx);
        return shownText(ctx, roll.value(ctx.now()));
    }

    /** The thumb's position as a fraction of the track at this moment. */
    public float thumbFraction(UiContext ctx) {
        // Reads the model directly once the roll has finished, so the fraction matches the settled
        // value exactly.
        return fractionOf(roll.running(ctx.now()) ? roll.value(ctx.now()) : model.get());
    }

    /** The disabled-click shake's horizontal offset, for a companion readout. */
    public int shakeOffset() {
        return ToggleSwitch.shakePx(shakeMs);
    }

    public boolean snapFlashing() {
        return flashMs >= 0.0f;
    }

    private float fractionOf(float value) {
        float range = model.max() - model.min();
        // A zero, negative or NaN range maps every value to the track start.
        if (!(range > 0.0f)) return 0.0f;
        return Easing.clamp01((value - model.min()) / range);
    }

    /** The readout text: the model value when settled, the grid-rounded roll value while
     *  rolling. Both are cached. */
    private String shownText(UiContext ctx, float shownValue) {
        if (roll.running(ctx.now())) {
            // The cache is keyed on the grid-rounded value's bits, so formatting runs only when
            // the displayed step changes, not on every frame of the roll.
            float g = rollGrid(shownValue);
            int bits = Float.floatToIntBits(g);
            if (rollTextEpoch != epoch || bits != rollTextBits) {
                rollTextEpoch = epoch;
                rollTextBits = bits;
                rollText = formatValue(ctx, g, false);
            }
            return rollText;
        }
        int identity = valueIdentity();
        if (textEpoch != epoch || identity != textIdentity) {
            textEpoch = epoch;
            textIdentity = identity;
            text = formatValue(ctx, model.get(), true);
        }
        return text;
    }

    /** Rounds a mid-roll value onto the step grid; continuous sliders pass through. */
    private float rollGrid(float value) {
        float step = model.step();
        float min = model.min();
        if (!(step > 0.0f)) return value;
        // Uses plain float arithmetic, unlike snapToGrid. It is only for the mid-roll text, never
        // written to the model.
        return Math.max(min, Math.min(model.max(), min + Math.round((value - min) / step) * step));
    }

    private int trackX0() {
        return x;
    }

    private int trackWidth() {
        // At least 1 px, even when the readout's reserved width fills the whole control.
        int right = detached ? x + w : x + w - reservedWidth;
        return Math.max(1, right - x);
    }

    private int valueAreaX() {
        return detached ? valueX : x + w - reservedWidth;
    }

    private int valueAreaY() {
        return detached ? valueY : y;
    }

    private int valueAreaW() {
        return detached ? valueW : reservedWidth;
    }

    private int valueAreaH() {
        return detached ? valueH : h;
    }

    /** The track's hit band: 4 px past each end, clipped at the readout unless it is detached. */
    private boolean inTrackArea(double mx, double my) {
        // The hit band reaches 4 px past each track end, so the bounds are easy to grab.
        int x0 = trackX0() - 4;
        int x1 = trackX0() + trackWidth() + 4;
        // In the attached layout the band stops where the readout begins, so a press there goes to
        // the readout.
        if (!detached) x1 = Math.min(x1, valueAreaX());
        return mx >= x0 && mx < x1 && my >= y && my < y + h;
    }

    /** Connects the number field to this slider's text and commit hooks. */
    private final class FieldTarget implements NumberField.Target {
        @Override
        public String initialText(UiContext ctx) {
            return numberText(ctx);
        }

        @Override
        public void commit(double typed, UiContext ctx) {
            commitNumber(typed, ctx);
        }
    }
}
