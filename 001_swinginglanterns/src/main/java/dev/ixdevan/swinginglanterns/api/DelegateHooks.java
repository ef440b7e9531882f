package dev.ixdevan.swinginglanterns.api;

/**
 * Render hooks for a swinging type. Defaults are no-ops, so an implementation overrides only what it needs.
 *
 * <p>{@code B} is the block-entity class; {@code R} is its render state.
 */
public interface DelegateHooks<B, R> {

    /** Called before the immediate draw. */
    default void beforeImmediateDraw(B blockEntity) {}

    /** Called after the immediate draw; pairs with {@link #beforeImmediateDraw}. */
    default void afterImmediateDraw(B blockEntity) {}

    /** Called after the render state has been extracted. */
    default void afterExtract(B blockEntity, R renderState) {}

    /** The shared no-op hooks. */
    @SuppressWarnings("unchecked")
    static <B, R> DelegateHooks<B, R> none() {
        // One shared instance serves every type argument. The unchecked cast holds because the
        // no-op defaults never touch their arguments.
        return (DelegateHooks<B, R>) NoDelegateHooks.INSTANCE;
    }

}
