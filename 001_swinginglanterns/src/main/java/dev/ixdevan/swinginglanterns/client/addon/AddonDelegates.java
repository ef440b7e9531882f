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

/**
 * Keeps one {@link AddonDelegateRenderer} per block entity type, and hands add-on blocks
 * over from Fancy World Animations.
 */
public final class AddonDelegates {

    private static final Map<BlockEntityType<?>, AddonDelegateRenderer> DELEGATES = new ConcurrentHashMap<>();
    /** Wraps for block entities whose block may hang from chains. */
    private static final Map<BlockEntityType<?>, AddonDelegateRenderer> OFF_SCREEN_DELEGATES = new ConcurrentHashMap<>();

    /**
     * The Fancy World Animations claim count last handed over, or -1 before the first
     * handover.
     */
    private static volatile int fancyWorldAnimationsClaimsHandedOver = -1;

    private AddonDelegates() {
    }

    /**
     * The delegate wrapping {@code fallback} for a block entity whose state an add-on type
     * claims, or {@code null} when there is nothing to wrap: no renderer, an already
     * wrapped one, no add-on types, or no claiming type.
     */
    public static BlockEntityRenderer<?, ?> forBlockEntity(BlockEntity blockEntity,
                                                           BlockEntityRenderer<?, ?> fallback) {
        // Returning null for a renderer that is already a delegate keeps wraps from nesting.
        if (fallback == null || fallback instanceof AddonDelegateRenderer || !AddonRegistry.hasTypes()
                || AddonBodies.claimedType(blockEntity.getBlockState()) == null)
            return null;
        // Runs only after the cheap checks pass, so blocks no add-on claims never trigger a
        // handover.
        fancyWorldAnimationsHandOver();

        BlockEntityType<?> type = blockEntity.getType();
        // offScreen holds mayHangFromChains; it picks the off-screen map and sets the wrap's
        // offScreen flag.
        boolean offScreen = AddonBodies.mayHangFromChains(blockEntity.getBlockState());
        boolean farDrawn = AddonBodies.maySwingBlockModel(blockEntity.getBlockState());
        Map<BlockEntityType<?>, AddonDelegateRenderer> delegates =
                offScreen ? OFF_SCREEN_DELEGATES : DELEGATES;
        // Rebuild when the wrapped renderer changed or the wider reach is newly needed; a
        // wider reach already granted to the same renderer is kept.
        AddonDelegateRenderer existing = delegates.get(type);
        // There is one wrap per block entity type in each map. Once granted to a renderer, the
        // wider reach stays even when a later block of the same type does not need it.
        if (existing == null || existing.delegate() != fallback
                || farDrawn && !existing.farDrawn()) {
            existing = new AddonDelegateRenderer(
                   (BlockEntityRenderer<BlockEntity, BlockEntityRenderState>) fallback, offScreen,
                    farDrawn || (existing != null && existing.delegate() == fallback
                            && existing.farDrawn()));
            delegates .put(type, existing);
        }
        return existing;
    }

    /** The delegate stored on a render state, or {@code null}. */
    public static BlockEntityRenderer<?, ?> forRenderState(BlockEntityRenderState state) {
        return (state instanceof AddonPoseCarrier carrier
                && carrier.swinginglanterns$addonRenderer() instanceof AddonDelegateRenderer delegate)
                ? delegate : null;
    }

    /**
     * Asks {@code FancyWorldAnimationsCompat} to release add-on blocks whenever the claim
     * count has changed since the last handover.
     */
    private static void fancyWorldAnimationsHandOver() {
        int claims = AddonRegistry.fancyWorldAnimationsClaimCount();
        // Starting from -1, the first call hands over unless the claim count is itself -1.
        if (claims == fancyWorldAnimationsClaimsHandedOver) return;
        // The count is recorded before the call, so if claimAddonBlocks throws, the handover is
        // not retried until the count changes again.
        fancyWorldAnimationsClaimsHandedOver = claims;
        FancyWorldAnimationsCompat.claimAddonBlocks();
    }
}
