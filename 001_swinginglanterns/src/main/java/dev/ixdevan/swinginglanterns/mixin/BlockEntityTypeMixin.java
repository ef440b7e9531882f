package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;
import dev.ixdevan.swinginglanterns.util.LanternStateFacts;
import dev.ixdevan.swinginglanterns.util.StateFacts;

import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Decides which block states the lantern block-entity type accepts.
 */
@Mixin(BlockEntityType.class)
public class BlockEntityTypeMixin {
    @Inject(method = "isValid", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$allowLanternBlocks(BlockState state,
            CallbackInfoReturnable<Boolean> cir) {
        // Other block-entity types keep vanilla validity.
        if ((Object) this != SwingingLanternBlockEntityTypes.LANTERN) return;
        int facts = LanternStateFacts.of(state);
        var overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        boolean overridesActive = overrides != null;
        int rule = StateFacts.lanternTypeRule(facts, overridesActive);
        // REFUSE rejects before the MACAWS_WALL_LANTERN bit is read, so that bit cannot override it.
        if (rule == StateFacts.REFUSE) {
            cir.setReturnValue(false);
            return;
        }
        if ((facts & StateFacts.MACAWS_WALL_LANTERN) != 0) {
            cir.setReturnValue(true);
            return;
        }
        // ASK_HANGING_RULE defers to the override config; without a config the state is rejected.
        if (rule == StateFacts.ASK_HANGING_RULE) {
            cir.setReturnValue(overrides != null && overrides.acceptsAsHanging(state));
            return;
        }
        // Both the HANGING bit and a lantern block class are required.
        boolean lanternClass = (facts & StateFacts.HANGING) != 0
                && (state.getBlock() instanceof LanternBlock
                || LanternChainHelper.isBuiltInLantern(state.getBlock()));
        // When the state is not accepted, no value is set and vanilla isValid decides.
        if (StateFacts.lanternTypeAccepts(facts, lanternClass,
                AddonRegistry.hasChainTypes())) {
            cir.setReturnValue(true);
        }
    }
}
