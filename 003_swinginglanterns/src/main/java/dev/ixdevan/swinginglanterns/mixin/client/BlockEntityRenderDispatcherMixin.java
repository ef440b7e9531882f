package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns;
import dev.ixdevan.swinginglanterns.client.util.AdoptedLanternRendererTypes;
import dev.ixdevan.swinginglanterns.client.util.SwingingLanternRenderStateMarker;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draw lanterns registered to a foreign BlockEntityType.
 *
 * getRenderer(BlockEntity): a block entity whose type has no renderer of its own
 * but whose block state is a supported hanging lantern gets our renderer, and
 * its type is remembered in AdoptedLanternRendererTypes.
 *
 * getRenderer(BlockEntityRenderState): render states marked as ours, or whose
 * block entity type was adopted earlier, get our renderer.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityRenderDispatcherMixin {

    /**
     * Runs at RETURN so the dispatcher's own lookup finishes first; apart from Aurora wall
     * lanterns, only a null result is replaced.
     */
    @Inject(method = "getRenderer(Lnet/minecraft/world/level/block/entity/BlockEntity;)Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderer;",
            at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$drawForeignLantern(BlockEntity entity, CallbackInfoReturnable<BlockEntityRenderer> cir) {
        if (entity == null) return;
        if (cir.getReturnValue() != null) {
            // Aurora wall lanterns are taken over even if they already have a renderer.
            if (AuroraWallLanterns.takeoverInfo(entity) != null) {
                BlockEntityRenderer<?, ?> ours = ours();
                // Replaces the result only when it differs, and leaves it alone when no renderer
                // of ours is registered.
                if (ours != null && ours != cir.getReturnValue()) cir.setReturnValue(ours);
            }
            return;
        }

        BlockState state = entity.getBlockState();
        if (!LanternChainHelper.isSupportedHangingLantern(state)) return;

        BlockEntityRenderer<?, ?> ours = ours();
        // With no renderer registered for our type, nothing is adopted and the null result stands.
        if (ours == null) return;
        // Adopting the type lets the render-state overload, which only sees the type, find our
        // renderer later.
        AdoptedLanternRendererTypes.adopt(entity.getType());
        cir.setReturnValue(ours);
    }

    @Inject(method = "getRenderer(Lnet/minecraft/client/renderer/blockentity/state/BlockEntityRenderState;)Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderer;",
            at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$drawForeignLanternState(BlockEntityRenderState state, CallbackInfoReturnable<BlockEntityRenderer> cir) {
        if (state == null) return;
        // Marked states always get our renderer, even over one the dispatcher already found.
        if (state instanceof SwingingLanternRenderStateMarker) {
            BlockEntityRenderer<?, ?> ours = ours();
            if (ours != null && ours != cir.getReturnValue()) cir.setReturnValue(ours);
            return;
        }
        if (cir.getReturnValue() != null) return;
        // Only types adopted by the BlockEntity overload qualify; a type seen only through render
        // states is never adopted here.
        if (!AdoptedLanternRendererTypes.isAdopted(state.blockEntityType)) return;

        BlockEntityRenderer<?, ?> ours = ours();
        if (ours == null) return;
        cir.setReturnValue(ours);
    }

    /**
     * Returns the renderer registered for our own block entity type, or null if none is
     * registered.
     */
    private BlockEntityRenderer<?, ?> ours() {
        return ((BlockEntityRenderDispatcherAccessor) (Object) this).swinginglanterns$renderers()
                .get(SwingingLanternBlockEntityTypes.LANTERN);
    }
}
