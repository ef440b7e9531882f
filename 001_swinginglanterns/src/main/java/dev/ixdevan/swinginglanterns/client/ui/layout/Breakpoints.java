package dev.ixdevan.swinginglanterns.client.ui.layout;

import dev.ixdevan.swinginglanterns.client.ui.anim.Embers;

/**
 * Size breakpoints and the geometry derived from them for the config UI. All
 * widths and heights are layout pixels unless a parameter says otherwise.
 */
public final class Breakpoints {

    /** Below this width the nav is the narrow rail, search becomes an eye button and the footer drops its status text. */
    public static final int COMPACT_BELOW = 400;

    /** Below this width the nav is a rail and the header has no search field. */
    public static final int RAIL_BELOW = 560;

    /** The sidebar, margins, gaps and search field widen at this width. */
    public static final int WIDE_FROM = 800;

    /** Below this width margins, gaps and footer buttons take their narrow values. */
    public static final int NARROW_BELOW = 480;

    /** Header lantern glyphs appear at this width. */
    public static final int HEADER_LANTERNS_FROM = 640;

    /** Maximum frame width. */
    public static final int FRAME_MAX = 1012;

    /** Below either of these the window is too small for the layout. */
    public static final int MIN_WIDTH = 280;
    /**
     * Checked together with MIN_WIDTH by tooSmall(); either one failing is enough.
     */
    public static final int MIN_HEIGHT = 160;

    // --- height breakpoints (logical px) ------------------------------------

    /** Below this height the header and ember strip take their smallest heights. */
    public static final int TINY_BELOW = 200;

    /** Below this height the header, footer and icon buttons shrink further. */
    public static final int SMALL_BELOW = 240;

    /** Buttons, preset cards and the page title drop to their compact sizes below this height. */
    public static final int SHORT_BELOW = 270;

    /** A page shows its one-line description from this height up; two lines from {@link #WIDE_FROM} wide. */
    public static final int PAGE_DESCRIPTION_FROM = 300;

    /** Header and footer take their tallest heights from this height. */
    public static final int TALL_FROM = 360;

    /** The rail's width below {@link #COMPACT_BELOW}, and above it. */
    public static final int RAIL_NARROW_W = 24;
    public static final int RAIL_W = 28;

    /** Sidebar column width. */
    public static final int SIDEBAR_W = 96;

    /** Sidebar column width from {@link #WIDE_FROM}. */
    public static final int SIDEBAR_WIDE_W = 112;

    /** Content width the sidebar needs beside it below {@link #WIDE_FROM}. */
    public static final int SIDEBAR_MIN_CONTENT = 300;

    /** The content column never grows past this width. */
    public static final int CONTENT_MAX = 440;

    /** Preview panel width bounds. */
    public static final int PREVIEW_MIN = 120;
    public static final int PREVIEW_MAX = 420;

    /** The preview panel's fixed zones. */
    public static final int PREVIEW_HANDLE_W = 14;
    public static final int PREVIEW_TITLE_H = 12;
    public static final int PREVIEW_TOOLBAR_H = 16;
    public static final int PREVIEW_GAP = 4;
    public static final int PREVIEW_BORDER = 1;

    /** Horizontal inset inside the preview panel. */
    public static final int PREVIEW_PAD_X = 3;

    /** Preview toolbar tool sizes. */
    public static final int PREVIEW_SKY_W = 64;
    public static final int PREVIEW_TOOL_W = 16;
    public static final int PREVIEW_TOOL_GAP = 3;

    public static final int TOOLBAR_LABELS_MIN_W = 170;

    /** Column width from which the toolbar row carries the reset-view tool. */
    public static final int RESET_VIEW_MIN_W = 150;

    /** The peek window's fixed size. */
    public static final int PEEK_W = 96;
    public static final int PEEK_H = 72;

    /** Ember-strip heights before / under {@link #TINY_BELOW}. */
    public static final int STRIP_H = 64;
    public static final int STRIP_H_TINY = 56;

    /** Header search-field widths below and from {@link #WIDE_FROM}. */
    public static final int SEARCH_FIELD_W = 150;
    public static final int SEARCH_FIELD_WIDE_W = 180;

    /** Header icon-button size below {@link #SMALL_BELOW}. */
    public static final int HEADER_CONTROL = 16;

    /** Footer button widths, standard and below {@link #NARROW_BELOW}. */
    public static final int CANCEL_W = 56;
    public static final int CANCEL_W_NARROW = 48;
    public static final int DONE_W = 80;
    public static final int DONE_W_NARROW = 64;

    /** Preset-card heights, standard and below {@link #SHORT_BELOW}. */
    public static final int PRESET_CARD_H = 30;
    public static final int PRESET_CARD_H_SHORT = 24;

    /** Lanterns shown in the header from {@link #HEADER_LANTERNS_FROM}. */
    public static final int HEADER_LANTERNS = 3;

    /** Real size of one automatic zoom step. */
    public static final int ZOOM_STEP_W = 800;
    public static final int ZOOM_STEP_H = 450;

    private Breakpoints() {}

    /** Outer margin by width band. */
    public static int margin(int width) {
        if (width < NARROW_BELOW) {
            return 6;
        }
        return width < WIDE_FROM ? 8 : 12;
    }

    /** Column gap by width band. */
    public static int gap(int width) {
        if (width < NARROW_BELOW) {
            return 4;
        }
        return width < WIDE_FROM ? 6 : 8;
    }

    /** Header band height by height band. */
    public static int headerHeight(int height) {
        if (height < TINY_BELOW) {
            return 20;
        }
        if (height < SMALL_BELOW) {
            return 22;
        }
        if (height < SHORT_BELOW) {
            return 24;
        }
        return height < TALL_FROM ? 28 : 34;
    }

    /** Footer band height by height band. */
    public static int footerHeight(int height) {
        if (height < SMALL_BELOW) {
            return 20;
        }
        if (height < SHORT_BELOW) {
            return 22;
        }
        return height < TALL_FROM ? 24 : 28;
    }

    /** Standard control height: compact below {@link #SHORT_BELOW}. */
    public static int buttonHeight(int height) {
        return height < SHORT_BELOW ? 16 : 20;
    }

    /** Square icon-button size in the header. */
    public static int iconButtonSize(int height) {
        return height < SMALL_BELOW ? HEADER_CONTROL : 18;
    }

    /** Cancel width: narrow below {@link #NARROW_BELOW}. */
    public static int cancelWidth(int width) {
        return width < NARROW_BELOW ? CANCEL_W_NARROW : CANCEL_W;
    }

    /** Done width: narrow below {@link #NARROW_BELOW}. */
    public static int doneWidth(int width) {
        return width < NARROW_BELOW ? DONE_W_NARROW : DONE_W;
    }

    /** Header search-field width by band: absent below {@link #RAIL_BELOW}, 150 mid, 180 wide. */
    public static int searchFieldWidth(int width) {
        if (width < RAIL_BELOW) {
            // Zero means the header has no search field.
            return 0;
        }
        return width < WIDE_FROM ? SEARCH_FIELD_W : SEARCH_FIELD_WIDE_W;
    }

    /** Below {@link #COMPACT_BELOW} the search field is replaced by an eye button. */
    public static boolean eyeButton(int width) {
        return width < COMPACT_BELOW;
    }

    /**
     * Nav width at a window width: the 24-px rail below {@link #COMPACT_BELOW},
     * the 28-px rail below {@link #RAIL_BELOW}, 112 from {@link #WIDE_FROM}, and
     * in between the 96-px sidebar when the content column keeps
     * {@link #SIDEBAR_MIN_CONTENT} beside it, otherwise the rail.
     */
    public static int navWidth(int width) {
        if (width < COMPACT_BELOW) {
            return RAIL_NARROW_W;
        }
        if (width < RAIL_BELOW) {
            return RAIL_W;
        }
        if (width >= WIDE_FROM) {
            return SIDEBAR_WIDE_W;
        }
        // The columns are computed as if the 96-px sidebar were present. At width 560: 560 - 16 -
        // 96 - 6 = 442, which leaves 279 of content, so the rail is used. At width 700: 582 leaves
        // 369, so the sidebar is used.
        int columns = width - 2 * margin(width) - SIDEBAR_W - gap(width);
        return contentWidth(columns, gap(width)) >= SIDEBAR_MIN_CONTENT ? SIDEBAR_W : RAIL_W;
    }

    /** Whether a nav of this width is the full sidebar rather than a rail. */
    public static boolean sidebar(int navWidth) {
        // True for both the 96-px and the 112-px sidebar. Rails are 24 or 28 px.
        return navWidth >= SIDEBAR_W;
    }

    /**
     * Preview panel width: 36 % of the shared width, rounded, clamped to
     * {@link #PREVIEW_MIN}..{@link #PREVIEW_MAX}.
     *
     * @param sharedWidth the width shared by content and preview
     */
    public static int previewWidth(int sharedWidth) {
        // Adding 50 rounds half up. A shared width of 436 gives (15696 + 50) / 100 = 157. A
        // negative width counts as 0 and is then raised to PREVIEW_MIN.
        int p = (36 * Math.max(0, sharedWidth) + 50) / 100;
        return Math.max(PREVIEW_MIN, Math.min(PREVIEW_MAX, p));
    }

    /**
     * The content column: the columns minus the gap and {@link #previewWidth},
     * capped at {@link #CONTENT_MAX}.
     *
     * @param columns the band budget (before the gap is subtracted)
     * @param gap     the column gap
     */
    public static int contentWidth(int columns, int gap) {
        int shared = columns - gap;
        // Not floored at 0. A shared width below 120 still reserves a 120-px preview, so the
        // result is negative.
        return Math.min(CONTENT_MAX, shared - previewWidth(shared));
    }

    /** The preview's interior width: the column minus both horizontal insets. */
    public static int previewInnerWidth(int columnWidth) {
        return Math.max(0, columnWidth - 2 * PREVIEW_PAD_X);
    }

    /**
     * Rows the panel's toolbar needs at this width: a 121-px row, 19 px wider
     * from {@link #RESET_VIEW_MIN_W}, takes two rows when it exceeds the inner width.
     */
    public static int previewToolbarRows(int columnWidth) {
        // Two rows are used only when the inner width is below 121. A column of 126 has an inner
        // width of 120 and wraps. From 150 the row is 140 px, but the inner width is already 144
        // or more.
        int row = 121 + (columnWidth >= RESET_VIEW_MIN_W ? 19 : 0);
        return row > previewInnerWidth(columnWidth) ? 2 : 1;
    }

    /** Toolbar height: one or two 16-px rows with a gap between them. */
    public static int previewToolbarHeight(int columnWidth) {
        int rows = previewToolbarRows(columnWidth);
        // One row is 16 px high; two rows are 36 px.
        return rows * PREVIEW_TOOLBAR_H + (rows - 1) * PREVIEW_GAP;
    }

    /**
     * Viewport height: what the column leaves inside its border after the
     * title and toolbar, capped at 1.4 times the inner width.
     */
    public static int viewportHeight(int columnHeight, int columnWidth) {
        int interior = columnHeight - 2 * PREVIEW_BORDER;
        // A fixed 20 px is taken besides the toolbar height.
        int chrome = 20 + previewToolbarHeight(columnWidth);
        // The cap uses integer math, so an inner width of 100 allows at most 140 px. The result is
        // never below 0.
        return Math.max(0, Math.min(interior - chrome, 14 * previewInnerWidth(columnWidth) / 10));
    }

    /**
     * Description lines a control shows: two from {@link #COMPACT_BELOW} wide and
     * {@link #SHORT_BELOW} tall, otherwise one.
     */
    public static int descriptionLines(int columnWidth, int height) {
        return columnWidth >= COMPACT_BELOW && height >= SHORT_BELOW ? 2 : 1;
    }

    /**
     * Page description lines: none below {@link #PAGE_DESCRIPTION_FROM} tall or
     * {@link #COMPACT_BELOW} wide, two from {@link #WIDE_FROM} wide, else one.
     */
    public static int pageDescriptionLines(int width, int height) {
        if (height < PAGE_DESCRIPTION_FROM || width < COMPACT_BELOW) {
            return 0;
        }
        return width >= WIDE_FROM ? 2 : 1;
    }

    /** The page title band's height: smaller below {@link #SHORT_BELOW}. */
    public static int pageTitleHeight(int height) {
        return height < SHORT_BELOW ? 14 : 18;
    }

    /** Page header height: the title band plus the description lines, if any. */
    public static int pageHeaderHeight(int width, int height) {
        int lines = pageDescriptionLines(width, height);
        // One line adds 12 px and two lines add 22 px.
        int description = lines == 0 ? 0 : 2 + 10 * lines;
        return pageTitleHeight(height) + description;
    }

    /**
     * Heading text scale: 1.5x rounded to whole physical pixels, 1x below
     * {@link #SHORT_BELOW}.
     */
    public static float headingScale(int height, float physicalScale) {
        if (height < SHORT_BELOW) {
            return 1f;
        }
        float p = Math.max(1f, physicalScale);
        // The 1.5x size is snapped to whole physical pixels. Scale 2 gives 1.5, scale 3 gives 5/3
        // (about 1.67), and scale 1 gives 2. Scales below 1 are treated as 1.
        return Math.round(1.5f * p) / p;
    }

    /** Preset card height: compact below {@link #SHORT_BELOW}. */
    public static int presetCardHeight(int height) {
        return height < SHORT_BELOW ? PRESET_CARD_H_SHORT : PRESET_CARD_H;
    }

    /** Header lanterns shown only from {@link #HEADER_LANTERNS_FROM}. */
    public static int headerLanterns(int width) {
        return width >= HEADER_LANTERNS_FROM ? HEADER_LANTERNS : 0;
    }

    /** Ambient ember count for a width. */
    public static int embers(int width) {
        return Embers.countFor(width);
    }

    /** Ember strip height: shorter below {@link #TINY_BELOW}. */
    public static int stripHeight(int height) {
        return height < TINY_BELOW ? STRIP_H_TINY : STRIP_H;
    }

    /** Footer status text is shown from {@link #COMPACT_BELOW} wide. */
    public static boolean footerStatusText(int width) {
        return width >= COMPACT_BELOW;
    }

    /** True when the window is below {@link #MIN_WIDTH} or {@link #MIN_HEIGHT}. */
    public static boolean tooSmall(int width, int height) {
        return width < MIN_WIDTH || height < MIN_HEIGHT;
    }

    /**
     * Zoom factor: how many {@link #ZOOM_STEP_W}x{@link #ZOOM_STEP_H} steps the
     * real size holds, at least 1; 1 when zoom is unsupported.
     */
    public static int autoZoom(int physicalWidth, int physicalHeight, boolean supported) {
        if (!supported) {
            return 1;
        }
        // The smaller fit decides the zoom. 1920x1080 gives min(2, 2) = 2. 1920x800 gives min(2,
        // 1) = 1.
        return Math.max(1, Math.min(physicalWidth / ZOOM_STEP_W, physicalHeight / ZOOM_STEP_H));
    }

    /** The layout size behind a real one under a zoom (floor division). */
    public static int layoutSize(int physicalSize, int zoom) {
        // A zoom below 1 is treated as 1, which also keeps the division defined. For example, 1366
        // at zoom 2 gives 683.
        return physicalSize / Math.max(1, zoom);
    }

    /** A real coordinate in layout pixels, without rounding. */
    public static double toLayout(double physicalCoordinate, int zoom) {
        return physicalCoordinate / Math.max(1, zoom);
    }
}
