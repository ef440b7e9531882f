// Stand-in for the game class net.minecraft.world.level.block.Blocks.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().air());
    public static final Block STONE = register("stone", Block::new, BlockBehaviour.Properties.of());
    public static final Block SPRUCE_PLANKS = register("spruce_planks", Block::new, BlockBehaviour.Properties.of());
    public static final Block OAK_FENCE = register("oak_fence", Block::new, BlockBehaviour.Properties.of());
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", Block::new, BlockBehaviour.Properties.of());
    public static final Block OAK_LEAVES = register("oak_leaves", Block::new, BlockBehaviour.Properties.of());
    public static final Block SAND = register("sand", Block::new, BlockBehaviour.Properties.of());
    public static final Block FARMLAND = register("farmland", Block::new, BlockBehaviour.Properties.of());
    public static final Block TALL_GRASS = register("tall_grass", Block::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block GLASS = register("glass", Block::new, BlockBehaviour.Properties.of());
    public static final Block LANTERN = register("lantern", LanternBlock::new, BlockBehaviour.Properties.of());
    public static final Block SOUL_LANTERN = register("soul_lantern", LanternBlock::new, BlockBehaviour.Properties.of());
    public static final WeatheringCopperBlocks COPPER_LANTERN = new WeatheringCopperBlocks(
            register("copper_lantern", LanternBlock::new, BlockBehaviour.Properties.of()),
            register("exposed_copper_lantern", LanternBlock::new, BlockBehaviour.Properties.of()),
            register("weathered_copper_lantern", LanternBlock::new, BlockBehaviour.Properties.of()),
            register("oxidized_copper_lantern", LanternBlock::new, BlockBehaviour.Properties.of()),
            register("waxed_copper_lantern", LanternBlock::new, BlockBehaviour.Properties.of()),
            register("waxed_exposed_copper_lantern", LanternBlock::new, BlockBehaviour.Properties.of()),
            register("waxed_weathered_copper_lantern", LanternBlock::new, BlockBehaviour.Properties.of()),
            register("waxed_oxidized_copper_lantern", LanternBlock::new, BlockBehaviour.Properties.of()));
    public static final Block TORCH = register("torch", p -> new TorchBlock(ParticleTypes.FLAME, p), BlockBehaviour.Properties.of().noCollision());
    public static final Block IRON_CHAIN = register("iron_chain", ChainBlock::new, BlockBehaviour.Properties.of());
    /**
     * Made as a plain Block here, not a BellBlock as in the game, so bell states and behaviour are
     * absent.
     */
    public static final Block BELL = register("bell", Block::new, BlockBehaviour.Properties.of());
    /**
     * A plain Block here; the game's oak hanging sign is a CeilingHangingSignBlock with its own
     * states.
     */
    public static final Block OAK_HANGING_SIGN = register("oak_hanging_sign", Block::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block MOVING_PISTON = register("moving_piston", p -> new Block(p) {
        // A moving block is drawn by its block entity, never in the terrain.
        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.INVISIBLE;
        }
    }, BlockBehaviour.Properties.of().noCollision());
    /**
     * A plain Block here rather than the game's LiquidBlock, so it has no fluid state.
     */
    public static final Block WATER = register("water", Block::new, BlockBehaviour.Properties.of().noCollision());

    private Blocks() {}

    public static Block register(String name, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), factory.apply(properties));
    }
}
