// Stand-in for the game class net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownEgg extends ThrowableItemProjectile {
    public ThrownEgg(Level level) {
        super(level);
    }

    @Override
    protected void onHit(HitResult result) {
        // Only calls super here; the game's egg also may hatch chickens and then discards itself.
        super.onHit(result);
    }
}
