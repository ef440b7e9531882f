package dev.ixdevan.swinginglanterns.client.ui.input;

import dev.ixdevan.swinginglanterns.client.ui.core.UiKeys;
import dev.ixdevan.swinginglanterns.client.ui.widget.Widget;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tab-order focus. Focusable widgets register in the order they are added;
 * {@code Tab}/{@code Shift+Tab} cycle them, {@code Ctrl+Tab} is left unhandled.
 * The focus ring shows only after a keyboard move, never on click.
 */
public final class FocusChain {

    /** Fired when the focused widget changes. */
    @FunctionalInterface
    public interface Listener {
        void focusChanged(Widget from, Widget to, boolean byKeyboard);
    }

    private final ArrayList<Widget> order = new ArrayList<>();
    private final ArrayList<Widget> outerOrder = new ArrayList<>();
    private Widget focused;
    private Widget outerFocused;
    private boolean trapped;
    private boolean ringVisible;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Drop all registrations; the held focus is kept until {@link #validate()}. */
    public void clear() {
        // Focus is left alone so a rebuild can re-add the same widget and keep it focused; call
        // validate() after re-adding.
        order.clear();
    }

    /** Register one focusable widget at the end of the cycle. */
    public void add(Widget widget) {
        if (widget != null) {
            order.add(widget);
        }
    }

    public List<Widget> order() {
        return Collections.unmodifiableList(order);
    }

    public int size() {
        return order.size();
    }

    public Widget focused() {
        return focused;
    }

    public boolean isFocused(Widget widget) {
        return widget != null && widget == focused;
    }

    /** Whether the focus ring should be drawn (shown after keyboard navigation only). */
    public boolean ringVisible() {
        return ringVisible && focused != null;
    }

    /** True while a text field is focused: printable characters must reach it. */
    public boolean textInputFocused() {
        return focused != null && focused.wantsTextInput();
    }

    /**
     * Focus {@code widget} (null blurs). Reports whether focus actually moved.
     *
     * @param byKeyboard true shows the focus ring; pointer focus passes false
     */
    public boolean focus(Widget widget, boolean byKeyboard) {
        // The ring flag updates before the same-widget check, so re-focusing the current widget
        // still shows or hides the ring.
        this.ringVisible = byKeyboard;
        if (widget == this.focused) {
            return false;
        }
        // Kept before the field is overwritten, so the listener receives the widget that lost
        // focus.
        Widget from = this.focused;
        if (from != null) {
            // The old widget is cleared before the new one is set, so both are never marked
            // focused at the same time.
            from.setFocused(false);
        }
        this.focused = widget;
        if (widget != null) {
            widget.setFocused(true);
        }
        if (listener != null) {
            listener.focusChanged(from, widget, byKeyboard);
        }
        return true;
    }

    public void blur() {
        focus(null, false);
    }

    /** A pointer input happened: the ring hides but focus is kept. */
    public void pointerUsed() {
        this.ringVisible = false;
    }

    /** Move focus to the next focusable widget, wrapping. */
    public boolean next() {
        return move(1);
    }

    /** Move focus to the previous focusable widget, wrapping. */
    public boolean previous() {
        return move(-1);
    }

    /**
     * Handle Tab navigation: plain Tab/Shift+Tab only. {@code Ctrl+Tab} and any
     * other key are not handled.
     */
    public boolean handleKey(int key, int mods) {
        if (key != GLFW.GLFW_KEY_TAB) {
            return false;
        }
        // Left unhandled so another handler can use Ctrl+Tab; plain and Shift+Tab are consumed.
        if (UiKeys.ctrl(mods)) {
            return false;
        }
        return UiKeys.shift(mods) ? previous() : next();
    }

    /**
     * A focused widget that left the chain or became non-focusable is blurred.
     */
    public void validate() {
        // A focused widget that was cleared and not re-added is dropped here, even if it is still
        // focusable.
        if (focused != null && (!order.contains(focused) || !focused.isFocusable())) {
            blur();
        }
    }

    /**
     * Confine focus to new registrations (a modal's panel): the current chain
     * and focus are saved and restored by {@link #release()}. Trapping twice
     * throws.
     */
    public void trap() {
        if (trapped) {
            throw new IllegalStateException("focus is already trapped");
        }
        trapped = true;
        // The outer chain is copied out and emptied, so add() calls after trap() build only the
        // trapped chain.
        outerOrder.clear();
        outerOrder.addAll(order);
        order.clear();
        outerFocused = focused;
        // focus(null, false) always clears the ring flag, even when nothing was focused, so it is
        // saved and put back.
        boolean ring = ringVisible;
        // The ring state survives the blur.
        focus(null, false);
        ringVisible = ring;
    }

    /** Drop the trapped registrations and restore the saved chain and focus. No-op untrapped. */
    public void release() {
        if (!trapped) {
            return;
        }
        // Clearing the flag first lets trap() be called again from a listener fired by the focus
        // change below.
        trapped = false;
        order.clear();
        order.addAll(outerOrder);
        outerOrder.clear();
        Widget restore = outerFocused;
        outerFocused = null;
        // The ring state left by navigation inside the trap carries over to the restored widget.
        boolean ring = ringVisible;
        // The saved widget is restored only if it is still focusable. Its membership in the
        // restored chain is not checked here.
        focus(restore != null && restore.isFocusable() ? restore : null, ring);
    }

    public boolean isTrapped() {
        return trapped;
    }

    private boolean move(int step) {
        int size = order.size();
        if (size == 0) {
            return false;
        }
        // A focused widget that is not in the chain is treated like no focus.
        int start = focused == null ? -1 : order.indexOf(focused);
        if (start < 0) {
            // Starting just outside the list makes the first step land on an end. With size 3,
            // forward from -1 reaches index 0 and backward from 3 reaches index 2.
            start = step > 0 ? -1 : size;
        }
        // Each widget is tried at most once. The current widget comes last, so a lone focusable
        // widget is re-selected and true is returned even though focus does not move.
        for (int i = 1; i <= size; i++) {
            // floorMod keeps backward steps in range, e.g. start 0, step -1, size 3 gives index 2.
            int index = Math.floorMod(start + step * i, size);
            Widget candidate = order.get(index);
            if (candidate.isFocusable()) {
                focus(candidate, true);
                return true;
            }
        }
        return false;
    }
}
