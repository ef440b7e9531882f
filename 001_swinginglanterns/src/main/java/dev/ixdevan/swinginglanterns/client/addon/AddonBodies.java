package dev.ixdevan.swinginglanterns.client.addon;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.api.SwingBody;
import dev.ixdevan.swinginglanterns.api.SwingingType;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.config.AddonSettings;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Add-on swinging-block questions, answered through a per-state memo.
 */
public final class AddonBodies {
    // Per block: whether any of its states has an add-on body that hangs from chains.
    private static final Map<Block, Boolean> BLOCKS_THAT_MAY_HANG = new ConcurrentHashMap<>();

    // Per block: whether any of its states has an add-on body that swings its own block model.
    private static final Map<Block, Boolean> BLOCKS_THAT_SWING_THEIR_MODEL = new ConcurrentHashMap<>();

    /** The memo's gate: only states of registered blocks are looked up. */
    private static final Predicate<Object> REGISTERED_BLOCK = AddonBodies::isRegisteredBlock;

    private AddonBodies() {
    }

    /**
     * At least one add-on type is registered; the cheap first test on every hot path.
     */
    public static boolean anyTypes() {
        return AddonRegistry.hasTypes();
    }

    /**
     * The add-on type claiming this state, whether the user switched it on or not, or
     * {@code null} when no type claims it.
     */
    public static SwingingType<?> claimedType(BlockState state) {
        // A null state or an empty registry answers null before any memo is built, so nothing is
        // memoized while no add-on type is registered.
        if (state == null || !AddonRegistry.hasTypes()) return null;
        return memo(state).type();
    }

    /** The claiming add-on type when it is switched on, else {@code null}. */
    public static SwingingType<?> activeType(BlockState state) {
        if (state == null || !AddonRegistry.hasTypes()) return null;
        return switchedOnType(memo(state));
    }

    /**
     * The profile of the type's body for this state: the memo's when it answers for the
     * type, else built now from the registry's body.
     */
    public static LanternBodyProfile profile(SwingingType<?> type, BlockState state) {
        // The memo holds the answer for one type only; asking for any other type builds a fresh
        // profile from the registry on every call, with no caching.
        AddonStateMemo memo = (state == null) ? null : memo(state);
        if (memo != null && memo.answersFor(type)) return memo.profile();
        return AddonStateMemo.profileNow(type, AddonRegistry.bodyFor(type, state), false);
    }

    /**
     * The hung profile of the type's body for this state, present only when the body
     * hangs from chains, else {@code null}.
     */
    public static LanternBodyProfile hungProfile(SwingingType<?> type, BlockState state) {
        AddonStateMemo memo = (state == null) ? null : memo(state);
        if (memo != null && memo.answersFor(type)) return memo.hungProfile();
        // A body that does not hang gets no hung profile, so callers fall back to the plain
        // profile and draw no links.
        dev.ixdevan.swinginglanterns.api.SwingBody body = AddonRegistry.bodyFor(type, state);
        return (body != null && body.hangsFromChains()) ? AddonStateMemo.profileNow(type, body, true) : null;
    }

    /** The active add-on body hangs from chains. */
    public static boolean hangsFromChains(BlockState state) {
        if (state == null || !AddonRegistry.hasTypes()) return false;
        AddonStateMemo memo = memo(state);
        SwingingType<?> type = switchedOnType(memo);
        if (type == null) return false;
        // The type has already passed switchedOn here, so a switched-off type's body is never
        // consulted.
        SwingBody body = bodyOf(memo, type, state);
        return body != null && body.hangsFromChains();
    }

    /**
     * Some registered state of this state's block has an add-on body that hangs from
     * chains. Cached per block.
     */
    public static boolean mayHangFromChains(BlockState state) {
        if (state == null || !AddonRegistry.hasTypes()) return false;
        Block block = state.getBlock();
        // The map is private and nothing in this class clears it, so a block keeps the answer from
        // its first scan even if types or bodies are registered later.
        return BLOCKS_THAT_MAY_HANG.computeIfAbsent(block, b -> anyStateHangs(b));
    }

    /** The active add-on body swings its own block model. */
    public static boolean swingsBlockModel(BlockState state) {
        if (state == null || !AddonRegistry.hasTypes()) return false;
        AddonStateMemo memo = memo(state);
        SwingingType<?> type = switchedOnType(memo);
        if (type == null) return false;
        SwingBody body = bodyOf(memo, type, state);
        return body != null && body.swingsBlockModel();
    }

    /**
     * Some registered state of this state's block has an add-on body that swings its own
     * block model. Cached per block.
     */
    public static boolean maySwingBlockModel(BlockState state) {
        if (state == null || !AddonRegistry.hasTypes()) return false;
        Block block = state.getBlock();
        return BLOCKS_THAT_SWING_THEIR_MODEL.computeIfAbsent(block, b -> anyStateSwingsItsModel(b));
    }

    private static boolean anyStateSwingsItsModel(Block block) {
        // Scans every possible state of the block, so the cost grows with the block's state count;
        // the caller's map pays it once per block.
        for (BlockState candidate : block.getStateDefinition().getPossibleStates()) {
            SwingingType<?> type = AddonRegistry.typeFor(candidate);
            if (type == null) continue;
            SwingBody body = AddonRegistry.bodyFor(type, candidate);
            if (body != null && body.swingsBlockModel()) return true;
        }
        return false;
    }

    private static boolean anyStateHangs(Block block) {
        for (BlockState candidate : block.getStateDefinition().getPossibleStates()) {
            SwingingType<?> type = AddonRegistry.typeFor(candidate);
            if (type == null) continue;
            SwingBody body = AddonRegistry.bodyFor(type, candidate);
            if (body != null && body.hangsFromChains()) return true;
        }
        return false;
    }

    /**
     * The switched-on chain type claiming this state, else {@code null}.
     */
    public static SwingingType<?> activeChainType(BlockState state) {
        // Chain questions are gated on chain types alone, independent of whether any body types
        // are registered.
        if (state == null || !AddonRegistry.hasChainTypes()) return null;
        SwingingType<?> type = chainMemo(state).chainType();
        return (type != null && switchedOn(type)) ? type : null;
    }

    /** The chain body profile of the type for this state: the memo's when it answers for
     *  the type, else built now from the registry's chain body. */
    public static LanternBodyProfile chainProfile(SwingingType<?> type, BlockState state) {
        AddonStateMemo memo = (state == null) ? null : chainMemo(state);
        if (memo != null && memo.answersForChain(type)) return memo.chainProfile();
        return AddonStateMemo.profileNow(type, AddonRegistry.chainBodyFor(type, state), false);
    }

    /**
     * A key for which chain types are switched on: bit k is set when the k-th chain type
     * (k below 63) is on.
     */
    public static long enabledChainTypesSignature() {
        // Types past the 63rd set no bit but still raise the count, so they change the key only
        // through its length.
        long low = 0L;
        int count = 0;
        for (SwingingType<?> type : AddonRegistry.chainTypes()) {
            if (count < 63 && switchedOn(type)) low |= (1L << count);
            count++;
        }
        // The number of chain types is folded into the top byte, so lists of different length differ.
        return (low ^ ((long) count << 56));
    }

    /** The per-state memo for chain questions. */
    private static AddonStateMemo chainMemo(BlockState state) {
        // The boolean keeps chain answers apart from body answers for the same state.
        return AddonStateMemo.of(state, true, REGISTERED_BLOCK);
    }

    private static AddonStateMemo memo(BlockState state) {
        return AddonStateMemo.of(state, false, REGISTERED_BLOCK);
    }

    /**
     * The memo's type when it is switched on, or {@code null}.
     */
    private static SwingingType<?> switchedOnType(AddonStateMemo memo) {
        SwingingType<?> type = memo.type();
        return (type != null && switchedOn(type)) ? type : null;
    }

    /**
     * The memo's body when the memo answers for the type, else the registry's.
     */
    private static SwingBody bodyOf(AddonStateMemo memo, SwingingType<?> type, BlockState state) {
        return memo.answersFor(type) ? memo.body() : AddonRegistry.bodyFor(type, state);
    }

    /** Whether the value is a block state whose block has a registry key. */
    private static boolean isRegisteredBlock(Object state) {
        return state instanceof BlockState blockState
                && BuiltInRegistries.BLOCK.getResourceKey(blockState.getBlock()).isPresent();
    }

    /** Type ids whose failure in {@link #switchedOn} has already been logged. */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /**
     * Whether the type and the user's setting for it are both on. A type that throws
     * counts as off, and the failure is logged once per type.
     */
    private static boolean switchedOn(SwingingType<?> type) {
        try {
            // The type's own flag is checked first, so the user setting is read only when the type
            // reports itself on.
            return type.enabled() && AddonSettings.enabled(type.id());
        } catch (RuntimeException | LinkageError e) {
            // Set.add is true only for a new id, so each type is logged once; the call is still
            // retried, and still caught, on every later query.
            if (FAILED.add(type.id())) {
                SwingingLanterns.LOGGER.error(
                        "Swinging type {} failed saying whether it is on; its blocks are left as they are",
                        type.id(), e);
            }
            return false;
        }
    }

    /**
     * Physics is enabled and an active add-on type claims this state.
     */
    public static boolean isDriven(BlockState state) {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // A null config, as before loading, counts as not driven.
        return cfg != null && cfg.physicsEnabled && activeType(state) != null;
    }

    /**
     * {@link #isDriven}, and {@code level} is the client's current level.
     */
    public static boolean isDrivenIn(Level level, BlockState state) {
        if (level == null || !isDriven(state)) return false;
        Minecraft client = Minecraft.getInstance();
        // Identity check: only the exact level object the client is showing counts, so any other
        // level instance is never driven.
        return client != null && level == client.level;
    }
}
