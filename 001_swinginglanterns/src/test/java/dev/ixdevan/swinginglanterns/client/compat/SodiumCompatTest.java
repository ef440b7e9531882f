package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sodium's terrain meshing, with a stand-in of its level slice (the view it meshes sections from). */
class SodiumCompatTest {
    private static final String SLICE = """
            package net.caffeinemc.mods.sodium.client.world;

            import net.minecraft.client.multiplayer.ClientLevel;
            import net.minecraft.client.renderer.block.BlockAndTintGetter;
            import net.minecraft.core.BlockPos;
            import net.minecraft.world.level.block.entity.BlockEntity;
            import net.minecraft.world.level.block.state.BlockState;

            public final class LevelSlice implements BlockAndTintGetter {
                private final ClientLevel level;

                public LevelSlice(ClientLevel level) {
                    this.level = level;
                }

                public BlockState getBlockState(int x, int y, int z) {
                    return level.getBlockState(new BlockPos(x, y, z));
                }

                @Override
                public BlockState getBlockState(BlockPos pos) {
                    return level.getBlockState(pos);
                }

                @Override
                public BlockEntity getBlockEntity(BlockPos pos) {
                    return level.getBlockEntity(pos);
                }
            }
            """;

    @TempDir
    Path dir;

    @Test
    void sodiumsSliceHidesTheChainOfASwingingLantern() throws Exception {
        Path sodium = StandInMods.build(dir.resolve("sodium"),
                Map.of("net.caffeinemc.mods.sodium.client.world.LevelSlice", SLICE), Map.of());
        List<String> out = StandInRun.runWith("forge", dir.resolve("game"), sodium,
                "block 0 70 0 minecraft:stone", "block 0 69 0 minecraft:iron_chain", "block 0 68 0 minecraft:lantern hanging=true",
                "block 3 69 0 minecraft:iron_chain", "join", "terrain 0 69 0", "terrain 3 69 0");
        assertTrue(out.contains("terrain at 0 69 0 (LevelSlice): Block{minecraft:iron_chain}[axis=y,waterlogged=false]"
                + " (the mesher sees Block{minecraft:air}) has render shape INVISIBLE, nothing meshed"), String.join("\n", out));
        // A chain with no lantern below stays.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("terrain at 3 69 0 (LevelSlice)") && l.endsWith("size 1.000")));
    }
}
