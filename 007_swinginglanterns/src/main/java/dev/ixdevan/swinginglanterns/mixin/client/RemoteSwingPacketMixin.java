/*
 * After the client handles an entity animation packet, passes the entity id and the animation
 * action to the lantern attack hooks, so swings made by other entities can move lanterns.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.render.LanternAttackHooks;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class RemoteSwingPacketMixin {
    @Inject(method = "onEntityAnimation(Lnet/minecraft/network/packet/s2c/play/EntityAnimationS2CPacket;)V",
            at = @At("TAIL"))
    private void swinginglanterns$swingLanternsFromRemoteHit(
            ClientboundAnimatePacket packet, CallbackInfo ci) {
        // Returns without forwarding when the packet or the client level is absent.
        if (packet == null) return;
        ClientLevel world = ((ClientPacketListener) (Object) this).getLevel();
        if (world == null) return;
        LanternAttackHooks.onRemoteSwing(world, packet.getId(), packet.getAction());
    }
}
