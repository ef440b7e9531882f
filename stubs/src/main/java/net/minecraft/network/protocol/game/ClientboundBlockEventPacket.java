// Stand-in for the game class net.minecraft.network.protocol.game.ClientboundBlockEventPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

/** A block event (bell ring, piston move...) with its two parameter bytes. */
public class ClientboundBlockEventPacket {
    private final BlockPos pos;
    private final Block block;
    private final int b0;
    private final int b1;

    public ClientboundBlockEventPacket(BlockPos pos, Block block, int b0, int b1) {
        this.pos = pos;
        this.block = block;
        this.b0 = b0;
        this.b1 = b1;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Block getBlock() {
        return block;
    }

    public int getB0() {
        return b0;
    }

    public int getB1() {
        return b1;
    }
}
