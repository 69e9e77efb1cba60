/*
 * Runs the front-end menus as a small state machine keyed by an integer state: tick reads keys and
 * changes state, and paint draws whatever the current state shows. Most states are driven by pairs
 * of static int arrays. The one used in tick holds target states, and the one used in paint holds
 * text ids, in matching positions. setState is the single entry point for moving between states.
 * It stores the cursor for the state being left and resets the cursor to 0, and it sends negative
 * values to handleAction, which starts or loads a game, clears data or pauses. Many steps read or
 * set shared static fields on GameScreen, mainly dialogVisible, which gates all menu input until
 * the transition animations finish.
 */
package unnamed;

public final class MenuScreen implements Layout, Tuning {
    private GameScreen game;
    /**
     * Set just before each setState call, and also set in setState for the text-page states;
     * setState itself never reads it.
     */
    private int targetState;
    /**
     * Selects the branch taken by both tick and paint; stays below 50 so it can index stateMemory.
     */
    private int state;
    private boolean initialized = false;
    private boolean useAltMenu = false;
    // cursor position remembered per state, restored when going back
    private byte[] stateMemory = new byte[50];
    /**
     * Only counted while state 0 is ticking.
     */
    private int frameCount = 0;
    /**
     * Sixteen slots, but only indices 0 to 3 are filled, in imageNames order: 0 is the stacked
     * main-menu label strip, 1 the background tile, 2 the sprite anchored at the bottom centre, 3
     * the scroll arrows.
     */
    private ImageWrapper[] images;
    private static String[] imageNames = {"mm", "bg_tile", "sega", "arw1"};
    /**
     * Index of the highlighted item; setState resets it to 0, so callers that want to restore a
     * position assign it after setState.
     */
    private int cursor;
    /**
     * Lazily computed on the first main-menu paint; 0 means not yet measured.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    /**
     * Copy of the cursor taken by the latest setState, so it holds the position in the state
     * before the current one.
     */
    private int lastCursor;
    /**
     * Indexed by the difficulty chosen in state 39 and stored in playerData[7] for a new game;
     * cursor 0, 1, 2 give 3, 2, 1.
     */
    public static final byte[] difficultyLevels = {3, 2, 1};
    /**
     * Icon text id drawn on the text-page states; setState sets 25 for state 12 and 16 for states
     * 28 to 30.
     */
    private byte menuOffset;
    /**
     * The arrays below are filled in the static block; their layouts are described there.
     */
    private static int[] mainMenu;
    private static int[] saveSlotsShort;
    private static int[] saveSlotsLong;
    private static int[] levelMenuShort;
    private static int[] levelMenuLong;
    private static int[] confirmMenu;
    private static int[] cellMenuA;
    private static int[] cellMenuB;
    private static int[] optionsA;
    private static int[] optionsB;
    private static int[] optionsC;
    private static int[] levelSelect;
    private static int[] pauseMenu;
    private static int[] helpMenu;
    private static int[] scoreMenu;
    private static int[] settingsMenu;
    private static int[] gameOverMenu;
    private static int[] endMenu;
    private static int[] difficultyMenu;
    private static int[] stageMenu;
    private static int[] rankMenu;
    private static int[] bonusMenu;
    private static int[] extraMenu;
    private static int[] highScoreMenu;

    public MenuScreen(GameScreen gameScreen) {
        this.game = gameScreen;
    }

    /**
     * Called each frame before paint; handles one key event per call, because every branch returns
     * or breaks after the first key it acts on.
     */
    public final void tick() {
        switch (this.state) {
            // Intro state: waits for sprite 1 to become active, puts it on row 0, and on a later
            // tick with row 0 enters the main menu with input enabled.
            case 0: {
                GameScreen.dialogVisible = false;
                this.frameCount++;
                if (GameScreen.sprites[1].isActive()) {
                    if (GameScreen.sprites[1].getRow() == 0) {
                        MenuScreen self = this;
                        this.setState(1);
                        GameScreen.dialogVisible = true;
                        return;
                    }
                    GameScreen.sprites[1].setRow(0);
                    return;
                }
                if (GameScreen.sprites[1].getRow() == 0 && GameScreen.sprites[1].getFrame() == 2) {
                    return;
                }
                break;
            }
            // Main menu: cursor moves here start the sprite 2 transition and hide the dialog, and
            // input stays blocked until paint sees that animation finish.
            case 1: {
                int[] items = mainMenu;
                MenuScreen self = this;
                if (GameScreen.dialogVisible) {
                    if (KeyState.isPressed(260)) {
                        // The last array element is not an item, so the cursor wraps over length-1
                        // entries; with 8 entries, moving back from 0 gives (0+6)%7 = 6.
                        self.cursor = (self.cursor + items.length - 2) % (items.length - 1);
                        GameScreen.sprites[2].setRow(2);
                        GameScreen.dialogVisible = false;
                    } else if (KeyState.isPressed(16392)) {
                        self.cursor = (self.cursor + 1) % (items.length - 1);
                        GameScreen.sprites[2].setRow(1);
                        GameScreen.dialogVisible = false;
                    } else if (KeyState.isPressed(2113)) {
                        self.targetState = items[self.cursor];
                        // Target 7 is redirected so the first main-menu item opens state 14.
                        if (7 == self.targetState) {
                            self.targetState = 14;
                        }
                        self.setState(self.targetState);
                        self.game.onMenuChanged();
                    } else if (KeyState.isPressed(2) && items[items.length - 1] != -1) {
                        self.targetState = items[items.length - 1];
                        // lastCursor is read before setState overwrites it, so the cursor lands
                        // where it was in the state before this one.
                        int savedCursor = self.lastCursor;
                        self.setState(self.targetState);
                        self.cursor = savedCursor;
                    }
                }
                GameScreen.setEffectSlots(27, 0);
                return;
            }
            // Save-slot list with a fixed three entries, matching the three labels drawn for
            // states 3 and 36.
            case 3: {
                GameScreen.setEffectSlots(27, 38);
                MenuScreen self = this;
                if (!GameScreen.dialogVisible) break;
                if (KeyState.isPressed(260)) {
                    self.cursor = (self.cursor + 3 - 1) % 3;
                    break;
                }
                if (KeyState.isPressed(16392)) {
                    self.cursor = (self.cursor + 1) % 3;
                    break;
                }
                if (KeyState.isPressed(2113)) {
                    GameScreen.saveSlot = self.cursor;
                    // An empty slot goes to the difficulty menu (39) to start fresh; a filled slot
                    // goes to state 38 with that slot remembered in saveSlot.
                    if (!GameScreen.hasSlot(self.cursor)) {
                        self.cursor = 0;
                        self.targetState = 39;
                        self.game.onMenuChanged();
                        self.setState(self.targetState);
                        break;
                    }
                    self.targetState = 38;
                    self.setState(self.targetState);
                    self.game.onMenuChanged();
                    break;
                }
                if (!KeyState.isPressed(2)) break;
                self.targetState = 14;
                self.setState(self.targetState);
                self.game.onMenuChanged();
                break;
            }
            // Input targets come from confirmMenu while paint draws cellMenuA; both give one
            // selectable item, so the cursor range matches.
            case 7: {
                this.handleMenuInput(confirmMenu);
                GameScreen.setEffectSlots(27, 38);
                return;
            }
            case 9: {
                GameScreen.setEffectSlots(27, 38);
                this.handleMenuInput(endMenu);
                break;
            }
            case 10: {
                this.handleMenuInputAlt(helpMenu);
                GameScreen.setEffectSlots(27, 38);
                return;
            }
            case 11: {
                GameScreen.setEffectSlots(27, 38);
                this.handleMenuInput(gameOverMenu);
                return;
            }
            // Scrolling text pages opened by setState; back returns to the main menu from page 12
            // and to state 11 from the others.
            case 12: 
            case 28: 
            case 29: 
            case 30: {
                GameScreen.scrollMenu();
                if (KeyState.isPressed(2)) {
                    this.setState(this.state == 12 ? 1 : 11);
                    this.game.onMenuChanged();
                    // Assigned after setState because setState zeroes the cursor; this restores
                    // the position stored for the state just entered.
                    this.cursor = this.stateMemory[this.state];
                }
                GameScreen.setEffectSlots(0, 38);
                return;
            }
            case 13: {
                this.handleMenuInputAlt(bonusMenu);
                GameScreen.setEffectSlots(27, 38);
                return;
            }
            // Picks the three-entry array when a save exists, so the first item (36) leads to
            // loading; paint makes the same choice through useAltMenu.
            case 14: {
                GameScreen.setEffectSlots(27, 38);
                this.useAltMenu = GameScreen.hasSavedSlot();
                int[] items = optionsB;
                if (this.useAltMenu) {
                    items = cellMenuB;
                }
                // Forces the back target of whichever array is used to the main menu (state 1),
                // overwriting the shared static array on every tick.
                items[items.length - 1] = 1;
                items[items.length - 1] = 1;
                this.handleMenuInput(items);
                return;
            }
            case 16: {
                GameScreen.setEffectSlots(27, 38);
                this.handleMenuInput(levelSelect);
                return;
            }
            // Two-column settings list from Layout.jumpBounce: entry -105 toggles sound and
            // restarts or stops music, -106 toggles musicOn, and any other entry calls nextLevel.
            case 19: {
                GameScreen.setEffectSlots(27, 38);
                int n = 9;
                MenuScreen self = this;
                if (!GameScreen.dialogVisible) break;
                if (KeyState.isPressed(260)) {
                    self.cursor = (self.cursor + Layout.jumpBounce.length - 2) % (Layout.jumpBounce.length - 1);
                    break;
                }
                if (KeyState.isPressed(16392)) {
                    self.cursor = (self.cursor + 1) % (Layout.jumpBounce.length - 1);
                    break;
                }
                // Back goes to state 9, and the cursor is then taken from the stored position for
                // state 9, replacing the lastCursor value assigned just before.
                if (KeyState.isPressed(2)) {
                    self.targetState = 9;
                    int savedCursor = self.lastCursor;
                    self.setState(self.targetState);
                    self.cursor = savedCursor;
                    self.game.onMenuChanged();
                    self.cursor = self.stateMemory[self.state];
                    break;
                }
                if (!KeyState.isPressed(2113)) break;
                if ((n = Layout.jumpBounce[self.cursor]) == -105) {
                    GameScreen.soundOn = !GameScreen.soundOn;
                    // The music manager is told the new setting before it is stopped or restarted,
                    // and on enabling, track 0 is played looping.
                    MusicManager.setEnabled(GameScreen.soundOn);
                    if (!GameScreen.soundOn) {
                        MusicManager.stop();
                        break;
                    }
                    GameUtils.playMusic(0, true);
                    break;
                }
                if (n == -106) {
                    GameScreen.musicOn = !GameScreen.musicOn;
                    break;
                }
                GameScreen.nextLevel();
                break;
            }
            case 20: {
                GameScreen.setEffectSlots(27, 38);
                this.handleMenuInputAlt(settingsMenu);
                return;
            }
            // Ranking screens: only back is handled, and only once the dialog is visible.
            case 33: 
            case 34: {
                GameScreen.setEffectSlots(0, 38);
                if (GameScreen.dialogVisible && KeyState.isPressed(2)) {
                    this.setState(1);
                    this.game.onMenuChanged();
                    this.cursor = this.stateMemory[this.state];
                    return;
                }
                return;
            }
            // Load-game slot list: confirming an empty slot does nothing, and a filled one runs
            // action -7, which copies the slot into playerData and starts the stage.
            case 36: {
                GameScreen.setEffectSlots(27, 38);
                MenuScreen self = this;
                if (KeyState.isPressed(260)) {
                    self.cursor = (self.cursor + 3 - 1) % 3;
                    return;
                }
                if (KeyState.isPressed(16392)) {
                    self.cursor = (self.cursor + 1) % 3;
                    return;
                }
                if (KeyState.isPressed(2113)) {
                    if (GameScreen.hasSlot(self.cursor)) {
                        GameScreen.saveSlot = self.cursor;
                        self.handleAction(-7);
                        return;
                    }
                    return;
                }
                if (!KeyState.isPressed(2)) return;
                self.targetState = 14;
                self.setState(self.targetState);
                self.game.onMenuChanged();
                return;
            }
            case 38: {
                GameScreen.setEffectSlots(27, 38);
                this.handleMenuInputAlt(stageMenu);
                return;
            }
            // The difficulty list shows three entries when hasSavedSlot2 is true and two
            // otherwise; each selectable entry is -6, which starts a new game at the cursor's
            // difficulty.
            case 39: {
                GameScreen.setEffectSlots(27, 38);
                int[] menu = GameScreen.hasSavedSlot2() ? saveSlotsLong : saveSlotsShort;
                this.handleMenuInput(menu);
                return;
            }
            // Delegates to MenuScene: music is stopped each tick while it plays, and when poll
            // returns 0 the game is paused.
            case 43: {
                GameScreen.setEffectSlots(0, 0);
                if (MusicManager.isPlaying()) {
                    MusicManager.stop();
                }
                // Both key states are read before poll, and confirm wins if both are pressed.
                boolean confirm = KeyState.isPressed(2113);
                boolean cancel = KeyState.isPressed(2);
                int result = MenuScene.poll(true);
                if (confirm) {
                    MenuScene.confirm();
                } else if (cancel) {
                    MenuScene.cancel();
                }
                if (result == 0) {
                    this.game.pauseGame();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Restarts the last music unless the MenuScene state (43) is active, since entering that state
     * releases all music.
     */
    public final void stopMusic() {
        if (this.state != 43) {
            MusicManager.replayLast();
        }
    }

    /**
     * Must run before any paint, because every drawing path reads images; each file is read from
     * /ui/<name>.png.
     */
    public final void loadImages() {
        this.images = new ImageWrapper[16];
        for (int i = 0; i < imageNames.length; ++i) {
            this.images[i] = ImageWrapper.load(AppLifecycle.openResource(new StringBuffer().append("/ui/").append(imageNames[i]).append(".png").toString()));
        }
    }

    /**
     * Draws the text twice, one pixel apart horizontally, for a heavier stroke; the selected item
     * is drawn in near-black and the others in brown. Anchor 17 is used whatever anchor is passed.
     */
    private static void drawLabel(GameGraphics graphics, String text, int x, int y, int anchor, boolean selected) {
        graphics.setFont(0);
        graphics.setRgb(117, 96, 76);
        if (selected) {
            graphics.setRgb(1, 1, 1);
        }
        graphics.drawText(text, x, y, 17);
        graphics.drawText(text, x + 1, y, 17);
    }

    /**
     * Reloads only images 0 and 2, which resetGame drops when a game starts, and the arrow images
     * kept by GameScreen.
     */
    public final void loadTitleImages() {
        this.images[0] = ImageWrapper.load(AppLifecycle.openResource(new StringBuffer().append("/ui/").append(imageNames[0]).append(".png").toString()));
        this.images[2] = ImageWrapper.load(AppLifecycle.openResource(new StringBuffer().append("/ui/").append(imageNames[2]).append(".png").toString()));
        this.game.loadArrowImages();
    }

    /**
     * Draws the screen for the current state; several states draw from a different array than the
     * one tick reads, with matching item counts.
     */
    public final void paint(GameGraphics graphics) {
        switch (this.state) {
            case 0: {
                this.drawStatus(graphics);
                GameScreen.sprites[1].drawAt(graphics, 0, 0);
                GameScreen.sprites[1].advance();
                // Anchored two pixels above the bottom edge at the horizontal centre.
                graphics.drawSprite(this.images[2], halfWidth, screenHeight - 2, 33);
                break;
            }
            case 1: {
                GameGraphics gfx = graphics;
                MenuScreen self = this;
                this.drawStatus(gfx);
                // While the dialog is hidden, the sprite 2 transition plays; once it reports
                // active, input is re-enabled and sprite 1 is reset to row 0 going forward.
                if (!GameScreen.dialogVisible) {
                    GameScreen.sprites[2].drawAt(gfx, 0, 0);
                    GameScreen.sprites[2].advance();
                    boolean atStart = GameScreen.sprites[2].isActive();
                    if (atStart) {
                        GameScreen.dialogVisible = true;
                        GameScreen.sprites[1].setRow(0);
                        GameScreen.sprites[1].setReverse(false);
                    }
                } else {
                    boolean bl = false;
                    GameScreen.sprites[1].drawAt(gfx, 0, 0);
                    GameScreen.sprites[1].advance();
                    boolean atEnd = GameScreen.sprites[1].isActive();
                    if (atEnd) {
                        GameScreen.dialogVisible = true;
                    }
                }
                if (GameScreen.dialogVisible) {
                    // images[0] holds seven stacked label slices, one per main-menu item:
                    // frameWidth becomes the slice height and frameHeight the image width. For an
                    // 84-pixel-high strip, the slice is 12 and cursor 3 reads from source y 36.
                    if (self.frameWidth == 0) {
                        self.frameWidth = self.images[0].getHeight() / 7;
                        self.frameHeight = self.images[0].getWidth();
                    }
                    int n = self.cursor;
                    gfx.drawSpriteTransformed(self.images[0], 0, n * self.frameWidth, self.frameHeight, self.frameWidth, 0, onePlayerX, 151, 17);
                }
                if (GameScreen.dialogVisible) {
                    GameScreen.sprites[4].drawAt(gfx, onePlayerX, 148);
                    GameScreen.sprites[4].advance();
                    GameScreen.sprites[5].drawAt(gfx, onePlayerX, 166);
                    GameScreen.sprites[5].advance();
                }
                graphics.drawSprite(this.images[2], halfWidth, screenHeight - 2, 33);
                break;
            }
            // Shared by save (3) and load (36): three slot labels at y 71, 91 and 111, an arrow
            // beside the cursor, then a summary of the selected slot.
            case 3: 
            case 36: {
                GameGraphics gfx = graphics;
                MenuScreen self = this;
                this.drawBackground(gfx);
                GameScreen.sprites[16].draw(gfx);
                self.drawIcon(gfx, 64);
                gfx.setFont(0);
                for (int i = 0; i < 3; ++i) {
                    String label = GameScreen.texts[i + 65];
                    int n = 70 + i * 20 + 1;
                    MenuScreen.drawLabel(gfx, label, onePlayerX, n, 17, i == self.cursor);
                }
                GameScreen.sprites[8].drawAt(gfx, onePlayerX + 1, 70 + self.cursor * 20 + 27 - 6);
                GameScreen.sprites[8].advance();
                gfx.setColor(0);
                // A null slot entry is empty; otherwise elements 0, 7 and 8 are printed, and
                // element 5 picks the difficulty label texts[56 + value].
                if (GameScreen.savedSlots[self.cursor] != null) {
                    int level = GameScreen.savedSlots[self.cursor][0];
                    gfx.drawText(new StringBuffer().append("\u7b2c").append(level).append("\u5173 \u5269\u4f59\u751f\u547d X").append(GameScreen.savedSlots[self.cursor][7]).append("    ").append(GameScreen.texts[56 + GameScreen.savedSlots[self.cursor][5]]).toString(), 1, 145, 36);
                    gfx.drawText(new StringBuffer().append("\u5f97\u5206 ").append(GameScreen.savedSlots[self.cursor][8]).toString(), 1, 165, 36);
                    break;
                }
                gfx.drawText(" \u7a7a ", onePlayerX, 165, 33);
                break;
            }
            case 7: {
                this.drawBackground(graphics);
                this.drawMenuItems((GameGraphics)graphics, (int[])cellMenuA, (int)this.cursor);
                break;
            }
            case 9: {
                this.drawBackground(graphics);
                this.drawMenuItems((GameGraphics)graphics, (int[])difficultyMenu, (int)this.cursor);
                break;
            }
            case 10: {
                this.drawBackground(graphics);
                this.drawMenuWithText((GameGraphics)graphics, (int[])scoreMenu, (int)this.cursor);
                break;
            }
            case 11: {
                this.drawBackground(graphics);
                this.drawMenuItems((GameGraphics)graphics, (int[])idleFrames, (int)this.cursor);
                break;
            }
            // Text pages: GameScreen draws the scrolled text, and the overlay adds arrows only
            // where more text exists.
            case 12: 
            case 28: 
            case 29: 
            case 30: {
                this.drawBackground(graphics);
                GameScreen.sprites[16].draw(graphics);
                GameScreen.drawMenu((GameGraphics)graphics);
                this.drawOverlay((GameGraphics)graphics);
                this.drawIcon((GameGraphics)graphics, this.menuOffset);
                break;
            }
            case 13: {
                this.drawBackground(graphics);
                this.drawMenuWithText((GameGraphics)graphics, (int[])extraMenu, (int)this.cursor);
                break;
            }
            case 14: {
                this.drawBackground(graphics);
                // useAltMenu is refreshed by tick, so the first paint after entering state 14 may
                // use the value from the previous tick.
                int[] menu = this.useAltMenu ? optionsA : optionsC;
                this.drawMenuItems((GameGraphics)graphics, (int[])menu, (int)this.cursor);
                break;
            }
            case 16: {
                this.drawBackground(graphics);
                this.drawMenuItems((GameGraphics)graphics, (int[])pauseMenu, (int)this.cursor);
                break;
            }
            case 19: {
                this.drawBackground(graphics);
                this.drawMenuItemsWithLabels((GameGraphics)graphics, (int[])Layout.pauseOffsets, (int)this.cursor);
                break;
            }
            case 20: {
                this.drawBackground(graphics);
                this.drawMenuWithText((GameGraphics)graphics, (int[])highScoreMenu, (int)this.cursor);
                break;
            }
            case 33: 
            case 34: {
                this.drawBackground(graphics);
                this.drawRanking((GameGraphics)graphics);
                break;
            }
            case 38: {
                this.drawBackground(graphics);
                this.drawMenuWithText((GameGraphics)graphics, (int[])rankMenu, (int)this.cursor);
                break;
            }
            case 39: {
                this.drawBackground(graphics);
                int[] menu = GameScreen.hasSavedSlot2() ? levelMenuLong : levelMenuShort;
                this.drawMenuItems((GameGraphics)graphics, (int[])menu, (int)this.cursor);
                break;
            }
            // The 176 and 208 passed here are the size given to MenuScene for drawing.
            case 43: {
                MenuScene.draw((GameGraphics)graphics, 176, 208);
            }
        }
    }

    /**
     * The down arrow comes from the lower 6-pixel band of images[3] near the bottom, and the up
     * arrow from the top band at y 59.
     */
    public final void drawOverlay(GameGraphics graphics) {
        if (GameScreen.canScrollDown) {
            graphics.drawSpriteTransformed(this.images[3], 0, 6, 11, 6, 0, onePlayerX, 177, 33);
        }
        if (GameScreen.canScrollUp) {
            graphics.drawSpriteTransformed(this.images[3], 0, 0, 11, 6, 0, onePlayerX, 59, 17);
        }
    }

    /**
     * Always draws at y 83, whatever y is passed, doubled one pixel apart like drawLabel.
     */
    private static void drawText(GameGraphics g, String s, int x, int y, int anchor) {
        g.drawText(s, x, 83, anchor);
        g.drawText(s, x + 1, 83, anchor);
    }

    /**
     * Four rows at y 104, 124, 144 and 164: rank number, score right-aligned to the screen edge, a
     * three-character name built from the rankColors codes, and a difficulty label from texts[56 +
     * rankStages[i]].
     */
    private void drawRanking(GameGraphics graphics) {
        GameScreen.sprites[16].draw(graphics);
        this.drawIcon(graphics, 11);
        int nameX = onePlayerX - 34;
        int scoreX = -1 + screenWidth;
        int stageX = onePlayerX + 24;
        graphics.setFont(0);
        graphics.setColor(0);
        MenuScreen.drawText(graphics, "\u6392\u540d", 20, 83, 33);
        MenuScreen.drawText(graphics, "\u5f97\u5206", scoreX + 1, 83, 40);
        MenuScreen.drawText(graphics, "\u96be\u5ea6", stageX + 1, 83, 33);
        MenuScreen.drawText(graphics, "\u540d\u5b57", nameX + 1, 83, 33);
        for (int i = 0; i < 4; ++i) {
            graphics.drawText(new StringBuffer().append("").append(i + 1).toString(), 20, 104 + i * 20, 33);
            graphics.drawText(new StringBuffer().append("").append(GameScreen.rankScores[0][i]).toString(), scoreX, 104 + i * 20, 40);
            Object buffer = null;
            graphics.drawText(new StringBuffer().append("").append((char)GameScreen.rankColors[i][0]).append((char)GameScreen.rankColors[i][1]).append((char)GameScreen.rankColors[i][2]).toString(), nameX, 104 + i * 20, 33);
            graphics.drawText(GameScreen.texts[56 + GameScreen.rankStages[i]], stageX, 104 + i * 20, 33);
        }
    }

    /**
     * Generic list input: the last array element is the back target (-1 for none), and the others
     * are targets for each item; negative targets run actions through setState.
     */
    private void handleMenuInput(int[] menuItems) {
        if (!GameScreen.dialogVisible) return;
        if (KeyState.isPressed(260)) {
            this.cursor = (this.cursor + menuItems.length - 2) % (menuItems.length - 1);
            return;
        }
        if (KeyState.isPressed(16392)) {
            this.cursor = (this.cursor + 1) % (menuItems.length - 1);
            return;
        }
        if (KeyState.isPressed(2113)) {
            this.targetState = menuItems[this.cursor];
            this.setState(this.targetState);
            this.game.onMenuChanged();
            return;
        }
        if (KeyState.isPressed(2) && menuItems[menuItems.length - 1] != -1) {
            this.targetState = menuItems[menuItems.length - 1];
            this.setState(this.targetState);
            // The cursor returns to where it was when this state was last left.
            this.cursor = this.stateMemory[this.state];
            this.game.onMenuChanged();
            return;
        }
    }

    /**
     * Same as handleMenuInput, except that confirming also restores the stored cursor of the new
     * state.
     */
    private void handleMenuInputAlt(int[] menuItems) {
        if (!GameScreen.dialogVisible) return;
        if (KeyState.isPressed(260)) {
            this.cursor = (this.cursor + menuItems.length - 2) % (menuItems.length - 1);
            return;
        }
        if (KeyState.isPressed(16392)) {
            this.cursor = (this.cursor + 1) % (menuItems.length - 1);
            return;
        }
        if (KeyState.isPressed(2113)) {
            this.targetState = menuItems[this.cursor];
            this.setState(this.targetState);
            this.game.onMenuChanged();
            // After a plain state change the cursor is 0, so the restore runs; an action that
            // leaves a non-zero cursor, such as -7, keeps it.
            if (this.cursor != 0) return;
            this.cursor = this.stateMemory[this.state];
            return;
        }
        if (KeyState.isPressed(2) && menuItems[menuItems.length - 1] != -1) {
            this.targetState = menuItems[menuItems.length - 1];
            this.setState(this.targetState);
            this.game.onMenuChanged();
            this.cursor = this.stateMemory[this.state];
            return;
        }
    }

    /**
     * Clears to white, then tiles images[1] over the screen; one extra row and column cover any
     * remainder, so a 240-wide screen with 32-wide tiles gets 8 columns.
     */
    public final void drawBackground(GameGraphics graphics) {
        GameUtils.renderScreen(graphics, 16777215);
        int tileWidth = this.images[1].getWidth();
        int tileHeight = this.images[1].getHeight();
        int columns = 1 + screenWidth / tileWidth;
        int rows = 1 + screenHeight / tileHeight;
        for (int i = 0; i < columns; ++i) {
            for (int j = 0; j < rows; ++j) {
                graphics.drawSprite(this.images[1], i * tileWidth, j * tileHeight, 0);
            }
        }
    }

    /**
     * Array layout: item text ids, then the icon id at length-2, then the heading text id last.
     * The items are the first length-2 entries.
     */
    public final void drawMenuWithText(GameGraphics graphics, int[] menuItems, int selected) {
        GameScreen.sprites[16].draw(graphics);
        int[] items = menuItems;
        this.drawIcon(graphics, items[items.length - 2]);
        int itemY = 70;
        graphics.setFont(0);
        graphics.setColor(0);
        String text = GameScreen.texts[menuItems[menuItems.length - 1]];
        // a '|' splits the heading into two lines
        if (text.indexOf("|") >= 0) {
            int split = text.indexOf("|");
            GameScreen.drawText((GameGraphics)graphics, (String)text.substring(0, split), (int)onePlayerX, (int)70, (int)17);
            itemY += 20;
            GameScreen.drawText((GameGraphics)graphics, (String)text.substring(split + 1), (int)onePlayerX, (int)90, (int)17);
        } else {
            GameScreen.drawTextById(graphics, menuItems[menuItems.length - 1], onePlayerX, 70, 17);
        }
        // Items start 40 below the last heading line: y 110 for one line, 130 for two.
        itemY += 40;
        // The arrow sits 18 below its item's slot; with one heading line and selected 1, it is at
        // 110 + 20 + 18 = 148.
        int arrowY = itemY + selected * 20 + 21;
        arrowY -= 3;
        int i = 0;
        while (i < menuItems.length - 2) {
            MenuScreen.drawLabel(graphics, GameScreen.texts[menuItems[i]], onePlayerX, itemY + i * 20 + 1, 17, i == selected);
            ++i;
        }
        GameScreen.sprites[8].drawAt(graphics, onePlayerX + 1, arrowY);
        GameScreen.sprites[8].advance();
    }

    private void drawStatus(GameGraphics graphics) {
        this.game.drawBackground(graphics);
    }

    /**
     * Array layout: item text ids, then the icon text id last. The start y and spacing depend on
     * array length, so short lists are pushed down the screen.
     */
    public final void drawMenuItems(GameGraphics graphics, int[] menuItems, int selected) {
        GameScreen.sprites[16].draw(graphics);
        int step = 20;
        int baseY;
        // Lengths 5 and 6, and any other length not listed, start at 70, lengths 3 and 4 at 90,
        // and length 2 at 110. Only length 3 uses a 40-pixel step, the others 20.
        if (menuItems.length == 6 || menuItems.length == 5) {
            baseY = 70;
        } else if (menuItems.length == 4) {
            baseY = 90;
        } else if (menuItems.length == 3) {
            baseY = 90;
        } else if (menuItems.length == 2) {
            baseY = 110;
        } else {
            baseY = 70;
        }
        int n = baseY;
        if (menuItems.length == 3) {
            step = 40;
        }
        // Net arrow offset is +18 after these adjustments; for length 3 and selected 1, the arrow
        // is at 90 + 40 + 18 = 148, and labels are at 90 and 130.
        int arrowY = n + selected * step + 24 - 3;
        n--;
        arrowY++;
        arrowY -= 4;
        GameScreen.sprites[8].drawAt(graphics, onePlayerX + 1, arrowY);
        GameScreen.sprites[8].advance();
        for (int i = 0; i < menuItems.length - 1; ++i) {
            // Text ids 8 and 68 are drawn through drawTextById in colour 0, without the selection
            // highlight.
            if (menuItems[i] != 8 && menuItems[i] != 68) {
                MenuScreen.drawLabel(graphics, GameScreen.texts[menuItems[i]], onePlayerX + 1, n + i * step + 1, 17, i == selected);
                continue;
            }
            graphics.setColor(0);
            GameScreen.drawTextById(graphics, menuItems[i], onePlayerX + 1, n + i * step + 1, 17);
        }
        this.drawIcon(graphics, menuItems[menuItems.length - 1]);
    }

    /**
     * A negative id draws nothing, not even the banner sprite 7. Id 14 is drawn lower through
     * drawTextById, and the others are drawn doubled at y 59.
     */
    public final void drawIcon(GameGraphics graphics, int iconIndex) {
        if (iconIndex < 0) return;
        GameScreen.sprites[7].draw(graphics);
        GameScreen.sprites[7].advance();
        if (iconIndex == 14) {
            graphics.setColor(255);
            GameScreen.drawTextById(graphics, iconIndex, onePlayerX, 77, 17);
            return;
        }
        graphics.setRgb(184, 74, 67);
        graphics.setFont(0);
        graphics.drawText(GameScreen.texts[iconIndex], onePlayerX, 59, 33);
        graphics.drawText(GameScreen.texts[iconIndex], onePlayerX + 1, 59, 33);
    }

    /**
     * Rows 40 apart starting at y 90: the item name on the left, and on the right the sound state
     * for item 28 or texts[34 + currentLevel] for the rest. The last element is the icon id.
     */
    public final void drawMenuItemsWithLabels(GameGraphics graphics, int[] menuItems, int selected) {
        GameScreen.sprites[16].draw(graphics);
        this.drawIcon(graphics, menuItems[menuItems.length - 1]);
        int n = 90 + selected * 40 + 27 - 6;
        n -= 3;
        GameScreen.sprites[8].drawAt(graphics, onePlayerX + 1, n);
        GameScreen.sprites[8].advance();
        for (int i = 0; i < menuItems.length - 1; ++i) {
            String label1 = GameScreen.texts[menuItems[i]];
            MenuScreen.drawLabel(graphics, label1, screenLeftX + 1, 90 + i * 40 + 1, 17, i == selected);
            String label2 = null;
            if (menuItems[i] == 28) {
                label2 = GameScreen.soundOn ? GameScreen.texts[32] : GameScreen.texts[33];
            } else {
                label2 = GameScreen.texts[34 + GameScreen.currentLevel];
            }
            MenuScreen.drawLabel(graphics, label2, screenRightX + 1, 90 + i * 40 + 1, 17, i == selected);
        }
    }

    /**
     * Runs negative menu targets passed by setState, plus -7 from the load list. The game-start
     * paths load a stage and then call resetGame.
     */
    private void handleAction(int action) {
        switch (action) {
            // Load: playerData becomes a copy of the chosen slot; element 0 selects the stage code
            // and element 5 the difficulty.
            case -7: {
                GameScreen.playerData = null;
                GameScreen.playerData = new int[GameScreen.savedSlots[GameScreen.saveSlot].length];
                System.arraycopy(GameScreen.savedSlots[GameScreen.saveSlot], 0, GameScreen.playerData, 0, GameScreen.playerData.length);
                this.cursor = GameScreen.playerData[0];
                GameScreen.levelIndex = GameScreen.playerData[5];
                StageLoader.load(GameScene.stageCodes[this.cursor]);
                this.resetGame();
                return;
            }
            // New game: the cursor is the difficulty index, playerData is a fresh 31-element
            // array, and stage 0 is loaded.
            case -6: {
                GameScreen.levelIndex = this.cursor;
                GameScreen.playerData = null;
                GameScreen.playerData = new int[31];
                // Cursor 2 gives difficultyLevels[2] = 1 for element 7.
                GameScreen.playerData[7] = MenuScreen.difficultyLevels[GameScreen.levelIndex];
                GameScreen.playerData[5] = GameScreen.levelIndex;
                StageLoader.load(GameScene.stageCodes[0]);
                this.resetGame();
                return;
            }
            // Clears the current slot and goes back to the difficulty choice, with stage 0 loaded
            // again.
            case -5: {
                GameScreen.clearSlot();
                this.cursor = 0;
                StageLoader.load(GameScene.stageCodes[0]);
                this.targetState = 39;
                this.setState(this.targetState);
                return;
            }
            // Resets ranks, all slots and currentSave[2..4], saves, then returns to the main menu.
            case -4: {
                AppLifecycle.markEvent("y22b");
                GameScreen.initDefaultRanks();
                AppLifecycle.markEvent("x20a");
                GameScreen.resetSlots();
                GameScreen.currentSave[2] = 0;
                GameScreen.currentSave[3] = 0;
                GameScreen.currentSave[4] = 0;
                GameScreen.saveLevel();
                this.targetState = 1;
                this.setState(this.targetState);
                return;
            }
            // Resets MenuScene and pauses the game.
            case -3: {
                MenuScene.reset();
                this.game.pauseGame();
                return;
            }
            // Starts stage 0 without touching playerData.
            case 3: {
                this.cursor = 0;
                StageLoader.load(GameScene.stageCodes[0]);
                this.resetGame();
                return;
            }
        }
    }

    /**
     * Drops the title images, which loadTitleImages must restore before the title is shown again,
     * stops music, and switches GameScreen to state 3 and its scene to state -4.
     */
    private void resetGame() {
        this.images[0] = null;
        this.images[2] = null;
        this.game.titleImage = null;
        MusicManager.stop();
        GameScreen screen = this.game;
        screen.setState(3);
        this.game.currentScene.setState(-4);
    }

    /**
     * Negative values are sent to handleAction without touching state or cursor. Otherwise, the
     * old cursor is saved under the old state before state changes, and the cursor always ends at
     * 0.
     */
    public final void setState(int state) {
        // negative values are actions, not menu states
        if (state < 0) {
            this.handleAction(state);
            return;
        }
        this.stateMemory[this.state] = (byte)this.cursor;
        this.state = state;
        this.lastCursor = this.cursor;
        MenuScreen self = this;
        switch (this.state) {
            case 1: {
                // Shows sprite 1 on the last frame reported by its level for (1, 0).
                int count = GameScreen.sprites[1].getLevel().getFrameCount(1, 0);
                GameScreen.sprites[1].setFrame(count - 1);
                break;
            }
            // The text-page states open their page here, so tick and paint only scroll and draw
            // it.
            case 12: {
                this.game.openTextPage(GameScreen.texts[55], false);
                this.targetState = 1;
                this.menuOffset = 25;
                break;
            }
            case 28: {
                this.game.openTextPage(GameScreen.texts[20], true);
                this.targetState = 11;
                this.menuOffset = 16;
                break;
            }
            case 29: {
                this.game.openTextPage(GameScreen.texts[21], true);
                this.targetState = 11;
                this.menuOffset = 16;
                break;
            }
            case 30: {
                this.game.openTextPage(GameScreen.texts[22], true);
                this.targetState = 11;
                this.menuOffset = 16;
                break;
            }
            // Releases all music on entering the MenuScene state; stopMusic skips replay while
            // here.
            case 43: {
                MusicManager.releaseAll();
                break;
            }
        }
        this.cursor = 0;
    }

    static {
        // Input arrays list item targets and then a back target (-1 for none); negative targets
        // are handleAction codes. Paint arrays list text ids and then an icon id, and for
        // drawMenuWithText the icon id and a heading id.
        int[] retiredMainMenu = {2, 13, 11, 15, 16, 25, 54};
        // Seven item targets matching the seven slices of images[0], with no back target.
        mainMenu = new int[]{7, 10, 33, 9, 11, 12, 13, -1};
        // Each selectable entry starts a new game at the cursor's difficulty, and back leads to
        // state 3. Lengths match levelMenuShort and levelMenuLong.
        saveSlotsShort = new int[]{-6, -6, 3};
        saveSlotsLong = new int[]{-6, -6, -6, 3};
        // Difficulty labels 56, 57 and 58 are also used by the slot summary and the ranking
        // through texts[56 + index].
        levelMenuShort = new int[]{56, 57, 63};
        levelMenuLong = new int[]{56, 57, 58, 63};
        confirmMenu = new int[]{14, 1};
        cellMenuA = new int[]{6, 7};
        cellMenuB = new int[]{36, 3, 7};
        optionsA = new int[]{4, 3, 6};
        optionsB = new int[]{3, 7};
        optionsC = new int[]{3, 6};
        int[] retiredLevelMenu = {14, 35, 42, 1};
        int[] retiredPauseMenu = {6, 8, 68, 7};
        levelSelect = new int[]{33, 1};
        pauseMenu = new int[]{6, 11};
        // The middle entry -3 pauses the game, and both the first entry and back lead to the main
        // menu.
        helpMenu = new int[]{1, -3, 1};
        scoreMenu = new int[]{12, 9, 54, 14};
        settingsMenu = new int[]{9, -4, 1};
        int[] retiredEndMenu = {23, 12, 9};
        gameOverMenu = new int[]{28, 29, 30, 1};
        endMenu = new int[]{19, 20, 1};
        difficultyMenu = new int[]{31, 24, 15};
        stageMenu = new int[]{3, -5, 3};
        rankMenu = new int[]{12, 9, 15, 51};
        bonusMenu = new int[]{1, 43, 1};
        extraMenu = new int[]{12, 9, 54, 44};
        highScoreMenu = new int[]{12, 9, 15, 52};
    }
}
