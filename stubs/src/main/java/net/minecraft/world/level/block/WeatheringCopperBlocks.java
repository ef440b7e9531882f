// Stand-in for the game class net.minecraft.world.level.block.WeatheringCopperBlocks.
package net.minecraft.world.level.block;

import java.util.List;

/** The copper variants of one block, from unaffected to waxed oxidized. */
public record WeatheringCopperBlocks(Block unaffected, Block exposed, Block weathered, Block oxidized,
        Block waxed, Block waxedExposed, Block waxedWeathered, Block waxedOxidized) {
    public List<Block> asList() {
        return List.of(unaffected, exposed, weathered, oxidized, waxed, waxedExposed, waxedWeathered, waxedOxidized);
    }
}
