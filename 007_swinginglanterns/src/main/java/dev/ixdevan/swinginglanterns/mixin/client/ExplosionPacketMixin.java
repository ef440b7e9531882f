/*
 * After the client finishes handling an explosion packet, sends the blast centre and radius to the
 * lantern impact hooks so nearby lanterns can be shaken.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.render.ProjectileImpactHooks;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ExplosionPacketMixin {
    @Inject(method = "handleExplosion(Lnet/minecraft/network/protocol/game/ClientboundExplodePacket;)V", at = @At("TAIL"))
    private void swinginglanterns$shakeLanternsFromExplosion(ClientboundExplodePacket packet, CallbackInfo ci) {
        // The receipt report runs before the null checks, so it fires even for packets that are
        // then skipped.
        ProjectileImpactHooks.reportExplosionPacket("ricevuto");

        ClientLevel world = ((ClientPacketListener) (Object) this).getLevel();
        // Without a client level or a packet there is nothing to shake, so no burst is applied; a
        // missing centre below ends the hook the same way.
        if (world == null || packet == null) {
            return;
        }

        Vec3 center = packet.center();
        if (center == null) return;
        ProjectileImpactHooks.applyExplosionBurst(world, center.x, center.y, center.z, packet.radius());
    }
}
