/*
 * Holds the bell, hanging-sign and chain demo bodies' shapes and physics as public constants,
 * builds each SwingBody once in static initialisers, and hands the same shared instances out
 * through accessors. forAddon maps one of the three curated addons to its body and returns null
 * otherwise; for signs the caller picks the variant by whether the board swings as the block
 * model.
 */
package dev.ixdevan.swinginglanterns.client.ui.addons;

import dev.ixdevan.swinginglanterns.api.SwingBody;

/**
 * The swinging bodies that back the addon demos: the bell, the hanging sign, and the chain,
 * built once and shared.
 */
public final class DemoBodies {

    // -------------------------------------------------------------------------
    // Bell

    /** The pivot's height inside the bell block. */
    public static final double BELL_PIVOT_Y = 0.75;
    /**
     * Each bell constant here feeds exactly one builder call on BELL, so editing one changes the
     * shared bell body that every caller receives.
     */
    public static final double BELL_SUSPENSION = 0.21875;
    public static final double BELL_CAPSULE_RADIUS = 0.27749999999999997;
    public static final double BELL_CEILING_MAX_DEGREES = 30.0;
    public static final double BELL_WIND_RESPONSE = 1.0;
    public static final double BELL_SERVER_SWING_STRENGTH = 1.0;
    public static final double BELL_MASS = 1.5;
    public static final double BELL_SWING_SPEED = 0.7;

    // -------------------------------------------------------------------------
    // Hanging sign

    public static final double SIGN_CEILING_PIVOT_Y = 1.0;
    public static final double SIGN_BOARD_CENTRE_Y = 0.3125;
    public static final double SIGN_BOARD_HALF_HEIGHT = 0.3125;
    public static final double SIGN_CAPSULE_RADIUS = 0.25;
    public static final double SIGN_CEILING_MAX_DEGREES = 25.0;
    public static final double SIGN_WIND_RESPONSE = 0.6;

    // -------------------------------------------------------------------------
    // Chain

    public static final double CHAIN_PIVOT_Y      = 1.0;
    /**
     * Each chain constant here feeds exactly one builder call on CHAIN_LOWEST_LINK.
     */
    public static final double CHAIN_SUSPENSION   = 0.5;
    public static final double CHAIN_CAPSULE_RADIUS      = 0.12125;
    public static final double CHAIN_CAPSULE_HALF_LENGTH = 0.37875000000000003;
    public static final double CHAIN_WIND_RESPONSE = 0.8;
    public static final double CHAIN_LINK_MASS = 0.18;
    public static final double CHAIN_PUSH_SCALE = 0.35;

    /**
     * Built once at class load; of the three bodies only the bell sets a server swing impulse and
     * a swing speed, and it is marked as hanging from chains.
     */
    private static final SwingBody BELL = SwingBody.builder()
            .pivot(0.5, BELL_PIVOT_Y, 0.5)
            .suspension(BELL_SUSPENSION)
            .capsule(BELL_CAPSULE_RADIUS, 0.0)
            .solidity(SwingBody.Solidity.SOLID)
            .windResponse(BELL_WIND_RESPONSE)
            .serverSwingImpulse(BELL_SERVER_SWING_STRENGTH)
            .mass(BELL_MASS)
            .swingSpeed(BELL_SWING_SPEED)
            .maxAngleDegrees(BELL_CEILING_MAX_DEGREES)
            .hangsFromChains(true)
            .build();

    /** The hanging sign whose board swings as the block model. */
    private static final SwingBody SIGN_TERRAIN_BOARD = sign(true);

    /** The same sign body for a board that does not swing as the block model. */
    private static final SwingBody SIGN_RENDERED_BOARD = sign(false);

    /**
     * Only the chain sets a push scale, and its capsule has a real half length where the bell's is
     * zero.
     */
    private static final SwingBody CHAIN_LOWEST_LINK = SwingBody.builder()
            .pivot(0.5, CHAIN_PIVOT_Y, 0.5)
            .suspension(CHAIN_SUSPENSION)
            .capsule(CHAIN_CAPSULE_RADIUS, CHAIN_CAPSULE_HALF_LENGTH)
            .solidity(SwingBody.Solidity.SOLID)
            .windResponse(CHAIN_WIND_RESPONSE)
            .mass(CHAIN_LINK_MASS)
            .pushScale(CHAIN_PUSH_SCALE)
            .build();

    private DemoBodies() {}

    // -------------------------------------------------------------------------
    // Accessors

    public static SwingBody bell() {
        return BELL;
    }

    public static SwingBody hangingSign(boolean boardIsBlockModel) {
        // Both sign variants share every setting except swingsBlockModel, which takes this flag's
        // value.
        return boardIsBlockModel ? SIGN_TERRAIN_BOARD : SIGN_RENDERED_BOARD;
    }

    public static SwingBody chainLowestLink() {
        return CHAIN_LOWEST_LINK;
    }

    /** The body behind an official addon's demo, or {@code null} for any other addon. */
    public static SwingBody forAddon(OfficialAddon addon, boolean boardIsBlockModel) {
        // The checks compare by reference, so an OfficialAddon that equals a curated one field by
        // field but is a different instance still yields null.
        if (addon == OfficialAddons.BELLS) return bell();
        if (addon == OfficialAddons.SIGNS) return hangingSign(boardIsBlockModel);
        if (addon == OfficialAddons.CHAINS) return chainLowestLink();
        return null;
    }

    /** Whether the demo bodies are available. */
    public static boolean available() {
        return true;
    }

    /**
     * Called only by the two sign fields, so exactly two sign instances exist. Its literals 1.0,
     * 0.25, 25.0 and 0.6 equal the SIGN_ constants but are written inline, so editing those
     * constants leaves these bodies unchanged.
     */
    private static SwingBody sign(boolean blockModelStyle) {
        return SwingBody.builder()
                .pivot(0.5, 1.0, 0.5)
                .suspension(0.6875)
                .capsule(0.25, 0.0625)
                .hinge(1.0, 0.0)
                .maxAngleDegrees(25.0)
                .solidity(SwingBody.Solidity.PASSABLE)
                .windResponse(0.6)
                .swingsBlockModel(blockModelStyle)
                .build();
    }

}
