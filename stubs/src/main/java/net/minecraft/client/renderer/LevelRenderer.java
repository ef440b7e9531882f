// Stand-in for the game class net.minecraft.client.renderer.LevelRenderer.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The world renderer. The stand-in meshes nothing: it records which sections were marked for a
 * rebuild and how often everything was, and keeps the mining progress shown on blocks.
 */
public class LevelRenderer {
    private Long2ObjectMap<SortedSet<BlockDestructionProgress>> destructionProgress = new Long2ObjectOpenHashMap<>();
    private final Set<Long> dirtySections = new LinkedHashSet<>();
    private int allChangedCount;
    private final List<Particle> particles = new ArrayList<>();

    /** A particle added to the level: what and where. */
    public record Particle(ParticleOptions options, double x, double y, double z) {
    }

    /** Packed light at a position: sky light in bits 20-23, block light in bits 4-7. */
    public static int getLightCoords(Level level, BlockPos pos) {
        return level.getBrightness(LightLayer.SKY, pos) << 20 | level.getBrightness(LightLayer.BLOCK, pos) << 4;
    }

    /** Marks every section for a rebuild (resource reload, option change). */
    public void allChanged() {
        allChangedCount++;
        dirtySections.clear();
    }

    public int allChangedCount() {
        return allChangedCount;
    }

    /** Marks the section and its 26 neighbours for a rebuild. */
    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    dirtySections.add(BlockPos.asLong(sectionX + dx, sectionY + dy, sectionZ + dz));
                }
            }
        }
    }

    /** A block changed: the sections holding it and its neighbouring blocks are marked for a rebuild. */
    public void blockChanged(BlockGetter level, BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        for (int x = (pos.getX() - 1) >> 4; x <= (pos.getX() + 1) >> 4; x++) {
            for (int y = (pos.getY() - 1) >> 4; y <= (pos.getY() + 1) >> 4; y++) {
                for (int z = (pos.getZ() - 1) >> 4; z <= (pos.getZ() + 1) >> 4; z++) {
                    dirtySections.add(BlockPos.asLong(x, y, z));
                }
            }
        }
    }

    /** The sections marked since the last call, as packed section positions; the set is emptied. */
    public Set<Long> takeDirtySections() {
        Set<Long> taken = new LinkedHashSet<>(dirtySections);
        dirtySections.clear();
        return taken;
    }

    /** Adds a particle; the stand-in draws none and keeps it until taken. */
    public void addParticle(ParticleOptions options, boolean force, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        particles.add(new Particle(options, x, y, z));
    }

    /** The particles added since the last call; the list is emptied. */
    public List<Particle> takeParticles() {
        List<Particle> taken = new ArrayList<>(particles);
        particles.clear();
        return taken;
    }

    /** Shows the level: its mining progress becomes this renderer's. */
    public void setLevel(ClientLevel level) {
        destructionProgress = level == null ? new Long2ObjectOpenHashMap<>() : level.destructionProgress();
        particles.clear();
        allChanged();
    }
}
