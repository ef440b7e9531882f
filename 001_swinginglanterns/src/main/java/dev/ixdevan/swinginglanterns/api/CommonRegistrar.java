package dev.ixdevan.swinginglanterns.api;

import java.util.function.Predicate;

/**
 * Registration surface for addon content on the common side — server actions and player pass-through. Handed to
 * {@link SwingingLanternsAddon#registerCommon}.
 */
public interface CommonRegistrar {

	/** The modid of the addon this registrar serves. */
	String modId();

	/**
	 * Registers the handler for a server action.
	 *
	 * <p>The object parameters of the handler are typed {@link Object} so these signatures carry no loader classes.
	 */
	void serverAction(String actionId, ServerActionHandler handler);

	/**
	 * Short form of {@link #playerPassThrough} for hanging chains.
	 */
	void playerPassThroughHangingChains(String typeId);

	/**
	 * Lets players pass through the block states {@code blockTest} accepts, registered as the type {@code typeId}.
	 */
	void playerPassThrough(String typeId, Predicate<Object> blockTest);
}
