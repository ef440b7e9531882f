package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.util.StateFacts;

import net.minecraft.core.Holder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clears the {@link StateFacts} caches after {@code Holder.Reference#bindTags}, so
 * tag-derived facts cannot go stale.
 */
@Mixin(Holder.Reference.class)
public class HolderTagBindingMixin {
    /**
     * This runs at TAIL, so the caches are cleared after the new tags are bound. Clearing first
     * would let a query cache the old tags again.
     */
    @Inject(method = "bindTags", at = @At("TAIL"))
    private void swinginglanterns$tagsChanged(CallbackInfo ci) {
        StateFacts.invalidate();
    }
}
