// Stand-in for the game class net.minecraft.client.gui.screens.ConfirmLinkScreen.
package net.minecraft.client.gui.screens;

import com.mojang.logging.LogUtils;

import java.net.URI;

import org.slf4j.Logger;

/** Asks the player before a link opens in the browser; the stand-in logs the link instead. */
public class ConfirmLinkScreen {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ConfirmLinkScreen() {}

    public static void confirmLinkNow(Screen lastScreen, URI uri) {
        LOGGER.info("Open link? {}", uri);
    }
}
