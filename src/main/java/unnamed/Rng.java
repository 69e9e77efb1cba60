/*
 * Static helpers around one time-seeded Random shared by the whole program: raw ints, bounded
 * ints, a 0 to 100 clamp and in-place array reversal.
 */
package unnamed;

import java.util.Random;

/***
 * Utility class for random numbers
 */
public final class Rng {

    public static int randomInt() {
        return random.nextInt();
    }

    public static int randomBelow(final int max) {
        // The remainder's magnitude is below |max|, so the result is 0 to |max|-1. A max of 0
        // throws ArithmeticException.
        return Math.abs(random.nextInt() % max);
    }

    public static int randomBetween(final int min, final int max) {
        // The upper bound is exclusive: randomBetween(3, 7) gives 3 to 6.
        return randomBelow(Math.abs(min - max)) + (Math.min(min, max));
    }

    public static int clampPercent(int num, int min, int max) {
        if(num < 0)
            num = 0;

        if(num > 100)
            num = 100;
        return num;
    }


    // if arr = 1 2 3 4 5 6
    // then reverse = 6 5 4 3 2 1
    public final static void reverseArray(final int[] array) {
        for(int i = 0; i < array.length / 2; i++) {
            final int temp = array[i];
            array[i] = array[(array.length - 1) - i];
            array[(array.length - 1) - i] = temp;
        }
    }

    private static final Random random
            = new Random(System.currentTimeMillis());

}
