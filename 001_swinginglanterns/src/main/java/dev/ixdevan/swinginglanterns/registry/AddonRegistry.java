package dev.ixdevan.swinginglanterns.registry;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.api.ClientRegistrar;
import dev.ixdevan.swinginglanterns.api.CommonRegistrar;
import dev.ixdevan.swinginglanterns.api.ServerActionHandler;
import dev.ixdevan.swinginglanterns.api.SwingBody;
import dev.ixdevan.swinginglanterns.api.SwingingLanternsAddon;
import dev.ixdevan.swinginglanterns.api.SwingingType;
import dev.ixdevan.swinginglanterns.util.StateFacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Collects add-ons, runs their common and client registrations once each, and answers which registered
 * swinging type claims a given state.
 *
 * <p>A registration that throws is logged and the rest keep going. An add-on that needs a newer API version
 * than this one offers is refused and logged by its mod id.
 */
public final class AddonRegistry {

    /** The highest {@link SwingingLanternsAddon#requiredApiVersion()} that is accepted. */
    public static final int API_VERSION = 1;

    /**
     * Add-ons may be queued from any thread. The queue is only drained inside the synchronized
     * runCommon, so nothing queued is accepted until the next run.
     */
    private static final ConcurrentLinkedQueue<SwingingLanternsAddon> QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by mod id. The first add-on accepted for an id keeps it, and later ones with the same
     * id are dropped without a log line.
     */
    private static final Map<String, SwingingLanternsAddon> ACCEPTED = new ConcurrentHashMap<>();
    /** Mod id to the API version it asked for, for every refused add-on. */
    private static final Map<String, Integer> REFUSED = new ConcurrentHashMap<>();
    /**
     * Each mod id is marked before its registration is called. A registration that throws is
     * therefore not retried on a later run.
     */
    private static final Set<String> COMMON_DONE = ConcurrentHashMap.newKeySet();
    private static final Set<String> CLIENT_DONE = ConcurrentHashMap.newKeySet();

    /** Every swinging type registered by every add-on, in registration order. */
    private static final List<SwingingType<?>> TYPES = new CopyOnWriteArrayList<>();
    /** An unmodifiable view of {@link #TYPES}, handed out instead of the list itself. */
    private static final List<SwingingType<?>> TYPES_VIEW = Collections.unmodifiableList(TYPES);
    /** ids seen so far, to refuse a second type under one name. */
    private static final Set<String> TYPE_IDS = ConcurrentHashMap.newKeySet();
    /** who registered what, for anybody asking what is installed. */
    private static final List<RegisteredType> REGISTERED_TYPES = new CopyOnWriteArrayList<>();
    /** Block ids that add-ons have claimed from Fancy World Animations. */
    private static final Set<String> FWA_CLAIMS = ConcurrentHashMap.newKeySet();

    /** Caches of which type, if any, owns a given state, so consulting the add-ons costs nothing per tick. */
    private static final Map<Object, Object> TYPE_BY_STATE = new ConcurrentHashMap<>();
    /**
     * Only non-null bodies are stored, so a type that fails or gives no body is asked again on
     * every call.
     */
    private static final Map<Object, SwingBody> BODY_BY_STATE = new ConcurrentHashMap<>();

    /** true once any type has been contributed: the common case answers "no" without asking anything. */
    private static volatile boolean anyType;

    /**
     * The hanging chain types, held apart from {@link #TYPES} with caches of their own, keyed by state.
     */
    private static final List<SwingingType<?>> CHAIN_TYPES = new CopyOnWriteArrayList<>();
    /**
     * Like TYPES_VIEW, this view shows chain types added later.
     */
    private static final List<SwingingType<?>> CHAIN_TYPES_VIEW = Collections.unmodifiableList(CHAIN_TYPES);
    private static final Map<Object, Object> CHAIN_TYPE_BY_STATE = new ConcurrentHashMap<>();
    private static final Map<Object, SwingBody> CHAIN_BODY_BY_STATE = new ConcurrentHashMap<>();

    private static volatile boolean anyChainType;

    /** Cached marker for a state that no type claims. */
    private static final Object NO_TYPE = new Object();

    private AddonRegistry() {}

    /**
     * Whether this jar runs the physics at all; it always does.
     */
    public static boolean physicsAvailable() {
        return true;
    }

    /**
     * Queue an add-on to be accepted at the next registration run. A null add-on is ignored.
     *
     * @param addon the add-on
     */
    public static void enqueue(SwingingLanternsAddon addon) {
        if (addon != null) QUEUE.add(addon);
    }

    /**
     * Accept the queued add-ons and run the common registration of each one that has not run it yet.
     */
    public static synchronized void runCommon() {
        // Accept first so add-ons queued since the last run take part in this one.
        acceptQueued();
        // A copy of the accepted add-ons. ConcurrentHashMap keeps no order, so add-ons do not
        // register in arrival order.
        for (SwingingLanternsAddon addon : snapshot()) {
            if (!COMMON_DONE.add(addon.modId())) continue;
            try {
                addon.registerCommon(new Common(addon.modId()));
            } catch (RuntimeException | LinkageError e) {
                SwingingLanterns.LOGGER.error(
                        "Add-on {} failed in its common registration; it may not work", addon.modId(), e);
            }
        }
    }

    /**
     * Run the common registrations first, then the client registration of each add-on that has not run it
     * yet, and log how many swinging types each registered.
     */
    public static synchronized void runClient() {
        // Common registration always runs before any client registration, and this also accepts
        // newly queued add-ons.
        runCommon();
        for (SwingingLanternsAddon addon : snapshot()) {
            if (!CLIENT_DONE.add(addon.modId())) continue;
            // Created outside the try so types registered before a throw are kept and still
            // counted in the log below.
            Client registrar = new Client(addon.modId());
            try {
                addon.registerClient(registrar);
            } catch (RuntimeException | LinkageError e) {
                SwingingLanterns.LOGGER.error(
                        "Add-on {} failed in its client registration; its blocks may stay still",
                        addon.modId(), e);
            }
            SwingingLanterns.LOGGER.info(
                    "Add-on {} registered {} swinging type(s){}", addon.modId(), registrar.types,
                    physicsAvailable() ? "" : " (this Swinging Lanterns jar has no physics: they sway in the wind but cannot be pushed)");
        }
    }

    /**
     * Drain the queue in arrival order. An add-on that cannot name itself, has no mod id, or needs a newer
     * API version is logged and skipped; the first add-on for a mod id wins.
     */
    private static void acceptQueued() {
        SwingingLanternsAddon addon;
        while ((addon = QUEUE.poll()) != null) {
            String modId;
            int required;
            // Both calls run add-on code and may throw. This is why they sit inside a try, before
            // anything is trusted.
            try {
                modId = addon.modId();
                required = addon.requiredApiVersion();
            } catch (RuntimeException | LinkageError e) {
                SwingingLanterns.LOGGER.error(
                        "An add-on of class {} could not say who it is; it is ignored", addon.getClass().getName(), e);
                continue;
            }
            if (modId == null || modId.isBlank()) {
                SwingingLanterns.LOGGER.error(
                        "An add-on of class {} has no mod id; it is ignored", addon.getClass().getName());
                continue;
            }
            // Any version up to API_VERSION is accepted, including zero or negative. With
            // API_VERSION 1, an add-on asking for 2 is refused.
            if (required > API_VERSION) {
                SwingingLanterns.LOGGER.error(
                        "Add-on {} needs Swinging Lanterns API {} but this Swinging Lanterns offers {}; "
                                + "update Swinging Lanterns. The add-on is not loaded.", modId, required, API_VERSION);
                // A later refusal for the same mod id overwrites the version recorded here.
                REFUSED.put(modId, required);
                continue;
            }
            if (ACCEPTED.putIfAbsent(modId, addon) == null) {
                SwingingLanterns.LOGGER.info("Swinging Lanterns add-on found: {}", modId);
            }
        }
    }

    private static List<SwingingLanternsAddon> snapshot() {
        return new ArrayList<>(ACCEPTED.values());
    }

    /** True as soon as one swinging type has been registered. */
    public static boolean hasTypes() {
        return anyType;
    }

    /** The mod ids of the add-ons we accepted. A copy: our internals stay ours. */
    public static Set<String> addonIds() {
        return Set.copyOf(ACCEPTED.keySet());
    }

    /**
     * Which add-ons were refused: their mod id and the API version they asked for.
     */
    public static Map<String, Integer> refusedAddons() {
        return Map.copyOf(REFUSED);
    }

    /** One registered type: its own id and the mod id of the add-on that registered it. */
    public record RegisteredType(String typeId, String modId) {}

    /** What has been registered. A copy: our internals stay ours. */
    public static List<RegisteredType> registeredTypes() {
        return List.copyOf(REGISTERED_TYPES);
    }

    /**
     * The block ids that add-ons have claimed from Fancy World Animations. A copy.
     */
    public static Set<String> fancyWorldAnimationsClaims() {
        return Set.copyOf(FWA_CLAIMS);
    }

    public static int fancyWorldAnimationsClaimCount() {
        return FWA_CLAIMS.size();
    }

    /**
     * The add-on type that owns this block state, or null when nobody claims it.
     */
    public static SwingingType<?> typeFor(Object state) {
        // Until a type exists, no lookup touches the cache.
        if (!anyType || state == null) return null;
        Object type = TYPE_BY_STATE.get(state);
        if (type == null) {
            type = findType(TYPES, state);
            // Two threads may both compute on a miss. putIfAbsent keeps the first result, so every
            // caller gets the same answer. NO_TYPE is stored for unclaimed states, because
            // ConcurrentHashMap holds no null values and a miss should be cached too.
            Object raced = TYPE_BY_STATE.putIfAbsent(state, type);
            if (raced != null) type = raced;
        }
        return type == NO_TYPE ? null : (SwingingType<?>) type;
    }

    /** The swing body for a state and the type that claimed it ({@link #typeFor}), or null without one. */
    public static SwingBody bodyFor(SwingingType type, Object state) {
        return bodyFor(type, state, BODY_BY_STATE);
    }

    /**
     * The first type, in registration order, whose claims returns true wins. Later types are not
     * asked.
     */
    private static Object findType(List<SwingingType<?>> types, Object state) {
        for (SwingingType type : types) {
            try {
                // Raw type on purpose, so claims accepts any state. A type narrowed to another
                // state class throws ClassCastException, which counts as not claiming.
                if (type.claims(state)) return type;
            } catch (ClassCastException ignored) {
                // Typed to a kind of state this one is not: the type is skipped.
            } catch (RuntimeException | LinkageError e) {
                // The outcome is cached, so this is logged once per state until the caches are
                // cleared.
                SwingingLanterns.LOGGER.error("Swinging type {} failed deciding whether it claims {}; "
                        + "it is skipped for that state", type.id(), state, e);
            }
        }
        return NO_TYPE;
    }

    /** The cached body of a state, asking the type once; null when the type fails or gives none. */
    private static SwingBody bodyFor(SwingingType type, Object state, Map<Object, SwingBody> bodies) {
        if (type == null || state == null) return null;
        SwingBody body = bodies.get(state);
        if (body != null) return body;
        try {
            body = type.body(state);
        } catch (RuntimeException | LinkageError e) {
            SwingingLanterns.LOGGER.error("Swinging type {} failed giving the body of {}", type.id(), state, e);
            body = null;
        }
        if (body == null) return null;
        // Same race rule as typeFor: the first stored body is the one returned.
        SwingBody raced = bodies.putIfAbsent(state, body);
        return raced != null ? raced : body;
    }

    /**
     * True when an add-on type claims this state with a body that hangs from chains or swings the block
     * model.
     */
    public static boolean claimsTerrainBody(Object state) {
        SwingingType<?> type = typeFor(state);
        if (type == null) return false;
        SwingBody body = bodyFor(type, state);
        return body != null && (body.hangsFromChains() || body.swingsBlockModel());
    }

    /**
     * The answers of {@link #terrainBody}.
     */
    public static final int TERRAIN_BODY_NO = 0;
    public static final int TERRAIN_BODY_YES = 1;
    /** This thread is already finding out; no answer yet. */
    public static final int TERRAIN_BODY_BUSY = 2;

    /**
     * A one-slot array is used so the flag can be flipped without calling set on every query.
     */
    private static final ThreadLocal<boolean[]> ASKING_TERRAIN_BODY = ThreadLocal.withInitial(() -> new boolean[1]);

    /**
     * {@link #claimsTerrainBody} guarded against re-entry on the same thread: a nested call answers
     * {@link #TERRAIN_BODY_BUSY} instead of recursing.
     */
    public static int terrainBody(Object state) {
        boolean[] asking = ASKING_TERRAIN_BODY.get();
        // A nested call on the same thread answers BUSY instead of recursing. Other threads are
        // not blocked.
        if (asking[0]) return TERRAIN_BODY_BUSY;
        asking[0] = true;
        try {
            return claimsTerrainBody(state) ? TERRAIN_BODY_YES : TERRAIN_BODY_NO;
        } finally {
            // Reset in finally so a throwing lookup does not leave this thread answering BUSY
            // forever.
            asking[0] = false;
        }
    }

    /** Drop the caches, for whoever changes what there is to find out. */
    public static void clearCaches() {
        // Only the per-state answers are dropped. Registered types and the anyType flags stay.
        TYPE_BY_STATE.clear();
        BODY_BY_STATE.clear();
        CHAIN_TYPE_BY_STATE.clear();
        CHAIN_BODY_BY_STATE.clear();
        StateFacts.invalidate();
    }

    /**
     * The chain types every add-on has contributed, as an unmodifiable view.
     */
    public static List<SwingingType<?>> chainTypes() {
        return CHAIN_TYPES_VIEW;
    }

    /**
     * The swinging types every add-on has contributed, as an unmodifiable view.
     */
    public static List<SwingingType<?>> swingingTypes() {
        return TYPES_VIEW;
    }

    /** True when at least one add-on has contributed a chain type. */
    public static boolean hasChainTypes() {
        return anyChainType;
    }

    /**
     * The chain type that claims this state, or null when none does.
     */
    public static SwingingType<?> chainTypeFor(Object state) {
        if (!anyChainType || state == null) return null;
        Object type = CHAIN_TYPE_BY_STATE.get(state);
        if (type == null) {
            type = findType(CHAIN_TYPES, state);
            Object raced = CHAIN_TYPE_BY_STATE.putIfAbsent(state, type);
            if (raced != null) type = raced;
        }
        return type == NO_TYPE ? null : (SwingingType<?>) type;
    }

    /** The body of a chain state under its chain type, or null without one. */
    public static SwingBody chainBodyFor(SwingingType<?> type, Object chainState) {
        return bodyFor(type, chainState, CHAIN_BODY_BY_STATE);
    }

    /**
     * The common registrar handed to one add-on.
     */
    private static final class Common implements CommonRegistrar {
        private final String modId;

        private Common(String modId) {
            this.modId = modId;
        }

        @Override
        public String modId() {
            return modId;
        }

        @Override
        public void serverAction(String actionId, ServerActionHandler handler) {
            dev.ixdevan.swinginglanterns.registry.AddonActions.register(modId, actionId, handler);
        }

        @Override
        public void playerPassThrough(String typeId, Predicate<Object> blockStates) {
            dev.ixdevan.swinginglanterns.registry.AddonPassThrough.register(modId, typeId, blockStates);
        }

        @Override
        public void playerPassThroughHangingChains(String typeId) {
            dev.ixdevan.swinginglanterns.registry.AddonPassThrough.registerHangingChains(modId, typeId);
        }
    }

    /**
     * The client registrar handed to one add-on, counting the types it registers.
     */
    private static final class Client implements ClientRegistrar {
        private final String modId;
        private int types;

        private Client(String modId) {
            this.modId = modId;
        }

        @Override
        public void swingingType(SwingingType<?> type) {
            // A null type is ignored without a log and is not counted.
            if (type == null) return;
            String id = type.id();
            if (id == null || id.isBlank()) {
                SwingingLanterns.LOGGER.error(
                        "Add-on {} registered a swinging type with no id; it is ignored", modId);
                return;
            }
            // One id set covers both swinging and chain types, so a chain type cannot reuse a
            // swinging type's id.
            if (!TYPE_IDS.add(id)) {
                SwingingLanterns.LOGGER.warn("Swinging type {} is already registered; the second registration "
                        + "from {} is ignored", id, modId);
                return;
            }
            // The type is added before clearing, so a cached NO_TYPE computed without it is
            // dropped. anyType is set after the add, so the volatile write makes the type visible
            // to any reader that sees the flag true.
            TYPES.add(type);
            REGISTERED_TYPES.add(new RegisteredType(id, modId));
            types++;
            clearCaches();
            anyType = true;
            dev.ixdevan.swinginglanterns.util.StateFacts.invalidate();
        }

        @Override
        public void hangingChains(SwingingType<?> type) {
            if (type == null) return;
            String id = type.id();
            if (id == null || id.isBlank()) {
                SwingingLanterns.LOGGER.error(
                        "Add-on {} registered hanging chains with no type id; they are ignored", modId);
                return;
            }
            if (!TYPE_IDS.add(id)) {
                SwingingLanterns.LOGGER.warn("Swinging type {} is already registered; the second registration "
                        + "from {} is ignored", id, modId);
                return;
            }
            CHAIN_TYPES.add(type);
            REGISTERED_TYPES.add(new RegisteredType(id, modId));
            types++;
            clearCaches();
            anyChainType = true;
            dev.ixdevan.swinginglanterns.util.StateFacts.invalidate();
        }

        @Override
        public void claimFromFancyWorldAnimations(String blockId) {
            // Blank ids are dropped without a log. A block id claimed twice is kept once.
            if (blockId == null || blockId.isBlank()) return;
            FWA_CLAIMS.add(blockId);
        }
    }
}
