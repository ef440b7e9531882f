package dev.ixdevan.swinginglanterns.physics;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Bounded mailbox for swing events that are applied later by the owning
 * server tick. All access is synchronized since events may arrive from other
 * threads.
 *
 * <p>This also classifies swings: a collision flag opens a short contact, and
 * swings during that contact become bonks or leans instead of plain swings.
 */
public final class LanternServerSwingQueue {
    /** Freshness window after which a queued swing is pruned. */
    public static final long WINDOW_MS = 1000L;
    /** Shorter dedup window for local events. */
    public static final long LOCAL_DEDUP_MS = 500L;
    /** Dedup window for hand hits. */
    public static final long HAND_HIT_DEDUP_MS = 250L;
    /** Minimum ticks between lean events during one contact. */
    public static final int HELD_LEAN_INTERVAL_TICKS = 10;
    /** Event flag for a colliding contact. */
    public static final int COLLIDING_EVENT = 0x2;
    /** Event flag for a swing. */
    public static final int SWING_EVENT = 1;

    private static final int CAPACITY = 16;
    private static final int MAX_CONTACTS = 512;
    /** 200 game ticks without a refresh ends a contact. */
    private static final long STALE_CONTACT_TICKS = 10L * 20L;
    /**
     * Indexed by data3d. Indexes 0 and 1 have no horizontal step and are rejected; only 2 to 5
     * move along Z or X.
     */
    private static final int[] TOWARD_X = {0, 0, 0, 0, 1, -1};
    private static final int[] TOWARD_Z = {0, 0, 1, -1, 0, 0};
    /**
     * One queue is shared by all lanterns, so at most 16 swings are pending across every position,
     * and a burst elsewhere can evict a lantern's swing.
     */
    private static final BoundedRecentEventQueue<Swing> PENDING =
            new BoundedRecentEventQueue<>(CAPACITY, Swing::stampMs);
    /**
     * HashMap is not thread-safe; it is only touched from the synchronized methods.
     */
    private static final Map<Long, Contact> CONTACTS = new HashMap<>();

    private LanternServerSwingQueue() {}

    /** How a swing was produced, with the fraction of the impulse it applies. */
    public enum Kind {
        SWING(0.6),
        BONK(0.6),
        LEAN(0.21);

        private final double impulseFraction;

        Kind(double impulseFraction) {
            this.impulseFraction = impulseFraction;
        }

        public double impulseFraction() {
            return impulseFraction;
        }
    }

    public record Swing(long posKey, int towardX, int towardZ, Kind kind, long stampMs) {}

    private static final class Contact {
        private boolean bonkArmed = true;
        private long lastLeanTick;
        private long lastSeenTick;
    }

    /**
     * Opens or refreshes the contact for a lantern while colliding, and ends
     * it otherwise. Does not queue any swing.
     */
    public static synchronized void onCollidingFlag(long posKey, boolean colliding, long gameTime) {
        // A false flag ends the contact at once, so the next contact starts with its bonk armed
        // again.
        if (!colliding) {
            CONTACTS.remove(posKey);
            return;
        }

        // liveContact drops a stale contact, so a fresh one replaces it and re-arms the bonk.
        Contact contact = liveContact(posKey, gameTime);
        if (contact == null) {
            contact = startContact(posKey, gameTime);
        }
        contact.lastSeenTick = gameTime;
    }

    /**
     * Classifies one swing direction into a swing, bonk or lean and queues it,
     * skipping exact duplicates. Only horizontal directions are accepted.
     */
    public static synchronized void onSwingDirection(long posKey, int data3d,
                                                     long nowMs, long gameTime) {
        // Bad or vertical directions return early and do not refresh the contact.
        if (data3d < 0 || data3d >= TOWARD_X.length
                || (TOWARD_X[data3d] == 0 && TOWARD_Z[data3d] == 0)) {
            return;
        }

        Contact contact = liveContact(posKey, gameTime);
        Kind kind;
        if (contact == null) {
            kind = Kind.SWING;
        } else if (contact.bonkArmed) {
            contact.bonkArmed = false;
            contact.lastLeanTick = gameTime;
            kind = Kind.BONK;
        } else {
            // A swing inside the interval is dropped, not queued as a plain swing, and it does not
            // refresh lastSeenTick.
            if (gameTime - contact.lastLeanTick < HELD_LEAN_INTERVAL_TICKS) return;
            contact.lastLeanTick = gameTime;
            kind = Kind.LEAN;
        }
        if (contact != null) contact.lastSeenTick = gameTime;

        Swing swing = new Swing(posKey, TOWARD_X[data3d], TOWARD_Z[data3d],
                kind, nowMs);
        // Record equality compares every field, including stampMs, so only a swing identical down
        // to the millisecond is rejected.
        PENDING.offerIfNotDuplicate(swing, Swing::equals);
        // Pruning after the add keeps only swings within WINDOW_MS of nowMs. It also drops entries
        // stamped later than nowMs.
        PENDING.prune(nowMs, WINDOW_MS);
    }

    /** Non-mutating probe for one lantern. */
    public static synchronized boolean hasPending(long posKey) {
        // Does not prune, so it can report a swing that take would discard as expired.
        return !PENDING.isEmpty() && PENDING.anyMatching(sameLantern(posKey));
    }

    /**
     * Removes and returns the newest queued swing for the lantern, discarding
     * any older ones for the same lantern.
     */
    public static synchronized Swing take(long posKey, long nowMs) {
        if (PENDING.isEmpty()) return null;
        Predicate<Swing> sameLantern = sameLantern(posKey);
        // Every match is consumed; only the newest is returned.
        Swing newest = null;
        Swing swing;
        // Each call prunes and then removes the newest match, so the loop empties every match for
        // this lantern. The first result is the newest one.
        while ((swing = PENDING.takeNewestMatching(nowMs, WINDOW_MS, sameLantern))
                != null) {
            if (newest == null) newest = swing;
        }
        return newest;
    }

    public static boolean isRecent(long stampMs, long nowMs, long windowMs) {
        // Long.MIN_VALUE means no stamp and is never recent. The strict < treats an age equal to
        // windowMs as not recent, whereas prune keeps an age equal to maxAge.
        return stampMs != Long.MIN_VALUE && nowMs - stampMs < windowMs;
    }

    /** Drops all pending swings and contacts. */
    public static synchronized void clear() {
        PENDING.clear();
        CONTACTS.clear();
    }

    private static Predicate<Swing> sameLantern(long posKey) {
        return swing -> swing.posKey() == posKey;
    }

    private static Contact liveContact(long posKey, long gameTime) {
        Contact contact = CONTACTS.get(posKey);
        if (contact == null) return null;
        long age = gameTime - contact.lastSeenTick;
        // A negative age, where game time went backwards, also counts as stale.
        if (age >= 0L && age <= STALE_CONTACT_TICKS) return contact;

        CONTACTS.remove(posKey);
        return null;
    }

    private static Contact startContact(long posKey, long gameTime) {
        // Keep the map bounded: prune stale contacts first, and if it is
        // still full, drop all contacts.
        if (CONTACTS.size() >= MAX_CONTACTS) {
            CONTACTS.values().removeIf(contact -> {
                long age = gameTime - contact.lastSeenTick;
                return age < 0L || age > STALE_CONTACT_TICKS;
            });
            // Clearing drops live contacts as well, so their next swings count as plain swings
            // until a colliding flag reopens them.
            if (CONTACTS.size() >= MAX_CONTACTS) CONTACTS.clear();
        }
        Contact contact = new Contact();
        CONTACTS.put(posKey, contact);
        return contact;
    }
}
