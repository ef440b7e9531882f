/*
 * Replaces each Function.apply call in Create's setupStructure, the Flywheel visual path, with one
 * that fetches the block state itself and passes it through the Create helper for possible
 * substitution. Both Create package paths are targeted, and require = 0 lets loading continue when
 * the method is absent.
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
@Mixin(targets = {"com/simibubi/create/content/contraptions/render/ContraptionVisual", "com/zurrtum/create/client/content/contraptions/render/ContraptionVisual"}, remap = false)
public class ContraptionVisualMixin {
    @Redirect(
        method = "setupStructure",
        at = @At(value = "INVOKE", target = "Ljava/util/function/Function;apply(Ljava/lang/Object;)Ljava/lang/Object;"),
        remap = false,
        require = 0
    )
    private Object swinginglanterns$hideStaticLanternBlocksInFlywheel(
        Function<?, ?> lookup,
        Object pos
    ) {
        // The redirect owns the call now, so the original lookup must be applied here; skipping it
        // would leave setupStructure with no state at all.
        var rawLookup = (Function<Object, Object>) lookup;
        Object state = rawLookup.apply(pos);

        // Only a BlockPos key that maps to a non-null BlockState is filtered; anything else is
        // returned exactly as the lookup produced it.
        if (!(pos instanceof BlockPos blockPos) || !(state instanceof BlockState blockState)) {
            return state;
        }

        var typedLookup = (Function<BlockPos, BlockState>) lookup;

        return CreateCompatClientHelper.filterStaticCreateBlockState(
            typedLookup,
            blockPos,
            blockState
        );
    }
}
