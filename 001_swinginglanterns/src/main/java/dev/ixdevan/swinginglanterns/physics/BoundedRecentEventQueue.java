/*
 * Holds events oldest-first in a deque of fixed size, appending at the tail and evicting from the
 * head. Age is read through the timestamp function given to the constructor. Draining and taking
 * prune expired events first, but offerIfNotDuplicate does not. Stale events therefore still count
 * toward duplicates and capacity until some pruning call runs.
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

/**
 * Fixed-capacity FIFO for short-lived events. When full, the oldest event is
 * dropped to make room for a new one.
 */
public final class BoundedRecentEventQueue<T> {
    private final int capacity;
    private final ToLongFunction<? super T> timestamp;
    private final Deque<T> events;

    /**
     * Capacity must be at least 1; the deque is presized to it.
     */
    public BoundedRecentEventQueue(int capacity, ToLongFunction<? super T> timestamp) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        this.capacity = capacity;
        this.timestamp = Objects.requireNonNull(timestamp, "timestamp");
        this.events = new ArrayDeque<>(capacity);
    }

    /**
     * Scans every held event with duplicate(existing, event); a match leaves the queue unchanged
     * and returns false. Otherwise, a full queue drops its head first, so with capacity 16 and 16
     * held, the oldest is evicted before the new event is appended.
     */
    public boolean offerIfNotDuplicate(T event, BiPredicate<? super T, ? super T> duplicate) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(duplicate, "duplicate");
        for (T existing : events) {
            if (duplicate.test(existing, event)) {
                return false;
            }
        }
        if (events.size() == capacity) {
            events.removeFirst();
        }
        events.addLast(event);
        return true;
    }

    public int prune(long now, long maxAge) {
        if (maxAge < 0L) {
            throw new IllegalArgumentException("maxAge must be non-negative");
        }
        int before = events.size();
        // Events stamped after now (negative age) are removed too. Age equal to maxAge is kept:
        // with now 1500 and maxAge 1000, stamp 500 stays and stamp 499 goes.
        events.removeIf(event -> {
            long age = now - timestamp.applyAsLong(event);
            return age < 0L || age > maxAge;
        });
        return before - events.size();
    }

    /**
     * Prunes, then removes up to maxCount events from the oldest end; returns an immutable empty
     * list when nothing is taken.
     */
    public List<T> drainRecent(long now, long maxAge, int maxCount) {
        if (maxCount < 0) {
            throw new IllegalArgumentException("maxCount must be non-negative");
        }
        prune(now, maxAge);
        if (maxCount == 0 || events.isEmpty()) {
            return List.of();
        }
        int count = Math.min(maxCount, events.size());
        List<T> drained = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            drained.add(events.removeFirst());
        }
        return drained;
    }

    public T takeNewestMatching(long now, long maxAge, Predicate<? super T> match) {
        Objects.requireNonNull(match, "match");
        prune(now, maxAge);
        // Walks from newest to oldest and removes only the first match, returning null when none
        // matches.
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

    public boolean anyMatching(Predicate<? super T> match) {
        Objects.requireNonNull(match, "match");
        for (T event : events) {
            if (match.test(event)) {
                return true;
            }
        }
        return false;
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

    public long oldestTimestamp() {
        T oldest = events.peekFirst();
        // An empty queue reports Long.MAX_VALUE instead of a timestamp.
        return oldest == null ? Long.MAX_VALUE : timestamp.applyAsLong(oldest);
    }

    public int size() {
        return events.size();
    }

    public boolean isEmpty() {
        return events.isEmpty();
    }
}
