/*
 * Pairs a sound id with the pitch and volume to pass to the host's playSound, and builds every
 * preset from a few id strings so that one id gives several cues by varying pitch and volume
 * alone. sliderTickPitch and the two slider constants describe a tick whose pitch follows the
 * slider position.
 */
package dev.ixdevan.swinginglanterns.client.ui.core;

/// UI feedback sounds, named by vanilla sound id.
public record UiSound(String id, float pitch, float volume) {
    public static final String UI_CLICK = "minecraft:ui.button.click";

    public static final String LANTERN_HIT = "minecraft:block.lantern.hit";

    public static final String LANTERN_PLACE = "minecraft:block.lantern.place";

    public static final String BELL_USE = "minecraft:block.bell.use";

    public static final String CHAIN_HIT = "minecraft:block.chain.hit";

    public static final String HANGING_SIGN_HIT = "minecraft:block.hanging_sign.hit";

    public static final String EXPLODE = "minecraft:entity.generic.explode";

    public static final UiSound CLICK = new UiSound(UI_CLICK, 1.0f, 0.25f);
    /**
     * The toggle pair keeps the click's id and volume and moves pitch an equal 0.15 above or below
     * the plain click, so on and off sound higher and lower.
     */
    public static final UiSound TOGGLE_ON = new UiSound(UI_CLICK, 1.15f, 0.25f);
    public static final UiSound TOGGLE_OFF = new UiSound(UI_CLICK, 0.85f, 0.25f);
    public static final UiSound SLIDER_RELEASE = new UiSound(UI_CLICK, 1.0f, 0.20f);

    public static final UiSound SLIDER_SNAP = new UiSound(UI_CLICK, 1.6f, 0.20f);

    public static final UiSound PRESET_APPLIED = new UiSound(LANTERN_PLACE, 1.25f, 0.35f);
    public static final UiSound RESET_CONFIRMED = new UiSound(UI_CLICK, 0.75f, 0.30f);
    /**
     * The lowest pitch and the quietest volume of the click presets mark a refused action.
     */
    public static final UiSound DISABLED = new UiSound(UI_CLICK, 0.5f, 0.15f);

    public static final UiSound LOGO = new UiSound(LANTERN_HIT, 1.2f, 0.30f);

    public static final UiSound HEADER_LANTERN = new UiSound(LANTERN_HIT, 1.0f, 0.30f);

    public static final UiSound PUSH_LANTERN = new UiSound(LANTERN_HIT, 1.0f, 0.40f);
    public static final UiSound PUSH_BELL = new UiSound(BELL_USE, 1.0f, 0.25f);
    public static final UiSound PUSH_CHAIN = new UiSound(CHAIN_HIT, 1.0f, 0.40f);
    public static final UiSound PUSH_SIGN = new UiSound(HANGING_SIGN_HIT, 1.0f, 0.40f);

    public static final UiSound BLAST = new UiSound(EXPLODE, 1.8f, 0.12f);

    /// Maps a slider fraction, clamped to 0..1, to a pitch from 0.8 to 1.4.
    public static float sliderTickPitch(float fraction) {
        // Below zero becomes 0 and above one becomes 1, so the pitch stays within 0.8 to 1.4. For
        // example, 0.5 gives 0.8 + 0.3 = 1.1, and 2.0 gives 1.4.
        float f = fraction < 0f ? 0f : Math.min(fraction, 1f);
        return 0.8f + 0.6f * f;
    }

    /// Minimum spacing between slider ticks.
    public static final long SLIDER_TICK_MIN_GAP_MS = 40;

    /// The slider tick volume.
    public static final float SLIDER_TICK_VOLUME = 0.08f;
}
