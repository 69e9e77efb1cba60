package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Playing a story stage (GameCore state 3) as GameCore drives GameCanvas and StageManager, with keys
 * on MicroEmulator's headless device: new game and continue from the menu, the loading screen, play
 * on stage 1 (/stage1.*: start ledge y 336 x 0..239, main ground y 432, end plateau y 336 from x
 * 2160 with the exit zone at x 2265), the pause menu, the goal, tally, save and next stage, time out,
 * lives and game over.
 */
public class StageIT {
	static final int CONFIRM = Emulator.CONFIRM, BACK = Emulator.BACK, WEAPON = 'u';

	@After
	public void stop() throws Exception {
		Emulator.stopGame();
	}

	static Object canvas() throws Exception {
		return Emulator.field(Emulator.core(), "scene");
	}

	static int canvasState() throws Exception {
		Object c = canvas();
		return c == null ? -1 : (Integer) Emulator.field(c, "state");
	}

	/** Waits for GameCanvas state `state` and for the end of the frame that entered it. */
	static void waitCanvas(int state, long ms) throws Exception {
		Emulator.waitFor("GameCanvas reaches state " + state, ms, () -> canvasState() == state);
		Emulator.nextFrame();
	}

	static int stat(String field) throws Exception {
		return ((Number) Emulator.get("StageManager", field)).intValue();
	}

	/** A slot record (GameCore.teamData) for stage index `stage`, saved at (x, y) with `lives`. */
	static int[] record(int stage, int x, int y, int lives) {
		int[] team = new int[31];
		team[0] = stage;
		team[7] = lives;
		team[15] = x;
		team[16] = y;
		return team;
	}

	/**
	 * Starts the game and continues a slot saved in stage `stage` at (x, y), the short way: from the
	 * splash straight to the title (texts, soft-key sprites) and the menu through GameCore.setState,
	 * then, once the main menu takes keys, GameMenu's continue action (-7) on slot 0; waits until
	 * the stage plays.
	 */
	static void play(int stage, int x, int y, int lives) throws Exception {
		play(record(stage, x, y, lives));
	}

	/** As play(stage, x, y, lives), with a whole slot record. */
	static void play(int[] team) throws Exception {
		continueSlot(team);
		waitCanvas(1, 8000);
	}

	/** Starts the game, goes to the menu and continues `team` from slot 0 (GameMenu action -7). */
	static void continueSlot(int[] team) throws Exception {
		Emulator.start();
		assertTrue("the splash shows", Emulator.waitForCoreState(10, 5000));
		Emulator.callBetweenFrames(Emulator.core(), "setState", 6);
		Emulator.callBetweenFrames(Emulator.core(), "setState", 2);
		Emulator.waitMenu(1);
		((int[][]) Emulator.get("GameCore", "saveSlots"))[0] = team;
		Emulator.set("GameCore", "currentSlot", 0);
		Emulator.callBetweenFrames(Emulator.field(Emulator.core(), "menu"), "setState", -7);
	}

	/** The colour (0xRRGGBB) of a pixel of the screen as the game last drew it. */
	static int pixel(int x, int y) throws Exception {
		java.lang.reflect.Field f = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
		f.setAccessible(true);
		int[] rgb = new int[1];
		((javax.microedition.lcdui.Image) f.get(Emulator.get("ResourceLoader", "canvas"))).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void newGameLoadsTheFirstStageBehindTheLoadingScreen() throws Exception {
		Emulator.toMenu(false, false);
		MenuIT.choose(1, 0);
		MenuIT.choose(14, 0);
		MenuIT.choose(3, 0);
		MenuIT.choose(39, 0);
		assertTrue("the story starts", Emulator.waitForCoreState(3, 3000));
		waitCanvas(5, 2000);
		Emulator.waitFor("the loading screen shows its picture", 3000, () -> Emulator.field(Emulator.core(), "chara") != null);
		int tip = Emulator.num(Emulator.core(), "currentText");
		assertTrue("a tip from texts 75..91", tip >= 75 && tip <= 91);
		Emulator.waitFor("the stage has loaded", 8000, () -> canvasState() != 5);
		assertEquals("the first stage of the story", 0, stat("stageType"));
		assertEquals(100, Emulator.call("StageManager", "getProgressPercent"));
		assertNotNull(Emulator.player());
		Emulator.waitFor("the loading screen is released", 3000, () -> Emulator.field(Emulator.core(), "chara") == null);
		int frames = stat("frameCount");
		Emulator.waitFor("the stage runs", 3000, () -> stat("frameCount") > frames + 5);
	}

	@Test
	public void onStageOneThePlayerWalksJumpsAttacksChangesWeaponAndPicksUpItems() throws Exception {
		play(1, 120, 331, 3);
		Object p = Emulator.player();
		Emulator.waitFor("the HUD draws the energy bar", 3000, () -> pixel(60, 15) == 0x3cdc50);
		int camera = Emulator.num(Emulator.get("Camera", "position"), "offsetX");
		Emulator.holdUntil("right walks right over the item at x 200", Emulator.RIGHT, 5000, () -> Emulator.num(p, "posX") > 210);
		Emulator.waitFor("the camera follows", 3000, () -> Emulator.num(Emulator.get("Camera", "position"), "offsetX") > camera);
		Emulator.waitFor("walking over the item picks it up", 3000, () -> ((boolean[]) Emulator.get("StageManager", "equippedFlags"))[7]);
		int points = (Integer) Emulator.call("GameCore", "scaleY", 500);
		Emulator.waitFor("it pays its points", 3000, () -> stat("bonusScore") == points);
		Emulator.waitFor("the player stands", 2000, () -> Emulator.num(p, "state") == 0);
		int ground = Emulator.num(p, "posY");
		Emulator.pressUntil("up jumps", Emulator.UP, () -> Emulator.num(p, "posY") < ground - 20);
		Emulator.waitFor("the jump lands", 3000, () -> Emulator.num(p, "posY") == ground && Emulator.num(p, "state") == 0);
		Emulator.holdUntil("fire swings the weapon", Emulator.FIRE, 3000, () -> java.util.Arrays.asList(3, 7, 26, 30).contains(Emulator.num(p, "state")));
		Emulator.waitFor("the swing ends", 3000, () -> Emulator.num(p, "state") == 0);
		Emulator.pressUntil("the weapon changes", WEAPON, () -> Emulator.num(p, "weapon") == 1);
		Object hud = ((Object[]) Emulator.get("StageManager", "hudSprites"))[4];
		Emulator.waitEquals("the HUD shows the second weapon", 14, () -> ((short[]) Emulator.field(hud, "state"))[1]);
	}

	@Test
	public void pauseFreezesTheStageAndResumeGoesOn() throws Exception {
		play(1, 40, 331, 3);
		pause();
		waitCanvas(2, 3000);
		int frames = stat("frameCount");
		Thread.sleep(400);
		assertEquals("the stage stands still", frames, stat("frameCount"));
		leave(2, CONFIRM);
		waitCanvas(1, 3000);
		Emulator.waitFor("the stage runs again", 3000, () -> stat("frameCount") > frames);
		pause();
		leave(2, BACK);
		waitCanvas(1, 3000);
	}

	/** The right soft key pauses the stage. */
	static void pause() throws Exception {
		Emulator.pressUntil("the right soft key pauses", BACK, () -> canvasState() == 2);
	}

	/**
	 * Presses a key on canvas page `state` until the page is left: a page clears the keys at the
	 * end of each of its frames, so a key that comes in during a frame is lost.
	 */
	static void leave(int state, int code) throws Exception {
		waitTakingKeys(state, "page " + state);
		Emulator.pressUntil("the key leaves page " + state, code, () -> canvasState() != state);
	}

	/** Waits for canvas state `state`, then until its page (`what`) takes keys. */
	static void waitTakingKeys(int state, String what) throws Exception {
		waitCanvas(state, 3000);
		Emulator.waitFor(what + " takes keys", 3000, () -> (Boolean) Emulator.get("GameCore", "spritesVisible"));
	}

	/** On the canvas page `state` (the pause menu 2, a question), moves to entry `index` and confirms it. */
	static void entry(int state, int index) throws Exception {
		waitTakingKeys(state, "page " + state);
		for (int i = 0; i < 6 && Emulator.num(canvas(), "cursor") != index; i++) {
			int before = Emulator.num(canvas(), "cursor");
			Emulator.pressUntil("down moves the cursor", Emulator.DOWN, () -> Emulator.num(canvas(), "cursor") != before);
		}
		assertEquals(index, Emulator.num(canvas(), "cursor"));
		leave(state, CONFIRM);
	}

	@Test
	public void pauseMenuOpensSoundAndHelpAndComesBack() throws Exception {
		play(1, 40, 331, 3);
		pause();
		entry(2, 1);
		leave(9, BACK);
		entry(2, 2);
		leave(10, CONFIRM);
		waitCanvas(13, 3000);
		Emulator.waitFor("the help page ends its scroll", 5000, () -> (Boolean) Emulator.call(Emulator.core(), "isDefaultMode"));
		Emulator.pressUntil("back leaves the help page", BACK, () -> canvasState() != 13);
		leave(10, BACK);
		leave(2, BACK);
		waitCanvas(1, 3000);
	}

	@Test
	public void pauseQuitsToTheTitleOnlyOnYes() throws Exception {
		play(1, 40, 331, 3);
		pause();
		entry(2, 3);
		entry(11, 0);
		waitCanvas(2, 3000);
		entry(2, 3);
		entry(11, 1);
		Emulator.waitFor("yes goes back to the menu", 2000, () -> Emulator.coreState() == 2 && canvas() == null);
		assertNull("the stage is released", Emulator.get("StageManager", "player"));
	}

	@Test
	public void pauseExitOpensThePromoPage() throws Exception {
		play(1, 40, 331, 3);
		pause();
		entry(2, 4);
		entry(12, 1);
		Emulator.waitFor("yes opens the promo page", 2000, () -> Emulator.coreState() == 2 && Emulator.menuState() == 43);
	}

	@Test
	public void theGoalTalliesSavesAndLoadsTheNextStageWhichContinuesAfterARestart() throws Exception {
		play(1, 2230, 331, 3);
		Emulator.set("StageManager", "killCount", (byte) 3);
		Emulator.holdUntil("the player reaches the exit", Emulator.RIGHT, 5000, () -> canvasState() != 1);
		waitCanvas(23, 3000);
		Emulator.waitFor("the player walks out", 3000, () -> Emulator.num(Emulator.player(), "posX") > 2265);
		waitCanvas(16, 4000);
		int[] tally = (int[]) Emulator.get("StageManager", "scoreBreakdown");
		assertTrue("a time bonus", tally[3] > 0);
		assertEquals("the stage total", tally[0] + tally[1] + tally[2] + tally[3], tally[4]);
		Thread.sleep(300);
		assertEquals("the tally waits for a key", 16, canvasState());
		Emulator.pressUntil("fire ends the tally", Emulator.FIRE, () -> canvasState() != 16);
		waitCanvas(18, 4000);
		int[] slot = ((int[][]) Emulator.get("GameCore", "saveSlots"))[0];
		assertEquals("the next stage is saved", 2, slot[0]);
		assertEquals("with the score", tally[5], slot[8]);
		assertEquals("and the lives", 3, slot[7]);
		assertEquals("its timer starts anew", 0, slot[6]);
		Emulator.waitFor("the next stage loads", 5000, () -> stat("stageType") == 2 && canvasState() != 18);
		Emulator.waitFor("and plays", 8000, () -> canvasState() != 5);
		Emulator.stopGame();
		Emulator.toMenu(true, false);
		MenuIT.choose(1, 0);
		MenuIT.choose(14, 0);
		MenuIT.choose(36, 0);
		assertTrue(Emulator.waitForCoreState(3, 3000));
		Emulator.waitFor("the saved stage loads", 8000, () -> canvasState() != 5 && canvasState() != 0);
		assertEquals(2, stat("stageType"));
		assertEquals(tally[5], ((int[]) Emulator.get("GameCore", "teamData"))[8]);
	}

	@Test
	public void timeOutCostsALifeAndRestartsTheStage() throws Exception {
		play(1, 40, 331, 2);
		int limit = (Integer) Emulator.call("StageManager", "getTimeLimit");
		Emulator.set("StageManager", "startTick", limit - 3);
		waitCanvas(32, 2000);
		waitCanvas(1, 5000);
		assertEquals(1, stat("lives"));
		assertEquals("the life is saved", 1, ((int[][]) Emulator.get("GameCore", "saveSlots"))[0][7]);
		assertTrue("the timer starts anew", stat("startTick") < 60);
		assertEquals("back at the start", 40, Emulator.num(Emulator.player(), "posX"));
	}

	@Test
	public void losingAllEnergyWithNoLifeLeftIsGameOver() throws Exception {
		play(1, 40, 331, 0);
		Emulator.callBetweenFrames(Emulator.player(), "applyDamage", 10000);
		waitCanvas(21, 5000);
		assertTrue("game over goes back to the menu", Emulator.waitForCoreState(2, 6000));
		int[] slot = ((int[][]) Emulator.get("GameCore", "saveSlots"))[0];
		assertEquals("the slot's score is cleared", 0, slot[8]);
	}

	/** When the phone hides the game (pauseApp) in a stage, the stage opens its pause menu. */
	@Test
	public void aSystemPauseOpensThePauseMenu() throws Exception {
		play(1, 40, 331, 3);
		Emulator.pauseApp();
		leave(2, BACK);
		waitCanvas(1, 3000);
	}
}
