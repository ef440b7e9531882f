// Stand-in for the game class net.minecraft.client.renderer.item.ItemStackRenderState.
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;

/** What an item stack draws, resolved once: a list of layers, each with its quads and tints. */
public class ItemStackRenderState {
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private int activeLayerCount;
    private boolean animated;
    private LayerRenderState[] layers = {new LayerRenderState()};

    public void clear() {
        displayContext = ItemDisplayContext.NONE;
        for (int i = 0; i < activeLayerCount; i++) layers[i].clear();
        activeLayerCount = 0;
        animated = false;
    }

    public boolean isEmpty() {
        return activeLayerCount == 0;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated() {
        animated = true;
    }

    public void setDisplayContext(ItemDisplayContext displayContext) {
        this.displayContext = displayContext;
    }

    public LayerRenderState newLayer() {
        if (activeLayerCount == layers.length) {
            layers = Arrays.copyOf(layers, layers.length * 2);
            for (int i = activeLayerCount; i < layers.length; i++) layers[i] = new LayerRenderState();
        }
        return layers[activeLayerCount++];
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        for (int i = 0; i < activeLayerCount; i++) {
            layers[i].submit(poseStack, collector, light, overlay, outlineColor);
        }
    }

    /** One layer of an item: its quads, tint colours, transforms and an optional special renderer. */
    public class LayerRenderState {
        private final List<BakedQuad> quads = new ArrayList<>();
        private final IntList tintLayers = new IntArrayList();
        private final Matrix4f localTransform = new Matrix4f();
        private ItemTransform itemTransform = ItemTransform.NO_TRANSFORM;
        private SpecialModelRenderer<Object> specialRenderer;
        private Object argumentForSpecialRendering;
        private Material.Baked particleMaterial;

        public void clear() {
            quads.clear();
            tintLayers.clear();
            localTransform.identity();
            itemTransform = ItemTransform.NO_TRANSFORM;
            specialRenderer = null;
            argumentForSpecialRendering = null;
            particleMaterial = null;
        }

        public List<BakedQuad> prepareQuadList() {
            return quads;
        }

        public IntList tintLayers() {
            return tintLayers;
        }

        public void setItemTransform(ItemTransform itemTransform) {
            this.itemTransform = itemTransform;
        }

        public Matrix4f localTransform() {
            return localTransform;
        }

        public void setParticleMaterial(Material.Baked particleMaterial) {
            this.particleMaterial = particleMaterial;
        }

        public Material.Baked particleMaterial() {
            return particleMaterial;
        }

        @SuppressWarnings("unchecked")
        public <T> void setupSpecialModel(SpecialModelRenderer<T> renderer, T argument) {
            this.specialRenderer = (SpecialModelRenderer<Object>) renderer;
            this.argumentForSpecialRendering = argument;
        }

        void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
            poseStack.pushPose();
            // The item transform stored through setItemTransform is never applied in this stub;
            // the game applies it for the display context before multiplying in the local
            // transform.
            poseStack.last().pose().mul(localTransform);
            if (specialRenderer != null) {
                // Foil is always passed as off here, and the quads below always use the
                // translucent block-item sheet, whereas the game passes each layer's foil type and
                // render type.
                specialRenderer.submit(argumentForSpecialRendering, displayContext, poseStack, collector,
                        light, overlay, false, outlineColor);
            } else if (!quads.isEmpty()) {
                collector.submitItem(poseStack, displayContext, light, overlay, outlineColor,
                        tintLayers.toIntArray(), quads, Sheets.translucentBlockItemSheet());
            }
            poseStack.popPose();
        }
    }
}
