/*
 * Runs the game's top-level state machine: setState does the one-time entry work for a state
 * (loading images, text or building sub-screens), dispose() advances the current state once per
 * frame, and draw() renders it, then overlays effect sprites and an optional version label.
 * Startup goes from init() to state 10, then intro 5, title 6 and 7, and menu 2. From there, state
 * 8 loads a stage before gameplay 3; credits 11 lead to name entry 12 or back to the menu, and 13
 * is the pause screen. Progress flags, three save slots and a ranking table sit in static arrays
 * shared with other classes and are persisted through ResourceLoader records. The flags and slots
 * are stored as "length|v0|v1|" strings and the ranking as raw ints.
 */
package unnamed;

import com.calvotor.mobile.framework.GameState;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

// 核心游戏类，负责管理游戏生命周期和核心逻辑。
public final class GameCore implements GameConstants, GameState {
    /**
     * Static handle to the GameCore built most recently; the constructor sets it.
     */
    public static GameCore instance;
    // version label
    private String versionTag = "0";
    /**
     * Set by setVersion; when true, draw() paints "V" plus versionTag near the top right on every
     * frame.
     */
    private boolean showVersion = false;
    /**
     * Built on entering state 3 if absent; entering state 2 resets the game and drops it, so the
     * next game gets a fresh canvas.
     */
    GameCanvas scene;
    /**
     * Created and given its images on the first entry into state 2, then kept for later menu
     * visits.
     */
    private GameMenu menu;
    // current state
    private int state;
    // state to return to after pause
    private int previousState;
    // resources loaded
    private boolean loaded;
    /**
     * Read on entry to state 8, where it reaches RhythmStage only when playerCount is 0.
     */
    public static boolean soundEnabled;
    /**
     * When true, a finished stage load in state 8 returns to the menu state 2 instead of gameplay
     * state 3.
     */
    public static boolean debugMode;

    // text table
    public static String[] textLines = null;
    // stored saves
    public static int[][] saveSlots = { (int[]) null, (int[]) null, (int[]) null };
    // flags
    public static int[] progress = null;
    // team data
    public static int[] teamData = null;
    // name entries of the ranking
    public static int[][] levelStats = null;
    /**
     * Four values persisted in the ranking record, between the names and the rank rows.
     */
    public static int[] levelScores = null;
    /**
     * One entry per ranking row; name entry shifts it together with levelRanks[0] and writes
     * stageIndex into the new row.
     */
    public static int[] levelCounts = null;
    // ranking values
    public static int[][] levelRanks = null;
    // current slot index
    public static int currentSlot = 0;

    // index into the screen scale tables
    public static int difficulty;

    /**
     * Stage built on entry to state 8; dispose loads it one step per frame, its load progress
     * drives renderHud, and it is then passed to ResourceLoader.setEntryState.
     */
    private RhythmStage resultScreen;
    /**
     * Passed to the RhythmStage constructor; a value of 0 also lets soundEnabled through.
     */
    public static int playerCount = 0;
    /**
     * Credits screen of state 11; it is disposed and cleared once its update() reports true.
     */
    private CreditsScene clearScreen;

    /**
     * Loaded on entering state 12 and nulled when name entry ends; draw() cuts two 5x3 regions
     * from it.
     */
    private SpriteImage cursorImage;
    // text index
    public int currentText;
    /**
     * Intro scene of state 5; dispose releases its resources, animator and pictures before moving
     * to state 6.
     */
    private Scene titleScreen;
    // blink timer
    private int blinkTimer = 0;
    // blink state
    private boolean blinkOn = false;

    /**
     * Set by skip() just before it enters state 8.
     */
    static boolean skipRequested;
    /**
     * Three character codes for the ranking name, kept in 65..90 ('A'..'Z') by the wrap-around in
     * state 12 and reset to "AAA" on entry.
     */
    private static int[] nameChars = { 65, 65, 65 };
    /**
     * Index of the letter being edited; state 12 wraps it within 0..2.
     */
    private byte nameCursor = 0;
    /**
     * Written into levelCounts for a newly inserted ranking row.
     */
    public int stageIndex;
    /**
     * Chosen in state 10: the start key sets it true and the ok key false, and it is then passed
     * to SoundManager.setSoundEnabled.
     */
    public static boolean soundFlagA = false;
    public static boolean soundFlagB = false;
    /**
     * Index into GameUtils.volumeLevels, applied through setVolumeLevel and mirrored in
     * progress[1] so it persists.
     */
    public static int spriteFrame = 0;

    /**
     * Loading-screen picture; renderHud draws its lower 111 rows in full and its upper 111 rows
     * under a clip.
     */
    private SpriteImage chara;
    private SpriteImage readIcon;
    /**
     * Dialog animator of the loading screen; created by loadLoadingScreen and cleared by
     * releaseLoadingScreen.
     */
    private TileAnimator dialog;

    /**
     * Image 0 of spriteSheet, so every effect sprite draws from it.
     */
    private SpriteImage arrowImage;
    /**
     * Title background, also drawn behind the loading screen when still loaded.
     */
    private SpriteImage opPicture;
    /**
     * Title logo, drawn centred at pressY.
     */
    public SpriteImage endPicture;
    /**
     * Blinking prompt of state 6; it is dropped as soon as the confirm key is pressed.
     */
    private SpriteImage pressImage;
    public SpriteImage[] opImages = null;
    /**
     * Y of the title logo: set to 50 on entering state 6 and moved up 2 per frame in state 7.
     */
    private int pressY;

    /**
     * Set by stop(); resume() does nothing unless it is set.
     */
    private boolean paused;
    // game framerate
    public static byte frameRate = 12;
    /**
     * Effect codes set by setEffects; draw() maps a nonzero code through spriteIndexOf and draws
     * that sprite at the bottom left (A) or bottom right (B).
     */
    private static int effectA = 0;
    private static int effectB = 0;

    private static byte modeCode = 0;
    /**
     * Gates the effect sprites unless NodeController.busy; setMode(1) clears it and drawModeSwitch
     * sets it again.
     */
    public static boolean spritesVisible = true;
    /**
     * Eighteen animators on the shared spriteSheet, configured in initArrowSprites.
     */
    public static TileAnimator[] sprites;

    /**
     * Sheet shared by all sprites; title image loading and release attach and detach its image 0.
     */
    private static SpriteSheet spriteSheet;
    /**
     * Mode code; 0 is the default, and setMode(1) hides the effect sprites and restarts
     * sprites[6].
     */
    public byte mode;
    /**
     * Passed to GameScreen.openPlatformLink when the game resumes.
     */
    private MainMidlet midlet;

    public static int lastCursor = -1;

    /**
     * ANDed with every mask tested by isKeyDown, isKeyPressed and isKeyReleased; -1 lets all bits
     * through, so clearing bits here disables those keys.
     */
    public static int keyMask = -1;

    // default key mask, restored after scripts
    public static int keyMaskA = -1;

    /**
     * Index of the first credit line shown; drawCredits draws five lines starting here.
     */
    private static int scrollOffset; // 滚动的行数偏移

    /**
     * Number of lines in creditLines; scrolling keeps scrollOffset at or below lineCount - 5.
     */
    private static int lineCount; // string行数

    public static boolean canScrollUp = false; // 标识是否可以向上翻页

    public static boolean canScrollDown = false; // 标识是否可以向下翻页

    /**
     * Reused text buffer: state 8 fills it with a tip split at width 10, and setCreditLines fills
     * it with text split at width 11.
     */
    public static String[] creditLines;

    /**
     * Scales by a percentage taken from TIMES for the current difficulty; with a table value of
     * 150, scaleX(20) gives 20*150/100 = 30, and integer division truncates.
     */
    public static int scaleX(int v) {
        return v * GameConstants.TIMES[difficulty] / 100;
    }

    /**
     * Same percentage scaling as scaleX, using the DISTANCES table.
     */
    public static int scaleY(int v) {
        return v * GameConstants.DISTANCES[difficulty] / 100;
    }

    /**
     * The first call loads the stored flags and starts the boot sequence; after state 6 has set
     * loaded, a call only sends an open menu to its substate 15.
     */
    public final void init() {
        if (!loaded) {
            try {
                byte[] data;
                // no stored flags yet
                if ((data = ResourceLoader.getRecord("x21c")) == null) {
                    // No flags stored yet: there are five zeroed flags, and progress[1] (the
                    // volume level) starts at 1.
                    progress = new int[5];
                    progress[1] = 1;
                    spriteFrame = progress[1];
                } else { // stored flags
                    ByteArrayInputStream bin = new ByteArrayInputStream(data);
                    DataInputStream din = new DataInputStream(bin);
                    // The flags record holds one UTF string in the format parseIntArray expects.
                    progress = parseIntArray(din.readUTF());
                    spriteFrame = progress[1];
                    din.close();
                }
            } catch (Exception e) {
            }
            // loaded stays false here; state 10 runs GameScreen, and its completion loads the
            // slots and ranking.
            setState(10);

            // Applies the stored volume level before anything plays.
            GameUtils.setVolumeLevel(spriteFrame);
            return;
        }
        // The game is already loaded, so only the menu is affected.
        if (2 == state)
            menu.setState(15);
    }

    // save level data
    public static void saveLevelData() {
        // Writes the 4x3 names, the scores, each rank row, then the counts, all as raw ints.
        // loadLevelData reads them back in this same order with fixed sizes, so the array lengths
        // must not change. An exception, such as a null array, is swallowed and nothing is stored.
        try {
            // build data stream
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            // write names
            for (int i = 0; i < levelStats.length; i++) {
                for (int j = 0; j < 3; j++) {
                    dout.writeInt(levelStats[i][j]);
                }
            }
            // write scores
            for (int i = 0; i < levelScores.length; i++) {
                dout.writeInt(levelScores[i]);
            }
            // write rankings
            for (int i = 0; i < levelRanks.length; i++) {
                for (int j = 0; j < levelRanks[i].length; j++) {
                    dout.writeInt(levelRanks[i][j]);
                }
            }
            // write counts
            for (int i = 0; i < levelCounts.length; i++) {
                dout.writeInt(levelCounts[i]);
            }
            // write to storage
            ResourceLoader.putRecord("y22b",
                    bout.toByteArray());
            // close stream
            dout.close();
        } catch (Exception ex) {

        }
    }

    public static void initDefaultData() {
        // Default ranking: names AAA to DDD and two rank rows of four falling values; name entry
        // and the credits check compare scores against row 0.
        levelStats = new int[][] { { 65, 65, 65 }, { 66, 66, 66 }, { 67, 67, 67 }, { 68, 68, 68 } };
        levelScores = new int[] { 1, 0, 0, 1 };
        levelCounts = new int[] { 1, 1, 0, 2 };
        levelRanks = new int[][] {
                { 40000, 30000, 20000, 10000 },
                { 4000, 3000, 2000, 1000 }
        };
    }

    /**
     * Reads a fixed shape of 4x3 names, 4 scores, 2x4 ranks and 4 counts. A record shorter than
     * that throws EOFException, which is swallowed, leaving the arrays filled only up to that
     * point.
     */
    private static void loadLevelData() {
        try {
            byte[] data;
            // from storage
            if ((data = ResourceLoader.getRecord("y22b")) == null) {
                initDefaultData();
                return;
            }
            // build input stream
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(in);
            // read names
            levelStats = new int[4][];
            for (int i = 0; i < levelStats.length; i++) {
                levelStats[i] = new int[3];
                for (int j = 0; j < 3; j++) {
                    levelStats[i][j] = din.readInt();
                }
            }
            // read scores
            levelScores = new int[4];
            for (int i = 0; i < levelScores.length; i++) {
                levelScores[i] = din.readInt();
            }
            // read rankings
            levelRanks = new int[2][];
            for (int i = 0; i < levelRanks.length; i++) {
                levelRanks[i] = new int[4];
                for (int j = 0; j < levelRanks[i].length; j++) {
                    levelRanks[i][j] = din.readInt();
                }
            }
            // read counts
            levelCounts = new int[4];
            for (int i = 0; i < levelCounts.length; i++) {
                levelCounts[i] = din.readInt();
            }
            // close stream
            din.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Copies teamData into the current slot, allocating the slot on first use, then rewrites all
     * three slots as one record. If an existing slot is shorter than teamData, arraycopy throws
     * and nothing is written.
     */
    public static void saveSlots() {
        try {
            // copy team data into the current slot
            if (GameCore.saveSlots[currentSlot] == null) {
                GameCore.saveSlots[currentSlot] = new int[teamData.length];
            }
            System.arraycopy(teamData, 0, GameCore.saveSlots[currentSlot],
                    0, teamData.length);
            // build data stream
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(
                    bout);
            // write saves
            for (int i = 0; i < saveSlots.length;
                    i++) {
                // A null slot is encoded as "0|", which parseIntArray reads back as null, so empty
                // slots survive a round trip.
                dout.writeUTF(encodeIntArray(saveSlots[i]));
            }
            // write to storage
            ResourceLoader.putRecord(
                    "x20a", bout.toByteArray());
            // close stream
            dout.close();
        } catch (Exception e) {
        }
    }

    /**
     * Stores the whole progress array as a single UTF string in the flags record that init()
     * reads.
     */
    public static void saveProgress() {
        try {
            // build data stream
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout;
            (dout = new DataOutputStream(bout)).writeUTF(encodeIntArray(progress));
            // write to storage
            ResourceLoader.putRecord("x21c", bout.toByteArray());
            // close stream
            dout.close();
        } catch (Exception e) {
        }
    }

    // check if flag 3 is set
    public static boolean isFlagThreeSet() {
        // Flag 3 counts as set only when its value is exactly 1.
        if (progress[3] == 1) {
            return true;
        }
        return false;
    }

    // check if flag 4 is set
    public static boolean isFlagFourSet() {
        if (progress[4] == 1) {
            return true;
        }
        return false;
    }

    // game cleared at any difficulty (progress[2..4])
    public static boolean hasProgress() {
        // Flags 2, 3 and 4 each need the value 1.
        return progress[2] == 1 || isFlagThreeSet() || isFlagFourSet();
    }

    // game cleared at difficulty 1: the third difficulty is open
    public static boolean isHardUnlocked() {
        return isFlagThreeSet();
    }

    // Clear the current save
    public static void clearCurrentSlot() {
        // Empties the current slot in memory, then rewrites all three slots so the stored record
        // matches.
        try {
            // reset current slot
            GameCore.saveSlots[currentSlot] = (int[]) null;
            // build data stream
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(
                    bout);
            // write saves
            for (int i = 0; i < saveSlots.length;
                    i++) {
                dout.writeUTF(encodeIntArray(saveSlots[i]));
            }
            ResourceLoader.putRecord(
                    "x20a", bout.toByteArray());
            // close stream
            dout.close();
        } catch (Exception e) {
        }
    }

    // determine if there are saves
    public static boolean hasAnySlot() {
        // Returns true as soon as any of the slots holds data.
        if (saveSlots != null) {
            for (int i = 0; i < saveSlots.length;
                    i++) {
                if (saveSlots[i] != null) {
                    return true;
                }
            }
        }
        return false;
    }

    // determine if slot is filled
    public static boolean isSlotFilled(int i) {
        // Checks the bounds itself, so any index outside 0..2 gives false instead of throwing.
        if (saveSlots != null && i >= 0 && i < 3 && saveSlots[i] != null) {
            return true;
        }
        return false;
    }

    // parse int array stored as "length|v0|v1|...|"
    private static int[] parseIntArray(String str) {
        // Example: "3|5|0|7|" reads length 3 and then gives [5,0,7]. Null, "" or a length of 0
        // gives null. A missing separator makes indexOf return -1 and substring throw, and a
        // non-number throws NumberFormatException.
        if (str != null && !str.equals("")) {
            // current index
            int i = 0;
            // read length
            int j = str.indexOf("|", i);
            String s = str.substring(i, j);
            i = j + 1;
            int[] iArr;
            // create array
            if ((iArr = new int[Integer
                    .parseInt(s)]).length == 0) {
                return null;
            }
            // read array
            for (int l = 0; l < iArr.length; l++) {
                j = str.indexOf("|", i);
                s = str.substring(i, j);
                i = j + 1;
                iArr[l] = Integer.parseInt(s);
            }
            return iArr;
        }
        return null;
    }

    // encode int array as "length|v0|v1|...|"
    private static String encodeIntArray(int[] iArr) {
        // Example: [5,0,7] becomes "3|5|0|7|". Null and an empty array both become "0|", so both
        // read back as null.
        String str = "";
        // null array
        if (iArr == null) {
            str = str + 0 + "|";
            return str;
        }
        // length
        str += iArr.length + "|";
        // values
        for (int i = 0; i < iArr.length; i++) {
            str += iArr[i] + "|";
        }
        return str;
    }

    /**
     * Puts three empty slots and no team data in place; used when no slot record is stored.
     */
    public static void resetSlots() {
        GameCore.saveSlots = new int[3][];
        GameCore.saveSlots[0] = (int[]) null;
        GameCore.saveSlots[1] = (int[]) null;
        GameCore.saveSlots[2] = (int[]) null;
        teamData = (int[]) null;
    }

    // load saves
    private void loadSlots() {
        try {
            byte[] data;
            // from storage
            if ((data = ResourceLoader.getRecord("x20a")) == null) {
                resetSlots();
                return;
            }
            // build input stream
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(bin);
            // read save data
            for (int i = 0; i < GameCore.saveSlots.length; i++) {
                // Reads as many strings as there are slots; the writers always write three, so the
                // array must stay at length 3.
                GameCore.saveSlots[i] = parseIntArray(din.readUTF());
            }
            // close stream
            din.close();
        } catch (Exception e) {
        }
    }

    // draw text by index
    public static void drawTextIndex(Painter g, int i, int j, int k, int l) {
        // textLines holds 93 entries, so valid indices run 1..92; index 0 and anything out of
        // range draw nothing.
        if (i > 0 && i < 93) {
            drawText(g, textLines[i], j, k, l);
        }
    }

    // draw text
    public static void drawText(Painter g, String s, int i, int j, int k) {
        if (s != null) {
            g.drawString(s, i, j, k);
        }
    }

    // change state
    public final void setState(int i) {
        state = i;
        switch (state) {
            // Entering the title marks the game loaded so later init() calls skip booting. It
            // loads the title and prompt images, reads all 93 text lines from /text.bin, and
            // builds the effect sprites.
            case 6: {
                loaded = true;

                GameCore act = this;
                act.loadTitleImages();
                if (act.pressImage == null) {
                    String s = "/ui/press.png";
                    act.pressImage =
                            SpriteImage.load(
                                    ResourceLoader.openResource(s));
                }
                act.pressY = 50;
                try {
                    // Uses the String class only to reach getResourceAsStream with an absolute
                    // path.
                    InputStream in = "".getClass().getResourceAsStream("/text.bin");
                    DataInputStream dataInputStream = new DataInputStream(in);
                    textLines = new String[93];
                    for (int i2 = 0; i2 < textLines.length; i2++) {
                        textLines[i2] = dataInputStream.readUTF();
                    }
                    dataInputStream.close();
                } catch (Exception e) {
                }
                // Runs after loadTitleImages so that arrowImage already exists when the new sheet
                // takes it as image 0.
                initArrowSprites();
                break;
            }
            // Name entry starts again at "AAA" with the first letter selected.
            case 12: {

                GameCore act = this;
                nameChars[0] = 65;
                nameChars[1] = 65;
                nameChars[2] = 65;
                nameCursor = 0;
                String s = "/ui/arw0.png";
                act.cursorImage =
                        SpriteImage.load(
                                ResourceLoader.openResource(s));
                break;
            }
            // Frees the title images, creates the stage to load, opens the loading screen, and
            // picks a random tip from textLines, wrapped at width 10, to show under it.
            case 8: {

                releaseTitleImages();
                resultScreen =
                        new RhythmStage(
                                playerCount,
                                playerCount == 0 && soundEnabled);

                loadLoadingScreen();
                // Tip indices are drawn from 75..92, inside the 93 loaded text lines.
                currentText =
                        Rng.randomBetween(75, 92);

                creditLines =
                        GameUtils.splitText(
                                textLines[currentText],
                                10, true);
                StageManager.subStageMode = 3;
                break;
            }
            // Each visit resets the menu to substate 0.
            case 2: {
                if (menu == null) {
                    menu = new GameMenu(this);
                    menu.loadImages();
                }
                menu.setState(0);
                // Coming back from gameplay: the game is reset and the canvas dropped, so state 3
                // builds a new one.
                if (scene != null) {

                    GameCanvas.resetGame();
                    scene = (GameCanvas) null;
                }
                break;
            }
            case 3: {
                if (scene == null) {
                    scene =
                            new GameCanvas(
                                    this,
                                    menu);
                }
                break;
            }
            // Asks ResourceLoader to exit the program.
            case 4: {
                ResourceLoader.requestExit();
                break;
            }
            // Starts the intro scene and plays music 0 with the flag set to true.
            case 5: {

                titleScreen = new Scene();

                GameUtils.playMusic(0, true);
                break;
            }
            // Stops the current sound before the credits scene is built.
            case 11: {

                SoundManager.stopCurrent();
                clearScreen = new CreditsScene();
                break;
            }
        }
    }

    /**
     * Marks the skip and goes straight to stage loading.
     */
    public final void skip() {
        skipRequested = true;
        setState(8);
    }

    // update
    public final void dispose() {
        // Per-frame logic for the current state; a transition happens through setState, or through
        // a direct assignment in states 8 and 13.
        switch (state) {
            case 6: {

                GameCore act = this;
                // blinkOn flips every 10 frames, and blinkTimer counts 0..9 in between to drive
                // the prompt's alpha in draw().
                if (++act.blinkTimer >= 10) {
                    act.blinkOn = !act.blinkOn;
                    act.blinkTimer = 0;
                }
                if (FeatureFlags.isPressed(2113)) {

                    act.pressImage = (SpriteImage) null;

                    act.setState(7);
                }
                break;
            }
            case 7: {

                GameCore act = this;
                // Starting from 50 and dropping by 2, pressY reaches 10 after 20 frames; it then
                // rests at 12 and the menu opens.
                act.pressY -= 2;
                if (act.pressY <= 10) {
                    act.pressY = 12;
                    act.setState(2);
                }
                break;
            }
            case 10: {

                GameCore act = this;
                // Input is read only while GameScreen reports state 2.
                if (GameScreen.getState() == 2) {
                    boolean confirm = false;
                    if (FeatureFlags.isPressed(2113)) {
                        GameScreen.pressStart();
                        confirm = true;
                        soundFlagA = true;
                        soundFlagB = true;
                        soundFlagB = false;
                    } else if (FeatureFlags.isPressed(2)) {
                        GameScreen.pressOk();
                        confirm = true;
                        soundFlagA = false;
                        soundFlagB = false;
                    }
                    if (confirm) {

                        SoundManager.setSoundEnabled(soundFlagA);
                    }
                }
                // Only when GameScreen.update() returns 3 are the slots and ranking loaded; the
                // volume index is re-read from progress and the intro starts.
                if (3 == GameScreen.update()) {
                    act.loadSlots();
                    loadLevelData();
                    spriteFrame = progress[1];
                    act.setState(5);
                }
                break;
            }
            case 5: {

                Scene intro;
                // The confirm key may cut the intro short while its animation runs; a finished
                // animation also ends it.
                boolean isck_key_down =
                        !(intro = titleScreen).animator.isFinished() &&
                                FeatureFlags.isPressed(2113);
                Scene intro1;
                boolean intro_end = (intro1 = this.titleScreen).animator.isFinished();
                if (isck_key_down || intro_end) {
                    Scene intro2;
                    // Releases the intro's resources and animator before leaving so they can be
                    // collected; titleScreen is then cleared.
                    if ((intro2 = titleScreen).resources != null) {
                        intro2.resources.release();
                        intro2.resources = null;
                    }
                    if (intro2.animator != null) {
                        intro2.animator.release();
                        intro2.animator = null;
                        System.gc();
                    }
                    if (intro2.pictures != null) {
                        for (int i2 = 0; i2 < intro2.pictures.length; i2++) {
                            intro2.pictures[0] = null;
                        }
                        intro2.pictures = null;
                    }
                    titleScreen = null;
                    setState(6);

                    break;
                }
                // The intro keeps animating until it is skipped or finished.
                titleScreen.update();
                break;
            }
            case 12: {
                // apply text input effect
                setEffects(27, 0);

                GameCore act = this;
                if (FeatureFlags.isPressed(2113)) {
                    int i = 0;
                    // Finds the first row whose rank the score teamData[8] equals or beats. Each
                    // lower row moves down one place, so the last row drops out, and the new entry
                    // goes in that row. Example: with ranks {40000,30000,20000,10000}, a score of
                    // 25000 gives i=2, row 3 takes row 2's values and row 2 gets 25000. A tie is
                    // placed above the equal score.
                    while (i < levelRanks[0].length) {
                        if (teamData[8] >= levelRanks[0][i]) {
                            // insert rank
                            if (i < levelRanks[0].length - 1) {
                                // levelStats and levelCounts must have at least as many rows as
                                // levelRanks[0], because they shift together with it.
                                for (int j = (levelRanks[0].length - 1); j > i; j--) {
                                    levelRanks[0][j] = levelRanks[0][j - 1];
                                    levelCounts[j] = levelCounts[j - 1];
                                    for (int k = 0; k < levelStats[j].length; k++) {
                                        levelStats[j][k] = levelStats[j - 1][k];
                                    }
                                }
                            }
                            levelRanks[0][i] = teamData[8];
                            levelCounts[i] = teamData[5];
                            levelCounts[i] = act.stageIndex;
                            for (int j = 0; j < nameChars.length; j++) {
                                levelStats[i][j] = nameChars[j];
                            }
                            // save rankings
                            saveLevelData();
                            break;
                        } else {
                            i++;
                            continue;
                        }
                    }
                    // back to the menu
                    act.cursorImage = null;
                    act.setState(2);
                    act.menu.reloadHeaders();
                    GameUtils.playMusic(0, true);
                } else if (FeatureFlags.isPressed(260)) {
                    // Letters wrap around: moving down from 'A' (65) gives 'Z' (90), and moving up
                    // from 'Z' gives 'A'.
                    nameChars[act.nameCursor]--;
                    if (nameChars[act.nameCursor] < 65) {
                        nameChars[act.nameCursor] = 90;
                    }
                } else if (FeatureFlags.isPressed(16392)) {
                    nameChars[act.nameCursor]++;
                    if (nameChars[act.nameCursor] > 90) {
                        nameChars[act.nameCursor] = 65;
                    }
                } else if (FeatureFlags.isPressed(4128)) {
                    // The cursor wraps forward from the third letter back to the first.
                    act.nameCursor++;
                    act.nameCursor = act.nameCursor == 3 ? 0 : act.nameCursor;
                } else if (FeatureFlags.isPressed(1040)) {
                    // nameCursor is a byte, so stepping back from 0 gives -1, which wraps to 2.
                    act.nameCursor--;
                    act.nameCursor = act.nameCursor < 0 ? 2 : act.nameCursor;
                }
                break;
            }
            case 11: {

                boolean scenegameclear;
                // clearScreen.update() returns true once the credits have finished.
                if (scenegameclear = clearScreen.update()) {

                    clearScreen.dispose();

                    clearScreen = null;
                    // check if the score enters the ranking
                    boolean isTop5 = false;
                    // Uses the same >= test as name entry, so entering state 12 guarantees that a
                    // row will be found there.
                    for (int i2 = 0; i2 < levelRanks[0].length; i2++) {
                        if (teamData[8] >= levelRanks[0][i2]) {
                            isTop5 = true;
                            break;
                        }
                    }
                    if (!isTop5) {

                        setState(2);
                        menu.reloadHeaders();
                        GameUtils.playMusic(0, true);
                    } else {
                        setState(12);
                    }
                }
                break;
            }
            case 8: {
                // apply intro effect
                setEffects(0, 0);
                boolean intre_end;
                // Advances the load one step per frame and returns true when it is complete.
                if (intre_end = resultScreen.loadAssetStep()) {
                    releaseLoadingScreen();
                    ResourceLoader.setEntryState(resultScreen);
                    // Assigns state directly, so none of setState's entry work for states 2 or 3
                    // runs here.
                    if (debugMode) {
                        state = 2;
                    } else {
                        state = 3;
                    }
                    StageManager.subStageMode = 3;
                    break;
                }
                break;
            }
            case 2: {
                menu.update();
                break;
            }
            case 3: {
                scene.handleInput();
                break;
            }
            // Any key resumes: the menu gets leave(), and any other state except stage loading
            // replays the last sound.
            case 13: {
                if (FeatureFlags.isPressed(-1)) {
                    state = previousState;
                    if (state == 2) {
                        menu.leave();
                    } else if (state != 8) {
                        SoundManager.replayLast();
                    }
                }
                break;
            }
        }
    }

    /**
     * Stops sound first. During gameplay the canvas records its own state and no state change
     * happens. Elsewhere the current state is remembered and the pause state entered; pausing
     * again while paused keeps the state first remembered.
     */
    public final void pause() {
        GameCore act = this;
        SoundManager.stopCurrent();
        if (act.state == 3) {
            act.scene.rememberState();
        } else if (act.state != 13) {
            act.previousState = act.state;
            act.state = 13;
        }
    }

    /**
     * Each image loads only if absent. The path is reset after the chara image so that the read
     * icon's name is not appended to it.
     */
    public final void loadLoadingScreen() {
        releaseTitleImages();
        // init resources
        String s = "/load/";
        if (chara == null) {
            s += "chara" + ".png";
            chara = SpriteImage.load(ResourceLoader.openResource(s));
            s = "/load/";
        }
        if (readIcon == null) {
            s += "read" + ".png";
            readIcon = SpriteImage.load(ResourceLoader.openResource(s));
        }
        SpriteSheet sheet = new SpriteSheet();
        // The dialog animator is rebuilt on every call, on a newly loaded sheet.
        sheet.load("/d/dlg.dat", (int[]) null, (int[]) null);
        dialog = new TileAnimator(sheet);
        dialog.setRow(6);
    }

    /**
     * Must follow loadLoadingScreen: dialog is dereferenced before it is cleared.
     */
    public final void releaseLoadingScreen() {
        chara = (SpriteImage) null;
        readIcon = (SpriteImage) null;
        dialog.clear();
        dialog = null;
    }

    // render loading screen with progress j (0..100)
    public final void renderHud(Painter g, int j) {
        GameUtils.renderScene(g, 0);
        if (opPicture != null) {
            g.drawImage(opPicture, 0, 58, 36);
        }
        short s1 = GameConstants.HEIGHT;
        // The lower 111 rows of chara are always drawn; below 100, the upper 111 rows are drawn
        // under a clip starting at y 55.
        g.drawRegion(chara, 0, 111, 120, 111, 0, 160, 110, 3);
        if (j < 100) {
            // reveal the upper image according to progress
            g.setClip(0, 55, GameConstants.WIDTH,
                    111 - ((j * 111) / 100));
            g.drawRegion(chara, 0, 0, 120, 111, 0, 160, 110, 3);
            // Restores the full-screen clip so later drawing is not cut.
            g.setClip(0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
        }
        dialog.drawAt(g, 0, s1);
        g.drawImage(readIcon, 48, 150, 0);
    }

    /**
     * Draws each line at x 160, starting at y 180, with a spacing of font height plus 2; a null
     * array draws nothing.
     */
    public static void drawLines(Painter painter, String[] ss) {
        // render level prompt
        if (ss != null) {
            painter.setRgb(133, 78, 119);
            painter.setFontSize(0);
            for (int i = 0; i < ss.length; i++) {
                painter.drawString(ss[i], 160, 180 + (i * (painter.getFontHeight() + 2)), 17);
            }
        }
    }

    // render
    public final void draw(Painter g) {
        // Renders the current state, then overlays effect sprites and the version label, whatever
        // the state.
        switch (state) {
            case 6:
            case 7: {
                // render title
                drawTitle(g);
                if (state == 6) {

                    g.setColor(0xff0000);
                    // With blinkTimer at 0..9, the alpha rises 0..216 while blinkOn is set and
                    // falls 255..39 otherwise, so the prompt fades in and out.
                    g.setAlpha(blinkOn ? blinkTimer * 24 : 255 - (blinkTimer * 24));
                    g.drawImage(pressImage, GameConstants.HALF_WIDTH, 180, 17);
                }
                break;
            }
            case 2: {

                menu.render(g);
                break;
            }
            case 3: {
                // render game
                GameUtils.renderScene(g, 0);
                scene.render(g);
                break;
            }
            case 5: {
                // render logo scene
                GameUtils.renderScene(g, 0x101010);
                // titleScreen is cleared when the intro ends, so this guards the frame of that
                // transition.
                if (titleScreen != null) {
                    titleScreen.render(g);
                    // render skip button
                    g.setColor(0xffffff);
                    g.setFontSize(0);
                    g.drawString("跳过", 0,
                            GameConstants.HEIGHT,
                            36);
                }
                break;
            }
            case 10: {
                Painter g2 = g;
                GameScreen.draw(g2, GameConstants.WIDTH,
                        GameConstants.HEIGHT);
                break;
            }
            case 11: {
                clearScreen.render(g);
                break;
            }
            case 12: {

                Painter painter = g;
                GameCore act = this;
                GameUtils.renderScene(painter, 0);

                painter.setRgb(255, 186, 0);
                painter.setFontSize(2);
                // render input prompt
                painter.drawString("请输入阁下的名字", GameConstants.HALF_WIDTH, 80, 17);
                painter.setFontSize(0);
                painter.setColor(0xffffff);
                // name letters
                int i = GameConstants.HALF_WIDTH -
                        ((28 * nameChars.length) / 2);
                for (int j = 0; j < nameChars.length; j++) {
                    painter.drawString(("" + (char) nameChars[j]), i + j * 28 + 14, 180, 33);
                }
                // cursor
                if (((System.currentTimeMillis() >> 8) % 3) == 0) {
                    // The underline spans the selected cell minus 8 pixels on each side, 12 pixels
                    // in all.
                    int j = i + act.nameCursor * 28 + 8;
                    int k = i + (act.nameCursor + 1) * 28 - 8;
                    painter.drawLine(j, 180, k, 180);
                }
                // arrows
                painter.setRgb(102, 102, 102);
                // Two stacked 5x3 regions of the cursor image, at y 167 and 175, drawn just left
                // of the letters.
                painter.drawRegion(act.cursorImage, 0, 0, 5, 3, 0, i - 2, 167, 0);
                painter.drawRegion(act.cursorImage, 0, 3, 5, 3, 0, i - 2, 175, 0);
                break;
            }
            case 8: {
                // render loading screen
                renderHud(g, resultScreen.getLoadProgress());
                drawLines(g, creditLines);
                setEffects(0, 0); // stop sprite
                break;
            }
            case 13: {
                // render pause background
                GameUtils.renderScene(g, 0xffffff);
                // render pause prompt
                g.setFontSize(0);
                g.setColor(0);
                g.drawString("暂停", 160, 120, 17);
                g.drawString("请按任意键", 160, 160, 17);

                setEffects(0, 0); // stop sprite
                break;
            }
        }

        // Effect sprites are drawn over every state, unless spritesVisible is cleared and
        // NodeController is not busy.
        Painter painter = g;
        short s3 = GameConstants.HEIGHT;
        if (spritesVisible ||
                NodeController.busy) {
            if (effectA != 0)
                sprites[spriteIndexOf
                        (effectA)].drawAt(painter, 0, s3);
            if (effectB != 0)
                sprites[spriteIndexOf
                        (effectB)].drawAt(painter, GameConstants.WIDTH, s3);
        }
        // setVersion clears this for the three listed version strings.
        if (showVersion) {
            g.setColor(0xffffff);
            g.setFontSize(0);
            g.drawString("V" + versionTag,
                    GameConstants.WIDTH - 100, 60, 24);
        }
    }

    // render title screen
    public final void drawTitle(Painter g) {
        // render title bg
        GameUtils.renderScene(g, 0);
        // render title image
        g.drawImage(opPicture, 0, -15, 0);
        g.drawImage(endPicture, GameConstants.HALF_WIDTH, pressY, 17);
    }

    /**
     * Drops the title images and detaches the arrow image from the shared sheet so that none of
     * them stay referenced.
     */
    private void releaseTitleImages() {
        endPicture = null;
        opPicture = null;
        arrowImage = null;
        if (spriteSheet != null) {
            spriteSheet.setImage(0, null);
        }
        if (opImages != null) {
            opImages[0] = null;
            opImages[1] = null;
            opImages = null;
        }
    }

    // load title images
    public final void loadTitleImages() {
        // Loads each image only if absent, so repeated calls reuse the loaded ones.
        String path = "/op/pictures/";
        if (arrowImage == null) {
            String pp = "/ui/arrow_0.png";
            arrowImage =
                    SpriteImage.load(
                            ResourceLoader.openResource(pp));
        }
        if (opPicture == null) {
            opPicture =
                    SpriteImage.load(
                            ResourceLoader.openResource(path + 2 + ".png"));
        }
        if (endPicture == null) {
            endPicture =
                    SpriteImage.load(
                            ResourceLoader.openResource(path + 8 + ".png"));
        }
        // Puts the arrow image back into an existing sheet after releaseTitleImages detached it.
        if (spriteSheet != null) {
            spriteSheet.setImage(0, arrowImage);
        }
        if (opImages == null) {
            opImages = new SpriteImage[2];
            opImages[0] = SpriteImage.load(
                    ResourceLoader.openResource("/op/pictures/14.png"));
            opImages[1] = SpriteImage.load(
                    ResourceLoader.openResource("/end/pictures/21.png"));
        }
    }

    // game activity resumes
    public final void resume() {
        // Acts only after stop() has set paused: an existing game is reset and the platform link
        // is opened.
        if (paused) {
            if (scene != null)
                GameCanvas.resetGame();
            GameScreen.openPlatformLink(midlet);
        }
    }

    // game activity stops
    public final void stop() {
        // Stops sound, marks the game paused, and asks ResourceLoader to exit.
        SoundManager.stopCurrent();
        paused = true;
        ResourceLoader.requestExit();
    }

    // milliseconds per frame
    public final int getFrameDelay() {
        // At frameRate 12 this gives 1000/12 = 83 ms; a frameRate of 0 would throw
        // ArithmeticException.
        return 1000 / frameRate;
    }

    // framework GameState: milliseconds per frame
    public final int getFrameRate() {
        return getFrameDelay();
    }

    // framework GameState: teardown when the loop leaves this state (also on exit)
    public final void update() {
        // Delegates to resume(), so leaving this state runs the same reset as resuming.
        resume();
    }

    /**
     * A code of 0 hides that side; any other code must be one that spriteIndexOf maps.
     */
    public static void setEffects(int i, int j) {
        effectA = i;
        effectB = j;
    }

    // load sprites
    private void initArrowSprites() {
        // create animator list
        sprites = new TileAnimator[18];
        // create resource
        spriteSheet = new SpriteSheet();
        spriteSheet.load("/ui/arrow.dat",
                null, new int[]
            { 0, 1, 2, 3, 4, 5, 6 });
        // arrowImage comes from loadTitleImages, which state 6 runs just before this method.
        spriteSheet.setImage(0, arrowImage);
        // create animators
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new TileAnimator(spriteSheet);
        }
        sprites[0].setCol(0);
        sprites[0].setRow(0);
        sprites[0].setReverse(true);
        sprites[1].setCol(1);
        sprites[1].setRow(7);
        sprites[2].setCol(1);
        sprites[2].setRow(2);
        sprites[3].setCol(1);
        sprites[3].setRow(1);
        sprites[4].setCol(1);
        sprites[4].setRow(3);
        sprites[4].setReverse(true);
        sprites[5].setCol(1);
        sprites[5].setRow(5);
        sprites[5].setReverse(true);
        sprites[6].setCol(2);
        sprites[6].setRow(0);
        sprites[16].setCol(2);
        sprites[16].setRow(2);
        sprites[7].setCol(2);
        sprites[7].setRow(3);
        sprites[7].setReverse(true);
        sprites[8].setCol(2);
        sprites[8].setRow(4);
        sprites[9].setCol(1);
        sprites[9].setRow(0);
        for (int i = 10; i <= 15; i++) {
            sprites[i].setCol(3);
            sprites[i].setRow(i - 10);
            sprites[i].setReverse(false);
        }
    }

    // map effect code to sprite index
    private static byte spriteIndexOf(int code) {
        // Maps six effect codes to sprites 10..15; any other code yields -1, which is not a valid
        // index into sprites.
        int i = -1;
        switch (code) {
            case 27: {
                i = 10;
                break;
            }
            case 74: {
                i = 11;
                break;
            }
            case 12: {
                i = 15;
                break;
            }
            case 37: {
                i = 12;
                break;
            }
            case 38: {
                i = 13;
                break;
            }
            case 54: {
                i = 14;
                break;
            }
        }
        return (byte) i;
    }

    /**
     * Draws and advances sprites[6] each call; once it reports moving, the effect sprites are
     * shown again and the mode returns to 0.
     */
    public final void drawModeSwitch(Painter g) {
        // render
        sprites[6].draw(g);
        // update
        sprites[6].advance();
        if (sprites[6].isMoving()) {
            spritesVisible = true;
            // switch mode
            setMode((byte) 0);
        }
    }

    // switch mode
    public final void setMode(byte code) {

        mode = code;
        switch (mode) {
            case 1: {
                // restart the switch animation and hide sprites
                sprites[6].setLayer(0);
                spritesVisible = false;
                break;
            }
        }
    }

    /**
     * True only for mode 0.
     */
    public final boolean isDefaultMode() {
        if (0 == mode) {
            return true;
        }
        return false;
    }

    /**
     * Registers itself as the shared instance and keeps the midlet for resume().
     */
    public GameCore(MainMidlet midlet) {
        instance = this;
        this.midlet = midlet;
    }

    public static boolean isKeyHeld(int mask) {
        // True when the key is either held or was just pressed, after the keyMask filter.
        if (!isKeyDown(mask) && !isKeyPressed(mask)) {
            // key neither down nor pressed
            return false;
        }
        return true;
    }

    public static boolean isKeyDown(int mask) {
        // A key bit cleared in keyMask can never report as held.
        return FeatureFlags.isHeld(mask & keyMask);
    }

    public static boolean isKeyPressed(int mask) {
        return FeatureFlags.isPressed(mask & keyMask);
    }

    public static boolean isKeyReleased(int mask) {
        return FeatureFlags.isReleased(mask & keyMask);
    }

    /**
     * Shows the label for any version string except the three listed.
     */
    public final void setVersion(String str) {
        versionTag = str;
        showVersion = true;
        if (str.equals("1.0.0") || str.equals("1.0") || str.equals("0.9.0")) {
            showVersion = false;
        }
    }

    /**
     * Draws five lines from scrollOffset, 25 pixels apart, starting at y 84, so creditLines needs
     * at least scrollOffset + 5 entries. The layout depends on the first line. If it contains the
     * first character of textLines[22], lines start at x 70, and a leading 'S' is removed and
     * indents the line by 40. If it equals the shown title, lines are centred, and a leading 'L'
     * is removed and left-aligns the line.
     */
    public static void drawCredits(Painter painter) {
        // 设置默认文本画笔和颜色

        painter.setFontSize(0);
        painter.setColor(0);

        int i, j;

        boolean bl = creditLines[0].indexOf(textLines[22].charAt(0)) != -1;
        boolean bl1 = creditLines[0].equals("魅影忍者");
        // left edge for 11 characters centered on screen
        i = GameConstants.HALF_WIDTH - ((painter.getStringWidth("中") * 11) >> 1);

        for (int idx = 0; idx < 5; idx++) {
            // 获取当前行文本
            if (bl) {
                String test = creditLines[scrollOffset + idx];
                j = 70;
                boolean bl2 = (test.charAt(0) == 'S');
                if (bl2) {
                    test = test.substring(1);
                    j += 40;
                }
                drawText(painter, test,
                        j, 82 + idx * 25 + 2, 20);

            } else {
                if (bl1) {
                    String test = creditLines[scrollOffset + idx];
                    int x = GameConstants.HALF_WIDTH;
                    j = 17;
                    boolean flag = test.charAt(0) == 'L';
                    if (flag) {
                        // Left edge of an eight-glyph block; this also overwrites i.
                        x = i = GameConstants.HALF_WIDTH - ((painter.getStringWidth("中") << 3) >> 1);
                        j = 20;
                        test = test.substring(1, test.length());
                    }
                    drawText(painter, test,
                            x, 82 + idx * 25 + 2, j);
                } else {
                    drawText(painter, creditLines[scrollOffset + idx],
                            i, 82 + idx * 25 + 2, 20);
                }
            }
        }
    }

    /**
     * Clears the old lines, splits the text at width 11 and resets scrolling to the top; five
     * lines or fewer fit, so down-scrolling is then off.
     */
    public final void setCreditLines(String str, boolean bl) {
        canScrollUp = false;
        canScrollDown = true;
        scrollOffset = 0;
        lineCount = 0;
        if (creditLines != null) {
            for (int i = 0; i < creditLines.length; i++) {
                creditLines[i] = null;
            }
            creditLines = null;
        }
        creditLines = GameUtils.splitText(str, 11, bl);
        if (creditLines != null) {
            lineCount = creditLines.length;
        }
        if (lineCount <= 5) {
            canScrollDown = false;
        }
    }

    public static void scrollUp() {
        if (FeatureFlags.isHeld(260)) {
            // Holding up moves back one line, stopping at 0.
            scrollOffset = --scrollOffset < 0 ? 0 : scrollOffset;
        } else if (FeatureFlags.isHeld(16392)) {
            // Holding down moves forward one line, clamped so the last five lines stay visible;
            // with 8 lines the offset ranges 0..3.
            scrollOffset = ++scrollOffset + 5 >= lineCount ? lineCount - 5 : scrollOffset;
        }
        canScrollUp = scrollOffset != 0;
        // Both flags are derived from the clamped offset after every call.
        canScrollDown = scrollOffset + 5 != lineCount;
    }

    /**
     * Cycles the volume level, wrapping to 0 after the last entry of volumeLevels, applies it,
     * stores it in progress[1] and saves the flags record.
     */
    public static void nextFrame() {
        // switch level
        spriteFrame++;
        if (spriteFrame >= GameUtils.volumeLevels.length) {
            spriteFrame = 0;
        }
        // set volume
        GameUtils.setVolumeLevel(spriteFrame);
        // store in flags
        progress[1] = spriteFrame;

        saveProgress();
    }
}
