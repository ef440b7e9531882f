// Stand-in for the game class net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends Projectile {
    protected ThrowableItemProjectile(Level level) {
        super(level);
    }
}
