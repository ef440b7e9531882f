// Stand-in for the game class net.minecraft.world.level.Level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.ChunkPos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import com.mojang.logging.LogUtils;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A world: loaded chunks of blocks and block entities, a clock and the weather. */
public abstract class Level implements LevelAccessor {
    private final boolean clientSide;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    protected long gameTime;
    protected long dayTime;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** The overworld's sea level. */
    public int getSeaLevel() {
        // Fixed at 63 in this stub for every level, while the game's value depends on the level;
        // its nether, for example, uses 32.
        return 63;
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // Asking for any chunk makes an empty one and keeps it, so hasChunkAt turns true after a
        // first getChunk or setBlock there; the game instead loads or generates chunks through its
        // chunk source.
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return chunks.containsKey(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
    }

    public Iterable<LevelChunk> loadedChunks() {
        return chunks.values();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // No build-height check: the game answers void air outside the height range, while this
        // stub reads the chunk, or gives plain air where no chunk was made.
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? null : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
    }

    /** Sets the block; with flag 2 its watchers are told of the change, old and new state. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Only flag 2 does anything here; the game's setBlock also updates lighting, and
        // neighbours and shapes as its other flags ask.
        BlockState old = getChunkAt(pos).setBlockState(pos, state);
        if (old == null) return false;
        if ((flags & 2) != 0) sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    /** Tells the block's watchers of its change; a client level tells its level renderer (the stand-in game sends the server's). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private Holder<Biome> biome = Holder.direct(new Biome(true, 0.8F));
    private float rainLevel;
    private float thunderLevel;

    public ResourceKey<Level> dimension() {
        // Always the overworld in this stub, whichever level this is; the game keeps a dimension
        // key per level.
        return OVERWORLD;
    }

    public DimensionType dimensionType() {
        return DimensionType.OVERWORLD;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    // Weather: 0 = clear, 1 = full rain / thunder.

    public float getRainLevel(float partialTick) {
        // partialTick is ignored here; the game blends the previous and current tick's level by
        // it.
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * rainLevel;
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = Math.max(0.0F, Math.min(1.0F, rainLevel));
    }

    public void setThunderLevel(float thunderLevel) {
        this.thunderLevel = Math.max(0.0F, Math.min(1.0F, thunderLevel));
    }

    public boolean isRaining() {
        return rainLevel > 0.2F;
    }

    public boolean isThundering() {
        return getThunderLevel(1.0F) > 0.9F;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // pos is ignored: the stub has one biome for the whole level, where the game looks it up
        // by position.
        return biome;
    }

    public void setBiome(Biome biome) {
        this.biome = Holder.direct(biome);
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        return lightEngine.getLayerLight(layer, pos);
    }

    // Entities.

    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
        entity.setRemoved();
    }

    /** Ticks every entity, as a level tick does, and drops the ones that were removed. */
    protected void tickEntities() {
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.isRemoved()) {
                entity.setOldPos();
                entity.tick();
            }
            if (entity.isRemoved()) entities.remove(entity.getId());
        }
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities.values();
    }

    /** The entities whose bounding box meets the box, other than {@code except}, that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    /** Adds a particle; a server level shows none. */
    public void addParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    /** Plays nothing: the stand-in logs the sound. */
    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
            float volume, float pitch) {
        LogUtils.getLogger().info("[sound] {} ({}) at {} {} {} volume {} pitch {}", sound.location(), category,
                String.format(java.util.Locale.ROOT, "%.2f", x), String.format(java.util.Locale.ROOT, "%.2f", y),
                String.format(java.util.Locale.ROOT, "%.2f", z), volume, pitch);
    }

    /**
     * Walks the blocks the ray passes through, in order, and returns the first hit on the shape the
     * context asks for (collision or outline), or a miss at the ray's end.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int stepX = Double.compare(dx, 0), stepY = Double.compare(dy, 0), stepZ = Double.compare(dz, 0);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // A ray whose ends are equal still tests its one block here and can hit; the game returns
        // a miss for it without testing any block.
        int steps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z);
        for (int i = 0; i <= steps; i++) {
            cursor.set(x, y, z);
            BlockHitResult hit = clipBlock(context, cursor.immutable(), from, to);
            if (hit != null) return hit;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Direction face = Direction.getApproximateNearest(-dx, -dy, -dz);
        return BlockHitResult.miss(to, face, BlockPos.containing(to.x, to.y, to.z));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return null;
        VoxelShape shape = context.getBlockShape(state, this, pos);
        double best = Double.MAX_VALUE;
        Direction bestFace = null;
        for (AABB local : shape.toAabbs()) {
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            double[] t = {best};
            Direction face = clipBox(box, from, to, t);
            if (face != null && t[0] < best) {
                best = t[0];
                bestFace = face;
            }
        }
        if (bestFace == null) return null;
        Vec3 at = from.lerp(to, best);
        boolean inside = best == 0.0;
        return new BlockHitResult(at, bestFace, pos, inside);
    }

    /** Slab test of the segment against a box: the entry face, with the entry fraction in t[0]. */
    private static Direction clipBox(AABB box, Vec3 from, Vec3 to, double[] t) {
        double tMin = 0.0, tMax = 1.0;
        Direction face = null;
        double[] o = {from.x, from.y, from.z};
        double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] lo = {box.minX, box.minY, box.minZ};
        double[] hi = {box.maxX, box.maxY, box.maxZ};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (o[i] < lo[i] || o[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
            Direction enter = d[i] > 0 ? faces[i][0] : faces[i][1];
            if (t1 > t2) {
                double tmp = t1;
                t1 = t2;
                t2 = tmp;
            }
            if (t1 > tMin) {
                tMin = t1;
                face = enter;
            }
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return null;
        }
        if (face == null) face = Direction.getApproximateNearest(-d[0], -d[1], -d[2]);
        t[0] = tMin;
        return face;
    }
}
