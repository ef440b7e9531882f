package dev.ixdevan.swinginglanterns.client.ui.state;

import dev.ixdevan.swinginglanterns.client.ui.schema.Binding;
import dev.ixdevan.swinginglanterns.client.ui.schema.Translator;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;

/**
 * Undo/redo history of {@link Entry} records. Pushing a fresh entry clears the
 * redo stack, and the undo stack is capped at its capacity: the oldest entry is
 * dropped once it grows beyond that.
 */
public final class UndoStack {
    /** Default capacity of the undo stack. */
    public static final int CAPACITY = 100;

    /**
     * A label as a translation key plus argument keys; the arguments are
     * translated and the label resolved when {@link #text} is called, not when
     * the entry is pushed.
     */
    public record Label(String key, List<String> argKeys) {
        public Label {
            Objects.requireNonNull(key, "key");
            // List.copyOf fixes the keys at construction and rejects a null list or a null
            // element.
            argKeys = List.copyOf(argKeys);
        }

        public static Label of(String key, String... argKeys) {
            return new Label(key, List.of(argKeys));
        }

        /** Resolves {@code key} with its argument keys translated through {@code tr}. */
        public String text(Translator tr) {
            Object[] args = new Object[argKeys.size()];
            // Arguments are translated first, then substituted into the resolved key.
            for (int i = 0; i < args.length; i++) args[i] = tr.tr(argKeys.get(i));
            return tr.tr(key, args);
        }
    }

    /** One reversible action: the snapshots before and after it, and its label. */
    public record Entry(Binding.Snapshot before, Binding.Snapshot after, Label label) {
        public Entry {
            Objects.requireNonNull(before, "before");
            Objects.requireNonNull(after, "after");
            Objects.requireNonNull(label, "label");
        }
    }

    private final int capacity;

    /** Newest first. */
    private final ArrayDeque<Entry> undo = new ArrayDeque<>();
    /** Newest first — the entry {@link #redo()} pops was undone most recently. */
    private final ArrayDeque<Entry> redo = new ArrayDeque<>();

    public UndoStack() {
        this(CAPACITY);
    }

    public UndoStack(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be at least 1, was " + capacity);
        }
        this.capacity = capacity;
    }

    /**
     * Records a fresh action: the redo stack is forgotten, then the oldest undo
     * entries beyond capacity are dropped.
     */
    public void push(Entry entry) {
        Objects.requireNonNull(entry, "entry");
        // Clearing redo keeps undo plus redo within capacity. Redo entries only ever come from
        // undo, and undo() and redo() just move entries between the two, so redo() needs no trim.
        redo.clear();
        undo.push(entry);
        while (undo.size() > capacity) {
            // push() adds at the head, so the tail holds the oldest entry. With capacity 100, the
            // 101st push drops the first.
            undo.removeLast();
        }
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    public Entry peekUndo() {
        // Null when the stack is empty.
        return undo.peek();
    }

    public Entry peekRedo() {
        return redo.peek();
    }

    /**
     * Pops the newest action and parks it on the redo stack; returns null on an
     * empty undo stack.
     */
    public Entry undo() {
        Entry entry = undo.poll();
        if (entry != null) redo.push(entry);
        return entry;
    }

    /**
     * Pops the newest redo-able action and parks it back on the undo stack;
     * returns null on an empty redo stack.
     */
    public Entry redo() {
        Entry entry = redo.poll();
        if (entry != null) undo.push(entry);
        return entry;
    }

    /** Forgets the redo stack without touching undo. */
    public void clearRedo() {
        redo.clear();
    }

    public void clear() {
        undo.clear();
        redo.clear();
    }

    public int size() {
        return undo.size();
    }

    public int redoSize() {
        return redo.size();
    }

    public int capacity() {
        return capacity;
    }
}
