/*
 * Cuts FWA's hanging-lantern check short for handed-over states. The HEAD injection sets the
 * result to true, so FWA's own logic never runs for those states, while any other state falls
 * through to the unmodified check.
 */
package dev.ixdevan.swinginglanterns.mixin.client.fwa;

import dev.ixdevan.swinginglanterns.client.compat.fwa.FancyWorldAnimationsCompat;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Targets FWA's {@code SwingingBlockHelper.isActiveHangingLantern(BlockState)} and makes it
 * report {@code true} for states that
 * {@link dev.ixdevan.swinginglanterns.client.compat.fwa.FancyWorldAnimationsCompat} has handed over.
 */
@Pseudo
@Mixin(targets = "fr.madu59.fwa.utils.SwingingBlockHelper", remap = false)
public class FwaSwingingBlockHelperMixin {

    /**
     * require = 0 lets the game load when the installed FWA lacks this method.
     */
    @Inject(method = "isActiveHangingLantern", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void swinginglanterns$chainBelongsToOurLantern(BlockState state,
                                                                  CallbackInfoReturnable<Boolean> cir) {
        if (FancyWorldAnimationsCompat.isHandedOver(state)) {
            // Setting a return value on a cancellable callback also cancels the rest of the target
            // method.
            cir.setReturnValue(true);
        }
    }
}
