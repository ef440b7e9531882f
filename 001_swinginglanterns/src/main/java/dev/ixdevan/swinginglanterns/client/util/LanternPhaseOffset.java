package dev.ixdevan.swinginglanterns.client.util;

/**
 * Deterministic per-lantern time offset so world lanterns don't swing in lock-step.
 * Derived from block position so the pose is stable across frames without extra storage.
 */
public final class LanternPhaseOffset {
	private LanternPhaseOffset() {}

	public static float forPosition(int x, int y, int z) {
		// Mix high bits into low bits before reduction.
		long hash = coordinateHash(x, y, z);
		hash ^= hash >> 16;
		final int resolution = 1024;
		// The low 10 bits are mapped to 0..1, so 0 gives 0 and 1023 gives 1. Both 0 and 2π are
		// possible results and give the same phase.
		float unit = (hash & (resolution - 1)) / (float) (resolution - 1);
		return unit * 6.2831855F; // 2 * pi
	}

	/** 3D coordinate hash over all three axes. */
	private static long coordinateHash(int x, int y, int z) {
		long hash = x * 3129871L ^ z * 116129781L ^ y;
		hash = hash * hash * 42317861L + hash * 11L;
		return hash >> 16;
	}
}
