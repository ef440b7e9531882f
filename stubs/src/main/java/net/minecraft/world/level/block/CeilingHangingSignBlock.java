// Stand-in for the game class net.minecraft.world.level.block.CeilingHangingSignBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A hanging sign under a ceiling; attached ones hang from one chain in the middle. */
public class CeilingHangingSignBlock extends Block {
    public static final BooleanProperty ATTACHED = BooleanProperty.create("attached");

    public CeilingHangingSignBlock(Properties properties) {
        super(properties);
    }
}
