package dev.ixdevan.swinginglanterns.client.compat.sodium;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Implemented on Sodium's {@code LevelSlice} by {@code SodiumLevelSliceMixin}: the client level a
 * slice copies its blocks from, for chain checks that must look past the slice's edges.
 */
public interface SodiumLevelSliceLevelAccess {
    ClientLevel swinginglanterns$getBackingLevel();
}
