package dev.ixdevan.swinginglanterns.client.util;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Announces a block entity that was put into a chunk directly to the client level.
 */
final class FreeChainBlockEntityAnnouncer {
	private FreeChainBlockEntityAnnouncer() {
	}

	/**
	 * The entity was put straight into the chunk's map, so the level is told separately.
	 */
	static void announce(ClientLevel world, BlockEntity entity) {
		world.onBlockEntityAdded(entity);
	}
}
