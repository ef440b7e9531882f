/*
 * Hooks both getRenderer overloads of the block entity render dispatcher at return and may replace
 * the renderer vanilla chose. The entity overload records the type of any supported hanging
 * lantern that had no renderer through AdoptedLanternRendererTypes.adopt. The render-state
 * overload later consults that record, so an adopted type is only recognised once the entity
 * lookup has run for it. Both overloads fetch the replacement through ours(), which reads the
 * dispatcher's renderer map by the mod's own lantern block entity type.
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

/**
 * Renders foreign hanging lantern block entities with the Swinging Lanterns renderer.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityRenderDispatcherMixin {

    /**
     * Runs after vanilla picks a renderer for a block entity. There are three cases. If a renderer
     * was found and the Aurora takeover does not apply, an addon delegate may replace it. If a
     * renderer was found and the takeover applies, ours replaces it. If no renderer was found, a
     * supported hanging lantern is adopted.
     */
    @Inject(
            method = "getRenderer(Lnet/minecraft/world/level/block/entity/BlockEntity;)Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderer;",
            at = @At("RETURN"),
            cancellable = true)
    private void swinginglanterns$drawForeignLantern(BlockEntity entity, CallbackInfoReturnable<BlockEntityRenderer> cir) {
        if (entity == null) {
            return;
        }
        if (cir.getReturnValue() != null) {
            if (AuroraWallLanterns.takeoverInfo(entity) == null) {
                // A null delegate keeps vanilla's renderer; returning afterwards keeps adoption
                // away from types that already have a renderer.
                BlockEntityRenderer<?, ?> delegate = AddonDelegates.forBlockEntity(entity, cir.getReturnValue());
                if (delegate != null) {
                    cir.setReturnValue(delegate);
                }
                return;
            }

            BlockEntityRenderer<?, ?> ours = ours();
            // The set is skipped when ours is absent from the map or is already the returned
            // renderer.
            if (ours != null && ours != cir.getReturnValue()) {
                cir.setReturnValue(ours);
            }
            return;
        }
        // Reached only when vanilla found no renderer; anything but a supported hanging lantern
        // keeps that null.
        if (!LanternChainHelper.isSupportedHangingLantern(entity.getBlockState())) {
            return;
        }
        BlockEntityRenderer<?, ?> ours = ours();
        if (ours != null) {
            // The type is adopted only when ours is present, so the render-state lookup can map
            // states of that type to the same renderer.
            AdoptedLanternRendererTypes.adopt(entity.getType());
            cir.setReturnValue(ours);
        }
    }

    /**
     * The checks run in priority order. An addon delegate wins first. Next, a state implementing
     * SwingingLanternRenderStateMarker is forced to ours. Last, a state with no vanilla renderer
     * whose block entity type was adopted gets ours.
     */
    @Inject(
            method = "getRenderer(Lnet/minecraft/client/renderer/blockentity/state/BlockEntityRenderState;)Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderer;",
            at = @At("RETURN"),
            cancellable = true)
    private void swinginglanterns$drawForeignLanternState(BlockEntityRenderState state, CallbackInfoReturnable<BlockEntityRenderer> cir) {
        if (state == null) {
            return;
        }
        BlockEntityRenderer<?, ?> delegate = AddonDelegates.forRenderState(state);
        if (delegate != null) {
            cir.setReturnValue(delegate);
            return;
        }
        BlockEntityRenderer<?, ?> ours;
        if (state instanceof SwingingLanternRenderStateMarker) {
            ours = ours();
            if (ours != null && ours != cir.getReturnValue()) {
                cir.setReturnValue(ours);
            }
            return;
        }
        // A vanilla renderer for an unmarked state is kept, so adoption never overrides an
        // existing renderer.
        if (cir.getReturnValue() != null) {
            return;
        }
        if (!AdoptedLanternRendererTypes.isAdopted(state.blockEntityType)) {
            return;
        }
        ours = ours();
        if (ours != null) {
            cir.setReturnValue(ours);
        }
    }

    /**
     * Returns the renderer registered for SwingingLanternBlockEntityTypes.LANTERN through the
     * accessor, or whatever the map yields when none is registered. The cast through Object is
     * needed because the mixin class is not a compile-time subtype of the dispatcher.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private BlockEntityRenderer<?, ?> ours() {
        BlockEntityRenderDispatcher self = (BlockEntityRenderDispatcher) (Object) this;
        BlockEntityRenderDispatcherAccessor acc = (BlockEntityRenderDispatcherAccessor) self;
        return (BlockEntityRenderer) acc.swinginglanterns$renderers().get(SwingingLanternBlockEntityTypes.LANTERN);
    }
}
