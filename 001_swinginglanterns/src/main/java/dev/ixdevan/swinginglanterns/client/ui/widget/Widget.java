package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.core.Rect;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;

/**
 * the base widget. a widget owns its bounds, its input state and whatever logic it needs; it
 * renders through {@code UiCanvas} and reaches the shared services through the {@code UiContext}
 * passed in.
 *
 * <p>coordinates: the point every input method receives is in the widget's local frame.
 */
public abstract class Widget {
    /**
     * Subclasses that write these directly bypass the size clamp and onBoundsChanged.
     */
    protected int x, y, w, h;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean focusable;
    private boolean hovered;
    private boolean focused;
    private String tooltipTitle, tooltipBody;

    // ---- bounds ------------------------------------------------------------------------------

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        // Negative sizes clamp to 0. A zero-size widget is never hit or hovered.
        this.w = Math.max(0, w);
        this.h = Math.max(0, h);
        // Runs on every call, even when the bounds did not change.
        onBoundsChanged();
    }

    public final void setBounds(Rect r) {
        setBounds(r.x(), r.y(), r.w(), r.h());
    }

    /** hook for a widget that must recompute on a move or resize */
    protected void onBoundsChanged() {
    }

    public int x() { return x; }
    public int y() { return y; }
    public int width() { return w; }
    public int height() { return h; }
    public int right() { return x + w; }
    public int bottom() { return y + h; }

    /** bottom edge of the widget's text; equals bottom() unless a subclass overrides it */
    public int textBottom() {
        return y + h;
    }

    public Rect bounds() {
        return new Rect(x, y, w, h);
    }

    /** point-in-rect in the widget's local frame, the default hit test */
    public boolean contains(double mx, double my) {
        // Right and bottom edges are exclusive. Hidden widgets are never hit.
        return visible && mx >= x && my >= y && mx < x + w && my < y + h;
    }

    // ---- status and accessibility ------------------------------------------------------------

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            // Hover clears at once, without waiting for the next draw.
            hovered = false;
        }
    }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** whether keyboard focus can land here; defaults to off and is opt-in per widget */
    public boolean isFocusable() { return focusable && visible && enabled; }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    /** hovered as of the most recent {@link #draw}; false while hidden */
    public boolean isHovered() { return hovered; }

    /** key focus state */
    public boolean isFocused() { return focused; }

    /** whether this widget consumes typed text; false by default */
    public boolean wantsTextInput() {
        return false;
    }

    /**
     * sets the tooltip this widget requests while hovered or focus-ringed. both null means no
     * tooltip.
     */
    public void setTooltip(String title, String body) {
        this.tooltipTitle = title;
        this.tooltipBody = body;
    }

    public String tooltipTitle() { return tooltipTitle; }
    public String tooltipBody() { return tooltipBody; }

    public final void setFocused(boolean focused) {
        // The hook fires only on an actual change, so repeated calls with the same value do not
        // re-run it.
        if (this.focused != focused) {
            this.focused = focused;
            onFocusChanged(focused);
        }
    }

    /** called when focus is gained or dropped */
    protected void onFocusChanged(boolean focused) {
    }

    // ---- the frame ---------------------------------------------------------------------------

    /**
     * the host entry into a widget's surface. it records hover, advances the widget's clock with
     * the context's step and renders, in that fixed order, so hover is settled before
     * {@code render} reads it. a hidden widget clears its hover and draws nothing.
     */
    public final void draw(UiCanvas c, UiContext ctx) {
        if (!visible) {
            hovered = false;
            return;
        }
        // Bounds are tested against the context's current origin and hover clip, so the caller
        // must have pushed the frame these bounds live in.
        hovered = ctx.mouseOver(x, y, w, h);
        // The step is the reduced-motion blend step when that is on, so springs settle in this one
        // tick.
        tick(ctx.stepMs());
        render(c, ctx);
        // the tooltip is requested after the body has drawn
        if (hovered || showsFocusRing(ctx)) {
            // The tooltip request comes after render, so it overwrites any tooltip a child
            // requested while rendering.
            offerTooltip(ctx);
        }
    }

    /** the counterpart of {@link #draw} for a widget skipped this frame: drops hover and calls {@link #onNotDrawn} */
    public final void notDrawn() {
        this.hovered = false;
        onNotDrawn();
    }

    /** hook for a widget that was not drawn this frame */
    protected void onNotDrawn() {
    }

    /** render at local space; the clock has already advanced and hover is recorded for this frame */
    protected abstract void render(UiCanvas c, UiContext ctx);

    /**
     * called once per frame BEFORE {@link #render}, with the context's step (the full blend step in
     * reduced motion). widgets with no time-based state leave the no-op.
     */
    public void tick(float dt) {
    }

    // ---- tooltip and focus bookkeeping ------------------------------------------------------

    /** requests this widget's tooltip, immediate when it is shown for focus rather than hover */
    protected void offerTooltip(UiContext ctx) {
        if (tooltipTitle != null || tooltipBody != null) {
            // immediate is true only when the tooltip shows for the focus ring without hover, so
            // keyboard focus skips the hover delay.
            ctx.requestTooltip(this, tooltipTitle, tooltipBody, x, y, w, h, !hovered);
        }
    }

    /** keyboard focus is showing on it this frame, so it offers its tooltip too */
    protected boolean showsFocusRing(UiContext ctx) {
        return focused && ctx.focus().ringVisible();
    }

    /**
     * the screen-reader text for this widget. the default is the tooltip title; widgets with richer
     * state override it.
     */
    public String narration(UiContext ctx) {
        // May be null when no tooltip title is set.
        return tooltipTitle;
    }

    // ---- input: each event arrives with coordinates in local space ---------------------------

    /** press, in local space; returns whether it was consumed */
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        return false;
    }

    public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
        return false;
    }

    public boolean mouseDrag(double mx, double my, int button, double dx, double dy, UiContext ctx) {
        return false;
    }

    /** a {@code false} return leaves the scroll unconsumed */
    public boolean scroll(double mx, double my, double horizontal, double vertical, UiContext ctx) {
        return false;
    }

    /** a key event with its modifiers; returns whether it was consumed */
    public boolean key(int key, int mods, UiContext ctx) {
        return false;
    }

    public boolean charTyped(int codepoint, UiContext ctx) {
        return false;
    }

    /** capture was lost: no up event will come, so drop the drag */
    public void pointerCancelled(UiContext ctx) {
    }
}
