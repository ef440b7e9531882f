// Stand-in for the game class net.minecraft.util.RandomSource.
package net.minecraft.util;

import java.util.Random;

/** A seeded source of random numbers. */
public interface RandomSource {
    static RandomSource create() {
        // The game mixes a per-call counter into this seed; here sources created on one clock
        // reading share it.
        return create(System.nanoTime());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public void setSeed(long seed) {
                random.setSeed(seed);
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }
        };
    }

    /** Starts the sequence over from {@code seed}. */
    void setSeed(long seed);

    int nextInt(int bound);

    float nextFloat();

    double nextDouble();

    long nextLong();
}
