package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;

/**
 * A toast layer: one pill, bottom-centred in the widget's bounds, with a
 * message and at most one clickable action.
 * <p>
 * Timing: a 150 ms ease-out-cubic fade-and-rise in, a hold (3 s with an
 * action, else 1.8 s — paused while the pill is hovered), and a 200 ms fade
 * out. Showing again mid-fade continues from the current alpha. Arrival is
 * announced through {@link UiContext#narrate(String)}.
 * <p>
 * The action, the {@link Runnable} given to {@link #show(String, String, Runnable)},
 * runs on release over its text.
 */
public class Toasts extends Widget {

    /** The pill's height. */
    public static final int HEIGHT = 16;

    /** Gap between the pill and the bottom edge. */
    public static final int BOTTOM_MARGIN = 8;

    private static final int PAD_X = 8;
    private static final int ACTION_GAP = 8;
    private static final int TEXT_INSET_Y = 4;
    /** Inset from the side edges. */
    private static final int SIDE_MARGIN = 8;

    private enum Phase {HIDDEN, IN, HOLD, OUT}

    private Phase phase = Phase.HIDDEN;
    private String message = "";
    private String actionLabel;
    private Runnable action;
    /** Alpha, 0 = hidden, 1 = fully shown. */
    private float visibility;
    private float holdLeftMs;
    private boolean narrationPending;

    // Geometry from the latest frame, for hit testing between frames.
    private int pillX;
    private int pillY;
    private int pillW;
    private int actionX0;
    private int actionX1;
    private boolean pillHovered;
    private boolean actionHovered;
    private boolean actionPressed;

    /** Shows a plain toast. */
    public void show(String message) {
        show(message, null, null);
    }

    /**
     * Shows a toast, replacing whatever is showing; when {@code actionLabel}
     * is non-empty and {@code action} is given, the action is offered and the
     * hold grows to 3 s.
     */
    public void show(String message, String actionLabel, Runnable action) {
        this.message = message == null ? "" : message;
        boolean hasAction = actionLabel != null && !actionLabel.isEmpty() && action != null;
        this.actionLabel = hasAction ? actionLabel : null;
        this.action = hasAction ? action : null;
        // Every show restarts the hold, even for a toast that is already holding.
        holdLeftMs = hasAction ? Theme.Motion.TOAST_HOLD_ACTION_MS : Theme.Motion.TOAST_HOLD_MS;
        // Re-arriving mid-fade rises from the current alpha.
        phase = visibility >= 1f ? Phase.HOLD : Phase.IN;
        actionPressed = false;
        // Narration waits for the next render, so several shows before a frame narrate only the
        // latest message.
        narrationPending = true;
    }

    /** Starts the fade-out. A hidden toast ignores it. */
    public void dismiss() {
        if (phase != Phase.HIDDEN) phase = Phase.OUT;
    }

    /** Drops the toast at once. */
    public void clear() {
        phase = Phase.HIDDEN;
        visibility = 0;
        action = null;
        actionLabel = null;
        actionPressed = false;
    }

    public boolean isShowing() {
        return phase != Phase.HIDDEN;
    }

    public boolean isHolding() {
        return phase == Phase.HOLD;
    }

    public boolean isFadingOut() {
        return phase == Phase.OUT;
    }

    public String message() {
        return message;
    }

    public String actionLabel() {
        return actionLabel;
    }

    /** The current alpha. */
    public float visibility() {
        return visibility;
    }

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        // Stepping runs before the hit areas are recomputed, so the hold test sees the hover state
        // from the previous frame.
        step(ctx.stepMs(), ctx.dt());
        if (phase == Phase.HIDDEN) {
            pillHovered = false;
            actionHovered = false;
            return;
        }
        if (narrationPending) {
            narrationPending = false;
            ctx.narrate(message);
        }

        // ─── Metrics: the pill is sized to its text ───────────────────────
        int maxW = Math.max(0, w - 2 * SIDE_MARGIN);
        int actionW = actionLabel != null ? ctx.textWidth(actionLabel) : 0;
        int actionPart = actionW > 0 ? ACTION_GAP + actionW : 0;
        String shown = ctx.trim(message, Math.max(0, maxW - 2 * PAD_X - actionPart));
        int messageW = ctx.textWidth(shown);
        pillW = 2 * PAD_X + messageW + actionPart;
        pillX = x + (w - pillW) / 2;
        // The pill rises up to 6 px into place while fading in; the fade out
        // keeps it in place.
        float eased = phase == Phase.OUT ? 1f : Easing.OUT_CUBIC.apply(visibility);
        // The fade out is linear in alpha. The fade in uses the eased curve for both alpha and
        // rise.
        float alpha = phase == Phase.OUT ? visibility : eased;
        // At visibility 0.5: eased = 0.875, so rise = round(0.75) = 1 px below the resting
        // position.
        int rise = Math.round((1f - eased) * Theme.Motion.TOAST_RISE_PX);
        pillY = y + h - BOTTOM_MARGIN - HEIGHT + rise;

        // ─── Hit areas ─────────────────────────────────────────────────────
        pillHovered = ctx.mouseOver(pillX, pillY, pillW, HEIGHT);
        actionX0 = pillX + PAD_X + messageW + ACTION_GAP;
        actionX1 = actionX0 + actionW;
        actionHovered = actionW > 0 && ctx.mouseOver(actionX0, pillY, actionW, HEIGHT);

        c.pushAlpha(alpha);
        // A soft drop shadow under the pill, then the pill over it.
        Paint.dropShadow(c, pillX, pillY, pillW, HEIGHT, 3, Theme.SHADOW);
        Paint.roundPanel(c, pillX, pillY, pillW, HEIGHT, 3,
                Theme.PANEL, Theme.BORDER_STRONG);
        int ty = pillY + TEXT_INSET_Y;
        c.text(shown, pillX + PAD_X, ty, Theme.TEXT_PRIMARY, false);
        if (actionW > 0) {
            // The action text brightens under the cursor and gains an
            // underline in the same colour.
            int colour = actionHovered ? Theme.AMBER_HI : Theme.AMBER;
            c.text(actionLabel, actionX0, ty, colour, false);
            if (actionHovered) {
                int lineY = ty + 9;
                Paint.hairlineH(c, actionX0, actionX1, lineY, colour);
            }
        }
        c.popAlpha();
        if (actionHovered) ctx.requestCursor(UiCursor.POINTER);
    }

    private void step(float motionMs, float realMs) {
        switch (phase) {
            case IN -> {
                visibility = Math.min(1f, visibility + motionMs / Theme.Motion.TOAST_IN_MS);
                if (visibility >= 1f) phase = Phase.HOLD;
            }
            case HOLD -> {
                // Hovering the pill holds it: a toast being read must not leave.
                if (!pillHovered) holdLeftMs -= realMs;
                if (holdLeftMs <= 0) phase = Phase.OUT;
            }
            case OUT -> {
                visibility = Math.max(0f, visibility - motionMs / Theme.Motion.TOAST_OUT_MS);
                // Only the action is dropped here. The message and actionLabel stay readable
                // through the accessors.
                if (visibility <= 0f) {
                    phase = Phase.HIDDEN;
                    action = null;
                    actionPressed = false;
                }
            }
            default -> { }
        }
    }

    /**
     * Uses the geometry stored at the last render.
     */
    private boolean onPill(double mx, double my) {
        return phase != Phase.HIDDEN && mx >= pillX && my >= pillY
                && mx < pillX + pillW && my < pillY + HEIGHT;
    }

    private boolean onAction(double mx, double my) {
        return action != null && mx >= actionX0 && mx < actionX1
                && my >= pillY && my < pillY + HEIGHT;
    }

    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        // Any press on the pill is consumed, even with no action.
        if (!onPill(mx, my)) return false;
        if (button == 0 && onAction(mx, my)) {
            actionPressed = true;
            ctx.capture(this, button, mx, my);
        }
        return true;
    }

    @Override
    public boolean mouseDrag(double mx, double my, int button, double dx, double dy, UiContext ctx) {
        return actionPressed;
    }

    @Override
    public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
        if (actionPressed && button == 0) {
            actionPressed = false;
            if (onAction(mx, my)) {
                // The action is cleared and the toast dismissed before it runs. A repeat release
                // then cannot run it twice, and a show() made inside run is not dismissed
                // afterwards.
                Runnable run = action;
                action = null;
                dismiss();
                ctx.playClick();
                run.run();
            }
            return true;
        }
        return false;
    }

    @Override
    public void pointerCancelled(UiContext ctx) {
        actionPressed = false;
    }
}
