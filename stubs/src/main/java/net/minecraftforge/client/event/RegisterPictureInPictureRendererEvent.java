// Stand-in for the game class net.minecraftforge.client.event.RegisterPictureInPictureRendererEvent.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterPictureInPictureRendererEvent {
    public static final EventBus<RegisterPictureInPictureRendererEvent> BUS = EventBus.create();
    private final List<PictureInPictureRenderer<?>> renderers = new ArrayList<>();

    public void register(PictureInPictureRenderer<?> renderer) {
        renderers.add(renderer);
    }

    public List<PictureInPictureRenderer<?>> renderers() {
        return renderers;
    }
}
