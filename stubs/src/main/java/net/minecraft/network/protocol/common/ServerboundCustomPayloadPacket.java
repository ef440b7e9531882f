// Stand-in for the game class net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Game uses ServerCommonPacketListener, not Object.
 */
public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
}
