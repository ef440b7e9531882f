// Stand-in for the game class net.minecraft.client.multiplayer.ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.SortedSet;
import java.util.TreeSet;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.CardinalLighting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final Long2ObjectMap<SortedSet<BlockDestructionProgress>> destructionProgress = new Long2ObjectOpenHashMap<>();
    /**
     * Seeded with 0, so doAnimateTick picks the same sequence of spots on each run, unlike the
     * game's level random, which has no fixed seed.
     */
    private final RandomSource random = RandomSource.create(0L);

    public ClientLevel() {
        super(true);
    }

    /** Advances the client's copy of the world clock by one tick. */
    public void tick() {
        gameTime++;
        dayTime++;
        tickEntities();
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public CardinalLighting cardinalLighting() {
        return CardinalLighting.DEFAULT;
    }

    /** The animate pass of a client tick: blocks at random spots around (x, y, z) show their effects. */
    public void animateTick(int x, int y, int z) {
        RandomSource blockRandom = RandomSource.create();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 667; i++) {
            doAnimateTick(x, y, z, 16, blockRandom, pos);
            doAnimateTick(x, y, z, 32, blockRandom, pos);
        }
    }

    public void doAnimateTick(int x, int y, int z, int range, RandomSource random, BlockPos.MutableBlockPos pos) {
        pos.set(x + this.random.nextInt(range) - this.random.nextInt(range),
                y + this.random.nextInt(range) - this.random.nextInt(range),
                z + this.random.nextInt(range) - this.random.nextInt(range));
        // Only the block's animateTick runs here, while the game also runs the fluid state's
        // animateTick at the chosen spot.
        BlockState state = getBlockState(pos);
        state.getBlock().animateTick(state, this, pos, random);
    }

    @Override
    public void addParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        Minecraft.getInstance().levelRenderer.addParticle(options, false, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    /** A block entity the client made itself joins the level's render list. */
    public void onBlockEntityAdded(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        Minecraft.getInstance().levelRenderer.blockChanged(this, pos, oldState, newState, flags);
    }

    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
        Minecraft.getInstance().levelRenderer.setSectionDirtyWithNeighbors(sectionX, sectionY, sectionZ);
    }

    /** Mining progress per packed block position, each set ordered by progress. */
    public Long2ObjectMap<SortedSet<BlockDestructionProgress>> destructionProgress() {
        return destructionProgress;
    }

    /** Sets a breaker's progress (0..9) on a block; a value outside that range removes it. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        long key = pos.asLong();
        SortedSet<BlockDestructionProgress> set = destructionProgress.get(key);
        if (set != null) set.removeIf(p -> p.getId() == breakerId);
        if (progress >= 0 && progress < 10) {
            BlockDestructionProgress entry = new BlockDestructionProgress(breakerId, pos.immutable());
            entry.setProgress(progress);
            destructionProgress.computeIfAbsent(key, k -> new TreeSet<>()).add(entry);
        } else if (set != null && set.isEmpty()) {
            destructionProgress.remove(key);
        }
    }
}
