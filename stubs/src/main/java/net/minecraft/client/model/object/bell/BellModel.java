// Stand-in for the game class net.minecraft.client.model.object.bell.BellModel.
package net.minecraft.client.model.object.bell;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

/** The bell body, swung by how long ago it was rung and from which side. */
public class BellModel extends Model<BellModel.State> {
    public BellModel(ModelPart root) {
        super(root);
    }

    /**
     * @param ticks          ticks since the bell was rung
     * @param shakeDirection the side it was rung from, or null when it hangs still
     */
    public record State(float ticks, Direction shakeDirection) {
    }
}
