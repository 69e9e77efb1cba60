/*
 * Static helpers draw bounded integers from one shared Random, seeded from the clock when the
 * class loads, and clamp values to 0..100.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil {
    private static final Random random;

    public static int randomBelow(int range) {
        // For positive range the result lies in 0..range-1; abs turns a negative remainder
        // positive, e.g. -7 % 5 = -2 becomes 2.
        return Math.abs(random.nextInt() % range);
    }

    public static int randomRange(final int n, final int n2) {
        final int n3 = n;
        final int n4 = n2;
        // Example: (9, 4) gives randomBelow(5) + 4, so 4..8, and the larger bound is never
        // returned.
        return randomBelow(Math.abs(n3 - n4)) + Math.min(n3, n4);
    }

    // Clamps the value to 0..100; the other two arguments are not used.
    public static int clampPercent(int value, int unusedLow, int unusedHigh) {
        int i = value;
        if (i < 0) {
            i = 0;
        }
        if (i > 100) {
            i = 100;
        }
        return i;
    }

    static {
        random = new Random(System.currentTimeMillis());
    }
}
