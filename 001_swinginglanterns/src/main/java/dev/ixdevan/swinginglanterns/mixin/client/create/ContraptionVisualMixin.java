/*
 * Does for Create's Flywheel-based contraption visual what the entity renderer mixin does for the
 * structure buffer: every block-state lookup in setupStructure is redirected through the compat
 * helper. The original lookup still runs. Only a BlockPos key with a BlockState result is handed
 * to the helper for replacement, and other pairs pass through unchanged.
 */
package dev.ixdevan.swinginglanterns.mixin.client.create;

import dev.ixdevan.swinginglanterns.client.util.CreateCompatClientHelper;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = {
    "com.simibubi.create.content.contraptions.render.ContraptionVisual",
    "com.zurrtum.create.client.content.contraptions.render.ContraptionVisual"
}, remap = false)
public class ContraptionVisualMixin {
    // No ordinal is given, so every Function.apply call inside setupStructure is redirected;
    // require = 0 tolerates finding none.
    @Redirect(method = "setupStructure", at = @At(value = "INVOKE",
            target = "Ljava/util/function/Function;apply(Ljava/lang/Object;)Ljava/lang/Object;"), remap = false, require = 0)
    private Object swinginglanterns$hideStaticLanternBlocksInFlywheel(Function<?, ?> lookup, Object pos) {
        @SuppressWarnings("unchecked")
        Function<Object, Object> rawLookup = (Function<Object, Object>) lookup;
        // The real lookup runs first so the helper receives the actual state at that position.
        Object state = rawLookup.apply(pos);
        // Typed lookup is passed on as well, letting the helper read neighbouring positions
        // through the same function.
        if (pos instanceof BlockPos blockPos && state instanceof BlockState blockState) {
            @SuppressWarnings("unchecked")
            Function<BlockPos, BlockState> typedLookup = (Function<BlockPos, BlockState>) lookup;
            return CreateCompatClientHelper.filterStaticCreateBlockState(typedLookup, blockPos, blockState);
        }
        return state;
    }
}
