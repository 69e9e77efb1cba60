/*
 * Signed fixed-point math on plain ints whose low 12 bits hold the fraction, so 4096 stands for
 * 1.0. The private multiply and divide rescale their operands so that no intermediate value leaves
 * int range. sqrt, the sine polynomial and the inverse-tangent path are all built on those two.
 * The static initializer sets ONE, FRAC_MASK and PI, which every method reads.
 */
package unnamed;

// Fixed-point arithmetic with 12 fractional bits.
public final class FixedTrig {
    private static int FRAC_BITS = 12;
    private static int ONE;
    private static int FRAC_MASK;
    private static int ZERO;
    private static int PI_RAW;
    private static int[] COEFFICIENTS;
    public static int PI;

    /**
     * Rounds half away from zero to a whole int; the ±0.5 bias (2048) comes from divide's
     * integral-divisor path. Example: 6144 (1.5) gives (6144 + 2048) >> 12 = 2, and -6144 gives
     * -8192 >> 12 = -2.
     */
    public static int round(int x) {
        int result = 0;
        if (x < ZERO) {
            result = -divide(5 << FRAC_BITS, 10 << FRAC_BITS);
        } else {
            result = divide(5 << FRAC_BITS, 10 << FRAC_BITS);
        }
        return (x + result) >> FRAC_BITS;
    }

    public static int toFixed(int x) {
        return x << FRAC_BITS;
    }

    public static int max(int x, int y) {
        return x >= y ? x : y;
    }

    public static int min(int x, int y) {
        return y >= x ? x : y;
    }

    /**
     * If either operand has no fraction bits, one plain product is exact. Otherwise the magnitudes
     * are split into whole and fraction pieces, and the sign is restored at the end.
     */
    private static int multiply(int x, int y) {
        int result = 0;
        int mask = FRAC_MASK;
        int shift = FRAC_BITS;
        if ((x & mask) == ZERO) {
            return (x >> shift) * y;
        }
        if ((y & mask) == ZERO) {
            return x * (y >> shift);
        }
        boolean negative = (x < ZERO && y > ZERO) || (x > ZERO && y < ZERO);
        if (x < ZERO) {
            x = -x;
        }
        if (y < ZERO) {
            y = -y;
        }
        // Reduce precision until the partial products fit in an int
        while (max(x, y) >= 1 << (31 - shift)) {
            x >>= 1;
            y >>= 1;
            mask >>= 1;
            shift--;
        }
        result = ((x >> shift) * (y >> shift)) << shift;
        // Example: 1.5 (6144) times 2.25 (9216): the whole parts give 2 << 12 = 8192, and the
        // cross terms add 512 + 1024 + 4096, for a total of 13824 = 3.375.
        int term2 = (((x & mask) * (y & mask)) >> shift) + (((x & ~mask) * (y & mask)) >> shift) + (((x & mask) * (y & ~mask)) >> shift);
        result = result + term2;
        // Restores one bit of scale for each bit dropped in the loop; a negative value means the
        // shift wrapped past int range.
        result = result << (FRAC_BITS - shift);
        if (result < ZERO) {
            throw new ArithmeticException("Overflow");
        }
        return negative ? -result : result;
    }

    /**
     * The loop keeps a below 1 << (31 - shift), so a << shift fits in an int. Bits dropped from
     * both operands cancel in the quotient. Example: 12288 (3.0) / 6144 (1.5) = (12288 << 12) /
     * 6144 = 8192 = 2.0. A zero divisor takes the integral path and throws from integer division.
     */
    private static int divide(int a, int b) {
        int shift = FRAC_BITS;
        if (b == ONE) {
            return a;
        }
        if ((b & FRAC_MASK) == ZERO) {
            return a / (b >> shift);
        }
        boolean negative = (a < ZERO && b > ZERO) || (a > ZERO && b < ZERO);
        if (a < ZERO) {
            a = -a;
        }
        if (b < ZERO) {
            b = -b;
        }
        while (max(a, b) >= 1 << (31 - shift)) {
            a >>= 1;
            b >>= 1;
            shift--;
        }
        int result = ((a << shift) / b) << (FRAC_BITS - shift);
        return negative ? -result : result;
    }

    public static int abs(int x) {
        return x < ZERO ? -x : x;
    }

    /**
     * Newton's method: 16 rounds of averaging the guess with x divided by it, starting from (x +
     * 1.0) / 2. Zero returns early so divide never gets a zero divisor.
     */
    private static int sqrt(int x) {
        if (x < ZERO) {
            throw new ArithmeticException("Bad Input");
        }
        if (x == ZERO) {
            return ZERO;
        }
        int iterations = 16;
        int result = (x + ONE) >> 1;
        for (int i = ZERO; i < iterations; i++) {
            result = (result + divide(x, result)) >> 1;
        }
        if (result < ZERO) {
            throw new ArithmeticException("Overflow");
        }
        return result;
    }

    /**
     * Scales the argument by 180/PI to degrees and wraps it into [0, 360), correcting because %
     * keeps a negative sign. It then folds the angle into [-90, 90], where sine takes the same
     * value. Dividing by 90 gives a fraction of a quarter turn for the odd polynomial, which is
     * evaluated in Horner form.
     */
    public static int sinDegrees(int angle) {
        angle = multiply(angle, divide(180 << FRAC_BITS, PI));
        angle %= 360 << FRAC_BITS;
        if (angle < ZERO) {
            angle += 360 << FRAC_BITS;
        }
        if (angle >= 90 << FRAC_BITS && angle < 270 << FRAC_BITS) {
            angle = (180 << FRAC_BITS) - angle;
        } else if (angle >= 270 << FRAC_BITS && angle < 360 << FRAC_BITS) {
            angle = -((360 << FRAC_BITS) - angle);
        }
        angle /= 90;
        int angleSquared = multiply(angle, angle);
        return multiply(multiply(multiply(multiply(-18, angleSquared) + 326, angleSquared) - 2646, angleSquared) + 6434, angle);
    }

    /**
     * Uses cos(a) = sin(PI/2 - a).
     */
    public static int cosDegrees(int angle) {
        return sinDegrees(PI / 2 - angle);
    }

    /**
     * value / sqrt(1 + value²) is the sine of the angle whose tangent is value. The polynomial
     * form PI/2 - sqrt(1 - s)·p(s) turns that sine's magnitude into the angle.
     */
    private static int arcSineCore(int value) {
        int intermediate = divide(value, sqrt(ONE + multiply(value, value)));
        if (abs(intermediate) > ONE) {
            throw new ArithmeticException("Bad Input");
        }
        boolean negative = false;
        if (intermediate < ZERO) {
            negative = true;
            intermediate = -intermediate;
        }
        int polynomial = multiply(multiply(multiply(multiply(35, intermediate) - 146, intermediate) + 347, intermediate) - 877, intermediate) + 6434;
        int result = PI / 2 - multiply(sqrt(ONE - intermediate), polynomial);
        return negative ? -result : result;
    }

    /**
     * For x < 0, adding PI or -PI, chosen by the sign of y, moves the result into the left
     * half-plane. On the y axis the result is ±PI/2, and the origin throws.
     */
    public static int atan2(int y, int x) {
        if (x > ZERO) {
            return arcSineCore(divide(y, x));
        }
        if (x < ZERO) {
            int correction = y >= ZERO ? PI : -PI;
            return correction + arcSineCore(divide(y, x));
        }
        if (x == ZERO && y == ZERO) {
            throw new ArithmeticException("Bad Input");
        }
        return y >= ZERO ? PI / 2 : -PI / 2;
    }

    static {
        // FRAC_BITS is already 12 here because its initializer comes earlier in the text.
        ONE = 1 << FRAC_BITS;
        FRAC_MASK = ONE - 1;
        ZERO = 0;
        // PI in the 12-bit scale: 12868 / 4096 ≈ 3.1416.
        PI_RAW = 12868;
        COEFFICIENTS = new int[]{ONE, 11134, 30266, 82270, 223636};
        PI = PI_RAW;
    }
}
