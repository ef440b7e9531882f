package dev.ixdevan.swinginglanterns.api;

/**
 * A category of block states that swing. Register one through {@link ClientRegistrar#swingingType}.
 */
public interface SwingingType<S> {

	/**
	 * A stable identifier for this type.
	 */
	String id();

	/** Whether {@code state} is claimed by this type. */
	boolean claims(S state);

	/** The swing body for a claimed state. */
	SwingBody body(S state);

	/**
	 * Whether this type participates.
	 */
	default boolean enabled() {
		// Returning false takes the type out of participation without unregistering it.
		return true;
	}

	/**
	 * The type's {@linkplain DelegateHooks render hooks}. Defaults to no-op hooks.
	 */
	default DelegateHooks<?, ?> hooks() {
		return DelegateHooks.none();
	}

	/** The type's {@linkplain SwingListener swing observer} — a no-op by default. */
	default SwingListener listener() {
		return SwingListener.NONE;
	}

	/**
	 * The server swing event type id, or {@code -1} for none.
	 */
	default int serverSwingEventType() {
		// -1 means no server swing event type, and it is what types that do not override this
		// return.
		return -1;
	}

	/**
	 * An optional preview state; {@code null} by default.
	 */
	default S previewState() {
		// Callers must handle null, the default meaning no preview state.
		return null;
	}
}
