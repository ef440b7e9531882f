// Stand-in for the NeoForge loader class net.neoforged.fml.ModList.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModContainer> mods = new CopyOnWriteArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the loader for each mod it found. */
    public void add(ModContainer container) {
        mods.add(container);
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        for (ModContainer c : mods) {
            if (c.getModId().equals(modId)) return Optional.of(c);
        }
        return Optional.empty();
    }
}
