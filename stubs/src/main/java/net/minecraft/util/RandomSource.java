// Stand-in for Minecraft 1.21.1's RandomSource: the game's random numbers, seedable.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    float nextFloat();

    double nextDouble();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    double nextGaussian();

    void setSeed(long seed);

    /** A value around the center, at most spread away, likelier near it. */
    default double triangle(double center, double spread) {
        return center + spread * (nextDouble() - nextDouble());
    }

    /**
     * Seeded from System.nanoTime here, where vanilla seeds from RandomSupport.generateUniqueSeed.
     */
    static RandomSource create() {
        return create(System.nanoTime());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            @Override
            public double nextGaussian() {
                return random.nextGaussian();
            }

            @Override
            public void setSeed(long seed) {
                random.setSeed(seed);
            }
        };
    }
}
