package dev.ixdevan.swinginglanterns.client.ui.theme;

import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;

/**
 * Pixel paint primitives: rounded shapes drawn as stacks of horizontal spans.
 *
 * <p>Every shape is emitted through {@link UiCanvas#fill} as integer spans over a
 * fixed corner-inset profile table. Fills paint the radius-shrunk rect;
 * {@link #roundBorder} paints the full rect's own boundary;
 * {@link #roundPanel} composes them so the fill sits inside its border.
 */
public final class Paint {

    private Paint() {}

    // ── corner profiles ──────────────────────────────────────────────────────
    // Rows inset from each top/bottom edge, one int per row. Shared by all four
    // corners and mirrored for the bottom half; radii are clamped to [0,3].

    private static final int[] R0 = {};
    /**
     * Radius 3: row 0 is inset 3, rows 1 and 2 are inset 1, then the straight edge begins.
     */
    private static final int[] R1 = {1};
    private static final int[] R2 = {2, 1};
    private static final int[] R3 = {3, 1, 1};

    // ── rounded shapes ───────────────────────────────────────────────────────

    /** Rows per corner for {@code radius}. */
    public static int profileRows(int radius) {
        return profile(radius).length;
    }

    /** Inset, in pixels, of row {@code row} (0 = top edge) from the rect edge. */
    public static int profileInset(int radius, int row) {
        // row must lie in 0..profileRows(radius)-1; any other row throws
        // ArrayIndexOutOfBoundsException.
        return profile(radius)[row];
    }

    /**
     * The largest radius in [0,3] that fits this size: the height must cover
     * 2·rows+1 pixels and the width twice the first row's inset plus one.
     */
    public static int fitRadius(int radius, int w, int h) {
        // Clamped first. Radius 3 on a 10×6 rect needs h ≥ 7, so it drops to 2, which needs h ≥ 5
        // and w ≥ 5.
        int r = Math.max(0, Math.min(radius, 3));
        for (; r > 0; r--) {
            int[] p = profile(r);
            if (h >= 2 * p.length + 1 && w >= 2 * p[0] + 1) return r;
        }
        // Radius 0 has no rows and fits any size.
        return r;
    }

    /**
     * Fills a rounded rect: one fill per corner row at the top and bottom, then
     * one straight band for the middle.
     */
    public static void roundRect(UiCanvas c, int x, int y, int w, int h, int radius, int argb) {
        if (w <= 0 || h <= 0 || argb >>> 24 == 0) return;
        // fitRadius guarantees h ≥ 2n+1, so the top and bottom corner rows never meet and no row
        // is filled twice.
        int[] p = profile(fitRadius(radius, w, h));
        int n = p.length;
        for (int i = 0; i < n; i++) {
            fill(c, x + p[i], y + i,             x + w - p[i], y + i + 1, argb);
            fill(c, x + p[i], y + h - 1 - i,     x + w - p[i], y + h - i, argb);
        }
        fill(c, x, y + n, x + w, y + h - n, argb);
    }

    /**
     * Strokes the perimeter one pixel deep, on the full rect. Rows 1..n-1 are two
     * short strips per side —
     * {@code [inset[i], max(inset[i-1], inset[i]+1)]}, so a step can never open a
     * hole in the perimeter.
     */
    public static void roundBorder(UiCanvas c, int x, int y, int w, int h, int radius, int argb) {
        if (w <= 0 || h <= 0 || argb >>> 24 == 0) return;
        if (h <= 2 || w <= 2) {
            // Too small for a hollow outline: fill it solid instead.
            roundRect(c, x, y, w, h, radius, argb);
            return;
        }
        int[] p = profile(fitRadius(radius, w, h));
        int n = p.length;
        int top = n == 0 ? 0 : p[0];
        // The top and bottom edges start p[0] in from each side; the strips below step down from
        // there.
        fill(c, x + top,         y,     x + w - top,         y + 1,     argb);
        fill(c, x + top,         y + h - 1, x + w - top,     y + h,     argb);
        for (int i = 1; i < n; i++) {
            // The band reaches back to the previous row's inset so each strip touches the row
            // above. With {3,1,1}, row 1 spans pixels 1..2 and meets the top edge at 3; row 2 is
            // pixel 1 alone.
            int band = Math.max(p[i] + 1, p[i - 1]);
            sideStrips(c, x, y + i,         w, p[i], band, argb);
            sideStrips(c, x, y + h - 1 - i, w, p[i], band, argb);
        }
        // The sides start below the corner rows. With no rows they start at 1, under the top edge
        // already drawn.
        int vTop = Math.max(n, 1);
        fill(c, x,         y + vTop, x + 1,     y + h - vTop, argb);
        fill(c, x + w - 1, y + vTop, x + w,     y + h - vTop, argb);
    }

    /** A filled body inside a one-pixel border; rects of 2 px or less in either
     *  axis are filled with the border colour only. */
    public static void roundPanel(UiCanvas c, int x, int y, int w, int h, int radius,
                                  int fillArgb, int borderArgb) {
        if (w <= 2 || h <= 2) {
            roundRect(c, x, y, w, h, radius, borderArgb);
            return;
        }
        // Fitted once on the full rect. The fill uses one less so its curve sits inside the
        // border; radius 3 on 20×10 gives an 18×8 fill at radius 2.
        int r = fitRadius(radius, w, h);
        roundBorder(c, x, y, w, h, r, borderArgb);
        roundRect(c, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), fillArgb);
    }

    /** A one-pixel shadow below the shape plus the steps of its lower corners.
     *  The default colour is black at alpha 0x60. */
    public static void dropShadow(UiCanvas c, int x, int y, int w, int h, int radius) {
        dropShadow(c, x, y, w, h, radius, Theme.SHADOW);
    }

    public static void dropShadow(UiCanvas c, int x, int y, int w, int h, int radius, int argb) {
        if (w <= 0 || h <= 0 || argb >>> 24 == 0) return;
        int[] p = profile(fitRadius(radius, w, h));
        for (int i = 0; i < p.length; i++) {
            // A notch shows only where a bottom corner row is more inset than the row above it,
            // and only the notch is shaded. With {3,1,1}, the bottom row gets pixels 1..2 from
            // each side and row h-3 gets pixel 0.
            int inset = rowInset(p, h, h - 1 - i);
            int below = rowInset(p, h, h - 2 - i);
            if (inset > below) {
                sideStrips(c, x, y + h - 1 - i, w, below, inset, argb);
            }
        }
        int last = rowInset(p, h, h - 1);
        // The line under the shape spans only the bottom row's width, so it follows the rounded
        // corners.
        fill(c, x + last, y + h, x + w - last, y + h + 1, argb);
    }

    /** Rounded vertical gradient from {@code topArgb} to {@code bottomArgb}. */
    public static void roundGradientV(UiCanvas c, int x, int y, int w, int h, int radius,
                                      int topArgb, int bottomArgb) {
        gradientShape(c, x, y, w, h, radius, topArgb, bottomArgb, 0);
    }

    /**
     * Rounded vertical gradient whose bottom row is painted in {@code lipArgb}
     * when that colour is not fully transparent.
     */
    public static void roundGradientV(UiCanvas c, int x, int y, int w, int h, int radius,
                                      int topArgb, int bottomArgb, int lipArgb) {
        gradientShape(c, x, y, w, h, radius, topArgb, bottomArgb, lipArgb);
    }

    private static void gradientShape(UiCanvas c, int x, int y, int w, int h, int radius,
                                      int topArgb, int bottomArgb, int lipArgb) {
        if (w <= 0 || h <= 0) return;
        // A lip with zero alpha means no lip.
        boolean lip = lipArgb >>> 24 != 0;
        int[] p = profile(fitRadius(radius, w, h));
        int n = p.length;
        for (int i = 0; i < n; i++) {
            int topY = i;
            int botY = h - 1 - i;
            // Each corner row takes the colour at its own centre; with h 10, row 0 uses t = 0.05.
            fill(c, x + p[i], y + topY, x + w - p[i], y + topY + 1,
                    rowColour(topArgb, bottomArgb, topY, h));
            // The lip replaces the interpolated colour of the bottom row.
            int botArgb = lip && botY == h - 1 ? lipArgb : rowColour(topArgb, bottomArgb, botY, h);
            fill(c, x + p[i], y + botY, x + w - p[i], y + botY + 1, botArgb);
        }
        int mid0 = n;
        int mid1 = h - n;
        if (lip && n == 0) {
            // No corner rows: the lip takes the last row of the middle band.
            fill(c, x, y + h - 1, x + w, y + h, lipArgb);
            mid1 = h - 1;
        }
        if (mid1 > mid0) {
            // The band's end colours are taken at its edges, mid0/h and mid1/h.
            c.gradientV(x, y + mid0, x + w, y + mid1,
                    Theme.lerpArgb(topArgb, bottomArgb, (float) mid0 / h),
                    Theme.lerpArgb(topArgb, bottomArgb, (float) mid1 / h));
        }
    }

    /** The gradient colour at the centre of row {@code row}. */
    private static int rowColour(int topArgb, int bottomArgb, int row, int h) {
        return Theme.lerpArgb(topArgb, bottomArgb, (row + 0.5f) / h);
    }

    /**
     * Dashed outline on the full rect, 2 px on and 2 px off; the corners are left
     * open by the clamped radius.
     */
    public static void dashedOutline(UiCanvas c, int x, int y, int w, int h, int radius, int argb) {
        if (w <= 0 || h <= 0 || argb >>> 24 == 0) return;
        // Clamped like fitRadius, but not fitted to the rect's size.
        int r = Math.max(0, Math.min(radius, 3));
        dashesH(c, x + r, x + w - r, y, argb);
        // Skipped for a 1 px high rect, whose single row would otherwise be dashed twice.
        if (h > 1) dashesH(c, x + r, x + w - r, y + h - 1, argb);
        // The sides start at least 1 px in, so they never overlap the top and bottom rows.
        int o = Math.max(r, 1);
        dashesV(c, x, y + o, y + h - o, argb);
        if (w > 1) dashesV(c, x + w - 1, y + o, y + h - o, argb);
    }

    /** Row {@code y} from x0 to x1 (exclusive), 2 px on and 2 px off. */
    private static void dashesH(UiCanvas c, int x0, int x1, int y, int argb) {
        for (int x = x0; x < x1; x += 4) fill(c, x, y, Math.min(x + 2, x1), y + 1, argb);
    }

    /** Column {@code x} from y0 to y1 (exclusive), 2 px on and 2 px off. */
    private static void dashesV(UiCanvas c, int x, int y0, int y1, int argb) {
        for (int y = y0; y < y1; y += 4) fill(c, x, y, x + 1, Math.min(y + 2, y1), argb);
    }

    // ── hairlines ────────────────────────────────────────────────────────────

    public static void hairlineH(UiCanvas c, int x0, int x1, int y, int argb) {
        if (argb >>> 24 == 0) return;
        fill(c, x0, y, x1, y + 1, argb);
    }

    public static void hairlineV(UiCanvas c, int x, int y0, int y1, int argb) {
        if (argb >>> 24 == 0) return;
        fill(c, x, y0, x + 1, y1, argb);
    }

    /**
     * A 1 px line from (x0, y0) to (x1, y1), both ends included. Steps along the
     * major axis, rounds the minor coordinate, and paints each run of equal minor
     * coordinate as one fill. Horizontal and vertical lines are one fill.
     */
    public static void steppedLine(UiCanvas c, int x0, int y0, int x1, int y1, int argb) {
        if (argb >>> 24 == 0) return;
        int dx = x1 - x0;
        int dy = y1 - y0;
        // An axis-aligned line is a single fill covering both ends.
        if (dx == 0 || dy == 0) {
            fill(c, Math.min(x0, x1), Math.min(y0, y1),
                    Math.max(x0, x1) + 1, Math.max(y0, y1) + 1, argb);
            return;
        }
        // Stepping along the longer axis gives one pixel per major step, so the line has no gaps.
        if (Math.abs(dy) >= Math.abs(dx)) {
            int step = dy > 0 ? 1 : -1;
            int runStart = y0;
            int runX = x0;
            for (int y = y0 + step; ; y += step) {
                // One step past the end marks termination: no coordinate is computed there and the
                // last run is flushed. (0,0)→(1,3) gives runs x=0 over y 0..1 and x=1 over y 2..3.
                int x = y == y1 + step ? Integer.MIN_VALUE : x0 + Math.round((float) (y - y0) * dx / dy);
                if (y == y1 + step || x != runX) {
                    // min/max order the span so runs stepping upward fill correctly.
                    fill(c, runX, Math.min(runStart, y - step), runX + 1, Math.max(runStart, y - step) + 1, argb);
                    if (y == y1 + step) break;
                    runStart = y;
                    runX = x;
                }
            }
        } else {
            int step = dx > 0 ? 1 : -1;
            int runStart = x0;
            int runY = y0;
            for (int x = x0 + step; ; x += step) {
                int y = x == x1 + step ? Integer.MIN_VALUE : y0 + Math.round((float) (x - x0) * dy / dx);
                if (x == x1 + step || y != runY) {
                    fill(c, Math.min(runStart, x - step), runY, Math.max(runStart, x - step) + 1, runY + 1, argb);
                    if (x == x1 + step) break;
                    runStart = x;
                    runY = y;
                }
            }
        }
    }

    // ── markers and pointers ─────────────────────────────────────────────────

    /** Solid rounded square in {@code argb}. */
    public static void dot(UiCanvas c, int x, int y, int size, int argb) {
        roundRect(c, x, y, size, size, 3, argb);
    }

    /** Filled circle of radius {@code r} (diameter 2r+1); each row's half-width is
     *  sqrt(r² − dy²) rounded to the nearest integer. */
    public static void disc(UiCanvas c, int cx, int cy, int r, int argb) {
        if (r < 0 || argb >>> 24 == 0) return;
        // With r 2, the rows are 1, 5, 5, 5 and 1 pixels wide.
        for (int dy = -r; dy <= r; dy++) {
            int half = halfWidth(r, dy);
            fill(c, cx - half, cy + dy, cx + half + 1, cy + dy + 1, argb);
        }
    }

    /** Hollow circle: the two edge runs of each disc row outside the radius r-1 disc. */
    public static void ring(UiCanvas c, int cx, int cy, int r, int argb) {
        if (r < 0 || argb >>> 24 == 0) return;
        for (int dy = -r; dy <= r; dy++) {
            int outer = halfWidth(r, dy);
            // Rows beyond the inner radius, at the very top and bottom, are drawn solid.
            int inner = Math.abs(dy) <= r - 1 ? halfWidth(r - 1, dy) : -1;
            if (inner < 0) {
                fill(c, cx - outer, cy + dy, cx + outer + 1, cy + dy + 1, argb);
            } else {
                // At least 1 px per side keeps the ring unbroken. Because inner ≥ 0, the two
                // strips never overlap. With r 2, the middle row draws cx±2 and rows ±1 draw
                // two-pixel strips.
                int band = Math.max(1, outer - inner);
                fill(c, cx - outer,         cy + dy, cx - outer + band,     cy + dy + 1, argb);
                fill(c, cx + outer + 1 - band, cy + dy, cx + outer + 1,     cy + dy + 1, argb);
            }
        }
    }

    /** Down-pointing filled triangle, apex at ({@code cx}, {@code y + rows - 1}). */
    public static void triangleDown(UiCanvas c, int cx, int y, int rows, int argb) {
        for (int i = 0; i < rows; i++) {
            // Row 0 is widest at 2·rows−1 pixels; rows ≤ 0 draws nothing.
            int half = rows - 1 - i;
            fill(c, cx - half, y + i, cx + half + 1, y + i + 1, argb);
        }
    }

    /** Up-pointing filled triangle, apex at ({@code cx}, {@code y}). */
    public static void triangleUp(UiCanvas c, int cx, int y, int rows, int argb) {
        for (int i = 0; i < rows; i++) {
            fill(c, cx - i, y + i, cx + i + 1, y + i + 1, argb);
        }
    }

    /** The focus ring: a one-pixel border just outside a rounded rect. */
    public static void focusRing(UiCanvas c, int x, int y, int w, int h, int radius) {
        // A radius one larger keeps the ring concentric with the shape's corners, capped at the
        // largest profile, 3.
        roundBorder(c, x - 1, y - 1, w + 2, h + 2, Math.min(3, radius + 1), Theme.FOCUS);
    }

    /**
     * A pill of two cap sprites with a fill stitched between them. Narrower than
     * both caps together, it falls back to a rounded rect of the left cap's height.
     */
    public static void pill(UiCanvas c, int x, int y, int w, Sprites.Sprite leftCap, Sprites.Sprite rightCap, int argb) {
        if (argb >>> 24 == 0 || w <= 0) return;
        // The fallback uses radius 2 and takes its height from the left cap only.
        if (w < leftCap.w() + rightCap.w()) {
            roundRect(c, x, y, w, leftCap.h(), 2, argb);
            return;
        }
        Sprites.draw(c, leftCap, x, y, argb);
        fill(c, x + leftCap.w(), y, x + w - rightCap.w(), y + leftCap.h(), argb);
        Sprites.draw(c, rightCap, x + w - rightCap.w(), y, argb);
    }

    // ── tracked text ─────────────────────────────────────────────────────────

    /**
     * Draws {@code s} one code point per call, adding {@code tracking} pixels
     * between glyphs. Returns the drawn width, without a trailing gap.
     */
    public static int trackedText(UiCanvas c, String s, int x, int y, int argb, int tracking, boolean shadow) {
        int at = x;
        for (int i = 0, len = s.length(); i < len; ) {
            int cp = s.codePointAt(i);
            String glyph = glyph(s, i, cp);
            c.text(glyph, at, y, argb, shadow);
            at += c.textWidth(glyph);
            i += Character.charCount(cp);
            // The gap goes only between glyphs, so the returned width has no trailing tracking.
            if (i < len) at += tracking;
        }
        return at - x;
    }

    /** The tracked width, summed in the same integer steps {@link #trackedText}
     *  advances through, so measure and paint agree exactly. */
    public static int trackedWidth(UiCanvas c, String s, int tracking) {
        int width = 0;
        int glyphs = 0;
        for (int i = 0, len = s.length(); i < len; ) {
            int cp = s.codePointAt(i);
            width += c.textWidth(glyph(s, i, cp));
            glyphs++;
            i += Character.charCount(cp);
        }
        // Three 5 px glyphs at tracking 1 measure 17.
        return glyphs == 0 ? 0 : width + tracking * (glyphs - 1);
    }

    private static final String[] GLYPHS = new String[0x2600];

    /** A cached one-char string for code points below the cache size; other code
     *  points are cut from {@code s}. */
    private static String glyph(String s, int index, int cp) {
        // Code points below 0x2600 lie in the BMP, so the char cast is lossless. Larger ones,
        // including surrogate pairs, are cut from s.
        if (cp >= GLYPHS.length) return s.substring(index, index + Character.charCount(cp));
        String hit = GLYPHS[cp];
        if (hit == null) GLYPHS[cp] = hit = String.valueOf((char) cp);
        return hit;
    }

    // ── internals ────────────────────────────────────────────────────────────

    /** Two mirrored strips on one row: from {@code inset} to {@code stripW} pixels
     *  in from the left edge and the same span in from the right edge. */
    private static void sideStrips(UiCanvas c, int x, int rowY, int w, int inset, int stripW, int argb) {
        fill(c, x + inset,       rowY, x + stripW,     rowY + 1, argb);
        fill(c, x + w - stripW,  rowY, x + w - inset,  rowY + 1, argb);
    }

    /** Row {@code row}'s inset: top rows read the profile, bottom rows read it
     *  mirrored, middle rows are 0. */
    private static int rowInset(int[] p, int h, int row) {
        // Bottom rows mirror the top ones: row h-1 reads p[0].
        if (row < p.length) return p[row];
        if (row >= h - p.length) return p[h - 1 - row];
        return 0;
    }

    /** floor(sqrt(r² − dy²) + ½) — see {@link #disc}. */
    private static int halfWidth(int r, int dy) {
        return (int) Math.floor(Math.sqrt((double) r * r - (double) dy * dy) + 0.5);
    }

    private static int[] profile(int radius) {
        return switch (radius) {
            case 1 -> R1;
            case 2 -> R2;
            // Negative radii give no rows; anything above 3 gives the radius-3 profile.
            default -> radius >= 3 ? R3 : R0;
        };
    }

    private static void fill(UiCanvas c, int x0, int y0, int x1, int y1, int argb) {
        // Empty or inverted spans are dropped, so callers may pass degenerate spans without
        // checking them.
        if (x1 <= x0 || y1 <= y0) return;
        c.fill(x0, y0, x1, y1, argb);
    }
}
