/*
 * Answers, for a block state on the client, which addon swinging type drives it, which body
 * profile to simulate, and whether it hangs from chains. Most lookups first get a per-state record
 * from AddonStateMemo. They use that record's stored type, body or profile only when it answers
 * for the type asked about, and otherwise ask AddonRegistry directly. A type counts as on only
 * when both its own enabled flag and AddonSettings say so, and a type that throws while asked is
 * treated as off. The state queries return null or false at once when the state is null or when
 * the relevant registry has no types.
 */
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

public final class AddonBodies {

    /**
     * Ids of types whose on/off check has thrown; since add returns false for an id already
     * present, each failing type is logged only the first time.
     */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /**
     * Per-block answer of mayHangFromChains, filled the first time a block is asked about and read
     * from then on.
     */
    private static final Map<Block, Boolean> BLOCKS_THAT_MAY_HANG = new ConcurrentHashMap<>();

    /**
     * Filter handed to AddonStateMemo.of with every memo lookup.
     */
    private static final Predicate<Object> REGISTERED_BLOCK =
            AddonBodies::isRegisteredBlock;

    private AddonBodies() {
    }

    public static boolean anyTypes() {
        return AddonRegistry.hasTypes();
    }

    /**
     * Gives the type claimed for the state only if it is switched on, whereas claimedType returns
     * it whatever the settings say.
     */
    public static SwingingType<?> activeType(BlockState state) {
        if (state == null || !AddonRegistry.hasTypes()) {
            return null;
        }
        return switchedOnType(memo(state));
    }

    public static SwingingType<?> claimedType(BlockState state) {
        if (state == null || !AddonRegistry.hasTypes()) {
            return null;
        }
        return memo(state).type();
    }

    /**
     * Uses the memo's stored profile when the memo answers for this exact type; otherwise builds
     * one now from the registry's body, with the flag false that hungProfile sets to true.
     */
    public static LanternBodyProfile profile(SwingingType<?> type, BlockState state) {
        AddonStateMemo memo = state == null ? null : memo(state);
        if (memo != null && memo.answersFor(type)) {
            return memo.profile();
        }
        return AddonStateMemo.profileNow(type, AddonRegistry.bodyFor(type, state), false);
    }

    /**
     * Null unless the body for this type hangs from chains; on the memo path it returns whatever
     * hung profile the memo holds.
     */
    public static LanternBodyProfile hungProfile(SwingingType<?> type, BlockState state) {
        AddonStateMemo memo = state == null ? null : memo(state);
        if (memo != null && memo.answersFor(type)) {
            return memo.hungProfile();
        }
        SwingBody body = AddonRegistry.bodyFor(type, state);
        return body != null && body.hangsFromChains()
                ? AddonStateMemo.profileNow(type, body, true) : null;
    }

    /**
     * True only when the state's type is switched on and its body, from the memo or from the
     * registry, hangs from chains.
     */
    public static boolean hangsFromChains(BlockState state) {
        if (state == null || !AddonRegistry.hasTypes()) {
            return false;
        }
        AddonStateMemo memo = memo(state);
        SwingingType<?> type = switchedOnType(memo);
        if (type == null) {
            return false;
        }
        SwingBody body = bodyOf(memo, type, state);
        return body != null && body.hangsFromChains();
    }

    /**
     * Answers for the block, not for this one state: true if any possible state of the block has a
     * type whose body hangs from chains. The answer is stored per Block, so the scan of states
     * runs once for each block.
     */
    public static boolean mayHangFromChains(BlockState state) {
        if (state == null || !AddonRegistry.hasTypes()) {
            return false;
        }
        Block block = state.getBlock();
        Boolean known = BLOCKS_THAT_MAY_HANG.get(block);
        if (known == null) {
            known = anyStateHangs(block);
            BLOCKS_THAT_MAY_HANG.put(block, known);
        }
        return known;
    }

    /**
     * Scans every possible state, skips states with no type, and stops at the first hanging body;
     * on/off settings play no part here.
     */
    private static boolean anyStateHangs(Block block) {
        for (BlockState candidate : block.getStateDefinition().getPossibleStates()) {
            SwingingType<?> type = AddonRegistry.typeFor(candidate);
            if (type == null) {
                continue;
            }
            SwingBody body = AddonRegistry.bodyFor(type, candidate);
            if (body != null && body.hangsFromChains()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the chain memo and checks the chain registry; null when the state has no chain type or
     * that type is switched off.
     */
    public static SwingingType<?> activeChainType(BlockState state) {
        if (state == null || !AddonRegistry.hasChainTypes()) {
            return null;
        }
        SwingingType<?> type = chainMemo(state).chainType();
        return type != null && switchedOn(type) ? type : null;
    }

    public static LanternBodyProfile chainProfile(SwingingType<?> type, BlockState state) {
        AddonStateMemo memo = state == null ? null : chainMemo(state);
        if (memo != null && memo.answersForChain(type)) {
            return memo.chainProfile();
        }
        return AddonStateMemo.profileNow(type, AddonRegistry.chainBodyFor(type, state), false);
    }

    // One bit per switched-on chain type (first 63 only), mixed with the type count.
    public static long enabledChainTypesSignature() {
        // With three chain types where the first and third are on, bits 0 and 2 give 5 and bit
        // ends at 3, so the result is 5 ^ (3L << 56); adding or removing a type changes the high
        // bits even when no switch changes.
        long signature = 0L;
        int bit = 0;
        for (SwingingType<?> type : AddonRegistry.chainTypes()) {
            if (bit < 63 && switchedOn(type)) {
                signature |= 1L << bit;
            }
            bit++;
        }
        return signature ^ ((long) bit << 56);
    }

    private static AddonStateMemo memo(BlockState state) {
        return AddonStateMemo.of(state, false, REGISTERED_BLOCK);
    }

    private static AddonStateMemo chainMemo(BlockState state) {
        return AddonStateMemo.of(state, true, REGISTERED_BLOCK);
    }

    private static SwingingType<?> switchedOnType(AddonStateMemo memo) {
        SwingingType<?> type = memo.type();
        return type != null && switchedOn(type) ? type : null;
    }

    /**
     * Reuses the memo's body only when the memo answers for this type, so a type is never handed a
     * body stored for another type.
     */
    private static SwingBody bodyOf(AddonStateMemo memo, SwingingType<?> type,
            BlockState state) {
        return memo.answersFor(type)
                ? memo.body() : AddonRegistry.bodyFor(type, state);
    }

    /**
     * True only for a BlockState whose block has a key in the built-in block registry.
     */
    private static boolean isRegisteredBlock(Object state) {
        return state instanceof BlockState blockState
                && BuiltInRegistries.BLOCK.getResourceKey(blockState.getBlock()).isPresent();
    }

    /**
     * A RuntimeException or LinkageError from either the type's own check or the settings lookup
     * makes the type count as off.
     */
    private static boolean switchedOn(SwingingType<?> type) {
        try {
            return type.enabled() && AddonSettings.enabled(type.id());
        } catch (RuntimeException | LinkageError failure) {
            if (FAILED.add(type.id())) {
                SwingingLanterns.LOGGER.error(
                        "Swinging type {} failed saying whether it is on; its blocks are left as they are",
                        type.id(), failure);
            }
            return false;
        }
    }

    /**
     * Needs the global config to be loaded with physics on, plus an active type for the state.
     */
    public static boolean isDriven(BlockState state) {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        if (cfg == null || !cfg.physicsEnabled) return false;
        return activeType(state) != null;
    }

    /**
     * Also requires the level to be the one the client is currently showing, so blocks in any
     * other level are not driven.
     */
    public static boolean isDrivenIn(Level world, BlockState state) {
        if (world == null || !isDriven(state)) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        return client != null && world == client.level;
    }
}
