package dev.ixdevan.swinginglanterns.client.ui.anim;

import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;

/**
 * The ambient ember rise behind the window — a slow, low-alpha drift of
 * warm motes.
 *
 * Layer rules: the count {@link #countFor(int) is derived from the screen
 * width}; count 0 below the hard minimum (no clutter on a cramped screen).
 * When the screen is resized, motes outside the new area are respawned
 * inside it. {@link #setEnabled} pauses both simulation and rendering.
 */
public final class Embers {

    /** Hard cap on live motes. */
    public static final int MAX = 24;

    /** Rise speed range (px/sec). */
    private static final float MIN_RISE = 6f;
    private static final float MAX_RISE = 14f;
    /** Signed sway amplitude (px) around each mote's center line. */
    private static final float SWAY_PX = 3f;
    /** Lifetime range (ms). */
    private static final float MIN_LIFE_MS = 5000f;
    private static final float MAX_LIFE_MS = 9000f;
    /** Peak alpha range. */
    private static final float MIN_ALPHA = 0.15f;
    private static final float MAX_ALPHA = 0.5f;
    /** Fade-in / fade-out windows (ms). */
    private static final float FADE_IN_MS = 800f;
    private static final float FADE_OUT_MS = 1500f;

    private final float[] x = new float[MAX];
    private final float[] y = new float[MAX];
    private final float[] rise = new float[MAX];
    private final float[] swayPhase = new float[MAX];
    private final float[] swaySpeed = new float[MAX];
    private final float[] age = new float[MAX];
    private final float[] life = new float[MAX];
    private final float[] alpha = new float[MAX];
    private final int[] size = new int[MAX];
    private final int[] rgb = new int[MAX];

    /** Allocation-free: one reusable closure reads {@link #target}. */
    private final Runnable drawAll = this::drawAll;

    private int seed;
    private int width, height;
    private int active;
    private boolean enabled = true;
    private UiCanvas target;

    /**
     * Xorshift state 0 stays 0 forever, so a zero seed is replaced with a fixed nonzero one.
     */
    public Embers(int seed) { this.seed = seed == 0 ? 0x2545F491 : seed; }

    /**
     * The width-derived layer count: 0 below 400px (no clutter on a
     * cramped screen), 12 below 560px, else the full cap.
     */
    public static int countFor(int screenWidth) {
        if (screenWidth < 400) return 0;
        if (screenWidth < 560) return 12;
        return MAX;
    }

    /** Size the spawn area; respawns out-of-area motes after a resize. */
    public void setArea(int screenWidth, int screenHeight) {
        int count = countFor(screenWidth);
        // Width and height start at 0, so the first call counts as a resize unless the screen is
        // 0x0.
        boolean resized = screenWidth != width || screenHeight != height;
        width = screenWidth;
        height = screenHeight;
        // Fill new slots and respawn motes that fell outside the area.
        for (int i = resized ? 0 : active; i < count; i++) {
            // y may reach height+4 because spawnFresh enters motes up to 4px below the bottom
            // edge. x is never negative, so only its upper bound is checked.
            if (i >= active || x[i] >= width || y[i] > height + 4) spawnRandom(i);
        }
        active = count;
    }

    /** Pause / resume the simulation and the render. */
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean enabled() { return enabled; }

    public int activeCount() { return active; }

    public void step(float dtMs) {
        // While disabled, motes freeze in place rather than aging.
        if (!enabled || active == 0 || dtMs <= 0) return;
        float sec = dtMs / 1000f;
        for (int i = 0; i < active; i++) {
            age[i] += dtMs;
            y[i] -= rise[i] * sec;
            // A mote is recycled at the end of its life or once it is 4px above the top.
            if (age[i] >= life[i] || y[i] < -4f) spawnFresh(i);
        }
    }

    public void render(UiCanvas c) {
        if (!enabled || active == 0) return;
        // The canvas is held only for the duration of the batch. The finally block drops it even
        // if batch throws.
        target = c;
        try {
            c.batch(drawAll);
        } finally {
            target = null;
        }
    }

    private void drawAll() {
        UiCanvas c = this.target;
        for (int i = 0; i < active; i++) {
            float fadeIn = Math.min(1f, age[i] / FADE_IN_MS);
            // Because step respawns any mote with age >= life, fadeOut stays positive here. Every
            // life is at least 5000 ms, which exceeds the 800 + 1500 ms of fades, so each mote
            // reaches full alpha.
            float fadeOut = Math.min(1f, (life[i] - age[i]) / FADE_OUT_MS);
            float envelope = fadeIn * fadeOut;
            int alphaByte = Math.round(alpha[i] * envelope * 255f);
            if (alphaByte <= 0) continue;
            float sway = (float) Math.sin(swayPhase[i] + age[i] * swaySpeed[i]) * SWAY_PX;
            int mx = Math.round(x[i] + sway);
            int my = Math.round(y[i]);
            // Tiny square mote (1-2px).
            c.fill(mx, my, mx + size[i], my + size[i], (Math.min(alphaByte, 255) << 24) | rgb[i]);
        }
    }

    private void spawnRandom(int i) {
        x[i] = next() * Math.max(1, width);
        life[i] = MIN_LIFE_MS + next() * (MAX_LIFE_MS - MIN_LIFE_MS);
        y[i] = next() * Math.max(1, height);
        // Random starting phase: scattered through the cycle.
        age[i] = next() * life[i] * 0.6f;
        assignRest(i);
    }

    private void spawnFresh(int i) {
        x[i] = next() * Math.max(1, width);
        life[i] = MIN_LIFE_MS + next() * (MAX_LIFE_MS - MIN_LIFE_MS);
        // Enter somewhere in the lower part of the area.
        y[i] = height * (0.35f + next() * 0.65f) + 4f;
        age[i] = 0f;
        assignRest(i);
    }

    private void assignRest(int i) {
        rise[i] = MIN_RISE + next() * (MAX_RISE - MIN_RISE);
        swayPhase[i] = next() * (float) (Math.PI * 2);
        // One sway period per ~2.5-5s.
        swaySpeed[i] = (float) (Math.PI * 2) / (2500f + next() * 2500f);
        alpha[i] = MIN_ALPHA + next() * (MAX_ALPHA - MIN_ALPHA);
        // Roughly 70% of motes are 1px and 30% are 2px.
        size[i] = next() < 0.7f ? 1 : 2;
        // Random blend between two warm tones.
        rgb[i] = Theme.lerpArgb(Theme.AMBER, Theme.ORANGE, next()) & 0x00FFFFFF;
    }

    /** Deterministic xorshift in [0,1). */
    private float next() {
        int s = seed;
        s ^= s << 13;
        s ^= s >>> 17;
        s ^= s << 5;
        seed = s;
        // The top 24 bits over 2^24 give a value in [0,1) that is exact in float. The >>> keeps
        // the value non-negative.
        return (s >>> 8) * (1f / (1 << 24));
    }
}
