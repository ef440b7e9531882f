// Stand-in for the game class net.minecraft.sounds.SoundEvents.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * The game's sound events, registered in {@link BuiltInRegistries#SOUND_EVENT} when this class
 * loads: the ones the mod plays by id.
 */
public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = register("ui.button.click");

    static {
        // The other sounds the mod plays by id (the settings screen's feedback sounds).
        register("block.lantern.hit");
        register("block.lantern.place");
        register("block.chain.hit");
        register("block.bell.use");
        register("block.hanging_sign.hit");
        register("entity.generic.explode");
    }

    private SoundEvents() {}

    private static Holder.Reference<SoundEvent> register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return BuiltInRegistries.SOUND_EVENT.register(id, SoundEvent.createVariableRangeEvent(id));
    }
}
