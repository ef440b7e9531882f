// Stand-in for the game class net.minecraft.client.multiplayer.ClientPacketListener.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;

import standin.Wire;

/**
 * The client's side of the play connection. The stand-in game calls the handlers as the server's
 * packets arrive; the game's own effects of these packets (animations, particles, sounds) are not
 * rebuilt.
 */
public class ClientPacketListener {
    private final ClientLevel level;

    public ClientPacketListener(ClientLevel level) {
        this.level = level;
    }

    public ClientLevel getLevel() {
        return level;
    }

    /** Sends a packet to the server; a custom payload goes to the handler the server registered for it. */
    public void send(Packet<?> packet) {
        if (packet instanceof ServerboundCustomPayloadPacket custom) {
            Wire.send(Wire.Dir.TO_SERVER, custom.payload(), null);
        }
    }

    public void handleAnimate(ClientboundAnimatePacket packet) {
    }

    public void handleBlockEvent(ClientboundBlockEventPacket packet) {
    }

    public void handleExplosion(ClientboundExplodePacket packet) {
    }
}
