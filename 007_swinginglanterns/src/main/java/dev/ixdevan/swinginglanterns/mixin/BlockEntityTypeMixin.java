/*
 * Decides which block states the mod's LANTERN block entity type supports, and leaves the supports
 * check of every other type alone. It reads a fact bit field from LanternStateFacts and lets
 * StateFacts choose a rule. From that it returns false, true, or the override config's hanging
 * check. When no branch sets a value, vanilla's own check decides.
 */
package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.config.LanternOverrideConfig;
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

@Mixin(BlockEntityType.class)
public class BlockEntityTypeMixin {


    @Inject(method = "supports", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$allowLanternBlocks(BlockState state, CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this != SwingingLanternBlockEntityTypes.LANTERN) return;

        int facts = LanternStateFacts.of(state);
        LanternOverrideConfig overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        // The rule also depends on whether the override config is loaded. Rule 1 rejects outright,
        // and rule 2 defers to the config.
        int rule = StateFacts.lanternTypeRule(facts, overrides != null);

        if (rule == 1) {
            cir.setReturnValue(false);
            return;
        }

        // The 0x800 bit accepts the state. It is tested after rule 1's rejection but before rule
        // 2's config check.
        if ((facts & 0x800) != 0) {
            cir.setReturnValue(true);
            return;
        }

        if (rule == 2) {
            cir.setReturnValue(overrides != null && overrides.acceptsAsHanging(state));
            return;
        }

        // The 0x100 bit counts only when paired with a LanternBlock or a block LanternChainHelper
        // treats as built-in.
        boolean lanternClass = (facts & 0x100) != 0
                && (state.getBlock() instanceof LanternBlock
                    || LanternChainHelper.isBuiltInLantern(state.getBlock()));

        // Leaving the return unset here means vanilla's supports check gives the final answer.
        if (StateFacts.lanternTypeAccepts(facts, lanternClass, AddonRegistry.hasChainTypes())) {
            cir.setReturnValue(true);
        }
    }
}
