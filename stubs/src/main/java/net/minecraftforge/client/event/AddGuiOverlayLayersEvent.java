// Stand-in for the game class net.minecraftforge.client.event.AddGuiOverlayLayersEvent.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class AddGuiOverlayLayersEvent {
    public static final EventBus<AddGuiOverlayLayersEvent> BUS = EventBus.create();
    private final LayeredDraw layeredDraw = new LayeredDraw();

    public LayeredDraw getLayeredDraw() {
        return layeredDraw;
    }

    /** The HUD's layers, drawn in the order they were added. */
    public static final class LayeredDraw {
        private final Map<Identifier, Layer> layers = new LinkedHashMap<>();

        public LayeredDraw add(Identifier id, Layer layer) {
            layers.put(id, layer);
            return this;
        }

        public Map<Identifier, Layer> layers() {
            return layers;
        }
    }

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
    }
}
