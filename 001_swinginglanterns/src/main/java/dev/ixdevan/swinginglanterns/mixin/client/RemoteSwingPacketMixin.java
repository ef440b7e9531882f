/*
 * After the client handles an entity animation packet, this passes the level, the animated
 * entity's id and the action code to LanternAttackHooks.onRemoteSwing. This lets swings reported
 * by the server move lanterns.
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

    @Inject(method = "handleAnimate(Lnet/minecraft/network/protocol/game/ClientboundAnimatePacket;)V", at = @At("TAIL"))
    private void swinginglanterns$swingLanternsFromRemoteHit(ClientboundAnimatePacket packet, CallbackInfo ci) {
        // A missing packet or level leaves no way to resolve the entity, so the call is skipped.
        if (packet == null) {
            return;
        }

        ClientLevel level = ((ClientPacketListener) (Object) this).getLevel();
        if (level == null) {
            return;
        }

        // The action is passed on exactly as received. No filtering happens here.
        LanternAttackHooks.onRemoteSwing(level, packet.getId(), packet.getAction());
    }
}
