/*
 * Intercepts the block-state lookups Create's contraption entity renderer makes while building its
 * structure buffer, so the compat helper can substitute the state drawn at each position. The
 * lookup itself still runs. When its key is a BlockPos and its result a BlockState, the helper's
 * replacement is returned; anything else passes through untouched.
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
    "com.simibubi.create.content.contraptions.render.ContraptionEntityRenderer",
    "com.zurrtum.create.client.content.contraptions.render.ContraptionEntityRenderer"
}, remap = false)
public class ContraptionEntityRendererMixin {
    // With no ordinal this matches every Function.apply call in buildStructureBuffer, and require
    // = 0 makes no match acceptable; the handler is static to match the static target.
    @Redirect(method = "buildStructureBuffer", at = @At(value = "INVOKE",
            target = "Ljava/util/function/Function;apply(Ljava/lang/Object;)Ljava/lang/Object;"), remap = false, require = 0)
    private static Object swinginglanterns$hideStaticLanternBlocksInStructureBuffer(Function<?, ?> lookup, Object pos) {
        @SuppressWarnings("unchecked")
        Function<Object, Object> rawLookup = (Function<Object, Object>) lookup;
        // The original lookup always runs first, so its result and any side effects are kept.
        Object state = rawLookup.apply(pos);
        // Keys that are not a BlockPos or results that are not a BlockState, null included, are
        // returned as they came.
        if (pos instanceof BlockPos blockPos && state instanceof BlockState blockState) {
            @SuppressWarnings("unchecked")
            Function<BlockPos, BlockState> typedLookup = (Function<BlockPos, BlockState>) lookup;
            return CreateCompatClientHelper.filterStaticCreateBlockState(typedLookup, blockPos, blockState);
        }
        return state;
    }
}
