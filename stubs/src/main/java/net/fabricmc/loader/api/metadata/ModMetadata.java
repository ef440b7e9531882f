// Stand-in for the Fabric loader class net.fabricmc.loader.api.metadata.ModMetadata.
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    String getId();
}
