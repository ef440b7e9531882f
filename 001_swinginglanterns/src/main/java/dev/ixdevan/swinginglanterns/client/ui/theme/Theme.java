/*
 * Holds the UI's shared palette as packed 0xAARRGGBB ints, nested groups of spacing, size and
 * timing constants, and static helpers that split and rebuild those colours. The helpers pull one
 * channel out with shifts and masks, and rewrite either the alpha byte alone or the three RGB
 * bytes alone. Blends and scales round each channel and then clamp it to 0..255, so every result
 * is still a valid packed colour. Nothing here holds mutable state: every member is a static
 * constant or a pure function, and private constructors stop the classes from being instantiated.
 */
package dev.ixdevan.swinginglanterns.client.ui.theme;

public final class Theme {

    // Screen background gradient.
    public static final int BG_TOP = 0xF0140F0B;
    public static final int BG_BOTTOM = 0xF80A0705;
    // The same gradient, more translucent, for use over the world.
    public static final int BG_TOP_IN_WORLD = 0xC8140F0B;
    /**
     * Same RGB as BG_BOTTOM; only the alpha byte drops, from 0xF8 to 0xD8, which lets more of the
     * world show through.
     */
    public static final int BG_BOTTOM_IN_WORLD = 0xD80A0705;
    /**
     * Unlike SURFACE_2, SURFACE_3 and INSET, which are fully opaque, the panel carries alpha 0xEE,
     * so it is slightly translucent.
     */
    public static final int PANEL = 0xEE1D1611;      // panel surface
    public static final int SURFACE_2 = 0xFF2A2019;
    public static final int SURFACE_3 = 0xFF3A2C22;
    public static final int INSET = 0xFF130E0B;      // recessed surface

    public static final int BORDER_SUBTLE = 0xFF3B2D23;
    public static final int BORDER_STRONG = 0xFF5C4535;

    public static final int TEXT_PRIMARY = 0xFFF7ECDD;
    public static final int TEXT_SECONDARY = 0xFFC2AE9A;
    public static final int TEXT_MUTED = 0xFF85725F;
    public static final int TEXT_ON_ACCENT = 0xFF2B1605; // dark text on the accent colour

    public static final int GOLD = 0xFFF0BE3C;
    public static final int AMBER = 0xFFE99A1E;      // accent colour
    public static final int AMBER_HI = 0xFFFFC75A;
    public static final int AMBER_LO = 0xFFB86A12;
    public static final int AMBER_TOP = 0xFFF2A93A;
    public static final int ORANGE = 0xFFC8660C;
    public static final int RUST = 0xFF85340A;
    public static final int OUTLINE = 0xFF0E0804;
    public static final int GREEN = 0xFF9BCB4E;
    public static final int GREEN_HI = 0xFFC6EE8E;
    public static final int GREEN_LO = 0xFF4F7A22;
    public static final int DANGER = 0xFFE5533D;
    public static final int DANGER_LO = 0xFF8E2A1E;
    public static final int FOCUS = 0xFFFFE08A;      // focus ring

    /**
     * Alpha 0x55 is 85 of 255, so this colour is only a faint overlay; SHADOW, SCRIM and VIGNETTE
     * are likewise partial-alpha tints.
     */
    public static final int GLOW = 0x55FFB347;
    public static final int SHADOW = 0x60000000;
    public static final int SCRIM = 0xA0080503;
    public static final int WHITE = 0xFFFFFFFF;

    public static final int STORE_MODRINTH = 0xFF1BD96A;
    public static final int STORE_MODRINTH_TEXT = 0xFF06210F;
    public static final int STORE_CURSEFORGE = 0xFFF16436;
    /**
     * Aliases WHITE, so a change to WHITE also changes this store's text colour.
     */
    public static final int STORE_CURSEFORGE_TEXT = WHITE;

    /**
     * Shares SURFACE_2's RGB (0x2A2019) but has alpha 0xB3, so a hovered row tints toward that
     * surface instead of covering it.
     */
    public static final int ROW_HOVER = 0xB32A2019;
    public static final int PIP_OFF = 0xFF4A3A2C;
    public static final int CARD_SELECTED = 0xFF3A2A16;
    public static final int THUMB = 0xFFFFF4E2;
    /**
     * This colour, BADGE_AMBER_BG and SEARCH_MATCH all reuse AMBER's RGB (0xE99A1E) and differ
     * only in alpha (0x80, 0x33, 0x5A); BADGE_DANGER_BG does the same with DANGER's RGB.
     */
    public static final int SCROLLBAR = 0x80E99A1E;
    public static final int TOOLTIP_BG = 0xF0150F0B;
    public static final int BADGE_INSTALLED_BG = 0x305E8F2E;
    public static final int BADGE_AMBER_BG = 0x33E99A1E;
    public static final int BADGE_DANGER_BG = 0x33E5533D;

    public static final int DEMO_BACKDROP = 0x73000000;
    /**
     * Uses TEXT_ON_ACCENT's RGB (0x2B1605) at alpha 0xD9.
     */
    public static final int RIBBON_BG = 0xD92B1605;
    public static final int SEARCH_MATCH = 0x5AE99A1E;      // search match highlight

    // ---- Sky per weather (top/bottom gradient endpoints, 0xAARRGGBB).

    public static final int SKY_DAY_TOP = 0xFF36597A;
    /**
     * Each weather has a top and a bottom endpoint for one gradient, so adding a weather needs
     * both constants.
     */
    public static final int SKY_DAY_BOTTOM = 0xFF9AB0BF;
    public static final int SKY_RAIN_TOP = 0xFF3A4652;
    public static final int SKY_RAIN_BOTTOM = 0xFF6E7C86;
    public static final int SKY_STORM_TOP = 0xFF1C2229;
    public static final int SKY_STORM_BOTTOM = 0xFF3A434C;
    public static final int SKY_SNOW_TOP = 0xFF5C6878;
    public static final int SKY_SNOW_BOTTOM = 0xFFB8C4D0;
    public static final int SKY_NIGHT_TOP = 0xFF0B1022;
    public static final int SKY_NIGHT_BOTTOM = 0xFF1F2440;

    /** Night stars. */
    public static final int STAR = 0xC0FFF4DC;

    // -----------------------------------------------------------------
    // Preview scene: wall gradient, seam line and lantern halo.

    public static final int WALL_TOP = 0xFF2B1F17;
    public static final int WALL_BOTTOM = 0xFF3B2B20;

    /** The seam line across the wall. */
    public static final int WALL_SEAM = 0x30000000;

    public static final int HALO = 0xFFFFB040;

    // -----------------------------------------------------------------
    // Preview weather effects.

    public static final int RAIN = 0x60A8C8F0;          // falling streaks
    public static final int SNOW = 0xC0FFFFFF;          // falling flakes
    public static final int STORM_FLASH = 0x50FFFFFF;   // lightning flash
    public static final int VIGNETTE = 0x60000000;

    private Theme() {
    }

    /**
     * The numbered steps follow Sn = 2 * n (S1=2 through S8=16, with S5 and S7 absent); the named
     * paddings and gaps repeat values from that scale.
     */
    public static final class Spacing {
        public static final int S1 = 2;
        public static final int S2 = 4;
        public static final int S3 = 6;
        public static final int S4 = 8;
        public static final int S6 = 12;
        public static final int S8 = 16;
        public static final int ROW_PAD_X = 8;
        public static final int ROW_PAD_TOP = 6;
        public static final int SECTION_GAP = 8;
        public static final int CARD_PAD = 8;
        public static final int CARD_GAP = 6;
        public static final int CHIP_GAP = 4;
        public static final int ICON_GAP = 4;
        public static final int BUTTON_PAD_X = 8;

        private Spacing() {
        }
    }

    public static final class Metrics {
        public static final int LINE_HEIGHT = 9;
        /**
         * One more than LINE_HEIGHT, which leaves a single-unit gap between stacked lines.
         */
        public static final int LINE_ADVANCE = 10;
        public static final int TEXT_ALPHA_FLOOR = 8;
        public static final int SECTION_HEADER_H = 16;
        public static final int NAV_ITEM_H = 22;
        public static final int NAV_ITEM_RAIL_H = 20;
        public static final int BUTTON_H = 20;
        public static final int BUTTON_H_SMALL = 16;
        public static final int ICON_BUTTON = 18;
        public static final int ICON_BUTTON_SMALL = 16;
        public static final int TOGGLE_W = 22;
        public static final int TOGGLE_H = 12;
        public static final int TOGGLE_CONTROL_W = 48;
        public static final int SLIDER_TRACK_H = 4;
        public static final int SLIDER_HIT_H = 12;
        public static final int SEGMENTED_H = 16;
        public static final int BADGE_H = 10;
        public static final int BADGE_PAD_X = 5;
        public static final int TOOLTIP_MAX_W = 200;
        public static final int TOOLTIP_PAD = 5;
        /**
         * Matches the 8x8 cells of the icons that Sprites.icon8 cuts from the atlas.
         */
        public static final int SPRITE = 8;
        public static final int ITEM = 16;
        public static final int RADIUS_CHIP = 1;
        public static final int RADIUS_CONTROL = 2;
        public static final int RADIUS_PANEL = 3;

        private Metrics() {
        }
    }

    // Animation timings (milliseconds unless named otherwise).
    public static final class Motion {
        public static final float HOVER_TAU_MS = 30f;
        public static final float PRESS_RETURN_MS = 80f;
        public static final float TOGGLE_OMEGA = 28f;
        public static final float TOGGLE_ZETA = 0.7f;
        public static final float TOGGLE_COLOUR_MS = 120f;
        public static final float TOGGLE_RING_MS = 220f;
        public static final float TOGGLE_SPARKS_MS = 250f;
        public static final float VALUE_ROLL_MS = 350f;
        public static final float VALUE_ROLL_STAGGER_MS = 25f;
        public static final float BUBBLE_IN_MS = 120f;
        public static final float BUBBLE_OUT_MS = 150f;
        public static final float SNAP_FLASH_MS = 200f;
        public static final float NAV_OMEGA = 30f;
        public static final float NAV_ZETA = 1f;
        public static final float PAGE_SLIDE_MS = 160f;
        /**
         * Unlike the float timings around it, the _PX constants (this one, DISABLED_SHAKE_PX,
         * TOAST_RISE_PX) are int distances, not durations.
         */
        public static final int PAGE_SLIDE_PX = 10;
        public static final float PRESET_FLASH_MS = 300f;
        public static final float ROW_GLOW_MS = 500f;
        public static final float PRESET_HOVER_DELAY_MS = 150f;
        public static final float RIBBON_FADE_MS = 100f;
        public static final float PREVIEW_BLEND_MS = 250f;
        public static final float FOLD_MS = 180f;
        public static final float ROW_FLASH_MS = 300f;
        public static final float CANCEL_WIDEN_MS = 120f;
        public static final float CANCEL_REVERT_MS = 3000f;
        /**
         * A rate in cycles per second, not a duration in milliseconds.
         */
        public static final float DIRTY_PULSE_HZ = 1.2f;
        public static final float LOGO_BREATH_MS = 4500f;
        public static final float INTRO_MS = 420f;
        public static final float INTRO_STAGGER_MS = 30f;
        public static final float DISABLED_SHAKE_MS = 150f;
        public static final int DISABLED_SHAKE_PX = 2;
        public static final float TOOLTIP_DELAY_MS = 350f;
        public static final float TOOLTIP_FADE_MS = 100f;
        public static final float TOAST_IN_MS = 150f;
        public static final float TOAST_HOLD_MS = 1800f;
        public static final float TOAST_HOLD_ACTION_MS = 3000f;
        public static final float TOAST_OUT_MS = 200f;
        public static final int TOAST_RISE_PX = 6;
        public static final float SKY_FADE_MS = 600f;
        public static final float GET_CARD_BOB_MS = 2400f;
        public static final float SHIMMER_MS = 600f;
        public static final float DONE_GLOW_MS = 2400f;

        private Motion() {
        }
    }

    public static int alpha(int argb) {
        // The unsigned shift matters: for BG_TOP (0xF0...) it gives 240, whereas a signed >> would
        // sign-extend and give -16.
        return argb >>> 24;
    }

    public static int red(int argb) {
        // The shift happens before the mask (>> binds tighter than &), and the mask strips
        // sign-extended bits; for 0xF0140F0B this gives 0x14 = 20.
        return argb >> 16 & 0xFF;
    }

    public static int green(int argb) {
        return argb >> 8 & 0xFF;
    }

    public static int blue(int argb) {
        return argb & 0xFF;
    }

    /** Replaces the alpha byte, clamping {@code alpha} to 0..255. */
    public static int withAlpha(int argb, int alpha) {
        // Out-of-range input is clamped rather than wrapped: -5 becomes 0 and 300 becomes 255.
        int a = alpha < 0 ? 0 : Math.min(alpha, 255);
        // The mask binds before the OR, so the old alpha byte is cleared and the new one is put in
        // its place.
        return a << 24 | argb & 0xFFFFFF;
    }

    /** Replaces the alpha byte with {@code alpha} given as 0..1. */
    public static int withAlpha(int argb, float alpha) {
        // Rounds to the nearest step: 0.5 gives round(127.5) = 128. Values outside 0..1, such as
        // 1.2 giving 306, are then clamped to 255 by the int overload.
        return withAlpha(argb, Math.round(alpha * 255f));
    }

    /** Scales the existing alpha by {@code factor}. */
    public static int mulAlpha(int argb, float factor) {
        // Factors at or above 1 return the colour unchanged, so this can only lower alpha, never
        // raise it.
        if (factor >= 1f) {
            return argb;
        }
        if (factor <= 0f) {
            return argb & 0xFFFFFF;
        }
        // For example, alpha 0xF0 = 240 with factor 0.5 becomes 120 (0x78), while RGB stays as it
        // was.
        return withAlpha(argb, Math.round(alpha(argb) * factor));
    }

    /**
     * Keeps RGB and zeroes alpha, the same result as mulAlpha with factor 0; lerpArgb toward it
     * therefore fades alpha without shifting the colour.
     */
    public static int transparent(int argb) {
        return argb & 0xFFFFFF;
    }

    /** Per-channel linear blend from {@code a} to {@code b}. */
    public static int lerpArgb(int a, int b, float t) {
        // t is not clamped arithmetically; at or beyond either end the exact input colour is
        // returned, and only values strictly between 0 and 1 are blended per channel.
        if (t <= 0f) {
            return a;
        }
        if (t >= 1f) {
            return b;
        }
        // Uses >>> for the same reason as alpha(), so opaque colours blend from 255 and not from a
        // negative value.
        int alpha = lerpChannel(a >>> 24, b >>> 24, t);
        int r = lerpChannel(a >> 16 & 0xFF, b >> 16 & 0xFF, t);
        int g = lerpChannel(a >> 8 & 0xFF, b >> 8 & 0xFF, t);
        int bl = lerpChannel(a & 0xFF, b & 0xFF, t);
        return alpha << 24 | r << 16 | g << 8 | bl;
    }

    public static int brighten(int argb, float amount) {
        // amount 0.2 scales RGB by 1.2: a channel of 200 becomes 240, and one of 230 becomes 276,
        // which is clamped to 255.
        return scaleRgb(argb, 1f + amount);
    }

    public static int darken(int argb, float amount) {
        // amount 0.2 scales RGB by 0.8; any amount above 1 gives a negative factor, so every
        // channel clamps to 0 and the colour turns black with its alpha kept.
        return scaleRgb(argb, 1f - amount);
    }

    // Scales the RGB channels, keeping alpha.
    private static int scaleRgb(int argb, float factor) {
        int r = clampChannel(Math.round((argb >> 16 & 0xFF) * factor));
        int g = clampChannel(Math.round((argb >> 8 & 0xFF) * factor));
        int b = clampChannel(Math.round((argb & 0xFF) * factor));
        // The ~0xFFFFFF mask keeps only the original alpha byte, then the clamped channels are
        // ORed back in.
        return argb & ~0xFFFFFF | r << 16 | g << 8 | b;
    }

    private static int lerpChannel(int a, int b, float t) {
        // Rounds to the nearest value: a=20, b=10, t=0.25 gives 20 - 2.5 = 17.5, which rounds to
        // 18.
        return clampChannel(Math.round(a + (b - a) * t));
    }

    private static int clampChannel(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
