package dev.ixdevan.swinginglanterns.client.ui.core;

/// The pointer shapes the settings UI asks the host for.
public enum UiCursor {
    /**
     * The plain pointer, for when no other shape applies.
     */
    DEFAULT,
    POINTER,
    TEXT,
    /// Horizontal resize.
    RESIZE_EW,
    /// Drag-to-move.
    MOVE,
    NOT_ALLOWED
}
