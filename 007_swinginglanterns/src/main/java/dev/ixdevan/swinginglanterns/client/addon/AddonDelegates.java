/*
 * Hands out a swing-aware wrapper in place of a block entity renderer for blocks that an addon
 * type claims, and finds that wrapper again from a render state. Wrappers are kept per block
 * entity type in two maps: one for blocks that may hang from chains, and so render off screen, and
 * one for the rest. Two maps are needed because that flag is fixed when a wrapper is built. Before
 * handing out a wrapper, it passes addon blocks to the Fancy World Animations compat whenever the
 * registry's claim count has changed.
 */
package dev.ixdevan.swinginglanterns.client.addon;

import dev.ixdevan.swinginglanterns.client.compat.fwa.FancyWorldAnimationsCompat;
import dev.ixdevan.swinginglanterns.client.util.AddonPoseCarrier;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class AddonDelegates {

    private static final Map<BlockEntityType<?>, AddonDelegateRenderer> DELEGATES =
            new ConcurrentHashMap<>();

    private static final Map<BlockEntityType<?>, AddonDelegateRenderer> OFF_SCREEN_DELEGATES =
            new ConcurrentHashMap<>();

    /**
     * Claim count last passed on; starting at -1 makes the first lookup hand over unless the count
     * is itself -1.
     */
    private static volatile int fancyWorldAnimationsClaimsHandedOver = -1;

    private AddonDelegates() {
    }

    public static BlockEntityRenderer<?, ?> forBlockEntity(BlockEntity entity,
                                                           BlockEntityRenderer<?, ?> renderer) {
        // Null means keep the given renderer: there is nothing to wrap, it is already wrapped,
        // there are no types, or no type claims the state. Claiming ignores on/off settings, so
        // types that are switched off still get a wrapper.
        if (renderer == null || renderer instanceof AddonDelegateRenderer
                || !AddonRegistry.hasTypes()
                || AddonBodies.claimedType(entity.getBlockState()) == null) {
            return null;
        }
        handOverFromFancyWorldAnimations();
        BlockEntityType<?> type = entity.getType();
        boolean offScreen = AddonBodies.mayHangFromChains(entity.getBlockState());
        var delegates = offScreen ? OFF_SCREEN_DELEGATES : DELEGATES;
        AddonDelegateRenderer delegate = delegates.get(type);
        // The wrapper is rebuilt when the renderer for this type is a different instance from the
        // one it wraps.
        if (delegate == null || delegate.delegate() != renderer) {
            delegate = new AddonDelegateRenderer(renderer, offScreen);
            delegates.put(type, delegate);
        }
        return delegate;
    }

    public static BlockEntityRenderer<?, ?> forRenderState(BlockEntityRenderState state) {
        // Finds the wrapper only when extraction stored it on the state, which happens only after
        // a pose was attached.
        return state instanceof AddonPoseCarrier carrier
                        && carrier.swinginglanterns$addonRenderer()
                                instanceof AddonDelegateRenderer delegate
                ? delegate : null;
    }

    private static void handOverFromFancyWorldAnimations() {
        int claims = AddonRegistry.fancyWorldAnimationsClaimCount();
        if (claims != fancyWorldAnimationsClaimsHandedOver) {
            fancyWorldAnimationsClaimsHandedOver = claims;
            FancyWorldAnimationsCompat.claimAddonBlocks();
        }
    }
}
