/*
 * After the client handles a block event packet, forwards the event's level, position, block and
 * two data bytes to AuroraSwingEvents.onBlockEvent.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraSwingEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class BlockEventPacketMixin {

    /**
     * TAIL injection runs after the vanilla handler has finished processing the event.
     */
    @Inject(method = "handleBlockEvent(Lnet/minecraft/network/protocol/game/ClientboundBlockEventPacket;)V", at = @At("TAIL"))
    private void swinginglanterns$swingAuroraWallLantern(ClientboundBlockEventPacket packet, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        // With no loaded level there is nothing to act on, so the event is ignored.
        if (level == null || packet == null) return;
        AuroraSwingEvents.onBlockEvent(level, packet.getPos(), packet.getBlock(), packet.getB0(), packet.getB1());
    }
}
