// Stand-in for the NeoForge loader class net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public final class RegisterPictureInPictureRenderersEvent {
    private final Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> factories = new LinkedHashMap<>();

    public <T extends PictureInPictureRenderState> void register(Class<T> stateClass,
            Supplier<? extends PictureInPictureRenderer<T>> factory) {
        factories.put(stateClass, factory);
    }

    public Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> factories() {
        return factories;
    }
}
