// The stand-in game's world and player: an integrated server and a client in one process.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * The world the script acts on. Blocks placed before {@code join} are the saved world; joining
 * starts the integrated server, which loads their chunks, logs the player in and sends the client
 * its copy of each chunk. On a dedicated server there is no client: joining logs a remote player
 * in, and what the server sends it is printed.
 */
public final class Game {
    /** Actions that need no client of ours, the ones a dedicated server runs. */
    private static final Set<String> SERVER_ACTIONS = Set.of("block", "join", "leave", "tick", "collide", "files", "weather", "time");
    private final LoaderHost host;
    private final boolean dedicated;
    private final ServerLevel server = new ServerLevel();
    private ClientLevel client;
    private ServerPlayer serverPlayer;
    private final Frames frames = new Frames();
    private final Set<Long> serverChunks = new HashSet<>();
    private final Set<Long> clientChunks = new HashSet<>();

    public Game(LoaderHost host, boolean dedicated) {
        this.host = host;
        this.dedicated = dedicated;
    }

    /** Whether this is a dedicated server, with no client. */
    public boolean dedicated() {
        return dedicated;
    }

    public ServerLevel server() {
        return server;
    }

    public ClientLevel client() {
        return client;
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    public LoaderHost host() {
        return host;
    }

    Frames frames() {
        return frames;
    }

    public boolean joined() {
        return client != null;
    }

    public void start() throws Exception {
        // The game's own content exists before any mod is constructed.
        bootstrap(Blocks.class, SoundEvents.class);
        host.boot(this);
        bindTags();
        if (dedicated) {
            Wire.remoteClient();
            Log.line("dedicated server started");
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        namespaces.addAll(host.modIds());
        Language.inject(Language.loadDefault(namespaces.toArray(String[]::new)));
        mc.getBlockEntityRenderDispatcher().onResourceManagerReload(host.renderers());
        for (var type : host.renderers().keySet()) {
            Log.line("block entity renderer for " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type) + ": "
                    + mc.getBlockEntityRenderDispatcher().rendererFor(type).getClass().getSimpleName());
        }
        host.pictureRenderers().forEach(mc.gameRenderer::registerPictureInPictureRenderer);
        for (var renderer : host.pictureRenderers()) Log.line("picture-in-picture renderer: " + renderer.getClass().getSimpleName());
        for (var layer : host.hudLayers().keySet()) Log.line("HUD layer: " + layer);
        for (KeyMapping key : host.keys()) Log.line("key mapping " + key.getName() + " (default key " + key.getDefaultKey() + ")");
    }

    private static void bootstrap(Class<?>... types) throws ClassNotFoundException {
        for (Class<?> type : types) Class.forName(type.getName(), true, type.getClassLoader());
    }

    /** The block tags of the game's data, bound as a data reload does. */
    private void bindTags() {
        // In the game's own data these tags hold more: fences holds every wooden fence and the
        // nether brick fence, walls holds every wall and leaves holds every kind of leaves. Here
        // each of those three holds the one block listed, so any other fence, wall or leaves block
        // is outside the tag.
        Map<String, List<Block>> tags = Map.of(
                "lanterns", concat(List.of(Blocks.LANTERN, Blocks.SOUL_LANTERN), Blocks.COPPER_LANTERN.asList()),
                "chains", List.of(Blocks.IRON_CHAIN),
                "fences", List.of(Blocks.OAK_FENCE),
                "walls", List.of(Blocks.COBBLESTONE_WALL),
                "leaves", List.of(Blocks.OAK_LEAVES));
        Map<TagKey<Block>, List<Block>> bound = new java.util.HashMap<>();
        tags.forEach((name, blocks) -> bound.put(TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)), blocks));
        ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).bindTags(bound);
    }

    private static <T> List<T> concat(List<T> a, List<T> b) {
        List<T> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    /** Runs one script action. */
    public void run(List<String> words) throws IOException {
        if (dedicated && !SERVER_ACTIONS.contains(words.get(0))) throw new IllegalArgumentException(words.get(0) + " needs a client");
        switch (words.get(0)) {
            case "block" -> place(words);
            case "join" -> join();
            case "leave" -> leave();
            case "tick" -> tick(words.size() > 1 ? Integer.parseInt(words.get(1)) : 1);
            case "files" -> files();
            case "poses" -> frames.printPoses();
            case "press" -> press(words);
            case "collide" -> collide(words);
            default -> {
                if (!WorldActions.run(this, words) && !ScreenActions.run(this, words)) {
                    throw new IllegalArgumentException("unknown action " + words.get(0));
                }
            }
        }
    }

    private void place(List<String> words) {
        if (words.size() < 5) throw new IllegalArgumentException("block X Y Z ID [prop=value ...]");
        BlockPos pos = new BlockPos(Integer.parseInt(words.get(1)), Integer.parseInt(words.get(2)), Integer.parseInt(words.get(3)));
        Identifier id = Identifier.parse(words.get(4));
        Block block = BuiltInRegistries.BLOCK.getOptional(id)
                .orElseThrow(() -> new IllegalArgumentException("unknown block " + id));
        BlockState state = block.defaultBlockState();
        for (String prop : words.subList(5, words.size())) {
            String[] kv = prop.split("=", 2);
            state = withValue(state, kv[0], kv.length > 1 ? kv[1] : "");
        }
        server.setBlock(pos, state, 3);
        // A loaded chunk's client copy gets the change as a block update; a new chunk is sent whole below.
        if (joined() && clientChunks.contains(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4))) client.setBlock(pos, state, 3);
        Log.line("placed " + state + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        if (serverPlayer != null) loadChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, String name, String text) {
        @SuppressWarnings("unchecked")
        Property<T> property = (Property<T>) state.getBlock().getStateDefinition().getProperty(name);
        if (property == null) throw new IllegalArgumentException(state.getBlock() + " has no property " + name);
        T value = property.getValue(text).orElseThrow(() -> new IllegalArgumentException("bad value " + text + " for " + name));
        return state.setValue(property, value);
    }

    private void join() {
        if (serverPlayer != null) throw new IllegalArgumentException("already joined");
        if (dedicated) {
            joinRemote();
            return;
        }
        client = new ClientLevel();
        serverPlayer = new ServerPlayer(server, "Player");
        // The player stands north of the origin, looking south at it.
        serverPlayer.setPos(0.5, 64, -7.5);
        serverPlayer.connection = new ServerGamePacketListenerImpl(serverPlayer, new Connection());
        Wire.connect(serverPlayer);
        Minecraft mc = Minecraft.getInstance();
        mc.level = client;
        mc.player = new LocalPlayer(client, "Player");
        mc.player.setPos(0.5, 64, -7.5);
        mc.player.setYRot(0);
        client.addEntity(mc.player);
        mc.setSingleplayerServer(true);
        mc.setConnection(new ClientPacketListener(client));
        mc.levelRenderer.setLevel(client);
        Log.line("integrated server started; player joined");
        List<LevelChunk> saved = new ArrayList<>();
        server.loadedChunks().forEach(saved::add);
        for (LevelChunk chunk : saved) loadServerChunk(chunk);
        host.clientLoggingIn();
        host.playerLoggedIn(serverPlayer);
        for (LevelChunk chunk : saved) loadChunk(chunk.getPos().x(), chunk.getPos().z());
    }

    /** A remote player logs in to the dedicated server; their client is another machine's. */
    private void joinRemote() {
        serverPlayer = new ServerPlayer(server, "Player");
        serverPlayer.setPos(0.5, 64, -7.5);
        serverPlayer.connection = new ServerGamePacketListenerImpl(serverPlayer, new Connection());
        Wire.connect(serverPlayer);
        Log.line("remote player joined the dedicated server");
        List<LevelChunk> saved = new ArrayList<>();
        server.loadedChunks().forEach(saved::add);
        for (LevelChunk chunk : saved) loadServerChunk(chunk);
        host.playerLoggedIn(serverPlayer);
    }

    private void loadServerChunk(LevelChunk chunk) {
        if (serverChunks.add(chunk.getPos().toLong())) {
            host.chunkLoaded(server, chunk);
            report(chunk, "server");
        }
    }

    /** Loads a chunk on the server, then sends the client its copy and posts the client's chunk load, once per chunk. */
    private void loadChunk(int x, int z) {
        LevelChunk serverChunk = server.getChunk(x, z);
        loadServerChunk(serverChunk);
        if (dedicated || !clientChunks.add(serverChunk.getPos().toLong())) return;
        LevelChunk clientChunk = client.getChunk(x, z);
        LevelChunkSection[] sections = serverChunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].hasOnlyAir()) continue;
            int minY = serverChunk.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int dz = 0; dz < 16; dz++) {
                    for (int dx = 0; dx < 16; dx++) {
                        BlockState state = sections[i].getBlockState(dx, y, dz);
                        if (!state.isAir()) clientChunk.setBlockState(new BlockPos((x << 4) + dx, minY + y, (z << 4) + dz), state);
                    }
                }
            }
        }
        host.chunkLoaded(client, clientChunk);
        report(clientChunk, "client");
    }

    private static void report(LevelChunk chunk, String side) {
        List<String> entities = new ArrayList<>();
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            BlockPos p = be.getBlockPos();
            entities.add(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()) + "@" + p.getX() + "," + p.getY() + "," + p.getZ());
        }
        Log.line("chunk " + chunk.getPos().x() + "," + chunk.getPos().z() + " loaded (" + side + "): block entities " + entities);
    }

    private void leave() {
        if (serverPlayer == null) throw new IllegalArgumentException("not joined");
        if (dedicated) {
            // The dedicated server runs on, its chunks loaded.
            Wire.connect(null);
            serverPlayer = null;
            Log.line("remote player left");
            return;
        }
        host.clientLoggingOut();
        Minecraft mc = Minecraft.getInstance();
        mc.level = null;
        mc.player = null;
        mc.setConnection(null);
        mc.setSingleplayerServer(false);
        mc.levelRenderer.setLevel(null);
        Wire.connect(null);
        frames.clear();
        client = null;
        serverPlayer = null;
        clientChunks.clear();
        serverChunks.clear();
        Log.line("player left; integrated server stopped");
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            WorldActions.tick(this);
            server.tick();
            if (dedicated) continue;
            if (client != null) client.tick();
            // The animate pass: blocks near the player show their effects (particles).
            if (client != null) client.animateTick(Minecraft.getInstance().player.getBlockX(),
                    Minecraft.getInstance().player.getBlockY(), Minecraft.getInstance().player.getBlockZ());
            host.clientTick();
            Minecraft.getInstance().runAllTasks();
            // The game renders frames on its own schedule, often several between two ticks. Here
            // exactly one frame follows each client tick, so block-entity poses are only sampled
            // once per tick.
            frames.render(this);
            if (client != null) host.beforeGizmos();
            ScreenActions.tick(this);
        }
        Log.line("ticked " + count + " (game time " + server.getGameTime() + ")");
    }

    /**
     * Whether the local player (on a dedicated server, the remote player, on the server) walking
     * into the block at X Y Z is stopped by it.
     */
    private void collide(List<String> words) {
        if (serverPlayer == null) throw new IllegalArgumentException("not joined");
        BlockPos pos = new BlockPos(Integer.parseInt(words.get(1)), Integer.parseInt(words.get(2)), Integer.parseInt(words.get(3)));
        Level level = dedicated ? server : client;
        BlockState state = level.getBlockState(pos);
        boolean empty = state.getCollisionShape(level, pos, CollisionContext.of(dedicated ? serverPlayer : Minecraft.getInstance().player)).isEmpty();
        Log.line("player at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + (empty ? "passes through " : "collides with ") + state);
    }

    private void press(List<String> words) {
        if (words.size() < 2) throw new IllegalArgumentException("press KEY");
        for (KeyMapping key : host.keys()) {
            if (key.getName().equals(words.get(1))) {
                key.click();
                Log.line("pressed " + key.getName());
                return;
            }
        }
        Log.line("no key mapping " + words.get(1) + " is registered");
    }

    private void files() throws IOException {
        Path dir = Path.of("config", "swinginglanterns");
        if (!Files.isDirectory(dir)) {
            Log.line("no " + dir);
            return;
        }
        try (Stream<Path> files = Files.list(dir)) {
            for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                Log.line(p + " (" + Files.size(p) + " bytes)");
            }
        }
    }
}
