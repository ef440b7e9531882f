// The stand-in game's view of a mod loader: how it constructs the mod and posts its events.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java.util.function.BiConsumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/** One loader's way of starting the mod and of telling it what the game does. */
public abstract class LoaderHost {
    /** The ids of the mods the loader found. */
    protected final List<String> modIds = new ArrayList<>();
    /** The block-entity renderers the mod registered through the loader. */
    protected final Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> renderers = new LinkedHashMap<>();
    /** The key mappings the mod registered through the loader. */
    protected final List<KeyMapping> keys = new ArrayList<>();

    /** The picture-in-picture renderers the mod registered through the loader. */
    protected final List<PictureInPictureRenderer<?>> pictureRenderers = new ArrayList<>();
    /** The HUD layers the mod registered through the loader, drawn in this order. */
    protected final Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> hudLayers = new LinkedHashMap<>();

    public List<String> modIds() {
        return modIds;
    }

    public List<PictureInPictureRenderer<?>> pictureRenderers() {
        return pictureRenderers;
    }

    public Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> hudLayers() {
        return hudLayers;
    }

    /** The config screen a mod registered with the loader (its mod list button), or null. */
    public abstract Screen configScreen(String modId, Screen parent);

    public Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> renderers() {
        return renderers;
    }

    public List<KeyMapping> keys() {
        return keys;
    }

    public static LoaderHost create(String name) {
        return switch (name) {
            case "forge" -> new ForgeHost();
            case "neoforge" -> new NeoForgeHost();
            case "fabric" -> new FabricHost();
            default -> throw new IllegalArgumentException("unknown loader " + name + " (forge, neoforge or fabric)");
        };
    }

    /** Finds and constructs the mod, then posts registration and setup. */
    public abstract void boot(Game game) throws Exception;

    public abstract void chunkLoaded(Level level, LevelChunk chunk);

    /** The server has placed the player. */
    public abstract void playerLoggedIn(ServerPlayer player);

    /** The client has received the login. */
    public abstract void clientLoggingIn();

    public abstract void clientLoggingOut();

    /** The end of a client tick. */
    public abstract void clientTick();

    /** The level renderer has drawn the frame's block entities; gizmos come next. */
    public void beforeGizmos() {
    }
}
