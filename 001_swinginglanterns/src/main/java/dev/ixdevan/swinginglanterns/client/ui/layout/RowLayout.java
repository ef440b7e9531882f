package dev.ixdevan.swinginglanterns.client.ui.layout;

import dev.ixdevan.swinginglanterns.client.ui.core.Rect;

/**
 * Geometry of one setting row: a label with an optional description and a
 * right-aligned control slot — a {@link Control#TOGGLE toggle}, a labeled
 * {@link Control#SLIDER slider} or a {@link Control#SEGMENTED} control.
 *
 * <p>{@link #layout} computes the row's height, whether its control stacks
 * under the label, and every rectangle in one call.
 */
public final class RowLayout {

    public enum Control {
        /** No control — the row is pure text. */
        NONE,
        TOGGLE,
        SLIDER,
        /** One option selected at a time. */
        SEGMENTED
    }

    /** Row inset on both sides. */
    public static final int PAD_X = 8;
    /** Label's top offset. */
    public static final int PAD_TOP = 6;
    /** Gap from the label's end to the control's left edge in side-by-side mode. */
    public static final int LABEL_GAP = 6;
    /** Description top in side-by-side mode. */
    public static final int DESCRIPTION_Y = 18;
    /** Description top in stacked mode. */
    public static final int STACKED_DESCRIPTION_Y = 34;
    /** Stacked control band top. */
    public static final int STACKED_CONTROL_Y = 17;
    /** The stacked control band height. */
    public static final int STACKED_CONTROL_BAND = 16;
    /** Row heights before description lines. */
    public static final int SIDE_BY_SIDE_BASE_H = 25;
    public static final int STACKED_BASE_H = 41;

    /** Slider width bounds. */
    public static final int SLIDER_MIN_W = 88;
    public static final int SLIDER_MAX_W = 170;

    /** Gap between the slider track and its right-aligned value. */
    public static final int VALUE_GAP = 4;

    /** A track narrower than this can't host a handle, so the row stacks. */
    public static final int MIN_TRACK_W = 32;

    /** Space above a section header. */
    public static final int SECTION_GAP_ABOVE = 8;
    /** A section header row's height. */
    public static final int SECTION_HEADER_H = 16;

    /** Preset caption height and spacing. */
    public static final int PRESET_CAPTION_H = 12;
    public static final int PRESET_GAP_BELOW = 4;
    /** Gap between preset cards and between card rows. */
    public static final int PRESET_CARD_GAP = 4;
    public static final int PRESET_ROW_GAP = 4;
    /** Horizontal padding around a preset name inside its card. */
    public static final int PRESET_NAME_PAD = 4;
    /** Most card rows a preset grid uses before falling back to pips. */
    public static final int PRESET_MAX_ROWS = 2;

    /**
     * How a preset row lays its cards out: {@code rows} rows, the first holding
     * ceil(count/2) cards on a two-row grid. {@code names} false is the pips
     * fallback.
     */
    public record PresetGrid(int rows, boolean names) {

        public static final PresetGrid ONE_ROW = new PresetGrid(1, true);
        public static final PresetGrid TWO_ROWS = new PresetGrid(2, true);
        public static final PresetGrid PIPS_ONLY = new PresetGrid(1, false);

        /** Cards in one row: the first ceil(count/2) on a two-row grid, one row otherwise. */
        public int cardsInRow(int count, int row) {
            // A negative count is treated as 0.
            int n = Math.max(0, count);
            if (rows <= 1) {
                return row == 0 ? n : 0;
            }
            // The first row gets the extra card: 5 cards split 3 and 2, and 1 card splits 1 and 0.
            int first = (n + 1) / 2;
            return row == 0 ? first : row == 1 ? n - first : 0;
        }

        /** The row one card lands on: row 1 past the first ceil(count/2) cards of a two-row grid. */
        public int rowOf(int count, int index) {
            // Uses the same ceil split as cardsInRow, so the row of a card always agrees with the
            // row counts.
            return rows > 1 && index >= (Math.max(0, count) + 1) / 2 ? 1 : 0;
        }
    }

    private RowLayout() {
    }

    /** Slider width: 40 % of the content width, rounded, clamped to the slider bounds. */
    public static int sliderWidth(int contentWidth) {
        // Rounds half up. Content 300 gives (1200 + 5) / 10 = 120, which lies inside the 88 to 170
        // range.
        int s = (4 * Math.max(0, contentWidth) + 5) / 10;
        return Math.max(SLIDER_MIN_W, Math.min(SLIDER_MAX_W, s));
    }

    /** The value-column width for a slider: the widest value plus its gap, 0 without values. */
    public static int valueReserve(int widestValueWidth) {
        return widestValueWidth <= 0 ? 0 : widestValueWidth + VALUE_GAP;
    }

    /**
     * A {@link Control#SEGMENTED} control's width: its measured width, capped
     * at half the content width.
     */
    public static int segmentedWidth(int contentWidth, int measuredWidth) {
        // Content 300 with a measured width of 200 gives 150. Negative inputs give 0.
        return Math.max(0, Math.min(measuredWidth, Math.max(0, contentWidth) / 2));
    }

    /**
     * The control slot's width for a content column; 0 for NONE.
     *
     * @param measuredSegmentedWidth the segmented control's measured width, before the cap
     */
    public static int controlWidth(Control kind, int contentWidth, int measuredSegmentedWidth) {
        return switch (kind) {
            case NONE -> 0;
            case TOGGLE -> 48;
            case SLIDER -> sliderWidth(contentWidth);
            case SEGMENTED -> segmentedWidth(contentWidth, measuredSegmentedWidth);
        };
    }

    /** The control slot's height; 0 for NONE. */
    public static int controlHeight(Control kind) {
        return switch (kind) {
            case NONE -> 0;
            case TOGGLE, SLIDER -> 12;
            case SEGMENTED -> 16;
        };
    }

    /**
     * Whether the control drops under the label: the label does not fit beside
     * the control within both insets and the label gap.
     */
    public static boolean stacks(int labelWidth, int contentWidth, int controlWidth) {
        // Content 300 with a 120-px slider leaves 300 - 16 - 6 - 120 = 158, so a wider label
        // stacks.
        return labelWidth > contentWidth - 2 * PAD_X - LABEL_GAP - controlWidth;
    }

    /** Row height: the base height plus 10 px per description line. */
    public static int height(boolean stacked, int descriptionLines) {
        int lines = Math.max(0, descriptionLines);
        return (stacked ? STACKED_BASE_H : SIDE_BY_SIDE_BASE_H) + 10 * lines;
    }

    /** The description text width (content band minus both insets, at least 0). */
    public static int descriptionWidth(int contentWidth) {
        return Math.max(0, contentWidth - 2 * PAD_X);
    }

    /** A section header's height including the space above it. */
    public static int sectionHeaderHeight() {
        return SECTION_GAP_ABOVE + SECTION_HEADER_H;
    }

    /** A section header's bounds, below the space above it. */
    public static Rect sectionHeader(int contentWidth) {
        return new Rect(PAD_X, PAD_TOP + 2, contentWidth - 2 * PAD_X, SECTION_HEADER_H);
    }

    /** A preset strip's height: caption, one card row and the gap below. */
    public static int presetRowHeight(int cardHeight) {
        return presetRowHeight(cardHeight, 1);
    }

    /** {@link #presetRowHeight(int)} for {@code rows} card rows. */
    public static int presetRowHeight(int cardHeight, int rows) {
        return PRESET_CAPTION_H + presetCardsHeight(cardHeight, rows) + PRESET_GAP_BELOW;
    }

    /** The card band's height on its own: {@code rows} cards plus the gaps between them. */
    public static int presetCardsHeight(int cardHeight, int rows) {
        int r = Math.max(1, rows);
        return r * Math.max(0, cardHeight) + (r - 1) * PRESET_CARD_GAP;
    }

    /** The caption's bounds: the full span, top-aligned. */
    public static Rect presetCaption(int span) {
        return new Rect(0, 0, Math.max(0, span), PRESET_CAPTION_H);
    }

    /** The card width in the fullest row of a layout with {@code rows} rows. */
    public static int presetCardMinWidth(int span, int count, int rows) {
        // The fullest row holds ceil(count/2) cards on two rows, e.g. 3 of 5. Count and rows below
        // 1 are treated as 1.
        int n = Math.max(1, rows <= 1 ? count : (Math.max(1, count) + 1) / 2);
        // Span 200 with 3 cards gives (200 - 8) / 3 = 64 per card, rounded down.
        return Math.max(0, span - PRESET_CARD_GAP * (n - 1)) / n;
    }

    /** Whether the widest preset name, padded, fits one card of the fullest row. */
    public static boolean presetNamesFit(int span, int count, int rows, int widestNameWidth) {
        return widestNameWidth + 2 * PRESET_NAME_PAD <= presetCardMinWidth(span, count, rows);
    }

    /**
     * The card grid for a span: one row whenever every name fits, two rows when
     * allowed and they fit there, the pips fallback otherwise.
     *
     * @param maxRows the most rows allowed
     */
    public static PresetGrid presetGrid(int span, int count, int widestNameWidth, int maxRows) {
        // One row is preferred whenever the names fit there.
        if (presetNamesFit(span, count, 1, widestNameWidth)) {
            return PresetGrid.ONE_ROW;
        }
        // Requires count above 1, because a single card gains nothing from a second row.
        if (maxRows >= 2 && count > 1 && presetNamesFit(span, count, 2, widestNameWidth)) {
            return PresetGrid.TWO_ROWS;
        }
        return PresetGrid.PIPS_ONLY;
    }

    /**
     * One preset card's bounds: an even share of its row, the remainder going
     * one pixel each to the last cards.
     */
    public static Rect presetCard(int span, int count, int index, int cardHeight, PresetGrid grid) {
        int row = grid.rowOf(count, index);
        int first = row == 0 ? 0 : grid.cardsInRow(count, 0);
        int n = Math.max(1, grid.cardsInRow(count, row));
        int i = index - first;
        // The remainder goes one pixel each to the last cards. Span 100 with 3 cards gives usable
        // 92, base 30 and 2 wider cards. The cards sit at x 0, 34 and 69 with widths 30, 31 and
        // 31, ending exactly at 100.
        int usable = Math.max(0, span - PRESET_CARD_GAP * (n - 1));
        int base = usable / n;
        int wider = usable - base * n;
        int narrow = n - wider;
        // Each wider card before this one shifts it right by one pixel.
        int x = i * (base + PRESET_CARD_GAP) + Math.max(0, i - narrow);
        int w = base + (i >= narrow ? 1 : 0);
        int h = Math.max(0, cardHeight);
        // Row 1 starts one card height plus the card gap below row 0.
        return new Rect(x, row * (h + PRESET_CARD_GAP), w, h);
    }

    /**
     * The row's geometry, in content-local coordinates. Side-by-side mode: the
     * control is right-aligned and centred on the label's line, and the label
     * ends before it. Stacked mode: the control sits in the band at
     * {@link #STACKED_CONTROL_Y}, full inset width except a toggle.
     *
     * @param widestValueWidth       the widest slider value text, so the track
     *                               does not change as values change
     * @param measuredSegmentedWidth the segmented control's measured width
     * @param descriptionLines       description lines shown under the label
     */
    public static Row layout(Control kind, int contentWidth, int labelWidth,
                             int widestValueWidth, int measuredSegmentedWidth, int descriptionLines) {
        // A negative width is treated as 0. The inset width below can still go negative when the
        // width is under 16.
        int c = Math.max(0, contentWidth);
        int lines = Math.max(0, descriptionLines);
        int inner = c - 2 * PAD_X;
        int controlW = controlWidth(kind, c, measuredSegmentedWidth);
        int controlH = controlHeight(kind);
        // Only a slider reserves a value column.
        int reserve = kind == Control.SLIDER ? valueReserve(widestValueWidth) : 0;
        // The value text width is the reserve without its gap, limited to the inset width.
        int valueTextW = Math.max(0, Math.min(inner, reserve - VALUE_GAP));

        // A row without a control never stacks.
        boolean stacked = kind != Control.NONE && stacks(labelWidth, c, controlW);
        // The value column eats into the slider. For example, an 88-px slider with a 60-px reserve
        // leaves a 28-px track, which is below 32, so the row stacks.
        if (kind == Control.SLIDER && controlW - reserve < MIN_TRACK_W) {
            stacked = true;  // a handle needs a track
        }

        Rect label;
        Rect control;
        Rect track = Rect.EMPTY;
        Rect value = Rect.EMPTY;
        if (kind == Control.NONE) {
            label = new Rect(PAD_X, PAD_TOP, inner, 9);
            control = Rect.EMPTY;
        } else if (!stacked) {
            // Centres the control on the label's 9-px line, but keeps it from reaching the
            // description. A 12-px control lands at 5. A 16-px control would land at 3 but is
            // raised to 2.
            int cy = Math.max(0, Math.min(
                    PAD_TOP + (9 - controlH) / 2, DESCRIPTION_Y - controlH));
            control = new Rect(c - PAD_X - controlW, cy, controlW, controlH);
            // The label ends one label gap before the control's left edge.
            label = new Rect(PAD_X, PAD_TOP, control.x() - LABEL_GAP - PAD_X, 9);
            if (kind == Control.SLIDER) {
                // The track takes the left part of the slot, and the value column takes the right
                // end.
                track = new Rect(control.x(), cy, controlW - reserve, controlH);
                value = new Rect(control.right() - valueTextW, PAD_TOP, valueTextW, 9);
            }
        } else {
            // Centres the control in the 16-px band: 12-px controls land at y 19, and segmented
            // controls at y 17.
            int cy = STACKED_CONTROL_Y + (STACKED_CONTROL_BAND - controlH) / 2;
            // A stacked toggle keeps its own width and stays right-aligned. Sliders and segmented
            // controls span the inset width.
            control = kind == Control.TOGGLE
                    ? new Rect(c - PAD_X - controlW, cy, controlW, controlH)
                    : new Rect(PAD_X, cy, inner, controlH);
            int labelRight = c - PAD_X;
            if (kind == Control.SLIDER) {
                track = control;
                value = new Rect(c - PAD_X - valueTextW, PAD_TOP, valueTextW, 9);
                // The label stops before the right-aligned value.
                if (valueTextW > 0) labelRight = value.x() - LABEL_GAP;
            }
            label = new Rect(PAD_X, PAD_TOP, labelRight - PAD_X, 9);
        }
        int descriptionY = stacked ? STACKED_DESCRIPTION_Y : DESCRIPTION_Y;
        // Ten pixels per line with the last line's bottom pixel dropped, so two lines are 19 px
        // high.
        int descriptionH = lines == 0 ? 0 : 10 * lines - 1;
        Rect description = new Rect(PAD_X, descriptionY, inner, descriptionH);

        // The height comes from height(), so it always matches the chosen mode and line count.
        return new Row(kind, stacked, height(stacked, lines), label, control, track, value,
                description, lines);
    }

    /**
     * A computed row, in content-local coordinates, plus the row's height.
     *
     * @param label       up to the control's left edge (side-by-side) or the
     *                    inset band (stacked / no control)
     * @param control     the control's bounds; empty for {@link Control#NONE}
     * @param track       a slider's track, or empty
     * @param value       a slider's right-aligned value text, or empty
     * @param description the description text bounds, {@code descriptionLines}
     *                    high (empty with none)
     * @param descriptionLines the line count the row was laid out with
     */
    public record Row(Control kind, boolean stacked, int height, Rect label, Rect control, Rect track,
                      Rect value, Rect description, int descriptionLines) {
    }
}
