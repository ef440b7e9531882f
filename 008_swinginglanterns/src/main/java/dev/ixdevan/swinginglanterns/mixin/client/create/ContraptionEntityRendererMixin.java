/*
 * Intercepts every Function.apply call inside Create's buildStructureBuffer, where a block-state
 * lookup is applied to a position, and lets the Create helper substitute the state before it goes
 * into the structure buffer. Two package paths are targeted and require = 0, so an absent method
 * is skipped without error.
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
@Mixin(targets = {"com/simibubi/create/content/contraptions/render/ContraptionEntityRenderer", "com/zurrtum/create/client/content/contraptions/render/ContraptionEntityRenderer"}, remap = false)
public class ContraptionEntityRendererMixin {
    @Redirect(
        method = "buildStructureBuffer",
        at = @At(value = "INVOKE", target = "Ljava/util/function/Function;apply(Ljava/lang/Object;)Ljava/lang/Object;"),
        remap = false,
        require = 0
    )
    private static Object swinginglanterns$hideStaticLanternBlocksInStructureBuffer(
        Function<?, ?> lookup,
        Object pos
    ) {
        // The lookup is applied exactly once here because the redirect replaces the original call;
        // the raw cast is needed since the wildcard Function cannot be applied otherwise.
        var rawLookup = (Function<Object, Object>) lookup;
        Object state = rawLookup.apply(pos);

        // Positions that are not a BlockPos and results that are not a BlockState, null included,
        // are returned untouched, so unrelated apply calls keep their behaviour.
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
