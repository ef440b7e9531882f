/*
 * Widens which block states the swinging-lantern block entity type accepts, deciding at the head
 * of isValid. Per-state override decisions win first: force-disable rejects, force-enable accepts
 * only hanging states. Without a forced decision, hanging vanilla lanterns are accepted; every
 * other state is left to vanilla's own check.
 */
package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.config.LanternOverrideConfig;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;

import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockEntityType.class)
public class BlockEntityTypeMixin {

    @Inject(method = "isValid", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$allowLanternBlocks(
        BlockState state,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Only the lantern block entity type is affected.
        if (
            (Object) this !=
            SwingingLanternBlockEntityTypes.LANTERN
        ) return;

        // overrides take precedence over everything below
        LanternOverrideConfig overrides =
            SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        // With no override config set, only the default hanging-lantern rule below applies.
        if (overrides != null) {
            LanternOverrideConfig.Decision d =
                overrides.getDecision(state);
            // Any decision other than the two forced ones falls through to the default rule.
            if (d ==
                LanternOverrideConfig.Decision.FORCE_DISABLE) {
                cir.setReturnValue(false);
                return;
            }
            if (d ==
                LanternOverrideConfig.Decision.FORCE_ENABLE) {
                // force-enable still requires hanging=true
                cir.setReturnValue(
                    state.hasProperty(BlockStateProperties.HANGING)
                    && state.getValue(BlockStateProperties.HANGING)
                );
                return;
            }
        }

        // hanging vanilla lanterns are valid by default
        if (
            state.getBlock() instanceof LanternBlock &&
            state.hasProperty(LanternBlock.HANGING) &&
            state.getValue(LanternBlock.HANGING)
        ) {
            // States that fail this test are not cancelled, so vanilla's valid-block check still
            // answers for them, for example a standing lantern with no override.
            cir.setReturnValue(true);
        }
    }
}
