// Stand-in for the game class net.minecraft.world.entity.projectile.Projectile.
package net.minecraft.world.entity.projectile;

import com.mojang.logging.LogUtils;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A thrown or shot entity; {@link #onHit} runs where it lands. */
public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(Level level) {
        super(level);
    }

    @Override
    public float getBbWidth() {
        return 0.25F;
    }

    @Override
    public float getBbHeight() {
        return 0.25F;
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    /** Sets the velocity along (x, y, z) at the given speed in blocks per tick, and faces that way. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 motion = new Vec3(x, y, z).normalize().scale(velocity);
        setDeltaMovement(motion);
        double horizontal = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, horizontal)));
    }

    /** Called where the projectile lands: a block hit is passed on to the block's state. */
    protected void onHit(HitResult result) {
        if (result.getType() == HitResult.Type.BLOCK) onHitBlock((BlockHitResult) result);
    }

    protected void onHitBlock(BlockHitResult result) {
        BlockState state = level.getBlockState(result.getBlockPos());
        LogUtils.getLogger().info("[projectile] {} {} hit {} at {} ({})", getType(), getId(), state,
                result.getBlockPos().getX() + " " + result.getBlockPos().getY() + " " + result.getBlockPos().getZ(), level.isClientSide() ? "client" : "server");
        state.onProjectileHit(level, state, result, this);
    }
}
