package dev.ixdevan.swinginglanterns.physics;

/**
 * Transform between the current world frame and a lantern's local frame.
 */
public interface LanternFrameTransform
{
    double[] localPointToWorld(double localX, double localY, double localZ);

    /**
     * Directions carry no translation, so positions must go through localPointToWorld only.
     */
    double[] worldDirectionToLocal(double worldX, double worldY, double worldZ);

    double[] localDirectionToWorld(double localX, double localY, double localZ);
}
