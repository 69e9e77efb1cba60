/*
 * Each test starts the game on MicroEmulator's headless device, walks menu pages with keys through
 * moveTo and choose, and asserts on GameCore, GameMenu and SoundManager fields and stored records
 * read back by reflection. The @After stop ends the game after every test, so each one starts from
 * a fresh launch. Tests that check saved values stop the game mid-test and start it again, then
 * read the values back. A static listener gathers every message text, so a link handed to
 * platformRequest can be detected. Exits use pressToExit, because the MIDlet is gone before the
 * key could be released.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The opening, the title and the main menu (GameCore states 5, 6, 7, 2) and every entry of the menu
 * as GameCore drives GameMenu, played with keys on MicroEmulator's headless device; saved values are
 * read back after a restart of the game.
 */
public class MenuIT {
	static final int CONFIRM = Emulator.CONFIRM, BACK = Emulator.BACK;
	/** The messages MicroEmulator shows, among them the URL a MIDlet hands to platformRequest. */
	static final List<String> messages = new CopyOnWriteArrayList<String>();
	static {
		// Registered once, when the class loads; no shown code clears the list, so it holds
		// messages from every test run so far in this JVM.
		Message.addListener((level, title, text, t) -> messages.add(text));
	}

	@After
	public void stop() throws Exception {
		Emulator.stopGame();
	}

	static int cursor() throws Exception {
		// Index of the highlighted entry on the current page, read through GameCore's menu object.
		return (Integer) Emulator.field(Emulator.field(Emulator.core(), "menu"), "cursor");
	}

	static int[] ints(String className, String field) throws Exception {
		return (int[]) Emulator.get(className, field);
	}

	/** On menu page `page`, moves the cursor down to entry `index`. */
	static void moveTo(int page, int index) throws Exception {
		Emulator.waitMenu(page);
		// At most ten presses, so a page that never reaches `index` fails the assertion below
		// instead of hanging; each press is repeated until the cursor differs from its value
		// before it, e.g. going from 0 to 3 takes three moves.
		for (int i = 0; i < 10 && cursor() != index; i++) {
			int before = cursor();
			Emulator.pressUntil("down moves the cursor", Emulator.DOWN, () -> cursor() != before);
			// The page is awaited again after each move, as the first test does after each key,
			// before the next press.
			Emulator.waitMenu(page);
		}
		assertEquals("the cursor reaches entry " + index + " of page " + page, index, cursor());
	}

	/** On menu page `page`, moves the cursor down to entry `index` and confirms it. */
	static void choose(int page, int index) throws Exception {
		moveTo(page, index);
		// Only the key is sent; the caller waits for the next page through its own choose, moveTo
		// or waitMenu.
		Emulator.press(CONFIRM);
	}

	/** Presses a key that ends the game (the MIDlet is gone before the key could be let go). */
	static void pressToExit(int code) throws Exception {
		// keyPressed alone, with no release, since the game thread ends while handling it.
		Emulator.display().keyPressed(code);
		// A null loop thread is the sign that the game has ended.
		Emulator.waitFor("the game ends", 3000, () -> Emulator.loopThread() == null);
	}

	/** Presses the keys one after another. */
	static void keys(int... codes) throws Exception {
		for (int code : codes) Emulator.press(code);
	}

	static boolean linkRequested() {
		// Any message holding the promo link's prefix counts as a request.
		for (String m : messages) if (m != null && m.indexOf("http://games.example/") >= 0) return true;
		return false;
	}

	@Test
	public void confirmSkipsOpeningAndTitleToTheMainMenu() throws Exception {
		Emulator.start();
		Emulator.toOpening(false);
		// Confirm is repeated until the opening's state 5 is left; the next assertion checks that
		// it stopped at the title, state 6.
		Emulator.pressUntil("confirm skips the opening", CONFIRM, () -> Emulator.coreState() != 5);
		assertEquals(6, Emulator.coreState());
		// A second with no key shows that the title does not advance on its own.
		Thread.sleep(1000);
		assertEquals("the title waits for a key", 6, Emulator.coreState());
		Emulator.pressUntil("confirm leaves the title", CONFIRM, () -> Emulator.coreState() != 6);
		// The logo slide (state 7) may already be over when polled, so reaching the main menu
		// (state 2) is accepted too.
		assertTrue("the logo slides up", Emulator.waitForCoreState(7, 1000) || Emulator.coreState() == 2);
		Emulator.waitMenu(1);
		assertEquals(0, cursor());
		keys(Emulator.DOWN);
		Emulator.waitEquals("down moves the cursor", 1, MenuIT::cursor);
		Emulator.waitMenu(1);
		keys(Emulator.UP);
		Emulator.waitEquals("up moves it back", 0, MenuIT::cursor);
		Emulator.waitMenu(1);
		keys(Emulator.UP);
		// Up from entry 0 wraps to entry 6, so the main menu page has seven entries.
		Emulator.waitEquals("up from the first entry wraps to the seventh", 6, MenuIT::cursor);
	}

	@Test
	public void openingPlaysToItsEndWithoutAKey() throws Exception {
		Emulator.start();
		Emulator.toOpening(false);
		assertTrue("the title follows the whole opening", Emulator.waitForCoreState(6, 25000));
	}

	@Test
	public void musicAndVolumeSettingsAndTheVolumeSurvivesARestart() throws Exception {
		Emulator.toMenu(false, false);
		// progress[1] holds a volume step, not a percentage: 1 stands for 60 and, after one choice
		// of the volume entry, 2 for 40.
		assertEquals("the default volume is 60", 1, ints("GameCore", "progress")[1]);
		// Main menu entry 3 leads to page 9, whose entry 0 opens the sound page 19.
		choose(1, 3);
		choose(9, 0);
		choose(19, 0);
		Emulator.waitEquals("confirm on the music entry turns the music on", Boolean.TRUE, () -> Emulator.get("GameCore", "soundFlagA"));
		choose(19, 1);
		Emulator.waitEquals("the volume goes from 60 to 40", 2, () -> ints("GameCore", "progress")[1]);
		keys(BACK);
		Emulator.waitMenu(9);
		Emulator.stopGame();
		Emulator.restart();
		Emulator.toOpening(false);
		// The stored value is loaded by the time the opening runs, before any menu is reached.
		assertEquals("the volume is read back from x21c", 2, ints("GameCore", "progress")[1]);
		assertEquals(2, Emulator.get("GameCore", "spriteFrame"));
	}

	@Test
	public void resetAllDataDeletesRankingSlotsAndProgressOnlyOnYes() throws Exception {
		Emulator.toMenu(false, false);
		// Each of the three stores is given content first, so the reset's effect on it can be
		// seen.
		ints("GameCore", "progress")[3] = 1;
		Emulator.callBetweenFrames("GameCore", "saveProgress");
		Emulator.set("GameCore", "teamData", new int[31]);
		Emulator.callBetweenFrames("GameCore", "saveSlots");
		((int[][]) Emulator.get("GameCore", "levelRanks"))[0][0] = 99999;
		Emulator.callBetweenFrames("GameCore", "saveLevelData");
		choose(1, 3);
		choose(9, 1);
		// Entry 0 of the confirm page 20 is no and returns to page 9; entry 1 below is yes and
		// returns to the main menu.
		choose(20, 0);
		Emulator.waitMenu(9);
		assertNotNull("no keeps the ranking", Emulator.call("ResourceLoader", "getRecord", "y22b"));
		assertNotNull("no keeps the slots", Emulator.call("ResourceLoader", "getRecord", "x20a"));
		choose(9, 1);
		choose(20, 1);
		Emulator.waitMenu(1);
		assertNull(Emulator.call("ResourceLoader", "getRecord", "y22b"));
		assertNull(Emulator.call("ResourceLoader", "getRecord", "x20a"));
		assertEquals(0, ints("GameCore", "progress")[3]);
		assertEquals(Boolean.FALSE, Emulator.call("GameCore", "hasAnySlot"));
		// 40000 is also the first default of the ranking, as the ranking test's read-back shows.
		assertEquals("the ranking is back to its defaults", 40000, ((int[][]) Emulator.get("GameCore", "levelRanks"))[0][0]);
	}

	@Test
	public void helpPagesScrollAndAboutShowsItsText() throws Exception {
		Emulator.toMenu(false, false);
		choose(1, 4);
		choose(11, 0);
		Emulator.waitMenu(28);
		// creditLines holds the text of the page now shown; its first line tells which page it is.
		String[] lines = (String[]) Emulator.get("GameCore", "creditLines");
		assertEquals("text 21 is the first page", "Help page 1", lines[0]);
		assertEquals(Boolean.TRUE, Emulator.get("GameCore", "canScrollDown"));
		// Down is held until the offset leaves 0, then up is held until it is back at 0.
		Emulator.holdUntil("holding down scrolls", Emulator.DOWN, 3000, () -> (Integer) Emulator.get("GameCore", "scrollOffset") > 0);
		Emulator.waitEquals("it can scroll back up", Boolean.TRUE, () -> Emulator.get("GameCore", "canScrollUp"));
		Emulator.holdUntil("holding up scrolls back to the top", Emulator.UP, 5000, () -> (Integer) Emulator.get("GameCore", "scrollOffset") == 0);
		keys(BACK);
		Emulator.waitMenu(11);
		choose(11, 2);
		Emulator.waitMenu(30);
		assertEquals("Help page 3", ((String[]) Emulator.get("GameCore", "creditLines"))[0]);
		keys(BACK);
		Emulator.waitMenu(11);
		keys(BACK);
		Emulator.waitMenu(1);
		choose(1, 5);
		Emulator.waitMenu(12);
		assertEquals("text 55 is the about page", "About", ((String[]) Emulator.get("GameCore", "creditLines"))[0]);
		keys(BACK);
		Emulator.waitMenu(1);
	}

	@Test
	public void rankingTablesShowTheSavedRecordAfterARestart() throws Exception {
		Emulator.toMenu(false, false);
		int[][] ranks = (int[][]) Emulator.get("GameCore", "levelRanks");
		// Only place 1 of row 0 and place 0 of row 1 change, so the read-back must show the
		// untouched defaults beside them.
		ranks[0][1] = 35000;
		ranks[1][0] = 5000;
		((int[][]) Emulator.get("GameCore", "levelStats"))[1] = new int[] { 'X', 'Y', 'Z' };
		Emulator.callBetweenFrames("GameCore", "saveLevelData");
		Emulator.stopGame();
		Emulator.toMenu(true, false);
		choose(1, 2);
		choose(16, 0);
		Emulator.waitMenu(33);
		// Row 0 reads 40000, 35000, 20000, 10000: only place 1 was changed, and places 0, 2 and 3
		// kept their defaults.
		assertArrayEquals(new int[] { 40000, 35000, 20000, 10000 }, ((int[][]) Emulator.get("GameCore", "levelRanks"))[0]);
		assertArrayEquals(new int[] { 'X', 'Y', 'Z' }, ((int[][]) Emulator.get("GameCore", "levelStats"))[1]);
		keys(BACK);
		Emulator.waitMenu(16);
		choose(16, 1);
		Emulator.waitMenu(34);
		assertEquals(5000, ((int[][]) Emulator.get("GameCore", "levelRanks"))[1][0]);
		keys(BACK);
		Emulator.waitMenu(16);
	}

	@Test
	public void moreGamesYesOpensTheLinkAndExits() throws Exception {
		Emulator.toMenu(false, false);
		choose(1, 1);
		// Entry 0 of page 10 is no: back to page 1 with no link; entry 1 confirms, opens the link
		// and ends the game.
		choose(10, 0);
		Emulator.waitMenu(1);
		assertFalse("no goes back to the menu", linkRequested());
		choose(1, 1);
		moveTo(10, 1);
		pressToExit(CONFIRM);
		Emulator.waitFor("the link goes to platformRequest", 3000, MenuIT::linkRequested);
	}

	@Test
	public void exitPromoBackExitsWithoutTheLink() throws Exception {
		Emulator.toMenu(false, false);
		choose(1, 6);
		choose(13, 1);
		Emulator.waitFor("the promo page shows", 3000, () -> Emulator.menuState() == 43);
		// The pauses let the promo page settle before the key and let a late message arrive before
		// the check.
		Thread.sleep(300);
		pressToExit(BACK);
		Thread.sleep(300);
		assertFalse(linkRequested());
	}

	@Test
	public void exitPromoConfirmOpensTheLinkAndExits() throws Exception {
		Emulator.toMenu(false, false);
		choose(1, 6);
		choose(13, 1);
		Emulator.waitFor("the promo page shows", 3000, () -> Emulator.menuState() == 43);
		Thread.sleep(300);
		pressToExit(CONFIRM);
		Emulator.waitFor("the link goes to platformRequest", 3000, MenuIT::linkRequested);
	}

	@Test
	public void newGameOnAnEmptySlotStartsTheStoryAtTheChosenDifficulty() throws Exception {
		Emulator.toMenu(false, false);
		choose(1, 0);
		choose(14, 0);
		choose(3, 1);
		Emulator.waitMenu(39);
		keys(Emulator.UP);
		// With no clear saved, the difficulty page has two entries, so up from entry 0 wraps to
		// entry 1, not to entry 6 as on the main menu.
		Emulator.waitEquals("two difficulties before a clear: up from the first wraps to the second", 1, MenuIT::cursor);
		Emulator.waitMenu(39);
		keys(CONFIRM);
		assertTrue("the story starts", Emulator.waitForCoreState(3, 3000));
		assertEquals(1, Emulator.get("GameCore", "currentSlot"));
		assertEquals(1, Emulator.get("GameCore", "difficulty"));
		int[] team = ints("GameCore", "teamData");
		assertEquals("difficulty 1", 1, team[5]);
		// teamData[5] mirrors the difficulty and teamData[7] the lives: two lives at difficulty 1.
		assertEquals("two lives at difficulty 1", 2, team[7]);
	}

	@Test
	public void aUsedSlotIsOverwrittenOnlyOnYes() throws Exception {
		Emulator.toMenu(false, false);
		int[] team = new int[31];
		// A nonzero score at teamData[8] marks slot 1 as used, so choosing it brings the overwrite
		// question, page 38.
		team[8] = 777;
		Emulator.set("GameCore", "teamData", team);
		Emulator.set("GameCore", "currentSlot", 1);
		Emulator.callBetweenFrames("GameCore", "saveSlots");
		choose(1, 0);
		choose(14, 1);
		choose(3, 1);
		// No (entry 0) returns to the slot page 3; yes (entry 1) empties the slot and goes on to
		// the difficulty page 39.
		choose(38, 0);
		Emulator.waitMenu(3);
		assertEquals("no keeps the slot", Boolean.TRUE, Emulator.call("GameCore", "isSlotFilled", 1));
		choose(3, 1);
		choose(38, 1);
		Emulator.waitMenu(39);
		assertEquals("yes empties the slot", Boolean.FALSE, Emulator.call("GameCore", "isSlotFilled", 1));
		assertEquals(Boolean.FALSE, Emulator.call("GameCore", "hasAnySlot"));
	}

	@Test
	public void continueStartsTheStoryWithAFilledSlotsDataAfterARestart() throws Exception {
		Emulator.toMenu(false, false);
		int[] team = new int[31];
		// Slot 2 holds stage 3, difficulty 2, one life and score 4321; each is checked after
		// continuing.
		team[0] = 3;
		team[5] = 2;
		team[7] = 1;
		team[8] = 4321;
		Emulator.set("GameCore", "teamData", team);
		Emulator.set("GameCore", "currentSlot", 2);
		Emulator.callBetweenFrames("GameCore", "saveSlots");
		Emulator.stopGame();
		Emulator.toMenu(true, false);
		choose(1, 0);
		choose(14, 0);
		// Entry 0 is an empty slot, so confirm leaves the core in the menu state 2.
		choose(36, 0);
		Thread.sleep(300);
		assertEquals("an empty slot does not continue", 2, Emulator.coreState());
		choose(36, 2);
		assertTrue("the story starts", Emulator.waitForCoreState(3, 3000));
		int[] now = ints("GameCore", "teamData");
		assertEquals("the slot's stage", 3, now[0]);
		assertEquals("the slot's difficulty", 2, now[5]);
		assertEquals("the slot's score", 4321, now[8]);
		assertEquals(2, Emulator.get("GameCore", "difficulty"));
	}

	/** When the phone hides the game (pauseApp), the menu waits on the pause page until a key, then goes on with its music. */
	@Test
	public void aSystemPauseHoldsTheMenuUntilAKey() throws Exception {
		Emulator.toMenu(false, true);
		// SoundManager's started flag is the sign that music is playing.
		Emulator.waitFor("the menu's music plays", 5000, () -> (Boolean) Emulator.get("SoundManager", "started"));
		Emulator.pauseApp();
		Emulator.waitFor("the game pauses", 3000, () -> Emulator.coreState() == 13);
		Thread.sleep(300);
		assertEquals("the pause page waits for a key", 13, Emulator.coreState());
		assertEquals("the music stops", Boolean.FALSE, Emulator.get("SoundManager", "started"));
		// Down serves as the key here; state 13 is left only for the menu state 2.
		Emulator.pressUntil("a key returns to the menu", Emulator.DOWN, () -> Emulator.coreState() == 2);
		Emulator.waitMenu(1);
		Emulator.waitFor("its music plays again", 5000, () -> (Boolean) Emulator.get("SoundManager", "started"));
	}
}
