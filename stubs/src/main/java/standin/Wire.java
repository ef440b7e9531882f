// The stand-in game's payload wire: the integrated server and the client in one process.
package standin;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Routes custom payloads between the server and the client side of the game. A payload is
 * encoded with the codec registered for its type, decoded again, and handed to the handler the
 * loader registered for that direction, as a real connection would. On a dedicated server the
 * client is another machine's: it has the mod (every clientbound type the server registered), and
 * what is sent to it is encoded and printed only.
 */
public final class Wire {
    public enum Dir { TO_CLIENT, TO_SERVER }

    /** Receives a decoded payload; {@code sender} is the player for serverbound payloads, else null. */
    public interface Handler<P> {
        void handle(P payload, ServerPlayer sender);
    }

    private static final Map<Dir, Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>>> CODECS = new EnumMap<>(Dir.class);
    private static final Map<Dir, Map<Identifier, Handler<?>>> HANDLERS = new EnumMap<>(Dir.class);
    private static final Set<Identifier> CHANNELS = new HashSet<>();

    static {
        for (Dir d : Dir.values()) {
            CODECS.put(d, new HashMap<>());
            HANDLERS.put(d, new HashMap<>());
        }
    }

    /** The player connected to the integrated server; a serverbound payload comes from them. */
    private static volatile ServerPlayer connected;
    /** Whether the client is another machine's (a dedicated server). */
    private static volatile boolean remoteClient;

    private Wire() {}

    public static void connect(ServerPlayer player) {
        connected = player;
    }

    static void remoteClient() {
        remoteClient = true;
    }

    /** Whether payloads this way go to another machine's client. */
    private static boolean toRemote(Dir dir) {
        return remoteClient && dir == Dir.TO_CLIENT;
    }

    public static synchronized <P extends CustomPacketPayload> void codec(Dir dir, CustomPacketPayload.Type<P> type,
            StreamCodec<? super RegistryFriendlyByteBuf, P> codec) {
        CODECS.get(dir).put(type.id(), codec);
        CHANNELS.add(type.id());
    }

    public static synchronized <P extends CustomPacketPayload> void handler(Dir dir, CustomPacketPayload.Type<P> type, Handler<P> handler) {
        HANDLERS.get(dir).put(type.id(), handler);
    }

    /** Codec and handler of one payload type, carried on the named channel. */
    public static synchronized <P extends CustomPacketPayload> void register(Dir dir, Identifier channel,
            CustomPacketPayload.Type<P> type, StreamCodec<? super RegistryFriendlyByteBuf, P> codec, Handler<P> handler) {
        codec(dir, type, codec);
        handler(dir, type, handler);
        CHANNELS.add(channel);
    }

    public static synchronized boolean hasChannel(Identifier channel) {
        return CHANNELS.contains(channel);
    }

    public static synchronized boolean hasHandler(Dir dir, Identifier type) {
        if (toRemote(dir)) return CODECS.get(dir).containsKey(type);
        return HANDLERS.get(dir).containsKey(type);
    }

    /** Sends a payload across; false when the receiving side has no codec or handler for it. */
    @SuppressWarnings("unchecked")
    public static boolean send(Dir dir, CustomPacketPayload payload, ServerPlayer player) {
        Identifier id = payload.type().id();
        StreamCodec<? super RegistryFriendlyByteBuf, Object> codec;
        Handler<Object> handler;
        synchronized (Wire.class) {
            codec = (StreamCodec<? super RegistryFriendlyByteBuf, Object>) CODECS.get(dir).get(id);
            handler = (Handler<Object>) HANDLERS.get(dir).get(id);
        }
        if (codec == null || handler == null && !toRemote(dir)) {
            Log.line("[net] " + arrow(dir) + " " + id + " dropped: no " + (codec == null ? "codec" : "handler"));
            return false;
        }
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf();
        codec.encode(out, payload);
        byte[] bytes = out.toByteArray();
        Log.line("[net] " + arrow(dir) + " " + id + " (" + bytes.length + " bytes)");
        if (toRemote(dir)) return true;
        Object decoded = codec.decode(new RegistryFriendlyByteBuf(bytes));
        handler.handle(decoded, dir == Dir.TO_SERVER ? (player != null ? player : connected) : null);
        return true;
    }

    private static String arrow(Dir dir) {
        return dir == Dir.TO_CLIENT ? "server -> client" : "client -> server";
    }
}
