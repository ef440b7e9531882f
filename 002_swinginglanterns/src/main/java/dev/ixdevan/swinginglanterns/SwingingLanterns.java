/*
 * Holds the mod's shared configuration in static fields that init fills, so init must run before
 * any code reads them. On a client, the raycast ignore config is loaded and the readme is ensured.
 * Otherwise that config stays null and both files are removed.
 */
package dev.ixdevan.swinginglanterns;

import com.mojang.logging.LogUtils;

import dev.ixdevan.swinginglanterns.config.ConfigReadme;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.LanternOverrideConfig;
import dev.ixdevan.swinginglanterns.config.RaycastIgnoreConfig;

import org.slf4j.Logger;

public final class SwingingLanterns {
	public static final String MOD_ID = "swinginglanterns";
	public static final Logger LOGGER = LogUtils.getLogger();

	public static LanternConfig CONFIG;
	public static LanternOverrideConfig LANTERN_OVERRIDE_CONFIG;
	public static RaycastIgnoreConfig RAYCAST_IGNORE_CONFIG;
	public static boolean DEDICATED_SERVER;

	private SwingingLanterns() {
	}

	/**
	 * The client flag decides which extra files are kept; the dedicated flag is only stored.
	 */
	public static void init(boolean client, boolean dedicated) {
		DEDICATED_SERVER = dedicated;
		CONFIG = LanternConfig.load();
		LANTERN_OVERRIDE_CONFIG = LanternOverrideConfig.load();

		if (client) {
			RAYCAST_IGNORE_CONFIG = RaycastIgnoreConfig.load();
			ConfigReadme.ensurePresent();
		} else {
			RAYCAST_IGNORE_CONFIG = null;
			RaycastIgnoreConfig.removeIfPresent();
			ConfigReadme.removeIfPresent();
		}
	}
}
