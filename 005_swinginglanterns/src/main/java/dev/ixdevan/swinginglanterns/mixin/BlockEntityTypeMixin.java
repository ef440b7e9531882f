/*
 * Widens which block states the swinging lantern block entity type accepts. Override decisions
 * come first: FORCE_DISABLE rejects a state, and FORCE_ENABLE accepts only states that
 * acceptsAsHanging allows. Otherwise hanging LanternBlock or built-in lantern states are accepted,
 * and every other state keeps the vanilla check.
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

/**
 * Lets the swinging lantern block entity type support hanging lantern states
 * and states forced on by the override config.
 */
@Mixin(BlockEntityType.class)
public class BlockEntityTypeMixin {

    @Inject(method = "supports", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$allowLanternBlocks(BlockState state, CallbackInfoReturnable<Boolean> cir) {
        // An identity check against the registered type, so every other block entity type runs
        // unchanged.
        if ((Object) this != SwingingLanternBlockEntityTypes.LANTERN) {
            return;
        }

        LanternOverrideConfig overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        // A null config skips the override step, and only the hanging-lantern rule applies.
        if (overrides != null) {
            LanternOverrideConfig.Decision decision = overrides.getDecision(state);
            if (decision == LanternOverrideConfig.Decision.FORCE_DISABLE) {
                cir.setReturnValue(false);
                return;
            }

            if (decision == LanternOverrideConfig.Decision.FORCE_ENABLE) {
                cir.setReturnValue(overrides.acceptsAsHanging(state));
                return;
            }
        }

        // If this condition fails, no value is set and vanilla's own valid-block check decides.
        if ((state.getBlock() instanceof LanternBlock || LanternChainHelper.isBuiltInLantern(state.getBlock()))
                && state.hasProperty(LanternBlock.HANGING)
                && state.getValue(LanternBlock.HANGING)) {
            // Hanging lanterns are supported by default
            cir.setReturnValue(true);
        }
    }
}
