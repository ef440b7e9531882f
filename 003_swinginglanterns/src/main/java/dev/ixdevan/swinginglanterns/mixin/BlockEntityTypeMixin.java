/*
 * Widens isValid for the swinging lantern block entity type only, so that hanging lanterns pass
 * the check. The order of the checks is the identity check, then the config override, then the
 * lantern fallback. When none of these sets a return value, the original isValid runs unchanged.
 */
package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.config.LanternOverrideConfig;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockEntityType.class)
public class BlockEntityTypeMixin {

    /**
     * Lets the swinging lantern BlockEntityType accept hanging lanterns, honouring
     * the per-block overrides from the lantern override config first.
     */
    @Inject(method = "isValid", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$allowLanternBlocks(BlockState state, CallbackInfoReturnable<Boolean> cir) {
        // Only intervene for our own BlockEntityType.
        if ((Object) this != SwingingLanternBlockEntityTypes.LANTERN) return;

        // A null config skips all overrides, and only the lantern check below applies.
        LanternOverrideConfig overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        if (overrides != null) {
            LanternOverrideConfig.Decision decision = overrides.getDecision(state);
            // FORCE_DISABLE wins before the lantern check, so a hanging vanilla lantern can still
            // be rejected.
            if (decision == LanternOverrideConfig.Decision.FORCE_DISABLE) {
                cir.setReturnValue(false);
                return;
            }
            if (decision == LanternOverrideConfig.Decision.FORCE_ENABLE) {
                // FORCE_ENABLE does not simply return true. The result comes from
                // acceptsAsHanging, so a forced block can still be refused.
                cir.setReturnValue(overrides.acceptsAsHanging(state));
                return;
            }
        }

        // Any other decision falls through to here.
        boolean isLantern = (state.getBlock() instanceof LanternBlock) ||
                LanternChainHelper.isBuiltInLantern(state.getBlock());
        // Returning without setting a value leaves the decision to the original isValid.
        if (!isLantern) return;
        // Non-hanging lanterns are not forced to false. They also fall through to the original
        // check.
        if (state.hasProperty(LanternBlock.HANGING) && state.getValue(LanternBlock.HANGING)) {
            cir.setReturnValue(true);
        }
    }
}
