/*
 * Holds up to capacity events in arrival order in an ArrayDeque, reading each event's age through
 * the supplied timestamp function. Events enter through offerIfNotDuplicate, which evicts the
 * oldest when the queue is full. Readers then prune by age and consume either oldest-first with
 * drainRecent or newest-first with takeNewestMatching, and both remove what they return. Events
 * stamped later than the given now count as stale, just like expired ones.
 */
package dev.ixdevan.swinginglanterns.physics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

/** Pure bounded queue for short-lived gameplay events. */
public final class BoundedRecentEventQueue<T> {
    private final int capacity;
    private final ToLongFunction<? super T> timestamp;
    private final Deque<T> events;

    public BoundedRecentEventQueue(int capacity, ToLongFunction<? super T> timestamp) {
        if (capacity <= 0) throw new IllegalArgumentException("capacity must be positive");
        this.capacity = capacity;
        this.timestamp = Objects.requireNonNull(timestamp, "timestamp");
        this.events = new ArrayDeque<>(capacity);
    }

    /**
     * Each held event is checked before eviction, so an event matching the one about to be evicted
     * is still rejected. The duplicate predicate receives the existing event first and the new
     * event second.
     */
    public boolean offerIfNotDuplicate(T event, BiPredicate<? super T, ? super T> duplicate) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(duplicate, "duplicate");
        for (T existing : events) {
            if (duplicate.test(existing, event)) return false;
        }
        if (events.size() == capacity) events.removeFirst();
        events.addLast(event);
        return true;
    }

    /**
     * For example, with now 100 and maxAge 5, a timestamp of 94 (age 6) is removed, 95 is kept,
     * and 101 (negative age) is removed. The method returns how many events were dropped.
     */
    public int prune(long now, long maxAge) {
        if (maxAge < 0L) throw new IllegalArgumentException("maxAge must be non-negative");
        int before = events.size();
        events.removeIf(event -> {
            long age = now - timestamp.applyAsLong(event);
            return age < 0L || age > maxAge;
        });
        return before - events.size();
    }

    /**
     * After pruning, the oldest events are removed and returned, up to maxCount. Any remainder
     * stays queued for a later call.
     */
    public List<T> drainRecent(long now, long maxAge, int maxCount) {
        if (maxCount < 0) throw new IllegalArgumentException("maxCount must be non-negative");
        prune(now, maxAge);
        if (maxCount == 0 || events.isEmpty()) return List.of();
        int count = Math.min(maxCount, events.size());
        List<T> drained = new ArrayList<>(count);
        for (int i = 0; i < count; i++) drained.add(events.removeFirst());
        return drained;
    }

    /**
     * The search runs from newest to oldest, removes only the first match, and returns null when
     * nothing matches.
     */
    public T takeNewestMatching(long now, long maxAge, Predicate<? super T> match) {
        Objects.requireNonNull(match, "match");
        prune(now, maxAge);
        Iterator<T> iterator = events.descendingIterator();
        while (iterator.hasNext()) {
            T event = iterator.next();
            if (match.test(event)) {
                iterator.remove();
                return event;
            }
        }
        return null;
    }

    public void clear() {
        events.clear();
    }

    public T peekOldest() {
        return events.peekFirst();
    }

    public T pollOldest() {
        return events.pollFirst();
    }

    /**
     * An empty queue reports Long.MAX_VALUE, so comparisons against it never treat the queue as
     * holding an old event.
     */
    public long oldestTimestamp() {
        T oldest = events.peekFirst();
        return oldest == null ? Long.MAX_VALUE : timestamp.applyAsLong(oldest);
    }

    public int size() {
        return events.size();
    }

    public boolean isEmpty() {
        return events.isEmpty();
    }
}
