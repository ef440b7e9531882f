// Stand-in for the game class net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public abstract class Entity {
    private static int nextId = 1;
    private int id = nextId++;
    protected Level level;
    protected double x;
    protected double y;
    protected double z;
    /** Position at the start of the current tick (xo) and of the last tick's movement (xOld). */
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    /** Whether the last move was stopped by a wall. */
    public boolean horizontalCollision;
    /** How far a box may sink into a collider before the collider stops it. */
    private static final double COLLISION_EPSILON = 1.0E-7;

    protected Entity(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    /** Takes the id the server gave the entity, as a client copy does from the spawn packet. */
    public void setId(int id) {
        this.id = id;
    }

    /** One game tick of the entity; the level calls it after {@link #setOldPos}. */
    public void tick() {
    }

    public Level level() {
        return level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getEyeHeight() {
        return 0.0F;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public boolean isSpectator() {
        return false;
    }

    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean removed;

    /** Width and height of the entity's box, feet-centred; 0.6 x 1.8 unless a subclass says otherwise. */
    public float getBbWidth() {
        return 0.6F;
    }

    public float getBbHeight() {
        return 1.8F;
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** The unit look vector for the entity's pitch and yaw (degrees), as the game computes it. */
    public Vec3 getViewVector(float partialTick) {
        float pitch = xRot * Mth.DEG_TO_RAD;
        float yaw = -yRot * Mth.DEG_TO_RAD;
        double cosYaw = Math.cos(yaw), sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch), sinPitch = Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved() {
        removed = true;
    }

    public EntityType<?> getType() {
        return EntityType.forClass(getClass());
    }

    /** Remembers the current position as the previous one, as each tick starts. */
    public void setOldPos() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
    }

    /**
     * Moves the entity by the vector, as its own movement does: along y, then x, then z, each axis
     * stopped by the collision shapes (for this entity) of the blocks in the way.
     */
    public void move(MoverType type, Vec3 movement) {
        AABB box = getBoundingBox();
        AABB swept = box.expandTowards(movement.x, movement.y, movement.z);
        CollisionContext context = CollisionContext.of(this);
        List<AABB> colliders = new ArrayList<>();
        for (int bx = Mth.floor(swept.minX); bx <= Mth.floor(swept.maxX); bx++) {
            for (int by = Mth.floor(swept.minY); by <= Mth.floor(swept.maxY); by++) {
                for (int bz = Mth.floor(swept.minZ); bz <= Mth.floor(swept.maxZ); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    for (AABB part : level.getBlockState(pos).getCollisionShape(level, pos, context).toAabbs()) {
                        colliders.add(part.move(bx, by, bz));
                    }
                }
            }
        }
        double dy = collide(colliders, box, Direction.Axis.Y, movement.y);
        box = box.move(0, dy, 0);
        double dx = collide(colliders, box, Direction.Axis.X, movement.x);
        box = box.move(dx, 0, 0);
        double dz = collide(colliders, box, Direction.Axis.Z, movement.z);
        horizontalCollision = dx != movement.x || dz != movement.z;
        setPos(x + dx, y + dy, z + dz);
    }

    /** How far the box gets along the axis toward {@code wanted} before a collider beside its path stops it. */
    private static double collide(List<AABB> colliders, AABB box, Direction.Axis axis, double wanted) {
        for (AABB collider : colliders) {
            boolean inPath = true;
            for (Direction.Axis other : Direction.Axis.values()) {
                if (other != axis && (collider.max(other) <= box.min(other) || collider.min(other) >= box.max(other))) inPath = false;
            }
            if (!inPath) continue;
            if (wanted > 0 && collider.min(axis) >= box.max(axis) - COLLISION_EPSILON) {
                wanted = Math.min(wanted, collider.min(axis) - box.max(axis));
            } else if (wanted < 0 && collider.max(axis) <= box.min(axis) + COLLISION_EPSILON) {
                wanted = Math.max(wanted, collider.max(axis) - box.min(axis));
            }
        }
        return wanted;
    }
}
