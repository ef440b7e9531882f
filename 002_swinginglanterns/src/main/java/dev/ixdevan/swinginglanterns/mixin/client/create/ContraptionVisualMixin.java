/*
 * Applies the same lookup redirect as the entity-renderer mixin to Create's
 * ContraptionVisual.setupStructure. Each block state fetched through Function.apply is passed to
 * CreateCompatClientHelper.filterStaticCreateBlockState, which decides the state handed back.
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
@Mixin(targets = "com/simibubi/create/content/contraptions/render/ContraptionVisual", remap = false)
public class ContraptionVisualMixin {

    @Redirect(method = "setupStructure", at = @At(value = "INVOKE", target = "Ljava/util/function/Function;apply(Ljava/lang/Object;)Ljava/lang/Object;"), remap = false, require = 0)
    private Object swinginglanterns$hideStaticLanternBlocksInFlywheel(Function<?, ?> lookup, Object pos) {
        // The lookup is called first with the original argument, so Create's own lookup always
        // runs; the unchecked casts add no runtime check because generics are erased.
        Function<Object, Object> rawLookup = (Function<Object, Object>) lookup;
        Object state = rawLookup.apply(pos);
        if (pos instanceof BlockPos blockPos && state instanceof BlockState blockState) {
            Function<BlockPos, BlockState> typedLookup = (Function<BlockPos, BlockState>) lookup;
            return CreateCompatClientHelper.filterStaticCreateBlockState(typedLookup, blockPos, blockState);
        }
        return state;
    }
}
