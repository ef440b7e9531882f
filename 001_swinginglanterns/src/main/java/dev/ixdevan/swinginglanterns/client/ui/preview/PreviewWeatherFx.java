package dev.ixdevan.swinginglanterns.client.ui.preview;

import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.anim.Tween;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.state.UiStateStore;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;

/**
 * Weather and day/night overlays for the preview: rain streaks, snow flakes
 * and twinkling stars, a sky gradient that fades rather than snaps when the
 * weather changes, an indoor wall with a window, lightning flashes and a
 * soft edge vignette.
 * <p>
 * Drawing methods take an explicit canvas and rectangle. Particles are
 * advanced by {@link #step}; all randomness comes from a seeded xorshift.
 */
public final class PreviewWeatherFx {

    public static final int RAIN_STREAKS = 40;
    public static final int SNOW_FLAKES = 30;
    public static final int STARS = 12;
    public static final float RAIN_SPEED = 220f;       // px/s
    public static final float SNOW_SPEED = 25f;        // px/s
    public static final float SNOW_SWAY_PX = 3f;
    public static final float FLASH_DECAY_MS = 200f;
    public static final float FLASH_MIN_GAP_MS = 6_000f;
    public static final float FLASH_MAX_GAP_MS = 12_000f;
    /** The indoor window's width, as a fraction of the area width. */
    public static final float WINDOW_SHARE = 0.30f;
    /** Seam row spacing, in pixels. */
    public static final int SEAM_SPACING = 12;
    private static final float SKY_FADE_MS = 600f;

    private static final int SNOW_TINT = 0xC0FFFFFF;
    private static final int STAR_TINT = 0xC0FFF4DC;
    private static final int FLASH_WHITE = 0x50FFFFFF;

    // clear day sky
    private static final int CLEAR_TOP = 0xFF36597A;
    private static final int CLEAR_BOTTOM = 0xFF9AB0BF;
    /** Share of the weather tint mixed into the night base. */
    private static final float NIGHT_ACCENT = 0.3f;

    private final float[] rainX = new float[RAIN_STREAKS];
    private final float[] rainY = new float[RAIN_STREAKS];
    private final float[] snowX = new float[SNOW_FLAKES];
    private final float[] snowY = new float[SNOW_FLAKES];
    private final float[] snowPhase = new float[SNOW_FLAKES];
    private final float[] starX = new float[STARS];
    private final float[] starY = new float[STARS];
    private final float[] starPhase = new float[STARS];
    private int seed;

    private UiStateStore.Sky sky = UiStateStore.Sky.CLEAR;
    private boolean night;
    private boolean roof;
    private boolean initialised;

    private int fromTop;
    private int fromBottom;
    private int toTop = CLEAR_TOP;
    private int toBottom = CLEAR_BOTTOM;
    private final Tween skyBlend = new Tween(1f);
    private final Tween indoor = new Tween(0f);
    private final Tween starAlpha = new Tween(0f);
    private final Tween rainAlpha = new Tween(0f);
    private final Tween snowAlpha = new Tween(0f);

    private float flashMs = -1f;
    private float untilFlashMs;
    private float slant;

    private UiCanvas batchCanvas;
    private int areaX, areaY, areaW, areaH;
    private int batchColour;
    private final Runnable rainBatch = this::drawRain;
    private final Runnable snowBatch = this::drawSnow;

    public PreviewWeatherFx(int seed) {
        // A zero xorshift state stays zero forever, so seed 0 is replaced by a fixed non-zero one.
        this.seed = seed != 0 ? seed : 0x2545F491;
        for (int i = 0; i < RAIN_STREAKS; i++) {
            rainX[i] = random();
            rainY[i] = random();
        }
        for (int i = 0; i < SNOW_FLAKES; i++) {
            snowX[i] = random();
            snowY[i] = random();
            // 6.2831855f is 2*PI as a float, one full sine cycle.
            snowPhase[i] = random() * 6.2831855f;
        }
        for (int i = 0; i < STARS; i++) {
            // Stars stay in x [0.04, 0.96] and y [0.03, 0.55], so they keep off the sides and sit
            // in the upper part of the sky.
            starX[i] = 0.04f + random() * 0.92f;
            starY[i] = 0.03f + random() * 0.52f;
            starPhase[i] = random() * 6.2831855f;
        }
        // The first flash comes after a random 6 to 12 s.
        untilFlashMs = FLASH_MIN_GAP_MS + random() * (FLASH_MAX_GAP_MS - FLASH_MIN_GAP_MS);
    }

    /**
     * Sets the atmosphere. A change crossfades the sky gradient, slides the
     * indoor view and fades the particle fields in or out; {@code instant}
     * applies everything at once. A null sky counts as clear.
     */
    public void setState(UiStateStore.Sky sky, boolean night, boolean roof, long nowMs, boolean instant) {
        UiStateStore.Sky next = sky != null ? sky : UiStateStore.Sky.CLEAR;
        // The first call always counts as a change, so the sky colours get set.
        boolean changed = !initialised || next != this.sky || night != this.night || roof != this.roof;
        this.sky = next;
        this.night = night;
        this.roof = roof;
        float fade = instant ? 0f : SKY_FADE_MS;

        if (changed) {
            int top = skyTop(next, night);
            int bottom = skyBottom(next, night);
            // The first call, or an instant change, jumps straight to the new colours with the
            // blend at 1.
            if (!initialised || instant) {
                toTop = top;
                fromTop = top;
                toBottom = bottom;
                fromBottom = bottom;
                skyBlend.snap(1f);
            } else if (top != toTop || bottom != toBottom) {
                float t = skyBlend.value(nowMs);
                fromTop = Theme.lerpArgb(fromTop, toTop, t);
                fromBottom = Theme.lerpArgb(fromBottom, toBottom, t);
                toTop = top;
                toBottom = bottom;
                skyBlend.start(0f, 1f, nowMs, fade, Easing.LINEAR);
            }
            initialised = true;
        }
        // These four tweens are retargeted on every call, whether or not anything changed.
        indoor.retarget(roof ? 1f : 0f, nowMs, fade, Easing.LINEAR);
        starAlpha.retarget(night ? 1f : 0f, nowMs, fade, Easing.LINEAR);
        rainAlpha.retarget((next == UiStateStore.Sky.RAIN || next == UiStateStore.Sky.STORM) ? 1f : 0f, nowMs, fade,
                Easing.LINEAR);
        snowAlpha.retarget(next == UiStateStore.Sky.SNOW ? 1f : 0f, nowMs, fade, Easing.LINEAR);
    }

    /** The sky's top colour, night-tinted. */
    public static int skyTop(UiStateStore.Sky sky, boolean night) {
        int day = switch (sky) {
            case RAIN -> Theme.SKY_RAIN_TOP;
            case STORM -> Theme.SKY_STORM_TOP;
            case SNOW -> Theme.SKY_SNOW_TOP;
            default -> CLEAR_TOP;
        };
        return night ? nightOf(day, Theme.SKY_NIGHT_TOP, sky) : day;
    }

    /** The sky's bottom colour, night-tinted (see {@link #skyTop}). */
    public static int skyBottom(UiStateStore.Sky sky, boolean night) {
        int day = switch (sky) {
            case RAIN -> Theme.SKY_RAIN_BOTTOM;
            case STORM -> Theme.SKY_STORM_BOTTOM;
            case SNOW -> Theme.SKY_SNOW_BOTTOM;
            default -> CLEAR_BOTTOM;
        };
        return night ? nightOf(day, Theme.SKY_NIGHT_BOTTOM, sky) : day;
    }

    /** The night blend: clear skies use the night base, others mix in some weather tint. */
    private static int nightOf(int weather, int nightColour, UiStateStore.Sky sky) {
        // Clear nights use the night base alone; other skies keep 30% of their weather colour.
        return sky == UiStateStore.Sky.CLEAR ? nightColour : Theme.lerpArgb(nightColour, weather, NIGHT_ACCENT);
    }

    /**
     * Advance the particle fields by one frame. {@code slant} is the wind
     * lean (clamped to +-1) and {@code dtMs} is capped at 50 ms for motion.
     * Without {@code motion} the particles stay put and no new flash starts;
     * without {@code flashes} any running flash stops.
     */
    public void step(float dtMs, int width, int height, boolean flashes, float slant, boolean motion) {
        this.slant = Math.max(-1f, Math.min(1f, slant));
        // Negative steps count as zero and long frames as 50 ms, so a stall does not teleport
        // particles. For example, a 200 ms frame moves them only 0.05 s worth.
        float dt = Math.max(0f, Math.min(50f, dtMs)) / 1000f;

        if (motion && width > 0 && height > 0) {
            // Positions are fractions of the area, so pixel speeds are divided by its size. At
            // height 220, rain crosses the area in about one second.
            float rainStep = RAIN_SPEED * dt / height;
            float rainDrift = RAIN_SPEED * 0.5f * this.slant * dt / width;
            for (int i = 0; i < RAIN_STREAKS; i++) {
                // (i * 7) % 5 runs 0..4, giving per-streak speed factors from 0.85 to 1.15.
                float speed = 0.85f + 0.3f * ((i * 7) % 5) / 4f;
                rainY[i] += rainStep * speed;
                rainX[i] += rainDrift;
                // A streak leaving the bottom re-enters at the top, keeping its overshoot, in a
                // fresh random column.
                if (rainY[i] >= 1f) {
                    rainY[i] -= 1f;
                    rainX[i] = random();
                }
                // Wind drift can push x outside [0, 1); wrapping brings it back in.
                rainX[i] = wrap01(rainX[i]);
            }
            float snowStep = SNOW_SPEED * dt / height;
            for (int i = 0; i < SNOW_FLAKES; i++) {
                // Snow factors run from 0.8 to 1.2. Flakes have no wind drift, so their x needs no
                // wrap.
                snowY[i] += snowStep * (0.8f + 0.4f * ((i * 3) % 4) / 3f);
                snowPhase[i] += dt * 1.6f;
                if (snowY[i] >= 1f) {
                    snowY[i] -= 1f;
                    snowX[i] = random();
                }
            }
            for (int i = 0; i < STARS; i++) {
                starPhase[i] += dt * (1.2f + 0.15f * i);
            }
        }

        // A running flash advances by the raw dtMs rather than the 50 ms cap, and keeps decaying
        // even without motion.
        if (flashMs >= 0f) {
            flashMs += dtMs;
            if (flashMs >= FLASH_DECAY_MS) flashMs = -1f;
        }
        // The countdown only runs with both flags set. With flashes on but motion off, the
        // countdown freezes and a running flash still fades out.
        if (flashes && motion) {
            untilFlashMs -= dtMs;
            if (untilFlashMs <= 0f) {
                flashMs = 0f;
                untilFlashMs = FLASH_MIN_GAP_MS + random() * (FLASH_MAX_GAP_MS - FLASH_MIN_GAP_MS);
            }
        } else if (!flashes) {
            flashMs = -1f;
        }
    }

    /**
     * Paint the back layer: the sky gradient (fading between stops rather
     * than snapping), the stars at night, and - indoors - the wall around a
     * window with precipitation behind it.
     */
    public void renderBack(UiCanvas c, int x, int y, int w, int h, long nowMs) {
        float t = skyBlend.value(nowMs);
        int top = Theme.lerpArgb(fromTop, toTop, t);
        int bottom = Theme.lerpArgb(fromBottom, toBottom, t);
        c.gradientV(x, y, x + w, y + h, top, bottom);

        float stars = starAlpha.value(nowMs);
        // Stars below 1% alpha are skipped.
        if (stars > 0.01f) {
            for (int i = 0; i < STARS; i++) {
                float twinkle = 0.55f + 0.45f * (float) Math.sin(starPhase[i]);
                // Scaling by w - 1 and h - 1 keeps each 1 px star inside the area.
                int sx = x + Math.round(starX[i] * (w - 1));
                int sy = y + Math.round(starY[i] * (h - 1));
                c.fill(sx, sy, sx + 1, sy + 1, Theme.mulAlpha(STAR_TINT, stars * twinkle));
            }
        }

        float wall = indoor.value(nowMs);
        // From half-way indoors, precipitation is drawn here, clipped to the window and under the
        // wall. renderFront draws it outdoors below half-way, so for the same nowMs it is drawn
        // exactly once.
        if (wall >= 0.5f) drawPrecipitation(c, windowX(x, w), windowY(y, h), windowW(w), windowH(w, h), nowMs);
        if (wall > 0.01f) {
            int wx = windowX(x, w), wy = windowY(y, h), ww = windowW(w), wh = windowH(w, h);
            // the wall around the window, graded by height
            int wallTop = Theme.mulAlpha(Theme.WALL_TOP, wall);
            int wallBottom = Theme.mulAlpha(Theme.WALL_BOTTOM, wall);
            // Four bands: above, below, left of and right of the window.
            gradientBand(c, x, y, x + w, wy, y, h, wallTop, wallBottom);
            gradientBand(c, x, wy + wh, x + w, y + h, y, h, wallTop, wallBottom);
            gradientBand(c, x, wy, wx, wy + wh, y, h, wallTop, wallBottom);
            gradientBand(c, wx + ww, wy, x + w, wy + wh, y, h, wallTop, wallBottom);
            // horizontal seams on the wall, skipping the window
            int seam = Theme.mulAlpha(Theme.WALL_SEAM, wall);
            for (int sy = y + SEAM_SPACING; sy < y + h; sy += SEAM_SPACING) {
                // Seam rows that cross the window are split around it.
                if (sy >= wy && sy < wy + wh) {
                    c.fill(x, sy, wx, sy + 1, seam);
                    c.fill(wx + ww, sy, x + w, sy + 1, seam);
                } else {
                    c.fill(x, sy, x + w, sy + 1, seam);
                }
            }
            // window frame and cross bars
            int frame = Theme.mulAlpha(0xFF5C4535, wall);
            // The frame is a 1 px border just outside the window's edges.
            c.fill(wx - 1, wy - 1, wx + ww + 1, wy, frame);
            c.fill(wx - 1, wy + wh, wx + ww + 1, wy + wh + 1, frame);
            c.fill(wx - 1, wy, wx, wy + wh, frame);
            c.fill(wx + ww, wy, wx + ww + 1, wy + wh, frame);
            c.fill(wx + ww / 2, wy, wx + ww / 2 + 1, wy + wh, frame);
            c.fill(wx, wy + wh / 2, wx + ww, wy + wh / 2 + 1, frame);
        }
    }

    private static void gradientBand(UiCanvas c, int x0, int y0, int x1, int y1,
                                     int areaY, int areaH, int top, int bottom) {
        // Empty or inverted bands draw nothing, for example when the window reaches the area edge.
        if (x1 <= x0 || y1 <= y0) return;
        // End colours are sampled by the band's position in the whole area, so the four bands join
        // into one gradient. For example, with area height 100, band rows 10..30 use t = 0.1 and
        // 0.3. Math.max(1, ...) avoids dividing by zero.
        float t0 = (float) (y0 - areaY) / Math.max(1, areaH);
        float t1 = (float) (y1 - areaY) / Math.max(1, areaH);
        c.gradientV(x0, y0, x1, y1, Theme.lerpArgb(top, bottom, t0), Theme.lerpArgb(top, bottom, t1));
    }

    /** Paint the front layer: outdoor precipitation, the flash wash and the edge vignette. */
    public void renderFront(UiCanvas c, int x, int y, int w, int h, long nowMs) {
        if (indoor.value(nowMs) < 0.5f) drawPrecipitation(c, x, y, w, h, nowMs);

        if (flashMs >= 0f) {
            // The wash fades linearly from full alpha to none over 200 ms.
            float fade = 1f - flashMs / FLASH_DECAY_MS;
            c.fill(x, y, x + w, y + h, Theme.mulAlpha(FLASH_WHITE, fade));
        }

        // soft vignette along the edges
        int topH = Math.max(8, Math.round(h * 0.09f));
        // The vignette bands are about 9% and 10% of the height, with floors of 8 and 10 px.
        int bottomH = Math.max(10, Math.round(h * 0.10f));
        c.gradientV(x, y, x + w, y + topH, Theme.VIGNETTE, Theme.transparent(Theme.VIGNETTE));
        c.gradientV(x, y + h - bottomH, x + w, y + h, Theme.transparent(Theme.VIGNETTE), Theme.VIGNETTE);
        // There are four 2 px strips per side, with alpha falling from 0.5 through 0.38 and 0.26
        // to 0.14 of the base.
        for (int i = 0; i < 4; i++) {
            int side = Theme.mulAlpha(Theme.VIGNETTE, 0.5f - i * 0.12f);
            c.fill(x + i * 2, y, x + i * 2 + 2, y + h, side);
            c.fill(x + w - i * 2 - 2, y, x + w - i * 2, y + h, side);
        }

    }

    // MARK precipitation fields --------------------------------------------

    private void drawPrecipitation(UiCanvas c, int x, int y, int w, int h, long nowMs) {
        float rain = rainAlpha.value(nowMs);
        float snow = snowAlpha.value(nowMs);
        if ((rain <= 0.01f && snow <= 0.01f) || w <= 0 || h <= 0) return;
        c.pushClip(x, y, x + w, y + h);
        // The batch runnables take no arguments, so the canvas, area and colour reach them through
        // fields. batchColour is set before each batch because both read it, and the canvas field
        // is cleared afterwards.
        batchCanvas = c;
        areaX = x;
        areaY = y;
        areaW = w;
        areaH = h;
        if (rain > 0.01f) {
            batchColour = Theme.mulAlpha(Theme.RAIN, rain);
            c.batch(rainBatch);
        }
        if (snow > 0.01f) {
            batchColour = Theme.mulAlpha(SNOW_TINT, snow);
            c.batch(snowBatch);
        }
        batchCanvas = null;
        c.popClip();
    }

    private void drawRain() {
        UiCanvas c = batchCanvas;
        int s = Math.round(slant);
        for (int i = 0; i < RAIN_STREAKS; i++) {
            int rx = areaX + Math.round(rainX[i] * (areaW - 1));
            // Y maps to -6 .. areaH, so a 6 px streak slides in from above the top edge.
            int ry = areaY + Math.round(rainY[i] * (areaH + 6)) - 6;
            c.fill(rx, ry, rx + 1, ry + 2, batchColour);
            // Each streak is three 2 px segments, each shifted by the rounded slant (-1, 0 or 1),
            // so the streak leans with the wind.
            c.fill(rx + s, ry + 2, rx + s + 1, ry + 4, batchColour);
            c.fill(rx + 2 * s, ry + 4, rx + 2 * s + 1, ry + 6, batchColour);
        }
    }

    private void drawSnow() {
        UiCanvas c = batchCanvas;
        for (int i = 0; i < SNOW_FLAKES; i++) {
            float sway = (float) Math.sin(snowPhase[i]) * SNOW_SWAY_PX;
            // Using width - 2 leaves room for the 2 px flake; sway adds up to 3 px either way.
            int sx = areaX + Math.round(snowX[i] * (areaW - 2) + sway);
            int sy = areaY + Math.round(snowY[i] * (areaH + 2)) - 2;
            c.fill(sx, sy, sx + 2, sy + 2, batchColour);
        }
    }

    // MARK window geometry ---------------------------------------------------

    /** The indoor window's left edge inside the area. */
    public static int windowX(int x, int w) {
        // For example, w = 200 and h = 150 give a window 24 px in from the left, 15 px down, 60
        // wide and min(75, 63) = 63 tall.
        return x + Math.round(w * 0.12f);
    }

    /** The window's top edge. */
    public static int windowY(int y, int h) {
        return y + Math.round(h * 0.10f);
    }

    /** The window's width. */
    public static int windowW(int w) {
        // The 6 px floors here and in windowH keep a drawable window in tiny areas.
        return Math.max(6, Math.round(w * WINDOW_SHARE));
    }

    /** The window's height - about 1.25x the width, at most 42% of the area height. */
    public static int windowH(int w, int h) {
        return Math.max(6, Math.min(Math.round(windowW(w) * 1.25f), Math.round(h * 0.42f)));
    }

    // MARK state -------------------------------------------------------------

    /** Starts a lightning flash. */
    public void flash() {
        flashMs = 0f;
    }

    /** The sky-colour crossfade, 0 = fully from-colours, 1 = to-colours. */
    public float skyProgress(long nowMs) {
        return skyBlend.value(nowMs);
    }

    /** The indoor-view amount, 0 = open air, 1 = fully walled in. */
    public float indoorAmount(long nowMs) {
        return indoor.value(nowMs);
    }

    public boolean flashing() {
        // True while a flash is running, from its start until FLASH_DECAY_MS has passed.
        return flashMs >= 0f;
    }

    // MARK deterministic noise ----------------------------------------------

    private float random() {
        // Xorshift with shifts 13, 17 and 5. The top 24 bits over 2^24 give a value in [0, 1),
        // never 1, and >>> keeps it non-negative.
        int s = seed;
        s ^= s << 13;
        s ^= s >>> 17;
        s ^= s << 5;
        seed = s;
        return (s >>> 8) / 16_777_216f;
    }

    private static float wrap01(float v) {
        // Floor-based, so negatives wrap too: -0.1 becomes 0.9.
        return v - (float) Math.floor(v);
    }
}
