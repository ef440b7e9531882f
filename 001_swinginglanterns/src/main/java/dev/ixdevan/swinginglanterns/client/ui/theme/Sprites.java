package dev.ixdevan.swinginglanterns.client.ui.theme;

import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddon;
import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddons;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiTexture;

import java.util.List;

/**
 * Holds the mod's GUI texture handles and the pixel rectangles of the 128x128 UI atlas. Every u/v
 * below is an offset into sl_ui.png, so moving art in that image needs the matching numbers
 * changed here.
 */
public final class Sprites {

    private static final String GUI = "swinginglanterns:textures/gui/";
    public static final UiTexture UI = UiTexture.of(GUI + "sl_ui.png", 128, 128);   // the icon + UI-element atlas
    public static final UiTexture GLOW = UiTexture.of(GUI + "sl_glow.png", 64, 64);  // warm-light blob

    // The full logo, in three resolution tiers.
    public static final UiTexture LOGO_256 = UiTexture.of(GUI + "logo/logo_256.png", 256, 39);
    public static final UiTexture LOGO_512 = UiTexture.of(GUI + "logo/logo_512.png", 512, 79);
    public static final UiTexture LOGO_1024 = UiTexture.of(GUI + "logo/logo_1024.png", 1024, 158);

    // The wordmark (logo text only), in the same three tiers.
    public static final UiTexture WORDMARK_256 = UiTexture.of(GUI + "logo/wordmark_256.png", 256, 24);
    public static final UiTexture WORDMARK_512 = UiTexture.of(GUI + "logo/wordmark_512.png", 512, 49);
    public static final UiTexture WORDMARK_1024 = UiTexture.of(GUI + "logo/wordmark_1024.png", 1024, 97);

    // The official addons' card art.
    public static final UiTexture ADDON_BELLS = UiTexture.of(OfficialAddons.BELLS.icon(), 128, 128);
    public static final UiTexture ADDON_SIGNS = UiTexture.of(OfficialAddons.SIGNS.icon(), 128, 128);
    public static final UiTexture ADDON_CHAINS = UiTexture.of(OfficialAddons.CHAINS.icon(), 128, 128);

    /** Width-to-height ratio of the full logo and of the wordmark. */
    public static final float LOGO_ASPECT = 6.49f;
    public static final float WORDMARK_ASPECT = 10.53f;

    // The smallest tier is chosen whose height covers at least this fraction of the drawn height in
    // physical pixels.
    private static final float MIN_ASSET_RATIO = 0.9f;

    /** The chosen header logo: its texture, whether it is the full logo or the wordmark, and its drawn size. */
    public record Logo(UiTexture texture, boolean full, int width, int height) {
    }

    /** Picks the full logo or the wordmark, and its height, from the screen size. The full logo is only
     *  used on physics builds with enough screen height; small screens get a shorter wordmark. */
    public static Logo logo(int screenW, int screenH, float physicalScale, boolean physicsBuild) {
        int h;
        boolean full;
        // Small screens (under 240 tall or 400 wide) always get a 12px wordmark, whatever the
        // build.
        if (screenH < 240 || screenW < 400) {
            h = 12;
            full = false;
        } else if (physicsBuild) {
            full = false;
            h = 14;
            // Physics builds: 360+ tall gives a 26px full logo, 270..359 a 22px full logo, and
            // anything shorter keeps the 14px wordmark.
            if (screenH >= 360) {
                full = true;
                h = 26;
            } else if (screenH >= 270) {
                full = true;
                h = 22;
            }
        } else {
            full = false;
            h = 14;
        }
        // The tier only sets sharpness; the drawn size is h. For example, h=22 at physical scale 2
        // needs 0.9*22*2 = 39.6 px, so LOGO_256 (39 tall) is skipped and LOGO_512 is used.
        UiTexture tex = full ? pickAsset(h, physicalScale, LOGO_256, LOGO_512, LOGO_1024)
                : pickAsset(h, physicalScale, WORDMARK_256, WORDMARK_512, WORDMARK_1024);
        // For example, a 26px full logo is round(26*6.49) = 169 wide, and a 14px wordmark is
        // round(14*10.53) = 147.
        int w = Math.round(h * (full ? LOGO_ASPECT : WORDMARK_ASPECT));
        return new Logo(tex, full, w, h);
    }

    /** An addon card's icon; the official addons reuse their preloaded textures. */
    public static UiTexture addonIcon(OfficialAddon addon) {
        // Matches by identity, so only the exact official instances get the preloaded textures.
        // Any other addon goes through UiTexture.of on every call.
        if (addon == OfficialAddons.SIGNS) return ADDON_SIGNS;
        if (addon == OfficialAddons.CHAINS) return ADDON_CHAINS;
        if (addon == OfficialAddons.BELLS) return ADDON_BELLS;
        return UiTexture.of(addon.icon(), 128, 128);
    }

    /** A mod's own icon.png as a whole texture. */
    public static UiTexture modIcon(String modId) {
        return UiTexture.whole(modId + ":icon.png");
    }

    private static UiTexture pickAsset(int h, float physicalScale, UiTexture small, UiTexture medium, UiTexture large) {
        // A zero or negative scale makes needed 0, so the smallest tier is always chosen.
        float needed = MIN_ASSET_RATIO * h * Math.max(physicalScale, 0f);
        if (small.height() >= needed) return small;
        if (medium.height() >= needed) return medium;
        // Returned even when it is still shorter than needed, so very high scales upscale the 1024
        // tier.
        return large;
    }

    // 8px icons on the atlas row at y=0.
    private static Sprite icon8(String name, int cell) {
        // Cell n starts at x = n*8. Cells 0..15 span the full 128px atlas width, so cell 15
        // (u=120) is the last that fits.
        return new Sprite(name, cell * 8, 0, 8, 8);
    }

    // 9px icons on the atlas row at y=8.
    private static Sprite icon9(String name, int cell) {
        // Cell n starts at x = n*9. This row covers y=8..16, between the 8px row and the elements
        // at y=20. Cell 8 starts at u=72.
        return new Sprite(name, cell * 9, 8, 9, 9);
    }

    // 8px row icons.
    public static final Sprite CHECK = icon8("check", 0);
    public static final Sprite CHEVRON_RIGHT = icon8("chevron_right", 1);
    public static final Sprite CHEVRON_DOWN = icon8("chevron_down", 2);
    public static final Sprite CHEVRON_LEFT = icon8("chevron_left", 3);
    public static final Sprite UNDO = icon8("undo", 4);
    public static final Sprite REDO = icon8("redo", 5);
    public static final Sprite RESET = icon8("reset", 6);
    public static final Sprite LINK_OUT = icon8("link_out", 7);
    public static final Sprite SEARCH = icon8("search", 8);
    public static final Sprite EYE = icon8("eye", 9);
    public static final Sprite EYE_OFF = icon8("eye_off", 10);
    public static final Sprite CLOSE = icon8("close", 11);
    public static final Sprite STAR = icon8("star", 12);
    public static final Sprite LOCK = icon8("lock", 13);
    public static final Sprite INFO = icon8("info", 14);
    public static final Sprite PLUS = icon8("plus", 15);

    // 9px preview controls.
    public static final Sprite SUN = icon9("sun", 0);
    public static final Sprite RAIN = icon9("rain", 1);
    public static final Sprite STORM = icon9("storm", 2);
    public static final Sprite SNOW = icon9("snow", 3);
    public static final Sprite MOON = icon9("moon", 4);
    public static final Sprite ROOF = icon9("roof", 5);
    public static final Sprite GUST = icon9("gust", 6);
    public static final Sprite BLAST = icon9("blast", 7);
    public static final Sprite CAMERA_RESET = icon9("camera_reset", 8);

    // UI elements (sl_ui.png y=20).
    public static final Sprite KNOB = new Sprite("knob", 0, 20, 8, 8);
    public static final Sprite THUMB = new Sprite("thumb", 9, 20, 6, 12);
    public static final Sprite PILL_CAP_L = new Sprite("pill_cap_l", 16, 20, 6, 12);
    public static final Sprite PILL_CAP_R = new Sprite("pill_cap_r", 23, 20, 6, 12);
    public static final Sprite BADGE_CAP_L = new Sprite("badge_cap_l", 30, 20, 4, 10);
    public static final Sprite BADGE_CAP_R = new Sprite("badge_cap_r", 35, 20, 4, 10);
    public static final Sprite PIP = new Sprite("pip", 40, 20, 4, 3);
    public static final Sprite DIAMOND = new Sprite("diamond", 45, 20, 3, 3);
    public static final Sprite HOOK = new Sprite("hook", 49, 20, 8, 12);

    /** Every sprite in the atlas. */
    public static final List<Sprite> ALL = List.of(
            CHECK, CHEVRON_RIGHT, CHEVRON_DOWN, CHEVRON_LEFT, UNDO, REDO, RESET, LINK_OUT,
            SEARCH, EYE, EYE_OFF, CLOSE, STAR, LOCK, INFO, PLUS,
            SUN, RAIN, STORM, SNOW, MOON, ROOF, GUST, BLAST, CAMERA_RESET,
            KNOB, THUMB, PILL_CAP_L, PILL_CAP_R, BADGE_CAP_L, BADGE_CAP_R, PIP, DIAMOND, HOOK);

    /** Draws a sprite at its native size, tinted with {@code argb}. */
    public static void draw(UiCanvas c, Sprite sprite, int x, int y, int argb) {
        // Source size equals destination size, so the sprite is drawn 1:1.
        c.blit(UI, x, y, sprite.w(), sprite.h(), sprite.u(), sprite.v(), sprite.w(), sprite.h(), argb);
    }

    /** Draws a sprite stretched to {@code w} x {@code h}, tinted with {@code argb}. */
    public static void draw(UiCanvas c, Sprite sprite, int x, int y, int w, int h, int argb) {
        // The whole sprite rectangle is sampled and stretched to w x h. This does not tile.
        c.blit(UI, x, y, w, h, sprite.u(), sprite.v(), sprite.w(), sprite.h(), argb);
    }

    /** Draws a whole standalone texture scaled to {@code w} x {@code h}, tinted with {@code argb}. */
    public static void drawWhole(UiCanvas c, UiTexture texture, int x, int y, int w, int h, int argb) {
        // Sampling from 0,0 over the texture's full size maps the entire image into w x h.
        c.blit(texture, x, y, w, h, 0f, 0f, texture.width(), texture.height(), argb);
    }

    /** A named rectangle in the UI atlas. */
    public record Sprite(String name, int u, int v, int w, int h) {
    }

    private Sprites() {
    }
}
