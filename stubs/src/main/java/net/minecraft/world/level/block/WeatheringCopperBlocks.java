// Stand-in for the game class net.minecraft.world.level.block.WeatheringCopperBlocks.
package net.minecraft.world.level.block;

import java.util.List;

/** The copper variants of one block: the four weathering stages, plain and waxed. */
public final class WeatheringCopperBlocks {
    private final Stages weathering;
    private final Stages waxed;

    public WeatheringCopperBlocks(Block unaffected, Block exposed, Block weathered, Block oxidized,
            Block waxed, Block waxedExposed, Block waxedWeathered, Block waxedOxidized) {
        this.weathering = new Stages(unaffected, exposed, weathered, oxidized);
        this.waxed = new Stages(waxed, waxedExposed, waxedWeathered, waxedOxidized);
    }

    /** One row of the four weathering stages. */
    public record Stages(Block unaffected, Block exposed, Block weathered, Block oxidized) {
    }

    public Stages weathering() {
        return weathering;
    }

    public Stages waxed() {
        return waxed;
    }

    public List<Block> asList() {
        return List.of(weathering.unaffected, weathering.exposed, weathering.weathered, weathering.oxidized,
                waxed.unaffected, waxed.exposed, waxed.weathered, waxed.oxidized);
    }
}
