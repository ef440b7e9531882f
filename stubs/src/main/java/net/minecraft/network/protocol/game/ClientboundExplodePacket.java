// Stand-in for the game class net.minecraft.network.protocol.game.ClientboundExplodePacket.
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3;

public record ClientboundExplodePacket(Vec3 center, float radius) {
}
