// Stand-in for the game class net.minecraft.core.particles.ParticleTypes.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * Not registered here, unlike the game.
     */
    public static final SimpleParticleType SMOKE = new SimpleParticleType("minecraft:smoke");
    public static final SimpleParticleType FLAME = new SimpleParticleType("minecraft:flame");

    private ParticleTypes() {}
}
