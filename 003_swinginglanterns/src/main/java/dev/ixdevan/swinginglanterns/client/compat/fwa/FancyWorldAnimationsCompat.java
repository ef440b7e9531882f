package dev.ixdevan.swinginglanterns.client.compat.fwa;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Optional compatibility with Fancy World Animations. When that mod is present, the lantern
 * blocks this mod swings are handed over through its {@code AnimationDisabler} API so it stops
 * animating them; nothing is handed over when it is absent.
 *
 * <p>The API is reached by reflection rather than a compile-time dependency, so a missing or
 * changed API only logs a warning.
 */
public final class FancyWorldAnimationsCompat {
    /**
     * Only this name is looked up, by reflection, so the mod loads whether or not Fancy World
     * Animations is installed.
     */
    private static final String DISABLER =
            "fr.madu59.fwa.api.animations.AnimationDisabler";

    /**
     * Guarded by the synchronized claimLanterns; once set, no later call tries again.
     */
    private static boolean attempted;

    /**
     * The lantern blocks handed over to FWA. Before the claim this is the empty set, so an
     * unclaimed lantern can never be judged handed over. Written once by the claim and read
     * afterwards.
     */
    private static volatile Set<Block> handedOver = Set.of();

    private FancyWorldAnimationsCompat() {
    }

    /**
     * Hands the lanterns this mod swings over to FWA where FWA is present. Runs only once; a
     * failure along the way is logged and keeps whatever was handed over until then.
     */
    public static synchronized void claimLanterns() {
        if (attempted) {
            return;
        }
        // Set before the lookup, so a missing or mismatched API also uses up the one attempt.
        attempted = true;

        Method disableForBlock;
        try {
            // Passing false loads the class without running its static initializers; they run only
            // on the first invoke.
            Class<?> disabler = Class.forName(
                    DISABLER, false, FancyWorldAnimationsCompat.class.getClassLoader());
            disableForBlock = disabler.getMethod("disableForBlock", Identifier.class);
        } catch (ClassNotFoundException absent) {
            // Not installed: nothing is claimed.
            return;
        } catch (ReflectiveOperationException | LinkageError mismatch) {
            // Present but not as the API we know.
            SwingingLanterns.LOGGER.warn("Fancy World Animations is installed but its AnimationDisabler API was not found as expected ({}); it may take over the lanterns this mod swings", mismatch.toString());
            return;
        }

        // Registered blocks are single instances, so identity membership is enough and is cheap.
        Set<Block> claimed = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            for (Block block : BuiltInRegistries.BLOCK) {
                if (!isSwungHere(block)) {
                    continue;
                }
                try {
                    disableForBlock.invoke(null, BuiltInRegistries.BLOCK.getKey(block));
                    claimed.add(block);
                } catch (ReflectiveOperationException | RuntimeException failure) {
                    SwingingLanterns.LOGGER.warn("Could not hand {} over from Fancy World Animations ({}); it may take over the lanterns this mod swings", BuiltInRegistries.BLOCK.getKey(block), failure.toString());
                    // The finally block still publishes the blocks claimed before this failure;
                    // the summary log is skipped.
                    return;
                }
            }
            SwingingLanterns.LOGGER.info("Fancy World Animations detected: its lantern animation is turned off for the {} lanterns this mod swings", claimed.size());
        } finally {
            // Published in finally so every exit, even a partial one, exposes exactly the blocks
            // FWA accepted. The volatile write makes the set visible to readers on other threads.
            handedOver = Collections.unmodifiableSet(claimed);
        }
    }

    /**
     * Whether this lantern's block was handed over to FWA. Never true for a state this mod does
     * not swing ({@link LanternChainHelper#isSupportedHangingLantern}).
     *
     * @param state the lantern's block state
     * @return whether FWA was told to stop animating this lantern
     */
    public static boolean isHandedOver(BlockState state) {
        // A matching block is not enough: a block claimed in its hanging form may also be placed
        // standing, and the state check leaves that one out.
        return handedOver.contains(state.getBlock())
                && LanternChainHelper.isSupportedHangingLantern(state);
    }

    /**
     * Checks the block's default state against the lanterns this mod swings, with
     * {@code hanging} pinned to {@code true} where the block has it.
     */
    private static boolean isSwungHere(Block block) {
        BlockState state = block.defaultBlockState();
        if (state.hasProperty(BlockStateProperties.HANGING)) {
            // The check is meant for hanging lanterns, so the block is tested in its hanging form
            // rather than its default.
            state = state.setValue(BlockStateProperties.HANGING, true);
        }
        return LanternChainHelper.isSupportedHangingLantern(state);
    }
}
