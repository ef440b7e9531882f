package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.util.LanternBlockEntityRefresher;

import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Client side of a chunk load: backfills the lantern block entities as the server does, then lets
 * the free-hanging chains and wall lanterns scan the new chunk.
 */
public final class ClientLanternBlockEntityRefresher {

    private ClientLanternBlockEntityRefresher() {
    }

    public static void backfillLanternBlockEntities(LevelChunk chunk) {
        LanternBlockEntityRefresher.backfillLanternBlockEntities(chunk);
        ClientFreeChains.onChunkLoaded(chunk);
    }
}
