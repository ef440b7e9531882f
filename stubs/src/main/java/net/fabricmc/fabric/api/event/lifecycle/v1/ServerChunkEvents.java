// Stand-in for the Fabric loader class net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Chunk-load callbacks; the invoker calls each registered handler in turn.
 */
public final class ServerChunkEvents {
    public static final Event<Load> CHUNK_LOAD = Event.create(handlers -> (level, chunk, generated) -> {
        for (Load h : handlers) h.onChunkLoad(level, chunk, generated);
    });

    private ServerChunkEvents() {}

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ServerLevel level, ChunkAccess chunk, boolean generated);
    }
}
