/*
 * Redirects renderer lookup so that hanging lanterns of other blocks are drawn with this mod's
 * lantern renderer. The hook runs after the dispatcher's own get returns. If a renderer was
 * already found, it is swapped only when the Aurora compat layer claims the entity. If no renderer
 * was found, one is filled in when the block state is a supported hanging lantern. Both paths take
 * the replacement from the dispatcher's renderer map through the accessor.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityRenderDispatcherMixin {
    @Inject(method = "get",
            at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$drawForeignLantern(BlockEntity entity,
                                                     CallbackInfoReturnable<BlockEntityRenderer> cir) {
        // With no entity there is nothing to inspect, so the original result stands.
        if (entity == null)
            return;
        if (cir.getReturnValue() != null) {
            // Another renderer is already assigned; replace it only when
            // the Aurora compat layer reports a takeover for this block entity.
            if (AuroraWallLanterns.takeoverInfo(entity) == null)
                return;
            BlockEntityRenderer<?> lanternRenderer = ours();
            // Skips the set when the lantern renderer has no entry in the map or is already the
            // returned one.
            if (lanternRenderer != null && lanternRenderer != cir.getReturnValue())
                cir.setReturnValue(lanternRenderer);
            return;
        }
        // Only reached when vanilla found no renderer; unsupported states keep the null result.
        if (!LanternChainHelper.isSupportedHangingLantern(entity.getBlockState()))
            return;
        BlockEntityRenderer<?> lanternRenderer = ours();
        if (lanternRenderer != null)
            cir.setReturnValue(lanternRenderer);
    }

    /**
     * Looks up the renderer registered for the mod's lantern type. It yields null if that type has
     * no entry, which both callers treat as leaving the result alone.
     */
    private BlockEntityRenderer<?> ours() {
        return ((BlockEntityRenderDispatcherAccessor) (Object) this).swinginglanterns$renderers()
                .get(SwingingLanternBlockEntityTypes.LANTERN);
    }
}
