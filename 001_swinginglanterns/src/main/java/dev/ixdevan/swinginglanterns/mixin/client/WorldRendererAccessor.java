/*
 * Gives access to LevelRenderer's private destructionProgress map, whose long keys map to sorted
 * sets of destruction progress entries.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.SortedSet;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.server.level.BlockDestructionProgress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface WorldRendererAccessor {
   /**
    * Mixin builds the getter, so callers cast a LevelRenderer to this interface.
    */
   @Accessor("destructionProgress")
   Long2ObjectMap<SortedSet<BlockDestructionProgress>> swinginglanterns$getDestructionProgress();
}
