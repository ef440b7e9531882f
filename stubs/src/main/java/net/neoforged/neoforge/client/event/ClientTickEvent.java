// Stand-in for the NeoForge loader class net.neoforged.neoforge.client.event.ClientTickEvent.
package net.neoforged.neoforge.client.event;

public abstract class ClientTickEvent {
    public static final class Post extends ClientTickEvent {
    }
}
