package dev.ixdevan.swinginglanterns.api;

/**
 * Observer for swing events of a swinging type. Return one from {@link SwingingType#listener()}.
 */
@FunctionalInterface
public interface SwingListener {

    /** Called for each delivered swing event. */
    void onSwing(SwingEvent event);

    /** The no-op listener. */
    SwingListener NONE = event -> {
    };
}
