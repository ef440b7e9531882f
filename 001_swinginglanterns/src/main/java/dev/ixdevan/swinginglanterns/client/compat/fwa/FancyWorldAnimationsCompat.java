package dev.ixdevan.swinginglanterns.client.compat.fwa;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Lets Fancy World Animations keep hands off blocks this mod swings.
 *
 * <p>Blocks this mod swings are handed over through FWA's {@code AnimationDisabler} API, looked up
 * reflectively. FWA stays entirely optional: when it is missing, the lookup misses and we move on;
 * when it is present but the API does not match what we expect, a warning is logged.
 */
public final class FancyWorldAnimationsCompat {

    /**
     * Loaded with initialize=false, so finding the method does not run the class's static
     * initializer.
     */
    private static final String DISABLER = "fr.madu59.fwa.api.animations.AnimationDisabler";
    private static boolean attempted;
    /**
     * Read by isHandedOver without the class lock, hence volatile. It stays empty until
     * claimLanterns publishes its result, so nothing counts as handed over before then.
     */
    private static volatile Set<Block> handedOver = Set.of();
    /**
     * Every id an add-on asked for, including ones that failed or did not parse, so no id is tried
     * or warned about twice.
     */
    private static final Set<String> addonClaimsHandedOver = new HashSet<>();
    private static boolean disablerLookedUp;
    private static Method disablerMethod;

    private FancyWorldAnimationsCompat() {}

    /** Hands every lantern this mod swings over from Fancy World Animations. Only the first call
     *  does anything; a no-op when FWA is absent. */
    public static synchronized void claimLanterns() {
        // Set before the lookup, so an absent or mismatched FWA is not probed again on later
        // calls.
        if (attempted) return;
        attempted = true;
        Method disable;
        try {
            Class<?> disabler = Class.forName(DISABLER, false, FancyWorldAnimationsCompat.class.getClassLoader());
            disable = disabler.getMethod("disableForBlock", Identifier.class);
        } catch (ClassNotFoundException absent) {
            return; // FWA is not installed — nothing to coordinate with
        } catch (ReflectiveOperationException | LinkageError mismatch) {
            SwingingLanterns.LOGGER.warn("Fancy World Animations is installed but its "
                    + "AnimationDisabler API was not found as expected ({}); it may take over the "
                    + "lanterns this mod swings", mismatch.toString());
            return;
        }
        // Holds only the blocks FWA accepted, compared by instance.
        Set<Block> claimed = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            for (Block block : BuiltInRegistries.BLOCK) {
                if (!isSwungHere(block)) continue;
                try {
                    disable.invoke(null, BuiltInRegistries.BLOCK.getKey(block));
                    claimed.add(block);
                } catch (ReflectiveOperationException | RuntimeException failure) {
                    SwingingLanterns.LOGGER.warn("Could not hand {} over from Fancy World Animations "
                            + "({}); it may take over the lanterns this mod swings",
                            BuiltInRegistries.BLOCK.getKey(block), failure.toString());
                    // The first failure stops the loop and skips the summary log; the finally
                    // block still publishes the blocks claimed before it.
                    return;
                }
            }
            SwingingLanterns.LOGGER.info("Fancy World Animations detected: its lantern animation is "
                    + "turned off for the {} lanterns this mod swings", claimed.size());
        } finally {
            // Runs on every exit, so isHandedOver reflects exactly the blocks FWA accepted, even
            // after a failure or an unexpected exception.
            handedOver = Collections.unmodifiableSet(claimed);
        }
    }

    /** Hands the block ids that add-ons asked for over from Fancy World Animations. Each id is
     *  handled once. */
    public static synchronized void claimAddonBlocks() {
        Set<String> wanted = AddonRegistry.fancyWorldAnimationsClaims();
        // Nothing new was asked for, so the lookup is skipped.
        if (addonClaimsHandedOver.containsAll(wanted)) return;
        Method disable = disabler();
        for (String id : wanted) {
            // An id is recorded even when FWA is absent, so it is never retried later in that
            // case.
            if (addonClaimsHandedOver.add(id) && disable != null) {
                Identifier parsed = Identifier.tryParse(id);
                if (parsed == null) {
                    SwingingLanterns.LOGGER.warn("An add-on asked to hand '{}' over from Fancy World "
                            + "Animations, which is no block id", id);
                    continue;
                }
                try {
                    disable.invoke(null, parsed);
                    SwingingLanterns.LOGGER.info("Fancy World Animations detected: its animation is "
                            + "turned off for {}, which an add-on of this mod swings", id);
                } catch (ReflectiveOperationException | RuntimeException failure) {
                    SwingingLanterns.LOGGER.warn("Could not hand {} over from Fancy World Animations "
                            + "({}); both may move it", id, failure.toString());
                }
            }
        }
    }

    /** Hands every vertical chain block with an add-on chain type over from Fancy World Animations. */
    public static synchronized void claimHangingChains() {
        Method disable = disabler();
        // Nothing records which chains were handed over, so each call repeats the hand-over for
        // all of them.
        if (disable == null || !AddonRegistry.hasChainTypes()) return;
        Set<Block> chains = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Block block : BuiltInRegistries.BLOCK) {
            BlockState state = block.defaultBlockState();
            // The vertical-chain test needs the Y axis; without this, a chain whose default state
            // lies along another axis would be missed.
            if (state.hasProperty(BlockStateProperties.AXIS)) {
                state = state.setValue(BlockStateProperties.AXIS, Direction.Axis.Y);
            }
            if (LanternChainHelper.isVerticalChain(state) && AddonRegistry.chainTypeFor(state) != null) {
                try {
                    disable.invoke(null, BuiltInRegistries.BLOCK.getKey(block));
                    chains.add(block);
                } catch (ReflectiveOperationException | RuntimeException failure) {
                    SwingingLanterns.LOGGER.warn("Could not hand {} over from Fancy World Animations "
                            + "({}); both may swing it",
                            BuiltInRegistries.BLOCK.getKey(block), failure.toString());
                }
            }
        }
        SwingingLanterns.LOGGER.info("Fancy World Animations detected: the {} chain blocks an add-on "
                + "of this mod swings are handed over from it", chains.size());
    }

    /** FWA's {@code disableForBlock} method, looked up once; {@code null} when it is unavailable. */
    private static Method disabler() {
        // A null result is cached too, so an absent or mismatched API is looked up only once and,
        // unlike in claimLanterns, without a warning. Only synchronized methods reach this, and
        // they guard these fields.
        if (!disablerLookedUp) {
            disablerLookedUp = true;
            try {
                Class<?> disabler = Class.forName(DISABLER, false, FancyWorldAnimationsCompat.class.getClassLoader());
                disablerMethod = disabler.getMethod("disableForBlock", Identifier.class);
            } catch (ClassNotFoundException absent) {
                disablerMethod = null;
            } catch (ReflectiveOperationException | LinkageError mismatch) {
                disablerMethod = null;
            }
        }
        return disablerMethod;
    }

    /** Whether this block was handed over from Fancy World Animations and is still a
     *  support-hung lantern. */
    public static boolean isHandedOver(BlockState state) {
        // The block was claimed in its hanging form; any state that is not a supported hanging
        // lantern, such as the same block standing, is still left to FWA.
        return handedOver.contains(state.getBlock()) && LanternChainHelper.isSupportedHangingLantern(state);
    }

    /** Whether this block is a lantern this mod swings in its supported mounting. */
    private static boolean isSwungHere(Block block) {
        BlockState state = block.defaultBlockState();
        // Tests the hanging form, so a lantern whose default state stands on the ground still
        // counts.
        if (state.hasProperty(BlockStateProperties.HANGING)) {
            state = state.setValue(BlockStateProperties.HANGING, true);
        }
        return LanternChainHelper.isSupportedHangingLantern(state);
    }
}
