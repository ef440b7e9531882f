// Stand-in for the game class net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class Snowball extends ThrowableItemProjectile {
    public Snowball(Level level) {
        super(level);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // The server discards the snowball where it lands; the client's copy goes with it.
        setRemoved();
    }
}
