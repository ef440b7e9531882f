// Stand-in for the game class net.minecraft.client.player.LocalPlayer.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.MoverType;

public class LocalPlayer extends AbstractClientPlayer {
    public float portalEffectIntensity;
    public float oPortalEffectIntensity;

    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    /** The player's own movement each tick: by its delta movement, stopped by what it collides with. */
    @Override
    public void tick() {
        move(MoverType.SELF, getDeltaMovement());
    }
}
