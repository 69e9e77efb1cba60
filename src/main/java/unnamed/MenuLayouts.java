/*
 * Provides menu positions and sprite frame numbers as interface constants, some of them computed
 * by static helpers while the interface is initialized. Java initializes interface fields in
 * textual order, so keyHints is built before layoutsReady. initLayouts depends on that order
 * because it reads rows 0 to 5 of keyHints.
 */
package unnamed;

/**
 * メニュー画面の配置座標やフレーム番号を定義する設定インターフェース。
 */
public interface MenuLayouts
{
    short titleX = GameConstants.HALF_WIDTH;
    short titleY = GameConstants.HALF_HEIGHT;
    /**
     * Filled by initTitleOffsets when the interface is initialized.
     */
    int[] titleOffsets = Init.initTitleOffsets();
    int[] cursorFrames = {28, 30, 16};
    int[] menuFrames = {-1, 9, 10, 11, 12, -1};
    int[] tabFrames = {13, 14, 15, 2};
    int[] itemFrames = {40, 31, 19, 41, 42, 39};
    int[] leftOffsets = {2, -2, 2};
    int[] leftFrames = {13, 9, 54, 43};
    int[] rightOffsets = {2, -3, 2};
    int[] rightFrames = {13, 9, 54, 44};
    int[] iconFrames = {18, 19, 20, 17};
    // アイコンの配置 {x, y, 幅, 高さ, フラグ}
    int[][] keyHints = Init.initKeyHints();
    /**
     * Must stay below keyHints; declared above it, keyHints would still be null when initLayouts
     * runs.
     */
    boolean layoutsReady = Init.initLayouts();

    /**
     * The initialisers live in a nested class: MicroEmulator rewrites the game's classes with a bytecode
     * library that cannot call static methods of an interface.
     */
    final class Init
    {
    static int[] initTitleOffsets()
    {
        String[] names = {"mm", "bg_tile", "sega", "arw1", "sel"};
        return new int[]{-105, -107, 9};
    }

    static int[][] initKeyHints()
    {
        int[][] buttons = {{0, 310, 50, 50, 1}, {590, 310, 50, 50, 2}, {260, 310, 50, 50, 131072}, {461, 208, 92, 80, 2112},
                {405, 281, 92, 80, 2112}, {549, 197, 92, 80, 2112}, {0, 222, 77, 79, 1024}, {127, 222, 115, 77, 4096},
                {80, 148, 50, 71, 256}, {73, 300, 50, 71, 16384}, {0, 147, 76, 72, 128}, {130, 147, 73, 73, 512},
                {280, 0, 80, 50, 2}};
        int[][] panels = {{205, 261, 239, 50}, {254, 209, 135, 45}, {254, 313, 160, 45}};
        // Only this six-row table is returned. initLayouts reads rows 0 through 5, so it must keep
        // at least six rows.
        return new int[][]{{0, 246, 79, 70, 1040}, {127, 220, 113, 80, 4128}, {80, 149, 50, 71, 260},
                {79, 284, 48, 76, 16392}, {0, 149, 79, 70, 128}, {130, 149, 73, 73, 512}};
    }

    static boolean initLayouts()
    {
        // Anchors are offsets from the keyHints corners. For example, the second anchor is 19 left
        // of and 22 below row 1, at (108, 242).
        int[][] anchors = {{keyHints[0][0], keyHints[0][1] - 8, 3}, {keyHints[1][0] - 19, keyHints[1][1] + 22, 0},
                {keyHints[2][0] - 8, keyHints[2][1] + 29, 0}, {keyHints[3][0] + 12 - 22, keyHints[3][1] + 9 - 20, 3},
                {keyHints[4][0] + 24, keyHints[4][1] + 49, 2}, {keyHints[5][0] + 12, keyHints[5][1] + 47, 0}};
        int[][] boards = {{461, 208, 92, 80, 2112}, {405, 281, 92, 80, 2112}, {549, 197, 92, 80, 2112}};
        // Indexed by option count. Entry n holds n boxes of 150 by 25 centred on HALF_WIDTH, and
        // entries 0 and 1 are empty.
        int[][][] optionRects = {new int[0][], new int[0][],
                {{GameConstants.HALF_WIDTH - 75, 144, 150, 25}, {GameConstants.HALF_WIDTH - 75, 194, 150, 25}},
                {{GameConstants.HALF_WIDTH - 75, 144, 150, 25}, {GameConstants.HALF_WIDTH - 75, 169, 150, 25},
                {GameConstants.HALF_WIDTH - 75, 194, 150, 25}},
                {{GameConstants.HALF_WIDTH - 75, 119, 150, 25}, {GameConstants.HALF_WIDTH - 75, 144, 150, 25},
                {GameConstants.HALF_WIDTH - 75, 169, 150, 25}, {GameConstants.HALF_WIDTH - 75, 194, 150, 25}},
                {{GameConstants.HALF_WIDTH - 75, 119, 150, 25}, {GameConstants.HALF_WIDTH - 75, 144, 150, 25},
                {GameConstants.HALF_WIDTH - 75, 169, 150, 25}, {GameConstants.HALF_WIDTH - 75, 194, 150, 25},
                {GameConstants.HALF_WIDTH - 75, 219, 150, 25}}};
        int[][] confirmRects = {{GameConstants.HALF_WIDTH - 75, 169, 150, 25}, {GameConstants.HALF_WIDTH - 75, 194, 150, 25}};
        // Always returns true.
        return true;
    }
    }
}
