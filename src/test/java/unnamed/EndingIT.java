package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * After stage 9: the ending and staff roll (GameCore state 11, CreditsScene over /end/eded.kti), the
 * name entry of a ranking score (state 12) and its place in the story ranking, and what a clear
 * unlocks. The states are entered as the stage-9 logic enters them, through GameCore.setState, with
 * teamData and the progress flags as a clear of stage 9 leaves them.
 */
public class EndingIT {
	@After
	public void stop() throws Exception {
		Emulator.stopGame();
	}

	/** The credits' frame cursor (CreditsScene's AnimationPlayer). */
	private static Object creditsPlayer() throws Exception {
		return Emulator.field(Emulator.field(Emulator.core(), "clearScreen"), "loader");
	}

	private static int creditsFrame() throws Exception {
		return (Integer) Emulator.field(creditsPlayer(), "cursor");
	}

	/** Lets the credits play from frame `from` for `frames` frames. */
	private static void playCredits(int from, int frames) throws Exception {
		do Emulator.setField(creditsPlayer(), "cursor", from); while (creditsFrame() < from);
		Emulator.waitFor("the credits play on from " + from, 10000, () -> creditsFrame() >= from + frames);
	}

	/** From the main menu, as the stage-9 logic does after a clear of stage 9 at `difficulty`. */
	private static void clearStage9(int difficulty, int score) throws Exception {
		int[] team = new int[31];
		team[5] = difficulty + 1;
		team[8] = score;
		Emulator.set("GameCore", "teamData", team);
		Emulator.setField(Emulator.core(), "stageIndex", difficulty);
		Emulator.callBetweenFrames(Emulator.core(), "setState", 11);
		assertEquals(11, Emulator.coreState());
	}

	/** Presses a key of the name entry (GameCore state 12) until the name or its cursor changes. */
	private static void nameKey(int code) throws Exception {
		String before = nameEntry();
		Emulator.pressUntil("the name entry takes the key", code, () -> !nameEntry().equals(before));
	}

	private static String nameEntry() throws Exception {
		return java.util.Arrays.toString((int[]) Emulator.get("GameCore", "nameChars")) + Emulator.field(Emulator.core(), "nameCursor");
	}

	private static int[][] ranks() throws Exception {
		return (int[][]) Emulator.get("GameCore", "levelRanks");
	}

	private static int[][] names() throws Exception {
		return (int[][]) Emulator.get("GameCore", "levelStats");
	}

	@Test
	public void creditsPlayToTheEndThenAnyKeyReturnsToTheMenu() throws Exception {
		Emulator.toMenu(false, false);
		clearStage9(0, 100);
		playCredits(0, 20);
		playCredits(295, 12);
		playCredits(435, 12);
		playCredits(738, 14);
		playCredits(825, 8);
		Emulator.press(Emulator.DOWN);
		assertEquals("keys do nothing before the last frame", 11, Emulator.coreState());
		Emulator.waitFor("the credits reach their last frame", 5000, () -> creditsFrame() == 866);
		Thread.sleep(500);
		assertEquals("the last frame is held", 866, creditsFrame());
		assertEquals(11, Emulator.coreState());
		Emulator.pressUntil("a key returns to the menu", Emulator.DOWN, () -> Emulator.coreState() == 2);
		Emulator.waitMenu(1);
		assertArrayEquals("a score below the ranking leaves it as it was", new int[] { 40000, 30000, 20000, 10000 }, ranks()[0]);
	}

	@Test
	public void aRankingScoreAsksForANameThatStandsInTheStoryRankingAfterARestart() throws Exception {
		Emulator.toMenu(false, false);
		clearStage9(1, 25000);
		do Emulator.setField(creditsPlayer(), "cursor", 866); while (creditsFrame() < 866);
		Emulator.pressUntil("a ranking score asks for a name", Emulator.FIRE, () -> Emulator.coreState() == 12);
		// B at the first letter, Z at the second, C at the third (the cursor wraps from the first to the last)
		for (int key : new int[] { Emulator.DOWN, Emulator.RIGHT, Emulator.UP, Emulator.LEFT, Emulator.LEFT, Emulator.DOWN, Emulator.DOWN })
			nameKey(key);
		Emulator.pressUntil("confirm enters the name", Emulator.LEFT_SOFT, () -> Emulator.coreState() == 2);
		Emulator.waitMenu(1);
		Emulator.stopGame();
		Emulator.toMenu(true, false);
		MenuIT.choose(1, 2);
		MenuIT.choose(16, 0);
		Emulator.waitMenu(33);
		assertArrayEquals(new int[] { 40000, 30000, 25000, 20000 }, ranks()[0]);
		assertArrayEquals(new int[] { 'B', 'Z', 'C' }, names()[2]);
		assertArrayEquals("the entry's difficulty", new int[] { 1, 1, 1, 0 }, (int[]) Emulator.get("GameCore", "levelCounts"));
	}

	@Test
	public void aTopScoreGoesFirstAndPushesTheLastEntryOut() throws Exception {
		Emulator.toMenu(false, false);
		int[] team = new int[31];
		team[8] = 40000;
		Emulator.set("GameCore", "teamData", team);
		Emulator.setField(Emulator.core(), "stageIndex", 2);
		Emulator.callBetweenFrames(Emulator.core(), "setState", 12);
		nameKey(Emulator.DOWN);
		nameKey(Emulator.DOWN);
		Emulator.pressUntil("confirm enters the name", Emulator.LEFT_SOFT, () -> Emulator.coreState() == 2);
		Emulator.waitMenu(1);
		assertArrayEquals("an equal score goes above the old one", new int[] { 40000, 40000, 30000, 20000 }, ranks()[0]);
		assertArrayEquals(new int[] { 'C', 'A', 'A' }, names()[0]);
		assertArrayEquals(new int[] { 'A', 'A', 'A' }, names()[1]);
		assertArrayEquals(new int[] { 'C', 'C', 'C' }, names()[3]);
		assertArrayEquals(new int[] { 2, 1, 1, 0 }, (int[]) Emulator.get("GameCore", "levelCounts"));
	}

	/** A clear opens the mode select; a clear at the second difficulty (1) also the third difficulty. */
	@Test
	public void aClearOpensTheModeSelectAndAClearAtTheSecondDifficultyTheThirdDifficulty() throws Exception {
		Emulator.toMenu(false, false);
		int[] progress = MenuIT.ints("GameCore", "progress");
		progress[2] = 1;
		Emulator.callBetweenFrames("GameCore", "saveProgress");
		Emulator.stopGame();
		Emulator.toMenu(true, false);
		MenuIT.choose(1, 0);
		Emulator.waitMenu(7);
		MenuIT.choose(7, 0);
		MenuIT.choose(14, 0);
		MenuIT.choose(3, 0);
		Emulator.waitMenu(39);
		MenuIT.keys(Emulator.UP);
		Emulator.waitEquals("a clear at the first difficulty: still two difficulties", 1, MenuIT::cursor);
		MenuIT.ints("GameCore", "progress")[3] = 1;
		Emulator.waitMenu(39);
		MenuIT.keys(Emulator.DOWN);
		Emulator.waitEquals("a clear at the second difficulty: a third one", 2, MenuIT::cursor);
		Emulator.waitMenu(39);
		MenuIT.keys(Emulator.LEFT_SOFT);
		assertTrue("the story starts", Emulator.waitForCoreState(3, 3000));
		assertEquals(2, Emulator.get("GameCore", "difficulty"));
		assertEquals("one life at the third difficulty", 1, MenuIT.ints("GameCore", "teamData")[7]);
	}
}
