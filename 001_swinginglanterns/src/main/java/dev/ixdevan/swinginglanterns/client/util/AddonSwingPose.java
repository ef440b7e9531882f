package dev.ixdevan.swinginglanterns.client.util;

/**
 * Lantern swing pose handed to the optional render integrations: pivot, hang direction, attachment point,
 * laid-out links and opaque per-integration state.
 */
public final class AddonSwingPose {

    /**
     * These empty arrays are shared, so a new pose allocates nothing. Their zero length makes
     * links() replace them before any link is written.
     */
    private static final float[] NO_FLOATS = new float[0];
    private static final Object[] NO_STATES = new Object[0];
    private static final int[] NO_LIGHTS = new int[0];

    public float pivotX, pivotY, pivotZ;
    /**
     * directionY starts at -1 so a pose that was never set counts as hanging straight down.
     */
    public float directionX, directionY = -1f, directionZ;
    /** Where the lantern attaches. Equals the pivot after {@link #set}. */
    public float attachX, attachY, attachZ;
    /** Laid-out links. Zero means the pose describes a hang straight from the pivot. */
    public int linkCount;
    public float[] linkStart = NO_FLOATS;
    public float[] linkDirection = NO_FLOATS;
    /** Opaque per-link state owned by the integration. */
    public Object[] linkState = NO_STATES;
    public int[] linkLight = NO_LIGHTS;
    /** Opaque per-lantern body state owned by the integration. */
    public Object bodyState;
    public float twistRadians;
    public boolean bodyModel;
    // Opaque model snapshot owned by the integration, with the game time it was taken at.
    public Object modelParts;
    public long modelPartsGameTime;

    /**
     * Resets the attachment to the pivot and drops links and twist. Link arrays, body state and
     * the model snapshot are left as they are.
     */
    public void set(float pivotX, float pivotY, float pivotZ, float directionX, float directionY, float directionZ) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.directionX = directionX;
        this.directionY = directionY;
        this.directionZ = directionZ;
        this.attachX = pivotX;
        this.attachY = pivotY;
        this.attachZ = pivotZ;
        this.linkCount = 0;
        this.twistRadians = 0;
    }

    public void attachAt(float x, float y, float z) {
        this.attachX = x;
        this.attachY = y;
        this.attachZ = z;
    }

    /** Size the reusable link arrays (grown, never shrunk). */
    public void links(int count) {
        // A negative count is treated as zero. The four arrays are replaced together, judged by
        // linkStart alone, and their contents are lost when they grow. For 4 links, linkStart
        // needs 12 floats.
        int n = Math.max(0, count);
        if (linkStart.length < n * 3) {
            linkStart = new float[n * 3];
            linkDirection = new float[n * 3];
            linkState = new Object[n];
            linkLight = new int[n];
        }
        this.linkCount = n;
    }

    public void link(int i, float startX, float startY, float startZ, float djX, float djY, float djZ) {
        // Only the array capacity bounds i, not linkCount, so size the arrays with links() first.
        int off = i * 3;
        linkStart[off] = startX;
        linkStart[off + 1] = startY;
        linkStart[off + 2] = startZ;
        linkDirection[off] = djX;
        linkDirection[off + 1] = djY;
        linkDirection[off + 2] = djZ;
    }

    /**
     * Order matters: set() resets the attachment and link count, so attachAt and links must follow
     * it, and links must grow the arrays before the copies. Link state, body state and model parts
     * are shared by reference, not cloned.
     */
    public void copyFrom(AddonSwingPose other) {
        set(other.pivotX, other.pivotY, other.pivotZ,
                other.directionX, other.directionY, other.directionZ);
        attachAt(other.attachX, other.attachY, other.attachZ);
        links(other.linkCount);
        System.arraycopy(other.linkStart, 0, linkStart, 0, other.linkCount * 3);
        System.arraycopy(other.linkDirection, 0, linkDirection, 0, other.linkCount * 3);
        System.arraycopy(other.linkState, 0, linkState, 0, other.linkCount);
        System.arraycopy(other.linkLight, 0, linkLight, 0, other.linkCount);
        bodyState = other.bodyState;
        twistRadians = other.twistRadians;
        bodyModel = other.bodyModel;
        modelParts = other.modelParts;
        modelPartsGameTime = other.modelPartsGameTime;
    }

    public boolean hangsFromLinks() {
        return this.linkCount > 0;
    }

    /**
     * These are exact float comparisons: any nonzero horizontal direction, an attach point off the
     * pivot or any twist counts as not hanging straight.
     */
    public boolean hangsStraight() {
        return this.linkCount == 0
                && this.directionX == 0f
                && this.directionZ == 0f
                && this.directionY < 0f
                && this.attachX == this.pivotX
                && this.attachY == this.pivotY
                && this.attachZ == this.pivotZ
                && this.twistRadians == 0f;
    }
}
