/*
 * Calls StateFacts.invalidate after each registry holder's tags are set. The call sits at TAIL, so
 * the new tags are already bound when cached facts are dropped.
 */
package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.util.StateFacts;

import net.minecraft.core.Holder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Holder.Reference.class)
public class HolderTagBindingMixin {

    @Inject(method = "setTags", at = @At("TAIL"))
    private void swinginglanterns$tagsChanged(CallbackInfo ci) {
        StateFacts.invalidate();
    }
}
