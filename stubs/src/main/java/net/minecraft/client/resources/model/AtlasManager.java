// Stand-in for the game class net.minecraft.client.resources.model.AtlasManager.
package net.minecraft.client.resources.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;

/** The texture atlases: resolves a material (atlas + texture) to its sprite, once per material. */
public class AtlasManager {
    private final Map<Material, Material.Baked> baked = new ConcurrentHashMap<>();

    public Material.Baked get(Material material) {
        return baked.computeIfAbsent(material,
                m -> new Material.Baked(m, new TextureAtlasSprite(new SpriteContents(m.texture()))));
    }
}
