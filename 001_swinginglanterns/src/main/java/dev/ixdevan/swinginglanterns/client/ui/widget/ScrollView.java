package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Smooth-scrolling viewport. It draws its body under a {@link UiCanvas} clip
 * after shifting by the current scroll offset. The body is either:
 * <ul>
 *   <li>a list of child widgets, optionally stacked down the column;</li>
 *   <li>a custom {@link Content} callback for rows outside the widget tree.</li>
 * </ul>
 * Registered headers ({@link #addPinnedHeader}) stay pinned at the viewport
 * top while their section scrolls beneath. The scroll position eases toward
 * its target on each tick, and edges fade when more content is above or below.
 *
 * <p>A {@link Content} callback does its own layout and culling and also owns
 * its hit testing.</p>
 */
public class ScrollView extends Widget {

    /** Pixels one wheel notch scrolls. */
    public static final float NOTCH_PX = 36f;

    /** Ease time constant for scroll movement, ms. */
    public static final float EASE_TAU_MS = 55f;

    /** Fraction of the viewport one page-key scrolls. */
    public static final float PAGE_FRACTION = 0.85f;

    /** Breathing room left when focus scrolls a field into view, px. */
    public static final int FOCUS_PAD = 8;

    /** Edge-fade length, px. */
    public static final int FADE_PX = 8;

    /** Visual width of the mini scrollbar, px. */
    public static final int BAR_W = 3;

    /** Width the mini scrollbar grows to under the pointer, px. */
    public static final int BAR_HOVER_W = 5;

    /** Minimum thumb length, px. */
    public static final int MIN_THUMB = 16;

    /** Gap between the bar's right edge and the view's right edge, px. */
    public static final int BAR_INSET = 2;

    /** Hit width of the scrollbar gutter, px — wider than the visual for grabbing. */
    public static final int BAR_HIT_W = 8;

    /** Drives a view whose body is not a {@link Widget} tree. */
    public interface Content {

        /** Total scrollable height, px. */
        int contentHeight();

        /** Paint the body visible between {@code top} and {@code bottom} (content coords). */
        void render(UiCanvas c, UiContext ctx, int top, int bottom);

        /**
         * Hit-test a press at the content coordinate. Defaults to refusing the
         * press, for callbacks that only paint.
         */
        default boolean mouseDown(double mx, double my, int button, UiContext ctx) {
            return false;
        }
    }

    /** Children that own their own height; the stack re-asks before measuring. */
    public interface Resizable {

        /** Re-derive the preferred height from current state. */
        void updateHeight(UiContext ctx);
    }

    private final ArrayList<Widget> children = new ArrayList<>();

    /** Headers that pin to the top while their section scrolls past. @see #addPinnedHeader */
    private final ArrayList<Widget> pinnables = new ArrayList<>();

    /** Extra section boundaries used by {@link #sectionEnd}. @see #addSectionBreak */
    private final ArrayList<Widget> sectionBreaks = new ArrayList<>();

    private Content content;

    /** Child-stack mode flag. @see #setStacked */
    private boolean stacked;

    /** Stack top/bottom padding, px. @see #setStacked */
    private int padTop;
    private int padBottom;

    /** Explicit content height, or -1 to derive it. @see #setContentHeight */
    private int fixedContentHeight = -1;

    /** Stack-mode total content height, px. @see #layoutChildren */
    private int stackHeight;

    /** Eased scroll position, px. */
    private float pos;

    /** Target scroll position, px. @see #scrollBy */
    private float target;

    /** {@code true} while dragging the thumb. */
    private boolean thumbDragging;
    /** Pointer offset into the thumb at grab, px. */
    private double thumbGrab;

    /** Eased mini-scrollbar hover expansion, 0..1. */
    private float barHover;
    /** {@code true} when the pointer wants the scrollbar fully open this frame. */
    private boolean barWanted;

    /** Edge-fade target colour (the parent panel's surface). @see #setFadeColour */
    private int fadeColour = Theme.PANEL;
    /** Opaque companion of {@link #fadeColour} that fills the pinned band. @see #setPinBackground */
    private int pinBackground = Theme.withAlpha(Theme.PANEL, 0xFF);

    /** The header drawn flat at the top this frame, else {@code null}. */
    private Widget pin;
    private int pinDy;

    public ScrollView() {
    }

    /** Create a view that hands the body to a {@link Content} callback. */
    public ScrollView(Content content) {
        this.content = content;
    }

    /** Append a child and re-run the stack layout. Null is ignored. */
    public void addChild(Widget child) {
        if (child == null) return;
        children.add(child);
        layoutChildren();
    }

    /** Remove every child and pinned-header registration and clear any current pin. */
    public void clearChildren() {
        children.clear();
        pinnables.clear();
        sectionBreaks.clear();
        pin = null;
    }

    /** Unmodifiable view of current children. */
    public List<Widget> children() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Mark a child as a section header that pins to the top while its section
     * scrolls under it.
     *
     * @param header a child already {@link #addChild added}; no-op if null or repeated
     */
    public void addPinnedHeader(Widget header) {
        if (header != null && !pinnables.contains(header)) pinnables.add(header);
    }

    /**
     * Declare that sections run up to but not including this widget, so it
     * doesn't bleed into the pinned band. Registered headers are boundaries
     * automatically.
     */
    public void addSectionBreak(Widget start) {
        if (start != null && !sectionBreaks.contains(start)) sectionBreaks.add(start);
    }

    /** Select custom-content mode; takes precedence over child stacking. */
    public void setContent(Content content) {
        this.content = content;
    }

    /** Turn child-stacking layout on or off with the given top/bottom padding, px. */
    public void setStacked(boolean stacked, int padTop, int padBottom) {
        this.stacked = stacked;
        this.padTop = Math.max(0, padTop);
        this.padBottom = Math.max(0, padBottom);
        layoutChildren();
    }

    /**
     * Set an explicit scrollable content height, used when no custom callback
     * is set. Use {@code -1} to derive the height from the children.
     */
    public void setContentHeight(int px) {
        this.fixedContentHeight = px;
    }

    /**
     * The header pinned to the top on the most recent pin solve, or
     * {@code null} when nothing is pinned.
     */
    public Widget pinnedHeader() {
        return pin;
    }

    /** Bottom of the pinned band in content coordinates, or the view top when nothing is pinned. */
    public int pinnedBandBottom() {
        return pin == null ? y + Math.round(pos) : pin.bottom() + pinDy;
    }

    /** Set the edge-fade colour, normally the parent panel surface. */
    public void setFadeColour(int argb) {
        this.fadeColour = argb;
    }

    /** Set the colour painted behind the pinned header. */
    public void setPinBackground(int argb) {
        this.pinBackground = argb;
    }

    /** Re-derive stacked-child y positions from current order and heights. */
    public void layoutChildren() {
        layout(null);
    }

    /** Total scrollable height, px. See {@link Content#contentHeight()}, {@link #setContentHeight}. */
    public int contentHeight() {
        if (content != null) return content.contentHeight();
        if (fixedContentHeight >= 0) return fixedContentHeight;
        if (stacked) return stackHeight;
        int bottom = 0;
        // When unstacked, height runs from the view top to the lowest visible child bottom. padTop
        // is not added.
        for (Widget k : children) if (k.isVisible()) bottom = Math.max(bottom, k.bottom() - y);
        return bottom + padBottom;
    }

    /** Largest scroll offset; zero when content already fits. */
    public int maxScroll() {
        return Math.max(0, contentHeight() - h);
    }

    /** {@code true} when content overflows the viewport. */
    public boolean isScrollable() {
        return maxScroll() > 0;
    }

    /** Rounded scroll offset actually drawn, px. */
    public int scrollY() {
        return Math.round(pos);
    }

    /**
     * Eased scroll position painted this tick, px — eases continuously, so a
     * scrollbar thumb driven by it glides instead of jumping.
     */
    public float scrollPosition() {
        return pos;
    }

    /** Target scroll position being eased toward, px. */
    public float scrollTarget() {
        return target;
    }

    /** {@code true} while the scrollbar thumb is being dragged. */
    public boolean isThumbDragging() {
        return thumbDragging;
    }

    /** Scroll by {@code dy}, clamped, easing rather than jumping. */
    public void scrollBy(float dy) {
        target = clamp(target + dy);
    }

    /**
     * Scroll directly to a content offset, clamped. Instant when
     * {@code animate} is false.
     */
    public void scrollTo(float offset, boolean animate) {
        target = clamp(offset);
        if (!animate) pos = target;
    }

    /** One page down. */
    public void pageDown() {
        scrollBy(h * PAGE_FRACTION);
    }

    /** One page up. */
    public void pageUp() {
        scrollBy(-h * PAGE_FRACTION);
    }

    /**
     * Scroll the minimum needed to reveal the widget's current bounds, leaving
     * padding and room for a pinned header above it.
     */
    public void ensureVisible(Widget widget) {
        if (widget != null) ensureVisible(widget.y() - y, widget.bottom() - y, widget);
    }

    /**
     * Scroll the minimum needed to reveal a content span. If both edges cannot
     * fit, keep the top edge visible.
     */
    public void ensureVisible(int top, int bottom) {
        ensureVisible(top, bottom, null);
    }

    /** Index of the first visible child whose bottom lies below the target scroll top, or -1. */
    public int anchorIndex() {
        // The anchor is taken from target, not pos, so a restore lands where an ongoing ease was
        // heading.
        int top = y + Math.round(target);
        for (int i = 0; i < children.size(); i++) {
            Widget child = children.get(i);
            if (child.isVisible() && child.bottom() > top) return i;
        }
        return -1;
    }

    /** Child's distance from the scroll top, px, or 0 when no child anchor exists. */
    public int anchorOffset() {
        int index = anchorIndex();
        // This is positive when the anchor child starts above the scroll top. restoreAnchor adds
        // it back after relayout.
        return index < 0 ? 0 : y + Math.round(target) - children.get(index).y();
    }

    /**
     * Re-lay children at the current bounds and restore the same visual anchor.
     * An out-of-range index leaves the scroll position unchanged.
     */
    public void restoreAnchor(int index, int offset) {
        layoutChildren();
        if (index >= 0 && index < children.size()) {
            // The restore is instant, so the content does not visibly jump and then ease back.
            scrollTo(children.get(index).y() - y + offset, false);
        }
    }

    @Override
    protected void onBoundsChanged() {
        layoutChildren();
    }

    @Override
    public void tick(float dtMs) {
        // Easing pauses during a thumb drag, since the drag sets pos directly.
        if (!thumbDragging && pos != target)
            pos = Easing.approach(pos, target, dtMs, EASE_TAU_MS);
        float barTarget = barWanted ? 1f : 0f;
        if (barHover != barTarget)
            barHover = Easing.approach(barHover, barTarget, dtMs, Theme.Motion.HOVER_TAU_MS);
    }

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        layout(ctx); // heights are render-time facts, so measure before reading the geometry
        // Clamping happens after layout because a re-measure can shrink the content below the old
        // offsets.
        target = clamp(target);
        pos = Math.max(0f, Math.min(pos, maxScroll()));
        int sy = Math.round(pos);
        choosePin(sy);
        int vx1 = x + w;
        int vy1 = y + h;
        c.pushClip(x, y, vx1, vy1);
        ctx.pushHoverClip(x, y, vx1, vy1); // scrolled children mustn't hover outside the viewport
        // These are screen coordinates. With no pin the band is empty and the top fade starts at
        // the view top.
        int bandBottom = pin == null ? y : pin.bottom() + pinDy - sy;
        c.push();
        c.translate(0, -sy);
        ctx.pushOrigin(0, -sy); // content coords → screen
        // The clip is given in content coordinates because the origin is now shifted by -sy. The +
        // sy converts the screen band back.
        if (pin != null) ctx.pushHoverClip(x, bandBottom + sy, vx1, vy1 + sy); // cards the pin covers can't hover
        if (content != null) {
            content.render(c, ctx, y + sy, y + sy + h);
        } else {
            int top = y + sy;
            int bottom = top + h;
            for (int i = 0, n = children.size(); i < n; i++) {
                Widget child = children.get(i);
                // The pinned header is skipped here and drawn last, over its background, at its
                // shifted position.
                if (child == pin || !child.isVisible()) continue;
                if (child.bottom() > top && child.y() < bottom)
                    child.draw(c, ctx);
                else child.notDrawn(); // offscreen
            }
        }
        if (pin != null) {
            ctx.popHoverClip();
            c.push();
            c.translate(0, pinDy);
            ctx.pushOrigin(0, pinDy);
            // Coordinates are the header's unshifted ones, since the pinDy translation is already
            // applied.
            c.fill(x, pin.y(), vx1, pin.bottom(), pinBackground); // opaque, so it hides the rows passing beneath
            pin.draw(c, ctx);
            ctx.popOrigin();
            c.pop();
        }
        ctx.popOrigin();
        c.pop();
        int max = maxScroll();
        if (sy > 0) { // content above / below → fade the matching edge
            int fadeTop = Math.max(y, bandBottom); // start the fade below the pinned band
            c.gradientV(x, fadeTop, vx1, fadeTop + FADE_PX, fadeColour, Theme.transparent(fadeColour));
        }
        if (sy < max) {
            c.gradientV(x, vy1 - FADE_PX, vx1, vy1, Theme.transparent(fadeColour), fadeColour);
        }
        drawScrollbar(c, ctx, max);
        ctx.popHoverClip();
        c.popClip();
    }

    /** Draw the mini scrollbar — a slim pip that grows on hover or drag. */
    private void drawScrollbar(UiCanvas c, UiContext ctx, int max) {
        if (max <= 0) {
            barWanted = false;
            return;
        }
        // This is decided during render and acted on by the next tick's hover easing.
        barWanted = thumbDragging || ctx.mouseOver(x + w - BAR_HIT_W, y, BAR_HIT_W, h);
        int thumbH = thumbHeight();
        int thumbY = thumbTop(thumbH, max);
        int barW = Math.round(Easing.lerp(BAR_W, BAR_HOVER_W, barHover));
        int bx1 = x + w - BAR_INSET;
        Paint.roundRect(c, bx1 - barW, thumbY, barW, thumbH, 1, Theme.lerpArgb(Theme.SCROLLBAR, Theme.AMBER, barHover));
    }

    @Override
    public boolean scroll(double mx, double my, double dx, double dy, UiContext ctx) {
        if (!contains(mx, my)) return false;
        if (isScrollable()) scrollBy((float) (-dy * NOTCH_PX));
        return true; // always, so the notch can't fall through to panels beneath
    }

    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        if (!contains(mx, my)) return false;
        int max = maxScroll();
        // The gutter hit width is wider than the drawn bar, and it takes presses before content
        // does.
        if (max > 0 && mx >= x + w - BAR_HIT_W) { // scrollbar gutter wins over content
            if (button == 0) {
                int thumbH = thumbHeight();
                int thumbY = thumbTop(thumbH, max);
                if (my >= thumbY && my < thumbY + thumbH) {
                    thumbDragging = true;
                    thumbGrab = my - thumbY;
                    ctx.capture(this, button, mx, my);
                } else {
                    // A press above the thumb pages up and a press below pages down. Only the left
                    // button acts, but any press in the gutter is consumed.
                    scrollBy(my < thumbY ? -h * PAGE_FRACTION : h * PAGE_FRACTION); // jump by page
                }
            }
            return true;
        }
        int sy = Math.round(pos);
        // Focus and child hit tests use content coordinates, so the scroll offset is added to the
        // pointer y.
        blurTextInputElsewhere(mx, my + sy, ctx);
        if (content != null) {
            ctx.pushOrigin(0, -sy);
            try {
                content.mouseDown(mx, my + sy, button, ctx);
            } finally {
                ctx.popOrigin();
            }
            return true; // the viewport owns its body once entered
        }
        choosePin(sy);
        if (pin != null) {
            // The pin is re-solved from the current pos so hit testing matches what was last
            // painted.
            int pinTop = pin.y() + pinDy - sy;
            if (my >= pinTop && my < pinTop + pin.height()) {
                ctx.pushOrigin(0, pinDy - sy); // the pinned band sits at its own offset
                try {
                    // The shift is undone so the header sees presses in its own unshifted
                    // coordinates.
                    pin.mouseDown(mx, my + sy - pinDy, button, ctx);
                } finally {
                    ctx.popOrigin();
                }
                return true;
            }
        }
        ctx.pushOrigin(0, -sy); // children are hit-tested in content coordinates
        try {
            // Children are walked in reverse so the later-drawn child, which lies on top, gets the
            // press first.
            for (int i = children.size() - 1; i >= 0; i--) {
                Widget child = children.get(i);
                if (child != pin && child.isVisible() && child.mouseDown(mx, my + sy, button, ctx)) return true;
            }
            return true; // the viewport owns its area once entered, even on a miss
        } finally {
            ctx.popOrigin();
        }
    }

    @Override
    public boolean mouseDrag(double mx, double my, int button, double dx, double dy, UiContext ctx) {
        if (!thumbDragging) return false;
        int max = maxScroll();
        int travel = h - thumbHeight();
        if (max > 0 && travel > 0) {
            // The thumb's top is mapped linearly onto the scroll range. Example: h=200, thumb 50,
            // travel 150, max 600, thumb top 75 px down gives offset 300.
            float offset = (float) ((my - thumbGrab - y) / travel * max);
            target = clamp(offset);
            // Easing is bypassed here, and tick also skips easing while dragging, so pos and
            // target stay equal until release.
            pos = target; // follow the finger instantly
        }
        return true;
    }

    @Override
    public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
        if (!thumbDragging) return false;
        thumbDragging = false;
        return true;
    }

    @Override
    public void pointerCancelled(UiContext ctx) {
        thumbDragging = false;
    }

    @Override
    public boolean key(int key, int mods, UiContext ctx) {
        if (key == GLFW.GLFW_KEY_PAGE_DOWN) { // page down
            pageDown();
            return true;
        }
        if (key == GLFW.GLFW_KEY_PAGE_UP) { // page up
            pageUp();
            return true;
        }
        return false;
    }

    private float clamp(float offset) {
        return Math.max(0f, Math.min(offset, maxScroll()));
    }

    /** Thumb length for the current content size, px. */
    private int thumbHeight() {
        int total = Math.max(1, contentHeight());
        // Thumb length is h²/contentHeight. Example: h=200, content 800 gives 50. It is kept at
        // least MIN_THUMB and at most h. The max(1, …) guards against division by zero.
        return Math.min(h, Math.max(MIN_THUMB, Math.round((float) h * h / total)));
    }

    /** Thumb top for the eased scroll fraction, px. */
    private int thumbTop(int thumbH, int max) {
        // The thumb tracks the eased pos rather than target, so it glides during wheel scrolls.
        float f = max <= 0 ? 0f : Easing.clamp01(pos / max);
        return y + Math.round((h - thumbH) * f);
    }

    /**
     * Stack visible children top-down in stacked mode, first letting
     * {@link Resizable}s re-measure when a context is given.
     */
    private void layout(UiContext ctx) {
        // In content mode, or when not stacked, child positions are left as they are.
        if (!stacked || content != null) return;
        int cy = y + padTop;
        for (int i = 0, n = children.size(); i < n; i++) {
            Widget child = children.get(i);
            // Re-measuring happens only at render time, when a context exists, and is done even
            // for hidden children.
            if (ctx != null && child instanceof Resizable resizable) resizable.updateHeight(ctx);
            if (child.isVisible()) {
                if (child.y() != cy) child.setBounds(child.x(), cy, child.width(), child.height());
                cy += child.height();
            }
        }
        // cy already includes padTop, so the total is padTop + visible heights + padBottom.
        stackHeight = cy - y + padBottom;
    }

    /** Pick the header to pin at scroll offset {@code sy} and its downward shift. */
    private void choosePin(int sy) {
        pin = null;
        pinDy = 0;
        // Content mode has no widget headers, so it never pins.
        if (content != null || pinnables.isEmpty()) return;
        int viewTop = y + sy;
        Widget current = lastPinnableAbove(viewTop, null);
        if (current == null) return; // nothing yet scrolled past — it flows with the list
        // The header follows the view top but never lets its bottom pass the section's text limit.
        // Example: header y=100, height 20, limit 280. At viewTop 150, top=150, so it pins 50 px
        // down. At viewTop 290, top=260, so the band slides up with the section's last text.
        int top = Math.min(viewTop, pinLimit(current) - current.height());
        int dy = top - current.y();
        // A non-positive shift means the header has not yet reached the view top, so it is drawn
        // in normal flow, not pinned.
        if (dy > 0) {
            pin = current;
            pinDy = dy;
        }
    }

    /** The lowest visible registered header whose top is above {@code viewTop}. */
    private Widget lastPinnableAbove(int viewTop, Widget except) {
        Widget current = null;
        for (int i = 0, n = pinnables.size(); i < n; i++) {
            Widget p = pinnables.get(i);
            if (p != except && p.isVisible() && p.y() < viewTop
                    && (current == null || p.y() > current.y())) current = p;
        }
        return current;
    }

    /** Content-coordinate top of the next following header or break, or max int. */
    private int sectionEnd(Widget header) {
        int end = Integer.MAX_VALUE;
        for (int i = 0, n = pinnables.size(); i < n; i++) {
            Widget p = pinnables.get(i);
            if (p != header && p.isVisible() && p.y() > header.y()) end = Math.min(end, p.y());
        }
        for (int i = 0, n = sectionBreaks.size(); i < n; i++) {
            Widget b = sectionBreaks.get(i);
            if (b.isVisible() && b.y() > header.y()) end = Math.min(end, b.y());
        }
        return end;
    }

    /** Lowest text bottom in the header's section, less padding; the pinned header's bottom may not pass it. */
    private int pinLimit(Widget header) {
        int from = header.bottom();
        int to = sectionEnd(header);
        int text = from; // with no text below, the header holds its place
        for (int i = 0, n = children.size(); i < n; i++) {
            Widget child = children.get(i);
            // Headers never count as text, so the next header cannot hold the current one in
            // place.
            if (!child.isVisible() || child == header || pinnables.contains(child)) continue;
            if (child instanceof Disclosure fold) {
                int revealed = fold.bottom();
                // A fold counts only its first 16 px, and never past its revealed bottom. Its
                // header line stays under the pin, but its body does not stretch the section.
                if (!sectionBreaks.contains(fold) && fold.y() >= from && fold.y() < to)
                    text = Math.max(text, Math.min(fold.y() + Disclosure.HEADER_H, revealed));
                List<Widget> rows = fold.children();
                for (int r = 0, m = rows.size(); r < m; r++) {
                    // Rows below the fold's revealed bottom are collapsed, so only rows above it
                    // extend the section.
                    Widget row = rows.get(r);
                    if (row.isVisible() && row != header && row.y() >= from && row.y() < to
                            && row.y() < revealed && !pinnables.contains(row) && row.textBottom() > row.y())
                        text = Math.max(text, Math.min(row.textBottom(), revealed));
                }
            } else if (!sectionBreaks.contains(child) && child.y() >= from && child.y() < to
                    && child.textBottom() > child.y()) {
                text = Math.max(text, child.textBottom());
            }
        }
        // With no text in the section this is header.bottom() - FOCUS_PAD, which makes the pin top
        // header.y() - 8 and the shift negative. A header over an empty section therefore never
        // pins.
        return text - FOCUS_PAD;
    }

    /** Scroll the minimum to show a span while leaving FOCUS_PAD around the bounds. */
    private void ensureVisible(int top, int bottom, Widget widget) {
        float t = target;
        // The bottom edge is applied first and the top edge second, so the top wins when the span
        // is taller than the viewport.
        if (bottom + FOCUS_PAD > t + h) t = bottom + FOCUS_PAD - h;
        if (top - FOCUS_PAD < t) t = top - FOCUS_PAD;
        // Pin coverage is measured at the tentative offset. Passing the widget excludes it when it
        // is a header itself, so it is not treated as covering itself.
        int pinnedHeight = pinnedHeightAt(Math.round(t), widget);
        // Extra room is made so the revealed top sits below the pinned band, not beneath it.
        if (pinnedHeight > 0 && top - FOCUS_PAD < t + pinnedHeight) t = top - FOCUS_PAD - pinnedHeight;
        target = clamp(t);
    }

    /** Header height covering a hypothetical offset, optionally ignoring one header. 0 when none pins. */
    private int pinnedHeightAt(int offset, Widget except) {
        int viewTop = y + offset;
        Widget current = lastPinnableAbove(viewTop, except);
        if (current == null) return 0;
        int top = Math.min(viewTop, pinLimit(current) - current.height());
        // This mirrors the choosePin rule: a header that would shift by zero or less is not pinned
        // and covers nothing.
        if (top - current.y() <= 0) return 0;
        // This is how far the band reaches below the view top, which is less than the header
        // height while the band is being pushed up.
        return Math.max(0, top + current.height() - viewTop);
    }

    /** Blur a focused text input owned by this view when the press lands outside it. */
    private void blurTextInputElsewhere(double mx, double contentY, UiContext ctx) {
        Widget focused = ctx.focus().focused();
        // The focused widget is tested in content coordinates, matching the converted pointer y.
        if (focused != null && focused.wantsTextInput() && owns(focused) && !focused.contains(mx, contentY))
            ctx.focus().blur();
    }

    private boolean owns(Widget widget) {
        for (int i = 0, n = children.size(); i < n; i++) {
            Widget child = children.get(i);
            // Ownership covers direct children and the rows of direct Disclosure children only.
            if (child == widget || child instanceof Disclosure fold && fold.children().contains(widget))
                return true;
        }
        return false;
    }
}
