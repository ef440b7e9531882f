// Stand-in for the game class net.minecraft.world.entity.projectile.arrow.AbstractArrow.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    protected AbstractArrow(Level level) {
        super(level);
    }

    @Override
    public float getBbWidth() {
        return 0.5F;
    }

    @Override
    public float getBbHeight() {
        return 0.5F;
    }
}
