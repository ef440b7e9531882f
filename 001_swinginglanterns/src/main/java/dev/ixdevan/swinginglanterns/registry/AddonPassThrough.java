package dev.ixdevan.swinginglanterns.registry;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.config.AddonSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Add-on types whose blocks players may walk through.
 *
 * <p>A type registers a block test; whether pass-through is on for it comes
 * from its {@link AddonSettings}. On the client side the answer also needs the
 * server to offer the type's {@code #pass:} entry, unless the server runs in
 * this process.
 */
public final class AddonPassThrough {
    static final String OFFER_PREFIX = "#pass:";
    /**
     * ConcurrentHashMap cannot store null values, so the empty string marks an unclaimed state.
     * typeFor turns it back into null.
     */
    private static final String NO_TYPE = "";

    /** Type id to its block test. */
    private static final Map<String, Predicate<Object>> TYPES = new ConcurrentHashMap<>();

    /**
     * Which type a state belongs to. States no type claims are cached as
     * {@link #NO_TYPE} so the table is not scanned for them again.
     */
    private static final Map<Object, String> TYPE_BY_STATE = new ConcurrentHashMap<>();

    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /**
     * Whether anything is registered, and whether any registered type has
     * pass-through enabled. The latter is cached and stamped with the settings
     * version it was computed from.
     */
    private static volatile boolean anyRegistered;
    private static volatile boolean integratedServer;
    private static volatile boolean anyEnabled;
    /**
     * MIN_VALUE marks the enabled summary as not yet computed. register sets it back to this
     * value.
     */
    private static volatile int enabledVersion = Integer.MIN_VALUE;

    private AddonPassThrough() {
    }

    static void register(String modId, String id, Predicate<Object> test) {
        // The id has to fit into an offer entry together with its prefix.
        if (id == null || id.isBlank() || id.length() + OFFER_PREFIX.length() > AddonActions.MAX_ID_LENGTH || test == null) {
            SwingingLanterns.LOGGER.error("Add-on {} registered player pass-through for an invalid type '{}'; it is ignored",
                    modId, id);
            return;
        }
        if (TYPES.putIfAbsent(id, test) != null) {
            SwingingLanterns.LOGGER.warn("Player pass-through for {} from {} is already registered; it is ignored", id, modId);
            return;
        }
        // A new type may claim states that were cached as unclaimed.
        TYPE_BY_STATE.clear();
        // Force the enabled summary to be recomputed.
        enabledVersion = Integer.MIN_VALUE;
        anyRegistered = true;
    }

    /**
     * Registers a type whose hanging chains players may walk through. The type
     * claims no blocks itself; it is remembered as a chain type.
     */
    static void registerHangingChains(String modId, String id) {
        // The test always answers false, so chain types claim no block states. Checking that this
        // test was stored afterwards keeps an id that register rejected out of CHAIN_TYPES.
        Predicate<Object> test = state -> false;
        register(modId, id, test);
        if (id != null && TYPES.get(id) == test) {
            CHAIN_TYPES.add(id);
            anyChainTypes = true;
        }
    }

    /** The types registered through {@link #registerHangingChains}. */
    private static final Set<String> CHAIN_TYPES = ConcurrentHashMap.newKeySet();
    private static volatile boolean anyChainTypes;

    /** Whether any chain type currently lets players through hanging chains. */
    public static boolean letsPlayersThroughHangingChains(boolean clientSide) {
        // This returns before the loop when no chain type exists or nothing has pass-through
        // enabled.
        if (!anyChainTypes || !anyEnabled()) {
            return false;
        }
        for (String id : CHAIN_TYPES) {
            if (letsPlayersThroughType(id, clientSide)) {
                return true;
            }
        }
        return false;
    }

    public static boolean anyRegistered() {
        return anyRegistered;
    }

    /** Registered and enabled. */
    public static boolean anyActive() {
        return anyRegistered && anyEnabled();
    }

    public static boolean registered(String type) {
        return type != null && TYPES.containsKey(type);
    }

    public static boolean letsPlayersThrough(Object state, boolean clientSide) {
        if (!anyRegistered || !anyEnabled()) {
            return false;
        }
        String type = typeFor(state);
        return type != null && letsPlayersThroughType(type, clientSide);
    }

    /** Whether a type is registered, enabled and, on the client, agreed to by the server. */
    public static boolean letsPlayersThroughType(String type, boolean clientSide) {
        if (!registered(type) || !AddonSettings.get(type).playerPassThrough()) {
            return false;
        }
        // The client needs the server's offer unless the server runs in this process.
        return !clientSide || integratedServer || AddonActions.serverOffers(OFFER_PREFIX + type);
    }

    /** Whether a server runs in this process. */
    public static void setIntegratedServer(boolean integrated) {
        integratedServer = integrated;
    }

    /** The ids to offer, sorted so the list is the same each time. */
    static List<String> offerEntries() {
        List<String> ids = new ArrayList<>();
        for (String type : TYPES.keySet()) {
            if (AddonSettings.get(type).playerPassThrough()) {
                ids.add(OFFER_PREFIX + type);
            }
        }
        ids.sort(null);
        return ids;
    }

    /** The type whose blocks a state is, or null. */
    static String typeFor(Object state) {
        if (state == null) {
            return null;
        }
        // Null from the cache means the state has not been looked up yet.
        String type = TYPE_BY_STATE.get(state);
        if (type == null) {
            type = NO_TYPE;
            // When several types match a state, the first in map iteration order wins, and
            // ConcurrentHashMap does not fix that order.
            for (Map.Entry<String, Predicate<Object>> entry : TYPES.entrySet()) {
                if (matches(entry.getKey(), entry.getValue(), state)) {
                    type = entry.getKey();
                    break;
                }
            }
            // Unclaimed states are cached too. The cache only empties when a new type is
            // registered.
            TYPE_BY_STATE.put(state, type);
        }
        return type.isEmpty() ? null : type;
    }

    /**
     * Runs a type's block test. A test that throws is logged once and treated
     * as not matching, so its blocks stay solid.
     */
    private static boolean matches(String type, Predicate<Object> test, Object state) {
        try {
            return test.test(state);
        } catch (RuntimeException | LinkageError ex) {
            // A failing test is logged once per type. Its false answer gets cached in typeFor, so
            // the test is not run again for that state.
            if (FAILED.add(type)) {
                SwingingLanterns.LOGGER.error("Player pass-through for {} failed testing a block; its blocks stay solid",
                        type, ex);
            }
            return false;
        }
    }

    private static boolean anyEnabled() {
        // The summary is recomputed only when the settings version differs from the stamp.
        int version = AddonSettings.version();
        if (version != enabledVersion) {
            boolean any = false;
            for (String type : TYPES.keySet()) {
                any |= AddonSettings.get(type).playerPassThrough();
            }
            anyEnabled = any;
            enabledVersion = version;
        }
        return anyEnabled;
    }
}
