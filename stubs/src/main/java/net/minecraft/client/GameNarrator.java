// Stand-in for the game class net.minecraft.client.GameNarrator.
package net.minecraft.client;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/** The screen reader: the stand-in logs what it would say. */
public class GameNarrator {
    private static final Logger LOGGER = LogUtils.getLogger();
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void saySystemNow(String text) {
        LOGGER.info("Narrator: {}", text);
    }
}
