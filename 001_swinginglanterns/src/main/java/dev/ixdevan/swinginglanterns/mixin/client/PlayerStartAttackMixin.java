/*
 * At the start of each local attack attempt, this records an attack click through
 * CreateCompatClientHelper, carrying the player's knockback level. When the crosshair result is a
 * block hit, it also tells LanternAttackHooks which position was struck.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.render.LanternAttackHooks;
import dev.ixdevan.swinginglanterns.client.render.LanternHitEnchantments;
import dev.ixdevan.swinginglanterns.client.util.CreateCompatClientHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Registra un "Create-style Attack Click" per la lanterna pendente,
 * passando il livello di knockback del giocatore, e il colpo sul blocco mirato.
 */
@Mixin(Minecraft.class)
public abstract class PlayerStartAttackMixin {

    @Inject(method = "startAttack()Z", at = @At("HEAD"))
    private void swinginglanterns$recordAttackClick(CallbackInfoReturnable<Boolean> cir) {
        Minecraft client = Minecraft.getInstance();
        // With no local player there is no knockback level to read, so nothing is recorded.
        if (client == null || client.player == null) {
            return;
        }

        // The click is recorded before the hit-result test, so it counts even when the player aims
        // at an entity.
        CreateCompatClientHelper.onAttackClick(LanternHitEnchantments.knockbackLevel(client.player));
        // Entity hit results are not forwarded. Any BlockHitResult supplies its position, whatever
        // its hit type.
        if (client.hitResult instanceof BlockHitResult hit) LanternAttackHooks.onLocalAttack(hit.getBlockPos());
    }
}
