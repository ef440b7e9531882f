/*
 * Draws a delayed, fading tooltip for whatever hover request the context reports each frame, and
 * remembers the box it last placed. Each frame, render reads the request, advances the delay timer
 * and the alpha, then calls draw while the tooltip is still visible. The request's owner is
 * compared by identity, so a request from the same owner keeps its timer and fade. draw wraps the
 * title and body, sizes the box, picks a position from the anchor and the optional scoping width,
 * and stores that position in the box fields that the getters expose.
 */
package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;

import java.util.List;

/**
 * The styled tooltip overlay. Driven by {@link UiContext#tooltip()}: while a hover request is
 * active it waits out the 350 ms delay, fades in, tracks the anchor, and fades out once the
 * request goes away; the last content stays rendered for the fade-out.
 *
 * <p>Placement prefers below the anchor when it fits, else above, clamped to the screen margin;
 * a scoping width caps the box and changes the alignment.
 */
public final class TooltipLayer {
    private static final int ANCHOR_GAP = 2;
    private static final int SCREEN_MARGIN = 2;
    private static final int TITLE_GAP = 2;

    private Object owner;
    private String title;
    private String body;
    private int anchorX0;
    private int anchorY0;
    private int anchorX1;
    private int anchorY1;
    private int withinWidth;
    private boolean withinBelow;

    /**
     * waitMs counts up from zero by frame time until it reaches the delay. alpha stays within 0 to
     * 1.
     */
    private float waitMs;
    private float alpha;

    /**
     * Only draw sets these fields, so after the tooltip is hidden they keep the last placement.
     */
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;

    public void render(UiCanvas c, UiContext ctx) {
        UiContext.TooltipRequest request = ctx.tooltip();
        // This is the share of a full fade covered this frame. For example, a 16 ms step with a
        // 160 ms fade moves alpha by 0.1.
        float fadeStep = ctx.stepMs() / Theme.Motion.TOOLTIP_FADE_MS;
        if (request.active()) {
            if (request.owner() != owner) {
                // New subject: start the delay over and fade from nothing.
                owner = request.owner();
                waitMs = 0.0f;
                alpha = 0.0f;
            }
            // The text and anchor are refreshed on every active frame, so the box follows a moving
            // anchor.
            title = request.title();
            body = request.body();
            anchorX0 = request.x0();
            anchorY0 = request.y0();
            anchorX1 = request.x1();
            anchorY1 = request.y1();
            withinWidth = request.withinWidth();
            withinBelow = request.belowWithin();

            // An immediate request skips only the delay. The tooltip still fades in from its
            // current alpha.
            if (request.immediate()) {
                waitMs = Theme.Motion.TOOLTIP_DELAY_MS;
            } else if (waitMs < Theme.Motion.TOOLTIP_DELAY_MS) {
                waitMs += ctx.dt();
            }
            if (waitMs >= Theme.Motion.TOOLTIP_DELAY_MS) {
                alpha = Math.min(1f, alpha + fadeStep);
            }
        } else if (owner != null) {
            alpha = Math.max(0f, alpha - fadeStep);
            if (alpha <= 0f) {
                owner = null;
                title = null;
                body = null;
            }
        }
        // While the delay runs, alpha is still 0, so nothing is drawn.
        if (owner == null || alpha <= 0.0f) {
            return;
        }
        draw(c, ctx);
    }

    /** Drops any visible or pending tooltip. */
    public void hide() {
        // Unlike the fade-out, this clears everything at once. The box fields are left untouched.
        owner = null;
        title = null;
        body = null;
        alpha = 0.0f;
        waitMs = 0.0f;
    }

    public boolean visible() {
        return owner != null && alpha > 0.0f;
    }

    public float alpha() {
        return alpha;
    }

    public Object owner() {
        return owner;
    }

    public int boxX() {
        return boxX;
    }

    public int boxY() {
        return boxY;
    }

    public int boxWidth() {
        return boxW;
    }

    public int boxHeight() {
        return boxH;
    }

    private void draw(UiCanvas c, UiContext ctx) {
        int pad = Theme.Metrics.TOOLTIP_PAD;
        int maxBox = Theme.Metrics.TOOLTIP_MAX_W;
        if (withinWidth > 0) {
            maxBox = Math.min(maxBox, withinWidth);
        }
        // The floor of 1 keeps wrap from getting a zero or negative width. For example, a scoping
        // width of 4 with a pad of 4 gives -4, which becomes 1.
        int maxText = Math.max(1, maxBox - 2 * pad);

        List<String> titleLines = (title == null || title.isEmpty()) ? null : ctx.wrap(title, maxText);
        List<String> bodyLines = (body == null || body.isEmpty()) ? null : ctx.wrap(body, maxText);
        int lines = (titleLines == null ? 0 : titleLines.size()) + (bodyLines == null ? 0 : bodyLines.size());
        // Returning here leaves the box fields at their previous values.
        if (lines == 0) {
            return;
        }
        int textW = Math.max(widest(ctx, titleLines), widest(ctx, bodyLines));
        boxW = textW + 2 * pad;
        // Lines sit 10 px apart, and the last line gives back 2 px of its spacing. With one title
        // line and one body line this gives 2*pad + 18 + TITLE_GAP.
        boxH = 2 * pad + lines * 10 - 2
                + (titleLines != null && bodyLines != null ? TITLE_GAP : 0);

        int screenW = c.width();
        int screenH = c.height();
        int below = anchorY1 + ANCHOR_GAP;
        int above = anchorY0 - ANCHOR_GAP - boxH;

        if (withinWidth > 0 && withinBelow) {
            // Scoped and below: left-aligned to the anchor.
            boxX = Math.max(SCREEN_MARGIN, Math.min(anchorX0, screenW - SCREEN_MARGIN - boxW));
            boxY = Math.max(SCREEN_MARGIN, Math.min(below, screenH - SCREEN_MARGIN - boxH));
        } else if (withinWidth > 0) {
            // Scoped: right-aligned to the anchor, above it when there is room.
            boxX = Math.max(SCREEN_MARGIN, Math.min(anchorX1 - boxW, screenW - SCREEN_MARGIN - boxW));
            // The tooltip goes above whenever that clears the top margin. Otherwise it goes below,
            // pulled up to fit the bottom margin.
            boxY = above >= SCREEN_MARGIN ? above : Math.min(below, screenH - SCREEN_MARGIN - boxH);
        } else {
            boxX = Math.max(SCREEN_MARGIN, Math.min(anchorX0, screenW - SCREEN_MARGIN - boxW));
            // Below is used if it fits, then above, and last the box is pinned to the bottom
            // margin but not above the top margin.
            if (below + boxH <= screenH - SCREEN_MARGIN) {
                boxY = below;
            } else if (above >= SCREEN_MARGIN) {
                boxY = above;
            } else {
                boxY = Math.max(SCREEN_MARGIN, screenH - SCREEN_MARGIN - boxH);
            }
        }

        // The push and pop pair wraps every paint call, so the fade applies to the shadow, the
        // panel and the text.
        c.pushAlpha(alpha);
        Paint.dropShadow(c, boxX, boxY, boxW, boxH, 2, Theme.SHADOW);
        Paint.roundPanel(c, boxX, boxY, boxW, boxH, 2, Theme.TOOLTIP_BG, Theme.AMBER_LO);

        int ty = boxY + pad;
        if (titleLines != null) {
            for (int i = 0; i < titleLines.size(); i++) {
                c.text(titleLines.get(i), boxX + pad, ty, Theme.TEXT_PRIMARY, false);
                ty += 10;
            }
            if (bodyLines != null) {
                // The gap is added only when both parts exist, matching the extra height added to
                // boxH.
                ty += TITLE_GAP;
            }
        }
        if (bodyLines != null) {
            for (int i = 0; i < bodyLines.size(); i++) {
                c.text(bodyLines.get(i), boxX + pad, ty, Theme.TEXT_SECONDARY, false);
                ty += 10;
            }
        }
        c.popAlpha();
    }

    /**
     * Returns 0 for a null list, so a missing title or body adds no width.
     */
    private static int widest(UiContext ctx, List<String> lines) {
        if (lines == null) {
            return 0;
        }
        int widest = 0;
        for (int i = 0; i < lines.size(); i++) {
            widest = Math.max(widest, ctx.textWidth(lines.get(i)));
        }
        return widest;
    }
}
