package dev.ixdevan.swinginglanterns.api;

/**
 * A registered {@linkplain SwingingLanternsApi#requestServerAction server action}.
 *
 * <p>Parameters mirror the request: the initiating player, the level, the targeted block, and a small data value.
 */
@FunctionalInterface
public interface ServerActionHandler {

	/**
	 * blockPos is a packed position, and data is the single int given to requestServerAction.
	 */
	void handle(Object serverPlayer, Object serverLevel, long blockPos, int data);
}
