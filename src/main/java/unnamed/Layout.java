/*
 * Holds shared layout constants as interface fields: x positions derived from Tuning.halfWidth,
 * small frame and step tables, and the sprite rectangle table. Interface fields initialize in
 * declaration order, so screenBottomY, spriteRects and then layoutChecked are computed, in that
 * order, when the interface is first initialized.
 */
package unnamed;

public interface Layout {
    public static final short screenCenterX = (short) Tuning.halfWidth;

    /**
     * Equals Tuning.halfWidth minus 32, truncated to short.
     */
    public static final short screenBottomY = initScreenBottomY();
    private static short initScreenBottomY() {
        String[] resourceNames = {"mm", "bg_tile", "sega", "arw1", "sel"};
        return (short) (Tuning.halfWidth - 32);
    }

    public static final short screenRightX = (short) (Tuning.halfWidth + 40);

    public static final int[] jumpBounce = { -105, -107, 9 };
    public static final int[] pauseOffsets = { 28, 30, 15 };

    // @formatter:off
    public static final int[] strikeFrames = { -1, 9, 10, 11, 12, -1 };
    public static final int[] spawnFrames = { 13, 14, 15, 2 };

    public static final int[] hitboxXs = { 40, 31, 18, 41, 42, 39 };

    public static final int[] dashSteps = { 2, -2, 2 };
    public static final int[] cornerFrames = { 12, 9, 54, 43 };

    public static final int[] recoilSteps = { 2, -3, 2 };

    public static final int[] explodeFrames = { 12, 9, 54, 44 };

    public static final int[] idleFrames = { 17, 18, 19, 16 };

    // @formatter:on

    // Sprite rectangles: {x, y, width, height, flags}
    public static final int[][] spriteRects = initSpriteRects();
    /**
     * Returns a fixed six-row table of {x, y, width, height, flags}. checkLayout reads rows 0 to
     * 5, so the table must keep at least six rows.
     */
    private static int[][] initSpriteRects() {
        int[][] allRects = { { 0, 310, 50, 50, 1 }, { 590, 310, 50, 50, 2 }, { 260, 310, 50, 50, 131072 },
                { 461, 208, 92, 80, 2112 }, { 405, 281, 92, 80, 2112 }, { 549, 197, 92, 80, 2112 },
                { 0, 222, 77, 79, 1024 }, { 127, 222, 115, 77, 4096 }, { 80, 148, 50, 71, 256 },
                { 73, 300, 50, 71, 16384 }, { 0, 147, 76, 72, 128 }, { 130, 147, 73, 73, 512 },
                { 280, 0, 80, 50, 2 } };
        int[][] boxRects = { { 205, 261, 239, 50 }, { 254, 209, 135, 45 }, { 254, 313, 160, 45 } };
    return new int[][] {
        { 0, 246, 79, 70, 0x410 },
            { 127, 220, 113, 80, 0x1020 },
            { 80, 149, 50, 71, 0x104},
            { 79, 284, 48, 76, 0x4008 },
            { 0, 149, 79, 70, 0x80 },
            { 130, 149, 73, 73, 0x200 }
        };
    }

    /**
     * Must stay declared after spriteRects. checkLayout reads it, and an earlier placement would
     * find spriteRects still null and throw a NullPointerException during initialization. The
     * result is always true.
     */
    public static final boolean layoutChecked = checkLayout();
    private static boolean checkLayout() {
        // @formatter:off
        int[][] monsterSpriteRects = {
            { spriteRects[0][0], spriteRects[0][1] - 8, 3 },
            { spriteRects[1][0] - 19, spriteRects[1][1] + 22, 0 },
            { spriteRects[2][0] - 8, spriteRects[2][1] + 29, 0 },
            { spriteRects[3][0] + 12 - 22, spriteRects[3][1] + 9 - 20, 3 },
            { spriteRects[4][0] + 24, spriteRects[4][1] + 49, 2 },
            { spriteRects[5][0] + 12, spriteRects[5][1] + 47, 0 }
        };
        int[][] extraRects = {
            { 461, 208, 92, 80, 2112 },
            { 405, 281, 92, 80, 2112 },
            { 549, 197, 92, 80, 2112 }
        };
        // Entry n holds n rows for n from 2 to 5; the first two entries are empty. Each row is 150
        // by 20, centred on halfWidth (halfWidth - 75 to + 75). Rows are 20 apart, except in the
        // two-row entry, where they are 40 apart.
        int[][][] menuLayouts = {
            new int[0][],
            new int[0][],
            { { Tuning.halfWidth - 75, 139, 150, 20 }, { Tuning.halfWidth - 75, 179, 150, 20 } },
            { { Tuning.halfWidth - 75, 139, 150, 20 }, { Tuning.halfWidth - 75, 159, 150, 20 },
              { Tuning.halfWidth - 75, 179, 150, 20 } },
            { { Tuning.halfWidth - 75, 119, 150, 20 }, { Tuning.halfWidth - 75, 139, 150, 20 },
              { Tuning.halfWidth - 75, 159, 150, 20 }, { Tuning.halfWidth - 75, 179, 150, 20 } },
            { { Tuning.halfWidth - 75, 119, 150, 20 }, { Tuning.halfWidth - 75, 139, 150, 20 },
              { Tuning.halfWidth - 75, 159, 150, 20 }, { Tuning.halfWidth - 75, 179, 150, 20 },
              { Tuning.halfWidth - 75, 199, 150, 20 } }
        };
        // Two rows of the same size and x, at y 159 and 179.
        int[][] menuRows = {
            { Tuning.halfWidth - 75, 159, 150, 20 },
            { Tuning.halfWidth - 75, 179, 150, 20 }
        };
        // @formatter:on
        return true;
    }
}
