package dev.ixdevan.swinginglanterns.util;

/**
 * Side-specific rules for lanterns that players may or may not pass through.
 */
public final class LanternPassThroughExemptions {
    /** Whether the server lets players pass through ceiling chandeliers, as seen by the client. */
    private static volatile boolean clientServerPassesCeilingChandeliers;

    private LanternPassThroughExemptions() {}

    public static void setClientServerPassesCeilingChandeliers(boolean passes) {
        // volatile makes the new value visible to later reads on any thread.
        clientServerPassesCeilingChandeliers = passes;
    }

    /** Aurora wall lanterns and non-ceiling chandeliers, decided by class only. */
    public static boolean isExempt(Object blockObject) {
        AuroraLanternsBlocks.Kind kind = AuroraLanternsBlocks.kind(blockObject);
        return kind == AuroraLanternsBlocks.Kind.WALL_LANTERN
            || kind == AuroraLanternsBlocks.Kind.OTHER_CHANDELIER;
    }

    /**
     * Always true on the server. On the client, only when chandelier takeover
     * is enabled and the server lets players pass through ceiling chandeliers.
     */
    public static boolean mayPassCeilingChandelier(boolean clientSide) {
        // On the client both conditions must hold. The flag starts false, so the client denies
        // passing until it is set.
        return !clientSide
            || (AuroraLanternsBlocks.isChandelierTakeoverEnabled()
                && clientServerPassesCeilingChandeliers);
    }
}
