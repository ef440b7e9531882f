/*
 * Registers the mod's lantern block entity type, starts the shared lantern code, and wires the
 * server-side event listeners. The type is built lazily inside the deferred registry supplier and
 * handed to SwingingLanternBlockEntityTypes in the same step, so shared code and the client
 * renderer see the same instance. Construction works out the running distribution, registers the
 * deferred register on the mod bus, and initialises common code. It then adds listeners for
 * payload registration, chunk loads and player logins, and adds client hooks only on the client.
 * Reflection covers both the distribution lookup and the BlockEntityType constructor, so whichever
 * shape the running NeoForge exposes is used.
 */
package dev.ixdevan.swinginglanterns.neoforge;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.neoforge.client.SwingingLanternsNeoForgeClient;
import dev.ixdevan.swinginglanterns.network.PlayerPassThroughEnabledPayload;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;
import dev.ixdevan.swinginglanterns.util.LanternBlockEntityRefresher;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("swinginglanterns")
public final class SwingingLanternsNeoForge {
	private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
			DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "swinginglanterns");

	/**
	 * Runs only when the block entity registry fires, and pushes the new type to
	 * SwingingLanternBlockEntityTypes before returning it, so shared code never holds a type that
	 * differs from the registered one.
	 */
	private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SwingingLanternBlockEntity>> LANTERN =
			BLOCK_ENTITY_TYPES.register("lantern", () -> {
				BlockEntityType<SwingingLanternBlockEntity> type = createLanternBlockEntityType(
						SwingingLanternBlockEntityTypes.lanternBlocks());
				SwingingLanternBlockEntityTypes.setLantern(type);
				return type;
			});

	public SwingingLanternsNeoForge(IEventBus modBus, ModContainer modContainer) {
		Dist dist = currentDist();
		boolean isClient = dist == Dist.CLIENT;
		boolean dedicatedServer = dist == Dist.DEDICATED_SERVER;
		// Must be attached to the mod bus before registration events fire, or LANTERN is never
		// filled and lanternBlockEntityType() fails.
		BLOCK_ENTITY_TYPES.register(modBus);
		SwingingLanterns.init(isClient, dedicatedServer);

		modBus.addListener(SwingingLanternsNeoForge::registerPayloads);
		var gameBus = NeoForge.EVENT_BUS;
		gameBus.addListener(SwingingLanternsNeoForge::onChunkLoad);
		gameBus.addListener(SwingingLanternsNeoForge::onPlayerJoin);
		// The client class is referenced only behind this check, so a dedicated server never runs
		// its client-only setup.
		if (isClient) {
			SwingingLanternsNeoForgeClient.registerConfigScreen(modContainer);
			SwingingLanternsNeoForgeClient.init(modBus, gameBus);
		}
	}

	private static void registerPayloads(RegisterPayloadHandlersEvent event) {
		// optional() lets a peer that lacks this channel still connect, which is why onPlayerJoin
		// checks hasChannel before sending.
		PayloadRegistrar registrar = event.registrar("swinginglanterns").optional();
		registrar.playToClient(
				PlayerPassThroughEnabledPayload.ID,
				PlayerPassThroughEnabledPayload.CODEC,
				SwingingLanternsNeoForge::handlePlayerPassThroughOnClient);
	}

	public static BlockEntityType<SwingingLanternBlockEntity> lanternBlockEntityType() {
		return LANTERN.get();
	}

	private static void handlePlayerPassThroughOnClient(
			PlayerPassThroughEnabledPayload payload, IPayloadContext context) {
		// The payload carries no data; its arrival alone tells the client that the server allows
		// pass-through, and the flag change is queued onto the main thread through the context.
		context.enqueueWork(SwingingLanternsNeoForgeClient::onPassThroughPayload);
	}

	@SubscribeEvent
	private static void onChunkLoad(ChunkEvent.Load event) {
		// Skips client-side levels so that only the server backfills here; a level that is not a
		// Level instance is not skipped.
		if (event.getLevel() instanceof Level world && world.isClientSide()) {
			return;
		}
		// Only full LevelChunk instances are backfilled, so other chunk kinds reaching this event
		// are ignored.
		if (event.getChunk() instanceof LevelChunk worldChunk) {
			LanternBlockEntityRefresher.backfillLanternBlockEntities(worldChunk);
		}
	}

	@SubscribeEvent
	private static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
		// Sends nothing if the config is not loaded yet or pass-through is off, so clients then
		// keep the default collision behaviour.
		if (event.getEntity() instanceof ServerPlayer player
				&& SwingingLanterns.CONFIG != null
				&& SwingingLanterns.CONFIG.playerPassThroughLanternColliders) {
			// Because the channel is optional, a client without the mod can join; sending to it
			// would target a channel it does not have.
			if (!player.connection.hasChannel(PlayerPassThroughEnabledPayload.ID)) {
				return;
			}
			PacketDistributor.sendToPlayer(player, PlayerPassThroughEnabledPayload.INSTANCE);
		}
	}

	/**
	 * Tries a static getDist() method first and falls back to a static dist field, covering both
	 * API shapes; if neither exists, startup fails with an IllegalStateException.
	 */
	private static Dist currentDist() {
		try {
			return (Dist) FMLEnvironment.class.getMethod("getDist").invoke(null);
		} catch (ReflectiveOperationException ignored) {
			try {
				return (Dist) FMLEnvironment.class.getField("dist").get(null);
			} catch (ReflectiveOperationException exception) {
				throw new IllegalStateException("Unable to resolve NeoForge distribution", exception);
			}
		}
	}

	/**
	 * Tries three constructor shapes in order, namely supplier, Set and data fixer Type (passed
	 * null), then supplier and Set, then supplier and Block array, and uses the first one found.
	 * The LinkedHashSet keeps the blocks in their given order and drops duplicates.
	 */
	@SuppressWarnings("unchecked")
	private static BlockEntityType<SwingingLanternBlockEntity> createLanternBlockEntityType(Block[] blocks) {
		BlockEntityType.BlockEntitySupplier<SwingingLanternBlockEntity> factory = SwingingLanternBlockEntity::new;
		LinkedHashSet<Block> validBlocks = new LinkedHashSet<>(Arrays.asList(blocks));
		try {
			Class<?> dataFixerType = Class.forName("com.mojang.datafixers.types.Type");
			Constructor<?> constructor = findBlockEntityTypeConstructor(
					BlockEntityType.BlockEntitySupplier.class, Set.class, dataFixerType);
			if (constructor != null) {
				return (BlockEntityType<SwingingLanternBlockEntity>) constructor.newInstance(factory, validBlocks, null);
			}
			constructor = findBlockEntityTypeConstructor(
					BlockEntityType.BlockEntitySupplier.class, Set.class);
			if (constructor != null) {
				return (BlockEntityType<SwingingLanternBlockEntity>) constructor.newInstance(factory, validBlocks);
			}
			constructor = findBlockEntityTypeConstructor(
					BlockEntityType.BlockEntitySupplier.class, Block[].class);
			if (constructor != null) {
				// The array is cast to Object so that newInstance treats it as the single Block[]
				// argument, not as its own varargs list.
				return (BlockEntityType<SwingingLanternBlockEntity>) constructor.newInstance(factory, (Object) blocks);
			}
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Unable to create Swinging Lantern block entity type on NeoForge", exception);
		}
		// Reached only when none of the three public constructors exists.
		throw new IllegalStateException("No compatible NeoForge BlockEntityType constructor found");
	}

	/**
	 * Returns null instead of throwing, so the caller can move on to the next shape;
	 * getConstructor sees only public constructors.
	 */
	private static Constructor<?> findBlockEntityTypeConstructor(Class<?>... parameterTypes) {
		try {
			return BlockEntityType.class.getConstructor(parameterTypes);
		} catch (NoSuchMethodException ignored) {
			return null;
		}
	}
}
