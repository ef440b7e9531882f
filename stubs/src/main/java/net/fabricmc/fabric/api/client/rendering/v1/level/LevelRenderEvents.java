// Stand-in for the Fabric loader class net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<BeforeGizmos> BEFORE_GIZMOS = Event.create(handlers -> context -> {
        for (BeforeGizmos h : handlers) h.beforeGizmos(context);
    });

    private LevelRenderEvents() {}

    @FunctionalInterface
    public interface BeforeGizmos {
        void beforeGizmos(LevelRenderContext context);
    }

    /** What the level renderer is drawing this frame. */
    public interface LevelRenderContext {
    }
}
