// Stand-in for the game class net.minecraft.client.resources.model.ModelBakery.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class ModelBakery {
    /** The ten crack textures of the block breaking overlay, stage 0 to 9. */
    public static final List<Identifier> DESTROY_TYPES = destroyTypes();

    private static List<Identifier> destroyTypes() {
        List<Identifier> types = new ArrayList<>();
        for (int i = 0; i < 10; i++) types.add(Identifier.withDefaultNamespace("block/destroy_stage_" + i));
        return List.copyOf(types);
    }
}
