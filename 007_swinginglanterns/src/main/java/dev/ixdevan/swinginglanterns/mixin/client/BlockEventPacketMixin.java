/*
 * After the client handles a block event packet, forwards the packet's position, block and two
 * event bytes to the Aurora and addon swing handlers. The hook runs at TAIL, so vanilla has
 * already processed the event. Aurora is notified before the addon handler.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.addon.AddonServerSwings;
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

    @Inject(method = "handleBlockEvent(Lnet/minecraft/network/protocol/game/ClientboundBlockEventPacket;)V",
            at = @At("TAIL"))
    private void swinginglanterns$swingAuroraWallLantern(ClientboundBlockEventPacket packet, CallbackInfo ci) {
        ClientLevel world = Minecraft.getInstance().level;
        // The client level is null when no world is loaded, and the event is then dropped without
        // reaching either handler.
        if (world == null || packet == null) return;

        AuroraSwingEvents.onBlockEvent(world, packet.getPos(), packet.getBlock(), packet.getB0(), packet.getB1());
        AddonServerSwings.onBlockEvent(world, packet.getPos(), packet.getBlock(), packet.getB0(), packet.getB1());
    }
}
