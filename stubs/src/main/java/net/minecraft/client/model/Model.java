// Stand-in for the game class net.minecraft.client.model.Model.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/** An entity-style model: a tree of parts posed from a render state of type {@code S}. */
public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) {
        this.root = root;
    }

    public ModelPart root() {
        return root;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + root + "]";
    }
}
