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
	static final int CONFIRM = Emulator.LEFT_SOFT, BACK = Emulator.RIGHT_SOFT, WEAPON = 'u';

	@After
	public void stop() throws Exception {
		stopGame();
	}

	/**
	 * Ends the game and waits until its loop thread has ended. MicroEmulator stops serving the repaints
	 * of an ended MIDlet, so a loop caught in its last flushGraphics would wait there for good (and
	 * be mistaken for the next game's loop): it is interrupted, which ends that wait.
	 */
	static void stopGame() throws Exception {
		Emulator.stop();
		MenuIT.waitFor("the ended game's loop ends", 5000, () -> {
			boolean running = false;
			for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement e : t.getValue())
					if (e.getClassName().equals("unnamed.GameLoop")) {
						running = true;
						if (t.getKey().getState() == Thread.State.WAITING) t.getKey().interrupt();
					}
			return !running;
		});
	}

	static Object canvas() throws Exception {
		return Emulator.field(MenuIT.core(), "scene");
	}

	static int canvasState() throws Exception {
		Object c = canvas();
		return c == null ? -1 : (Integer) Emulator.field(c, "state");
	}

	static void waitCanvas(int state, long ms) throws Exception {
		MenuIT.waitFor("GameCanvas reaches state " + state, ms, () -> canvasState() == state);
	}

	static Object player() throws Exception {
		return Emulator.get("StageManager", "player");
	}

	static int num(Object target, String field) throws Exception {
		return ((Number) Emulator.field(target, field)).intValue();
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
		Emulator.callBetweenFrames(MenuIT.core(), "setState", 6);
		Emulator.callBetweenFrames(MenuIT.core(), "setState", 2);
		MenuIT.waitMenu(1);
		((int[][]) Emulator.get("GameCore", "saveSlots"))[0] = team;
		Emulator.set("GameCore", "currentSlot", 0);
		Emulator.callBetweenFrames(Emulator.field(MenuIT.core(), "menu"), "setState", -7);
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
		MenuIT.toMenu(false);
		MenuIT.choose(1, 0);
		MenuIT.choose(14, 0);
		MenuIT.choose(3, 0);
		MenuIT.choose(39, 0);
		assertTrue("the story starts", Emulator.waitForCoreState(3, 3000));
		waitCanvas(5, 2000);
		assertNotNull("the loading screen shows its picture", Emulator.field(MenuIT.core(), "chara"));
		int tip = num(MenuIT.core(), "currentText");
		assertTrue("a tip from texts 75..91", tip >= 75 && tip <= 91);
		MenuIT.waitFor("the stage has loaded", 8000, () -> canvasState() != 5);
		assertEquals("the first stage of the story", 0, stat("stageType"));
		assertEquals(100, Emulator.call("StageManager", "getProgressPercent"));
		assertNotNull(player());
		assertNull("the loading screen is released", Emulator.field(MenuIT.core(), "chara"));
		int frames = stat("frameCount");
		MenuIT.waitFor("the stage runs", 3000, () -> stat("frameCount") > frames + 5);
	}

	@Test
	public void onStageOneThePlayerWalksJumpsAttacksChangesWeaponAndPicksUpItems() throws Exception {
		play(1, 120, 331, 3);
		Object p = player();
		MenuIT.waitFor("the HUD draws the energy bar", 1000, () -> pixel(60, 15) == 0x3cdc50);
		int x = num(p, "posX"), camera = num(Emulator.get("Camera", "position"), "offsetX");
		MenuIT.hold(Emulator.RIGHT, 1200);
		assertTrue("right walks right", num(p, "posX") > x + 60);
		assertTrue("the camera follows", num(Emulator.get("Camera", "position"), "offsetX") > camera);
		assertTrue("walking over the item at x 200 picks it up", ((boolean[]) Emulator.get("StageManager", "equippedFlags"))[7]);
		MenuIT.waitFor("it pays its points", 1000, () -> stat("bonusScore") == (Integer) Emulator.call("GameCore", "scaleY", 500));
		MenuIT.waitFor("the player stands", 2000, () -> num(p, "state") == 0);
		int ground = num(p, "posY");
		Emulator.press(Emulator.UP);
		MenuIT.waitFor("up jumps", 1000, () -> num(p, "posY") < ground - 20);
		MenuIT.waitFor("the jump lands", 3000, () -> num(p, "posY") == ground && num(p, "state") == 0);
		Emulator.press(Emulator.FIRE);
		assertEquals("fire swings the weapon", Boolean.TRUE, Emulator.call(p, "isAttackState"));
		MenuIT.waitFor("the swing ends", 3000, () -> num(p, "state") == 0);
		Emulator.press(WEAPON);
		assertEquals("the weapon changes", 1, Emulator.call(p, "getPhase5"));
		Object hud = ((Object[]) Emulator.get("StageManager", "hudSprites"))[4];
		assertEquals("the HUD shows the second weapon", 14, Emulator.call(hud, "getRow"));
	}

	@Test
	public void pauseFreezesTheStageAndResumeGoesOn() throws Exception {
		play(1, 40, 331, 3);
		Emulator.press(BACK);
		waitCanvas(2, 1000);
		int frames = stat("frameCount");
		Thread.sleep(400);
		assertEquals("the stage stands still", frames, stat("frameCount"));
		MenuIT.waitFor("the pause menu takes keys", 2000, () -> (Boolean) Emulator.get("GameCore", "spritesVisible"));
		Emulator.press(CONFIRM);
		waitCanvas(1, 1000);
		MenuIT.waitFor("the stage runs again", 2000, () -> stat("frameCount") > frames);
		Emulator.press(BACK);
		waitTakingKeys(2, "the pause menu");
		Emulator.press(BACK);
		waitCanvas(1, 1000);
	}

	/** Waits for canvas state `state`, then until its page (`what`) takes keys. */
	static void waitTakingKeys(int state, String what) throws Exception {
		waitCanvas(state, 1000);
		MenuIT.waitFor(what + " takes keys", 2000, () -> (Boolean) Emulator.get("GameCore", "spritesVisible"));
	}

	/** In the pause menu, moves to entry `index` and confirms it. */
	static void pauseEntry(int index) throws Exception {
		MenuIT.waitFor("the pause menu takes keys", 2000, () -> canvasState() == 2 && (Boolean) Emulator.get("GameCore", "spritesVisible"));
		for (int i = 0; i < 6 && num(canvas(), "cursor") != index; i++) Emulator.press(Emulator.DOWN);
		assertEquals(index, num(canvas(), "cursor"));
		Emulator.press(CONFIRM);
	}

	@Test
	public void pauseMenuOpensSoundAndHelpAndComesBack() throws Exception {
		play(1, 40, 331, 3);
		Emulator.press(BACK);
		pauseEntry(1);
		waitTakingKeys(9, "the page");
		Emulator.press(BACK);
		pauseEntry(2);
		waitTakingKeys(10, "the page");
		Emulator.press(CONFIRM);
		waitCanvas(13, 1000);
		MenuIT.waitFor("the help page ends its scroll", 5000, () -> (Boolean) Emulator.call(MenuIT.core(), "isDefaultMode"));
		Emulator.press(BACK);
		waitTakingKeys(10, "the page");
		Emulator.press(BACK);
		waitTakingKeys(2, "the pause menu");
		Emulator.press(BACK);
		waitCanvas(1, 1000);
	}

	@Test
	public void pauseQuitsToTheTitleOnlyOnYes() throws Exception {
		play(1, 40, 331, 3);
		Emulator.press(BACK);
		pauseEntry(3);
		waitTakingKeys(11, "the question");
		Emulator.press(CONFIRM);
		waitCanvas(2, 1000);
		pauseEntry(3);
		waitTakingKeys(11, "the question");
		MenuIT.keys(Emulator.DOWN, CONFIRM);
		MenuIT.waitFor("yes goes back to the menu", 2000, () -> Emulator.coreState() == 2 && canvas() == null);
		assertNull("the stage is released", Emulator.get("StageManager", "player"));
	}

	@Test
	public void pauseExitOpensThePromoPage() throws Exception {
		play(1, 40, 331, 3);
		Emulator.press(BACK);
		pauseEntry(4);
		waitTakingKeys(12, "the question");
		MenuIT.keys(Emulator.DOWN, CONFIRM);
		MenuIT.waitFor("yes opens the promo page", 2000, () -> Emulator.coreState() == 2 && MenuIT.menuState() == 43);
	}

	@Test
	public void theGoalTalliesSavesAndLoadsTheNextStageWhichContinuesAfterARestart() throws Exception {
		play(1, 2230, 331, 3);
		Emulator.set("StageManager", "killCount", (byte) 3);
		MenuIT.hold(Emulator.RIGHT, 800);
		waitCanvas(23, 3000);
		assertTrue("the player walks out", num(player(), "posX") > 2265);
		waitCanvas(16, 4000);
		int[] tally = (int[]) Emulator.get("StageManager", "scoreBreakdown");
		assertTrue("a time bonus", tally[3] > 0);
		assertEquals("the stage total", tally[0] + tally[1] + tally[2] + tally[3], tally[4]);
		Thread.sleep(300);
		assertEquals("the tally waits for a key", 16, canvasState());
		Emulator.press(Emulator.FIRE);
		waitCanvas(18, 4000);
		int[] slot = ((int[][]) Emulator.get("GameCore", "saveSlots"))[0];
		assertEquals("the next stage is saved", 2, slot[0]);
		assertEquals("with the score", tally[5], slot[8]);
		assertEquals("and the lives", 3, slot[7]);
		assertEquals("its timer starts anew", 0, slot[6]);
		MenuIT.waitFor("the next stage loads", 5000, () -> stat("stageType") == 2 && canvasState() != 18);
		MenuIT.waitFor("and plays", 8000, () -> canvasState() != 5);
		stopGame();
		MenuIT.toMenu(true);
		MenuIT.choose(1, 0);
		MenuIT.choose(14, 0);
		MenuIT.choose(36, 0);
		assertTrue(Emulator.waitForCoreState(3, 3000));
		MenuIT.waitFor("the saved stage loads", 8000, () -> canvasState() != 5 && canvasState() != 0);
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
		assertEquals("back at the start", 40, num(player(), "posX"));
	}

	@Test
	public void losingAllEnergyWithNoLifeLeftIsGameOver() throws Exception {
		play(1, 40, 331, 0);
		Emulator.callBetweenFrames(player(), "applyDamage", 10000);
		waitCanvas(21, 5000);
		assertTrue("game over goes back to the menu", Emulator.waitForCoreState(2, 6000));
		int[] slot = ((int[][]) Emulator.get("GameCore", "saveSlots"))[0];
		assertEquals("the slot's score is cleared", 0, slot[8]);
	}
}
