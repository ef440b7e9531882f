// Stand-in for the game class net.minecraft.world.level.LevelAccessor.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();
}
