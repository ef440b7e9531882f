// The stand-in game's Forge loader: finds the @Mod class through META-INF/mods.toml and posts Forge's events.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.RegisterPictureInPictureRendererEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.forgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

final class ForgeHost extends LoaderHost {
    /** Each mod's own buses. */
    private final List<BusGroup> modBuses = new ArrayList<>();

    @Override
    public void boot(Game game) throws Exception {
        FMLEnvironment.dist = game.dedicated() ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        // The loader's level renderer tests every block entity's render box against the frustum.
        LevelExtractor.testsEveryRenderBox = true;
        List<Callable<Void>> construction = new ArrayList<>();
        for (ModFiles files : ModFiles.find("META-INF/mods.toml")) {
            for (Map<String, String> mod : files.tomlSections("mods")) {
                String modId = mod.get("modId");
                modIds.add(modId);
                List<String> entries = files.classesAnnotated("Lnet/minecraftforge/fml/common/Mod;", modId);
                IModInfo info = new IModInfo() {
                    @Override
                    public String getModId() {
                        return modId;
                    }

                    @Override
                    public org.apache.maven.artifact.versioning.ArtifactVersion getVersion() {
                        // The version is taken as written, while Forge would replace
                        // ${file.jarVersion} with the version in the jar's manifest.
                        return new DefaultArtifactVersion(mod.getOrDefault("version", "0"));
                    }
                };
                ModContainer container = new ModContainer(info);
                ModList.get().add(container);
                BusGroup modBus = new BusGroup();
                modBuses.add(modBus);
                // Every mod is listed before any is constructed, as Forge does.
                construction.add(() -> {
                    for (String entry : entries) {
                        Log.line("forge: constructing " + modId + " (" + entry + ")");
                        Class.forName(entry).getConstructor(FMLJavaModLoadingContext.class)
                                .newInstance(new FMLJavaModLoadingContext(modBus, container));
                    }
                    return null;
                });
            }
        }
        for (Callable<Void> construct : construction) construct.call();
        if (modBuses.isEmpty()) throw new IllegalStateException("no mod with META-INF/mods.toml on the class path");
        modBuses.forEach(BusGroup::fireRegistrations);
        for (BusGroup modBus : modBuses) FMLCommonSetupEvent.getBus(modBus).post(new FMLCommonSetupEvent());
        if (game.dedicated()) {
            Log.line("forge: setup done (dedicated server)");
            return;
        }
        for (BusGroup modBus : modBuses) FMLClientSetupEvent.getBus(modBus).post(new FMLClientSetupEvent());
        renderers.putAll(EntityRenderersEvent.RegisterRenderers.BUS.post(new EntityRenderersEvent.RegisterRenderers()).providers());
        keys.addAll(RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent()).registered());
        pictureRenderers.addAll(RegisterPictureInPictureRendererEvent.BUS.post(new RegisterPictureInPictureRendererEvent()).renderers());
        AddGuiOverlayLayersEvent.BUS.post(new AddGuiOverlayLayersEvent()).getLayeredDraw().layers()
                .forEach((id, layer) -> hudLayers.put(id, layer::render));
        Log.line("forge: setup done");
    }

    @Override
    public Screen configScreen(String modId, Screen parent) {
        return ModList.getModContainerById(modId)
                .flatMap(c -> c.getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class))
                .map(f -> f.screenFunction().apply(Minecraft.getInstance(), parent))
                .orElse(null);
    }

    @Override
    public void chunkLoaded(Level level, LevelChunk chunk) {
        ChunkEvent.Load.BUS.post(new ChunkEvent.Load(level, chunk));
    }

    @Override
    public void playerLoggedIn(ServerPlayer player) {
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void clientLoggingIn() {
        ClientPlayerNetworkEvent.LoggingIn.BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    @Override
    public void clientLoggingOut() {
        ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    @Override
    public void clientTick() {
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
    }
}
