// The stand-in game's launch: the game class loader, the Mixin library with the mod's configs, then the session.
package standin.boot;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

import standin.ModFiles;

/**
 * Builds a child-first loader over the whole class path, starts Mixin with the configs named in
 * each mod's metadata for this loader, steps the Mixin environment through its INIT and DEFAULT
 * phases by reflection, and then runs standin.Session inside the new loader.
 */
public final class Launch {
    private Launch() {}

    public static void start(String loaderName, boolean dedicated, String script) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry).toUri().toURL());
        }
        GameClassLoader loader = new GameClassLoader(urls.toArray(URL[]::new), Launch.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        StandInMixinService.loader = loader;

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(dedicated ? MixinEnvironment.Side.SERVER : MixinEnvironment.Side.CLIENT);
        for (String config : mixinConfigs(loader, loaderName)) Mixins.addConfiguration(config);
        loader.setTransformer(((StandInMixinService) MixinService.getService()).transformerFactory().createTransformer());
        MixinExtrasBootstrap.init();
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        Class.forName("standin.Session", true, loader).getMethod("run", String.class, boolean.class, String.class)
                .invoke(null, loaderName, dedicated, script);
    }

    /** The mixin configs the mods' metadata for this loader names, as the loader reads them. */
    static Set<String> mixinConfigs(ClassLoader loader, String loaderName) throws IOException {
        Set<String> configs = new LinkedHashSet<>();
        String metadata = switch (loaderName) {
            case "neoforge" -> "META-INF/neoforge.mods.toml";
            case "fabric" -> "fabric.mod.json";
            default -> "META-INF/mods.toml";
        };
        for (URL url : Collections.list(loader.getResources(metadata))) {
            ModFiles files = new ModFiles(url, null);
            if (metadata.endsWith(".json")) {
                var json = JsonParser.parseString(files.read()).getAsJsonObject();
                if (json.has("mixins")) {
                    for (JsonElement m : json.getAsJsonArray("mixins")) {
                        configs.add(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString());
                    }
                }
            } else {
                for (var mixins : files.tomlSections("mixins")) configs.add(mixins.get("config"));
            }
        }
        return configs;
    }
}
