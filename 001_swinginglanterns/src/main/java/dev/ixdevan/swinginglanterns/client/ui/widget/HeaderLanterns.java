package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.anim.Spring;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiItem;
import dev.ixdevan.swinginglanterns.client.ui.core.UiSound;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;

import java.util.Objects;

/**
 * Three lanterns on pivot chains under the header: each swings from its own spring kick plus the
 * ambient wind sway, and a click flicks the lantern under the pointer.
 */
public class HeaderLanterns extends Widget {
    /** Lanterns in the strand. */
    public static final int COUNT = 3;
    /** Pivot x-spacing. */
    public static final int SPACING = 40;
    /** Pivot inset from the column's left edge. */
    public static final int EDGE = 8;
    /**
     * Fits all three lanterns at rest: the last pivot sits at EDGE + 2 * SPACING = 88, plus half
     * the 16px item gives 96.
     */
    public static final int WIDTH = 96;
    public static final int HEIGHT = 34;
    /** The full row only fits at or above this width; below it the column is hidden. */
    public static final int MIN_SCREEN_WIDTH = 640;

    // Chain length per lantern, from pivot to the lantern top.
    private static final int[] CHAIN = {7 * 2 + 2, 7 * 2 - 1, 7 * 2 + 4};
    /** Pull the item top back so the frame meets the chain end. */
    private static final int ITEM_OVERLAP = 1;

    private static final float KICK_DEG_PER_S = 90.0f;
    private static final float KICK_OMEGA = 6.5f;
    private static final float KICK_ZETA = 0.15f;              // underdamped: oscillates before settling
    private static final float MAX_ANGLE_DEG = 30.0f;          // a lantern never swings horizontal

    /** The ambient wind, read at render time so the disabled extras tier samples nothing. */
    @FunctionalInterface
    public interface WindSample {
        /** The ambient sway for the lantern at {@code index}, in degrees. */
        float swayDegrees(int index, long nowMs);
    }

    private final WindSample wind;

    private final Spring[] kicks = new Spring[COUNT];
    private final float[] angle = new float[COUNT];
    private final int[] itemX = new int[COUNT];
    private final int[] itemY = new int[COUNT];
    private int hovered = -1;
    private boolean drawn;

    public HeaderLanterns(WindSample wind) {
        this.wind = Objects.requireNonNull(wind, "wind");
        for (int i = 0; i < COUNT; i++) {
            kicks[i] = new Spring(KICK_OMEGA, KICK_ZETA).epsilon(0.05f);
        }
    }

    /** Whether the column is laid out at this screen width (see {@link #MIN_SCREEN_WIDTH}). */
    public static boolean shownAt(int screenWidth) {
        return screenWidth >= MIN_SCREEN_WIDTH;
    }

    /** Pluck lantern {@code index} with an angular velocity in deg/s. Click direction picks the sign. */
    public void kick(int index, float degreesPerSecond) {
        kicks[index].kick(degreesPerSecond);
    }

    /** Last measured angle of lantern {@code index}, degrees from straight down. */
    public float angle(int index) {
        return angle[index];
    }

    /** Item top-left of lantern {@code index}, valid after the last {@code render}. */
    public int itemX(int index) {
        return itemX[index];
    }

    public int itemY(int index) {
        return itemY[index];
    }

    /** Whether the last render drew the column (it is skipped when quality disables extras). */
    public boolean drawn() {
        return drawn;
    }

    @Override
    public void tick(float dtMs) {
        for (Spring kick : kicks) {
            kick.step(dtMs);
        }
    }

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        drawn = ctx.quality().extrasEnabled();
        // Cleared every frame so a skipped or hover-free frame leaves no stale pointer cursor.
        hovered = -1;
        if (!drawn) {
            return;
        }
        // Ambient wind sway only applies while ambient motion is enabled; kicks always apply.
        boolean sway = ctx.ambientMotion();
        long now = ctx.now();
        for (int i = 0; i < COUNT; i++) {
            float degrees = kicks[i].value() + (sway ? wind.swayDegrees(i, now) : 0.0f);
            // Must run before the clamp: Math.max and Math.min pass NaN through, so a bad wind
            // sample would otherwise reach the trig below.
            if (!Float.isFinite(degrees)) {
                degrees = 0.0f;
            }
            degrees = Math.max(-MAX_ANGLE_DEG, Math.min(MAX_ANGLE_DEG, degrees));
            angle[i] = degrees;

            double rad = Math.toRadians(degrees);
            int pivotX = x + EDGE + i * SPACING;
            // Swing about the pivot: x moves by CHAIN*sin and y by CHAIN*cos. For lantern 0 (chain
            // 16) at 30 degrees, that is +8 in x and +14 in y.
            int bottomX = pivotX + (int) Math.round(CHAIN[i] * Math.sin(rad));
            int bottomY = y + (int) Math.round(CHAIN[i] * Math.cos(rad));

            Paint.steppedLine(c, pivotX, y, bottomX, bottomY, Theme.BORDER_SUBTLE);
            // Half the 16px item width, so the lantern hangs centred on the chain end.
            itemX[i] = bottomX - 8;
            itemY[i] = bottomY - ITEM_OVERLAP;
            c.item(UiItem.LANTERN, itemX[i], itemY[i]);

            if (ctx.mouseOver(itemX[i], itemY[i], 16, 16)) {
                hovered = i;
            }
        }
        if (hovered >= 0) {
            ctx.requestCursor(UiCursor.POINTER);
        }
    }

    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        // Item positions come from the last drawn frame; when it was skipped they are stale and
        // must not take clicks.
        if (button != 0 || !drawn || !isVisible()) {
            return false;
        }
        for (int i = 0; i < COUNT; i++) {
            if (mx >= itemX[i] && my >= itemY[i] && mx < itemX[i] + 16 && my < itemY[i] + 16) {
                // A hit on the left half pushes with a positive velocity and the right half with a
                // negative one.
                boolean left = mx < itemX[i] + 8.0;
                kick(i, left ? KICK_DEG_PER_S : -KICK_DEG_PER_S);
                ctx.play(UiSound.HEADER_LANTERN);
                return true;
            }
        }
        return false;
    }
}
