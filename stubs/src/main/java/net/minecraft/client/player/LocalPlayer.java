// Stand-in for the game class net.minecraft.client.player.LocalPlayer.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public float portalEffectIntensity;
    public float oPortalEffectIntensity;

    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }
}
