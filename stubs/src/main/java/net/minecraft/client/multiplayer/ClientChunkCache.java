// Stand-in for the game class net.minecraft.client.multiplayer.ClientChunkCache.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The client's loaded chunks. */
public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /** The chunk when it is loaded; otherwise null, or a new one when {@code load} is set. */
    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        if (!load && !level.hasChunkAt(new BlockPos(chunkX << 4, 0, chunkZ << 4))) return null;
        return level.getChunk(chunkX, chunkZ);
    }
}
