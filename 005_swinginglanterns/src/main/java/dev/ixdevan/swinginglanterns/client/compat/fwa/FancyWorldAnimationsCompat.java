package dev.ixdevan.swinginglanterns.client.compat.fwa;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Turns off Fancy World Animations' lantern animation for the lanterns this mod swings. Calls FWA's
 * public {@code AnimationDisabler} API by reflection, so FWA is never required to run this mod. On any
 * mismatch this class behaves as if FWA were absent.
 */
public final class FancyWorldAnimationsCompat {
    private static final String DISABLER = "fr.madu59.fwa.api.animations.AnimationDisabler";

    /**
     * Guarded by the class lock in claimLanterns.
     */
    private static boolean attempted;
    /**
     * Volatile so isHandedOver, which takes no lock, sees the published set. It starts empty, so
     * everything reads as not handed over until a claim completes.
     */
    private static volatile Set<Block> handedOver = Set.of();

    private FancyWorldAnimationsCompat() {}

    /**
     * Claims every swung lantern in the registry. Safe to call repeatedly: the FWA class lookup and
     * registry walk run only once, and a failure is not retried.
     */
    public static synchronized void claimLanterns() {
        if (attempted) {
            return;
        }
        // Set before the lookup, so an absent FWA or a failed claim is never retried.
        attempted = true;
        final Method disableForBlock;
        try {
            // Loaded without initializing, so a mismatching FWA class runs no static code here.
            Class<?> disabler = Class.forName(DISABLER, false, FancyWorldAnimationsCompat.class.getClassLoader());
            disableForBlock = disabler.getMethod("disableForBlock", ResourceLocation.class);
        } catch (ClassNotFoundException absent) {
            return;
        } catch (ReflectiveOperationException | LinkageError mismatch) {
            SwingingLanterns.LOGGER.warn(
                    "Fancy World Animations is installed but its AnimationDisabler API was not found as expected ({});"
                            + " it may take over the lanterns this mod swings", mismatch.toString());
            return;
        }

        // Identity set, because blocks are registry singletons compared by reference.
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
                    // Stop at the first failure; blocks claimed so far stay handed over.
                    SwingingLanterns.LOGGER.warn(
                            "Could not hand {} over from Fancy World Animations ({}); it may take over the lanterns"
                                    + " this mod swings", BuiltInRegistries.BLOCK.getKey(block), failure.toString());
                    // The finally below still runs, so the partial set is published but the count
                    // is not logged.
                    return;
                }
            }
            SwingingLanterns.LOGGER.info(
                    "Fancy World Animations detected: its lantern animation is turned off for the {} lanterns"
                            + " this mod swings", claimed.size());
        } finally {
            // Publish even a partial handover, so blocks claimed before a failure stay claimed.
            handedOver = Collections.unmodifiableSet(claimed);
        }
    }

    /**
     * True when the state's block was handed over from FWA and is a supported hanging lantern.
     */
    public static boolean isHandedOver(BlockState state) {
        // Claims are made per block from a forced hanging state, so each actual state is checked
        // again.
        return handedOver.contains(state.getBlock()) && LanternChainHelper.isSupportedHangingLantern(state);
    }

    /** Checks the block's default state, forced to hanging where the block has that property. */
    private static boolean isSwungHere(Block block) {
        BlockState state = block.defaultBlockState();
        // Forced to hanging whatever the default is, so a lantern that can hang is claimed even
        // when its default state stands.
        if (state.hasProperty(BlockStateProperties.HANGING)) {
            state = state.setValue(BlockStateProperties.HANGING, true);
        }
        return LanternChainHelper.isSupportedHangingLantern(state);
    }
}
