/*
 * Once the client has handled an explosion packet, this reports the packet to
 * ProjectileImpactHooks. It then passes the client level, the explosion centre coordinates and the
 * radius to applyExplosionBurst.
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

/** Applies explosion shake to lanterns on the client when an explosion packet is received. */
@Mixin(ClientPacketListener.class)
public abstract class ExplosionPacketMixin {

    @Inject(method = "handleExplosion(Lnet/minecraft/network/protocol/game/ClientboundExplodePacket;)V", at = @At("TAIL"))
    private void swinginglanterns$shakeLanternsFromExplosion(ClientboundExplodePacket packet, CallbackInfo ci) {
        // The report comes before the null checks, so it is recorded even for packets that are
        // then ignored.
        ProjectileImpactHooks.reportExplosionPacket("ricevuto");
        ClientLevel level = ((ClientPacketListener) (Object) this).getLevel();
        // Without a level or a packet no burst can be placed, so nothing shakes.
        if (level == null || packet == null) {
            return;
        }
        Vec3 c = packet.center();
        if (c == null) {
            return;
        }
        // The centre is split into x, y and z doubles, and the radius is forwarded exactly as the
        // packet carries it.
        ProjectileImpactHooks.applyExplosionBurst(level, c.x, c.y, c.z, packet.radius());
    }
}
