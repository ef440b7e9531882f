// Stand-in for the game class net.minecraft.client.model.geom.ModelPart.
package net.minecraft.client.model.geom;

/** A baked piece of an entity model. The stand-in keeps the layer it was baked from; it has no cubes. */
public final class ModelPart {
    private final ModelLayerLocation layer;

    public ModelPart(ModelLayerLocation layer) {
        this.layer = layer;
    }

    public ModelLayerLocation layer() {
        return layer;
    }

    @Override
    public String toString() {
        return layer.toString();
    }
}
