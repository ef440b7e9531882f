/*
 * Hooks the end of the client packet listener's block-event handling. It passes each event's
 * position, block and two data bytes first to the Aurora swing handler and then to the addon swing
 * handler.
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

/**
 * Forwards block events to the Aurora wall lantern and addon swing handlers.
 */
@Mixin(ClientPacketListener.class)
public abstract class BlockEventPacketMixin {

    /**
     * The TAIL injection means both handlers run after vanilla's own handling of the event.
     */
    @Inject(method = "handleBlockEvent(Lnet/minecraft/network/protocol/game/ClientboundBlockEventPacket;)V",
            at = @At("TAIL"))
    private void swinginglanterns$swingAuroraWallLantern(ClientboundBlockEventPacket packet, CallbackInfo ci) {
        ClientLevel level =
                Minecraft.getInstance().level;
        // Without a loaded client level there is nothing to swing, so the event is dropped before
        // either handler sees it.
        if (level == null || packet == null) return;
        AuroraSwingEvents.onBlockEvent(level, packet.getPos(), packet.getBlock(),
                packet.getB0(), packet.getB1());
        AddonServerSwings.onBlockEvent(level, packet.getPos(), packet.getBlock(),
                packet.getB0(), packet.getB1());
    }
}
