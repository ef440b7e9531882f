// The stand-in game's Fabric loader: reads fabric.mod.json and calls the entrypoints it names.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

final class FabricHost extends LoaderHost {
    private final MinecraftServer server = new MinecraftServer();
    private final Map<String, Object> instances = new HashMap<>();

    @Override
    public void boot(Game game) throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        loader.setEnvironmentType(game.dedicated() ? EnvType.SERVER : EnvType.CLIENT);
        boolean found = false;
        for (ModFiles files : ModFiles.find("fabric.mod.json")) {
            JsonObject json = JsonParser.parseString(files.read()).getAsJsonObject();
            String modId = json.get("id").getAsString();
            loader.addMod(modId);
            modIds.add(modId);
            found = true;
            JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
            for (String key : entrypoints.keySet()) {
                for (JsonElement e : entrypoints.getAsJsonArray(key)) {
                    // Only the class name is read: an "adapter" entry is ignored, and a
                    // "Class::member" value is not split as Fabric's default adapter would split
                    // it, so it fails as a class name.
                    String className = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                    loader.addEntrypoint(key, modId, instance(className));
                }
            }
        }
        if (!found) throw new IllegalStateException("no fabric.mod.json on the class path");
        for (var c : loader.getEntrypointContainers("main", ModInitializer.class)) {
            Log.line("fabric: main entrypoint of " + c.getProvider().getMetadata().getId());
            c.getEntrypoint().onInitialize();
        }
        // Fabric would run the "server" entrypoints here on a dedicated server, but this host
        // calls none.
        if (game.dedicated()) {
            Log.line("fabric: setup done (dedicated server)");
            return;
        }
        for (var c : loader.getEntrypointContainers("client", ClientModInitializer.class)) {
            Log.line("fabric: client entrypoint of " + c.getProvider().getMetadata().getId());
            c.getEntrypoint().onInitializeClient();
        }
        renderers.putAll(BlockEntityRendererRegistry.providers());
        for (SpecialGuiElementRegistry.Factory f : SpecialGuiElementRegistry.factories()) {
            pictureRenderers.add(f.createSpecialRenderer(Minecraft::getInstance));
        }
        HudElementRegistry.elements().forEach((id, element) -> hudLayers.put(id, element::render));
        Log.line("fabric: setup done");
    }

    /** One instance per entrypoint class, made when first asked for. */
    private Supplier<Object> instance(String className) {
        return () -> instances.computeIfAbsent(className, name -> {
            try {
                return Class.forName(name).getConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create entrypoint " + name, ex);
            }
        });
    }

    /** ModMenu's config button: the screen factory of the mod's modmenu entrypoint. */
    @Override
    public Screen configScreen(String modId, Screen parent) {
        for (var c : FabricLoader.getInstance().getEntrypointContainers("modmenu", ModMenuApi.class)) {
            if (c.getProvider().getMetadata().getId().equals(modId)) {
                return c.getEntrypoint().getModConfigScreenFactory().create(parent);
            }
        }
        return null;
    }

    @Override
    public void chunkLoaded(Level level, LevelChunk chunk) {
        if (level instanceof ServerLevel serverLevel) {
            ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(serverLevel, chunk, false);
        } else if (level instanceof ClientLevel clientLevel) {
            ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(clientLevel, chunk);
        }
    }

    @Override
    public void playerLoggedIn(ServerPlayer player) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, payload -> Wire.send(Wire.Dir.TO_CLIENT, payload, player), server);
    }

    @Override
    public void clientLoggingIn() {
        Minecraft mc = Minecraft.getInstance();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.getConnection(), payload -> Wire.send(Wire.Dir.TO_SERVER, payload, null), mc);
    }

    @Override
    public void clientLoggingOut() {
        Minecraft mc = Minecraft.getInstance();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc);
    }

    @Override
    public void beforeGizmos() {
        LevelRenderEvents.BEFORE_GIZMOS.invoker().beforeGizmos(new LevelRenderEvents.LevelRenderContext() { });
    }

    @Override
    public void clientTick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
    }
}
