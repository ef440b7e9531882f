// Stand-in for the game class net.minecraft.client.model.geom.ModelLayers.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** The game's model layers. */
public final class ModelLayers {
    public static final ModelLayerLocation BELL = new ModelLayerLocation(Identifier.withDefaultNamespace("bell"), "main");

    private ModelLayers() {}
}
