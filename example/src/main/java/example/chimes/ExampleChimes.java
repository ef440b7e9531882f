package example.chimes;

import dev.ixdevan.swinginglanterns.api.ClientRegistrar;
import dev.ixdevan.swinginglanterns.api.CommonRegistrar;
import dev.ixdevan.swinginglanterns.api.SwingBody;
import dev.ixdevan.swinginglanterns.api.SwingEvent;
import dev.ixdevan.swinginglanterns.api.SwingListener;
import dev.ixdevan.swinginglanterns.api.SwingingLanternsAddon;
import dev.ixdevan.swinginglanterns.api.SwingingLanternsApi;
import dev.ixdevan.swinginglanterns.api.SwingingType;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The add-on: the chime swings like a lantern, tells the server when a player rings it, and lets
 * players walk through it.
 */
public final class ExampleChimes implements SwingingLanternsAddon {
    public static final String MOD_ID = "examplechimes";
    public static final String RING = MOD_ID + ":ring";
    static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Filled by the loader glue when the block-entity type is registered. */
    public static BlockEntityType<ChimeBlockEntity> CHIME_ENTITY;

    @Override
    public String modId() {
        return MOD_ID;
    }

    @Override
    public int requiredApiVersion() {
        return 1;
    }

    @Override
    public void registerCommon(CommonRegistrar registrar) {
        registrar.serverAction(RING, (player, level, blockPos, data) -> {
            BlockPos pos = BlockPos.of(blockPos);
            LOGGER.info("chime at {} {} {} rung by {} (strength {})", pos.getX(), pos.getY(), pos.getZ(),
                    ((ServerPlayer) player).getScoreboardName(), data);
        });
        registrar.playerPassThrough(ChimeType.ID, state -> state instanceof BlockState s && s.getBlock() instanceof ChimeBlock);
    }

    @Override
    public void registerClient(ClientRegistrar registrar) {
        registrar.swingingType(new ChimeType());
    }

    /** The chime: a light body hanging from the block's top, quick to answer the wind. */
    static final class ChimeType implements SwingingType<BlockState> {
        static final String ID = MOD_ID + ":chime";

        @Override
        public String id() {
            return ID;
        }

        @Override
        public boolean claims(BlockState state) {
            return state.getBlock() instanceof ChimeBlock;
        }

        @Override
        public SwingBody body(BlockState state) {
            return SwingBody.builder().pivot(0.5, 1.0, 0.5).suspension(0.6).capsule(0.15, 0.3)
                    .mass(0.5).windResponse(1.5).build();
        }

        @Override
        public SwingListener listener() {
            return ChimeType::onSwing;
        }

        /** A chime the local player or a thrown item set swinging asks the server to ring it. */
        private static void onSwing(SwingEvent event) {
            LOGGER.info("chime swung: {}", event);
            if (event.localPlayer() || event.cause() == SwingEvent.Cause.PROJECTILE) {
                SwingingLanternsApi.requestServerAction(RING, event.blockPos(), (int) Math.round(event.speed() * 100));
            }
        }
    }
}
