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
		MenuIT.stopGame();
	}

	/** The credits' frame cursor (CreditsScene's AnimationPlayer). */
	private static Object creditsPlayer() throws Exception {
		return Emulator.field(Emulator.field(MenuIT.core(), "clearScreen"), "loader");
	}

	private static int creditsFrame() throws Exception {
		return (Integer) Emulator.field(creditsPlayer(), "cursor");
	}

	/** Lets the credits play from frame `from` for `frames` frames. */
	private static void playCredits(int from, int frames) throws Exception {
		do Emulator.setField(creditsPlayer(), "cursor", from); while (creditsFrame() < from);
		MenuIT.waitFor("the credits play on from " + from, 10000, () -> creditsFrame() >= from + frames);
	}

	/** From the main menu, as the stage-9 logic does after a clear of stage 9 at `difficulty`. */
	private static void clearStage9(int difficulty, int score) throws Exception {
		int[] team = new int[31];
		team[5] = difficulty + 1;
		team[8] = score;
		Emulator.set("GameCore", "teamData", team);
		Emulator.setField(MenuIT.core(), "stageIndex", difficulty);
		Emulator.callBetweenFrames(MenuIT.core(), "setState", 11);
		assertEquals(11, Emulator.coreState());
	}

	private static int[][] ranks() throws Exception {
		return (int[][]) Emulator.get("GameCore", "levelRanks");
	}

	private static int[][] names() throws Exception {
		return (int[][]) Emulator.get("GameCore", "levelStats");
	}

	@Test
	public void creditsPlayToTheEndThenAnyKeyReturnsToTheMenu() throws Exception {
		MenuIT.toMenu(false);
		clearStage9(0, 100);
		playCredits(0, 20);
		playCredits(295, 12);
		playCredits(435, 12);
		playCredits(738, 14);
		playCredits(825, 8);
		Emulator.press(Emulator.DOWN);
		assertEquals("keys do nothing before the last frame", 11, Emulator.coreState());
		MenuIT.waitFor("the credits reach their last frame", 5000, () -> creditsFrame() == 866);
		Thread.sleep(500);
		assertEquals("the last frame is held", 866, creditsFrame());
		assertEquals(11, Emulator.coreState());
		Emulator.press(Emulator.DOWN);
		MenuIT.waitMenu(1);
		assertArrayEquals("a score below the ranking leaves it as it was", new int[] { 40000, 30000, 20000, 10000 }, ranks()[0]);
	}

	@Test
	public void aRankingScoreAsksForANameThatStandsInTheStoryRankingAfterARestart() throws Exception {
		MenuIT.toMenu(false);
		clearStage9(1, 25000);
		Emulator.setField(creditsPlayer(), "cursor", 866);
		Emulator.press(Emulator.FIRE);
		assertTrue("a ranking score asks for a name", Emulator.waitForCoreState(12, 2000));
		// B at the first letter, Z at the second, C at the third (the cursor wraps from the first to the last)
		MenuIT.keys(Emulator.DOWN, Emulator.RIGHT, Emulator.UP, Emulator.LEFT, Emulator.LEFT, Emulator.DOWN, Emulator.DOWN);
		Emulator.press(Emulator.LEFT_SOFT);
		MenuIT.waitMenu(1);
		MenuIT.stopGame();
		MenuIT.toMenu(true);
		MenuIT.choose(1, 2);
		MenuIT.choose(16, 0);
		MenuIT.waitMenu(33);
		assertArrayEquals(new int[] { 40000, 30000, 25000, 20000 }, ranks()[0]);
		assertArrayEquals(new int[] { 'B', 'Z', 'C' }, names()[2]);
		assertArrayEquals("the entry's difficulty", new int[] { 1, 1, 1, 0 }, (int[]) Emulator.get("GameCore", "levelCounts"));
	}

	@Test
	public void aTopScoreGoesFirstAndPushesTheLastEntryOut() throws Exception {
		MenuIT.toMenu(false);
		int[] team = new int[31];
		team[8] = 40000;
		Emulator.set("GameCore", "teamData", team);
		Emulator.setField(MenuIT.core(), "stageIndex", 2);
		Emulator.callBetweenFrames(MenuIT.core(), "setState", 12);
		MenuIT.keys(Emulator.DOWN, Emulator.DOWN);
		Emulator.press(Emulator.LEFT_SOFT);
		MenuIT.waitMenu(1);
		assertArrayEquals("an equal score goes above the old one", new int[] { 40000, 40000, 30000, 20000 }, ranks()[0]);
		assertArrayEquals(new int[] { 'C', 'A', 'A' }, names()[0]);
		assertArrayEquals(new int[] { 'A', 'A', 'A' }, names()[1]);
		assertArrayEquals(new int[] { 'C', 'C', 'C' }, names()[3]);
		assertArrayEquals(new int[] { 2, 1, 1, 0 }, (int[]) Emulator.get("GameCore", "levelCounts"));
	}

	@Test
	public void aClearAtTheSecondDifficultyOpensTheModeSelectAndTheThirdDifficulty() throws Exception {
		MenuIT.toMenu(false);
		int[] progress = MenuIT.ints("GameCore", "progress");
		progress[2] = 1;
		assertEquals("a clear at the first difficulty opens the mode select", Boolean.TRUE, Emulator.call("GameCore", "hasProgress"));
		assertEquals("but not the third difficulty", Boolean.FALSE, Emulator.call("GameCore", "isHardUnlocked"));
		progress[2] = 0;
		progress[3] = 1;
		Emulator.callBetweenFrames("GameCore", "saveProgress");
		MenuIT.stopGame();
		MenuIT.toMenu(true);
		MenuIT.choose(1, 0);
		MenuIT.waitMenu(7);
		MenuIT.choose(7, 0);
		MenuIT.choose(14, 0);
		MenuIT.choose(3, 0);
		MenuIT.choose(39, 2);
		assertTrue("the story starts", Emulator.waitForCoreState(3, 3000));
		assertEquals(2, Emulator.get("GameCore", "difficulty"));
		assertEquals("one life at the third difficulty", 1, MenuIT.ints("GameCore", "teamData")[7]);
	}
}
