// Stand-in for the game class net.minecraft.core.particles.SimpleParticleType.
package net.minecraft.core.particles;

/** A particle type with no options of its own; the stand-in keeps its id for printing. */
public class SimpleParticleType implements ParticleOptions {
    private final String id;

    public SimpleParticleType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
