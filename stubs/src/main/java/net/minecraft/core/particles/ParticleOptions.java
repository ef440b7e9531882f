// Stand-in for the game class net.minecraft.core.particles.ParticleOptions.
package net.minecraft.core.particles;

/** What a particle is: its type and any options of it. */
public interface ParticleOptions {
}
