// Stand-in for the Fabric loader class net.fabricmc.fabric.api.client.renderer.v1.Renderer.
package net.fabricmc.fabric.api.client.renderer.v1;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh;
import net.fabricmc.fabric.impl.client.indigo.renderer.IndigoRenderer;

public interface Renderer {
    /** The renderer in use: Indigo's. */
    static Renderer get() {
        return IndigoRenderer.INSTANCE;
    }

    MutableMesh mutableMesh();
}
