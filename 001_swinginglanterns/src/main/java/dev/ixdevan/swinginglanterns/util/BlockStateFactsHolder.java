package dev.ixdevan.swinginglanterns.util;

/**
 * Per-block-state storage that {@code AbstractBlockStateMixin} adds to every block state: the
 * packed {@link StateFacts} value and the add-on memo.
 */
public interface BlockStateFactsHolder {
    /** The packed epoch and facts last stored, or 0 when none has been stored. */
    long swinginglanterns$stateFacts();

    void swinginglanterns$setStateFacts(long packed);

    /** The add-on memo last stored, or null. */
    Object swinginglanterns$addonMemo();

    void swinginglanterns$setAddonMemo(Object memo);
}
