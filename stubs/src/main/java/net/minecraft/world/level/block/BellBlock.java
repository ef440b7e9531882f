// Stand-in for the game class net.minecraft.world.level.block.BellBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A bell. */
public class BellBlock extends Block {
    /**
     * Not added to this stub's block states, unlike the game's bell.
     */
    public static final EnumProperty<BellAttachType> ATTACHMENT = EnumProperty.create("attachment", BellAttachType.class);

    public BellBlock(Properties properties) {
        super(properties);
    }
}
