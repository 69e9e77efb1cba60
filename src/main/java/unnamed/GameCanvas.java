/*
 * Runs the game's top-level screen state machine: the owner calls handleInput each frame to
 * advance the current state and render to draw it. render also carries out the transitions that
 * wait for a fade to end (states 17 and 19), so both methods must run every frame for those states
 * to move on. changeState is the single switch point: a non-negative code saves the leaving page's
 * cursor into history and runs that state's setup, while a negative code is a command for
 * handleNegativeState. Stage, score and fade data live in static StageManager, GameCore and
 * GameUtils fields shared with the rest of the program.
 */
package unnamed;

final public class GameCanvas implements MenuLayouts, GameConstants {

	/**
	 * Holds the last state code picked from a menu, or 10 when one of the text pages 13 to 15 is
	 * entered.
	 */
	private int pendingAction;
    /**
     * Screen helper used for text, image modes, loading and HUD drawing; it is set once in the
     * constructor.
     */
    GameCore screen;

    private GameMenu menu;

    /**
     * Current state code; non-negative codes index history directly, so every code passed to
     * changeState must stay below 50, the size of history.
     */
    private int state;

    // 手动跟踪当前层选中项
    private int cursor = 0;

    // 记录每个页面离开时的光标位置
    private byte[] history = new byte[50];

    /**
     * Page number handed to menu.drawPage while states 13 to 15 are drawn; changeState sets it to
     * 17 for each of them.
     */
    private int frame = 0;
    /**
     * State to return to when a pause menu is left with command -1; rememberState and the pause
     * key in states 1 and 22 set it.
     */
    private int lastState;
    public static final byte[] FRAMES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static final byte[] SPECIAL_FRAMES = {4, 6, 8};
    // 各关卡触发过场的区域 {x, y, w, h}
    private short[][] framePairTable = {
        {0},
        {54,328,80,26},
        {78,2150,20,20},
        {0},
        {40,137,70,16},
        {},
        {160,80,40,40},
        {80,264,48,20}};

    // 各关卡过场动画的编号
    private short[] x = {0,16,1,0,26,0,2,22,0,0,0,0};

    /**
     * True while the state-29 cutscene started by a trigger area plays; it keeps the trigger test
     * from firing again until the particle controller reports mode -1.
     */
    private boolean cutsceneActive;
    /**
     * Frame counter for the timed states 18, 21, 23 and 32; changeState clears it on every call.
     */
    private int frameTimer = 0;


	/**
	 * Starts in state 0, which neither handleInput nor render handles, so nothing runs until
	 * changeState is called.
	 */
	public GameCanvas(GameCore screen,GameMenu menu){
		this.screen = screen;
		this.state = 0;
        this.cursor = 0;
        this.menu=menu;

	}
	public final int getState(){
		return state;
	}

    // 状态机切换
    public final void changeState(int newState) {
        // The timer is cleared before the sign check, so negative commands also restart the
        // counters of the timed states.
        frameTimer = 0;
        if (newState < 0) {
            handleNegativeState(newState);
        } else {
            // Stores the cursor under the state being left, so a later back press can restore it
            // with cursor = history[state]; this must run before this.state changes and before the
            // cursor reset below.
            history[this.state] = (byte) this.cursor;
            this.state = newState;
            switch(this.state){
                case 13:
                    // States 13 to 15 each show one text line (21, 22 or 23) and open page 17;
                    // handleInput returns them to state 10 on confirm once the scroll has
                    // finished.
                    screen.setCreditLines(GameCore.textLines[21], true);
                    frame = 17;
                    pendingAction = 10;
                    break;
                case 14:
                    screen.setCreditLines(GameCore.textLines[22], true);
                    frame = 17;
                    pendingAction = 10;
                    break;
                case 15:
                    screen.setCreditLines(GameCore.textLines[23], true);
                    frame = 17;
                    pendingAction = 10;
                    break;
                case 16:
                    // Entering the score screen tallies the stage, marks it inactive and resets
                    // the static selector values that drawSelector reads.
                    StageManager.updateScore();
                    StageManager.drawHud = false;
                    resetSelection();
                    break;
                case 17:
                    // States 17 and 19 both set fadeActive and start a fade; render then polls
                    // GameUtils.fadeState and leaves the state when it reaches 0.
                    StageManager.fadeActive = true;
                    GameUtils.setFadeMode(2);
                    break;
                case 19:
                    StageManager.fadeActive = true;
                    GameUtils.setFadeMode(1);
                    break;
                case 23:
                    // Entering 23 resets the milestone and plays track 2 without looping;
                    // handleInput then counts 32 frames before opening the score screen 16.
                    StageManager.setFlagBits(0);
                    StageManager.setCheckpointActive(true);
                    frameTimer = 0;
                    GameUtils.playMusic(2, false);
                    break;
                case 29:
                    StageManager.setCheckpointActive(true);
                    break;
                default:
                    break;
            }
            // 每次切页将光标复位
            this.cursor = 0;
        }
    }

    /**
     * Clears the static selectedIndex and pendingFlag; drawSelector sets selectedIndex to 3 on
     * each draw, so this reset only holds until the next draw.
     */
    public static void resetSelection() {
        selectedIndex = 0;
        pendingFlag = 0;
    }

    /**
     * Negative codes are commands, not states: -4 starts a stage load, -3 hands the screen to the
     * menu in mode 2 with menu state 43, -2 releases the stage and returns to the list menu, and
     * -1 resumes the state saved in lastState. None of them write history or the cursor, and any
     * other negative value does nothing.
     */
    private void handleNegativeState(int newState) {

        switch (newState) {
            case -4:
                startGame();
                break;
            case -3:
            	screen.setState(2);
            	menu.setState(43);
                break;
            case -2:
                handleDefaultTransition();
                break;
            case -1:
                // The state is written directly here, so the per-state setup in changeState is not
                // run again on resume; music resumes only for states 1, 27 and 29.
                state = lastState;
                if (state == 27 || state == 29 || state == 1) {
                    SoundManager.replayLast();
                }
                GameCore.setEffects(0, 0);
                break;
            default:
                break;
        }
    }
    // 释放关卡资源并回到菜单
    private void handleDefaultTransition() {
        // Stage resources are released first, then the list menu is loaded, the screen switched to
        // mode 2 and track 0 started looping; the state field itself is not changed.
        StageManager.unloadStageResources();

        menu.reloadHeaders();

        SoundManager.releaseAll();

        screen.setState(2);

        GameUtils.playMusic(0, true);
    }


    /**
     * Returns to gameplay state 1 with a neutral hue; used after loading, cutscenes and fades.
     */
    private void goToMenu() {
        changeState(1);

        GameCore.setEffects(0, 0);
    }


	/**
	 * Opens the pause menu (state 2) and saves the current state for -1 to return to. While
	 * already in a menu, text or option state (2 and 9 to 15) it does nothing, so lastState is
	 * never overwritten with a menu code.
	 */
	public final void rememberState() {
		if (state == 2 || state == 11 || state == 13 || state == 14 || state == 9
        || state == 15 || state == 10 || state == 12) return;
        lastState = state;
		changeState(2);
	}
	/**
	 * Advances the current state by one frame, reading keys through FeatureFlags.isPressed;
	 * unlisted states, including 17 and 19, do nothing here because render drives them.
	 */
	public final void handleInput() {
        // 状态机逻辑
        switch (state) {
			case 1:
            case 22:
                GameCore.setEffects(0, 0);
                // The pause key is ignored while an Overlay is active; when it fires, the stage is
                // not updated on that frame.
                if (!NodeController.busy && FeatureFlags.isPressed(2)) {
                	lastState = state;
                	changeState(2);
                	SoundManager.stopCurrent();
                	break;
                }
                StageManager.updateStage();
                break;

            case 2:
                GameCore.setEffects(27, 38);

                handleMenuSelection(MenuLayouts.menuFrames);

                // When the pause menu was opened from gameplay state 1, the player's input is
                // cleared on each frame the menu is shown.
                if(StageManager.player != null && lastState == 1){

                	StageManager.player.clearInput();

                }

                // Input is cleared after each menu frame so a press handled here is not seen again
                // by the state it led to.
                FeatureFlags.reset();
                break;

            case 5:// 地图加载
            	StageManager.advanceLoadPhase();
            	// Nothing happens until loading reaches 100; then the difficulty flag picks the
            	// next state. Example: flag 3 matches no branch, so play resumes in state 1 with
            	// track 7 + 3 = 10.
            	if (StageManager.getProgressPercent() == 100){
            		screen.releaseLoadingScreen();
	                if (StageManager.getStageType()== 1 && StageManager.freshStart){
	                    changeState(26);
	                    StageManager.effectManager.selectNode(2);
	                }else if(StageManager.getStageType()== 9){
	                    changeState(19);
	                }
	                else if(StageManager.freshStart&&(StageManager.getStageType() == 2||StageManager.getStageType() == 4||StageManager.getStageType() == 6 || StageManager.getStageType() == 7)){
	                	cutsceneActive = false;
	                    changeState(29);
	                    StageManager.setFlagBits(0);
	                    GameUtils.playMusic(7 + StageManager.getStageType(), true);
	                }else{
                		goToMenu();
		                GameUtils.playMusic(7+StageManager.getStageType(), true);
                	}
                }

                GameCore.setEffects(0,0);
                break;

            case 9:
                GameCore.setEffects(27, 38);
                if (GameCore.spritesVisible) {
                    if (FeatureFlags.isPressed(260)) {
                        // The cursor wraps over every option except the last, which is the back
                        // flag tested below. With 5 entries, moving up from 0 gives (0 + 5 - 2) %
                        // 4 = 3, and moving down from 3 gives (3 + 1) % 4 = 0.
                        cursor = (cursor + MenuLayouts.titleOffsets.length - 2) % (MenuLayouts.titleOffsets.length - 1);
                        menu.resetSelector();
                    } else if (FeatureFlags.isPressed(16392)) {
                        cursor = (cursor + 1) % (MenuLayouts.titleOffsets.length - 1);
                        menu.resetSelector();
                    } else if (FeatureFlags.isPressed(2)) {
                        // Back is accepted only when the last option entry is non-zero;
                        // changeState(2) zeroes the cursor, so it is then restored from history.
                        if (MenuLayouts.titleOffsets[MenuLayouts.titleOffsets.length - 1] != 0) {
                            changeState(2);
                            screen.setMode((byte) 1);
                            cursor = history[state];
                        }
                    } else if (FeatureFlags.isPressed(2113)) {
                        int item = MenuLayouts.titleOffsets[cursor];
                        // 音乐与音效开关互斥
                        if (item == -105) {
                            // Turning one off leaves the other unchanged, so both can end up off,
                            // but never both on.
                            SoundManager.setSoundEnabled(GameCore.soundFlagA = !GameCore.soundFlagA);
                            if (GameCore.soundFlagA) {
                                GameCore.soundFlagB = false;
                                SoundManager.setMusicEnabled(false);
                            }
                        } else if (item == -106) {
                            SoundManager.setMusicEnabled(GameCore.soundFlagB = !GameCore.soundFlagB);
                            if (GameCore.soundFlagB) {
                                GameCore.soundFlagA = false;
                                SoundManager.setSoundEnabled(false);
                            }
                        } else {
                            // Any other entry goes to GameCore.applyOption, which is called with
                            // no argument.
                            GameCore.nextFrame();
                        }
                    }
                }
                break;

            case 10:

                GameCore.setEffects(27, 38);

                handleMenuSelection(MenuLayouts.tabFrames);

                break;

            case 11:

                handleSubMenuSelection(MenuLayouts.leftOffsets);

                GameCore.setEffects(27, 38);

                break;

            case 12:

                handleSubMenuSelection(MenuLayouts.rightOffsets);

                GameCore.setEffects(27, 38);

                break;

            case 13:
            case 14:
            case 15:
                GameCore.setEffects(0,38);
                GameCore.scrollUp();
                // Confirm is honoured only after the text scroll has finished; it returns to state
                // 10 and restores that page's cursor.
                if (screen.isDefaultMode() && FeatureFlags.isPressed(2)) {
                    changeState(10);
                    screen.setMode((byte) 1);
                    cursor = history[state];
                }
                FeatureFlags.reset();
                break;

            case 16:// 战绩界面
                // Example: flag 8 prepares particle effect 1 and then falls through to state 22
                // like flags 3 and 5; flag 0 and unlisted flags stay on this screen.
                if (FeatureFlags.isPressed(2112)) {
                    switch (StageManager.getStageType()) {
                        case 1:
                        case 4:
                        case 6:
                        case 7:
                        case 9:
                            changeState(17);
                            break;
                        case 2:
                            changeState(22);
                            break;
                        case 8:
                            StageManager.effectManager.selectNode(1);
                            // 继续执行下一分支
                        case 3:
                        case 5:
                            changeState(22);
                            break;
                        default:
                            break;
                    }
                } else {
                    StageManager.updateStage();
                }
                GameCore.setEffects(0, 0);
                break;

            case 18:
                // Waits 16 frames, then either goes to fade state 19 for flag 9 or tries to
                // advance to the next stage.
                frameTimer++;
                if (frameTimer >= 16) {
                    frameTimer = 0;
                    if (StageManager.getStageType()== 9) {
                        changeState(19);
                        break;
                    }
                    boolean nextLevel = StageManager.advanceStage();
                    if (nextLevel) {
                        startGame();
                    } else {
                        // When advanceStage returns false, skip is called and the timer stays at
                        // 16, so on the next frame (17 ≥ 16) it resets and the advance is tried
                        // again.
                        screen.skip();

                        frameTimer = 16;
                    }
                }
                GameCore.setEffects(0, 0);
                break;

            case 21:
                frameTimer++;
                // After 32 frames the stage is released and the list menu restored; this method
                // does not change the state.
                if(frameTimer>=32){
                    StageManager.unloadStageResources();
                    handleNegativeState(-2);
                }
                GameCore.setEffects(0, 0);
                break;

            case 23:
                StageManager.updateStage();
                frameTimer++;
                // After 32 frames of stage updates the score screen 16 opens, and changeState then
                // clears the timer.
                if(frameTimer>=32){
	                changeState(16);
                }
                break;

            case 26:
                // Plays the particle effect; for flag 1, state 19 follows once the controller
                // reports mode -1, and entering 19 starts its fade.
                if (StageManager.effectManager != null) {
                    StageManager.updateEffectManager();
                    StageManager.effectManager.update();
                }
                if(StageManager.getStageType() == 1 && StageManager.effectManager.getNodeId()==-1){
                    changeState(19);
                }
                break;

            case 27:
                if (StageManager.effectManager != null) {
                    StageManager.updateEffectManager();
                    StageManager.effectManager.update();
                }
                if(StageManager.getStageType() == 1 && StageManager.effectManager.getNodeId()==-1){
                    // After this cutscene the player is placed at x = 12 and play continues in
                    // state 29, where the trigger areas are tested.
                    changeState(29);
                    StageManager.player.posX = 12;
                }
                break;
            case 29:

                StageManager.updateStage();

                // gameDiff indexes framePairTable and x. State 29 is reached from loading for
                // flags 2, 4, 6 and 7 and from state 27 for flag 1, each with a four-value row {x,
                // y, w, h}. Example for flag 4: the 40 by 40 box around the player is tested
                // against (40, 137, 70, 16), and on overlap cutscene x[4] = 26 starts.
                int gameDiff = StageManager.getStageType();

                if (!cutsceneActive) {
                    // 玩家进入触发区域时开始过场
                    if (StageManager.freshStart && GameUtils.overlaps(GameUtils.identity(framePairTable[gameDiff][0]),
                        GameUtils.identity(framePairTable[gameDiff][1]),
                        framePairTable[gameDiff][2],
                        framePairTable[gameDiff][3],
                        StageManager.player.posX - 20,
                        ((Player2) StageManager.player).posY - 20,
                        40,
                        40)) {
                        // The player's phase is reset and dx set to 0 so it stops moving while the
                        // cutscene plays.
                        StageManager.player.clearInput();
                        ((Player2) StageManager.player).dx = 0;
                        StageManager.effectManager.selectNode(x[gameDiff]);
                        cutsceneActive = true;
                    }
                } else {
                    // The cutscene is over when the controller reports mode -1: milestone -1 is
                    // set, panning is turned off and play resumes in state 1; in peaceful mode the
                    // hero is also moved 70 down and set to state 8.
                    if (StageManager.effectManager.getNodeId() == -1) {
                        StageManager.setFlagBits(-1);
                        StageManager.setCheckpointActive(false);
                        goToMenu();
                        cutsceneActive = false;
                        if(StageManager.peaceful) {
                            ((Player2) StageManager.player).posY+=70;
                        	StageManager.player.setState((byte) 8);
                        }
                    }
                }

                break;

            case 32:
                frameTimer++;
                // The timer is not reset here, so from frame 32 on loseLife is called on each
                // update until a changeState call clears it.
                if(frameTimer>=32) {
                    StageManager.loseLife();

                }

                GameCore.setEffects(0, 0);
                break;

            default:
                break;
        }
    }
    /**
     * 处理菜单选择逻辑
     */
    private void handleMenuSelection(int[] options) {
        // Shared navigation for option pages, skipped while sprites are hidden. options holds
        // state codes; its last entry is the back target and the cursor never reaches it.
        if (!GameCore.spritesVisible) return;
        
        if (FeatureFlags.isPressed(260)) {
            cursor = (cursor + options.length - 2) % (options.length-1);
            menu.resetSelector();
        } else if (FeatureFlags.isPressed(16392)) {
            cursor = (cursor + 1) % (options.length-1);
            menu.resetSelector();
        } else if (FeatureFlags.isPressed(2113)) {
            // The chosen entry becomes the next state code, so a negative entry runs a command
            // through handleNegativeState.
            pendingAction = options[cursor];
            changeState(pendingAction);

            screen.setMode((byte)1);

            menu.resetSelector();
        } else if (FeatureFlags.isPressed(2)) {
            // 最后一项为返回目标
            pendingAction = options[options.length-1];
            changeState(pendingAction);

            screen.setMode((byte)1);
            menu.resetSelector();
            // Restores the cursor remembered for the page returned to; history is read after
            // changeState, so the index is the new state.
            cursor = history[state];
        }
    }
    /**
     * 处理子菜单选择逻辑（上下移动不刷新背景）
     */
    private void handleSubMenuSelection(int[] options) {
        // Same wrap rule as handleMenuSelection, but moving the cursor does not clear the menu
        // background.
        if (!GameCore.spritesVisible) return;

        if (FeatureFlags.isPressed(260)) {
            cursor = (cursor + options.length - 2) % (options.length-1);
        } else if (FeatureFlags.isPressed(16392)) {
            cursor = (cursor + 1) % (options.length-1);
        } else if (FeatureFlags.isPressed(2113)) {
            pendingAction = options[cursor];
            changeState(pendingAction);
            // A non-negative changeState has already zeroed the cursor, so this test passes for
            // every state target; for a negative command it passes only when the first entry was
            // chosen.
            if (cursor == 0) {
                screen.setMode((byte)1);
                cursor = history[state];
            }
        } else if (FeatureFlags.isPressed(2)) {
            pendingAction = options[options.length-1];
            changeState(pendingAction);
            cursor = history[state];
            screen.setMode((byte)1);
            menu.resetSelector();
        }
    }
    /**
     * 游戏渲染
     */
    public final void render(Painter graphics) {

        // Draws the current state; states 17 and 19 also finish their fades here and switch state.
        switch (state) {
        	case 1:
        	case 20:
        	case 22:
        	case 27:
        	case 29:
            	StageManager.drawStage(graphics);
            break;
        	case 2:
                drawPanel(graphics);

                drawItems(graphics,MenuLayouts.itemFrames);

            break;
        	case 5:
                screen.renderHud(graphics, StageManager.getProgressPercent());

                // currentText is the random index chosen in startGame.
                String dialogue = GameCore.textLines[screen.currentText];

                // 文本变化时重新分行
                if (GameCore.creditLines == null || !
                		dialogue.startsWith(GameCore.creditLines[0])) {
                    // GameCore.creditLines holds the split lines of the current text; they
                    // are rebuilt only when absent or when the first cached line is not a prefix
                    // of the text, so an unchanged text is split once.
                    GameCore.creditLines = GameUtils.splitText(dialogue, 10, true);
                }
                GameCore.drawLines(graphics, GameCore.creditLines);
            break;
        	case 9:
                drawPanel(graphics);
                menu.drawStageMenu(graphics, MenuLayouts.cursorFrames, cursor);
            break;
        	case 10:

                drawPanel(graphics);

                drawItems(graphics,MenuLayouts.iconFrames);

            break;
        	case 11:
        		drawPanel(graphics);
                menu.drawListMenu(graphics,MenuLayouts.leftFrames,cursor);
            break;
        	case 12:
                drawPanel(graphics);

                menu.drawListMenu(graphics,MenuLayouts.rightFrames,cursor);
            break;
        	case 13:
        	case 14:
        	case 15:

                drawPanel(graphics);

                // imageMode 1, set by menu navigation, draws drawSpriteSix instead of the credits
                // page.
                if(screen.mode == 1){
                    screen.drawModeSwitch(graphics);
                } else {

                    GameCore.sprites[16].draw(graphics);
                    GameCore.drawCredits(graphics);

                    menu.renderFlags(graphics);
	                menu.drawTitle(graphics, frame);
                }
            break;
        	case 16:
                StageManager.drawStage(graphics);
                drawScoreboard(graphics);
            break;
        	case 17:
                StageManager.getStageType();
                StageManager.drawStage(graphics);
                renderFade(graphics);
                // Once the fade reaches 0: flag 0 saves the character defaults and the following
                // stage, then loads it at once through startGame; any other flag saves the run's
                // progress and moves to state 18.
                if (GameUtils.fadeState == 0) {
                    if (StageManager.getStageType() == 0) {
                        GameCore.teamData[7] = GameMenu.difficultyValues[GameCore.difficulty];
                        GameCore.teamData[19] = GameConstants.SPEEDS[GameCore.difficulty];
                        GameCore.teamData[0] = StageManager.indexOfStageCode(StageManager.nextStageCode());
                        GameCore.saveSlots();
                        StageManager.advanceStage();
                        startGame();
                    } else {
                        // Flag 9 always saves the stage after stage 1 instead of after the current
                        // one.
                        byte stage = StageManager.getStageType() == 9 ? StageManager.nextStageCode(1) : StageManager.nextStageCode();
                        GameCore.teamData[0] = StageManager.indexOfStageCode(stage);
                        if (StageManager.getStageType() == 9) {
                            // 奖励关卡在 0..2 之间轮换
                            int bonus = GameCore.teamData[5];
                            screen.stageIndex = bonus;
                            // Example: progress[5] = 2 gives bonusStage 2 and stores 0, since 3 >
                            // 2; stored values 0 and 1 become 1 and 2.
                            GameCore.teamData[5] = ++bonus > 2 ? 0 : bonus;
                            // The unlock flag for that bonus stage is set and saved only the first
                            // time it is reached.
                            if (GameCore.progress[2 + screen.stageIndex] == 0) {
                                GameCore.progress[2 + screen.stageIndex] = 1;
                                GameCore.saveProgress();
                            }
                        }
                        StageManager.saveGameState();
                        GameCore.teamData[6] = 0;
                        GameCore.teamData[8] = StageManager.scoreBreakdown[5];
                        GameCore.teamData[15] = 0;
                        GameCore.teamData[16] = 0;
                        GameCore.teamData[17] = 0;
                        GameCore.teamData[18] = 0;
                        GameCore.teamData[20] = 0;
                        GameCore.teamData[19] = StageManager.getActivePlayer().energy;
                        // Every progress entry from index 23 to the end is cleared before saving.
                        for (int i = 23; i < GameCore.teamData.length; i++) {
                            GameCore.teamData[i] = 0;
                        }
                        GameCore.saveSlots();
                        changeState(18);
                    }
                    // The current sound is stopped on both branches once the fade is done.
                    SoundManager.stopCurrent();
                }
            break;
        	case 18:
                renderFade(graphics);
                drawGameTitle(graphics);
            break;
        	case 19:
                StageManager.drawStage(graphics);
                if (StageManager.fadeActive) {
                    GameUtils.drawFade(graphics);
                    GameUtils.updateFade();
                    if (GameUtils.fadeState == 0) {
                        // When the fade ends: flag 1 with a particle controller plays cutscene 8
                        // in state 27; otherwise, without continueStage, play resumes in state 1;
                        // else milestone 0 is set and state 22 follows.
                        if (StageManager.getStageType() == 1 && StageManager.effectManager != null) {
                            changeState(27);
                            StageManager.effectManager.selectNode(8);
                            GameUtils.playMusic(7 + StageManager.getStageType(), true);
                            break;
                        }
                        if (!StageManager.playerTriggered) {
                            goToMenu();
                            GameUtils.playMusic(7 + StageManager.getStageType(), true);
                            break;
                        }
                        StageManager.setFlagBits(0);
                        changeState(22);
                    }
                }
            break;
        	case 21:
                StageManager.drawStage(graphics);
                // State 21 draws guiImages[8] over the stage at x HALF_WIDTH, y 132 for its 32
                // frames.
                graphics.drawImage(StageManager.guiImages[8], GameConstants.HALF_WIDTH, 132, 17);
            break;
        	case 23:
                StageManager.drawStage(graphics);
            break;
			case 26:
                GameUtils.renderScene(graphics, 0);
		        if (StageManager.effectManager != null) {
		            StageManager.effectManager.draw(graphics);
		        }
            break;
        	case 32:
                StageManager.drawStage(graphics);
                graphics.drawImage(StageManager.guiImages[9], GameConstants.HALF_WIDTH, 132, 17);
            break;
            default:
            break;
        }
    }

    /**
     * Draws guiImages[7] only once guiImages exists; state 18 draws it over the fade.
     */
    public static void drawGameTitle(Painter p) {
        if (StageManager.guiImages != null) {
            p.drawImage(StageManager.guiImages[7], MenuLayouts.titleX, MenuLayouts.titleY, 3);
        }
    }

    /**
     * Draws the fade and steps it once per call while fadeActive is set; with fadeActive false,
     * fadeLevel is left untouched.
     */
    private static void renderFade(Painter graphics) {
        if (StageManager.fadeActive) {
            GameUtils.drawFade(graphics);
            GameUtils.updateFade();
        }
    }

    private void drawPanel(Painter graphics) {
        menu.drawTiledBackground(graphics);            
    }
    private void drawItems(Painter graphics, int[] arr) {
        menu.drawOptionMenu(graphics, arr, cursor);
    }

    /**
     * titleIds and titleIndices pair by position: text 46 shows scoreBreakdown[0] and text 49
     * shows scoreBreakdown[3]; used when subStageMode is 1.
     */
    private static short[] titleIds = { 46, 49 };
    // titleIds 对应的得分索引
    private static byte[] titleIndices = { 0, 3 };
    
    /**
     * Default rows pair labelIds with labelIndices by position: 46 with 0, 47 with 2, 48 with 1
     * and 49 with 3; the loop runs over labelIds, so four rows are drawn.
     */
    private static short[] labelIds = { 46, 47, 48, 49 };

    // labelIds 对应的得分索引
    private static byte[] labelIndices = { 0, 2, 1, 3, 4 };

    /**
     * Static selector values shared by drawSelector, drawScoreboard and resetSelection.
     */
    private static int selectedIndex = 0;
    private static byte pendingFlag = (byte) 0;
    // 选中框矩形，每 4 个一组 {x, y, w, h}
    private static short[][] groundBoundFrame = {
            {110, 150, 20, 20, 90, 130, 60, 60, 60, 100, 120, 120, 32, 72, 176, 176},
            {110, 150, 20, 20, 94, 112, 52, 52, 74, 92, 92, 92, 46, 64, 144, 144},
            {110, 138, 20, 20, 80, 108, 80, 80, 35, 63, 170, 170, -10, 38, 270, 220},
            {10, 10, 50, 50, 90, 90, 115, 115}};

    /**
     * 绘制选中框
     */
    public static void drawSelector(Painter g) {
        // Only row 0 of groundBoundFrame is read and selectedIndex is forced to 3, so entries 12
        // to 15 are always used: (32 + 40, 72 - 40, 176, 176) = (72, 32, 176, 176). The same
        // rectangle is passed to both calls, first in dark blue, then in lighter blue.
        selectedIndex = 3;
        g.setRgb(0, 22, 79);
        // 填充选中背景
        g.fillRect(GameCanvas.groundBoundFrame[0][4 * selectedIndex] + 40,
                GameCanvas.groundBoundFrame[0][4 * selectedIndex + 1] + -40,
                GameCanvas.groundBoundFrame[0][4 * selectedIndex + 2],
                GameCanvas.groundBoundFrame[0][4 * selectedIndex + 3]);
        
        // 选中边框颜色
        g.setRgb(21, 117, 175);
        g.drawRect(GameCanvas.groundBoundFrame[0][4 * selectedIndex ] + 40,
                GameCanvas.groundBoundFrame[0][4 * selectedIndex + 1] + -40,
                GameCanvas.groundBoundFrame[0][4 * selectedIndex + 2],
                GameCanvas.groundBoundFrame[0][4 * selectedIndex + 3]);
    }
    //离开关卡战绩界面
    /**
     * Draws the scoreboard overlay.
     */
    public static void drawScoreboard(Painter p) {
        // The selector box is drawn before any text so the rows appear on top of it.
        p.setFontSize(0);

        drawSelector(p);// Selection indicator
        p.setRgb(182, 195, 255);
        GameCore.drawText(p, "得分统计",  GameConstants.HALF_WIDTH, 44,17);

        // 节奏关卡使用独立的评分表
        if(StageManager.subStageMode == 3) {
            // Rhythm stages list RhythmStage.rankLabels next to RhythmStage.scores at the same
            // index.
            String[] labels = RhythmStage.rankLabels;

            for(int i = 0; i < labels.length; ++i) {
                p.setColor(0);
                // Rows sit 27 apart from y = 68; with four rows the last is at 149, above the
                // separator at 181.
                int y = 44 + 24 + i * 27;

                GameCore.drawText(p, labels[i], 90, y + 1,20);
                GameCore.drawText(p, "" + RhythmStage.scores[i], 240, y+1,24);

                p.setRgb(255, 204, 102);
                GameCore.drawText(p, labels[i], 90, y + 1,20);
                GameCore.drawText(p, "" + RhythmStage.scores[i], 240, y + 1,24);
            }
        } else {
            short[] ids = (StageManager.subStageMode == 1 ) ? titleIds : labelIds;
            byte[]  is = (StageManager.subStageMode == 1 ) ? titleIndices : labelIndices;

            for (int i = 0; i < ids.length; ++i) {
                // Each row is drawn twice at the same spot, first in color 0, then in gold.
                p.setColor(0);
                int y = 44 + 24 + i * 27;

                GameCore.drawTextIndex(p, ids[i], 90, y + 1,20);
                GameCore.drawText(p, "" + StageManager.scoreBreakdown[is[i]], 240, y + 1,24);

                p.setRgb(255, 204, 102);
                GameCore.drawTextIndex(p, ids[i], 90, y + 1,20);
                GameCore.drawText(p, "" + StageManager.scoreBreakdown[is[i]], 240, y + 1,24);
            }
        }

        // Separator Line
        p.setRgb(182, 195, 255);
        p.drawLine(90, 181, 240, 181);
        // Grand Total
        p.setRgb(255, 204, 0);
        // The total label and value are each drawn twice, one pixel apart horizontally, which
        // widens the strokes; the total is scoreBreakdown[4].
        GameCore.drawText(p, "总计", GameConstants.HALF_WIDTH - 1, 186, 24);
        GameCore.drawText(p, "总计", GameConstants.HALF_WIDTH, 186, 24);
        GameCore.drawText(p, "" + StageManager.scoreBreakdown[4], 239, 186, 24);
        GameCore.drawText(p, "" + StageManager.scoreBreakdown[4], 240, 186, 24);

    }
	/**
	 * Only releases stage resources through StageManager.backgroundOverlay; no state changes.
	 */
	public static void resetGame() {
        StageManager.unloadStageResources();
	}
    /**
     * Prepares a stage load: cursor and load progress are reset, this canvas is registered with
     * setGameCanvas, and state 5 is entered so handleInput polls the load each frame.
     */
    private void startGame() {

        this.cursor = 0;
        StageManager.loadProgress = 0;
        StageManager.setGameCanvas(this);
        
        // 进入加载状态
        changeState(5);
        GameCore.setEffects(0,0);

        // Images are loaded after the state change; state 5 unloads them once loading reaches 100.
        screen.loadLoadingScreen();

        // 随机选择加载时显示的文本
        int diffUp = Rng.randomBetween(75, 92);
        screen.currentText = diffUp;
    }

}
