// Stand-in for the game class net.minecraft.world.level.block.state.properties.BellAttachType.
package net.minecraft.world.level.block.state.properties;

/** Where a bell is attached. */
public enum BellAttachType {
    CEILING
}
