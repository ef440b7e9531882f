package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.anim.Spring;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiItem;
import dev.ixdevan.swinginglanterns.client.ui.core.UiKeys;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Sprites;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;
import org.lwjgl.glfw.GLFW;

import java.util.List;

/**
 * Page navigation in two modes: a sidebar with icons and labels, or a rail with icons and the
 * labels as tooltips. An optional reset-all button sits at the bottom. Layout is not computed in
 * the setters; they clear barPlaced and resetPlaced, and the next render or mouseDown rebuilds it.
 */
public class NavBar extends Widget {

    // --- shared layout constants

    /** Translation key of the reset-all button label. */
    public static final String RESET_ALL_KEY = "gui.swinginglanterns.reset_all";

    /** Vertical gap between items. */
    public static final int ITEM_GAP = 2;
    /** Horizontal inset of the items inside the bar's edges. */
    public static final int INSET_X = 2;
    /** Margin above the first sidebar item. */
    public static final int SIDEBAR_TOP = 4;
    /** Margin above the first rail item. */
    public static final int RAIL_TOP = 3;
    /** Margin between the bar's bottom edge and the reset button, or the items when it is hidden. */
    public static final int BOTTOM_PAD = 4;

    /** Item icon size. */
    private static final int ICON = 16;
    /** Icon offset from the item's left edge in the sidebar. */
    public static final int SIDEBAR_ICON_X = 4;
    /** Gap between the sidebar icon and the label. */
    public static final int LABEL_GAP = 4;
    /** Width of the selection bar. */
    private static final int BAR_W = 2;
    /** The selection bar's inset within the item, top and bottom. */
    private static final int BAR_INSET_Y = 4;
    /** Status dot size. */
    private static final int DOT = 4;
    /** Sidebar dot position, from the item's right and top edges. */
    private static final int DOT_RIGHT = 3;
    private static final int DOT_TOP = 9;
    /** Dot offset from the item's top edge when the label would run into the dots. */
    private static final int DOT_CORNER_TOP = 2;
    /** Gap between neighbouring status dots. */
    private static final int DOT_LABEL_GAP = 2;
    /** Clearance between the label's end and the dots or the item's right edge. */
    private static final int LABEL_END_PAD = 2;

    // --- rail geometry

    /** Rail dot position, from the item's right and top edges. */
    private static final int RAIL_DOT_RIGHT = 2;
    private static final int RAIL_DOT_TOP = 3;

    // --- behaviour

    /** Lowest alpha of the attention dot's pulse. */
    private static final float ATTENTION_LO = 0.6f;
    /** Per-item duration of the intro reveal. */
    private static final float INTRO_ITEM_MS = 160f;
    /** How far left the items start during the intro reveal. */
    private static final int INTRO_PX = 6;

    /** Per-page markers, read every frame. */
    public interface Status {
        /** Whether the page shows the unsaved-changes dot. */
        default boolean unsaved(int index) {
            return false;
        }

        /** Whether the page shows the pulsing attention dot. */
        default boolean attention(int index) {
            return false;
        }
    }

    /**
     * A page of the bar.
     *
     * @param id       the page id, as matched by {@link #indexOf}
     * @param labelKey translation key of the page label
     * @param icon     the page icon
     */
    public record Item(String id, String labelKey, UiItem icon) {
    }

    @FunctionalInterface
    public interface Listener {
        /**
         * A NEW page became selected ({@code choose()}, by mouse or keyboard). Clicking the
         * already-selected page does NOT call this — see {@link #setReselectListener}.
         */
        void pageSelected(int index, Item item);
    }

    /** The selection bar's position, sprung between items. */
    private final Spring bar = new Spring(Theme.Motion.NAV_OMEGA, Theme.Motion.NAV_ZETA).epsilon(0.05f);
    private final ResetLink resetAll;

    /** False until the bar has been snapped to the selected item since the last layout change. */
    private boolean barPlaced;
    /** False until the reset button has been placed for the current bounds, mode and labels. */
    private boolean resetPlaced;

    private final List<Item> items;
    private final String[] labels;
    /** Measured label widths, refreshed after each re-translation. */
    private final int[] labelWidths;
    /** Per-item hover ramp (the sidebar's unselected-row fill eases in). */
    private final float[] hover;

    private boolean rail;

    private int selected;
    /** Hovered item, {@code -1} for none. Updated in {@link #render}. */
    private int hoveredItem = -1;

    private Listener listener;
    private Status status;
    /** The text epoch the cached {@link #labels} were translated under. */
    private int epoch = Integer.MIN_VALUE;
    /** The {@link #epoch} the {@link #labelWidths} were measured under. */
    private int measuredEpoch = Integer.MIN_VALUE;
    /** Called when the already-selected page is clicked again. */
    private Listener reselectListener;

    /** Start of the intro reveal; {@code Long.MIN_VALUE} when idle. */
    private long introStart = Long.MIN_VALUE;

    /**
     * The fitted layout, used when the standard one does not fit the bar's height;
     * {@code -1} means the standard layout.
     */
    private int fitTop = -1;
    private int fitHeight;
    /** Item gap of the fitted layout. */
    private int fitGap = NavBar.ITEM_GAP;

    /**
     * At least one page is required, so the initial selected index 0 always names a real page. The
     * per-item arrays are sized from the copied list so they stay index-aligned with it.
     */
    public NavBar(List<Item> items, Listener listener) {
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("a navigation bar needs at least one page");
        }
        this.items = List.copyOf(items);
        this.labels = new String[this.items.size()];
        this.labelWidths = new int[this.items.size()];
        this.hover = new float[this.items.size()];
        this.listener = listener;
        this.resetAll = new ResetLink();
        this.resetAll.setVisible(false); // until an owner opts in
        setFocusable(true);
    }

    /** The pages, immutable and index-aligned: {@code items().get(i)} is page {@code i}. */
    public List<Item> items() {
        return items;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A null status shows no dots. Read every frame. */
    public void setStatus(Status status) {
        this.status = status;
    }

    /** Called when the already-selected page is clicked. */
    public void setReselectListener(Listener reselectListener) {
        this.reselectListener = reselectListener;
    }

    /** Switches between the sidebar (icons and labels) and the rail (icons, labels as tooltips). */
    public void setRail(boolean rail) {
        if (this.rail != rail) {
            this.rail = rail;
            // re-layout on the next render
            barPlaced = false;
            resetPlaced = false;
        }
    }

    public boolean isRail() {
        return rail;
    }

    /** A null action hides the reset button. */
    public void setResetAll(Runnable action) {
        resetAll.setOnClick(action);
        resetAll.setVisible(action != null);
        // re-layout on the next render or mouseDown
        resetPlaced = false;
    }

    /** The reset button. */
    public UiButton resetAllButton() {
        return resetAll;
    }

    public int selected() {
        return selected;
    }

    public Item selectedItem() {
        return items.get(selected);
    }

    /** The index of {@code id}'s page, or {@code -1}. */
    public int indexOf(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** Move the selection, gliding the bar. Does NOT fire the listener. */
    public void select(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        selected = index;
        // The target comes from the current layout. If the layout changes later, barPlaced is
        // cleared and render snaps the bar to the new top.
        bar.setTarget(itemTop(index) + BAR_INSET_Y);
    }

    /** Select a new page and notify the listener; reduced motion snaps the bar. */
    public void choose(int index, UiContext ctx) {
        // Re-choosing the current page is a no-op, so the listener fires only on a real change.
        // The keyboard relies on this when it clamps at either end.
        if (index < 0 || index >= items.size() || index == selected) {
            return;
        }
        select(index);
        if (ctx.reducedMotion()) {
            // Snapped after select() set the target, so the bar lands at once instead of gliding.
            bar.snap(itemTop(index) + BAR_INSET_Y);
        }
        ctx.playClick();
        if (listener != null) {
            listener.pageSelected(index, items.get(index));
        }
    }

    /**
     * Arm the intro reveal: each item fades and slides in on its own start, in index order.
     * Reduced motion skips it — the items are simply there.
     */
    public void playIntro(UiContext ctx) {
        this.introStart = ctx.reducedMotion() ? Long.MIN_VALUE : ctx.now();
    }

    /** The item height, shrunk when the items are fitted to a short bar. */
    public int itemHeight() {
        return fitTop >= 0 ? fitHeight : standardItemHeight();
    }

    private int standardItemHeight() {
        // Standard heights: 20 px in the rail, 22 px in the sidebar.
        return rail ? 20 : 22;
    }

    public int itemTop(int index) {
        if (fitTop >= 0) {
            // Example: fitTop 2, fitHeight 18, fitGap 2, so item 3 starts at y + 2 + 3 * 20 = y +
            // 62.
            return y + fitTop + index * (fitHeight + fitGap);
        }
        // Example, standard sidebar: y + 4 + i * 24, so item 2 starts at y + 52.
        return y + (rail ? RAIL_TOP : SIDEBAR_TOP) + index * (itemHeight() + ITEM_GAP);
    }

    /**
     * Fit the items above the reset button (or the bottom pad): when the standard layout does not
     * fit, shrink the top margin and the item height, and drop the gaps if the items would get
     * smaller than an icon.
     */
    private void fitItems() {
        int h = standardItemHeight();
        int top = rail ? RAIL_TOP : SIDEBAR_TOP;
        int gap = ITEM_GAP;
        int n = items.size();
        // Reads the reset button's bounds, so it must run after placeResetButton.
        // layoutResetButton keeps that order.
        int limit = resetAll.isVisible() ? resetAll.y() - ITEM_GAP : y + this.h - NavBar.BOTTOM_PAD;
        int budget = limit - y;
        // Example, sidebar with 5 items: 4 + 5 * 22 + 4 * 2 = 122 px. With a budget of 100: top 2,
        // room 98, height (98 - 8) / 5 = 18, and the gaps stay. With a budget of 80: (78 - 8) / 5
        // = 14 is under an icon, so the gaps go and the height is 78 / 5 = 15.
        int need = top + n * h + (n - 1) * gap;
        int newTop = -1;
        int newH = h;
        if (need > budget) {
            top = Math.min(top, ITEM_GAP);
            int room = Math.max(0, budget - top);
            newH = (room - (n - 1) * gap) / n;
            if (newH < ICON) {
                gap = 0;
                newH = room / n;
            }
            // Never taller than the standard item, and never negative when there is almost no
            // room.
            newH = Math.max(0, Math.min(h, newH));
            newTop = top;
        }
        // Only a real change clears barPlaced, so an unchanged fit does not re-snap a gliding bar.
        if (newTop != fitTop || newH != fitHeight || gap != fitGap) {
            fitTop = newTop;
            fitHeight = newH;
            fitGap = gap;
            barPlaced = false;
        }
    }

    /** Index of the item under the point, else {@code -1}. The inset columns at either side hit
     *  nothing. */
    public int itemAt(double mx, double my) {
        // The INSET_X columns at both sides match the drawn item fills, so the bar's edges never
        // select a page.
        if (mx < x + INSET_X || mx >= x + w - INSET_X) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            int top = itemTop(i);
            if (my >= top && my < top + itemHeight()) {
                return i;
            }
        }
        return -1;
    }

    /** Where the bar currently IS — eased, not the selected item's top. */
    public float barY() {
        return bar.value();
    }

    @Override
    protected void onBoundsChanged() {
        barPlaced = false;
        resetPlaced = false;
    }

    @Override
    public void tick(float dtMs) {
        bar.step(dtMs);
        /** Ease each item's hover ramp toward its target. */
        for (int i = 0; i < hover.length; i++) {
            float target = i == hoveredItem ? 1f : 0f;
            // Items already at their target skip the easing call.
            if (hover[i] != target) {
                hover[i] = Easing.approach(hover[i], target, dtMs, Theme.Motion.HOVER_TAU_MS);
            }
        }
    }

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        /** FIRST — the widths below measure this frame's labels. */
        translate(ctx);

        /** Re-measure after a re-translation. */
        if (measuredEpoch != epoch) {
            for (int i = 0; i < labels.length; i++) {
                labelWidths[i] = ctx.textWidth(labels[i]);
            }
            measuredEpoch = epoch;
        }

        if (!resetPlaced) {
            // Must come before the bar snap below: fitItems can change item tops and clear
            // barPlaced in this same frame.
            layoutResetButton(ctx);
        }
        if (!barPlaced) {
            bar.snap(itemTop(selected) + BAR_INSET_Y);
            barPlaced = true;
        }
        // Taken after layout so the hit test uses this frame's geometry. tick then eases the hover
        // ramps toward it.
        hoveredItem = isHovered() ? itemAt(ctx.mouseX(), ctx.mouseY()) : -1;

        int ix = x + INSET_X;
        int iw = w - 2 * INSET_X;
        int ih = itemHeight();
        /** One clock read per frame, not per item. */
        long now = ctx.now();
        boolean intro = introStart != Long.MIN_VALUE;
        /** The intro is cleared at the bottom once EVERY item has landed. */
        boolean introRunning = false;
        for (int i = 0; i < items.size(); i++) {
            int iy = itemTop(i);
            int offset = 0;
            float alpha = 1f;
            if (intro) {
                // Each item starts 30 ms after the previous one and takes 160 ms. Item 2 starts 60
                // ms after introStart and lands at 220 ms. Before its start t is negative and the
                // clamped alpha is 0.
                float t = (now - introStart - i * Theme.Motion.INTRO_STAGGER_MS) / NavBar.INTRO_ITEM_MS;
                if (t < 1f) {
                    introRunning = true;
                    alpha = Easing.clamp01(t);
                    offset = Math.round(-NavBar.INTRO_PX * (1f - Easing.OUT_BACK.apply(t)));
                }
                // Items whose turn has not come are skipped, not drawn at zero alpha.
                if (alpha <= 0f) {
                    continue;
                }
            }
            if (alpha < 1f) {
                c.pushAlpha(alpha);
            }
            drawItem(c, ctx, i, ix + offset, iy, iw, ih);
            if (alpha < 1f) {
                c.popAlpha();
            }
        }
        if (intro && !introRunning) {
            introStart = Long.MIN_VALUE;
        }

        /** The bar is drawn once, at the eased position, over the items. */
        int barTop = Math.round(bar.value());
        // Example: a standard sidebar item of 22 px gives a 14 px bar, 4 px in from top and
        // bottom.
        int barH = ih - 2 * BAR_INSET_Y;
        c.fill(ix, barTop, ix + BAR_W, barTop + barH, Theme.AMBER);

        /** Keyboard focus rings the selected item. */
        if (showsFocusRing(ctx)) {
            Paint.focusRing(c, ix, itemTop(selected), iw, ih, BAR_W);
        }

        if (resetAll.isVisible()) {
            resetAll.draw(c, ctx);
        }

        if (hoveredItem >= 0) {
            // The selected page shows the default cursor because clicking it does not change the
            // page.
            ctx.requestCursor(hoveredItem == selected ? UiCursor.DEFAULT : UiCursor.POINTER);
        }
    }

    private void drawItem(UiCanvas c, UiContext ctx, int i, int ix, int iy, int iw, int ih) {
        boolean active = i == selected;
        /** Selection fill, or the hover fill eased in by the ramp. */
        if (active) {
            Paint.roundRect(c, ix, iy, iw, ih, BAR_W, Theme.SURFACE_3);
        } else if (hover[i] > 0f) {
            Paint.roundRect(c, ix, iy, iw, ih, BAR_W, Theme.mulAlpha(Theme.SURFACE_2, hover[i]));
        }

        var item = items.get(i);
        boolean todo = status != null && status.unsaved(i);
        boolean fresh = status != null && status.attention(i);
        int iconY = iy + (ih - ICON) / 2;
        /** Dot position is shared by the label clearance check and the dot drawing below. */
        int dotRight = rail ? ix + iw - RAIL_DOT_RIGHT - DOT : ix + iw - DOT_RIGHT - DOT;
        int dotTop = rail ? iy + RAIL_DOT_TOP : iy + DOT_TOP;
        if (rail) {
            /** Centred, one pixel right, never closer than 2 to the item's left edge. */
            int boxW = Math.max(2, (iw - ICON) / 2 + 1);
            c.item(item.icon(), ix + boxW, iconY);
        } else {
            c.item(item.icon(), ix + SIDEBAR_ICON_X, iconY);
            int lx = ix + SIDEBAR_ICON_X + ICON + LABEL_GAP;

            /** Move the dots up to the corner when the label would run into them. */
            int dots = (todo ? 1 : 0) + (fresh ? 1 : 0);
            int labelW = labelWidths[i];
            // The label's available width, from lx to INSET_X short of the item's right edge.
            int labelRoom = ix + iw - INSET_X - lx;
            // Each dot beyond the first reserves DOT + DOT_LABEL_GAP = 6 more pixels. With two
            // dots the label must end 8 px further left to keep the dots at DOT_TOP.
            int neededClearance = dotRight - LABEL_END_PAD - (dots - 1) * (DOT + DOT_LABEL_GAP) - lx;
            if (dots > 0 && labelW > neededClearance) {
                dotTop = iy + DOT_CORNER_TOP;
            }
            /** Trim the label only when it overruns the item. */
            String shown = labelW <= labelRoom ? labels[i] : ctx.trim(labels[i], Math.max(0, labelRoom));
            int textColour = active ? Theme.AMBER_HI : Theme.lerpArgb(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, hover[i]);
            // (ih - 8) / 2 centres the 8 px text line in the item.
            c.text(shown, lx, iy + (ih - 8) / 2, textColour, false);
        }

        /** The attention dot pulses with ambient motion and sits left of the unsaved dot. */
        if (fresh) {
            float pulse = ctx.ambientMotion() ? Easing.pulse(ctx.now(), 1.2f, NavBar.ATTENTION_LO, 1f) : 1f;
            Paint.dot(c, dotRight, dotTop, DOT, Theme.mulAlpha(Theme.GREEN, pulse));
            // The unsaved dot is then drawn 6 px further left, matching the spacing assumed in the
            // clearance check.
            dotRight -= DOT + DOT_LABEL_GAP;
        }
        if (todo) {
            Paint.dot(c, dotRight, dotTop, DOT, Theme.AMBER);
        }

        // Also shown for keyboard focus on the selected item, so a label is reachable without a
        // mouse.
        if (rail && (i == hoveredItem || (active && showsFocusRing(ctx)))) {
            /** The rail shows the label as a tooltip on hover or keyboard focus. */
            ctx.requestTooltip(item, labels[i], null, ix, iy, iw, ih, i != hoveredItem);
        }
    }

    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        if (!resetPlaced) {
            // A click can arrive before the first render after a layout change. Placing here keeps
            // the hit tests on current bounds.
            layoutResetButton(ctx);
        }
        // Tried before contains(), so the button gets the click wherever its bounds lie.
        if (resetAll.isVisible() && resetAll.mouseDown(mx, my, button, ctx)) {
            return true; // the reset button takes the click first
        }
        if (!contains(mx, my)) {
            return false;
        }
        int hit = itemAt(mx, my);
        // Other buttons on an item are consumed without selecting. A miss between items returns
        // false.
        if (hit < 0 || button != 0) {
            return hit >= 0;
        }
        if (isFocusable()) {
            // Focus is taken before the selection changes, so arrow keys continue from the clicked
            // page.
            ctx.focus().focus(this, false);
        }
        if (hit == selected) {
            /** Clicking the selected page again notifies the reselect listener instead. */
            if (reselectListener != null) {
                reselectListener.pageSelected(hit, items.get(hit));
            }
            return true;
        }
        choose(hit, ctx);
        return true;
    }

    @Override
    public boolean key(int key, int mods, UiContext ctx) {
        if (UiKeys.ctrl(mods) || UiKeys.alt(mods)) {
            return false; // Ctrl/Alt combinations are left to others
        }
        /** No wrap: at either end the key does nothing. */
        switch (key) {
            // At either end choose() does nothing, but the key is still reported handled.
            case GLFW.GLFW_KEY_UP -> choose(Math.max(0, selected - 1), ctx);
            case GLFW.GLFW_KEY_DOWN -> choose(Math.min(items.size() - 1, selected + 1), ctx);
            case GLFW.GLFW_KEY_HOME -> choose(0, ctx);
            case GLFW.GLFW_KEY_END -> choose(items.size() - 1, ctx);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Just the selected page's label. */
    @Override
    public String narration(UiContext ctx) {
        // Narration can be asked for before any render, so the labels are resolved here too.
        translate(ctx);
        return labels[selected];
    }

    /**
     * One re-translate door for {@link #render} and {@link #narration}: on a text epoch change the
     * labels are re-resolved, and the widths and the reset button are marked for refresh.
     */
    private void translate(UiContext ctx) {
        if (epoch != ctx.textEpoch()) {
            for (int i = 0; i < items.size(); i++) {
                labels[i] = ctx.tr(items.get(i).labelKey());
            }
            measuredEpoch = Integer.MIN_VALUE; // same re-translate, same re-measure
            epoch = ctx.textEpoch();
            resetPlaced = false; // the reset label may have changed too
        }
    }

    /** Place the reset button, then fit the items above it. */
    private void layoutResetButton(UiContext ctx) {
        placeResetButton(ctx);
        fitItems();
    }

    /**
     * Place the reset button: in the rail an icon button centred at the bottom, with the label as
     * its tooltip; in the sidebar a text link wrapped to at most two lines, the overflow trimmed
     * onto the last one.
     */
    private void placeResetButton(UiContext ctx) {
        translate(ctx); // the label must be current

        // Set before the early rail return so both branches count as placed.
        resetPlaced = true;
        resetAll.rail = rail;
        if (rail) {
            int size = ICON;
            resetAll.label("").icon(Sprites.RESET);
            resetAll.setTooltip(ctx.tr(NavBar.RESET_ALL_KEY), null);
            // Example: with w 24, the 16 px icon button sits at x + 4, its bottom BOTTOM_PAD above
            // the bar's bottom.
            resetAll.setBounds(x + (w - size) / 2, y + h - NavBar.BOTTOM_PAD - size, size, size);
            return;
        }

        resetAll.icon(null).labelKey(RESET_ALL_KEY);
        resetAll.setTooltip(null, null);
        int bw = w - 2 * INSET_X;
        // Example: with w 100, the button is 96 px wide and the text column 88 px.
        int col = bw - 2 * LABEL_GAP;
        List<String> whole = ctx.wrap(resetAll.labelText(ctx), col);
        int take = Math.min(ResetLink.MAX_LINES, whole.size());
        String[] lines = new String[take];
        for (int i = 0; i < take; i++) {
            lines[i] = whole.get(i);
        }
        /** Never drop words: overflow rides the last line, trimmed to the column. */
        if (whole.size() > take) {
            lines[take - 1] = ctx.trim(String.join(" ", whole.subList(take - 1, whole.size())), col);
        }
        resetAll.lines = lines;
        /** At least an icon button's height. */
        int bh = Math.max(16, take * 10 + 6);
        resetAll.setBounds(x + INSET_X, y + h - NavBar.BOTTOM_PAD - bh, bw, bh);
    }

    /**
     * The reset-all link: a danger-ghost button, drawn as its wrapped label lines in the sidebar
     * and as the plain button in the rail.
     */
    private static final class ResetLink extends UiButton {
        final static int PAD_X = 4;
        final static int MAX_LINES = 2;
        boolean rail;
        String[] lines = new String[0];

        ResetLink() {
            super(UiButton.Variant.DANGER_GHOST, null);
        }

        @Override
        protected void render(UiCanvas c, UiContext ctx) {
            /** The rail keeps the plain button look. */
            if (rail) {
                super.render(c, ctx);
                return;
            }
            boolean enabled = isEnabled();
            int bx = x + shakeOffset(), dy = pressOffset();
            if (isHovered() && enabled) {
                Paint.roundRect(c, bx, y + dy, w, h - dy, 2, Theme.SURFACE_2);
            }
            int ink = enabled ? Theme.DANGER : Theme.TEXT_MUTED;
            /** The block of lines is centred vertically in the button. */
            int ty = y + (h - (lines.length * 10 - 2)) / 2 + dy;
            for (int i = 0; i < lines.length; i++) {
                c.text(lines[i], bx + PAD_X, ty + i * 10, ink, false);
            }
            if (showsFocusRing(ctx)) {
                Paint.focusRing(c, bx, y + dy, w, h - dy, 2);
            }
            if (isHovered()) {
                ctx.requestCursor(enabled ? UiCursor.POINTER : UiCursor.NOT_ALLOWED);
            }
        }
    }
}
