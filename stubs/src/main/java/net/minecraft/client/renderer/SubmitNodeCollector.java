// Stand-in for the game class net.minecraft.client.renderer.SubmitNodeCollector.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** What a renderer hands its draws to during the submit phase of a frame; {@link #order} gives a later or earlier draw order. */
public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    OrderedSubmitNodeCollector order(int order);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    /** A group of particles that draws itself; particles are not rebuilt, so it is only passed on. */
    interface ParticleGroupRenderer {
    }
}
