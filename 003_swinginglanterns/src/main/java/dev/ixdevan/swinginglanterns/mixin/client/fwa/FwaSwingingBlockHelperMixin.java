/*
 * Injects at the head of FWA's isActiveHangingLantern, with the target class named by string.
 * @Pseudo and require = 0 let startup continue if that class or method is absent. States that the
 * compat reports as handed over get true; all others fall through to the original method.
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
 * Makes FWA treat blocks handed over to Swinging Lanterns as active hanging
 * lanterns.
 */
@Pseudo
@Mixin(targets = "fr/madu59/fwa/utils/SwingingBlockHelper", remap = false)
public class FwaSwingingBlockHelperMixin {
    @Inject(method = "isActiveHangingLantern", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private static void swinginglanterns$chainBelongsToOurLantern(
            BlockState state,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (FancyWorldAnimationsCompat.isHandedOver(state)) {
            // Setting a return value on this cancellable callback skips the original method body.
            cir.setReturnValue(true);
        }
    }
}
