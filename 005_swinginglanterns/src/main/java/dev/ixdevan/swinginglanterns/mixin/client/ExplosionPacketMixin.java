/*
 * After the client handles an explosion packet, this hook reports that the packet was received. It
 * then passes the explosion centre and power, with the listener's own level, to the projectile
 * impact hooks to apply a burst.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.render.ProjectileImpactHooks;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ExplosionPacketMixin {
    @Inject(method = "handleExplosion(Lnet/minecraft/network/protocol/game/ClientboundExplodePacket;)V",
            at = @At("TAIL"))
    private void swinginglanterns$shakeLanternsFromExplosion(ClientboundExplodePacket packet, CallbackInfo ci) {
        // The report runs before the null checks, so it fires for every handled packet, even when
        // the burst is skipped.
        ProjectileImpactHooks.reportExplosionPacket("ricevuto");
        ClientLevel world = ((ClientPacketListener) (Object) this).getLevel();
        // Without a level there is nothing to apply the burst to.
        if (world == null || packet == null)
            return;
        // TAIL placement means vanilla explosion handling has completed first. Position and power
        // are read from the packet unchanged.
        ProjectileImpactHooks.applyExplosionBurst(world, packet.getX(), packet.getY(), packet.getZ(), packet.getPower());
    }
}
