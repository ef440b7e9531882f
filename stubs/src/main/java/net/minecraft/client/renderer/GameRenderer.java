// Stand-in for the game class net.minecraft.client.renderer.GameRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * Draws the frame: holds the model lighting, the feature dispatcher and the picture-in-picture
 * renderers the loaders registered (by the state class each one draws).
 */
public class GameRenderer {
    private final Lighting lighting = new Lighting();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final Map<Class<?>, PictureInPictureRenderer<?>> pictureInPictureRenderers = new HashMap<>();

    public Lighting lighting() {
        return lighting;
    }

    public FeatureRenderDispatcher getFeatureRenderDispatcher() {
        return featureRenderDispatcher;
    }

    /** Adds a picture-in-picture renderer, as the loader's registration event does. */
    public void registerPictureInPictureRenderer(PictureInPictureRenderer<?> renderer) {
        pictureInPictureRenderers.put(renderer.getRenderStateClass(), renderer);
    }

    /** The renderer registered for the state's class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends PictureInPictureRenderState> PictureInPictureRenderer<T> pictureInPictureRenderer(Class<T> stateClass) {
        return (PictureInPictureRenderer<T>) pictureInPictureRenderers.get(stateClass);
    }
}
