// Stand-in for the Fabric loader class net.fabricmc.fabric.api.client.renderer.v1.Renderer.
package net.fabricmc.fabric.api.client.renderer.v1;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh;

public interface Renderer {
    static Renderer get() {
        throw new IllegalStateException("No Fabric renderer implementation in the stand-in game");
    }

    MutableMesh mutableMesh();
}
