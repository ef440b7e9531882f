// Stand-in for the game class net.minecraft.client.model.geom.EntityModelSet.
package net.minecraft.client.model.geom;

/** The baked entity and block-entity model layers. */
public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        return new ModelPart(layer);
    }
}
