package dev.ixdevan.swinginglanterns.api;

/**
 * Registration surface for client-side addon content, handed to {@link SwingingLanternsAddon#registerClient}.
 */
public interface ClientRegistrar {

	/**
	 * Registers a swinging type.
	 */
	void swingingType(SwingingType<?> type);

	/**
	 * Marks a registered swinging type as hanging from chains.
	 */
	void hangingChains(SwingingType<?> type);

	/**
	 * Claims the given FancyWorldAnimations block id for this addon.
	 */
	void claimFromFancyWorldAnimations(String blockId);
}
