/*
 * At the start of each attack click, reads the local player's knockback level through
 * LanternHitEnchantments and passes it to the compatibility helper's attack-click handler.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.render.LanternHitEnchantments;
import dev.ixdevan.swinginglanterns.client.util.CreateCompatClientHelper;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class PlayerStartAttackMixin {
    @Inject(method = "startAttack()Z", at = @At("HEAD"))
    private void swinginglanterns$recordAttackClick(CallbackInfoReturnable<Boolean> cir) {
        Minecraft client = Minecraft.getInstance();
        // With no client or no local player, as in menus, nothing is recorded.
        if (client == null || client.player == null) {
            return;
        }
        CreateCompatClientHelper.onAttackClick(LanternHitEnchantments.knockbackLevel(client.player));
    }
}
