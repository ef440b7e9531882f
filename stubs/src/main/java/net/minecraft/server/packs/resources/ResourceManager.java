// Stand-in for the game class net.minecraft.server.packs.resources.ResourceManager.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Finds resource files by id: {@code ns:path} is {@code assets/ns/path} on the class path. */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** The resources of the jars and folders on the class path, as the built-in packs. */
    ResourceManager CLASS_PATH = id -> {
        URL url = ResourceManager.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    };
}
