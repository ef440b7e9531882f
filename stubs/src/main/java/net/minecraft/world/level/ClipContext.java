// Stand-in for the game class net.minecraft.world.level.ClipContext.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A ray from one point to another, and which block shapes stop it. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block.get(state, level, pos, collisionContext);
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL;

        VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // VISUAL falls back to the outline shape in this stub, while the game uses the state's
            // visual shape.
            return this == COLLIDER ? state.getCollisionShape(level, pos, context) : state.getShape(level, pos);
        }
    }

    /** The stand-in has no fluids, so every mode lets the ray through water. */
    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER
    }
}
