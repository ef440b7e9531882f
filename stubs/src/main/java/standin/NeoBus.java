// The stand-in game's NeoForge event bus: listeners are found by the event type their lambda accepts.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.IEventBus;

/**
 * A listener added as a method reference does not say its event type at run time, so a post
 * offers the event to each listener; the cast at the listener's entry rejects an event of another
 * type, and that listener is skipped.
 */
public final class NeoBus implements IEventBus {
    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> void addListener(Consumer<T> listener) {
        listeners.add((Consumer<Object>) listener);
    }

    @Override
    public <T> T post(T event) {
        for (Consumer<Object> listener : listeners) {
            try {
                listener.accept(event);
            } catch (ClassCastException e) {
                StackTraceElement top = e.getStackTrace().length == 0 ? null : e.getStackTrace()[0];
                // The listener's own entry frame is hidden, so a rejected event shows this method on top.
                if (top == null || !top.getClassName().equals(NeoBus.class.getName())) throw e;
            }
        }
        return event;
    }
}
