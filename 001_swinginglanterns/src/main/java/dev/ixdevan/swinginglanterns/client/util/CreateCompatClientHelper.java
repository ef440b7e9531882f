/*
 * Connects the lantern physics to moving contraptions from a library that may be absent, reaching
 * it only through reflection. A contraption's render level (a BlockGetter) is mapped to a
 * FrameHandle for its contraption entity. The mapping is made either when a client contraption is
 * registered or by scanning a handler's loadedContraptions. The sampling and transform methods
 * then call the entity's toGlobalVector, reverseRotation, toLocalVector and getContactPointMotion
 * to move between local and world space. Rendered-block filtering turns static lantern and chain
 * states into air where a dynamic lantern block entity exists, and ensureContraptionLanterns
 * installs those block entities; attack clicks are ray-traced once per render level per click and
 * given to the lantern whose column was hit.
 */
package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.physics.LanternAttackClick;
import dev.ixdevan.swinginglanterns.physics.LanternFrameSpin;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class CreateCompatClientHelper {
    /**
     * Handler class names that discoverFrame probes in this order for a static loadedContraptions
     * field. Both package families are listed; a class that fails to load is skipped, so only the
     * ones present at runtime take part.
     */
    private static final String[] CONTRAPTION_HANDLER_CLASSES = {
            "com.simibubi.create.content.contraptions.ContraptionHandler",
            "com.simibubi.create.content.contraptions.ContraptionHandlerClient",
            "com.zurrtum.create.content.contraptions.ContraptionHandler",
            "com.zurrtum.create.client.content.contraptions.ContraptionHandlerClient"
    };

    /**
     * Client handler classes that may offer getRayInputs and rayTraceContraption.
     * preferredClientHandlerClasses chooses their order from the entity's package.
     */
    private static final String[] CONTRAPTION_HANDLER_CLIENT_CLASSES = {
            "com.simibubi.create.content.contraptions.ContraptionHandlerClient",
            "com.zurrtum.create.client.content.contraptions.ContraptionHandlerClient"
    };

    /**
     * Maps each render level to its contraption entity handle. Weak keys let a discarded render
     * level drop its entry, and the handle holds only weak references, so this cache keeps neither
     * the level nor the entity alive. Reads and writes are also wrapped in synchronized blocks on
     * the map.
     */
    private static final Map<BlockGetter, FrameHandle> FRAME_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Holds the ray-trace result of the current click per render level; AttackProbe.MISS marks a
     * level that was probed without a hit, so it is not traced again. This plain map is only
     * touched inside the synchronized methods onAttackClick and consumeContraptionAttackResult.
     */
    private static final Map<BlockGetter, AttackProbe> ATTACK_PROBES = new WeakHashMap<>();

    /**
     * Reflection caches. An empty Optional records a failed lookup so it is never retried, because
     * computeIfAbsent cannot store null. Method entries are keyed by the runtime classes of the
     * arguments.
     */
    private static final ConcurrentMap<String, Optional<Class<?>>> CLASS_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<MethodKey, Optional<Method>> METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<FieldKey, Optional<Field>> FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * Holds the (Function, Iterable) constructor for each rendered-blocks class, used to rebuild
     * that object with a filtered lookup.
     */
    private static final ConcurrentMap<Class<?>, Optional<Constructor<?>>> RENDERED_BLOCKS_CONSTRUCTORS = new ConcurrentHashMap<>();

    /**
     * Set the first time a static block is hidden, so the info message is logged once per run.
     */
    private static boolean loggedStaticFilter;

    private CreateCompatClientHelper() {
    }

    /**
     * Seeds FRAME_CACHE directly from a client contraption, so discoverFrame does not have to
     * scan. getRenderLevel is required, because invokeNoArg throws if it is absent. The
     * contraption comes from getContraption or, if that method is missing or returns null, from a
     * contraption field. The entity is read from that contraption's entity field. Any reflective
     * or runtime failure is swallowed and leaves the cache unchanged.
     */
    public static void registerClientContraption(Object clientContraption) {
        if (clientContraption == null) {
            return;
        }
        try {
            Object renderLevel = invokeNoArg(clientContraption, "getRenderLevel");
            Object contraption = invokeNoArgOrNull(clientContraption, "getContraption");
            if (contraption == null) {
                contraption = readField(clientContraption, "contraption");
            }
            Object entity = contraption == null ? null : readField(contraption, "entity");
            registerFrame(renderLevel, entity, contraption, clientContraption);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Overload without a client contraption. hasDynamicLantern then returns false for every
     * position, so the rebuilt copy hides nothing.
     */
    public static Object filterRenderedBlocks(Object renderedBlocks) {
        return filterRenderedBlocks(null, renderedBlocks);
    }

    /**
     * Returns a copy of the rendered-blocks object with the same positions, whose lookup passes
     * each state through filterStaticCreateBlockState. The original object is returned unchanged
     * if lookup or positions is missing, if no matching constructor exists, or if anything throws.
     */
    public static Object filterRenderedBlocks(Object clientContraption, Object renderedBlocks) {
        if (renderedBlocks == null) {
            return null;
        }
        try {
            Function<BlockPos, BlockState> lookup = (Function<BlockPos, BlockState>) invokeNoArg(renderedBlocks, "lookup");
            Iterable<BlockPos> positions = (Iterable<BlockPos>) invokeNoArg(renderedBlocks, "positions");
            if (lookup == null || positions == null) {
                return renderedBlocks;
            }

            // The filter runs lazily on each lookup. It is given the unfiltered lookup, so a chain
            // walk sees the real states below it rather than air already substituted for a hidden
            // lantern.
            Function<BlockPos, BlockState> filteredLookup = pos -> filterStaticCreateBlockState(clientContraption, lookup, pos, lookup.apply(pos));
            Constructor<?> constructor = findRenderedBlocksConstructor(renderedBlocks.getClass());
            if (constructor == null) {
                return renderedBlocks;
            }
            return constructor.newInstance(filteredLookup, positions);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return renderedBlocks;
        }
    }

    /**
     * Public entry without a client contraption. As with the one-argument filterRenderedBlocks,
     * the state is always returned unchanged, because hasDynamicLantern needs a contraption.
     */
    public static BlockState filterStaticCreateBlockState(Function<BlockPos, BlockState> lookup, BlockPos pos, BlockState state) {
        return filterStaticCreateBlockState(null, lookup, pos, state);
    }

    /**
     * Replaces a lantern or chain state with default air when a dynamic lantern draws it instead,
     * so the static model and the swinging one are not both rendered.
     */
    private static BlockState filterStaticCreateBlockState(Object clientContraption, Function<BlockPos, BlockState> lookup, BlockPos pos, BlockState state) {
        if (shouldHideStaticCreateBlock(clientContraption, lookup, pos, state)) {
            logStaticFilter();
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Deprecated
    public static boolean shouldForceContraptionRender(Object contraptionEntity) {
        // Static Create lantern geometry is hidden through the filtered renderedBlocks copy instead.
        return false;
    }

    /**
     * Samples the centre of the block: localPos (1, 2, 3) is sampled at local (1.5, 2.5, 3.5).
     */
    public static FrameSample sampleFrame(BlockGetter virtualWorld, BlockPos localPos, float partialTick) {
        if (virtualWorld == null || localPos == null) {
            return FrameSample.INVALID;
        }
        return sampleFrame(virtualWorld, localPos.getX() + 0.5D, localPos.getY() + 0.5D, localPos.getZ() + 0.5D, partialTick);
    }

    // Esiti dei colpi gia' segnalati: ognuno si scrive una volta sola.
    private static final Set<String> REPORTED_ATTACK_STAGES =
            Collections.synchronizedSet(new HashSet<>());

    // Motivi di scarto del frame gia' segnalati, per classe di mondo e fase: ognuno si scrive una volta sola.
    private static final Set<String> REPORTED_FRAME_FAILURES =
            Collections.synchronizedSet(new HashSet<>());

    /**
     * Logs only while the debug overlay keybind option is on, and only the first time each pair of
     * render level class and stage is seen. The add on the synchronized set checks and records the
     * pair in one step. A null world is keyed as "?".
     */
    private static void reportFrameFailure(Object virtualWorld, String stage, Throwable cause) {
        if (SwingingLanterns.CONFIG == null
                || !SwingingLanterns.CONFIG.debugOverlayKeybindEnabled) {
            return;
        }
        String key = virtualWorld == null ? "?" : virtualWorld.getClass().getName();
        synchronized (REPORTED_FRAME_FAILURES) {
            if (!REPORTED_FRAME_FAILURES.add(key + "|" + stage)) {
                return;
            }
        }
        SwingingLanterns.LOGGER.info(
                "[SL-CREATE] nessun frame per {}: fallito a {}{}",
                key, stage, cause == null ? "" : " (" + cause + ")");
    }

    /**
     * Builds a FrameSample for one local point. The world position comes from toGlobalVector and
     * the world velocity from getContactPointMotion at that point. That velocity rotated into
     * local axes and world down in local axes are also stored. Non-finite coordinates, a missing
     * entity, a non-Vec3 transform or any exception give FrameSample.INVALID. A sample whose
     * entity fails isFrameValid is still built, with valid set to false.
     */
    public static FrameSample sampleFrame(BlockGetter virtualWorld, double localX, double localY, double localZ, float partialTick) {
        if (virtualWorld == null || !Double.isFinite(localX) || !Double.isFinite(localY) || !Double.isFinite(localZ)) {
            return FrameSample.INVALID;
        }
        FrameHandle frame = resolveFrame(virtualWorld);
        Object entityObject = frame == null ? null : frame.entity();
        if (entityObject == null) {
            reportFrameFailure(virtualWorld,
                    frame == null ? "resolveFrame (nessun handle)" : "handle senza entita", null);
            return FrameSample.INVALID;
        }
        try {
            Vec3 localPoint = new Vec3(localX, localY, localZ);
            Object transformed = invokeCompatible(entityObject, "toGlobalVector", localPoint, partialTick);
            if (!(transformed instanceof Vec3 worldPosition)) {
                reportFrameFailure(virtualWorld, "toGlobalVector non ha restituito un vettore", null);
                return FrameSample.INVALID;
            }

            Vec3 worldVelocity = getContactPointVelocity(entityObject, worldPosition);
            Vec3 localVelocity = worldDirectionToLocal(entityObject, worldVelocity, partialTick);
            // Gravity is world down (0, -1, 0) expressed in local axes and normalized. A near-zero
            // result falls back to world down unchanged.
            Vec3 localGravity = normalizedOrFallback(
                    worldDirectionToLocal(entityObject, new Vec3(0.0D, -1.0D, 0.0D), partialTick),
                    new Vec3(0.0D, -1.0D, 0.0D));
            // A frame object that is not an Entity still yields a sample, with a null real level
            // and entity id -1.
            Entity entity = entityObject instanceof Entity typed ? typed : null;
            Level realWorld = entity == null ? null : entity.level();
            int entityId = entity == null ? -1 : entity.getId();
            boolean valid = isFrameValid(entityObject, entity);
            if (!valid) {
                reportFrameFailure(virtualWorld, "isFrameValid ha detto no (entita non viva o non pronta)", null);
            }
            return new FrameSample(realWorld, worldPosition, worldVelocity, localVelocity, localGravity, entityId, valid);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            reportFrameFailure(virtualWorld, "eccezione durante il campionamento", failure);
            return FrameSample.INVALID;
        }
    }

    /**
     * Converts a local point to world space with toGlobalVector. Unlike sampleFrame, it neither
     * centres nor checks the coordinates. It returns null when no frame resolves, the call throws
     * or the result is not a Vec3.
     */
    public static Vec3 localPointToWorld(BlockGetter virtualWorld, double localX, double localY, double localZ, float partialTick) {
        FrameHandle frame = virtualWorld == null ? null : resolveFrame(virtualWorld);
        Object entityObject = frame == null ? null : frame.entity();
        if (entityObject == null) {
            return null;
        }
        try {
            Object value = invokeCompatible(entityObject, "toGlobalVector", new Vec3(localX, localY, localZ), partialTick);
            return value instanceof Vec3 transformed ? transformed : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Rotates a local direction into world axes using applyRotation alone, with no translation.
     * Any failure gives null.
     */
    public static Vec3 localDirectionToWorld(BlockGetter virtualWorld, Vec3 direction, float partialTick) {
        FrameHandle frame = virtualWorld == null ? null : resolveFrame(virtualWorld);
        Object entityObject = frame == null ? null : frame.entity();
        if (entityObject == null || direction == null) {
            return null;
        }
        try {
            Object value = invokeCompatible(entityObject, "applyRotation", direction, partialTick);
            return value instanceof Vec3 transformed ? transformed : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    // Spin della contraption attorno a un ancoraggio, espresso negli assi locali: si misura la
    // velocita' di contatto in tre punti a distanza unitaria lungo gli assi e dalle differenze
    // rispetto all'ancoraggio si ricava la rotazione.
    public static double[] angularVelocityBody(BlockGetter virtualWorld, Vec3 worldAnchor, float partialTick) {
        // With anchor velocity base, each column is the velocity one world unit away along a world
        // axis minus base. For a rigid rotation with spin (0, 1, 0), column X is (0, 1, 0) × (1,
        // 0, 0) = (0, 0, -1). LanternFrameSpin.deltaRotationToSpin reads the spin back from the
        // three columns.
        FrameHandle frame = virtualWorld == null ? null : resolveFrame(virtualWorld);
        Object entityObject = frame == null ? null : frame.entity();
        if (entityObject == null || worldAnchor == null) {
            return null;
        }
        Vec3 base = getContactPointVelocity(entityObject, worldAnchor);
        if (base == null) {
            return null;
        }

        double[] columnX = probeColumn(entityObject, worldAnchor, base, 1.0D, 0.0D, 0.0D);
        double[] columnY = probeColumn(entityObject, worldAnchor, base, 0.0D, 1.0D, 0.0D);
        double[] columnZ = probeColumn(entityObject, worldAnchor, base, 0.0D, 0.0D, 1.0D);
        if (columnX == null || columnY == null || columnZ == null) {
            return null;
        }

        double[] worldSpin = new double[3];
        if (!LanternFrameSpin.deltaRotationToSpin(
                columnX, columnY, columnZ, worldSpin)) {
            // A false return rejects the measurement, so the caller gets null instead of a
            // doubtful spin.
            reportFrameFailure(virtualWorld, "la rotazione misurata non e' plausibile", null);
            return null;
        }
        // A zero spin is returned as is and skips the reflective rotation, since a zero vector is
        // the same in any axes.
        if (worldSpin[0] == 0.0D && worldSpin[1] == 0.0D && worldSpin[2] == 0.0D) {
            return worldSpin;
        }

        // L'asse e' una direzione: va ruotato negli assi locali, non traslato.
        Vec3 local = worldDirectionToLocal(entityObject,
                new Vec3(worldSpin[0], worldSpin[1], worldSpin[2]), partialTick);
        return local == null ? null : new double[]{local.x, local.y, local.z};
    }

    /**
     * Finite difference: the velocity at worldAnchor plus the offset, minus the anchor velocity
     * base. An anchor moving at (1, 0, 0) with the probed point at (1, 0, -1) gives the column (0,
     * 0, -1).
     */
    private static double[] probeColumn(Object entityObject, Vec3 worldAnchor, Vec3 base,
                                        double offsetX, double offsetY, double offsetZ) {
        Vec3 probed = getContactPointVelocity(entityObject,
                new Vec3(worldAnchor.x + offsetX, worldAnchor.y + offsetY, worldAnchor.z + offsetZ));
        return probed == null
                ? null : new double[]{probed.x - base.x, probed.y - base.y, probed.z - base.z};
    }

    /**
     * Resolves the frame for the render level, then rotates the direction into local axes. Null
     * when there is no live entity or no direction.
     */
    public static Vec3 worldDirectionToLocal(BlockGetter virtualWorld, Vec3 direction, float partialTick) {
        FrameHandle frame = virtualWorld == null ? null : resolveFrame(virtualWorld);
        Object entityObject = frame == null ? null : frame.entity();
        return entityObject == null || direction == null ? null : worldDirectionToLocal(entityObject, direction, partialTick);
    }

    /**
     * Contact velocity at a world point. When getContactPointMotion is unavailable, it falls back
     * to the entity's delta movement, or to zero for a non-Entity.
     */
    public static Vec3 contactPointVelocity(BlockGetter virtualWorld, Vec3 worldPosition) {
        FrameHandle frame = virtualWorld == null ? null : resolveFrame(virtualWorld);
        Object entityObject = frame == null ? null : frame.entity();
        return entityObject == null || worldPosition == null ? null : getContactPointVelocity(entityObject, worldPosition);
    }

    /**
     * Ignored without a player or for a spectator. Otherwise it records the click and clears
     * ATTACK_PROBES, so every render level is ray-traced afresh for this click. It synchronizes on
     * the class together with consumeContraptionAttackResult.
     */
    public static synchronized void onAttackClick(int knockbackLevel) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || client.player.isSpectator()) {
            return;
        }
        LanternAttackClick.record(knockbackLevel);
        // Una sonda per colpo: quelle del colpo precedente non valgono piu'.
        ATTACK_PROBES.clear();
        reportAttack("clic registrato", null);
    }

    /**
     * Logs each distinct stage text once, and only while the debug overlay option is on. The
     * detail is appended but is not part of the key, so the same stage with a different detail is
     * not logged again.
     */
    private static void reportAttack(String stage, Object detail) {
        if (SwingingLanterns.CONFIG == null
                || !SwingingLanterns.CONFIG.debugOverlayKeybindEnabled) {
            return;
        }
        if (!REPORTED_ATTACK_STAGES.add(stage)) {
            return;
        }
        SwingingLanterns.LOGGER.info(
                "[SL-CREATE] colpo su contraption: {}{}", stage, detail == null ? "" : " (" + detail + ")");
    }

    /**
     * Called per lantern while a click is pending. The first call for a render level ray-traces
     * and stores the outcome, or MISS, so other lanterns in that level reuse it without tracing
     * again. Only the lantern whose own block or chain column was struck gets a result. Even then,
     * LanternAttackClick.claim must succeed, otherwise null is returned.
     */
    public static synchronized ContraptionAttack consumeContraptionAttackResult(BlockGetter virtualWorld, BlockPos lanternPos, int chainCount) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || virtualWorld == null || lanternPos == null || !LanternAttackClick.pending()) {
            return null;
        }
        AttackProbe probe = ATTACK_PROBES.get(virtualWorld);
        if (probe == null) {
            probe = findContraptionHit(virtualWorld);
            ATTACK_PROBES.put(virtualWorld, probe == null ? AttackProbe.MISS : probe);
        }
        if (probe == null || probe == AttackProbe.MISS || probe.hitLocalPos() == null) {
            return null;
        }
        if (!isLanternOrChainHit(lanternPos, chainCount, probe.hitLocalPos())) {
            reportAttack("colpito un altro blocco della contraption",
                    probe.hitLocalPos() + " contro lanterna " + lanternPos + " +" + chainCount + " anelli");
            return null;
        }
        boolean lanternHit = lanternPos.equals(probe.hitLocalPos());
        // Counts links upward from the lantern starting at 0. A lantern at y 10 hit at y 12 gives
        // 12 - 10 - 1 = 1, the second link; -1 marks a hit on the lantern block itself.
        int linkIndex = lanternHit ? -1 : probe.hitLocalPos().getY() - lanternPos.getY() - 1;
        // Gives the fractional height of the hit inside the struck block, clamped to 0..1: a hit
        // at local y 12.3 on the block at y 12 gives 0.3.
        float linkOffset = lanternHit
                ? clamp01((float) (probe.localHitLocation().y - lanternPos.getY()))
                : clamp01((float) (probe.localHitLocation().y - probe.hitLocalPos().getY()));
        // Reached only after the hit has been matched to this lantern; if the claim fails, no
        // attack is returned.
        if (!LanternAttackClick.claim()) {
            return null;
        }
        reportAttack("colpo assegnato", lanternPos);
        return new ContraptionAttack(probe.localDirection(), probe.localHitLocation(),
                probe.hitLocalPos(), lanternHit, linkIndex, linkOffset, probe.entityId(),
                LanternAttackClick.knockbackLevel());
    }

    /**
     * Runs the full match and claim of consumeContraptionAttackResult and reports only whether an
     * attack resulted.
     */
    @Deprecated
    public static boolean consumeContraptionAttack(BlockGetter virtualWorld, BlockPos lanternPos, int chainCount) {
        return consumeContraptionAttackResult(virtualWorld, lanternPos, chainCount) != null;
    }

    /**
     * Hides a lantern only when its position has a dynamic lantern block entity. Hides a chain
     * only when chain animation is enabled and walking down from it reaches such a lantern. Every
     * other state is kept.
     */
    private static boolean shouldHideStaticCreateBlock(Object clientContraption, Function<BlockPos, BlockState> lookup, BlockPos pos, BlockState state) {
        if (LanternChainHelper.isSupportedHangingLantern(state)) {
            return hasDynamicLantern(clientContraption, pos);
        }
        if (LanternChainHelper.isChainAnimationEnabled() && LanternChainHelper.isChain(state)) {
            BlockPos connectedLantern = findConnectedLantern(lookup, pos);
            return connectedLantern != null && hasDynamicLantern(clientContraption, connectedLantern);
        }
        return false;
    }

    /**
     * Walks straight down through consecutive chain states for at most MAX_CHAIN_SEGMENTS steps.
     * The first non-chain state ends the walk and is returned only if it is a supported hanging
     * lantern. Chains at y 5 and 4 over a lantern at y 3 return y 3 after two steps. A longer run,
     * or a run ending on another block, gives null.
     */
    private static BlockPos findConnectedLantern(Function<BlockPos, BlockState> lookup, BlockPos chainPos) {
        BlockPos.MutableBlockPos cursor = chainPos.mutable();
        for (int i = 0; i < LanternChainHelper.MAX_CHAIN_SEGMENTS; i++) {
            cursor.move(0, -1, 0);
            BlockState state = lookup.apply(cursor);
            if (!LanternChainHelper.isChain(state)) {
                // immutable() is needed because cursor is reused as it moves.
                return LanternChainHelper.isSupportedHangingLantern(state) ? cursor.immutable() : null;
            }
        }
        return null;
    }

    private static void logStaticFilter() {
        if (!loggedStaticFilter) {
            loggedStaticFilter = true;
            SwingingLanterns.LOGGER.info("Swinging Lanterns Create compatibility is hiding static contraption lantern geometry.");
        }
    }

    // Report diagnostici: ognuno si scrive una volta sola.
    private static boolean reportedConstructed;
    private static boolean reportedContraption;

    /**
     * Logs the class name of the first client contraption reported, only while the debug option is
     * on; later calls do nothing.
     */
    public static void reportContraptionConstructed(Object clientContraption) {
        if (SwingingLanterns.CONFIG == null
                || !SwingingLanterns.CONFIG.debugOverlayKeybindEnabled) {
            return;
        }
        if (reportedConstructed) {
            return;
        }
        reportedConstructed = true;
        SwingingLanterns.LOGGER.info(
                "[SL-CREATE] costruita: {}", clientContraption == null ? "null" : clientContraption.getClass().getName());
    }

    /**
     * Logs a single summary of an ensureContraptionLanterns run, the first one seen while the
     * debug option is on. The summary holds the stage reached and the three counters.
     */
    private static void reportContraption(String stage, int scanned, int lanterns, int installed, Throwable cause) {
        if (SwingingLanterns.CONFIG == null
                || !SwingingLanterns.CONFIG.debugOverlayKeybindEnabled) {
            return;
        }
        if (reportedContraption) {
            return;
        }
        reportedContraption = true;
        SwingingLanterns.LOGGER.info(
                "[SL-CREATE] contraption: fase={} posizioni={} lanterne={} installate={}{}",
                stage, scanned, lanterns, installed, cause == null ? "" : " " + cause);
    }

    /**
     * For each rendered position whose state is a supported hanging lantern without any block
     * entity, it creates a SwingingLanternBlockEntity, installs it in the render level and appends
     * it to renderedBlockEntities with its render bit set. Lanterns that already have a block
     * entity are skipped, so a repeated call adds no duplicates. An early return on a missing
     * piece logs nothing; an exception is logged with the stage it reached.
     */
    public static void ensureContraptionLanterns(Object clientContraption) {
        // La fase raggiunta finisce nel report, cosi' un errore dice anche dove e' avvenuto.
        String stage = "chiamato";
        int scanned = 0;
        int lanterns = 0;
        int installed = 0;
        try {
            if (clientContraption == null) {
                stage = "contraption nulla";
                return;
            }
            stage = "getRenderLevel";
            Object level = invokeNoArg(clientContraption, "getRenderLevel");
            if (!(level instanceof Level worldView)) {
                return;
            }

            stage = "getRenderedBlocks";
            Object renderedBlocks = invokeNoArg(clientContraption, "getRenderedBlocks");
            if (renderedBlocks == null) {
                return;
            }
            stage = "positions";
            Object positionsObject = invokeNoArg(renderedBlocks, "positions");
            if (!(positionsObject instanceof Iterable<?> positions)) {
                return;
            }
            stage = "campo renderedBlockEntities";
            Object renderedObject = readField(clientContraption, "renderedBlockEntities");
            if (!(renderedObject instanceof List<?> rendered)) {
                return;
            }
            stage = "campo shouldRenderBlockEntities";
            Object shouldRenderObject = readField(clientContraption, "shouldRenderBlockEntities");
            if (!(shouldRenderObject instanceof BitSet shouldRender)) {
                return;
            }

            stage = "scansione";
            @SuppressWarnings("unchecked")
            List<Object> renderedList = (List<Object>) rendered;
            for (Object candidate : positions) {
                if (!(candidate instanceof BlockPos pos)) {
                    continue;
                }
                scanned++;
                BlockState state = worldView.getBlockState(pos);
                if (!LanternChainHelper.isSupportedHangingLantern(state)) {
                    continue;
                }
                lanterns++;
                if (worldView.getBlockEntity(pos) != null) {
                    continue;
                }

                // immutable() keeps the stored key and the block entity's position fixed even if
                // the iteration hands out a reused mutable position.
                SwingingLanternBlockEntity lantern = new SwingingLanternBlockEntity(pos.immutable(), state);
                // The level is attached before the block entity is installed into it.
                lantern.setLevel(worldView);
                try {
                    // If this call throws, the lantern is put directly into the level's
                    // blockEntities map. A level without such a map skips the lantern, which is
                    // then neither installed nor added to the render list.
                    invokeCompatible(worldView, "setBlockEntity", lantern);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    Object blockEntitiesObject = readField(worldView, "blockEntities");
                    if (!(blockEntitiesObject instanceof Map<?, ?> byPosition)) {
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    Map<Object, Object> typed = (Map<Object, Object>) byPosition;
                    typed.put(pos.immutable(), lantern);
                }

                // The bit index is the list size before the add, which is the index the lantern
                // will occupy. With 4 entities already rendered, bit 4 is set and the lantern
                // becomes element 4, keeping the BitSet aligned with the list.
                shouldRender.set(renderedList.size());
                renderedList.add(lantern);
                installed++;
            }
            stage = "completato";
        } catch (ReflectiveOperationException | RuntimeException e) {
            reportContraption(stage + " (eccezione)", scanned, lanterns, installed, e);
            return;
        }
        reportContraption(stage, scanned, lanterns, installed, null);
    }

    /**
     * True when the render level has a SwingingLanternBlockEntity at pos, or any block entity on a
     * supported hanging lantern state. A null contraption, a level that is not a BlockGetter, or a
     * failure gives false, which keeps the static geometry visible.
     */
    private static boolean hasDynamicLantern(Object clientContraption, BlockPos pos) {
        if (clientContraption == null) {
            return false;
        }
        try {
            Object level = invokeNoArg(clientContraption, "getRenderLevel");
            if (!(level instanceof BlockGetter view)) {
                return false;
            }
            if (view.getBlockEntity(pos) instanceof SwingingLanternBlockEntity) {
                return true;
            }
            return view.getBlockEntity(pos) != null && LanternChainHelper.isSupportedHangingLantern(view.getBlockState(pos));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Ray-traces the player's view against the contraption through the client handler classes in
     * preferred order and returns the first hit. getRayInputs is tried with the player alone, then
     * with the client and the player, and its pair gives the origin and target. The ray direction
     * is mapped to local axes at partial tick 1.0 and normalized, or set to zero if both ends
     * coincide. A failing class is reported and the next one tried.
     */
    private static AttackProbe findContraptionHit(BlockGetter virtualWorld) {
        FrameHandle frame = resolveFrame(virtualWorld);
        Object contraptionEntity = frame == null ? null : frame.entity();
        if (contraptionEntity == null) {
            return null;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return null;
        }
        boolean sawHandler = false;
        for (String className : preferredClientHandlerClasses(contraptionEntity)) {
            try {
                Class<?> handlerClass = loadClass(className);
                if (handlerClass == null) {
                    continue;
                }
                sawHandler = true;
                Object rayInputs = invokeStaticCompatible(handlerClass, "getRayInputs", client.player);
                if (rayInputs == null) {
                    rayInputs = invokeStaticCompatible(handlerClass, "getRayInputs", client, client.player);
                }
                if (rayInputs == null) {
                    reportAttack("getRayInputs non ha risposto", className);
                    continue;
                }
                Object first = invokeNoArg(rayInputs, "getFirst");
                Object second = invokeNoArg(rayInputs, "getSecond");
                if (!(first instanceof Vec3 origin) || !(second instanceof Vec3 target)) {
                    reportAttack("getRayInputs non ha dato una coppia di vettori", className);
                    continue;
                }
                Object hitObject = invokeStaticCompatible(handlerClass, "rayTraceContraption", origin, target, contraptionEntity);
                if (!(hitObject instanceof BlockHitResult hit)) {
                    reportAttack(hitObject == null
                                    ? "il raggio non ha trovato nulla sulla contraption"
                                    : "rayTraceContraption ha restituito un tipo inatteso",
                            origin + " -> " + target);
                    continue;
                }
                // immutable() because the hit position outlives this call inside ATTACK_PROBES.
                BlockPos hitPos = hit.getBlockPos().immutable();
                Vec3 localHit = hit.getLocation();
                Vec3 localOrigin = toLocalPoint(contraptionEntity, origin, 1.0F);
                Vec3 localTarget = toLocalPoint(contraptionEntity, target, 1.0F);
                if (localOrigin == null || localTarget == null) {
                    continue;
                }
                Vec3 localDirection = localTarget.subtract(localOrigin);
                if (localDirection.lengthSqr() > 1.0E-10D) {
                    localDirection = localDirection.normalize();
                } else {
                    localDirection = Vec3.ZERO;
                }
                int entityId = contraptionEntity instanceof Entity entity ? entity.getId() : -1;
                return new AttackProbe(hitPos, localHit, localDirection, entityId);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                reportAttack("la sonda e' esplosa su " + className, failure);
            }
        }
        if (!sawHandler) {
            reportAttack("nessuna classe handler di Create trovata", contraptionEntity.getClass().getName());
        }
        return null;
    }

    /**
     * Checks class names up the whole superclass chain, stopping before Object. A subclass of a
     * class whose name ends in ContraptionEntity or GlueEntity therefore also matches.
     */
    public static boolean isContraptionEntity(Object entity) {
        if (entity == null) {
            return false;
        }
        for (Class<?> type = entity.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            String name = type.getName();
            if (name.endsWith("ContraptionEntity") || name.endsWith("GlueEntity")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entities from the com.zurrtum. package try the zurrtum client class first, all others try it
     * second; both classes are always listed.
     */
    private static List<String> preferredClientHandlerClasses(Object entity) {
        String name = entity.getClass().getName();
        if (name.startsWith("com.zurrtum.")) {
            return List.of(CONTRAPTION_HANDLER_CLIENT_CLASSES[1], CONTRAPTION_HANDLER_CLIENT_CLASSES[0]);
        }
        return List.of(CONTRAPTION_HANDLER_CLIENT_CLASSES[0], CONTRAPTION_HANDLER_CLIENT_CLASSES[1]);
    }

    /**
     * Returns a cached handle while its entity is still reachable; a handle whose weak entity
     * reference has cleared counts as a miss. The lock is released during discovery, so two
     * concurrent misses may both scan, and the later put wins. A failed discovery is not cached
     * and is retried on the next call.
     */
    private static FrameHandle resolveFrame(BlockGetter virtualWorld) {
        synchronized (FRAME_CACHE) {
            FrameHandle cached = FRAME_CACHE.get(virtualWorld);
            if (cached != null && cached.entity() != null) {
                return cached;
            }
        }

        FrameHandle discovered = discoverFrame(virtualWorld);
        if (discovered != null) {
            synchronized (FRAME_CACHE) {
                FRAME_CACHE.put(virtualWorld, discovered);
            }
        }
        return discovered;
    }

    /**
     * Scans each loadable handler's static loadedContraptions and calls get with the client level
     * to obtain an entity map. It returns the first entity whose client contraption's render level
     * is the same object as virtualWorld, compared by identity. Weak reference values are
     * dereferenced and cleared ones skipped. An exception abandons the rest of that handler and
     * moves on to the next. Without a client level the result is null.
     */
    private static FrameHandle discoverFrame(BlockGetter virtualWorld) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) {
            return null;
        }
        for (String handlerName : CONTRAPTION_HANDLER_CLASSES) {
            try {
                Class<?> handlerClass = loadClass(handlerName);
                if (handlerClass == null) {
                    continue;
                }
                Object loadedContraptions = readStaticField(handlerClass, "loadedContraptions");
                if (loadedContraptions == null) {
                    continue;
                }
                Object mapObject = invokeCompatible(loadedContraptions, "get", client.level);
                if (!(mapObject instanceof Map<?, ?> map)) {
                    continue;
                }
                for (Object value : map.values()) {
                    Object entity = value instanceof WeakReference<?> weak ? weak.get() : value;
                    if (entity == null) {
                        continue;
                    }
                    Object contraption = invokeNoArg(entity, "getContraption");
                    Object clientContraption = resolveClientContraption(contraption);
                    Object renderLevel = clientContraption == null ? null : invokeNoArg(clientContraption, "getRenderLevel");
                    if (renderLevel == virtualWorld) {
                        return registerFrame(renderLevel, entity, contraption, clientContraption);
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Prefers a client contraption already held in the clientContraption AtomicReference field. If
     * the field is absent, of another type or empty, it calls getOrCreateClientContraptionLazy,
     * and returns null if that method does not exist.
     */
    private static Object resolveClientContraption(Object contraption) throws ReflectiveOperationException {
        if (contraption == null) {
            return null;
        }
        Object reference = readField(contraption, "clientContraption");
        if (reference instanceof AtomicReference<?> atomicReference) {
            Object value = atomicReference.get();
            if (value != null) {
                return value;
            }
        }
        return invokeNoArgOrNull(contraption, "getOrCreateClientContraptionLazy");
    }

    /**
     * Stores a handle only for a BlockGetter render level and a non-null entity; otherwise nothing
     * is cached and null is returned.
     */
    private static FrameHandle registerFrame(Object renderLevel, Object entity, Object contraption, Object clientContraption) {
        if (!(renderLevel instanceof BlockGetter view) || entity == null) {
            return null;
        }
        FrameHandle handle = new FrameHandle(entity, contraption, clientContraption);
        synchronized (FRAME_CACHE) {
            FRAME_CACHE.put(view, handle);
        }
        return handle;
    }

    /**
     * isAliveOrStale or isReadyForRender returning false makes the frame invalid, while a missing
     * method, a non-Boolean result or an exception passes that check. An Entity must then be alive
     * and not removed; an object that is not an Entity passes once the optional checks do.
     */
    private static boolean isFrameValid(Object entityObject, Entity entity) {
        try {
            Object aliveOrStale = invokeNoArgOrNull(entityObject, "isAliveOrStale");
            if (aliveOrStale instanceof Boolean alive && !alive) {
                return false;
            }
            Object ready = invokeNoArgOrNull(entityObject, "isReadyForRender");
            if (ready instanceof Boolean readyForRender && !readyForRender) {
                return false;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return entity == null || (entity.isAlive() && !entity.isRemoved());
    }

    /**
     * Prefers getContactPointMotion at the point. If it is missing, throws or returns a non-Vec3,
     * it uses the entity's whole-body delta movement, or zero for a non-Entity, so the fallback
     * carries no rotational part.
     */
    private static Vec3 getContactPointVelocity(Object entityObject, Vec3 worldPosition) {
        try {
            Object value = invokeCompatible(entityObject, "getContactPointMotion", worldPosition);
            if (value instanceof Vec3 velocity) {
                return velocity;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return entityObject instanceof Entity entity ? entity.getDeltaMovement() : Vec3.ZERO;
    }

    /**
     * reverseRotation is tried first. Otherwise the direction is mapped as
     * toLocalVector(direction) minus toLocalVector(origin), and the subtraction cancels the
     * translation. If neither works, the direction is returned unchanged, so the result is never
     * null for a non-null direction.
     */
    private static Vec3 worldDirectionToLocal(Object entityObject, Vec3 direction, float partialTick) {
        try {
            Object value = invokeCompatible(entityObject, "reverseRotation", direction, partialTick);
            if (value instanceof Vec3 localDirection) {
                return localDirection;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        try {
            Vec3 localOrigin = toLocalPoint(entityObject, Vec3.ZERO, partialTick);
            Vec3 localEnd = toLocalPoint(entityObject, direction, partialTick);
            if (localOrigin == null || localEnd == null) {
                return direction;
            }
            return localEnd.subtract(localOrigin);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return direction;
        }
    }

    private static Vec3 toLocalPoint(Object entityObject, Vec3 worldPoint, float partialTick) throws ReflectiveOperationException {
        Object value = invokeCompatible(entityObject, "toLocalVector", worldPoint, partialTick);
        return value instanceof Vec3 localPoint ? localPoint : null;
    }

    /**
     * Accepts the lantern block itself or a block directly above it in the same column within
     * chainCount blocks. A lantern at y 10 with 2 links accepts y 10, 11 and 12. A negative
     * chainCount counts as 0.
     */
    private static boolean isLanternOrChainHit(BlockPos lanternPos, int chainCount, BlockPos hitPos) {
        if (lanternPos.equals(hitPos)) {
            return true;
        }
        return hitPos.getX() == lanternPos.getX()
                && hitPos.getZ() == lanternPos.getZ()
                && hitPos.getY() > lanternPos.getY()
                && hitPos.getY() <= lanternPos.getY() + Math.max(0, chainCount);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Compares the squared length with 1.0E-10 so a near-zero vector is not normalized.
     */
    private static Vec3 normalizedOrFallback(Vec3 value, Vec3 fallback) {
        return value != null && value.lengthSqr() > 1.0E-10D ? value.normalize() : fallback;
    }

    /**
     * Looks up the declared (Function, Iterable) constructor once per class. A class without one
     * is cached as empty for the rest of the run and yields null.
     */
    private static Constructor<?> findRenderedBlocksConstructor(Class<?> owner) {
        return RENDERED_BLOCKS_CONSTRUCTORS.computeIfAbsent(owner, type -> {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor(Function.class, Iterable.class);
                constructor.trySetAccessible();
                return Optional.of(constructor);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    /**
     * Loads without initializing the class. It tries the thread context class loader first, or
     * this class's loader if there is none, then this class's loader when it differs. Any
     * Throwable, linkage errors included, counts as absent, and the outcome is cached per name for
     * good.
     */
    private static Class<?> loadClass(String className) {
        return CLASS_CACHE.computeIfAbsent(className, name -> {
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            ClassLoader fallbackLoader = CreateCompatClientHelper.class.getClassLoader();
            try {
                return Optional.of(Class.forName(name, false, contextLoader == null ? fallbackLoader : contextLoader));
            } catch (Throwable firstFailure) {
                if (fallbackLoader != null && fallbackLoader != contextLoader) {
                    try {
                        return Optional.of(Class.forName(name, false, fallbackLoader));
                    } catch (Throwable ignored) {
                    }
                }
                return Optional.empty();
            }
        }).orElse(null);
    }

    /**
     * Throws NoSuchMethodException for a missing method, which keeps it apart from a method that
     * returned null; that null is passed through.
     */
    private static Object invokeNoArg(Object target, String name) throws ReflectiveOperationException {
        Object value = invokeCompatible(target, name);
        if (value == MissingValue.INSTANCE) {
            throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        }
        return value;
    }

    /**
     * Here a missing method or a null target yields null, the same as a method that returned null.
     */
    private static Object invokeNoArgOrNull(Object target, String name) throws ReflectiveOperationException {
        Object value = invokeCompatible(target, name);
        return value == MissingValue.INSTANCE ? null : value;
    }

    /**
     * Returns the MissingValue sentinel rather than null when the target is null or no public
     * method matches, leaving null for real null results. Exceptions thrown by the method itself
     * arrive wrapped in InvocationTargetException.
     */
    private static Object invokeCompatible(Object target, String name, Object... arguments) throws ReflectiveOperationException {
        if (target == null) {
            return MissingValue.INSTANCE;
        }
        Method method = findCompatibleMethod(target.getClass(), name, arguments);
        if (method == null) {
            return MissingValue.INSTANCE;
        }
        return method.invoke(target, arguments);
    }

    /**
     * Static form; a missing method returns plain null, the same as a method that returned null.
     */
    private static Object invokeStaticCompatible(Class<?> owner, String name, Object... arguments) throws ReflectiveOperationException {
        Method method = findCompatibleMethod(owner, name, arguments);
        if (method == null) {
            return null;
        }
        return method.invoke(null, arguments);
    }

    /**
     * Searches public methods, inherited ones included, for the first with this name and arity
     * whose parameter types accept the runtime arguments. Hits and misses are cached by owner,
     * name and argument classes. When several overloads fit, the first in getMethods order wins,
     * and Java does not specify that order.
     */
    private static Method findCompatibleMethod(Class<?> owner, String name, Object... arguments) {
        MethodKey key = MethodKey.of(owner, name, arguments);
        return METHOD_CACHE.computeIfAbsent(key, ignored -> {
            for (Method method : owner.getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < parameters.length; i++) {
                    if (!isParameterCompatible(parameters[i], arguments[i])) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) {
                    method.trySetAccessible();
                    return Optional.of(method);
                }
            }
            return Optional.empty();
        }).orElse(null);
    }

    /**
     * A null argument fits any reference parameter but no primitive one. A primitive parameter
     * accepts only its own wrapper, since arguments arrive boxed: a Float fits float but not
     * double, because no widening is applied here.
     */
    private static boolean isParameterCompatible(Class<?> parameter, Object argument) {
        if (argument == null) {
            return !parameter.isPrimitive();
        }
        Class<?> argumentClass = argument.getClass();
        if (!parameter.isPrimitive()) {
            return parameter.isAssignableFrom(argumentClass);
        }
        return (parameter == boolean.class && argumentClass == Boolean.class)
                || (parameter == byte.class && argumentClass == Byte.class)
                || (parameter == short.class && argumentClass == Short.class)
                || (parameter == int.class && argumentClass == Integer.class)
                || (parameter == long.class && argumentClass == Long.class)
                || (parameter == float.class && argumentClass == Float.class)
                || (parameter == double.class && argumentClass == Double.class)
                || (parameter == char.class && argumentClass == Character.class);
    }

    /**
     * Null for a missing field, the same as a field that holds null.
     */
    private static Object readStaticField(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = findField(owner, name);
        if (field == null) {
            return null;
        }
        return field.get(null);
    }

    /**
     * Null when the target is null or the field is missing.
     */
    private static Object readField(Object target, String name) throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }
        Field field = findField(target.getClass(), name);
        if (field == null) {
            return null;
        }
        return field.get(target);
    }

    /**
     * Walks up the superclass chain from owner, so a private field declared in a superclass is
     * found. A RuntimeException during the lookup ends the search with a cached miss.
     */
    private static Field findField(Class<?> owner, String name) {
        FieldKey key = new FieldKey(owner, name);
        return FIELD_CACHE.computeIfAbsent(key, ignored -> {
            Class<?> cursor = owner;
            while (cursor != null) {
                try {
                    Field field = cursor.getDeclaredField(name);
                    field.trySetAccessible();
                    return Optional.of(field);
                } catch (NoSuchFieldException ignoredException) {
                    cursor = cursor.getSuperclass();
                } catch (RuntimeException inaccessible) {
                    return Optional.empty();
                }
            }
            return Optional.empty();
        }).orElse(null);
    }

    /**
     * Sentinel from invokeCompatible for an absent target or method, distinct from anything a
     * method can return.
     */
    private enum MissingValue {
        INSTANCE;
    }

    /**
     * Frame state at one point: world position and velocity, that velocity and world down in local
     * axes, the entity's real level and id, and whether the entity passed isFrameValid.
     */
    public record FrameSample(
            Level realLevel,
            Vec3 worldPosition,
            Vec3 worldContactPointVelocity,
            Vec3 localContactPointVelocity,
            Vec3 localGravityDirection,
            int entityId,
            boolean valid
    ) {
        /**
         * Returned for every unusable input; local gravity is straight down, the entity id is -1
         * and valid is false.
         */
        private static final FrameSample INVALID =
                new FrameSample(null, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, new Vec3(0.0D, -1.0D, 0.0D), -1, false);
    }

    /**
     * Attack given to a lantern. It holds the local ray direction and hit point, the hit block,
     * and whether the lantern or a link was hit, with link index and fractional offset. It also
     * holds the contraption entity id and the knockback level recorded for the click.
     */
    public record ContraptionAttack(
            Vec3 localDirection,
            Vec3 localHitLocation,
            BlockPos hitLocalPos,
            boolean lanternHit,
            int linkIndex,
            float linkOffset,
            int entityId,
            int knockbackLevel
    ) {
    }

    /**
     * Outcome of one ray trace for a render level. MISS has no hit position and is stored so that
     * a miss is not traced again within the same click.
     */
    private record AttackProbe(BlockPos hitLocalPos, Vec3 localHitLocation, Vec3 localDirection, int entityId) {
        private static final AttackProbe MISS = new AttackProbe(null, Vec3.ZERO, Vec3.ZERO, -1);
    }

    /**
     * Weak references keep the cache from holding contraption objects alive. entity() returns null
     * once the entity is collected, which resolveFrame treats as a cache miss.
     */
    private static final class FrameHandle {
        private final WeakReference<Object> entity;
        private final WeakReference<Object> contraption;
        private final WeakReference<Object> clientContraption;

        private FrameHandle(Object entity, Object contraption, Object clientContraption) {
            this.entity = new WeakReference<>(entity);
            this.contraption = new WeakReference<>(contraption);
            this.clientContraption = new WeakReference<>(clientContraption);
        }

        private Object entity() {
            return entity.get();
        }
    }

    /**
     * Keyed by the runtime classes of the arguments, not their values. List.copyOf gives
     * value-based equals and hashCode, which an array would not. It rejects nulls, which is why a
     * null argument is keyed as NullArgument.
     */
    private record MethodKey(Class<?> owner, String name, List<Class<?>> argumentTypes) {
        private static MethodKey of(Class<?> owner, String name, Object[] arguments) {
            Class<?>[] types = new Class<?>[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                types[i] = arguments[i] == null ? NullArgument.class : arguments[i].getClass();
            }
            return new MethodKey(owner, name, List.copyOf(Arrays.asList(types)));
        }
    }

    /**
     * Marker class used as the key class for a null argument in MethodKey.
     */
    private static final class NullArgument {
    }

    /**
     * FIELD_CACHE key, equal by owner class and field name through record equality.
     */
    private record FieldKey(Class<?> owner, String name) {
    }
}
