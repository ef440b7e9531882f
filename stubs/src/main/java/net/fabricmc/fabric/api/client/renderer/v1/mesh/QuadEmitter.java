// Stand-in for the Fabric loader class net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import net.minecraft.client.resources.model.geometry.BakedQuad;

/** Receives the quads a model emits: each is copied in, then emitted. */
public interface QuadEmitter {
    QuadEmitter fromBakedQuad(BakedQuad quad);

    QuadEmitter emit();
}
