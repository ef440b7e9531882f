// Stand-in for the game class net.minecraft.world.entity.projectile.Projectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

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

    /** Called when the projectile hits a block or an entity; it is then removed. */
    protected void onHit(HitResult result) {
        setRemoved();
    }
}
