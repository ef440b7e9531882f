// Stand-in for the Fabric loader class net.fabricmc.loader.api.FabricLoader.
package net.fabricmc.loader.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** The loaded mods and their entrypoints; the loader fills it from each fabric.mod.json. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    /**
     * Starts as CLIENT and changes only via setEnvironmentType, which Fabric Loader lacks; the
     * real one detects the side.
     */
    private EnvType environment = EnvType.CLIENT;
    private final List<String> mods = new ArrayList<>();
    private final Map<String, List<Map.Entry<String, Supplier<Object>>>> entrypoints = new LinkedHashMap<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public EnvType getEnvironmentType() {
        return environment;
    }

    public void setEnvironmentType(EnvType environment) {
        this.environment = environment;
    }

    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }

    public void addMod(String id) {
        mods.add(id);
    }

    /** Adds an entrypoint of a mod; the instance is made when it is first asked for. */
    public void addEntrypoint(String key, String modId, Supplier<Object> instance) {
        entrypoints.computeIfAbsent(key, k -> new ArrayList<>()).add(Map.entry(modId, instance));
    }

    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (Map.Entry<String, Supplier<Object>> e : entrypoints.getOrDefault(key, List.of())) {
            ModMetadata metadata = e::getKey;
            out.add(new EntrypointContainer<>() {
                @Override
                public T getEntrypoint() {
                    return type.cast(e.getValue().get());
                }

                @Override
                public net.fabricmc.loader.api.ModContainer getProvider() {
                    // Only the mod id is known here; Fabric Loader's container exposes the full
                    // mod metadata.
                    return () -> metadata;
                }
            });
        }
        return out;
    }
}
