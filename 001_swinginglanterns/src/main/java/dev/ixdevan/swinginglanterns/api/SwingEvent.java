package dev.ixdevan.swinginglanterns.api;

/**
 * A swing event as delivered to a {@link SwingListener}.
 */
public final class SwingEvent {

    /** What caused the swing. */
    public enum Cause {
        ENTITY,
        HAND,
        PROJECTILE,
        BLAST,
        SERVER_EVENT
    }

    /**
     * Stored as given; nothing here unpacks or checks it.
     */
    private final long blockPos;
    private final Cause cause;
    private final double speed;
    private final double directionX, directionY, directionZ;
    /** True when the event came from the server. */
    private final boolean serverAuthored;
    /** True when the source was the local player. */
    private final boolean localPlayer;

    /**
     * Stores every argument as given. Cause is not null-checked, and the direction is not
     * normalised here.
     */
    public SwingEvent(long blockPos, Cause cause, double speed,
            double directionX, double directionY, double directionZ,
            boolean serverAuthored, boolean localPlayer) {
        this.blockPos = blockPos;
        this.cause = cause;
        this.speed = speed;
        this.directionX = directionX;
        this.directionY = directionY;
        this.directionZ = directionZ;
        this.serverAuthored = serverAuthored;
        this.localPlayer = localPlayer;
    }

    /** The packed block position. */
    public long blockPos() {
        return blockPos;
    }

    public Cause cause() {
        return cause;
    }

    public double speed() {
        return speed;
    }

    public double directionX() {
        return directionX;
    }

    public double directionY() {
        return directionY;
    }

    public double directionZ() {
        return directionZ;
    }

    /** {@code true} when the event came from the server. */
    public boolean serverAuthored() {
        return serverAuthored;
    }

    /** {@code true} when the source was the local player. */
    public boolean localPlayer() {
        return localPlayer;
    }

    @Override
    public String toString() {
        // Appends the server and local-player markers only when their flags are true.
        return "SwingEvent[" + cause + ", speed=" + speed
                + ", dir=" + directionX + "," + directionY + "," + directionZ
                + (serverAuthored ? ", server" : "") + (localPlayer ? ", local player" : "") + "]";
    }
}
