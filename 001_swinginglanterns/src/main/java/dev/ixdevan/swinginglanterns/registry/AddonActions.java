package dev.ixdevan.swinginglanterns.registry;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.api.ServerActionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server-action channel. On the server, registered
 * {@link ServerActionHandler}s are kept in {@link #HANDLERS} (up to
 * {@link #MAX_ACTIONS} of them) and run by {@link #dispatch}. On the client,
 * the ids the connected server offers are remembered and requests for them
 * are sent through the installed {@link Sender}.
 *
 * <p>Requests are rate-limited per player with a small token bucket.
 */
public final class AddonActions {
    /**
     * This also bounds pass-through offer entries, whose type id plus the "#pass:" prefix must
     * fit.
     */
    public static final int MAX_ID_LENGTH = 64;
    public static final int MAX_ACTIONS = 64;

    /**
     * A bucket holds up to 6 tokens and gains one every 150 ms. That allows a burst of 6, then
     * about 6.7 requests per second.
     */
    private static final int BURST = 6;
    private static final long REFILL_MS = 150L;

    private static final Map<String, ServerActionHandler> HANDLERS = new ConcurrentHashMap<>();

    /**
     * Entries go away once a player object is no longer reachable. The map is only touched inside
     * synchronized (BUCKETS), since WeakHashMap is not thread-safe.
     */
    private static final Map<Object, long[]> BUCKETS = new WeakHashMap<>();

    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /** Client side: the ids the connected server will accept. */
    private static volatile Set<String> offered = Set.of();

    /** Client side: how to send one. */
    private static volatile Sender sender;

    private AddonActions() {
    }

    static void register(String modId, String id, ServerActionHandler handler) {
        if (id == null || id.isBlank() || id.length() > MAX_ID_LENGTH || handler == null) {
            SwingingLanterns.LOGGER.error(
                    "Add-on {} registered a server action with an invalid id '{}'; it is ignored",
                    modId, id);
            return;
        }
        // A full table refuses even a new id. A repeated id keeps its first handler.
        if (HANDLERS.size() >= MAX_ACTIONS || HANDLERS.putIfAbsent(id, handler) != null) {
            SwingingLanterns.LOGGER.warn(
                    "Server action {} from {} is already registered or one too many; it is ignored",
                    id, modId);
        }
    }

    //
    // Server side: handlers
    //

    public static boolean anyHandlers() {
        return !HANDLERS.isEmpty() || AddonPassThrough.anyRegistered();
    }

    /**
     * Every action id the server will answer: the registered handler ids,
     * sorted, followed by the pass-through offer entries.
     */
    public static List<String> handlerIds() {
        List<String> ids = new ArrayList<>(HANDLERS.keySet());
        ids.sort(null);
        // Pass-through entries past the cap are left out.
        for (String id : AddonPassThrough.offerEntries()) {
            if (ids.size() < MAX_ACTIONS) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static void dispatch(Object player, Object level, String id, long pos, int value, long nowMs) {
        ServerActionHandler handler = id == null ? null : HANDLERS.get(id);
        // Unknown ids return before takeToken runs, so they cost the player no token.
        if (handler == null || !takeToken(player, nowMs)) {
            return;
        }
        try {
            handler.handle(player, level, pos, value);
        } catch (RuntimeException | LinkageError ex) {
            // A broken add-on handler must not take the caller's thread with
            // it. Loud once, quiet after.
            if (FAILED.add(id)) {
                SwingingLanterns.LOGGER.error("Server action {} failed; it is not reported again",
                        id, ex);
            }
        }
    }

    private static boolean takeToken(Object player, long nowMs) {
        synchronized (BUCKETS) {
            // A player seen for the first time starts with a full bucket.
            long[] bucket = BUCKETS.computeIfAbsent(player, ignored -> new long[] {BURST, nowMs});
            // Only whole refill periods count, and a clock that went backwards adds nothing. For
            // example, 400 ms adds 2 tokens and moves the stamp 300 ms, so the remaining 100 ms
            // carries over.
            long added = Math.max(0L, nowMs - bucket[1]) / REFILL_MS;
            if (added > 0L) {
                bucket[0] = Math.min(BURST, bucket[0] + added);
                bucket[1] += added * REFILL_MS;
            }
            if (bucket[0] <= 0L) {
                return false;
            }
            bucket[0] -= 1L;
            return true;
        }
    }

    //
    // Client side: the offer
    //

    /** The server said which action ids it will answer. */
    public static void onServerOffer(Collection<String> ids) {
        Set<String> copy = ConcurrentHashMap.newKeySet();
        if (ids != null) {
            for (String id : ids) {
                // Null, blank and over-long ids are dropped, and at most MAX_ACTIONS are kept.
                if (id != null && !id.isBlank() && id.length() <= MAX_ID_LENGTH && copy.size() < MAX_ACTIONS) {
                    copy.add(id);
                }
            }
        }
        Set<String> previous = offered;
        offered = Set.copyOf(copy);
        // The offer is logged only when it is non-empty, changed, and add-ons are present.
        if (!offered.isEmpty() && !offered.equals(previous) && !AddonRegistry.addonIds().isEmpty()) {
            SwingingLanterns.LOGGER.info("This server offers the add-on actions {}", offered);
        }
    }

    /** Forgets the offer. */
    public static void clearServerOffer() {
        offered = Set.of();
    }

    public static void installSender(Sender send) {
        sender = send;
    }

    public static boolean serverOffers(String id) {
        return id != null && offered.contains(id);
    }

    /**
     * Asks the server to run an action. Refuses, before sending anything, for
     * an id the server did not offer or when no sender is installed.
     */
    public static boolean request(String id, long pos, int value) {
        // The volatile field is read once, so the null check and the send use the same sender.
        Sender send = sender;
        if (send == null || !serverOffers(id)) {
            return false;
        }
        try {
            return send.send(id, pos, value);
        } catch (RuntimeException ex) {
            SwingingLanterns.LOGGER.warn("Could not ask the server for {}: {}", id, ex.toString());
            return false;
        }
    }

    /** Sends one action request. */
    @FunctionalInterface
    public interface Sender {
        boolean send(String id, long pos, int value);
    }
}
