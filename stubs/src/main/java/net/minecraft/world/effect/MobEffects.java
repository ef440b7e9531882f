// Stand-in for the game class net.minecraft.world.effect.MobEffects.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    /**
     * Direct holders here, not registry references.
     */
    public static final Holder<MobEffect> NAUSEA = Holder.direct(new MobEffect("nausea"));
    public static final Holder<MobEffect> BLINDNESS = Holder.direct(new MobEffect("blindness"));

    private MobEffects() {}
}
