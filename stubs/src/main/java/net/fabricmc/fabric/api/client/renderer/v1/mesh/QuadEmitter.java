// Stand-in for the Fabric API class net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

/** Receives the quads a Fabric renderer emits. */
public interface QuadEmitter {
}
