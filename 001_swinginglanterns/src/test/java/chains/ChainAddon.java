/*
 * Test add-on that registers one swinging type for hanging chains, claiming every ChainBlock state
 * and giving each a body built from fixed numbers that is marked as hanging from chains.
 */
package chains;

import dev.ixdevan.swinginglanterns.api.ClientRegistrar;
import dev.ixdevan.swinginglanterns.api.SwingBody;
import dev.ixdevan.swinginglanterns.api.SwingingLanternsAddon;
import dev.ixdevan.swinginglanterns.api.SwingingLanternsApi;
import dev.ixdevan.swinginglanterns.api.SwingingType;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A test add-on (mod id freechains) with a chain type, so chains hanging free swing; loaded through {@code StandInRun.testMod}. */
@net.minecraftforge.fml.common.Mod("freechains")
public final class ChainAddon implements SwingingLanternsAddon {
    /**
     * The add-on registers itself with the API when the loader constructs the mod class.
     */
    public ChainAddon(net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext context) {
        SwingingLanternsApi.registerAddon(this);
    }

    public String modId() { return "freechains"; }

    public int requiredApiVersion() { return 1; }

    public void registerClient(ClientRegistrar registrar) {
        // The type is handed to hangingChains rather than as a lantern type.
        registrar.hangingChains(new SwingingType<BlockState>() {
            public String id() { return "freechains:chain"; }
            public boolean claims(BlockState state) { return state.getBlock() instanceof ChainBlock; }
            // Each call builds a new body from the same values: pivot (0.5, 1.0, 0.5), suspension
            // 0.5, capsule 0.1 by 0.4.
            public SwingBody body(BlockState state) {
                return SwingBody.builder().pivot(0.5, 1.0, 0.5).suspension(0.5).capsule(0.1, 0.4).hangsFromChains(true).build();
            }
        });
    }
}
