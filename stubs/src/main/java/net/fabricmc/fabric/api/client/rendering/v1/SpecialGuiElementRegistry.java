// Stand-in for the Fabric loader class net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

/** Picture-in-picture renderers that mods add to the GUI. */
public final class SpecialGuiElementRegistry {
    private static final List<Factory> FACTORIES = new ArrayList<>();

    private SpecialGuiElementRegistry() {}

    public static void register(Factory factory) {
        FACTORIES.add(factory);
    }

    /**
     * Not in Fabric API; exposes the live list, duplicates included.
     */
    public static List<Factory> factories() {
        return FACTORIES;
    }

    @FunctionalInterface
    public interface Factory {
        PictureInPictureRenderer<?> createSpecialRenderer(Context context);
    }

    public interface Context {
        Minecraft client();
    }
}
