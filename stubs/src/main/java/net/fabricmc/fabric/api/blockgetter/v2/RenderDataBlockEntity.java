// Stand-in for the Fabric loader class net.fabricmc.fabric.api.blockgetter.v2.RenderDataBlockEntity.
package net.fabricmc.fabric.api.blockgetter.v2;

public interface RenderDataBlockEntity {
    Object getRenderData();
}
