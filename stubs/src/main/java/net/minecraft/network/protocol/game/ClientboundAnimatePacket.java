// Stand-in for the game class net.minecraft.network.protocol.game.ClientboundAnimatePacket.
package net.minecraft.network.protocol.game;

/** Another entity's animation: 0 is a main-hand swing. */
public class ClientboundAnimatePacket {
    public static final int SWING_MAIN_HAND = 0;
    public static final int SWING_OFF_HAND = 3;
    private final int id;
    private final int action;

    public ClientboundAnimatePacket(int id, int action) {
        this.id = id;
        this.action = action;
    }

    public int getId() {
        return id;
    }

    public int getAction() {
        return action;
    }
}
