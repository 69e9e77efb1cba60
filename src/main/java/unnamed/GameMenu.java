/*
 * Runs the front-end menus as one state machine: `update()` acts on input for the current screen
 * and `render()` draws that same screen, both switching on `state`. Menu arrays hold entries
 * followed by trailing slots. In input arrays the entries are target states or negative action
 * codes and the last slot is the back target. In drawing arrays the entries are text indices and
 * the trailing slots hold title and heading. `setState` saves the cursor of the screen being left,
 * resets it and runs entry side effects; negative targets go to `runAction`, which starts or loads
 * a game, wipes data or stops. `loadImages` must run before `render`; `resetGame` drops two images
 * that `reloadHeaders` reloads.
 */
package unnamed;

/**
 * `HALF_WIDTH`, `SCREEN_WIDTH`, `SCREEN_HEIGHT`, `titleOffsets`, `iconFrames` and `cursorFrames`
 * are not declared in this class and reach it through these two interfaces.
 */
public final class GameMenu implements GameConstants, MenuLayouts {

    /**
     * Owner object used for mode switching (`setMode`, `mode`, `drawModeSwitch`), stopping, title
     * drawing and the overlay images read by the main menu renderer.
     */
    private GameCore game;

    /**
     * Scratch target handed to `setState`; `setState` itself also writes it when entering the
     * credit screens.
     */
    private int nextState;

    /**
     * Current screen id that both `update` and `render` switch on; it changes only inside
     * `setState`, which first records the cursor for the old value.
     */
    private int state;

    private boolean pendingExit = false;

    /**
     * Written each frame by `update` in screen 14 from `GameCore.hasAnySlot()`, so `render` picks
     * the label array that matches the input array `update` used.
     */
    private boolean alternateMenu = false;

    /**
     * Cursor remembered per screen id, written by `setState` when a screen is left and read back
     * on "back" navigation; with 50 entries every screen id passed to `setState` must stay below
     * 50.
     */
    private byte[] savedCursor = new byte[50];

    /**
     * Counts `update` passes in screen 0 and drives the intro fade in `render`: alpha is 20 + 46 *
     * count, capped at 255, so count 0 gives 20, count 5 gives 250 and count 6 would give 296 and
     * is clamped.
     */
    private int frameCount = 0;

    /**
     * Sixteen slots, but `loadImages` fills only the first five, one per name in `imagePaths` and
     * in the same order; index 0 is cut into seven cursor rows, 1 is the background tile and 3
     * holds the scroll arrows.
     */
    private SpriteImage[] images;

    /**
     * Three bitmap fonts: 0 for screen titles, 1 for the highlighted entry and 2 for the other
     * entries; a slot whose load threw stays null.
     */
    private BitmapFont[] fonts;

    /**
     * Base names resolved as /ui/<name>.png; a name's position here is the index it gets in
     * `images`.
     */
    private static String[] imagePaths = new String[] { "mm", "bg_tile", "sega", "arw1", "sel" };

    /**
     * Selected row of the current list; `setState` zeroes it at the end, so any code that wants to
     * restore a cursor must assign it after calling `setState`.
     */
    private int cursor;

    /**
     * Computed once on the first main-menu draw, 0 meaning "not yet". Despite the names,
     * `cellWidth` holds the height of one of the seven rows of images[0] and `cellHeight` holds
     * the image width. For example, a 140-pixel-tall image gives 20-pixel rows.
     */
    private int cellWidth = 0;

    private int cellHeight = 0;

    /**
     * Cursor value at the moment of the last `setState`, taken before `setState` zeroes `cursor`,
     * so callers can put the selection back afterwards.
     */
    private int lastCursor;

    /**
     * Indexed by difficulty (0, 1 or 2) and written into `teamData[7]` for a new game; this is the
     * field the save-slot line prints after the lives label, so difficulty 0 gets 3 and difficulty
     * 2 gets 1.
     */
    public static final byte[] difficultyValues = new byte[] { 3, 2, 1 };

    /**
     * Title text index for the scrolling-text screens 12 and 28 to 30, set by `setState` when one
     * of them is entered.
     */
    private byte menuOffset;

    // the last entry of each menu list is the state used on "back" (-1: none)
    private static int[] mainMenuOptions = new int[] { 7, 10, 16, 9, 11, 12, 13, -1 };

    /**
     * Input array for screen 39: each -6 entry starts a new game via `runAction` with the cursor
     * as difficulty, and 3 is the back target; the extended form adds a third difficulty when
     * `isHardUnlocked()` is true.
     */
    private static int[] stageMenuDefault = new int[] { -6, -6, 3 };

    private static int[] stageMenuExtended = new int[] { -6, -6, -6, 3 };

    /**
     * Labels for screen 39, drawn by `drawOptionMenu`: text indices 56 and 57 (56 + difficulty is
     * also how slot lines name a difficulty), then title 63; their entry count has to match the
     * stage arrays used for input.
     */
    private static int[] pauseMenuDefault = new int[] { 56, 57, 63 };

    private static int[] pauseMenuExtended = new int[] { 56, 57, 58, 63 };

    /**
     * Screen 7 input: entries lead to screens 14 and 15, back goes to 1; `settingsMenuOptions`
     * holds the matching labels plus title 64.
     */
    private static int[] retryMenuOptions = new int[] { 14, 15, 1 };

    private static int[] settingsMenuOptions = new int[] { 6, 7, 64 };

    /**
     * Screen 14 input when a slot exists: screens 36 and 3, plus a back slot that `update`
     * rewrites in place every frame; `nameMenuDefault` is the two-slot form used when no slot
     * exists.
     */
    private static int[] rankMenuOptions = new int[] { 36, 3, 7 };

    /**
     * Labels for screen 14, selected by `alternateMenu` to match the input array.
     */
    private static int[] rankMenuAlternate = new int[] { 4, 3, 6 };

    private static int[] nameMenuDefault = new int[] { 3, 7 };

    private static int[] nameMenuAlternate = new int[] { 3, 6 };

    /**
     * Screen 16 input: entries open the scoreboards 33 and 34, back goes to 1; `soundMenuOptions`
     * holds its labels and title.
     */
    private static int[] helpMenuOptions = new int[] { 33, 34, 1 };

    private static int[] soundMenuOptions = new int[] { 6, 7, 11 };

    /**
     * Screen 10 input, handled by `handleMenuInputWithDefault`: entry 0 returns to screen 1 and
     * entry 1 is action -3, which stops the game.
     */
    private static int[] controlsMenuOptions = new int[] { 1, -3, 1 };

    /**
     * List layout for screen 10: labels 13 and 9, title 54, then heading text 15 drawn above the
     * entries.
     */
    private static int[] scoreMenuOptions = new int[] { 13, 9, 54, 15 };

    /**
     * Screen 20 input: screen 9, or action -4, which wipes stored data; back goes to 1.
     */
    private static int[] creditsMenuOptions = new int[] { 9, -4, 1 };

    /**
     * Screen 11 input: the three scrolling-text screens 28, 29 and 30, back to 1; `iconFrames`
     * supplies its labels.
     */
    private static int[] levelMenuOptionsA = new int[] { 28, 29, 30, 1 };

    /**
     * Screen 9 input: screens 19 and 20, back to 1; `levelMenuOptionsC` holds the labels with
     * title 16.
     */
    private static int[] levelMenuOptionsB = new int[] { 19, 20, 1 };

    private static int[] levelMenuOptionsC = new int[] { 31, 25, 16 };

    /**
     * Screen 38 input (a filled slot was chosen): entry 0 goes to slot screen 3, entry 1 is action
     * -5 (clear slot and pick a difficulty), back to 3.
     */
    private static int[] levelMenuOptionsD = new int[] { 3, -5, 3 };

    /**
     * List layouts for screens 38, 13 and 20 respectively (`E`, `G`, `H`): two labels, a title
     * index and a heading text index.
     */
    private static int[] levelMenuOptionsE = new int[] { 13, 9, 16, 51 };

    /**
     * Screen 13 input: screen 1 or screen 43, back to 1.
     */
    private static int[] levelMenuOptionsF = new int[] { 1, 43, 1 };

    private static int[] levelMenuOptionsG = new int[] { 13, 9, 54, 44 };

    private static int[] levelMenuOptionsH = new int[] { 13, 9, 16, 52 };

    /**
     * Screen 15 input: all three entries enter 41, where `setState` stores the chosen row as
     * `playerCount`; back goes to 7. `levelMenuOptionsJ` holds the labels.
     */
    private static int[] levelMenuOptionsI = new int[] { 41, 41, 41, 7 };

    private static int[] levelMenuOptionsJ = new int[] { 67, 68, 69, 65 };

    /**
     * Created lazily when screen 1 is entered; `update` advances it and `render` reads its arrays
     * in screen 1 without a null check, so screen 1 must be reached through `setState`.
     */
    private EnemySpawner hud;

    /**
     * Only stores the owner; images and fonts stay unset until `loadImages` runs.
     */
    public GameMenu(GameCore game) {
        this.game = game;
    }

    /**
     * Called once per frame. It handles at most one pressed input per call through the if/else
     * chains, moves between screens only via `setState` and leaves drawing to `render`. Most list
     * screens delegate to `handleMenuInput` or `handleMenuInputWithDefault`.
     */
    public final void update() {
        switch (this.state) {
            // Intro screen: waits for `sprites[1].isMoving()`; if the sprite is already on row 0
            // it enters the main menu, otherwise it switches to row 0 so a later pass can enter.
            case 0:
                GameCore.spritesVisible = false;
                this.frameCount++;
                if (GameCore.sprites[1].isMoving()) {
                    if (GameCore.sprites[1].getRow() == 0) {
                        this.setState(1);
                        GameCore.spritesVisible = true;
                        return;
                    }
                    GameCore.sprites[1].setRow(0);
                    return;
                }
                if (GameCore.sprites[1].getRow() == 0 && GameCore.sprites[1].getLayer() == 2) {
                    return;
                }
                break;
            case 1: {
                // Main menu: the last array slot is -1, so only the first seven entries are
                // selectable and "back" does nothing here.
                int[] options = mainMenuOptions;

                if (GameCore.spritesVisible) {
                    if (FeatureFlags.isPressed(260)) {
                        // Wraps backwards over length-1 entries: from cursor 0 with length 8, (0 +
                        // 6) % 7 = 6. Moving hides the sprites so `render` plays the `sprites[2]`
                        // transition, and input is ignored until it ends.
                        this.cursor = (this.cursor + options.length - 2) % (options.length - 1);
                        GameCore.sprites[2].setRow(2);
                        GameCore.spritesVisible = false;
                    } else if (FeatureFlags.isPressed(16392)) {
                        this.cursor = (this.cursor + 1) % (options.length - 1);
                        GameCore.sprites[2].setRow(1);
                        GameCore.spritesVisible = false;
                    } else if (FeatureFlags.isPressed(2113)) {
                        this.nextState = options[this.cursor];
                        // Entry 7 is redirected to screen 14 when no progress exists.
                        if (7 == this.nextState && !GameCore.hasProgress()) {
                            this.nextState = 14;
                        }
                        this.setState(this.nextState);
                        this.game.setMode((byte) 1);
                    } else if (FeatureFlags.isPressed(2) && options[options.length - 1] != -1) {
                        this.nextState = options[options.length - 1];
                        // `setState` zeroes `cursor`, so the value saved as `lastCursor` before
                        // the call is put back afterwards.
                        int tempCursor = this.lastCursor;
                        this.setState(this.nextState);
                        this.cursor = tempCursor;
                    }
                }
                // The background effect advances every frame, even during a transition when input
                // is ignored.
                if (this.hud != null)
                    this.hud.update();
                GameCore.setEffects(27, 0);
                return;
            }
            // Slot list with a fixed three rows.
            case 3:
                GameCore.setEffects(27, 38);
                if (GameCore.spritesVisible) {
                    if (FeatureFlags.isPressed(260)) {
                        this.cursor = (this.cursor + 3 - 1) % 3;
                        this.resetSelector();
                    } else if (FeatureFlags.isPressed(16392)) {
                        this.cursor = (this.cursor + 1) % 3;
                        this.resetSelector();
                    } else if (FeatureFlags.isPressed(2113)) {
                        // The slot is recorded before branching because screen 38 and action -5
                        // both act on `GameCore.currentSlot`.
                        GameCore.currentSlot = this.cursor;
                        // An empty slot goes straight to difficulty selection (39); a filled one
                        // goes to the load-or-clear menu (38).
                        if (!GameCore.isSlotFilled(this.cursor)) {
                            this.cursor = 0;
                            this.nextState = 39;
                            this.game.setMode((byte) 1);
                            this.setState(this.nextState);
                            break;
                        } else {
                            this.nextState = 38;
                            this.setState(this.nextState);
                            this.game.setMode((byte) 1);
                            break;
                        }
                    } else if (FeatureFlags.isPressed(2)) {
                        this.nextState = 14;
                        this.setState(this.nextState);
                        this.game.setMode((byte) 1);
                    }
                }
                break;
            case 7:
                this.handleMenuInput(retryMenuOptions);
                GameCore.setEffects(27, 38);
                break;
            case 9:
                GameCore.setEffects(27, 38);
                this.handleMenuInput(levelMenuOptionsB);
                break;
            case 10:
                this.handleMenuInputWithDefault(controlsMenuOptions);
                GameCore.setEffects(27, 38);
                break;
            case 11:
                GameCore.setEffects(27, 38);
                this.handleMenuInput(levelMenuOptionsA);
                break;
            // Scrolling-text screens: back returns to 1 from screen 12 and to 11 from 28 to 30.
            case 12:
            case 28:
            case 29:
            case 30:
                GameCore.scrollUp();
                if (FeatureFlags.isPressed(2)) {
                    this.setState(this.state == 12 ? 1 : 11);
                    this.game.setMode((byte) 1);
                    byte[] state = this.savedCursor;
                    // `this.state` now holds the destination, so this restores the cursor that was
                    // saved when that screen was last left; the local array name shadows the
                    // field.
                    this.cursor = state[this.state];
                }
                GameCore.setEffects(0, 38);
                break;
            case 13:
                this.handleMenuInputWithDefault(levelMenuOptionsF);
                GameCore.setEffects(27, 38);
                break;
            // The selection screen depends on whether any slot exists.
            case 14: {
                GameCore.setEffects(27, 38);
                this.alternateMenu = GameCore.hasAnySlot();
                int[] items = this.alternateMenu ? rankMenuOptions : nameMenuDefault;
                // Writes into the shared static array, so the back target it holds (7, or 1 when
                // there is no progress) persists for every later reader.
                items[items.length - 1] = 7;
                if (!GameCore.hasProgress()) {
                    items[items.length - 1] = 1;
                }
                this.handleMenuInput(items);
                break;
            }
            case 15:
                this.handleMenuInput(levelMenuOptionsI);
                GameCore.setEffects(27, 38);
                break;
            case 16:
                GameCore.setEffects(27, 38);
                this.handleMenuInput(helpMenuOptions);
                break;
            // Sound options driven by `titleOffsets`; entries -105 and -106 toggle the two sound
            // flags.
            case 19:
                GameCore.setEffects(27, 38);
                if (GameCore.spritesVisible) {
                    if (FeatureFlags.isPressed(260)) {
                        this.cursor = (this.cursor + titleOffsets.length - 2) % (titleOffsets.length - 1);
                        this.resetSelector();
                    } else if (FeatureFlags.isPressed(16392)) {
                        this.cursor = (this.cursor + 1) % (titleOffsets.length - 1);
                        this.resetSelector();
                    } else if (FeatureFlags.isPressed(2)) {
                        this.nextState = 9;
                        int tempCursor = this.lastCursor;

                        this.setState(this.nextState);

                        this.cursor = tempCursor;
                        this.game.setMode((byte) 1);

                        // This assignment overwrites `tempCursor`, so the remembered cursor of
                        // screen 9 is the one that stays.
                        byte[] state = this.savedCursor;
                        this.cursor = state[this.state];
                    } else if (FeatureFlags.isPressed(2113)) {
                        int menuItem = titleOffsets[this.cursor];
                        // Turning `soundFlagA` on clears `soundFlagB` and starts music 0, and
                        // turning B on while A is on clears A, so after any toggle at most one
                        // flag is true.
                        if (menuItem == -105) {
                            GameCore.soundFlagA = !GameCore.soundFlagA;
                            SoundManager.setSoundEnabled(GameCore.soundFlagA);
                            if (!GameCore.soundFlagA) {
                                SoundManager.stopCurrent();
                            } else {
                                GameCore.soundFlagB = false;
                                SoundManager.setMusicEnabled(false);
                                GameUtils.playMusic(0, true);
                            }
                        } else if (menuItem == -106) {
                            GameCore.soundFlagB = !GameCore.soundFlagB;
                            SoundManager.setMusicEnabled(GameCore.soundFlagB);
                            if (GameCore.soundFlagB && GameCore.soundFlagA) {
                                SoundManager.stopCurrent();
                                GameCore.soundFlagA = false;
                                SoundManager.setSoundEnabled(false);
                            }
                        } else {
                            // Any other entry only calls `GameCore.nextFrame()`.
                            GameCore.nextFrame();
                        }
                    }
                }
                break;
            case 20:
                GameCore.setEffects(27, 38);
                this.handleMenuInputWithDefault(creditsMenuOptions);
                break;
            // Scoreboards: back returns to screen 16.
            case 33:
            case 34:
                GameCore.setEffects(0, 38);
                if (GameCore.spritesVisible && FeatureFlags.isPressed(2)) {
                    this.setState(16);
                    this.game.setMode((byte) 1);
                    this.resetSelector();
                }
                break;
            // Load screen; unlike screen 3, input here is not gated on `spritesVisible`.
            case 36:
                GameCore.setEffects(27, 38);
                if (FeatureFlags.isPressed(260)) {
                    this.cursor = (this.cursor + 3 - 1) % 3;
                    this.resetSelector();
                } else if (FeatureFlags.isPressed(16392)) {
                    this.cursor = (this.cursor + 1) % 3;
                    this.resetSelector();
                } else if (FeatureFlags.isPressed(2113)) {
                    // Confirming an empty slot does nothing; a filled one is copied out and
                    // started through action -7.
                    if (GameCore.isSlotFilled(this.cursor)) {
                        GameCore.currentSlot = this.cursor;
                        this.runAction(-7);
                    }
                } else if (FeatureFlags.isPressed(2)) {
                    this.nextState = 14;
                    this.setState(this.nextState);
                    this.game.setMode((byte) 1);
                }
                break;
            case 38:
                GameCore.setEffects(27, 38);
                this.handleMenuInputWithDefault(levelMenuOptionsD);
                break;
            // Difficulty choice; the array picked here must agree with the one `render` picks for
            // its labels.
            case 39:
                GameCore.setEffects(27, 38);
                int[] menuItems = GameCore.isHardUnlocked() ? stageMenuExtended : stageMenuDefault;

                this.handleMenuInput(menuItems);
                break;
            case 43:
                GameCore.setEffects(0, 0);
                if (SoundManager.isPlaying()) {
                    SoundManager.stopCurrent();
                }

                // Both presses are read before `GameScreen.updateMenu` runs, then forwarded to it;
                // a result of 0 stops the game.
                boolean confirm = FeatureFlags.isPressed(2113);
                boolean cancel = FeatureFlags.isPressed(2);
                int volumeResult = GameScreen.updateMenu(true);
                if (confirm) {
                    GameScreen.pressStart();
                } else if (cancel) {
                    GameScreen.pressOk();
                }

                if (volumeResult == 0) {
                    this.game.stop();
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resumes the last sound unless the menu is on screen 43, whose entry released all sound.
     */
    public final void leave() {
        if (this.state != 43) {
            SoundManager.replayLast();
        }
    }

    /**
     * Fills one image slot per name in `imagePaths`, then loads the fonts; this must precede any
     * `render` call.
     */
    public final void loadImages() {
        this.images = new SpriteImage[16];
        for (int loadImageIndex = 0; loadImageIndex < imagePaths.length; loadImageIndex++) {

            String imagePath = "/ui/" + imagePaths[loadImageIndex] + ".png";

            this.images[loadImageIndex] = SpriteImage.load(ResourceLoader.openResource(imagePath));

        }
        this.loadFonts();
    }

    /**
     * Loads /ui/font0.bmf to font2.bmf; an exception leaves that font slot null and is otherwise
     * ignored.
     */
    private void loadFonts() {
        this.fonts = new BitmapFont[3];

        for (int pathstrSrcIndex = 0; pathstrSrcIndex < this.fonts.length; pathstrSrcIndex++) {
            try {
                this.fonts[pathstrSrcIndex] = new BitmapFont("/ui/font" + pathstrSrcIndex + ".bmf");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Restores images 0 and 2, which `resetGame` clears, then asks the owner to reload its title
     * images.
     */
    public final void reloadHeaders() {
        String imagePath;
        imagePath = "/ui/" + imagePaths[0] + ".png";
        this.images[0] = SpriteImage.load(ResourceLoader.openResource(imagePath));

        imagePath = "/ui/" + imagePaths[2] + ".png";
        this.images[2] = SpriteImage.load(ResourceLoader.openResource(imagePath));
        this.game.loadTitleImages();
    }

    /**
     * Draws the current screen. List screens pass their label array and cursor to one of the
     * shared menu renderers, which draw the owner's mode switch instead while `game.mode` is 1.
     */
    public final void render(Painter gfx) {
        int x;
        switch (this.state) {
            case 0:
                this.renderHud(gfx);
                gfx.enableAlpha();
                // Fade-in alpha from `frameCount`, clamped to 255.
                x = this.frameCount * 46 + 20;
                if (x >= 255)
                    x = 255;
                gfx.setAlpha(x);
                GameCore.sprites[1].drawAt(gfx, 0, -75);
                GameCore.sprites[1].advance();
                gfx.disableAlpha();
                gfx.drawImage(this.images[2], HALF_WIDTH, SCREEN_HEIGHT - 2, 33);
                return;
            case 1:
                this.renderHud(gfx);
                // While hidden, `sprites[2]` plays the move transition; once it reports moving,
                // `sprites[1]` is reset to row 0, forward, and input resumes.
                if (!GameCore.spritesVisible) {
                    GameCore.sprites[2].drawAt(gfx, 0, -75);
                    GameCore.sprites[2].advance();
                    if (GameCore.sprites[2].isMoving()) {
                        GameCore.spritesVisible = true;
                        GameCore.sprites[1].setRow(0);
                        GameCore.sprites[1].setReverse(false);
                    }
                } else {
                    GameCore.sprites[1].drawAt(gfx, 0, -75);
                    GameCore.sprites[1].advance();
                    if (GameCore.sprites[1].isMoving()) {
                        GameCore.spritesVisible = true;
                    }
                }

                // 绘制选项光标 | Draw option cursor
                if (GameCore.spritesVisible) {

                    // Row height is the image height divided by seven, one row per main-menu
                    // entry.
                    if (this.cellWidth == 0) {
                        this.cellWidth = this.images[0].getHeight() / 7;
                        this.cellHeight = this.images[0].getWidth();
                    }

                    // Copies the row for the current cursor: with 20-pixel rows, cursor 3 reads
                    // from y = 60.
                    gfx.drawRegion(this.images[0], 0, this.cursor * this.cellWidth, this.cellHeight, this.cellWidth,
                            0, HALF_WIDTH, 165, 17);
                }

                this.hud.spawnCount = 0;
                switch (this.hud.phase) {
                    case 0:
                        // Entries 5 to 9 are 16x16 frames from `opImages[1]`. The clip exposes one
                        // cell and the image is shifted left by frame * 16 (frame 2 shifts by 32).
                        for (int i = 5; i < 10; i++) {
                            if (!this.hud.alive[i]) {
                                continue;
                            }
                            gfx.setClip(this.hud.xs[i] - 8, this.hud.ages[i], 16, 16);
                            SpriteImage shadowImage = this.game.opImages[1];
                            gfx.drawImage(shadowImage, this.hud.xs[i] - (this.hud.frames[i] << 4) - 8,
                                    this.hud.ages[i], 20);
                        }
                        // Entries 0 to 4 use 34x32 frames from `opImages[0]`, shifted by frame *
                        // 34.
                        for (int i = 0; i < 5; i++) {
                            if (!this.hud.alive[i]) {
                                continue;
                            }
                            gfx.setClip(this.hud.xs[i] - 17, this.hud.ages[i], 34, 32);
                            SpriteImage surfaceImage = this.game.opImages[0];
                            gfx.drawImage(surfaceImage, this.hud.xs[i] - this.hud.frames[i] * 34 - 17,
                                    this.hud.ages[i], 20);
                        }
                        break;
                    default:
                        for (int i = 5; i < 10; i++) {
                            if (!this.hud.alive[i]) {
                                continue;
                            }
                            gfx.setClip(this.hud.xs[i] - 8, this.hud.ages[i], 16, 16);
                            SpriteImage surfaceOverlay = this.game.opImages[1];
                            gfx.drawImage(surfaceOverlay, this.hud.xs[i] - (this.hud.frames[i] << 4) - 8,
                                    this.hud.ages[i], 20);
                        }
                        for (int i = 0; i < 5; i++) {
                            if (!this.hud.alive[i]) {
                                continue;
                            }
                            gfx.setClip(this.hud.xs[i] - 17, this.hud.ages[i], 34, 32);
                            SpriteImage surfaceImage = this.game.opImages[0];
                            gfx.drawImage(surfaceImage, this.hud.xs[i] - this.hud.frames[i] * 34 - 17,
                                    this.hud.ages[i], 20);
                        }
                        break;
                }

                this.hud.spawnCount++;
                // The clips above narrow drawing, so the full 320x240 area is restored before the
                // remaining sprites and image.
                gfx.setClip(0, 0, 320, 240);

                if (GameCore.spritesVisible) {
                    GameCore.sprites[4].drawAt(gfx, HALF_WIDTH, 145);
                    GameCore.sprites[4].advance();
                    GameCore.sprites[5].drawAt(gfx, HALF_WIDTH, 199);
                    GameCore.sprites[5].advance();
                }

                gfx.drawImage(this.images[2], HALF_WIDTH, SCREEN_HEIGHT - 2, 33);
                return;
            // Slot screens 3 and 36 share one layout: three labels from `textLines` 70 to 72, 25
            // pixels apart, with the selected one in font 1 and raised 4 pixels.
            case 3:
            case 36:
                this.drawTiledBackground(gfx);
                if (this.game.mode == 1) {
                    this.game.drawModeSwitch(gfx);
                    break;
                }
                GameCore.sprites[16].draw(gfx);
                this.drawTitle(gfx, 66);
                gfx.setFontSize(0);
                for (int i1 = 0; i1 < 3; i1++) {
                    String text = GameCore.textLines[i1 + 70];
                    this.fonts[i1 == this.cursor ? 1 : 2].drawString(gfx, text, HALF_WIDTH,
                            83 + i1 * 25 + 1 + (i1 == this.cursor ? -4 : 0), 17);
                }
                // 绘制选项 | Draw option
                GameCore.sprites[8].drawAt(gfx, HALF_WIDTH + 1, 83 + this.cursor * 25 + 28 - 6);
                GameCore.sprites[8].advance();
                gfx.setColor(0);
                // For a filled slot it shows the level (slot field 0), lives (field 7), difficulty
                // name (`textLines[56 + field 5]`) and score (field 8); an empty slot shows a
                // placeholder.
                if (GameCore.saveSlots[this.cursor] != null) {
                    int level = GameCore.saveSlots[this.cursor][0];
                    String s = new StringBuffer().append("第").append(level).append("关 剩余生命 X")
                            .append(GameCore.saveSlots[this.cursor][7]).append("    ")
                            .append(GameCore.textLines[56 + GameCore.saveSlots[this.cursor][5]]).toString();
                    gfx.drawString(s, 42, 176, 36);
                    s = new StringBuffer().append("得分 ").append(GameCore.saveSlots[this.cursor][8]).toString();
                    gfx.drawString(s, 42, 201, 36);
                    break;
                }
                gfx.drawString(" 空 ", HALF_WIDTH, 201, 33);
                return;
            case 7:
                drawTiledBackground(gfx);
                drawOptionMenu(gfx, settingsMenuOptions, cursor);
                return;
            case 9:
                drawTiledBackground(gfx);
                drawOptionMenu(gfx, levelMenuOptionsC, cursor);
                return;
            case 10:
                drawTiledBackground(gfx);
                drawListMenu(gfx, scoreMenuOptions, cursor);
                return;
            case 11:
                drawTiledBackground(gfx);
                drawOptionMenu(gfx, iconFrames, cursor);
                return;
            // Scrolling text with up/down arrows and the title chosen on entry.
            case 12:
            case 28:
            case 29:
            case 30:
                drawTiledBackground(gfx);
                if (this.game.mode == 1) {
                    this.game.drawModeSwitch(gfx);
                    return;
                }
                GameCore.sprites[16].draw(gfx);
                GameCore.drawCredits(gfx);
                renderFlags(gfx);
                this.drawTitle(gfx, this.menuOffset);
                return;
            case 13:
                drawTiledBackground(gfx);
                drawListMenu(gfx, levelMenuOptionsG, cursor);
                return;
            // Labels follow `alternateMenu`, which `update` set from the same condition as its
            // input array.
            case 14:
                drawTiledBackground(gfx);
                drawOptionMenu(gfx, alternateMenu ? rankMenuAlternate : nameMenuAlternate, cursor);
                return;
            case 15:
                drawTiledBackground(gfx);
                drawOptionMenu(gfx, levelMenuOptionsJ, cursor);
                return;
            case 16:
                drawTiledBackground(gfx);
                drawOptionMenu(gfx, soundMenuOptions, cursor);
                return;
            case 19:
                drawTiledBackground(gfx);
                drawStageMenu(gfx, cursorFrames, cursor);
                return;
            case 20:
                drawTiledBackground(gfx);
                drawListMenu(gfx, levelMenuOptionsH, cursor);
                return;
            case 33:
            case 34:
                drawTiledBackground(gfx);
                renderScoreboard(gfx);
                return;
            case 38:
                drawTiledBackground(gfx);
                drawListMenu(gfx, levelMenuOptionsE, cursor);
                return;
            case 39:
                drawTiledBackground(gfx);
                // Mirrors the input choice of screen 39 so the label count matches the selectable
                // entries.
                int items[] = GameCore.isHardUnlocked() ? pauseMenuExtended : pauseMenuDefault;
                drawOptionMenu(gfx, items, cursor);
                return;
            case 43:
                GameScreen.drawPromo(gfx, 320, 240);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the lower 6-pixel arrow band of images[3] near the bottom when `canScrollDown`, and
     * the upper band near the top when `canScrollUp`.
     */
    public final void renderFlags(Painter gfx) {
        if (GameCore.canScrollDown) {
            gfx.drawRegion(images[3], 0, 6, 11, 6, 0, HALF_WIDTH, 211, 33);
        }
        if (GameCore.canScrollUp) {
            gfx.drawRegion(images[3], 0, 0, 11, 6, 0, HALF_WIDTH, 75, 17);
        }
    }

    /**
     * Drawing the string twice, one pixel apart, thickens it.
     */
    private static void drawBoldText(Painter gfx, String s, int x, int y, int anchor) {
        // draw each line doubled for poor man's bold
        gfx.drawString(s, x, 102, anchor);
        gfx.drawString(s, x + 1, 102, anchor);
    }

    /**
     * Screen 33 shows rank, name, difficulty and score; screen 34 shows rank, level and score. The
     * columns shift to make room for the extra one, and four rows are drawn 25 pixels apart from y
     * = 127.
     */
    private void renderScoreboard(Painter gfx) {
        if (this.game.mode == 1) {
            this.game.drawModeSwitch(gfx);
            return;
        }
        GameCore.sprites[16].draw(gfx);
        this.drawTitle(gfx, 11);

        int valueX = 80;
        int countX = HALF_WIDTH;
        int colX = 257;
        int panelDesc = 0;
        boolean detailView = this.state == 33;
        if (detailView) {
            valueX = 65;
            countX -= 32;
            panelDesc = HALF_WIDTH + 28;
            colX = 267;
        }
        gfx.setFontSize(0);
        gfx.setColor(0);
        // 绘制列标签 | Draw column labels
        drawBoldText(gfx, "排名", valueX, 102, 33);
        drawBoldText(gfx, "得分", colX + 1, 102, 40);
        if (detailView) {
            drawBoldText(gfx, "难度", panelDesc + 1, 102, 33);
        }
        drawBoldText(gfx, detailView ? "名字" : "关卡", countX + 1, 102, 33);
        for (int i1 = 0; i1 < 4; i1++) {

            // Score column comes from `levelRanks[0]` in the detailed view and `levelRanks[1]`
            // otherwise.
            gfx.drawString(new StringBuffer().append("").append(i1 + 1).toString(), valueX, 127 + i1 * 25, 33);
            gfx.drawString(new StringBuffer().append("").append(GameCore.levelRanks[detailView ? 0 : 1][i1]).toString(),
                    colX, 127 + i1 * 25, 40);
            String stageMusic = GameCore.textLines[67 + GameCore.levelScores[i1]];
            if (detailView) {
                // three-letter player name
                stageMusic = new StringBuffer().append("").append((char) GameCore.levelStats[i1][0])
                        .append((char) GameCore.levelStats[i1][1]).append((char) GameCore.levelStats[i1][2]).toString();
            }
            gfx.drawString(stageMusic, countX, 127 + i1 * 25, 33);
            if (detailView) {
                // difficulty of the entry
                gfx.drawString(GameCore.textLines[56 + GameCore.levelCounts[i1]], panelDesc, 127 + i1 * 25, 33);
            }
        }
    }

    /**
     * Puts sprite 8, the cursor marker drawn by the menu renderers, back on layer 0 after every
     * cursor move or screen change.
     */
    public final void resetSelector() {
        GameCore.sprites[8].setLayer(0);
    }

    /**
     * Shared list input. Only the first length-1 entries are selectable and the last slot is the
     * back target, -1 meaning none. With `retryMenuOptions` `[14,15,1]`, moving back from 0 gives
     * (0 + 1) % 2 = 1. Confirming hands `MENU[cursor]` to `setState`, so negatives run actions.
     * Back restores the destination's remembered cursor.
     */
    private void handleMenuInput(int[] MENU) {
        if (!GameCore.spritesVisible) {
            return;
        }
        if (FeatureFlags.isPressed(260)) {
            this.cursor = (this.cursor + MENU.length - 2) % (MENU.length - 1);
            this.resetSelector();
        } else if (FeatureFlags.isPressed(16392)) {
            this.cursor = (this.cursor + 1) % (MENU.length - 1);
            this.resetSelector();
        } else if (FeatureFlags.isPressed(2113)) {
            this.nextState = MENU[this.cursor];
            this.setState(this.nextState);
            this.game.setMode((byte) 1);
            this.resetSelector();
        } else if (FeatureFlags.isPressed(2) && MENU[MENU.length - 1] != -1) {
            this.nextState = MENU[MENU.length - 1];
            this.setState(this.nextState);
            byte[] state = this.savedCursor;
            this.cursor = state[this.state];
            this.game.setMode((byte) 1);
            this.resetSelector();
        }
    }

    /**
     * Same as `handleMenuInput` except after confirming: the check reads `cursor` after
     * `setState`, which is 0 for any non-negative target, so those screens get their remembered
     * cursor. An action that leaves `cursor` nonzero keeps it.
     */
    private void handleMenuInputWithDefault(int[] MENU) {
        if (!GameCore.spritesVisible) {
            return;
        }
        if (FeatureFlags.isPressed(260)) {
            this.cursor = (this.cursor + MENU.length - 2) % (MENU.length - 1);
            this.resetSelector();
        } else if (FeatureFlags.isPressed(16392)) {
            this.cursor = (this.cursor + 1) % (MENU.length - 1);
            this.resetSelector();
        } else if (FeatureFlags.isPressed(2113)) {
            this.nextState = MENU[this.cursor];
            this.setState(this.nextState);
            this.game.setMode((byte) 1);
            if (this.cursor == 0) {
                byte[] state = this.savedCursor;
                this.cursor = state[this.state];
            }
        } else if (FeatureFlags.isPressed(2) && MENU[MENU.length - 1] != -1) {
            this.nextState = MENU[MENU.length - 1];
            this.setState(this.nextState);
            this.game.setMode((byte) 1);
            byte[] state = this.savedCursor;
            this.cursor = state[this.state];

        }
    }

    /**
     * Column and row counts round up by one so partial tiles cover the edges: a 48-pixel tile on a
     * 320-wide screen gives 6 + 1 = 7 columns reaching 336.
     */
    public final void drawTiledBackground(Painter gfx) {
        GameUtils.renderScene(gfx, 16777215);

        int tileW = this.images[1].getWidth();
        int tileH = this.images[1].getHeight();

        int colCount = SCREEN_WIDTH / tileW + 1;
        int rowCount = SCREEN_HEIGHT / tileH + 1;

        for (int col = 0; col < colCount; col++) {
            for (int row = 0; row < rowCount; row++) {
                gfx.drawImage(this.images[1], col * tileW, row * tileH, 0);
            }
        }
    }

    /**
     * List layout: the first length-2 slots are labels, then a title index, then a heading text
     * index.
     */
    public final void drawListMenu(Painter gfx, int[] MENU, int i) {
        int k;
        int j;
        if (this.game.mode == 1) {
            this.game.drawModeSwitch(gfx);
            return;
        } else {
            GameCore.sprites[16].draw(gfx);
            this.drawTitle(gfx, MENU[MENU.length - 2]);
            k = 83;
            gfx.setFontSize(0);
            gfx.setColor(0);
            String s = GameCore.textLines[MENU[MENU.length - 1]];
            // a "|" splits the heading into two lines
            if (s.indexOf("|") >= 0) {
                int splitIndex = s.indexOf("|");
                GameCore.drawText(gfx, s.substring(0, splitIndex), HALF_WIDTH, 83, 17);
                k += 25;
                // 下半行
                GameCore.drawText(gfx, s.substring(splitIndex + 1), HALF_WIDTH, 108, 17);
            } else {
                GameCore.drawTextIndex(gfx, MENU[MENU.length - 1], HALF_WIDTH, 83, 17);
            }
            k += 50;
            // Cursor marker sits 22 pixels below its label: single heading, i = 1 gives 133 + 25 +
            // 22 = 180.
            j = k + i * 25 + 22;
            for (int l = 0; l < MENU.length - 2; l++) {
                this.fonts[l == i ? 1 : 2].drawString(gfx, GameCore.textLines[MENU[l]], HALF_WIDTH,
                        k + l * 25 + 1 + (l == i ? -4 : 0), 17);
            }
            // 绘制光标 | Draw cursor
            GameCore.sprites[8].drawAt(gfx, HALF_WIDTH + 1, j);
            GameCore.sprites[8].advance();
        }
        return;
    }

    /**
     * Option layout: the first length-1 slots are labels and the last is the title, drawn after
     * the entries. The start row and spacing depend on the array length; length 3 starts at 108
     * with 50-pixel spacing, so the marker for i = 1 lands at 108 + 50 + 22 = 180.
     */
    public final void drawOptionMenu(Painter gfx, int[] MENU, int i) {
        if (this.game.mode == 1) {
            this.game.drawModeSwitch(gfx);
            return;
        }
        GameCore.sprites[16].draw(gfx);
        int k = 25;
        int j = 0;
        // first row and row spacing depend on the number of entries
        if (MENU.length == 6) {
            j = 83;
        } else if (MENU.length == 5) {
            j = 83;
        } else if (MENU.length == 4) {
            j = 108;
        } else if (MENU.length == 3) {
            j = 108;
            k = 50;
        } else if (MENU.length == 2) {
            j = 133;
        } else {
            j = 83;
        }
        // 绘制选项 | Draw option
        GameCore.sprites[8].drawAt(gfx, HALF_WIDTH + 1, j + i * k + 25 - 3);
        GameCore.sprites[8].advance();
        for (int l = 0; l < MENU.length - 1; l++) {
            // Text indices 8 and 73 are drawn as plain text in colour 0 and are never highlighted.
            if (MENU[l] == 8 || MENU[l] == 73) {
                gfx.setColor(0);
                GameCore.drawTextIndex(gfx, MENU[l], HALF_WIDTH + 1, j + l * k + 1, 17);
            } else if (l == i) {
                this.fonts[1].drawString(gfx, GameCore.textLines[MENU[l]], HALF_WIDTH + 1, j + l * k + 1 - 4, 17);
            } else {
                BitmapFont font = this.fonts[2];
                String item = GameCore.textLines[MENU[l]];
                int offsetX = HALF_WIDTH;
                int offsetY = j + l * k + 1;
                font.drawString(gfx, item, offsetX, offsetY, 17);
            }
        }
        this.drawTitle(gfx, MENU[MENU.length - 1]);
        return;
    }

    /**
     * A negative index draws nothing, not even title sprite 7; index 15 is drawn with
     * `drawTextIndex` in colour 255 instead of font 0.
     */
    public final void drawTitle(Painter gfx, int n) {
        if (n >= 0) {
            GameCore.sprites[7].draw(gfx);
            GameCore.sprites[7].advance();
            if (n == 15) {
                gfx.setColor(255);
                GameCore.drawTextIndex(gfx, n, HALF_WIDTH, 42, 17);
            } else {
                BitmapFont font = this.fonts[0];
                String item = GameCore.textLines[n];
                int offsetX = HALF_WIDTH;
                int offsetY = 42;
                font.drawString(gfx, item, offsetX, offsetY, 17);
            }
        }
        return;
    }

    /**
     * Two-column rows, 50 pixels apart from y = 108. The label sits at the left, nudged 4 pixels
     * left and up when selected. Its current value is drawn at x = 191: entry text 28 shows
     * `textLines` 32 or 33 by `soundFlagA`, and other entries show `textLines[34 + spriteFrame]`.
     */
    public final void drawStageMenu(Painter gfx, int[] MENU, int i) {
        if (this.game.mode == 1) {
            this.game.drawModeSwitch(gfx);
            return;
        } else {
            GameCore.sprites[16].draw(gfx);
            this.drawTitle(gfx, MENU[MENU.length - 1]);
            // 绘制选项 | Draw option
            GameCore.sprites[8].drawAt(gfx, HALF_WIDTH + 1, 108 + i * 50 + 28 - 6);
            GameCore.sprites[8].advance();
            for (int l = 0; l < MENU.length - 1; l++) {
                if (l == i) {
                    BitmapFont font = this.fonts[1];
                    String item = GameCore.textLines[MENU[l]];
                    int offsetX = 107;
                    int offsetY = 108 + l * 50 + 1 - 4;
                    font.drawString(gfx, item, offsetX, offsetY, 20);
                } else {
                    BitmapFont font = this.fonts[2];
                    String item = GameCore.textLines[MENU[l]];
                    int offsetX = 111;
                    int offsetY = 108 + l * 50 + 1;
                    font.drawString(gfx, item, offsetX, offsetY, 20);
                }
                String musicName = null;
                if (MENU[l] == 28) {
                    musicName = GameCore.soundFlagA ? GameCore.textLines[32] : GameCore.textLines[33];
                } else {
                    musicName = GameCore.textLines[34 + GameCore.spriteFrame];
                }
                if (l == i) {
                    BitmapFont font = this.fonts[1];
                    String item = musicName;
                    int offsetX = 191;
                    int offsetY = 108 + l * 50 + 1;
                    font.drawString(gfx, item, offsetX, offsetY - 4, 17);
                } else {
                    BitmapFont font = this.fonts[2];
                    String item = musicName;
                    int offsetX = 191;
                    int offsetY = 108 + l * 50 + 1;
                    font.drawString(gfx, item, offsetX, offsetY, 17);
                }
            }
        }
        return;
    }

    /**
     * Handles the negative targets `setState` forwards, plus 3.
     */
    private void runAction(int action) {
        switch (action) {
            case -7:
                GameCore.teamData = null;
                // A fresh array is filled by copying, so later writes to `teamData` leave the
                // saved slot array unchanged; field 0 picks the stage frame and field 5 restores
                // difficulty.
                GameCore.teamData = new int[GameCore.saveSlots[GameCore.currentSlot].length];
                System.arraycopy(GameCore.saveSlots[GameCore.currentSlot], 0, GameCore.teamData, 0,
                        GameCore.teamData.length);
                this.cursor = GameCore.teamData[0];
                GameCore.difficulty = GameCore.teamData[5];
                StageManager.setStageType(GameCanvas.FRAMES[this.cursor]);
                this.resetGame();
                return;
            case -6:
                // The row chosen on the difficulty screen is the difficulty; for example, cursor 1
                // stores 1 in field 5 and `difficultyValues[1]` = 2 in field 7, with the other 29
                // fields zero.
                GameCore.difficulty = this.cursor;
                GameCore.teamData = null;
                GameCore.teamData = new int[31];
                GameCore.teamData[7] = difficultyValues[GameCore.difficulty];
                GameCore.teamData[5] = GameCore.difficulty;
                StageManager.setStageType(GameCanvas.FRAMES[0]);
                this.resetGame();
                return;
            case -5:
                // Clears the chosen slot and goes to difficulty selection starting from the first
                // stage.
                GameCore.clearCurrentSlot();
                this.cursor = 0;
                StageManager.setStageType(GameCanvas.FRAMES[0]);
                this.nextState = 39;
                this.setState(this.nextState);
                return;
            case -4:
                // Removes both stored records, restores default data and slots, zeroes progress
                // fields 2 to 4, saves and returns to the main menu.
                ResourceLoader.removeRecord("y22b");
                GameCore.initDefaultData();
                ResourceLoader.removeRecord("x20a");
                GameCore.resetSlots();
                GameCore.progress[2] = 0;
                GameCore.progress[3] = 0;
                GameCore.progress[4] = 0;
                GameCore.saveProgress();
                this.nextState = 1;
                this.setState(this.nextState);
                return;
            case -3:
                GameScreen.enableLink();
                this.game.stop();
                break;
            case 3:
                this.cursor = 0;
                StageManager.setStageType(GameCanvas.FRAMES[0]);
                this.resetGame();
                return;
            default:
                break;
        }
    }

    /**
     * Releases menu header images and the owner's end picture, stops sound and switches the owner
     * to state 3 with scene state -4; `reloadHeaders` must run before these menus draw again.
     */
    private void resetGame() {
        this.images[0] = null;
        this.images[2] = null;
        this.game.endPicture = null;
        SoundManager.stopCurrent();
        this.game.setState(3);
        this.game.scene.changeState(-4);
        GameCore.debugMode = false;
    }

    private void renderHud(Painter gfx) {
        this.game.drawTitle(gfx);
    }

    /**
     * A negative id leaves the screen unchanged and runs the action instead. Otherwise the old
     * screen's cursor is stored in `savedCursor`, `lastCursor` keeps it, entry effects run and the
     * cursor is zeroed last, so entry code such as screen 41 still sees the selection.
     */
    public final void setState(int i) {
        // negative values are actions, not states
        if (i < 0) {
            this.runAction(i);
            return;
        }
        byte[] state = this.savedCursor;
        state[this.state] = (byte) this.cursor;
        this.state = i;
        this.lastCursor = this.cursor;
        switch (this.state) {
            case 1: {
                // Screen 1 starts `sprites[1]` on its last layer, `getPartCount(1, 0)` - 1.
                int frames = GameCore.sprites[1].getMap().getPartCount(1, 0);
                GameCore.sprites[1].setLayer(frames - 1);
                if (this.hud == null) {
                    this.hud = new EnemySpawner();
                }
                break;
            }
            case 12:
                // Each scrolling-text screen loads its text and sets the title via `menuOffset`;
                // screen 12 passes false and 28 to 30 pass true.
                this.game.setCreditLines(GameCore.textLines[55], false);
                this.nextState = 1;
                this.menuOffset = 26;
                break;
            case 28:
                this.game.setCreditLines(GameCore.textLines[21], true);
                this.nextState = 11;
                this.menuOffset = 17;
                break;
            case 29:
                this.game.setCreditLines(GameCore.textLines[22], true);
                this.nextState = 11;
                this.menuOffset = 17;
                break;
            case 30:
                this.game.setCreditLines(GameCore.textLines[23], true);
                this.nextState = 11;
                this.menuOffset = 17;
                break;
            case 41:
                SoundManager.stopCurrent();
                GameCore.debugMode = true;
                // The selected row becomes `playerCount` before the cursor reset below.
                GameCore.playerCount = this.cursor;
                GameCore.soundEnabled = false;
                this.game.skip();
                break;
            case 43:
                // Releases all sound; `leave` checks for this screen and then skips the replay.
                SoundManager.releaseAll();
                break;
            default:
                break;
        }
        this.cursor = 0;
    }

}
