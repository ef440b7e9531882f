/*
 * After the client finishes handling a block event packet, this hook forwards the current client
 * level to the Aurora swing logic. It also passes the packet's position, block and two event
 * parameter bytes.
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
    @Inject(method = "handleBlockEvent(Lnet/minecraft/network/protocol/game/ClientboundBlockEventPacket;)V",
            at = @At("TAIL"))
    private void swinginglanterns$swingAuroraWallLantern(ClientboundBlockEventPacket packet, CallbackInfo ci) {
        ClientLevel world = Minecraft.getInstance().level;
        // Skips when no level is loaded or the packet is null, since the swing logic needs both.
        if (world == null || packet == null)
            return;
        // Injected at TAIL, so vanilla handling of the block event has already run before the
        // swing logic sees it.
        AuroraSwingEvents.onBlockEvent(world, packet.getPos(), packet.getBlock(), packet.getB0(), packet.getB1());
    }
}
