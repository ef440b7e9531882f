// Stand-in for the NeoForge loader class net.neoforged.neoforge.client.event.ModelEvent.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.model.UnbakedModelLoader;

public abstract class ModelEvent {
    /** Mods register their custom model loaders, which a block model file names by its "loader". */
    public static final class RegisterLoaders extends ModelEvent {
        private final Map<Identifier, UnbakedModelLoader> loaders = new LinkedHashMap<>();

        public void register(Identifier key, UnbakedModelLoader loader) {
            loaders.put(key, loader);
        }

        public Map<Identifier, UnbakedModelLoader> loaders() {
            return loaders;
        }
    }
}
