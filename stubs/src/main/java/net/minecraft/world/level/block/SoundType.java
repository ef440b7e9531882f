// Stand-in for the game class net.minecraft.world.level.block.SoundType.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** The sounds a block makes; only the hit sound is kept. */
public record SoundType(float volume, float pitch, SoundEvent hitSound) {
    public static final SoundType STONE = of("stone");
    public static final SoundType LANTERN = of("lantern");
    public static final SoundType CHAIN = of("chain");

    private static SoundType of(String name) {
        return new SoundType(1.0F, 1.0F, new SoundEvent(Identifier.withDefaultNamespace("block." + name + ".hit")));
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }
}
