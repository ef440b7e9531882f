// Stand-in for the game class net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableItemProjectile extends Projectile {
    /** Speed lost to gravity per tick, and the air drag kept per tick, as thrown items fly. */
    private static final double GRAVITY = 0.03;
    private static final double DRAG = 0.99;
    /** Entities this far below the world's floor are dropped. */
    private static final double BELOW_WORLD_Y = -128.0;

    protected ThrowableItemProjectile(Level level) {
        super(level);
    }

    /** Falls and slows, then moves along its velocity up to the first block in the way, and hits it. */
    @Override
    public void tick() {
        Vec3 motion = getDeltaMovement().add(0.0, -GRAVITY, 0.0).scale(DRAG);
        setDeltaMovement(motion);
        Vec3 from = position();
        HitResult hit = level.clip(new ClipContext(from, from.add(motion), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 to = hit.getType() != HitResult.Type.MISS ? hit.getLocation() : from.add(motion);
        setPos(to.x, to.y, to.z);
        if (hit.getType() != HitResult.Type.MISS && isAlive()) {
            onHit(hit);
        } else if (getY() < BELOW_WORLD_Y) {
            setRemoved();
        }
    }
}
