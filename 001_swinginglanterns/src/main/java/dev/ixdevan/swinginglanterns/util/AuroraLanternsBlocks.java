package dev.ixdevan.swinginglanterns.util;

/**
 * Recognizes Aurora's Lanterns blocks by class name, without referencing the
 * auroraslanterns classes directly.
 */
public final class AuroraLanternsBlocks {
    public static final String MOD_ID = "auroraslanterns";

    /**
     * Classes are matched by name only, so they never have to load here. A renamed class silently
     * yields NONE.
     */
    static final String WALL_LANTERN_CLASS =
            "dev.lambdaurora.auroraslanterns.block.WallLanternBlock";
    static final String CEILING_CHANDELIER_CLASS =
            "dev.lambdaurora.auroraslanterns.block.chandelier.CeilingChandelierBlock";
    static final String ABSTRACT_CHANDELIER_CLASS =
            "dev.lambdaurora.auroraslanterns.block.chandelier.AbstractChandelierBlock";

    public enum Kind { NONE, WALL_LANTERN, CEILING_CHANDELIER, OTHER_CHANDELIER }

    /**
     * ClassValue memoizes once per block class, so the hierarchy walk is not
     * repeated on every lookup.
     */
    private static final ClassValue<Kind> KIND = new ClassValue<Kind>() {
        @Override
        protected Kind computeValue(Class<?> type) {
            // Walks superclasses nearest first, so the most specific match wins: a subclass of the
            // ceiling class reports CEILING_CHANDELIER even though the abstract chandelier is
            // further up.
            for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
                String name = current.getName();
                if (WALL_LANTERN_CLASS.equals(name)) return Kind.WALL_LANTERN;
                if (CEILING_CHANDELIER_CLASS.equals(name)) return Kind.CEILING_CHANDELIER;
                if (ABSTRACT_CHANDELIER_CLASS.equals(name)) return Kind.OTHER_CHANDELIER;
            }
            return Kind.NONE;
        }
    };
    /** Whether ceiling chandeliers are taken over by this mod; off by default. */
    private static volatile boolean chandelierTakeover;

    private AuroraLanternsBlocks() {}

    public static Kind kind(Object blockObject) {
        // The lookup is keyed by runtime class, so subclasses of the named classes are recognized
        // too. Null gives NONE.
        return blockObject == null ? Kind.NONE : KIND.get(blockObject.getClass());
    }

    public static boolean isWallLantern(Object blockObject) {
        return kind(blockObject) == Kind.WALL_LANTERN;
    }

    /** Any Aurora chandelier, independent of the takeover toggle. */
    public static boolean isChandelier(Object blockObject) {
        Kind kind = kind(blockObject);
        return kind == Kind.CEILING_CHANDELIER || kind == Kind.OTHER_CHANDELIER;
    }

    /** Strictly the ceiling hanging chandelier variant. */
    public static boolean isCeilingChandelier(Object blockObject) {
        return kind(blockObject) == Kind.CEILING_CHANDELIER;
    }

    public static void enableChandelierTakeover() {
        chandelierTakeover = true;
    }

    /** Restores the default-off state. */
    public static void disableChandelierTakeover() {
        chandelierTakeover = false;
    }

    public static boolean isChandelierTakeoverEnabled() {
        return chandelierTakeover;
    }

    /** A ceiling chandelier the mod will claim as a swung block. */
    public static boolean isSwungChandelier(Object blockObject) {
        // Unlike isCeilingChandelier, this is false whenever the takeover toggle is off.
        return chandelierTakeover && isCeilingChandelier(blockObject);
    }
}
