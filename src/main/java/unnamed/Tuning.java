/*
 * Holds game-wide constants as interface fields, which Java makes public, static and final. The
 * screen size comes from static methods, and the derived halves are computed from it. Declaration
 * order matters, because each field may only use fields declared above it. Several tables are
 * built by static methods rather than literals, and the final arrays stay writable element by
 * element, since final only fixes the reference.
 */
package unnamed;

public interface Tuning {
    /**
     * The screen is 176 by 208; static interface methods let these field initializers call them.
     */
    short screenWidth = initScreenWidth();
    short screenHeight = initScreenHeight();
    short viewWidth = screenWidth;
    short viewHeight = screenHeight;
    /**
     * 176 >> 1 and 208 >> 1 give 88 and 104. quarterWidth and quarterHeight apply the same shift
     * to the view size, so they hold the same values.
     */
    short halfWidth = (short)(screenWidth >> 1);
    short halfHeight = (short)(screenHeight >> 1);
    short quarterWidth = (short)(viewWidth >> 1);
    short quarterHeight = (short)(viewHeight >> 1);
    /**
     * Each of these fields holds only the array its method returns; jumpTable, for instance, is
     * the two values 4 and 6.
     */
    byte[] jumpTable = initJumpTable();
    byte[] gravityTable = initGravityTable();
    byte[] bounceTable = { 4 };
    byte[] dashTable = { -4, -4, -3, -2, -2, -1, 0 };
    byte[] accelTable = initAccelTable();
    byte[] frictionTable = initFrictionTable();
    byte[] decelTable = { 2, 3, 6, 9, 12, 14, 15 };
    byte[] airTable = initAirTable();
    byte[] fallTable = { -15, -12, -9, -6, -3, -2, -1, -1, -1 };
    byte[] hopTable = { 2, 3, 3, 4 };
    byte[] stepTable = { 2, 3, 3, 4, 5, 5 };
    byte[] pauseTable = { 3, 5, 3, 1 };
    byte[] recoilTable = { 4, 5, 5 };
    byte[] lookupTable = initLookupTable();
    /**
     * scoreLimits, timeLimits, distanceLimits and speedTable each have three entries, and
     * ladderRows has three rows.
     */
    int[] scoreLimits = { 30000, 25000, 20000 };
    int[] timeLimits = { 60, 100, 120 };
    int[] distanceLimits = { 80, 110, 150 };
    short[] speedTable = { 500, 450, 400 };
    /**
     * Each row starts at 0 and rises, for example 0, 10, 30, 45 in row 1.
     */
    short[][] ladderRows = {
        { 0, 15, 25, 40 },
        { 0, 10, 30, 45 },
        { 0, 5, 20, 35 }
    };

    static short initScreenWidth() {
        return 176;
    }

    static short initScreenHeight() {
        return 208;
    }

    static byte[] initJumpTable() {
        byte[] scratch = { 40, 32, 25, 19, 14, 10, 7, 5 };
        return new byte[] { 4, 6 };
    }

    static byte[] initGravityTable() {
        byte[] scratch = { 6 };
        return new byte[] { -14, -10, -6, -3, -2, 0 };
    }

    static byte[] initAccelTable() {
        byte[] scratch = {
            -30, -25, -24, -20, -13, -9, -5, -3, 0
        };
        return new byte[] { 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9 };
    }

    static byte[] initFrictionTable() {
        byte[] scratch = { 9, 10, 10, 10, 10, 10 };
        return new byte[] {
            -4, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2
        };
    }

    static byte[] initAirTable() {
        byte[] scratch = { -11, -8, -7, -5, -3, -2, -1, -1, -1 };
        return new byte[] { -7, -4, -3, -2, -2, -1, -1, -1 };
    }

    static byte[] initLookupTable() {
        byte[] scratch = { 9, 1 };
        return new byte[] {
            0, 1, 7, 29, 4, 11, 0, 8, 5, 3,
            46, 2, 6, 5, 7, 13, 9, 10, 27, 14,
            15, 24, 19, 11, 16, 25, 34, 20, 21, 17,
            1, 18, 38, 22, 23, 26, 11, 39, 42, 43,
            49, 11, 27
        };
    }

}
