// Stand-in for the game class net.minecraft.world.level.dimension.DimensionType.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false);
}
