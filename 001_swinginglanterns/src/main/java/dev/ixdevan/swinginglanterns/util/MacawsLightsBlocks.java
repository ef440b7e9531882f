package dev.ixdevan.swinginglanterns.util;

/**
 * A name-based view over Macaw's Lights wall lanterns, so no class of that mod is referenced
 * directly. A block counts as a wall lantern when the wall lantern class appears anywhere in its
 * superclass chain.
 */
public final class MacawsLightsBlocks {

    public static final String MOD_ID = "mcwlights";

    static final String WALL_LANTERN_CLASS = "net.kikoz.mcwlights.objects.WallLantern";

    /** Height of the wall lantern's hook, in block units. */
    public static final double HOOK_HEIGHT = 13.0 / 16.0;
    /** Horizontal offset of the hook from the block centre toward the wall, in block units. */
    public static final double HOOK_TOWARD_WALL = 2.0 / 16.0;

    /** Vertical extent of the lantern body, in block units. */
    public static final double LANTERN_MIN_Y = 0.0;
    public static final double LANTERN_MAX_Y = 9.0 / 16.0;

    /**
     * Caches the superclass walk, so each block class is scanned only once.
     */
    private static final ClassValue<Boolean> WALL_LANTERN = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // Compares names, so the mod's class never has to be loadable here. The walk stops at
            // Object or at a null superclass.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                if (WALL_LANTERN_CLASS.equals(c.getName())) {
                    return true;
                }
            }
            return false;
        }
    };

    private MacawsLightsBlocks() {
    }

    /** Whether this instance is a wall lantern, through any subclass. */
    public static boolean isWallLantern(Object block) {
        return block != null && WALL_LANTERN.get(block.getClass());
    }

    /** The state fact bits this block contributes. */
    public static int factBits(Object block) {
        return isWallLantern(block) ? StateFacts.MACAWS_WALL_LANTERN : 0;
    }

    /** X of the hook for a horizontal facing step, offset from the block centre toward the wall. */
    public static double hookX(int facingStepX) {
        // The step is subtracted, so the hook moves against the facing: step 1 gives 0.5 - 0.125 =
        // 0.375, step -1 gives 0.625, and step 0 gives 0.5.
        return 0.5 - facingStepX * HOOK_TOWARD_WALL;
    }

    /** Z of the hook for a horizontal facing step, offset from the block centre toward the wall. */
    public static double hookZ(int facingStepZ) {
        return 0.5 - facingStepZ * HOOK_TOWARD_WALL;
    }

    /**
     * Whether a face textured by {@code textureId} belongs to the lantern: it uses the particle
     * texture, or its texture name is a chain.
     */
    public static boolean isLanternFace(String textureId, String particleTextureId) {
        if (textureId == null) {
            return false;
        }
        // A null particleTextureId never matches here.
        if (textureId.equals(particleTextureId)) {
            return true;
        }
        // Only the text after the last '/' is compared, so "block/chain" matches. An id with no
        // '/' is compared whole.
        int slash = textureId.lastIndexOf('/');
        String path = slash >= 0 ? textureId.substring(slash + 1) : textureId;
        return path.equals("chain") || path.equals("iron_chain");
    }
}
