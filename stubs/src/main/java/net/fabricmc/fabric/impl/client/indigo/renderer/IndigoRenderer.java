// Stand-in for Fabric API's Indigo renderer (net.fabricmc.fabric.impl.client.indigo.renderer.IndigoRenderer): its meshes keep the quads emitted into them.
package net.fabricmc.fabric.impl.client.indigo.renderer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.Mesh;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.resources.model.geometry.BakedQuad;

public final class IndigoRenderer implements Renderer {
    public static final IndigoRenderer INSTANCE = new IndigoRenderer();

    private IndigoRenderer() {
    }

    @Override
    public MutableMesh mutableMesh() {
        List<BakedQuad> quads = new ArrayList<>();
        QuadEmitter emitter = new QuadEmitter() {
            private BakedQuad current;

            @Override
            public QuadEmitter fromBakedQuad(BakedQuad quad) {
                current = quad;
                return this;
            }

            @Override
            public QuadEmitter emit() {
                // Unlike Indigo, emit keeps the quad, so emitting twice adds it twice.
                quads.add(current);
                return this;
            }
        };
        return new MutableMesh() {
            @Override
            public QuadEmitter emitter() {
                return emitter;
            }

            @Override
            public Mesh immutableCopy() {
                List<BakedQuad> copy = List.copyOf(quads);
                // Only the count survives; Indigo's mesh keeps the quad data for output.
                return copy::size;
            }
        };
    }
}
