package dev.ixdevan.swinginglanterns.client.ui.preview;

import dev.ixdevan.swinginglanterns.client.ui.anim.Spring;
import dev.ixdevan.swinginglanterns.client.ui.core.UiSound;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;

/**
 * One body of the preview: the lantern, a bell, sign or chain, or a custom third-party type. It holds where the body
 * is each frame (segments, centre, projected position and outline) so the screen can draw and hit-test it.
 */
public final class PreviewBody {

    /** The angular frequency of the critically damped presence spring. */
    static final float PRESENCE_OMEGA = 18.4f;

    private final Kind kind;
    private final int slot;
    private final int dynamicsIndex;
    private final float phaseOffset;

    /**
     * What kind of body this is, and which sound plays when it is pushed.
     */
    public enum Kind {
        LANTERN(UiSound.PUSH_LANTERN),
        BELL(UiSound.PUSH_BELL),
        SIGN(UiSound.PUSH_SIGN),
        CHAIN(UiSound.PUSH_CHAIN),
        /** A registered third-party type shown from its preview state. */
        CUSTOM(UiSound.PUSH_LANTERN);

        private final UiSound pushSound;

        Kind(UiSound pushSound) { this.pushSound = pushSound; }

        /** The sound played when this body is pushed. */
        public UiSound pushSound() {
            return pushSound;
        }
    }

    final PreviewWind.Sway sway = new PreviewWind.Sway();
    /**
     * Critically damped, so presence settles without overshoot and counts as settled within 0.002.
     */
    final Spring presence = Spring.critical(PRESENCE_OMEGA).epsilon(0.002f);

    // ── Per-rebuild constants, assigned from the spec.
    LanternBodyProfile profile;
    int links;
    String typeId;
    String modId;
    boolean demo;
    /** The state the body was resolved from; null unless it is a custom body. */
    Object customState;
    /**
     * A new body starts out wanted.
     */
    boolean wanted = true;

    // ── Per-frame results.
    float pivotX, pivotY, pivotZ;
    /**
     * 8 segments of 6 floats (position, direction), the same layout the dynamics hand out per
     * body.
     */
    final float[] segments = new float[48];
    int segmentCount;
    float centreX, centreY, centreZ;
    float screenX, screenY, screenRadius, screenDepth;
    float twistRadians;
    float lift;
    boolean shown;
    final float[] screenPath = new float[18];
    int screenPathPoints;
    float screenPathRadius;
    float outlineLeft, outlineTop, outlineRight, outlineBottom;

    PreviewBody(Kind kind, int slot, int dynamicsIndex, float phaseOffset) {
        this.kind = kind;
        this.slot = slot;
        this.dynamicsIndex = dynamicsIndex;
        this.phaseOffset = phaseOffset;
    }

    public Kind kind() { return kind; }
    public int slot() { return slot; }
    int dynamicsIndex() { return dynamicsIndex; }
    public float phaseOffset() { return phaseOffset; }
    public LanternBodyProfile profile() { return profile; }
    public int links() { return links; }
    public String typeId() { return typeId; }
    public String modId() { return modId; }
    public boolean demo() { return demo; }

    /** The current value of the presence spring. */
    public float presence() { return presence.value(); }
    public boolean wanted() { return wanted; }
    public PreviewWind.Sway sway() { return sway; }

    public float screenX() { return screenX; }
    public float screenY() { return screenY; }
    public float screenRadius() { return screenRadius; }

    /** The body's projected outline on screen. */
    public float outlineLeft() { return outlineLeft; }
    public float outlineTop() { return outlineTop; }
    public float outlineRight() { return outlineRight; }
    public float outlineBottom() { return outlineBottom; }
    public boolean shown() { return shown; }
    public float screenDepth() { return screenDepth; }

    public float centreX() { return centreX; }
    public float centreY() { return centreY; }
    public float centreZ() { return centreZ; }

    public float pivotX() { return pivotX; }
    public float pivotY() { return pivotY; }
    public float pivotZ() { return pivotZ; }

    public float twistRadians() { return twistRadians; }

    public float lift() { return lift; }

    /** Whether the body can be pushed: wanted, shown and almost fully present. */
    public boolean pushable() { return wanted && shown && presence.value() > 0.95f; }
}
