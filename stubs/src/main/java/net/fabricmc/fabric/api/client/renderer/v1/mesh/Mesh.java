// Stand-in for the Fabric loader class net.fabricmc.fabric.api.client.renderer.v1.mesh.Mesh.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface Mesh {
    int size();
}
