package dev.ixdevan.swinginglanterns;

import com.mojang.logging.LogUtils;

import dev.ixdevan.swinginglanterns.client.util.LanternDrawCull;
import dev.ixdevan.swinginglanterns.config.ConfigReadme;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.LanternOverrideConfig;
import dev.ixdevan.swinginglanterns.config.RaycastIgnoreConfig;
import dev.ixdevan.swinginglanterns.util.StateFacts;

import org.slf4j.Logger;

/**
 * Shared, loader-agnostic entrypoint. Each loader calls {@link #init} once during mod construction.
 */
public final class SwingingLanterns {

	public static final String MOD_ID = "swinginglanterns";
	public static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Null until init runs; each init call replaces it with a freshly loaded config.
	 */
	public static LanternConfig CONFIG;
	public static LanternOverrideConfig LANTERN_OVERRIDE_CONFIG;

	/**
	 * The raycast-ignore config. Loaded only on the client; null otherwise.
	 */
	public static RaycastIgnoreConfig RAYCAST_IGNORE_CONFIG;

	/**
	 * Whether this is a dedicated server.
	 */
	public static boolean DEDICATED_SERVER;

	private SwingingLanterns() {}

	/**
	 * @param isClient        whether this is the client side
	 * @param dedicatedServer whether this is a dedicated server
	 */
	public static void init(boolean isClient, boolean dedicatedServer) {
		// Assigned first, before any config is loaded.
		DEDICATED_SERVER = dedicatedServer;
		CONFIG = LanternConfig.load();
		LANTERN_OVERRIDE_CONFIG = LanternOverrideConfig.load();
		// Runs after both configs have been replaced, so state facts cached under the old configs
		// are dropped.
		StateFacts.invalidate();
		if (isClient) {
			RAYCAST_IGNORE_CONFIG = RaycastIgnoreConfig.load();
			// Writes the config readme if it is missing.
			ConfigReadme.ensurePresent();
			LanternDrawCull.enable();
		} else {
			// Set to null explicitly so a later init on a non-client side leaves no config from an
			// earlier client-side call.
			RAYCAST_IGNORE_CONFIG = null;
			// Client-only config files are removed when not running as a client.
			RaycastIgnoreConfig.removeIfPresent();
			ConfigReadme.removeIfPresent();
		}
	}
}
