package dev.ixdevan.swinginglanterns.util;

/**
 * Bit-packed facts about a block state, plus an epoch that marks cached facts as stale.
 *
 * <p>Cached values pack the epoch above the {@link #FACT_BITS} fact bits; {@link #invalidate()}
 * bumps the epoch so every value packed before it stops being current.
 */
public final class StateFacts {

    // --- Fact bits.
    public static final int HAS_AXIS = 1;
    public static final int AXIS_Y = 1 << 1;

    public static final int CHAIN_BLOCK = 1 << 2;
    public static final int IN_CHAINS_TAG = 1 << 3;

    public static final int CHAIN_FORCE_ENABLE = 1 << 4;
    public static final int CHAIN_FORCE_DISABLE = 1 << 5;

    public static final int LANTERN_FORCE_ENABLE = 1 << 6;
    public static final int LANTERN_FORCE_DISABLE = 1 << 7;

    public static final int HANGING = 1 << 8;
    public static final int TERRAIN_BODY = 1 << 9;
    public static final int AURORA = 1 << 10;
    /** A Macaw's Lights wall lantern; see {@link MacawsLightsBlocks#factBits}. */
    public static final int MACAWS_WALL_LANTERN = 1 << 11;

    // --- Results of lanternTypeRule.
    public static final int NO_RULE = 0;
    public static final int REFUSE = 1;
    public static final int ASK_HANGING_RULE = 2;

    /** Number of low bits holding facts; the epoch sits above them. */
    static final int FACT_BITS = 12;
    /**
     * 0xFFF. pack() drops any fact bits above bit 11.
     */
    private static final long FACT_MASK = (1L << FACT_BITS) - 1;

    /**
     * Starts at 1 so that a zeroed long, which decodes to epoch 0, is never current. Volatile so
     * readers see a bump without locking.
     */
    private static volatile long epoch = 1;

    private StateFacts() {
    }

    /** The current epoch. */
    public static long epoch() {
        return epoch;
    }

    /** Bumps the epoch so that every value packed before this call is no longer current. */
    public static synchronized void invalidate() {
        // Synchronized because += on a volatile field is not atomic.
        epoch += 1;
    }

    // Epoch and facts share one long so a cached value can be read in a single access.
    public static long pack(long epoch, int facts) {
        // Epoch 3 with facts 0x105 packs to (3 << 12) | 0x105 = 0x3105. The shift loses the
        // epoch's top 12 bits.
        return (epoch << FACT_BITS) | (facts & FACT_MASK);
    }

    public static boolean isCurrent(long packed, long epoch) {
        // The unsigned shift compares the whole high part with the epoch, with no sign extension.
        return (packed >>> FACT_BITS) == epoch;
    }

    public static int facts(long packed) {
        return (int) (packed & FACT_MASK);
    }

    /** True when the state has no axis, or its axis is Y. */
    public static boolean mayBeUpright(int facts) {
        return (facts & HAS_AXIS) == 0 || (facts & AXIS_Y) != 0;
    }

    /**
     * Whether the state counts as a chain: a force-disable wins, then a force-enable; otherwise it
     * needs an axis and either the chain block or the chains tag.
     */
    public static boolean isChain(int facts) {
        if ((facts & CHAIN_FORCE_DISABLE) != 0) {
            return false;
        }
        if ((facts & CHAIN_FORCE_ENABLE) != 0) {
            return true;
        }
        // Without HAS_AXIS, even the chain block or a tagged state is not a chain unless
        // force-enabled.
        return (facts & HAS_AXIS) != 0 && (facts & (CHAIN_BLOCK | IN_CHAINS_TAG)) != 0;
    }

    /** A chain that may stand upright. */
    public static boolean isVerticalChain(int facts) {
        return mayBeUpright(facts) && isChain(facts);
    }

    /**
     * The lantern type rule for a state: {@link #NO_RULE} without overrides, {@link #REFUSE} when
     * force-disabled, {@link #ASK_HANGING_RULE} when force-enabled.
     */
    public static int lanternTypeRule(int facts, boolean overridesPresent) {
        if (!overridesPresent) {
            return NO_RULE;
        }
        if ((facts & LANTERN_FORCE_DISABLE) != 0) {
            return REFUSE;
        }
        return (facts & LANTERN_FORCE_ENABLE) != 0 ? ASK_HANGING_RULE : NO_RULE;
    }

    /**
     * Whether a lantern type accepts the state: a hanging state of a lantern class, or a vertical
     * chain when the type takes chains.
     */
    public static boolean lanternTypeAccepts(int facts, boolean lanternClass, boolean chainTypes) {
        // && binds tighter than ||, so this reads (hanging and lanternClass) or (chainTypes and a
        // vertical chain).
        return (facts & HANGING) != 0 && lanternClass || chainTypes && isVerticalChain(facts);
    }

    /**
     * Resolves an enable/disable rule: a disable by id or by tag wins, then an enable by id or by
     * tag; 0 when neither applies.
     */
    public static int ruleVerdict(int byId, boolean inDisableTag, boolean inEnableTag, int enableBit, int disableBit) {
        // byId is compared with the bits themselves, so any value other than enableBit or
        // disableBit means no rule by id.
        if (byId == disableBit) {
            return disableBit;
        }
        if (inDisableTag) {
            return disableBit;
        }
        if (byId == enableBit) {
            return enableBit;
        }
        return inEnableTag ? enableBit : 0;
    }
}
