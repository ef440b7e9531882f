// Stand-in for the Fabric loader class net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

/** Receives the quads a model emits. */
public interface QuadEmitter {
}
