package dev.ixdevan.swinginglanterns.client.ui.input;

import dev.ixdevan.swinginglanterns.client.ui.widget.UiContext;
import dev.ixdevan.swinginglanterns.client.ui.widget.Widget;

/**
 * Explicit pointer capture. Once a press lands inside a widget that drags,
 * that widget owns the gesture until it is ended or cancelled.
 */
public final class PointerCapture {

    /**
     * A null owner means no capture is active.
     */
    private Widget owner;
    private int button;
    private double pressX;
    private double pressY;
    /**
     * The origin is fixed at press time, so localX/localY stay relative to where the owner was
     * when the gesture began.
     */
    private int originX;
    private int originY;
    private boolean movedBeyondSlop;

    /** Begin routing to {@code owner} until released or cancelled. */
    public void begin(Widget owner, int button, double localX, double localY, int originX, int originY) {
        this.owner = owner;
        this.button = button;
        this.pressX = localX;
        this.pressY = localY;
        this.originX = originX;
        this.originY = originY;
        this.movedBeyondSlop = false;
    }

    public boolean active() {
        return owner != null;
    }

    public Widget owner() {
        return owner;
    }

    public boolean isOwner(Widget widget) {
        return widget != null && widget == owner;
    }

    public int button() {
        return button;
    }

    public double pressX() {
        return pressX;
    }

    public double pressY() {
        return pressY;
    }

    /** A screen x coordinate relative to the owner's origin. */
    public double localX(double screenX) {
        return screenX - originX;
    }

    /** A screen y coordinate relative to the owner's origin. */
    public double localY(double screenY) {
        return screenY - originY;
    }

    /**
     * Whether the pointer has left the {@code slopPx} click radius around the
     * press since the last {@link #begin}. Latches: bouncing back inside the
     * radius afterwards still reads as a drag.
     */
    public boolean movedBeyond(double x, double y, float slopPx) {
        if (!movedBeyondSlop) {
            double dx = x - pressX;
            double dy = y - pressY;
            // Compares squared distances in double to avoid a square root. With slop 4 the limit
            // is 16, so a move of (3, 3) gives 18 and counts as a drag.
            movedBeyondSlop = dx * dx + dy * dy > (double) slopPx * slopPx;
        }
        return movedBeyondSlop;
    }

    /**
     * Button and press position keep their last values until the next begin().
     */
    public void end() {
        this.owner = null;
        this.movedBeyondSlop = false;
    }

    /**
     * Cancel the live drag, if any: ends routing and fires the owner's
     * {@code pointerCancelled}. Reports whether anything was cancelled.
     */
    public boolean cancel(UiContext ctx) {
        Widget was = this.owner;
        if (was == null) {
            return false;
        }
        // Capture ends before the callback, so the owner sees no active capture and a begin() made
        // from the callback is not undone.
        end();
        was.pointerCancelled(ctx);
        return true;
    }
}
