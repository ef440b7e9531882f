// Stand-in for the game class com.mojang.blaze3d.vertex.VertexConsumer.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;
import org.joml.Vector3f;

/** Takes vertices one by one: a position, then its attributes. Four vertices make a quad. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    /** A GUI vertex: the 2D point through {@code pose}, at depth 0. */
    default VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        return addVertex(p.x, p.y, 0.0F);
    }

    /** The quad's four corners through {@code pose}, coloured as {@code instance} says. */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        Vector3f p = new Vector3f();
        for (int i = 0; i < 4; i++) {
            pose.pose().transformPosition(p.set(quad.position(i)));
            addVertex(p.x, p.y, p.z).setColor(instance.color());
        }
    }
}
