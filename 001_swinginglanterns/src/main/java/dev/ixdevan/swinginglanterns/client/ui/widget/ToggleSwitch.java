package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.anim.Spring;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiKeys;
import dev.ixdevan.swinginglanterns.client.ui.core.UiSound;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Sprites;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;
import org.lwjgl.glfw.GLFW;

/**
 * A two-state switch: a knob on a {@link Spring} slides along a pill track,
 * the colours ease between the off and on ends, and switching on sends a halo
 * outward from the track and a few sparkles from the knob.
 * <p>
 * The state word is drawn to the left of the track. A disabled switch is
 * drawn at reduced opacity and shakes with {@link UiSound#DISABLED} instead of
 * toggling.
 */
public class ToggleSwitch extends Widget {

    /** The overall capsule size. */
    public static final int SWITCH_W = 22;
    public static final int SWITCH_H = 12;

    /** Opacity of a disabled switch. */
    private static final float DISABLED_ALPHA = 0.40f;
    /** The knob glyph size, and its inset on the capsule. */
    private static final int KNOB_INSET = 2;
    private static final int KNOB = 8;
    /** The width a held knob stretches to, toward the other end. */
    private static final int KNOB_PRESSED_W = 10;
    private static final int KNOB_TRAVEL = 10; // 22 − 2·2 − 8

    private static final float HOVER_BRIGHTEN = 0.15f;
    /** Halo: grows up to 6 px outward, fading to zero over 220 ms. */
    private static final int RING_GROW_PX = 6;
    private static final float RING_MS = 220f;
    private static final float RING_ALPHA = 0.60f;

    private static final int[] SPARK_DX = {-1, 1, -1, 1};
    private static final int[] SPARK_DY = {-1, -1, 1, 1};
    private static final int[] SPARK_DISTANCE = {5, 6, 4, 5};
    private static final int SPARK_START = 3;
    private static final float SPARK_MS = 250f;

    /** The on/off state behind a switch. */
    public interface Model {
        boolean get();
        void set(boolean on);
    }

    /** The translation keys of the state words. */
    public static final String OFF_KEY = "options.off";
    public static final String ON_KEY = "options.on";

    /** The gap between the state word and the switch. */
    public static final int WORD_GAP = 4;

    private final Model model;
    /**
     * A new switch starts unsynced. The first render snaps the knob and colours to the model
     * without animating.
     */
    private final Spring knob = new Spring(Theme.Motion.TOGGLE_OMEGA, Theme.Motion.TOGGLE_ZETA).epsilon(0.002f);
    /** The model value the knob is tracking, and whether tracking began. */
    private boolean shown;
    private boolean synced;
    /** Colour easing progress: 0 = the off colours, 1 = the on colours. */
    private float colour;
    /** Eased hover state. */
    private float hover;
    private boolean held;
    /** Halo age in ms, −1 when idle. */
    private float ringMs = -1f;
    /** Sparkle age in ms, −1 when idle. */
    private float sparkMs = -1f;
    /** Swallowed-activation shake age in ms, −1 when idle. */
    private float shakeMs = -1f;
    private String onWord = "";
    private String offWord = "";
    /**
     * The sentinel makes the first translate() load the words, unless textEpoch() itself returns
     * MIN_VALUE.
     */
    private int epoch = Integer.MIN_VALUE;

    public ToggleSwitch(Model model) {
        if (model == null) throw new NullPointerException("model");
        this.model = model;
        setFocusable(true);
    }

    public Model model() {
        return model;
    }

    /** The model's value — the programmatic truth, not the easing position. */
    public boolean isOn() {
        return model.get();
    }

    /**
     * The preferred outer width: pill, gap and the wider of the two state
     * words, so a flipping word never changes the width.
     */
    public int preferredWidth(UiContext ctx) {
        translate(ctx);
        return SWITCH_W + WORD_GAP + Math.max(ctx.textWidth(onWord), ctx.textWidth(offWord));
    }

    /**
     * Toggles the model: writes it through, plays the on/off sound, springs
     * the knob, and — on switching on — starts the halo and, unless motion is
     * reduced, the sparkles. A disabled switch shakes instead.
     */
    public void toggle(UiContext ctx) {
        if (!isEnabled()) {
            shake(ctx);
            return;
        }
        boolean next = !model.get();
        model.set(next);
        ctx.play(next ? UiSound.TOGGLE_ON : UiSound.TOGGLE_OFF);
        // Setting shown here keeps the next sync() from treating this change as external and
        // retargeting again.
        shown = next;
        synced = true;
        knob.setTarget(next ? 1f : 0f);
        if (next) {
            ringMs = 0f;
            // The halo always plays. The sparkles are skipped under reduced motion.
            sparkMs = ctx.reducedMotion() ? -1f : 0f;
        }
    }

    /** Sets the model outright: animates and sounds like a click. A disabled
     *  switch shakes and keeps its value. */
    public void setOn(boolean on, UiContext ctx) {
        if (!isEnabled()) {
            shake(ctx);
            return;
        }
        // Setting the current value does nothing: no sound and no animation.
        if (model.get() != on) {
            toggle(ctx);
        }
    }

    /** The eased knob travel, {@code 0..1}. */
    public float knobPosition() {
        return knob.value();
    }

    /** The current shake displacement in px — zero at rest. */
    public int shakeOffset() {
        return shakePx(shakeMs);
    }

    @Override
    public void tick(float dtMs) {
        float hoverTarget = isHovered() && isEnabled() ? 1f : 0f;
        if (hover != hoverTarget) {
            hover = Easing.approach(hover, hoverTarget, dtMs, Theme.Motion.HOVER_TAU_MS);
        }
        knob.step(dtMs);
        // The colours follow the shown state, so a reversal recolours as the
        // knob reverses.
        float colourTarget = shown ? 1f : 0f;
        if (colour != colourTarget) {
            // A full swing takes 120 ms. At dt = 16 ms, each tick moves 0.133.
            float step = dtMs / Theme.Motion.TOGGLE_COLOUR_MS;
            colour = colour < colourTarget ? Math.min(colourTarget, colour + step)
                    : Math.max(colourTarget, colour - step);
        }
        // Each effect clears itself to -1 once its duration is reached. Render therefore sees an
        // age below the duration, so p stays under 1.
        if (ringMs >= 0f && (ringMs += dtMs) >= RING_MS) ringMs = -1f;
        if (sparkMs >= 0f && (sparkMs += dtMs) >= SPARK_MS) sparkMs = -1f;
        if (shakeMs >= 0f && (shakeMs += dtMs) >= Theme.Motion.DISABLED_SHAKE_MS) shakeMs = -1f;
    }

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        translate(ctx);
        sync(ctx);
        boolean enabled = isEnabled();
        if (!enabled) c.pushAlpha(DISABLED_ALPHA);
        // The shake displaces the switch and its state word together.
        int dx = shakePx(shakeMs);
        // The capsule is right-aligned in the widget, and the word is drawn to its left.
        int sx = x + w - SWITCH_W + dx;
        int sy = y + (h - SWITCH_H) / 2;

        // The state word, left of the track, from the shown state.
        boolean on = shown;
        String word = on ? onWord : offWord;
        int wordW = ctx.textWidth(word);
        c.text(word, sx - WORD_GAP - wordW, y + (h - 8) / 2, Theme.TEXT_SECONDARY, false);

        // ─── Halo: the capsule outline growing outward, fading ────────────
        if (ringMs >= 0f) {
            // At p = 0.5 the halo has grown round(0.875 × 6) = 5 px, at alpha 0.6 × 0.5 = 0.3.
            float p = ringMs / RING_MS;
            int grow = Math.round(Easing.OUT_CUBIC.apply(p) * RING_GROW_PX);
            int ring = Theme.withAlpha(Theme.GREEN, RING_ALPHA * (1f - p));
            Paint.roundBorder(c, sx - grow, sy - grow,
                    SWITCH_W + 2 * grow, SWITCH_H + 2 * grow, 3, ring);
        }

        // ─── The track: an edge pill with the inner track pill over it ────
        int track = Theme.lerpArgb(Theme.SURFACE_3, Theme.GREEN_LO, colour);
        int edge = Theme.lerpArgb(Theme.lerpArgb(Theme.BORDER_STRONG, Theme.GREEN, colour), Theme.AMBER_HI, hover);
        int knobColour = Theme.lerpArgb(Theme.TEXT_SECONDARY, Theme.GREEN_HI, colour);
        // Hover brightens the knob.
        if (hover > 0f) knobColour = Theme.brighten(knobColour, HOVER_BRIGHTEN * hover);

        Paint.pill(c, sx, sy, SWITCH_W, Sprites.PILL_CAP_L, Sprites.PILL_CAP_R, edge);
        Paint.pill(c, sx + 1, sy + 1, SWITCH_W - 2,
                Sprites.BADGE_CAP_L, Sprites.BADGE_CAP_R, track);

        // ─── The knob, allowed one pixel of spring overshoot at each end ──
        float travel = Math.max(-1f, Math.min(KNOB_TRAVEL + 1f, knob.value() * KNOB_TRAVEL));
        int kx = sx + KNOB_INSET + Math.round(travel);
        int ky = sy + KNOB_INSET;
        if (held && enabled) {
            // Stretch toward the other end with two overlapping blits.
            int left = on ? kx - (KNOB_PRESSED_W - KNOB) : kx;
            Sprites.draw(c, Sprites.KNOB, left, ky, knobColour);
            Sprites.draw(c, Sprites.KNOB, left + KNOB_PRESSED_W - KNOB, ky, knobColour);
        } else {
            Sprites.draw(c, Sprites.KNOB, kx, ky, knobColour);
        }

        // ─── Sparkles: four 1 px dots moving diagonally out from the knob ──
        if (sparkMs >= 0f) {
            float p = sparkMs / SPARK_MS;
            float out = Easing.OUT_CUBIC.apply(p);
            int spark = Theme.withAlpha(Theme.AMBER, 1f - p);
            int cx = kx + KNOB / 2;
            int cy = ky + KNOB / 2;
            for (int i = 0; i < SPARK_DX.length; i++) {
                int d = SPARK_START + Math.round(out * SPARK_DISTANCE[i]);
                // The knob centre lies between two pixels, so dots moving negative shift back one
                // to stay symmetric. At d = 3 the dots land at cx + 3 and cx − 4.
                int px = cx + SPARK_DX[i] * d - (SPARK_DX[i] < 0 ? 1 : 0);
                int py = cy + SPARK_DY[i] * d - (SPARK_DY[i] < 0 ? 1 : 0);
                c.fill(px, py, px + 1, py + 1, spark);
            }
        }
        // The focus ring hugs the capsule, not the whole widget.
        if (showsFocusRing(ctx)) Paint.focusRing(c, sx, sy, SWITCH_W, SWITCH_H, 3);
        if (!enabled) c.popAlpha();
        if (isHovered()) ctx.requestCursor(enabled ? UiCursor.POINTER : UiCursor.NOT_ALLOWED);
    }

    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        // Only the primary button acts, and only inside the bounds.
        if (button != 0 || !contains(mx, my)) return false;
        if (!isEnabled()) {
            shake(ctx);
            return true; // swallowed
        }
        held = true;
        ctx.capture(this, button, mx, my);
        if (isFocusable()) ctx.focus().focus(this, false);
        return true;
    }

    @Override
    public boolean mouseDrag(double mx, double my, int button, double dx, double dy, UiContext ctx) {
        return held; // swallowed while held
    }

    @Override
    public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
        if (held && button == 0) {
            held = false;
            if (contains(mx, my)) toggle(ctx); // release over toggles; off it cancels
            return true;
        }
        return false;
    }

    @Override
    public void pointerCancelled(UiContext ctx) {
        held = false;
    }

    @Override
    public boolean key(int key, int mods, UiContext ctx) {
        // Ctrl and Alt chords are left for other handlers.
        if (UiKeys.ctrl(mods) || UiKeys.alt(mods)) return false;
        if (UiKeys.activate(key)) {
            toggle(ctx);
            return true;
        }
        // Left sets off, right sets on.
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT) {
            // setOn shakes when disabled and does nothing if the switch is already in that state.
            setOn(key == GLFW.GLFW_KEY_RIGHT, ctx);
            return true;
        }
        return false;
    }

    /** The state word. */
    @Override
    public String narration(UiContext ctx) {
        translate(ctx);
        return model.get() ? onWord : offWord;
    }

    private void translate(UiContext ctx) {
        if (epoch != ctx.textEpoch()) {
            onWord = ctx.tr(ON_KEY);
            offWord = ctx.tr(OFF_KEY);
            epoch = ctx.textEpoch();
        }
    }

    /** Tracks model changes made elsewhere; the first sync lands at rest. */
    private void sync(UiContext ctx) {
        boolean s = model.get();
        if (!synced) {
            synced = true;
            shown = s;
            knob.snap(s ? 1f : 0f);
            colour = s ? 1f : 0f;
        } else if (s != shown) {
            shown = s;
            knob.setTarget(s ? 1f : 0f);
            // Under reduced motion, an external change jumps straight to the end state.
            if (ctx.reducedMotion()) {
                knob.snap(s ? 1f : 0f);
                colour = s ? 1f : 0f;
            }
        }
    }

    private void shake(UiContext ctx) {
        shakeMs = 0f;
        ctx.play(UiSound.DISABLED);
    }

    /**
     * The disabled-shake displacement for a given age: two full sine cycles
     * of 2 px under a linearly decaying envelope over 150 ms.
     */
    static int shakePx(float shakeMs) {
        if (shakeMs < 0f) return 0;
        float p = Math.min(1f, shakeMs / Theme.Motion.DISABLED_SHAKE_MS);
        // At p = 0.125: sin(π/2) × 2 × 0.875 = 1.75 → 2 px. At p = 0.375: −1 × 2 × 0.625 = −1.25 →
        // −1 px.
        return Math.round((float) Math.sin(p * 4.0 * Math.PI) * 2f * (1f - p));
    }
}
