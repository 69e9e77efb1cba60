package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The opening, the title and the main menu (GameCore states 5, 6, 7, 2) and every entry of the menu
 * as GameCore drives GameMenu, played with keys on MicroEmulator's headless device; saved values are
 * read back after a restart of the game.
 */
public class MenuIT {
	static final int CONFIRM = Emulator.LEFT_SOFT, BACK = Emulator.RIGHT_SOFT;
	/** The messages MicroEmulator shows, among them the URL a MIDlet hands to platformRequest. */
	static final List<String> messages = new CopyOnWriteArrayList<String>();
	static {
		Message.addListener((level, title, text, t) -> messages.add(text));
	}

	@After
	public void stop() throws Exception {
		stopGame();
	}

	/** Ends the game as its own exit does (unless it ended itself) and waits for its loop to end. */
	static void stopGame() throws Exception {
		Emulator.exit();
		waitFor("the game loop ends", 5000, () -> !loopRunning());
	}

	static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError(what + " (game state " + Emulator.coreState() + ", loop at " + loopPlace() + ")");
			Thread.sleep(20);
		}
	}

	/** Where the game loop thread is, for a failure message. */
	static String loopPlace() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			StackTraceElement[] st = t.getStackTrace();
			for (StackTraceElement e : st)
				if (e.getClassName().equals("unnamed.GameLoop")) return t.getState() + " " + java.util.Arrays.asList(st).subList(0, Math.min(4, st.length));
		}
		return "none";
	}

	static Object core() throws Exception {
		return Emulator.get("GameCore", "instance");
	}

	static int menuState() throws Exception {
		Object menu = Emulator.field(core(), "menu");
		return menu == null ? -1 : (Integer) Emulator.field(menu, "state");
	}

	static int cursor() throws Exception {
		return (Integer) Emulator.field(Emulator.field(core(), "menu"), "cursor");
	}

	static int[] ints(String className, String field) throws Exception {
		return (int[]) Emulator.get(className, field);
	}

	/** Waits for menu page `state` to take keys (its change-over animation has ended). */
	static void waitMenu(int state) throws Exception {
		waitFor("menu page " + state + " shows", 5000, () -> Emulator.coreState() == 2 && menuState() == state
				&& (Boolean) Emulator.get("GameCore", "spritesVisible"));
	}

	/** On menu page `page`, moves the cursor down to entry `index`. */
	static void moveTo(int page, int index) throws Exception {
		waitMenu(page);
		for (int i = 0; i < 10 && cursor() != index; i++) {
			Emulator.press(Emulator.DOWN);
			waitMenu(page);
		}
		assertEquals("the cursor reaches entry " + index + " of page " + page, index, cursor());
	}

	/** On menu page `page`, moves the cursor down to entry `index` and confirms it. */
	static void choose(int page, int index) throws Exception {
		moveTo(page, index);
		Emulator.press(CONFIRM);
	}

	/** Presses a key that ends the game (the MIDlet is gone before the key could be let go). */
	static void pressToExit(int code) throws Exception {
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(code);
		waitFor("the game ends", 3000, () -> !loopRunning());
	}

	/** Presses the keys one after another. */
	static void keys(int... codes) throws Exception {
		for (int code : codes) Emulator.press(code);
	}

	/** Holds a key for ms milliseconds. */
	static void hold(int code, long ms) throws Exception {
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(code);
		Thread.sleep(ms);
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyReleased(code);
		Thread.sleep(150);
	}

	/**
	 * Presses a key until `done` holds. A key pressed and let go within one frame is not seen, and the
	 * frame that enters a state (loading its images) can be longer than a key press.
	 */
	static void pressUntil(String what, int code, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 3 && !done.call(); i++) {
			Emulator.press(code);
			long end = System.currentTimeMillis() + 1500;
			while (!done.call() && System.currentTimeMillis() < end) Thread.sleep(20);
		}
		waitFor(what, 0, done);
	}

	/** From a (re)started MIDlet: answers the sound prompt (silent) and waits for the opening. */
	static void toOpening() throws Exception {
		assertTrue("the splash shows", Emulator.waitForCoreState(10, 5000));
		waitFor("the sound prompt shows", 8000, () -> (Integer) Emulator.get("GameScreen", "run_state") == 2);
		pressUntil("the prompt takes the answer", BACK, () -> (Integer) Emulator.get("GameScreen", "run_state") != 2);
		waitFor("the opening follows the splash", 10000, () -> Emulator.coreState() == 5);
	}

	/** Starts the game (records as the last run left them if restart) and walks to the main menu. */
	static void toMenu(boolean restart) throws Exception {
		if (restart) Emulator.restart(); else Emulator.start();
		toOpening();
		pressUntil("confirm skips the opening", CONFIRM, () -> Emulator.coreState() != 5);
		pressUntil("confirm leaves the title", CONFIRM, () -> Emulator.coreState() != 6);
		waitMenu(1);
	}

	/** Whether the game loop thread still runs. */
	static boolean loopRunning() {
		return Emulator.loopThread() != null;
	}

	static boolean linkRequested() {
		for (String m : messages) if (m != null && m.indexOf("http://games.example/") >= 0) return true;
		return false;
	}

	@Test
	public void confirmSkipsOpeningAndTitleToTheMainMenu() throws Exception {
		Emulator.start();
		toOpening();
		pressUntil("confirm skips the opening", CONFIRM, () -> Emulator.coreState() != 5);
		assertEquals(6, Emulator.coreState());
		Thread.sleep(1000);
		assertEquals("the title waits for a key", 6, Emulator.coreState());
		pressUntil("confirm leaves the title", CONFIRM, () -> Emulator.coreState() != 6);
		assertTrue("the logo slides up", Emulator.waitForCoreState(7, 1000) || Emulator.coreState() == 2);
		waitMenu(1);
		assertEquals(0, cursor());
		keys(Emulator.DOWN);
		waitMenu(1);
		assertEquals(1, cursor());
		keys(Emulator.UP);
		waitMenu(1);
		keys(Emulator.UP);
		waitMenu(1);
		assertEquals("up from the first entry wraps to the seventh", 6, cursor());
	}

	@Test
	public void openingPlaysToItsEndWithoutAKey() throws Exception {
		Emulator.start();
		toOpening();
		assertTrue("the title follows the whole opening", Emulator.waitForCoreState(6, 25000));
	}

	@Test
	public void musicAndVolumeSettingsAndTheVolumeSurvivesARestart() throws Exception {
		toMenu(false);
		assertEquals("the default volume is 60", 1, ints("GameCore", "progress")[1]);
		choose(1, 3);
		choose(9, 0);
		choose(19, 0);
		assertEquals("confirm on the music entry turns the music on", Boolean.TRUE, Emulator.get("GameCore", "soundFlagA"));
		choose(19, 1);
		assertEquals("the volume goes from 60 to 40", 2, ints("GameCore", "progress")[1]);
		keys(BACK);
		waitMenu(9);
		stopGame();
		Emulator.restart();
		toOpening();
		assertEquals("the volume is read back from x21c", 2, ints("GameCore", "progress")[1]);
		assertEquals(2, Emulator.get("GameCore", "spriteFrame"));
	}

	@Test
	public void resetAllDataDeletesRankingSlotsAndProgressOnlyOnYes() throws Exception {
		toMenu(false);
		ints("GameCore", "progress")[3] = 1;
		Emulator.callBetweenFrames("GameCore", "saveProgress");
		Emulator.set("GameCore", "teamData", new int[31]);
		Emulator.callBetweenFrames("GameCore", "saveSlots");
		((int[][]) Emulator.get("GameCore", "levelRanks"))[0][0] = 99999;
		Emulator.callBetweenFrames("GameCore", "saveLevelData");
		choose(1, 3);
		choose(9, 1);
		choose(20, 0);
		waitMenu(9);
		assertNotNull("no keeps the ranking", Emulator.call("ResourceLoader", "getRecord", "y22b"));
		assertNotNull("no keeps the slots", Emulator.call("ResourceLoader", "getRecord", "x20a"));
		choose(9, 1);
		choose(20, 1);
		waitMenu(1);
		assertNull(Emulator.call("ResourceLoader", "getRecord", "y22b"));
		assertNull(Emulator.call("ResourceLoader", "getRecord", "x20a"));
		assertEquals(0, ints("GameCore", "progress")[3]);
		assertEquals(Boolean.FALSE, Emulator.call("GameCore", "hasAnySlot"));
		assertEquals("the ranking is back to its defaults", 40000, ((int[][]) Emulator.get("GameCore", "levelRanks"))[0][0]);
	}

	@Test
	public void helpPagesScrollAndAboutShowsItsText() throws Exception {
		toMenu(false);
		choose(1, 4);
		choose(11, 0);
		waitMenu(28);
		String[] lines = (String[]) Emulator.get("GameCore", "creditLines");
		assertEquals("text 21 is the first page", "Help page 1", lines[0]);
		assertEquals(Boolean.TRUE, Emulator.get("GameCore", "canScrollDown"));
		hold(Emulator.DOWN, 600);
		assertTrue("holding down scrolls", (Integer) Emulator.get("GameCore", "scrollOffset") > 0);
		assertEquals(Boolean.TRUE, Emulator.get("GameCore", "canScrollUp"));
		hold(Emulator.UP, 1500);
		assertEquals("holding up scrolls back to the top", 0, Emulator.get("GameCore", "scrollOffset"));
		keys(BACK);
		waitMenu(11);
		choose(11, 2);
		waitMenu(30);
		assertEquals("Help page 3", ((String[]) Emulator.get("GameCore", "creditLines"))[0]);
		keys(BACK);
		waitMenu(11);
		keys(BACK);
		waitMenu(1);
		choose(1, 5);
		waitMenu(12);
		assertEquals("text 55 is the about page", "About", ((String[]) Emulator.get("GameCore", "creditLines"))[0]);
		keys(BACK);
		waitMenu(1);
	}

	@Test
	public void rankingTablesShowTheSavedRecordAfterARestart() throws Exception {
		toMenu(false);
		int[][] ranks = (int[][]) Emulator.get("GameCore", "levelRanks");
		ranks[0][1] = 35000;
		ranks[1][0] = 5000;
		((int[][]) Emulator.get("GameCore", "levelStats"))[1] = new int[] { 'X', 'Y', 'Z' };
		Emulator.callBetweenFrames("GameCore", "saveLevelData");
		stopGame();
		toMenu(true);
		choose(1, 2);
		choose(16, 0);
		waitMenu(33);
		assertArrayEquals(new int[] { 40000, 35000, 20000, 10000 }, ((int[][]) Emulator.get("GameCore", "levelRanks"))[0]);
		assertArrayEquals(new int[] { 'X', 'Y', 'Z' }, ((int[][]) Emulator.get("GameCore", "levelStats"))[1]);
		keys(BACK);
		waitMenu(16);
		choose(16, 1);
		waitMenu(34);
		assertEquals(5000, ((int[][]) Emulator.get("GameCore", "levelRanks"))[1][0]);
		keys(BACK);
		waitMenu(16);
	}

	@Test
	public void moreGamesYesOpensTheLinkAndExits() throws Exception {
		toMenu(false);
		choose(1, 1);
		choose(10, 0);
		waitMenu(1);
		assertFalse("no goes back to the menu", linkRequested());
		choose(1, 1);
		moveTo(10, 1);
		pressToExit(CONFIRM);
		waitFor("the link goes to platformRequest", 3000, MenuIT::linkRequested);
	}

	@Test
	public void exitPromoBackExitsWithoutTheLink() throws Exception {
		toMenu(false);
		choose(1, 6);
		choose(13, 1);
		waitFor("the promo page shows", 3000, () -> menuState() == 43);
		Thread.sleep(300);
		pressToExit(BACK);
		Thread.sleep(300);
		assertFalse(linkRequested());
	}

	@Test
	public void exitPromoConfirmOpensTheLinkAndExits() throws Exception {
		toMenu(false);
		choose(1, 6);
		choose(13, 1);
		waitFor("the promo page shows", 3000, () -> menuState() == 43);
		Thread.sleep(300);
		pressToExit(CONFIRM);
		waitFor("the link goes to platformRequest", 3000, MenuIT::linkRequested);
	}

	@Test
	public void newGameOnAnEmptySlotStartsTheStoryAtTheChosenDifficulty() throws Exception {
		toMenu(false);
		choose(1, 0);
		choose(14, 0);
		choose(3, 1);
		waitMenu(39);
		keys(Emulator.UP);
		waitMenu(39);
		assertEquals("two difficulties before a clear: up from the first wraps to the second", 1, cursor());
		keys(CONFIRM);
		assertTrue("the story starts", Emulator.waitForCoreState(3, 3000));
		assertEquals(1, Emulator.get("GameCore", "currentSlot"));
		assertEquals(1, Emulator.get("GameCore", "difficulty"));
		int[] team = ints("GameCore", "teamData");
		assertEquals("difficulty 1", 1, team[5]);
		assertEquals("two lives at difficulty 1", 2, team[7]);
	}

	@Test
	public void aUsedSlotIsOverwrittenOnlyOnYes() throws Exception {
		toMenu(false);
		int[] team = new int[31];
		team[8] = 777;
		Emulator.set("GameCore", "teamData", team);
		Emulator.set("GameCore", "currentSlot", 1);
		Emulator.callBetweenFrames("GameCore", "saveSlots");
		choose(1, 0);
		choose(14, 1);
		choose(3, 1);
		choose(38, 0);
		waitMenu(3);
		assertEquals("no keeps the slot", Boolean.TRUE, Emulator.call("GameCore", "isSlotFilled", 1));
		choose(3, 1);
		choose(38, 1);
		waitMenu(39);
		assertEquals("yes empties the slot", Boolean.FALSE, Emulator.call("GameCore", "isSlotFilled", 1));
		assertEquals(Boolean.FALSE, Emulator.call("GameCore", "hasAnySlot"));
	}

	@Test
	public void continueStartsTheStoryWithAFilledSlotsDataAfterARestart() throws Exception {
		toMenu(false);
		int[] team = new int[31];
		team[0] = 3;
		team[5] = 2;
		team[7] = 1;
		team[8] = 4321;
		Emulator.set("GameCore", "teamData", team);
		Emulator.set("GameCore", "currentSlot", 2);
		Emulator.callBetweenFrames("GameCore", "saveSlots");
		stopGame();
		toMenu(true);
		choose(1, 0);
		choose(14, 0);
		choose(36, 0);
		Thread.sleep(300);
		assertEquals("an empty slot does not continue", 2, Emulator.coreState());
		keys(Emulator.UP, CONFIRM);
		assertTrue("the story starts", Emulator.waitForCoreState(3, 3000));
		int[] now = ints("GameCore", "teamData");
		assertEquals("the slot's stage", 3, now[0]);
		assertEquals("the slot's difficulty", 2, now[5]);
		assertEquals("the slot's score", 4321, now[8]);
		assertEquals(2, Emulator.get("GameCore", "difficulty"));
	}
}
