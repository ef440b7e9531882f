// Stand-in for the game class net.minecraft.client.sounds.SoundManager.
package net.minecraft.client.sounds;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

import org.slf4j.Logger;

/** Plays sounds: the stand-in logs each one and keeps the list of what was played. */
public class SoundManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        LOGGER.info("Sound {} (volume {}, pitch {})", sound.getIdentifier(), sound.getVolume(), sound.getPitch());
    }

    /** Every sound played so far, oldest first. */
    public List<SoundInstance> played() {
        return played;
    }
}
