/*
 * Runs a screen state machine for the game: the int state picks the per-frame logic in update and
 * the drawing in render. enterState saves the cursor for the old state, switches state, runs
 * one-time setup for some states and sends negative values to onSpecialEvent as events instead.
 * Menu states walk arrays of target states with key codes, and the last entry of each array is the
 * back target. render also moves states 17 and 19 forward once their fades end, so both update and
 * render must be called each frame. Most shared data lives in static fields of GameState,
 * GameScreen and GameUtils.
 */
package unnamed;

public final class GameScene
        implements Layout, Tuning {
    /**
     * Used to load menus, game assets and text screens, to show dialogs and to switch the outer
     * screen state.
     */
    GameScreen engine;
    /**
     * Current state; it also indexes history, which has 50 entries, so states must stay below 50.
     */
    private int state;
    /**
     * Index into the item array of the current menu; saved into history and reset to 0 on each
     * enterState.
     */
    private int cursor = 0;
    /**
     * Draws backgrounds, menus and icons; event -3 also sets its state to 43.
     */
    private MenuScreen board;
    /**
     * Set to 16 on entering states 13 to 15 and passed to board.drawIcon while those states
     * render.
     */
    private int delay = 0;
    // cursor position remembered for each state
    private byte[] history = new byte[50];
    /**
     * State resumed by event -1; set when pause or the key-2 check in states 1 and 22 opens state
     * 2.
     */
    private int previousState;
    // per-stage trigger area (x, y, width, height)
    private short[][] hitBoxes = {
        {0},
        {54, 328, 80, 26},
        {98, 2210, 20, 20},
        {0},
        {40, 137, 70, 16},
        new short[0],
        {160, 80, 40, 40},
        {80, 264, 48, 20}
    };
    // message opened when the player reaches the stage's trigger area
    private short[] actions = {0, 16, 1, 0, 26, 0, 2, 22, 0, 0, 0, 0};
    /**
     * True while the trigger message is open in state 29, so the trigger is not tested again until
     * the message closes.
     */
    private boolean holding;
    /**
     * Frame counter for the timed states 18, 21, 23 and 32; every enterState call clears it,
     * events included.
     */
    private int counter = 0;

    public final int getState() {
        return state;
    }

    /**
     * Starts in state 0 with no setup, since the constructor assigns state directly instead of
     * calling enterState.
     */
    public GameScene(GameScreen engine, MenuScreen board) {
        this.engine = engine;
        this.state = 0;
        this.cursor = 0;
        this.board = board;
    }

    /**
     * Worked example: with cursor 3 in state 10, enterState(13) sets history[10] to 3, moves to
     * 13, loads text 20 and sets the cursor to 0. Pressing key 2 there enters 10 and restores
     * cursor 3 from history[10].
     */
    public final void enterState(int newState) {
        counter = 0;
        // Negative values are events and leave state, history and cursor unchanged.
        if (newState < 0) {
            onSpecialEvent(newState);
            return;
        }
        // Done before state changes, so the saved cursor belongs to the state being left.
        history[state] = (byte) cursor;
        state = newState;
        switch (state) {
            case 13:
                this.engine.loadMenu(GameScreen.texts[20], true);
                delay = 16;
                // Records 10, the state that the key-2 branch of update leads back to from these
                // text screens.
                selected = 10;
                break;
            case 14:
                this.engine.loadMenu(GameScreen.texts[21], true);
                delay = 16;
                selected = 10;
                break;
            case 15:
                this.engine.loadMenu(GameScreen.texts[22], true);
                delay = 16;
                selected = 10;
                break;
            case 16:
                // State 16 is the score summary; it updates the clock and hides the HUD before
                // drawing.
                GameState.updateClock();
                GameState.hudVisible = false;
                break;
            case 17:
                GameState.hasBoss = true;
                GameUtils.setFade(2);
                break;
            case 19:
                GameState.hasBoss = true;
                GameUtils.setFade(1);
                break;
            case 23:
                GameState.setFlags(0);
                GameState.paused = true;
                counter = 0;
                GameUtils.playMusic(2, false);
                break;
            case 29:
                GameState.paused = true;
        }
        // Reset last; callers that want a remembered cursor assign history[state] after this
        // method returns.
        cursor = 0;
    }

    /**
     * Event -1 resumes previousState directly, without enterState, so no setup runs and the cursor
     * is not restored. Music is replayed only for states 1, 27 and 29. Negative values not listed
     * here do nothing.
     */
    private void onSpecialEvent(int action) {
        switch (action) {
            case -1:
                state = previousState;
                boolean replayLast = false;
                if (state == 27 || state == 29 || state == 1) {
                    replayLast = true;
                }
                if (replayLast) {
                    MusicManager.replayLast();
                }
                GameScreen.setEffectSlots(0, 0);
                return;
            case -2:
                // Tears down the stage and its music, reloads title images, switches the engine to
                // state 2 and loops music 0.
                GameState.unloadStage();
                board.loadTitleImages();
                MusicManager.releaseAll();
                engine.setState(2);
                GameUtils.playMusic(0, true);
                return;
            case -3:
                engine.setState(2);
                board.setState(43);
                return;
            case -4:
                startGame();
                return;
        }
    }

    /**
     * Enters state 1, where update runs GameState.updateGame, and clears the effect slots.
     */
    private void returnToMenu() {
        enterState(1);
        GameScreen.setEffectSlots(0, 0);
    }

    public final void pause() {
        // Ignored in state 2 and in menu states 9 to 15, so previousState keeps the state to
        // resume and is not overwritten by a menu.
        if (state != 2 && state != 11 && state != 13 && state != 14 && state != 9 && state != 15 && state != 10 && state != 12) {
            previousState = state;
            enterState(2);
        }
    }

    /**
     * Per-frame logic by state; states with no case here, such as 17 and 19, are moved on from
     * render.
     */
    public final void update() {
        switch (state) {
            case 1:
            case 22:
                GameScreen.setEffectSlots(0, 0);
                // Key 2 opens state 2; NodeController.busy blocks it.
                if (!NodeController.busy && KeyState.isPressed(2)) {
                    previousState = state;
                    enterState(2);
                    MusicManager.stop();
                    return;
                }
                GameState.updateGame();
                return;
            case 2:
                updateSpellSelect();
                return;
            case 5:
                GameState.loadStep();
                // Loading runs one step per frame until 100 percent. Then stage 1 with the guide
                // goes to 26 with message 2, stage 9 to 19, guided stages 2, 4, 6 and 7 to 29, and
                // the rest to state 1. The music id is 7 plus the stage, so stage 4 plays 11.
                if (GameState.getProgressPercent() == 100) {
                    engine.finishLoading();
                    if (GameState.getStage() == 1 && GameState.guideEnabled) {
                        enterState(26);
                        GameState.messageBox.open(2);
                    } else if (GameState.getStage() == 9) {
                        enterState(19);
                    } else if (GameState.guideEnabled && (GameState.getStage() == 2 || GameState.getStage() == 4 || GameState.getStage() == 6 || GameState.getStage() == 7)) {
                        holding = false;
                        enterState(29);
                        GameState.setFlags(0);
                        GameUtils.playMusic(7 + GameState.getStage(), true);
                    } else {
                        returnToMenu();
                        GameUtils.playMusic(7 + GameState.getStage(), true);
                    }
                }
                GameScreen.setEffectSlots(0, 0);
                return;
            case 9:
                GameScreen.setEffectSlots(27, 38);
                if (GameScreen.dialogVisible) {
                    if (KeyState.isPressed(260)) {
                        // The cursor wraps over every entry but the last, which is kept for back.
                        // With length 5 the positions are 0 to 3: up from 0 gives (0+3)%4 = 3, and
                        // down from 3 gives 4%4 = 0.
                        cursor = (cursor + pauseOffsets.length - 2) % (pauseOffsets.length - 1);
                    } else if (KeyState.isPressed(16392)) {
                        cursor = (cursor + 1) % (pauseOffsets.length - 1);
                    } else if (KeyState.isPressed(2)) {
                        // Back only acts when the last entry is nonzero; it then restores the
                        // saved cursor of state 2.
                        if (pauseOffsets[pauseOffsets.length - 1] != 0) {
                            enterState(2);
                            engine.showDialog();
                            cursor = history[state];
                        }
                    } else if (KeyState.isPressed(2113)) {
                        // -105 toggles sound and tells MusicManager, -106 toggles music, and any
                        // other entry calls GameScreen.nextLevel.
                        int jump = pauseOffsets[cursor];
                        if (jump == -105) {
                            GameScreen.soundOn = !GameScreen.soundOn;
                            MusicManager.setEnabled(GameScreen.soundOn);
                        } else if (jump == -106) {
                            GameScreen.musicOn = !GameScreen.musicOn;
                        } else {
                            GameScreen.nextLevel();
                        }
                    }
                }
                return;
            case 10:
                GameScreen.setEffectSlots(27, 38);
                navigateMenu(editorOffsets);
                return;
            case 11:
                navigateOptions(idleFrames);
                GameScreen.setEffectSlots(27, 38);
                return;
            case 12:
                navigateOptions(pauseFrames);
                GameScreen.setEffectSlots(27, 38);
                return;
            case 13:
            case 14:
            case 15:
                // States 13 to 15 show scrolled text; KeyState.reset runs every frame, so no key
                // press carries over to the next frame.
                GameScreen.setEffectSlots(0, 38);
                GameScreen.scrollMenu();
                if (KeyState.isPressed(2)) {
                    enterState(10);
                    engine.showDialog();
                    cursor = history[state];
                }
                KeyState.reset();
                return;
            case 16:
                boolean entered = false;
                // Stages 1, 4, 6, 7 and 9 go to 17, where render saves after the fade, and stage 2
                // goes to 22. entered is set even when no stage matches, so that frame skips
                // updateGame.
                if (KeyState.isPressed(2112)) {
                    switch (GameState.getStage()) {
                        case 1:
                        case 4:
                        case 6:
                        case 7:
                        case 9:
                            enterState(17);
                            break;
                        case 2:
                            enterState(22);
                    }
                    entered = true;
                }
                if (!entered) {
                    GameState.updateGame();
                }
                GameScreen.setEffectSlots(0, 0);
                return;
            case 18:
                // After 16 frames, stage 9 goes to 19 and other stages advance and reload through
                // startGame.
                counter++;
                if (counter >= 16) {
                    counter = 0;
                    if (GameState.getStage() == 9) {
                        enterState(19);
                        return;
                    }
                    GameState.advanceStage();
                    startGame();
                }
                GameScreen.setEffectSlots(0, 0);
                return;
            case 21:
                counter++;
                // After 32 frames, returns to the title through event -2.
                if (counter >= 32) {
                    GameState.unloadStage();
                    onSpecialEvent(-2);
                }
                GameScreen.setEffectSlots(0, 0);
                return;
            case 23:
                updateEndlessRun();
                return;
            case 26:
                updateMessage2();
                return;
            case 27:
                updateMessage();
                return;
            case 29:
                GameState.updateGame();
                int stage = GameState.getStage();
                if (!holding) {
                    // Tests the stage box against a 40 by 40 box centred on the player's direction
                    // and posY fields.
                    if (GameState.guideEnabled && GameUtils.intersects(GameUtils.scale(hitBoxes[stage][0]), GameUtils.scale(hitBoxes[stage][1]), hitBoxes[stage][2], hitBoxes[stage][3],
                            ((Actor2) GameState.player).direction - 20, ((Actor2) GameState.player).posY - 20, 40, 40)) {
                        GameState.player.freeze();
                        GameState.messageBox.open(actions[stage]);
                        holding = true;
                    }
                } else if (GameState.messageBox.getStep() == -1) {
                    GameState.setFlags(-1);
                    GameState.paused = false;
                    returnToMenu();
                    holding = false;
                    if (GameState.shiftAfterGuide) {
                        ((Actor2) GameState.player).posY += 70;
                        GameState.player.setAction((byte) 8);
                    }
                }
                return;
            case 32:
                counter++;
                // From the 32nd frame on, decreaseLife is called on every frame that stays in
                // state 32.
                if (counter >= 32) {
                    GameState.decreaseLife();
                }
                GameScreen.setEffectSlots(0, 0);
        }
    }

    /**
     * State 23 keeps the game running for 32 frames, then opens the score summary in state 16.
     */
    private void updateEndlessRun() {
        GameState.updateGame();
        counter++;
        if (counter >= 32) {
            enterState(16);
        }
    }

    /**
     * State 2 menu, built on levelFrames; keys are cleared afterwards so one press is not read
     * twice.
     */
    private void updateSpellSelect() {
        GameScreen.setEffectSlots(27, 38);
        navigateMenu(levelFrames);
        if (GameState.player != null && previousState == 1) GameState.player.isDead();
        KeyState.reset();
    }

    /**
     * State 26 shows a message; when it closes on stage 1, the game goes to state 19.
     */
    private void updateMessage2() {
        if (GameState.messageBox != null) {
            GameState.updateAnimation();
            GameState.messageBox.update();
        }
        int stage = GameState.getStage();
        if (stage == 1 && GameState.messageBox.getStep() == -1) {
            enterState(19);
        }
    }

    /**
     * State 27: when the message closes on stage 1, the game enters 29 and sets the player's
     * direction to 12. State 29 uses that field as the x centre of its hit test, so it must be set
     * after enterState.
     */
    private void updateMessage() {
        if (GameState.messageBox != null) {
            GameState.updateAnimation();
            GameState.messageBox.update();
        }
        int stage = GameState.getStage();
        if (stage == 1 && GameState.messageBox.getStep() == -1) {
            enterState(29);
            ((Actor2) GameState.player).direction = 12;
        }
    }

    /**
     * Keys are ignored until the dialog is visible. Key 2113 enters the item under the cursor, and
     * key 2 enters the last item and restores that state's saved cursor. showDialog runs after
     * enterState, so it sees the new state.
     */
    private void navigateMenu(int[] items) {
        if (!GameScreen.dialogVisible) {
            return;
        }
        if (KeyState.isPressed(260)) {
            cursor = ((cursor + items.length - 2) % (items.length - 1));
        } else if (KeyState.isPressed(16392)) {
            cursor = ((cursor + 1) % (items.length - 1));
        } else if (KeyState.isPressed(2113)) {
            selected = items[cursor];
            enterState(selected);
            engine.showDialog();
        } else if (KeyState.isPressed(2)) {
            selected = items[items.length - 1];
            enterState(selected);
            engine.showDialog();
            cursor = history[state];
        }
    }

    /**
     * Unlike navigateMenu, confirm shows the dialog and restores the cursor only for entry 0, and
     * back restores the cursor before showDialog.
     */
    private void navigateOptions(int[] items) {
        if (!GameScreen.dialogVisible) {
            return;
        }
        if (KeyState.isPressed(260)) {
            cursor = ((cursor + items.length - 2) % (items.length - 1));
        } else if (KeyState.isPressed(16392)) {
            cursor = ((cursor + 1) % (items.length - 1));
        } else if (KeyState.isPressed(2113)) {
            selected = items[cursor];
            enterState(selected);
            if (cursor == 0) {
                engine.showDialog();
                cursor = history[state];
            }
        } else if (KeyState.isPressed(2)) {
            selected = items[items.length - 1];
            enterState(selected);
            cursor = history[state];
            engine.showDialog();
        }
    }

    /**
     * Registers this object with GameState, enters loading state 5, loads assets and picks a text
     * index from RandomUtil.randomRange(70, 86). render in state 5 uses that index to pick its
     * message.
     */
    private void startGame() {
        cursor = 0;
        GameState.stageTicks = 0;
        GameState.setController(this);
        enterState(5);
        GameScreen.setEffectSlots(0, 0);
        engine.loadGameAssets();
        engine.levelIndex = RandomUtil.randomRange(70, 86);
    }

    /**
     * Drawing by state; states 17 and 19 also change state here once their fades reach mode 0.
     */
    public final void render(GameGraphics graphics) {
        switch (state) {
            case 1:
            case 20:
            case 22:
            case 27:
            case 29:
                GameState.render(graphics);
                return;
            case 2:
                drawBoard(graphics);
                drawSelection(graphics, levelLabels);
                return;
            case 5:
                engine.drawTransition(graphics, GameState.getProgressPercent());
                String result = GameScreen.texts[engine.levelIndex];
                // The text is split into lines of width 9 only when the cached lines do not start
                // with it, so it is not split again every frame.
                if (GameScreen.menuItems == null || !result.startsWith(GameScreen.menuItems[0])) {
                    GameScreen.menuItems = GameUtils.splitText(result, 9, true);
                }
                GameScreen.drawMessageBox(graphics, GameScreen.menuItems);
                return;
            case 9:
                drawBoard(graphics);
                board.drawMenuItemsWithLabels(graphics, pauseLabels, cursor);
                return;
            case 10:
                drawBoard(graphics);
                drawSelection(graphics, editorLabels);
                return;
            case 11:
                drawBoard(graphics);
                board.drawMenuWithText(graphics, cornerFrames, cursor);
                return;
            case 12:
                drawBoard(graphics);
                board.drawMenuWithText(graphics, equalLayout, cursor);
                return;
            case 13:
            case 14:
            case 15:
                drawBoard(graphics);
                GameScreen.sprites[16].draw(graphics);
                GameScreen.drawMenu(graphics);
                board.drawOverlay(graphics);
                board.drawIcon(graphics, delay);
                return;
            case 16:
                GameState.render(graphics);
                graphics.setFont(0);
                // With viewWidth 240: the label column is at 30, the value column at 210, and the
                // box starts at 25 with width 240 - (25<<1) = 190, since the shift binds after the
                // subtraction.
                int scoreLabelX = viewWidth / 8;
                int scoreRightX = viewWidth - scoreLabelX;
                int scoreBoxW = viewWidth - (scoreLabelX - 5 << 1);
                int scoreBoxH = 150;
                int scoreBoxY = 30;
                graphics.setRgb(0, 22, 79);
                graphics.fillRect(scoreLabelX - 5, scoreBoxY, scoreBoxW, scoreBoxH);
                graphics.setRgb(21, 117, 175);
                graphics.drawRectOutline(scoreLabelX - 5, scoreBoxY, scoreBoxW, scoreBoxH);
                graphics.setRgb(182, 195, 255);
                GameScreen.drawText(graphics, "\u5f97\u5206\u7edf\u8ba1", halfWidth, scoreBoxY + 5, 17);
                int len = scoreIds.length;
                for (int i = 0; i < len; i++) {
                    // Each row is drawn twice at the same spot, first with colour 0 and then in
                    // rgb 255,204,102, which covers it. Rows sit at y 60, 81, 102 and 123.
                    graphics.setColor(0);
                    int scoreRowY = 60 + i * 21;
                    GameScreen.drawTextById(graphics, scoreIds[i], scoreLabelX, scoreRowY + 1, 20);
                    // scoreIndex maps rows to score slots 0, 2, 1 and 3; the total below reads
                    // slot 4.
                    GameScreen.drawText(graphics, "" + GameState.scoreValues[scoreIndex[i]], scoreRightX, scoreRowY + 1, 24);
                    graphics.setRgb(255, 204, 102);
                    GameScreen.drawTextById(graphics, scoreIds[i], scoreLabelX, scoreRowY + 1, 20);
                    GameScreen.drawText(graphics, "" + GameState.scoreValues[scoreIndex[i]], scoreRightX, scoreRowY + 1, 24);
                }
                graphics.setRgb(182, 195, 255);
                graphics.drawLine(scoreLabelX, 149, scoreRightX, 149);
                graphics.setRgb(255, 204, 0);
                GameScreen.drawText(graphics, "\u603b\u8ba1", halfWidth - 1, 154, 24);
                GameScreen.drawText(graphics, "" + GameState.scoreValues[4], scoreRightX, 154, 24);
                return;
            case 17:
                GameState.getStage();
                GameState.render(graphics);
                drawOverlay(graphics);
                // Fade mode 0 means the fade has ended. Stage 0 saves difficulty and speed, then
                // advances and reloads at once. Other stages save the next stage index, reset
                // several save fields, store energy and enter state 18.
                switch (GameUtils.fadeMode) {
                    case 0:
                        if (GameState.getStage() == 0) {
                            GameScreen.playerData[7] = MenuScreen.difficultyLevels[GameScreen.selectedLevel];
                            GameScreen.playerData[19] = Tuning.speedTable[GameScreen.selectedLevel];
                            byte nextStage = GameState.nextStageId();
                            GameScreen.playerData[0] = GameState.indexOfValue(nextStage);
                            GameScreen.saveSlotData();
                            GameState.advanceStage();
                            startGame();
                        } else {
                            byte nextStage = 1;
                            if (GameState.getStage() != 9) {
                                nextStage = GameState.nextStageId();
                            }
                            GameScreen.playerData[0] = GameState.indexOfValue(nextStage);
                            if (GameState.getStage() == 9) {
                                int rank = GameScreen.playerData[5];
                                engine.rankLevel = rank;
                                // The rank cycles 0, 1, 2, 0: with rank 2, rankLevel becomes 2 and
                                // the stored value is 3 > 2, so it becomes 0. currentSave[2+rank]
                                // is set and saved only the first time.
                                GameScreen.playerData[5] = ++rank > 2 ? 0 : rank;
                                if (GameScreen.currentSave[2 + engine.rankLevel] == 0) {
                                    GameScreen.currentSave[2 + engine.rankLevel] = 1;
                                    GameScreen.saveLevel();
                                }
                            }
                            GameScreen.playerData[6] = 0;
                            GameState.syncSaveData();
                            GameScreen.playerData[8] = GameState.scoreValues[5];
                            GameScreen.playerData[15] = 0;
                            GameScreen.playerData[16] = 0;
                            GameScreen.playerData[17] = 0;
                            GameScreen.playerData[18] = 0;
                            GameScreen.playerData[20] = 0;
                            GameScreen.playerData[19] = GameState.getPlayer().energy;
                            GameScreen.saveSlotData();
                            enterState(18);
                        }
                        MusicManager.stop();
                        break;
                }
                return;
            case 18:
                // Shown while update counts the 16 frames of state 18.
                drawOverlay(graphics);
                drawSaved(graphics);
                return;
            case 19:
                GameState.render(graphics);
                if (GameState.hasBoss) {
                    GameUtils.drawFade(graphics);
                    // Once the fade ends: stage 1 with a message box goes to 27 with message 8, a
                    // stage whose trigger has not fired goes back to state 1, and otherwise flags
                    // are cleared and state 22 begins.
                    GameUtils.updateFade();
                    switch (GameUtils.fadeMode) {
                        case 0:
                            if (GameState.getStage() == 1 && GameState.messageBox != null) {
                                enterState(27);
                                GameState.messageBox.open(8);
                                GameUtils.playMusic(7 + GameState.getStage(), true);
                                break;
                            }
                            if (!GameState.triggerFired) {
                                returnToMenu();
                                GameUtils.playMusic(7 + GameState.getStage(), true);
                                break;
                            }
                            GameState.setFlags(0);
                            enterState(22);
                            break;
                    }
                }
                return;
            case 21:
                GameState.render(graphics);
                // Centres the text vertically at half the view height.
                int textY = viewHeight >> 1;
                graphics.setColor(0xFFFFFF);
                graphics.setFont(0);
                graphics.drawText("\u6e38\u620f\u7ed3\u675f", halfWidth, textY, 17);
                return;
            case 23:
                GameState.render(graphics);
                return;
            case 26:
                GameUtils.renderScreen(graphics, 0);
                if (GameState.messageBox != null) {
                    GameState.messageBox.draw(graphics);
                }
                return;
            case 32:
                GameState.render(graphics);
                graphics.setColor(0xFFFFFF);
                graphics.drawText("\u4efb\u52a1\u5931\u8d25", halfWidth, 132, 17);
                return;
        }
    }

    /**
     * Draws one line at the centre of the view, with anchor value 3.
     */
    public static void drawSaved(GameGraphics graphics) {
        graphics.setFont(0);
        graphics.setColor(0xFFFFFF);
        graphics.drawText("\u8bb0\u5f55\u5df2\u4fdd\u5b58", viewWidth >> 1, viewHeight >> 1, 3);
    }

    /**
     * The fade is drawn and advanced only while hasBoss is set, which happens on entering states
     * 17 and 19.
     */
    private static void drawOverlay(GameGraphics graphics) {
        if (GameState.hasBoss) {
            GameUtils.drawFade(graphics);
            GameUtils.updateFade();
        }
    }

    private void drawBoard(GameGraphics graphics) {
        board.drawBackground(graphics);
    }

    private void drawSelection(GameGraphics graphics, int[] items) {
        board.drawMenuItems(graphics, items, cursor);
    }

    /**
     * Unloads the current stage through GameState.
     */
    public static void reset() {
        GameState.unloadStage();
    }

    public static final byte[] levelIds = {0, 1, 2, 6, 7, 9};
    private static short[] scoreIds;
    private static byte[] scoreIndex;

    static {
        short[] labelIds = {46, 49};
        byte[] labelIndex = {0, 3};
        // The score loop reads the first four entries of scoreIndex, since its bound is
        // scoreIds.length.
        scoreIds = new short[]{46, 47, 48, 49};
        scoreIndex = new byte[]{0, 2, 1, 3, 4};
        short[][] rawData = {
            {110, 150, 20, 20, 90, 130, 60, 60, 60, 100, 120, 120, 20, 72, 176, 176},
            {110, 150, 20, 20, 94, 112, 52, 52, 74, 92, 92, 92, 20, 60, (short) (viewWidth - 40), (short) (viewHeight - 70)},
            {110, 138, 20, 20, 80, 108, 80, 80, 35, 63, 170, 170, 0, 38, (short) (viewWidth - 2), (short) (viewHeight - 38)},
            {10, 10, 50, 50, 90, 90, 115, 115}
        };
    }

    /**
     * Target state last chosen from a menu, or 10 after entering states 13 to 15.
     */
    private int selected;
}
