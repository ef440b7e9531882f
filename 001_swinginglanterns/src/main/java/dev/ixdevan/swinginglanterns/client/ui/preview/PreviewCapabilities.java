/*
 * Holds an immutable set of four preview feature flags; each with-method returns a new copy with
 * one flag changed. Sign text is reported only when block entity parts are also on, and orNone
 * maps null to NONE. Equality and hashing use the stored flags, not the derived sign-text read.
 */
package dev.ixdevan.swinginglanterns.client.ui.preview;

/**
 * What a preview host can show: block entity parts, sign text, night light
 * and the sign board model.
 */
public final class PreviewCapabilities {
    public static final boolean ADDONS_MOVE_WITHOUT_PHYSICS = true;
    private final boolean blockEntityParts;

    /** Nothing supported. */
    public static final PreviewCapabilities NONE = new PreviewCapabilities(false, false, false, false);

    /**
     * Flags are stored exactly as given; the sign-text dependency is applied only when read, so a
     * stored sign-text flag survives while block entity parts are off.
     */
    public PreviewCapabilities(boolean blockEntityParts, boolean signText, boolean nightLight, boolean signBoardModel) { this.blockEntityParts = blockEntityParts; this.signText = signText; this.nightLight = nightLight; this.signBoardModel = signBoardModel; }

    /** Null means {@link #NONE}. */
    public static PreviewCapabilities orNone(PreviewCapabilities capabilities) { return capabilities != null ? capabilities : NONE; }

    public boolean blockEntityParts() { return blockEntityParts; }

    private final boolean signText;

    private final boolean nightLight;

    private final boolean signBoardModel;

    /** Sign text needs block entity parts as well. */
    public boolean signText() { return signText && blockEntityParts; }
    public boolean nightLight() { return nightLight; }
    public boolean signBoardModel() { return signBoardModel; }
    /**
     * Turning parts off keeps the stored sign-text flag, so a later withBlockEntityParts(true)
     * brings sign text back.
     */
    public PreviewCapabilities withBlockEntityParts(boolean value) { return new PreviewCapabilities(value, signText, nightLight, signBoardModel); }
    public PreviewCapabilities withSignText(boolean value) { return new PreviewCapabilities(blockEntityParts, value, nightLight, signBoardModel); }
    public PreviewCapabilities withNightLight(boolean value) { return new PreviewCapabilities(blockEntityParts, signText, value, signBoardModel); }
    public PreviewCapabilities withSignBoardModel(boolean value) { return new PreviewCapabilities(blockEntityParts, signText, nightLight, value); }

    /**
     * Compares raw stored flags, so two instances with parts off can differ on sign text even
     * though both report signText() as false.
     */
    @Override public boolean equals(Object o) { return o instanceof PreviewCapabilities c && (c.blockEntityParts == blockEntityParts && c.signText == signText && c.nightLight == nightLight && c.signBoardModel == signBoardModel); }
    /**
     * Each flag takes its own bit, e.g. parts plus night light gives 1 | 4 = 5, so the sixteen
     * flag combinations hash distinctly.
     */
    @Override public int hashCode() { return (blockEntityParts ? 1 : 0) | (signText ? 2 : 0) | (nightLight ? 4 : 0) | (signBoardModel ? 8 : 0); }
    @Override public String toString() { return "PreviewCapabilities[blockEntityParts=" + blockEntityParts + ", signText=" + signText + ", nightLight=" + nightLight + ", signBoardModel=" + signBoardModel + "]"; }
}
