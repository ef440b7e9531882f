package dev.ixdevan.swinginglanterns.client.ui.preview;

/**
 * One preview slot the screen reads a type state for. {@link #blockEntity()} tells the kinds that are block entities
 * apart from plain blocks.
 */
public enum PreviewBlock {
    BEAM((byte) 0),
    CHAIN_LINK((byte) 0),
    LANTERN((byte) 0),
    BELL_FRAME((byte) 0),
    BELL_BODY((byte) 1),
    SIGN_BOARD((byte) 0),
    SIGN_BER((byte) 1),
    SIGN_TEXT((byte) 1),
    CUSTOM((byte) 0);

    /** Cached so lookups by ordinal do not copy {@code values()} each time. */
    private static final PreviewBlock[] VALUES = values();

    private final byte kind;

    PreviewBlock(byte kind) {
        this.kind = kind;
    }

    public byte kind() {
        return kind;
    }

    public boolean blockEntity() {
        // Kind 1 marks BELL_BODY, SIGN_BER and SIGN_TEXT.
        return kind == 1;
    }

    public static PreviewBlock byOrdinal(int ordinal) {
        // No range check: an ordinal outside 0..8 throws ArrayIndexOutOfBoundsException.
        return VALUES[ordinal];
    }
}
