// Stand-in for the Fabric loader class net.fabricmc.loader.api.entrypoint.EntrypointContainer.
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

public interface EntrypointContainer<T> {
    T getEntrypoint();

    ModContainer getProvider();
}
