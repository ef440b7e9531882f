// Stand-in for the game class net.minecraft.client.resources.sounds.SoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** One sound to play: which event, how loud, how high. */
public interface SoundInstance {
    Identifier getIdentifier();

    float getVolume();

    float getPitch();
}
