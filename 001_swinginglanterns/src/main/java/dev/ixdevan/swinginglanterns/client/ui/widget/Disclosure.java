package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.anim.Tween;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiKeys;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Sprites;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A disclosure group - an extra region folded behind a chevron header. Collapsed it is only its 16 px
 * header; expanded it grows to fit the children (which it stacks itself, top-down at their own heights),
 * animating the height so the widgets below it slide instead of jumping.
 *
 * <p>As a {@link ScrollView.Resizable} it reports its animated height back to the scroll view holding it.
 */
public class Disclosure extends Widget implements ScrollView.Resizable {

    public static final String SHOW_KEY = "gui.swinginglanterns.advanced.show";
    public static final String HIDE_KEY = "gui.swinginglanterns.advanced.hide";

    /** The folded height. */
    public static final int HEADER_H = 16;
    private static final int CHEVRON_GAP = 4;

    private final ArrayList<Widget> children = new ArrayList<>();
    private final Tween reveal = new Tween(0f);

    private boolean open;
    private Listener listener;
    private int count;
    private String showText = "";
    private String hideText = "";
    private int epoch = Integer.MIN_VALUE;
    private int translatedCount = -1;
    private float hover;

    public Disclosure() {
        setFocusable(true);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** How many controls the folded region hides; passed to the "show" label. */
    public void setCount(int count) {
        this.count = count;
    }

    /** Adds one of the folded children, visible only if the region is open or opening. */
    public void add(Widget child) {
        if (child == null) {
            return;
        }
        children.add(child);
        // The child starts visible while open, or while the reveal is heading open. A child added
        // during a close starts hidden.
        child.setVisible(open || reveal.target() > 0f);
        positionChildren();
    }

    /** Drops the folded children. */
    public void clear() {
        children.clear();
    }

    public List<Widget> children() {
        return Collections.unmodifiableList(children);
    }

    public boolean isOpen() {
        return open;
    }

    /** Sets the fold state. A {@code null} context snaps instead of animating. */
    public void setOpen(boolean open, UiContext ctx) {
        this.open = open;
        if (open) {
            // Children are shown before the animation starts so they appear while the region
            // grows. Hiding waits for applyHeight to reach a fraction of 0.
            setChildrenVisible(true);
        }
        if (ctx == null) {
            reveal.snap(open ? 1f : 0f);
        } else {
            // Reduced motion gives a zero duration, so the reveal lands on its target at once.
            reveal.retarget(open ? 1f : 0f, ctx.now(), ctx.reducedMotion() ? 0f : Theme.Motion.FOLD_MS, Easing.OUT_CUBIC);
        }
        if (ctx != null) {
            updateHeight(ctx);
        } else {
            // Without a context there is no clock, so the height jumps straight to its end value.
            applyHeight(open ? 1f : 0f);
        }
    }

    /** Flips the fold, plays the click and notifies the listener. */
    public void toggle(UiContext ctx) {
        setOpen(!open, ctx);
        // toggle needs a non-null context. The listener sees the new state because setOpen has
        // already run.
        ctx.playClick();
        if (listener != null) {
            listener.foldToggled(this, open);
        }
    }

    /** 0 = folded away, 1 = fully revealed - what the reveal animates. */
    public float revealFraction(UiContext ctx) {
        return reveal.value(ctx.now());
    }

    /** The full unfolded extent of the children (not animated). */
    public int contentHeight() {
        int total = 0;
        for (int i = 0, n = children.size(); i < n; i++) {
            total += children.get(i).height();
        }
        return total;
    }

    @Override
    public void updateHeight(UiContext ctx) {
        // Height is HEADER_H plus the rounded fraction of contentHeight. For example, content of
        // 60 px at fraction 0.5 gives 16 + 30 = 46 px.
        applyHeight(reveal.value(ctx.now()));
    }

    /** Re-stacks the children under the header after the bounds moved. */
    @Override
    protected void onBoundsChanged() {
        positionChildren();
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
        translate(ctx);
        // Height is refreshed on every draw, so the reveal animation advances only while the
        // widget is being rendered.
        updateHeight(ctx);
        // Only the header row counts as hovered, not the revealed region.
        boolean overHeader = ctx.mouseOver(x, y, w, HEADER_H);
        // The header brightens while hovered, like a link.
        int colour = Theme.lerpArgb(Theme.AMBER, Theme.AMBER_HI, overHeader ? hover : 0f);
        int cx = x + 8;
        int cy = y + 4;
        Sprites.Sprite chevron = open ? Sprites.CHEVRON_DOWN : Sprites.CHEVRON_RIGHT;
        Sprites.draw(c, chevron, cx, cy, colour);
        String label = open ? hideText : showText;
        int lx = cx + chevron.w() + CHEVRON_GAP;
        // Trim the label to the header row so a long translation stays inside the widget.
        String shown = ctx.trim(label, Math.max(0, x + w - 8 - lx));
        c.text(shown, lx, cy, colour, false);
        if (showsFocusRing(ctx)) {
            Paint.focusRing(c, lx - 2, y + 2, ctx.textWidth(shown) + 4, HEADER_H - 4, 2);
        }
        if (overHeader) {
            ctx.requestCursor(UiCursor.POINTER);
        }
        int revealed = h - HEADER_H;
        if (revealed <= 0) {
            // Nothing of the folded region is on screen.
            onNotDrawn();
            return;
        }
        int top = y + HEADER_H;
        c.pushClip(x, top, x + w, top + revealed);
        ctx.pushHoverClip(x, top, x + w, top + revealed);
        for (int i = 0, n = children.size(); i < n; i++) {
            Widget child = children.get(i);
            // Only children starting inside the reveal window are drawn.
            if (child.y() < top + revealed) {
                child.draw(c, ctx);
            } else {
                child.notDrawn();
            }
        }
        ctx.popHoverClip();
        c.popClip();
    }

    /** The children are not drawn either when the region is folded shut. */
    @Override
    protected void onNotDrawn() {
        for (int i = 0, n = children.size(); i < n; i++) {
            children.get(i).notDrawn();
        }
    }

    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        if (!contains(mx, my)) {
            return false;
        }
        // Below the header the click goes to the children, topmost first; the region swallows it either way.
        if (my >= y + HEADER_H) {
            // Children are walked last-added first.
            for (int i = children.size() - 1; i >= 0; i--) {
                Widget child = children.get(i);
                if (child.isVisible() && child.mouseDown(mx, my, button, ctx)) {
                    return true;
                }
            }
            return true;
        }
        if (button == 0) {
            if (isFocusable()) {
                ctx.focus().focus(this, false);
            }
            toggle(ctx);
        }
        return true;
    }

    @Override
    public boolean key(int key, int mods, UiContext ctx) {
        // Activation keys toggle only without Ctrl held.
        if (UiKeys.activate(key) && !UiKeys.ctrl(mods)) {
            toggle(ctx);
            return true;
        }
        return false;
    }

    @Override
    public String narration(UiContext ctx) {
        translate(ctx);
        return open ? hideText : showText;
    }

    private void translate(UiContext ctx) {
        // Labels are re-translated when the text epoch or the count changes. The initial sentinel
        // values make the first call translate.
        if (epoch != ctx.textEpoch() || translatedCount != count) {
            showText = ctx.tr(SHOW_KEY, count);
            hideText = ctx.tr(HIDE_KEY);
            epoch = ctx.textEpoch();
            translatedCount = count;
        }
    }

    private void applyHeight(float fraction) {
        int height = HEADER_H + Math.round(fraction * contentHeight());
        // Children are hidden only once the region is fully folded and not open. A close
        // interrupted by a reopen (open is true again) therefore keeps them visible, and they stay
        // visible throughout the closing animation.
        if (fraction <= 0f && !open) {
            // Folded shut: hide the children.
            setChildrenVisible(false);
        }
        if (height != h) {
            setBounds(x, y, w, height);
        }
    }

    private void setChildrenVisible(boolean visible) {
        for (int i = 0, n = children.size(); i < n; i++) {
            Widget child = children.get(i);
            if (child.isVisible() != visible) {
                child.setVisible(visible);
            }
        }
    }

    private void positionChildren() {
        int cy = y + HEADER_H;
        for (int i = 0, n = children.size(); i < n; i++) {
            Widget child = children.get(i);
            // A child is moved only when its top is off. Its x, width and height are kept.
            if (child.y() != cy) {
                child.setBounds(child.x(), cy, child.width(), child.height());
            }
            cy += child.height();
        }
    }

    /** Called after the user toggled the fold. */
    @FunctionalInterface
    public interface Listener {
        void foldToggled(Disclosure disclosure, boolean open);
    }
}
