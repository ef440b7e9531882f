// Stand-in for the Fabric loader class net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface MutableMesh {
    QuadEmitter emitter();

    Mesh immutableCopy();
}
