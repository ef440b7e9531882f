/*
 * Changes two steps of Create's contraption entity renderer. shouldRender can be forced to true
 * through CreateCompatClientHelper. Each block-state lookup inside buildStructureBuffer is routed
 * through the helper, which may substitute a different state before the structure buffer is built.
 * Both injections use require = 0 under @Pseudo, so a missing Create class or method leaves
 * rendering untouched.
 */
package dev.ixdevan.swinginglanterns.mixin.client.create;

import dev.ixdevan.swinginglanterns.client.util.CreateCompatClientHelper;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com/simibubi/create/content/contraptions/render/ContraptionEntityRenderer", remap = false)
public class ContraptionEntityRendererMixin {

    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void swinginglanterns$keepLanternContraptionsRenderable(@Coerce Object entity, @Coerce Object frustum,
            double cameraX, double cameraY, double cameraZ, CallbackInfoReturnable<Boolean> cir) {
        // When the helper answers true, the original culling check is skipped; otherwise it runs
        // as usual.
        if (CreateCompatClientHelper.shouldForceContraptionRender(entity)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Declared static to match the target method; the redirect replaces the Function.apply call
     * there with this handler.
     */
    @Redirect(method = "buildStructureBuffer", at = @At(value = "INVOKE", target = "Ljava/util/function/Function;apply(Ljava/lang/Object;)Ljava/lang/Object;"), remap = false, require = 0)
    private static Object swinginglanterns$hideStaticLanternBlocksInStructureBuffer(Function<?, ?> lookup, Object pos) {
        Function<Object, Object> rawLookup = (Function<Object, Object>) lookup;
        Object state = rawLookup.apply(pos);
        // A null or non-BlockState result fails the pattern match and is returned unchanged.
        if (pos instanceof BlockPos blockPos && state instanceof BlockState blockState) {
            Function<BlockPos, BlockState> typedLookup = (Function<BlockPos, BlockState>) lookup;
            return CreateCompatClientHelper.filterStaticCreateBlockState(typedLookup, blockPos, blockState);
        }
        return state;
    }
}
