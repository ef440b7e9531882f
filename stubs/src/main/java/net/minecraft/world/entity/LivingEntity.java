// Stand-in for the game class net.minecraft.world.entity.LivingEntity.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with health, effects and a main hand. */
public abstract class LivingEntity extends Entity {
    public int hurtTime;
    private float health = 20.0F;
    private ItemStack mainHand = ItemStack.EMPTY;
    private final Map<Holder<MobEffect>, Integer> effects = new HashMap<>();

    protected LivingEntity(Level level) {
        super(level);
    }

    public float getHealth() {
        return health;
    }

    /**
     * The game clamps health to between zero and the maximum; this stub stores any value, even
     * negative or above 20.
     */
    public void setHealth(float health) {
        this.health = health;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public void setMainHandItem(ItemStack stack) {
        this.mainHand = stack == null ? ItemStack.EMPTY : stack;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public void addEffect(Holder<MobEffect> effect, int duration) {
        effects.put(effect, duration);
    }

    public void removeEffect(Holder<MobEffect> effect) {
        effects.remove(effect);
    }
}
