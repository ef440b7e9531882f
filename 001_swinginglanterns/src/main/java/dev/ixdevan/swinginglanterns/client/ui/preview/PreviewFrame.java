package dev.ixdevan.swinginglanterns.client.ui.preview;

/**
 * The per-frame part table a preview renderer fills and its consumers read:
 * kind, block, pose, light, tint and renderer state per part, plus the camera
 * and viewport.
 */
public final class PreviewFrame {

    /**
     * add returns -1 once this many parts are in the table.
     */
    public static final int MAX_PARTS = 20;

    // Part kinds the renderer dispatches on.
    public static final byte KIND_BLOCK_MODEL = 0;
    public static final byte KIND_BLOCK_ENTITY = 1;

    /** Packed light value meaning "fully bright". */
    public static final int FULL_BRIGHT = 0xF000F0;

    public static final int NIGHT_LIGHT = 112;

    /** Tint value meaning "no tint". */
    public static final int NO_TINT = 0xFFFFFFFF;

    private final Health health;
    private int count;
    /**
     * Parallel arrays indexed by slot; only slots [0, count) belong to the current frame, and
     * older slots keep stale data.
     */
    private final byte[] kind = new byte[MAX_PARTS];
    private final byte[] block = new byte[MAX_PARTS];
    private final float[] poses = new float[MAX_PARTS * 16];
    private final int[] light = new int[MAX_PARTS];
    private final int[] tint = new int[MAX_PARTS];
    /** Opaque per-renderer state for each slot. */
    private final Object[] customState = new Object[MAX_PARTS];

    private final float[] camera = new float[16];
    private int viewportX0, viewportY0, viewportX1, viewportY1;
    private float scale, originX, originY;
    /**
     * Never null; begin stores "" for null.
     */
    private String signText = "";
    private boolean signTextApart;
    /** Bumped on every {@link #begin}. */
    private int serial;

    public PreviewFrame(Health health) {
        // A null health is replaced, so health() never returns null.
        this.health = health != null ? health : new Health();
        // Identity until the first begin.
        PreviewMath.identity(camera, 0);
    }

    public int count() { return count; }

    /**
     * Accessors do not check count; a slot past count returns stale values.
     */
    public byte kind(int part) { return kind[part]; }

    public PreviewBlock block(int part) { return PreviewBlock.byOrdinal(block[part]); }

    /** The whole pose table, 16 floats per part. */
    public float[] poses() { return poses; }

    public float pose(int part, int element) { return poses[part * 16 + element]; }

    /**
     * into must hold at least 16 floats.
     */
    public void pose(int part, float[] into) { System.arraycopy(poses, part * 16, into, 0, 16); }

    public int light(int part) { return light[part]; }

    public int tint(int part) { return tint[part]; }

    /** The tint's red channel, 0..1. */
    public float tintRed(int part) { return (tint[part] >>> 16 & 0xFF) / 255f; }

    /**
     * NO_TINT gives 1 in each channel; alpha is not read.
     */
    public float tintGreen(int part) { return (tint[part] >>> 8 & 0xFF) / 255f; }

    public float tintBlue(int part) { return (tint[part] & 0xFF) / 255f; }

    public Object customState(int part) { return customState[part]; }

    public float[] camera() { return camera; }

    public int viewportX0() { return viewportX0; }

    public int viewportY0() { return viewportY0; }

    public int viewportX1() { return viewportX1; }

    public int viewportY1() { return viewportY1; }

    public float scale() { return scale; }

    public float originX() { return originX; }

    public float originY() { return originY; }

    public String signText() { return signText; }

    public boolean signTextApart() { return signTextApart; }

    public int serial() { return serial; }

    /** Never null. */
    public Health health() { return health; }

    /* ---- renderer side ----------------------------------------------------- */

    void begin(int x0, int y0, int x1, int y1, float scale, float originX, float originY, float[] camera, String signText) {
        // The arrays are not cleared; older custom states stay referenced until overwritten or
        // released.
        count = 0;
        viewportX0 = x0;
        viewportY0 = y0;
        viewportX1 = x1;
        viewportY1 = y1;
        this.scale = scale;
        this.originX = originX;
        this.originY = originY;
        // Copied, so later changes to the caller's array do not reach this frame; it must hold 16
        // floats.
        System.arraycopy(camera, 0, this.camera, 0, 16);
        this.signText = signText != null ? signText : "";
        // Cleared every frame; setSignTextApart must come after begin.
        signTextApart = false;
        serial++;
    }

    void setSignTextApart(boolean signTextApart) { this.signTextApart = signTextApart; }

    /** @return the part's pose offset, or -1 past capacity. */
    int add(PreviewBlock part, int light, int tint, Object customState) {
        // A full table drops the part; callers must check for -1 before writing a pose.
        if (count >= MAX_PARTS) {
            return -1;
        }
        int i = count++;
        kind[i] = part.kind();
        block[i] = (byte) part.ordinal();
        this.light[i] = light;
        this.tint[i] = tint;
        this.customState[i] = customState;
        return i * 16;
    }

    /** Drops every renderer state reference and empties the table. */
    void releaseStates() {
        // Clears every slot, not just [0, count), so stale states from earlier frames are dropped
        // too.
        for (int i = 0; i < MAX_PARTS; i++) {
            customState[i] = null;
        }
        count = 0;
    }

    /** Failure record for parts and the backend. */
    public static final class Health {
        /** Bit per {@link PreviewBlock#ordinal()}. */
        private int failedBlocks;
        private boolean backendFailed;
        public boolean failed(PreviewBlock part) { return (failedBlocks & (1 << part.ordinal())) != 0; }

        /** Whether a part is failed itself, or is sign text whose sign block entity failed. */
        public boolean leftOut(PreviewBlock part) { return failed(part) || (part == PreviewBlock.SIGN_TEXT && failed(PreviewBlock.SIGN_BER)); }

        /** @return true if the part was not failed before. */
        public boolean markFailed(PreviewBlock part) {
            // Ordinals must stay below 32; Java masks an int shift count to 5 bits, so ordinal 32
            // would share bit 0.
            int bit = 1 << part.ordinal();
            if ((failedBlocks & bit) != 0) {
                return false;
            }
            failedBlocks |= bit;
            return true;
        }

        /**
         * Marks every given part failed.
         *
         * @return the names of the newly failed parts, comma-separated, or "".
         */
        public String markAllFailed(PreviewBlock... parts) {
            StringBuilder newly = null;
            for (PreviewBlock part : parts) {
                // Null parts are skipped. A part listed twice is named once, since the second
                // markFailed returns false.
                if (part != null && markFailed(part)) {
                    // The first name creates the builder and later names get ", ". For [A, B] with
                    // A already failed, the result is "B".
                    newly = newly == null ? new StringBuilder() : newly.append(", ");
                    newly.append(part.name());
                }
            }
            return newly == null ? "" : newly.toString();
        }

        /** @return true if the backend was not failed before. */
        public boolean markBackendFailed() {
            if (backendFailed) {
                return false;
            }
            backendFailed = true;
            return true;
        }

        public boolean backendFailed() { return backendFailed; }

        /** Clears every failure. */
        public void reset() {
            failedBlocks = 0;
            backendFailed = false;
        }
    }
}
