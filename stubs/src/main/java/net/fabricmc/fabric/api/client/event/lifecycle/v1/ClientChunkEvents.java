// Stand-in for the Fabric loader class net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class ClientChunkEvents {
    public static final Event<Load> CHUNK_LOAD = Event.create(handlers -> (level, chunk) -> {
        for (Load h : handlers) h.onChunkLoad(level, chunk);
    });

    private ClientChunkEvents() {}

    @FunctionalInterface
    public interface Load {
        /**
         * Takes any ChunkAccess here, where Fabric's listener receives a LevelChunk.
         */
        void onChunkLoad(ClientLevel level, ChunkAccess chunk);
    }
}
