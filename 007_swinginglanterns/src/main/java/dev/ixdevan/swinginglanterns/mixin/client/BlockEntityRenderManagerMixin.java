/*
 * Adjusts the dispatcher's renderer lookups so hanging lanterns draw with the mod's lantern
 * renderer. When an entity already has a renderer, an Aurora wall-lantern takeover swaps it for
 * ours, and any other entity may get an addon delegate. When no renderer exists, a supported
 * hanging lantern gets ours, and its type is recorded in AdoptedLanternRendererTypes. Render-state
 * lookups check addon delegates first, then the marker interface, then the adopted types, so both
 * lookup paths reach the same renderer.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.addon.AddonDelegates;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns;
import dev.ixdevan.swinginglanterns.client.util.AdoptedLanternRendererTypes;
import dev.ixdevan.swinginglanterns.client.util.SwingingLanternRenderStateMarker;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityRenderManagerMixin {

    @Inject(method = "get", at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$drawForeignLantern(BlockEntity entity, CallbackInfoReturnable<BlockEntityRenderer> cir) {
        if (entity == null) return;

        // A renderer already exists: Aurora wall lantern takeovers get ours, others may get an addon delegate
        if (cir.getReturnValue() != null) {
            if (AuroraWallLanterns.takeoverInfo(entity) == null) {
                BlockEntityRenderer<?, ?> addonOwned = AddonDelegates.forBlockEntity(
                        entity, (BlockEntityRenderer<?, ?>) cir.getReturnValue());
                // A null delegate leaves the dispatcher's renderer in place.
                if (addonOwned != null) cir.setReturnValue(addonOwned);
                return;
            }

            BlockEntityRenderer<?, ?> ours = ours();
            // The comparison skips rewriting the return when the dispatcher already returned our
            // renderer.
            if (ours != null && ours != cir.getReturnValue()) cir.setReturnValue(ours);
            return;
        }
        // Entities with no renderer that are not supported hanging lanterns keep the null result.
        if (!LanternChainHelper.isSupportedHangingLantern(entity.getBlockState())) return;

        BlockEntityRenderer<?, ?> ours = ours();
        // With no renderer registered for the lantern type there is nothing to fall back to, so
        // the null result stands and the type is not adopted.
        if (ours == null) return;

        // Remember this type so its render states also resolve to our renderer
        AdoptedLanternRendererTypes.adopt(entity.getType());
        cir.setReturnValue(ours);
    }

    @Inject(method = "getByRenderState", at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$drawForeignLanternState(BlockEntityRenderState state, CallbackInfoReturnable<BlockEntityRenderer> cir) {
        if (state == null) return;

        // Addon delegates take priority over the marker and adopted-type checks.
        BlockEntityRenderer<?, ?> addon = AddonDelegates.forRenderState(state);
        if (addon != null) {
            cir.setReturnValue(addon);
            return;
        }

        if (state instanceof SwingingLanternRenderStateMarker) {
            BlockEntityRenderer<?, ?> ours = ours();
            if (ours != null && ours != cir.getReturnValue()) cir.setReturnValue(ours);
            return;
        }

        // Unmarked states that already resolved to a renderer keep it.
        if (cir.getReturnValue() != null) return;

        // Only block entity types adopted in get() fall back to our renderer
        if (!AdoptedLanternRendererTypes.isAdopted(state.blockEntityType)) return;

        BlockEntityRenderer<?, ?> ours = ours();
        if (ours != null) cir.setReturnValue(ours);
    }

    /**
     * The map is keyed by SwingingLanternBlockEntityTypes.LANTERN. The result is null while no
     * renderer is registered under that key.
     */
    private BlockEntityRenderer<?, ?> ours() {
        return ((BlockEntityRenderManagerAccessor) (Object) this).swinginglanterns$renderers()
                .get(SwingingLanternBlockEntityTypes.LANTERN);
    }
}
