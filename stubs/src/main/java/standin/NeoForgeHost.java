// The stand-in game's NeoForge loader: finds the @Mod class through META-INF/neoforge.mods.toml and posts NeoForge's events.
package standin;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

final class NeoForgeHost extends LoaderHost {
    private final NeoBus modBus = new NeoBus();

    @Override
    public void boot(Game game) throws Exception {
        FMLEnvironment.setDist(game.dedicated() ? Dist.DEDICATED_SERVER : Dist.CLIENT);
        // The loader's level renderer tests every block entity's render box against the frustum.
        LevelExtractor.testsEveryRenderBox = true;
        LevelExtractor.rendererGivesRenderBox = true;
        boolean found = false;
        Map<String, ModContainer> entries = new LinkedHashMap<>();
        for (ModFiles files : ModFiles.find("META-INF/neoforge.mods.toml")) {
            for (Map<String, String> mod : files.tomlSections("mods")) {
                String modId = mod.get("modId");
                modIds.add(modId);
                IModInfo info = new IModInfo() {
                    @Override
                    public String getModId() {
                        return modId;
                    }

                    @Override
                    public ArtifactVersion getVersion() {
                        return new DefaultArtifactVersion(mod.getOrDefault("version", "0"));
                    }
                };
                ModContainer container = new ModContainer(info, modBus);
                ModList.get().add(container);
                // Only the @Mod value is matched here. NeoForge also reads the annotation's dist
                // and skips a class meant for the other side, so here a client-only entry class is
                // constructed on a dedicated server too.
                for (String entry : files.classesAnnotated("Lnet/neoforged/fml/common/Mod;", modId)) {
                    entries.put(entry, container);
                }
            }
        }
        // Every mod is listed before any is constructed, as NeoForge does.
        for (Map.Entry<String, ModContainer> entry : entries.entrySet()) {
            Log.line("neoforge: constructing " + entry.getValue().getModId() + " (" + entry.getKey() + ")");
            construct(Class.forName(entry.getKey()), entry.getValue());
            found = true;
        }
        if (!found) throw new IllegalStateException("no mod with META-INF/neoforge.mods.toml on the class path");
        // NeoForge fires RegisterEvent once for each registry; here it is posted a single time.
        modBus.post(new RegisterEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent());
        if (game.dedicated()) {
            Log.line("neoforge: setup done (dedicated server)");
            return;
        }
        modBus.post(new FMLClientSetupEvent());
        renderers.putAll(modBus.post(new EntityRenderersEvent.RegisterRenderers()).providers());
        keys.addAll(modBus.post(new RegisterKeyMappingsEvent()).registered());
        modBus.post(new RegisterPictureInPictureRenderersEvent()).factories().values().forEach(f -> pictureRenderers.add(f.get()));
        modBus.post(new RegisterGuiLayersEvent()).layers().forEach((id, layer) -> hudLayers.put(id, layer::render));
        modBus.post(new ModelEvent.RegisterLoaders()).loaders().forEach((id, loader) -> BlockStateModelSet.registerLoader(id, loader::read));
        Log.line("neoforge: setup done");
    }

    /** Calls the constructor NeoForge would, handing in what its parameters ask for. */
    private void construct(Class<?> type, ModContainer container) throws Exception {
        for (Constructor<?> c : type.getConstructors()) {
            Object[] args = new Object[c.getParameterCount()];
            boolean fits = true;
            for (int i = 0; i < args.length; i++) {
                // Parameters are matched by exact type. A constructor asking for FMLModContainer,
                // which NeoForge also supplies, therefore does not fit here.
                Class<?> p = c.getParameterTypes()[i];
                if (p == IEventBus.class) args[i] = modBus;
                else if (p == ModContainer.class) args[i] = container;
                else if (p == Dist.class) args[i] = FMLEnvironment.getDist();
                else fits = false;
            }
            if (fits) {
                c.newInstance(args);
                return;
            }
        }
        throw new IllegalStateException(type + " has no constructor NeoForge can call");
    }

    @Override
    public Screen configScreen(String modId, Screen parent) {
        return ModList.get().getModContainerById(modId)
                .flatMap(c -> c.getCustomExtension(IConfigScreenFactory.class).map(f -> f.createScreen(c, parent)))
                .orElse(null);
    }

    @Override
    public void chunkLoaded(Level level, LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
    }

    @Override
    public void playerLoggedIn(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void clientLoggingIn() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    @Override
    public void clientLoggingOut() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    @Override
    public void clientTick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
