/*
 * Computes every screen rectangle for a settings screen from window size, GUI scale, zoom and a
 * bit set of flags, choosing a nav mode, a search mode and a preview mode first. All work happens
 * once in the constructor, reached only through the static compute overloads. It builds either the
 * too-small fallback card or the normal layout of header, nav, content, preview column and footer,
 * and leaves the rest as Rect.EMPTY. The result is immutable and is read through the accessors and
 * visitRects, while peekFor and previewChrome derive further rectangles from it or from a column.
 */
package dev.ixdevan.swinginglanterns.client.ui.layout;

import dev.ixdevan.swinginglanterns.client.ui.core.Rect;
import dev.ixdevan.swinginglanterns.client.ui.theme.Sprites;

import java.util.Arrays;
import java.util.function.BiConsumer;

public final class ScreenLayout {
    /**
     * Bit flags, combined with OR into the flags argument of compute; each is tested with a mask
     * in the constructor.
     */
    public static final int PHYSICS_BUILD = 1;
    public static final int PREVIEW_COLLAPSED = 2;
    public static final int STRIP_PINNED = 4;

    public enum Nav {
        SIDEBAR,
        RAIL
    }

    public enum Search {
        FIELD,
        ICON
    }

    public enum Preview {
        COLUMN,
        HANDLE,
        PEEK,
        STRIP
    }

    private final int width;
    private final int height;
    private final int guiScale;
    private final int zoom;
    /**
     * GUI scale times zoom, both clamped to at least 1, so never below 1; passed to the
     * heading-scale and logo choices.
     */
    private final float physicalScale;
    private final int flags;
    /**
     * When true, only the three tooSmall rectangles are laid out and every other rectangle stays
     * Rect.EMPTY; when false, the reverse holds.
     */
    private final boolean tooSmall;
    private final int margin;
    private final int gap;
    private final int headerHeight;
    private final int footerHeight;
    private final int buttonHeight;
    private final int iconButtonSize;
    private final int descriptionLines;
    private final int presetCardHeight;
    private final int embers;
    private final float titleScale;
    private final boolean footerStatusText;
    private final Sprites.Logo logoAsset;
    private final Rect frame;
    private final Rect header;
    private final Rect logo;
    private final Rect version;
    private final Rect headerLanterns;
    private final int headerLanternCount;
    private final Search searchMode;
    private final Rect search;
    /**
     * Only set in ICON search mode: the wider box, up to 180 wide, that the icon grows into,
     * ending at the icon's right edge.
     */
    private final Rect searchExpanded;
    private final Rect eye;
    private final Nav navMode;
    private final Rect nav;
    /**
     * One entry per nav item, never null; stays all Rect.EMPTY when the layout is too small.
     */
    private final Rect[] navItems;
    private final Rect resetAll;
    private final Rect content;
    private final Rect pageHeader;
    private final Rect pageTitle;
    /**
     * Zero-length when the layout is too small; its length is what pageDescriptionLines reports.
     */
    private final Rect[] pageDescription;
    private final Rect scrollViewport;
    private final Preview previewMode;
    private final Rect previewColumn;
    private final Rect previewTitle;
    private final Rect previewViewport;
    private final Rect previewToolbar;
    private final Rect previewHandle;
    private final boolean toolbarLabels;
    private final boolean toolbarResetView;
    private final Rect strip;
    private final Rect peekTop;
    private final Rect peekBottom;
    private final Rect footer;
    private final Rect undo;
    private final Rect redo;
    private final Rect status;
    private final Rect cancel;
    private final Rect done;
    private final Rect tooSmallCard;
    private final Rect tooSmallText;
    private final Rect tooSmallDone;
    private final int tooSmallTextLines;

    /**
     * Defaults the nav item count to 6 when PHYSICS_BUILD is set and 5 otherwise, with zero
     * version text width, so the version rect gets zero width and header lanterns start right
     * after the logo.
     */
    public static ScreenLayout compute(int width, int height, int guiScale, int zoom, int flags) {
        int pages = (flags & PHYSICS_BUILD) != 0 ? 6 : 5;
        return compute(width, height, guiScale, zoom, flags, pages, 0);
    }

    public static ScreenLayout compute(
            int width,
            int height,
            int guiScale,
            int zoom,
            int flags,
            int navItems,
            int versionTextWidth
    ) {
        return new ScreenLayout(width, height, guiScale, zoom, flags, navItems, versionTextWidth);
    }

    private ScreenLayout(
            int width,
            int height,
            int guiScale,
            int zoom,
            int flags,
            int navCount,
            int versionTextWidth
    ) {
        // Inputs are clamped first: negative sizes become 0 and guiScale and zoom become at least
        // 1, so physical scale is never zero.
        int w = Math.max(0, width);
        int h = Math.max(0, height);
        int scale = Math.max(1, guiScale);
        int z = Math.max(1, zoom);
        float physical = scale * (float) z;
        boolean physics = (flags & PHYSICS_BUILD) != 0;
        boolean collapsed = (flags & PREVIEW_COLLAPSED) != 0;
        boolean pinned = (flags & STRIP_PINNED) != 0;
        boolean compact = w < Breakpoints.COMPACT_BELOW;

        int items = Math.max(0, navCount);

        this.width = w;
        this.height = h;
        this.guiScale = scale;
        this.zoom = z;
        this.physicalScale = physical;
        this.flags = flags;
        this.tooSmall = Breakpoints.tooSmall(w, h);
        this.margin = Breakpoints.margin(w);
        this.gap = Breakpoints.gap(w);
        this.headerHeight = Breakpoints.headerHeight(h);
        this.footerHeight = Breakpoints.footerHeight(h);
        this.buttonHeight = Breakpoints.buttonHeight(h);
        this.iconButtonSize = Breakpoints.iconButtonSize(h);
        this.descriptionLines = Breakpoints.descriptionLines(w, h);
        this.presetCardHeight = Breakpoints.presetCardHeight(h);
        this.embers = Breakpoints.embers(w);
        this.titleScale = Breakpoints.headingScale(h, physical);
        this.footerStatusText = Breakpoints.footerStatusText(w);
        this.logoAsset = Sprites.logo(w, h, physical, physics);
        // Compact widths pick STRIP when pinned and PEEK otherwise; wider ones pick HANDLE when
        // collapsed and COLUMN otherwise, so PREVIEW_COLLAPSED only matters outside compact and
        // STRIP_PINNED only inside it.
        this.previewMode = compact
                ? pinned ? Preview.STRIP : Preview.PEEK
                : collapsed ? Preview.HANDLE : Preview.COLUMN;
        this.searchMode = Breakpoints.searchFieldWidth(w) > 0 ? Search.FIELD : Search.ICON;
        int navWidth = Breakpoints.navWidth(w);
        this.navMode = Breakpoints.sidebar(navWidth) ? Nav.SIDEBAR : Nav.RAIL;

        // Every rectangle starts as Rect.EMPTY so that whichever branch below is skipped leaves
        // its rectangles empty rather than null.
        Rect frameR = Rect.EMPTY;
        Rect headerR = Rect.EMPTY;
        Rect logoR = Rect.EMPTY;
        Rect versionR = Rect.EMPTY;
        Rect lanternsR = Rect.EMPTY;
        int lanternCount = 0;
        Rect searchR = Rect.EMPTY;
        Rect searchWideR = Rect.EMPTY;
        Rect eyeR = Rect.EMPTY;
        Rect navR = Rect.EMPTY;
        Rect[] navItemsR = new Rect[items];
        Rect resetAllR = Rect.EMPTY;
        Rect contentR = Rect.EMPTY;
        Rect pageHeaderR = Rect.EMPTY;
        Rect pageTitleR = Rect.EMPTY;
        Rect[] pageDescriptionR = new Rect[tooSmall ? 0 : Breakpoints.pageDescriptionLines(w, h)];
        Rect scrollR = Rect.EMPTY;
        Rect columnR = Rect.EMPTY;
        Rect previewTitleR = Rect.EMPTY;
        Rect viewportR = Rect.EMPTY;
        Rect toolbarR = Rect.EMPTY;
        Rect handleR = Rect.EMPTY;
        Rect stripR = Rect.EMPTY;
        Rect peekTopR = Rect.EMPTY;
        Rect peekBottomR = Rect.EMPTY;
        Rect footerR = Rect.EMPTY;
        Rect undoR = Rect.EMPTY;
        Rect redoR = Rect.EMPTY;
        Rect statusR = Rect.EMPTY;
        Rect cancelR = Rect.EMPTY;
        Rect doneR = Rect.EMPTY;
        Rect cardR = Rect.EMPTY;
        Rect cardTextR = Rect.EMPTY;
        Rect cardDoneR = Rect.EMPTY;
        int cardLines = 0;
        // Filled before layout so the too-small branch, and layoutNavItems when it returns early,
        // still leave non-null entries.
        Arrays.fill(navItemsR, Rect.EMPTY);

        if (this.tooSmall) {
            // The fallback card is at most 220 wide and never wider or taller than the window
            // minus both margins, then centred.
            int cw = Math.max(0, Math.min(220, w - 2 * margin));
            // Full card height is 16 + 27 + buttonHeight + 8; with a buttonHeight of 20 that is
            // 71.
            int full = 16 + 27 + buttonHeight + 8;
            int ch = Math.max(0, Math.min(full, h - 2 * margin));
            cardR = new Rect((w - cw) / 2, (h - ch) / 2, cw, ch);
            int bh = Math.min(buttonHeight, ch);
            // Padding stays 8 when the card fits the button plus 16; otherwise the leftover height
            // is split evenly above and below the button.
            int pad = ch >= buttonHeight + 16 ? 8 : (ch - bh) / 2;
            int dw = Math.max(0, Math.min(Breakpoints.doneWidth(w), cw - 16));
            cardDoneR = new Rect(cardR.x() + (cw - dw) / 2, cardR.bottom() - pad - bh, dw, bh);
            int textTop = cardR.y() + pad;
            // Text runs from the top pad down to 6 above the Done button; for a 71-high card with
            // button 20 and pad 8 that gives 71 - 28 - 6 - 8 = 29.
            cardTextR = new Rect(cardR.x() + 8, textTop, cw - 16, cardDoneR.y() - 6 - textTop);
            // Lines are 10 pixels apart and the last needs only 9, hence the +1; a 29-high text
            // area gives (29 + 1) / 10 = 3 lines, capped at 3.
            cardLines = Math.min(3, (cardTextR.h() + 1) / 10);
        } else {
            int contentW;
            int previewW;
            int extra;
            if (compact) {
                // Compact mode has no preview column, so only one gap, between nav and content, is
                // taken out.
                contentW = w - 2 * margin - navWidth - gap;
                previewW = 0;
                extra = 0;
            } else {
                // Two gaps are taken out: nav to content and content to preview.
                int shared = w - 2 * margin - navWidth - gap - gap;
                if (collapsed) {
                    previewW = Breakpoints.PREVIEW_HANDLE_W;
                    // A collapsed preview takes a fixed handle width; content is capped at
                    // CONTENT_MAX and any remainder goes to extra.
                    contentW = Math.min(Breakpoints.CONTENT_MAX, shared - previewW);
                } else {
                    previewW = Breakpoints.previewWidth(shared);
                    contentW = shared - previewW;
                    // When content would exceed its cap, it is clamped and the preview takes what
                    // is left, itself capped at PREVIEW_MAX; whatever neither takes becomes extra.
                    if (contentW > Breakpoints.CONTENT_MAX) {
                        contentW = Breakpoints.CONTENT_MAX;
                        previewW = Math.min(Breakpoints.PREVIEW_MAX, shared - Breakpoints.CONTENT_MAX);
                    }
                }
                extra = Math.max(0, shared - contentW - previewW);
            }
            // Extra width is split as side padding with the odd pixel on the right; extra 5 puts 2
            // on the left and 3 on the right.
            int left = margin + extra / 2;
            int right = w - margin - (extra - extra / 2);
            int bodyTop = headerHeight;
            int bodyH = Math.max(0, h - headerHeight - footerHeight);

            frameR = new Rect(left, 0, right - left, h);
            headerR = new Rect(left, 0, right - left, headerHeight);
            int innerL = left + 4;
            int innerR = right - 4;
            // The logo sits 4 inside the frame's left edge, vertically centred in the header at
            // its sprite's own size.
            logoR = new Rect(
                    innerL,
                    (headerHeight - logoAsset.height()) / 2,
                    logoAsset.width(),
                    logoAsset.height());

            // Header controls are 16 high and vertically centred in the header.
            int controlY = (headerHeight - 16) / 2;
            int searchRight = innerR;
            // When the eye button is shown it takes the right edge, and the search control moves 4
            // pixels to its left.
            if (Breakpoints.eyeButton(w)) {
                eyeR = new Rect(innerR - 16, controlY, 16, 16);
                searchRight = eyeR.x() - 4;
            }
            int fieldW = Breakpoints.searchFieldWidth(w);
            if (fieldW > 0) {
                searchR = new Rect(searchRight - fieldW, controlY, fieldW, 16);
            } else {
                searchR = new Rect(searchRight - 16, controlY, 16, 16);
                // The expanded box is at most 180 wide but never extends left of the header's
                // inner left edge.
                int x0 = Math.max(innerL, searchR.right() - 180);
                searchWideR = new Rect(x0, controlY, searchR.right() - x0, 16);
            }

            if (Breakpoints.headerLanterns(w) > 0) {
                // Version text and lantern band must both end 8 pixels before the search control.
                int limit = searchR.x() - 8;
                int vx = logoR.right() + 4;
                int vw = Math.max(0, Math.min(versionTextWidth, limit - vx));
                // Version text is 9 high, bottom-aligned with the logo, and clipped to the room
                // before the limit.
                versionR = new Rect(vx, logoR.bottom() - 9, vw, 9);
                // Lanterns start 8 past the version text, or past the logo when the version has no
                // width.
                int lx = (vw > 0 ? versionR.right() : logoR.right()) + 8;
                lanternsR = new Rect(lx, 0, limit - lx, headerHeight);
                // A band narrower than 64 shows no lanterns, and its rectangle is then cleared to
                // Rect.EMPTY.
                lanternCount = lanternsR.w() >= 64 ? Breakpoints.headerLanterns(w) : 0;
                if (lanternCount == 0) lanternsR = Rect.EMPTY;
            }

            navR = new Rect(left, bodyTop, navWidth, bodyH);
            // Reset-all sits 2 above the nav bottom, inset 2 on each side, with height at most
            // buttonHeight and at most body height minus 4.
            int resetH = Math.min(buttonHeight, Math.max(0, bodyH - 4));
            resetAllR = new Rect(navR.x() + 2, navR.bottom() - 2 - resetH, navWidth - 4, resetH);
            // Sidebar items are 22 high and rail items 20; the item list must end above the reset
            // button.
            layoutNavItems(navItemsR, navR, resetAllR, navMode == Nav.SIDEBAR ? 22 : 20);

            int cx = navR.right() + gap;
            contentR = new Rect(cx, bodyTop, contentW, bodyH);
            // The page header never exceeds the body height, and the title never exceeds the page
            // header.
            int pageH = Math.min(bodyH, Breakpoints.pageHeaderHeight(w, h));
            pageHeaderR = new Rect(cx, bodyTop, contentW, pageH);
            int titleH = Math.min(pageH, Breakpoints.pageTitleHeight(h));
            pageTitleR = new Rect(cx + 8, bodyTop, contentW - 16, titleH);
            for (int i = 0; i < pageDescriptionR.length; i++) {
                // Description lines are 9 high at a 10-pixel pitch, starting one pixel below the
                // title.
                pageDescriptionR[i] = new Rect(cx + 8, bodyTop + titleH + 1 + i * 10, contentW - 16, 9);
            }

            int listTop = bodyTop + pageH;
            int bodyBottom = bodyTop + bodyH;
            // A pinned strip in compact mode sits under the page header, inset 4 each side, and
            // pushes the list down by its height plus 4, never past the body bottom.
            if (compact && pinned) {
                int sh = Math.min(Breakpoints.stripHeight(h), Math.max(0, bodyBottom - listTop));
                stripR = new Rect(cx + 4, listTop, contentW - 8, sh);
                listTop = Math.min(bodyBottom, listTop + sh + 4);
            }
            scrollR = new Rect(cx, listTop, contentW, bodyBottom - listTop);
            if (compact) {
                // Peek panels are inset 8 from the list's right edge and 4 from its top or bottom,
                // shrinking to fit; a list narrower than 16 gives them zero width.
                int pw = Math.max(0, Math.min(Breakpoints.PEEK_W, scrollR.w() - 16));
                int ph = Math.max(0, Math.min(Breakpoints.PEEK_H, scrollR.h() - 8));
                int px = scrollR.right() - 8 - pw;
                peekTopR = new Rect(px, scrollR.y() + 4, pw, ph);
                peekBottomR = new Rect(px, scrollR.bottom() - 4 - ph, pw, ph);
            }

            if (!compact) {
                columnR = new Rect(contentR.right() + gap, bodyTop, previewW, bodyH);
                if (collapsed) {
                    // A collapsed preview is just the handle, filling the whole column, so title,
                    // viewport and toolbar stay empty.
                    handleR = columnR;
                } else {
                    PreviewChrome chrome = previewChrome(columnR.x(), columnR.y(), columnR.w(), columnR.h());
                    previewTitleR = chrome.title();
                    viewportR = chrome.viewport();
                    toolbarR = chrome.toolbar();
                }
            }

            int fy = h - footerHeight;
            footerR = new Rect(left, fy, right - left, footerHeight);
            // Icon buttons are centred vertically in the footer; redo sits 3 right of undo.
            int iy = fy + (footerHeight - iconButtonSize) / 2;
            undoR = new Rect(left, iy, iconButtonSize, iconButtonSize);
            redoR = new Rect(undoR.right() + 3, iy, iconButtonSize, iconButtonSize);
            int by = fy + (footerHeight - buttonHeight) / 2;
            int dw = Breakpoints.doneWidth(w);
            int cw = Breakpoints.cancelWidth(w);
            // Done is flush with the frame's right edge and Cancel sits one gap to its left.
            doneR = new Rect(right - dw, by, dw, buttonHeight);
            cancelR = new Rect(doneR.x() - gap - cw, by, cw, buttonHeight);
            int sx = redoR.right() + 6;
            // Status fills the space between 6 past redo and 6 before cancel; the +1 rounds the
            // centring offset up, so a 24-high footer places it 8 down, not 7.
            statusR = new Rect(sx, fy + (footerHeight - 9 + 1) / 2, cancelR.x() - 6 - sx, 9);
        }

        this.frame = frameR;
        this.header = headerR;
        this.logo = logoR;
        this.version = versionR;
        this.headerLanterns = lanternsR;
        this.headerLanternCount = lanternCount;
        this.search = searchR;
        this.searchExpanded = searchWideR;
        this.eye = eyeR;
        this.nav = navR;
        this.navItems = navItemsR;
        this.resetAll = resetAllR;
        this.content = contentR;
        this.pageHeader = pageHeaderR;
        this.pageTitle = pageTitleR;
        this.pageDescription = pageDescriptionR;
        this.scrollViewport = scrollR;
        this.previewColumn = columnR;
        this.previewTitle = previewTitleR;
        this.previewViewport = viewportR;
        this.previewToolbar = toolbarR;
        this.previewHandle = handleR;
        // The viewport is only non-empty for an expanded column outside too-small mode, so both
        // toolbar options are false in every other mode.
        this.toolbarLabels = !viewportR.isEmpty() && columnR.w() >= Breakpoints.TOOLBAR_LABELS_MIN_W;
        this.toolbarResetView = !viewportR.isEmpty() && columnR.w() >= Breakpoints.RESET_VIEW_MIN_W;
        this.strip = stripR;
        this.peekTop = peekTopR;
        this.peekBottom = peekBottomR;
        this.footer = footerR;
        this.undo = undoR;
        this.redo = redoR;
        this.status = statusR;
        this.cancel = cancelR;
        this.done = doneR;
        this.tooSmallCard = cardR;
        this.tooSmallText = cardTextR;
        this.tooSmallDone = cardDoneR;
        this.tooSmallTextLines = cardLines;
    }

    /**
     * Lays out items from the top of the nav so they end at least 4 above the reset button,
     * writing one rectangle per slot of out.
     */
    private static void layoutNavItems(Rect[] out, Rect nav, Rect reset, int itemH) {
        int n = out.length;
        if (n == 0 || nav.isEmpty()) return;
        int top = 4;
        int itemGap = 2;
        int h = itemH;
        int span = reset.y() - 4 - (nav.y() + top);
        // When the natural stack does not fit, the top inset shrinks to 2 and items shrink to
        // share the span; e.g. 6 items at 22 need 142, and a span of 104 gives (104 - 10) / 6 =
        // 15, which is under 16, so gaps drop to 0 and height becomes 104 / 6 = 17.
        if (n * h + (n - 1) * itemGap > span) {
            top = 2;
            span = Math.max(0, reset.y() - 2 - (nav.y() + top));
            h = (span - (n - 1) * itemGap) / n;
            if (h < 16) {
                itemGap = 0;
                h = span / n;
            }
            // Shrunk heights never exceed the requested item height and never go negative.
            h = Math.max(0, Math.min(itemH, h));
        }
        int x = nav.x() + 2;
        int iw = nav.w() - 4;
        for (int i = 0; i < n; i++) {
            out[i] = new Rect(x, nav.y() + top + i * (h + itemGap), iw, h);
        }
    }

    /**
     * Returns the peek on the half away from the pointer: with a viewport at y 100 and height 200
     * the midpoint is 200, so a pointer at 150 gets peekBottom.
     */
    public Rect peekFor(double pointerY) {
        return pointerY < scrollViewport.y() + scrollViewport.h() / 2.0 ? peekBottom : peekTop;
    }

    /**
     * Passes each rectangle with a stable name, indexing nav items and description lines by
     * position; empty rectangles are passed too, and non-rectangle values such as the lantern
     * count are not.
     */
    public void visitRects(BiConsumer<String, Rect> visitor) {
        visitor.accept("frame", frame);
        visitor.accept("header", header);
        visitor.accept("logo", logo);
        visitor.accept("version", version);
        visitor.accept("headerLanterns", headerLanterns);
        visitor.accept("search", search);
        visitor.accept("searchExpanded", searchExpanded);
        visitor.accept("eye", eye);
        visitor.accept("nav", nav);
        for (int i = 0; i < navItems.length; i++) visitor.accept("navItem." + i, navItems[i]);
        visitor.accept("resetAll", resetAll);
        visitor.accept("content", content);
        visitor.accept("pageHeader", pageHeader);
        visitor.accept("pageTitle", pageTitle);
        for (int i = 0; i < pageDescription.length; i++) visitor.accept("pageDescription." + i, pageDescription[i]);
        visitor.accept("scrollViewport", scrollViewport);
        visitor.accept("previewColumn", previewColumn);
        visitor.accept("previewTitle", previewTitle);
        visitor.accept("previewViewport", previewViewport);
        visitor.accept("previewToolbar", previewToolbar);
        visitor.accept("previewHandle", previewHandle);
        visitor.accept("strip", strip);
        visitor.accept("peekTop", peekTop);
        visitor.accept("peekBottom", peekBottom);
        visitor.accept("footer", footer);
        visitor.accept("undo", undo);
        visitor.accept("redo", redo);
        visitor.accept("status", status);
        visitor.accept("cancel", cancel);
        visitor.accept("done", done);
        visitor.accept("tooSmallCard", tooSmallCard);
        visitor.accept("tooSmallText", tooSmallText);
        visitor.accept("tooSmallDone", tooSmallDone);
    }

    @Override
    public String toString() {
        // Too-small layouts print only size, scale and zoom; others add nav mode and width,
        // content width, and preview mode with column width.
        return "ScreenLayout[" + width + "x" + height + " gui " + guiScale + " zoom " + zoom
                + (tooSmall ? " too small"
                : " " + navMode + " " + nav.w() + ", C " + content.w() + ", " + previewMode + " " + previewColumn.w())
                + "]";
    }

    public int width() { return width; }
    public int height() { return height; }
    public int guiScale() { return guiScale; }
    public int zoom() { return zoom; }
    public float physicalScale() { return physicalScale; }
    public int flags() { return flags; }
    public boolean tooSmall() { return tooSmall; }
    /**
     * Recomputed from the stored width with the same test the constructor used to pick the preview
     * mode.
     */
    public boolean compact() { return width < Breakpoints.COMPACT_BELOW; }
    public int margin() { return margin; }
    public int gap() { return gap; }
    public int headerHeight() { return headerHeight; }
    public int footerHeight() { return footerHeight; }
    public int buttonHeight() { return buttonHeight; }
    public int iconButtonSize() { return iconButtonSize; }
    public Nav navMode() { return navMode; }
    public boolean navLabels() { return navMode == Nav.SIDEBAR; }
    public Search searchMode() { return searchMode; }
    public Preview previewMode() { return previewMode; }
    public int descriptionLines() { return descriptionLines; }
    public int pageDescriptionLines() { return pageDescription.length; }
    public int presetCardHeight() { return presetCardHeight; }
    public int embers() { return embers; }
    public float titleScale() { return titleScale; }
    public boolean footerStatusText() { return footerStatusText; }
    public Sprites.Logo logoAsset() { return logoAsset; }
    public boolean fullLogo() { return logoAsset.full(); }
    public int headerLanternCount() { return headerLanternCount; }

    /** Whether toolbar buttons show labels; only when the preview column is wide enough. */
    public boolean toolbarLabels() { return toolbarLabels; }

    /** Gates the "reset view" button out below a minimum column width. */
    public boolean toolbarResetView() { return toolbarResetView; }

    public Rect frame() { return frame; }
    public Rect header() { return header; }
    public Rect logo() { return logo; }
    public Rect version() { return version; }
    public Rect headerLanterns() { return headerLanterns; }
    public Rect search() { return search; }
    public Rect searchExpanded() { return searchExpanded; }
    public Rect eye() { return eye; }
    public Rect nav() { return nav; }
    public int navItemCount() { return navItems.length; }
    /**
     * Index must lie in 0 to navItemCount() - 1; the array is read directly.
     */
    public Rect navItem(int index) { return navItems[index]; }
    public Rect resetAll() { return resetAll; }
    public Rect content() { return content; }
    public Rect pageHeader() { return pageHeader; }
    public Rect pageTitle() { return pageTitle; }
    /**
     * Index must lie in 0 to pageDescriptionLines() - 1, which is 0 for a too-small layout.
     */
    public Rect pageDescriptionLine(int index) { return pageDescription[index]; }
    public Rect scrollViewport() { return scrollViewport; }
    public Rect previewColumn() { return previewColumn; }
    public Rect previewTitle() { return previewTitle; }
    public Rect previewViewport() { return previewViewport; }
    public Rect previewToolbar() { return previewToolbar; }

    /**
     * The preview's internal chrome — title, viewport, and toolbar — derived by
     * {@link #previewChrome(int, int, int, int)} from the column rectangle it is given.
     */
    public record PreviewChrome(Rect title, Rect viewport, Rect toolbar, int toolbarRows) {
    }

    /**
     * Static so any column rectangle can be given chrome; the constructor calls it for the
     * expanded column. Title, viewport and toolbar are stacked with PREVIEW_GAP between them and
     * centred as a group inside the column's border; if the group is taller than the interior it
     * starts at the top border instead of moving up.
     */
    public static PreviewChrome previewChrome(int x, int y, int w, int h) {
        int innerX = x + Breakpoints.PREVIEW_PAD_X;
        int innerW = Breakpoints.previewInnerWidth(w);
        int toolbarH = Breakpoints.previewToolbarHeight(w);
        int vh = Breakpoints.viewportHeight(h, w);
        int interior = Math.max(0, h - 2 * Breakpoints.PREVIEW_BORDER);
        int group = Breakpoints.PREVIEW_TITLE_H + Breakpoints.PREVIEW_GAP + vh + Breakpoints.PREVIEW_GAP + toolbarH;
        int top = y + Breakpoints.PREVIEW_BORDER + Math.max(0, interior - group) / 2;
        Rect title = new Rect(innerX, top, innerW, Breakpoints.PREVIEW_TITLE_H);
        Rect viewport = new Rect(innerX, title.bottom() + Breakpoints.PREVIEW_GAP, innerW, vh);
        Rect toolbar = new Rect(innerX, viewport.bottom() + Breakpoints.PREVIEW_GAP, innerW, toolbarH);
        return new PreviewChrome(title, viewport, toolbar, Breakpoints.previewToolbarRows(w));
    }
    public Rect previewHandle() { return previewHandle; }
    public Rect strip() { return strip; }
    public Rect peekTop() { return peekTop; }
    public Rect peekBottom() { return peekBottom; }
    public Rect footer() { return footer; }
    public Rect undo() { return undo; }
    public Rect redo() { return redo; }
    public Rect status() { return status; }
    public Rect cancel() { return cancel; }
    public Rect done() { return done; }
    public Rect tooSmallCard() { return tooSmallCard; }
    public Rect tooSmallText() { return tooSmallText; }
    public int tooSmallTextLines() { return tooSmallTextLines; }
    public Rect tooSmallDone() { return tooSmallDone; }
}
