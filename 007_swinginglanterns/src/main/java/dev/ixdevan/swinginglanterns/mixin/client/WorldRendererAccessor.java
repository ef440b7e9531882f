/*
 * Exposes the level renderer's block-breaking progress map, keyed by packed block position with a
 * sorted set of progress entries per key, together with the renderer's client instance.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.SortedSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.server.level.BlockDestructionProgress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface WorldRendererAccessor {
    @Accessor("blockBreakingProgressions")
    Long2ObjectMap<SortedSet<BlockDestructionProgress>> swinginglanterns$getBlockBreakingProgressions();

    @Accessor("client")
    Minecraft swinginglanterns$getClient();
}
