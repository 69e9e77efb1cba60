package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * The "100 kill" rhythm stages as the loop drives them: free play from the menu (notes come, the
 * lane keys hit them, the result enters the "100 kill" ranking), retry and quit from the pause
 * menu, and the story interlude before stage 4. The music must really play (on a machine without a
 * sound device, the build points ALSA at stubs/asound.conf), since the notes follow its media time.
 */
public class RhythmStageIT {
	/** Key codes of the lanes 0, 1, 2 (the phone's 4, 5, 6: masks 1040, 2112, 4128). */
	static final int[] LANE_KEYS = { 102, 103, 104 };

	@After
	public void exit() throws Exception {
		Emulator.exit();
	}

	/** Starts the game, answers the sound prompt with "music on" and passes the opening and title. */
	static Object toMenu(boolean fresh) throws Exception {
		if (fresh) Emulator.start();
		else Emulator.restart();
		assertTrue("the splash shows", Emulator.waitForCoreState(10, 5000));
		long end = System.currentTimeMillis() + 8000;
		while (((Integer) Emulator.get("GameScreen", "run_state")).intValue() != 2) {
			assertTrue("the sound prompt shows", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		pressUntil(Emulator.LEFT_SOFT, "the opening shows", () -> Emulator.coreState() == 5);
		pressUntil(Emulator.LEFT_SOFT, "the title shows", () -> Emulator.coreState() == 6);
		pressUntil(Emulator.LEFT_SOFT, "the menu shows", () -> Emulator.coreState() == 2);
		Object menu;
		long end2 = System.currentTimeMillis() + 5000;
		while ((menu = Emulator.field(Emulator.get("GameCore", "instance"), "menu")) == null) {
			assertTrue("the menu is made", System.currentTimeMillis() < end2);
			Thread.sleep(10);
		}
		waitFor(menu, "state", 1, 10000);
		return menu;
	}

	/**
	 * Presses the key until the condition holds (a press made while a frame loads its files can
	 * end before the loop's next key poll).
	 */
	static void pressUntil(int key, String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 5; i++) {
			Emulator.press(key);
			long end = System.currentTimeMillis() + 2000;
			while (System.currentTimeMillis() < end) {
				if (condition.call()) return;
				Thread.sleep(20);
			}
		}
		throw new AssertionError(what);
	}

	/** Returns at the start of the loop's next frame, when the last frame's logic has run whole. */
	static void nextFrame() throws Exception {
		Emulator.betweenFrames(() -> null);
	}

	/** Waits until an int field of a game object has the value. */
	static void waitFor(Object target, String field, int value, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (((Integer) Emulator.field(target, field)).intValue() != value) {
			assertTrue(field + " never became " + value + " (is " + Emulator.field(target, field) + ")",
					System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static int intField(Object target, String field) throws Exception {
		return ((Integer) Emulator.field(target, field)).intValue();
	}

	/** Waits until the loop drives a RhythmStage and returns it. */
	static Object waitForRhythmStage(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		Object s;
		while ((s = Emulator.currentState()) == null || !s.getClass().getSimpleName().equals("RhythmStage")) {
			assertTrue("the rhythm stage starts", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		return s;
	}

	/** Waits through the intro (fade, walk-in, text) and confirms the text; returns at state 4 or 5. */
	static void passIntro(Object stage) throws Exception {
		waitFor(stage, "state", 3, 15000);
		long end = System.currentTimeMillis() + 15000;
		while (intField(stage, "state") == 3) {
			assertTrue("the intro text ends", System.currentTimeMillis() < end);
			if (Boolean.TRUE.equals(Emulator.field(stage, "textDone"))) Emulator.press(LANE_KEYS[1]);
			Thread.sleep(50);
		}
	}

	/** The note track being played. */
	static Object track(Object stage) throws Exception {
		Object[] tracks = (Object[]) Emulator.field(stage, "tracks");
		return tracks[((Integer) Emulator.get("RhythmStage", "currentTrack")).intValue()];
	}

	/** Hits every note of the current track with its lane key as the music reaches it. */
	static int hitTrack(Object stage) throws Exception {
		Object track = track(stage);
		Object[] events = (Object[]) Emulator.field(track, "events");
		int hits = 0;
		for (int i = 0; i < events.length; i++) {
			int time = intField(events[i], "counter");
			int lane = ((Byte) Emulator.field(events[i], "state")).intValue();
			long end = System.currentTimeMillis() + 10000;
			while (intField(track, "clock") < time - 40) {
				assertTrue("the music clock reaches note " + i, System.currentTimeMillis() < end);
				Thread.sleep(2);
			}
			Emulator.tap(LANE_KEYS[lane]);
			Thread.sleep(100);
			if (Boolean.TRUE.equals(Emulator.field(events[i], "active"))) hits++;
		}
		return hits;
	}

	/** Saves the progress record with the game cleared once (free play unlocked) and starts again. */
	static Object toMenuUnlocked() throws Exception {
		toMenu(true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF("5|0|1|1|0|0|");
		Emulator.callBetweenFrames("ResourceLoader", "putRecord", "x21c", bytes.toByteArray());
		Emulator.exit();
		return toMenu(false);
	}

	@Test
	public void freePlayFromTheMenuHitsNotesAndEntersTheRanking() throws Exception {
		Object menu = toMenuUnlocked();
		// main menu entry 0 -> mode select 7 -> "100 kill" (entry 1) -> stage select 15 -> stage 1
		pressUntil(Emulator.LEFT_SOFT, "the mode select shows", () -> intField(menu, "state") == 7);
		pressUntil(Emulator.DOWN, "the cursor moves", () -> intField(menu, "cursor") == 1);
		pressUntil(Emulator.LEFT_SOFT, "the stage select shows", () -> intField(menu, "state") == 15);
		pressUntil(Emulator.LEFT_SOFT, "the stage loads", () -> Emulator.coreState() == 8
				|| Emulator.currentState() != Emulator.get("GameCore", "instance"));
		Object stage = waitForRhythmStage(15000);
		assertEquals(Boolean.TRUE, Emulator.get("GameCore", "debugMode"));
		assertEquals(0, intField(stage, "stageIndex"));

		passIntro(stage);
		assertEquals("music on: play starts at once", 5, intField(stage, "state"));
		assertEquals("every note of the first track is hit", 6, hitTrack(stage));
		assertEquals(6, intField(stage, "score"));
		assertEquals(6, intField(stage, "combo"));

		// the second track's notes pass unplayed: each miss takes 10 health until the stage is lost
		waitFor(stage, "state", 10, 20000);
		nextFrame();
		int[] counts = (int[]) Emulator.get("RhythmStage", "rankCounts");
		assertEquals("hits", 6, counts[0] + counts[1] + counts[2]);
		assertTrue("misses", counts[3] >= 3);
		assertEquals(-1, intField(stage, "health"));
		int total = ((int[]) Emulator.get("StageManager", "scoreBreakdown"))[4];
		int[] scores = (int[]) Emulator.get("RhythmStage", "scores");
		assertEquals(scores[0] + scores[1] + scores[2] + scores[3], total);
		assertEquals("max combo 6", 1200, scores[0]);
		int[][] ranks = (int[][]) Emulator.get("GameCore", "levelRanks");
		int[] stageOf = (int[]) Emulator.get("GameCore", "levelScores");
		// the default table is {4000, 3000, 2000, 1000}: the total (1200 + 30..80 a hit) lands in place 4
		int place = 3;
		assertEquals(total, ranks[1][place]);
		assertEquals(0, stageOf[place]);
		byte[] saved = (byte[]) Emulator.callBetweenFrames("ResourceLoader", "getRecord", "y22b");
		assertEquals("the ranking is saved", total, java.nio.ByteBuffer.wrap(saved).getInt(4 * (12 + 4 + 4 + place)));

		Object core = Emulator.get("GameCore", "instance");
		pressUntil(Emulator.LEFT_SOFT, "the stage hands the loop back", () -> Emulator.currentState() == core);
		assertEquals(2, Emulator.coreState());
		waitFor(menu, "state", 15, 5000);
	}

	@Test
	public void pauseMenuRetriesAndQuits() throws Exception {
		Object menu = toMenu(true);
		// as GameMenu's action 41 does for the first stage
		Emulator.betweenFrames(() -> {
			Emulator.set("GameCore", "debugMode", Boolean.TRUE);
			Emulator.set("GameCore", "playerCount", Integer.valueOf(0));
			Emulator.set("GameCore", "soundEnabled", Boolean.FALSE);
			return Emulator.call(Emulator.get("GameCore", "instance"), "skip");
		});
		Object stage = waitForRhythmStage(15000);
		passIntro(stage);
		assertEquals(5, intField(stage, "state"));
		pressUntil(Emulator.RIGHT_SOFT, "the pause menu shows", () -> intField(stage, "state") == 11);
		assertEquals("the music stops", Boolean.FALSE, Emulator.get("SoundManager", "playing"));

		pressUntil(Emulator.LEFT_SOFT, "retry", () -> intField(stage, "retryCount") == 1);
		assertEquals("a retry starts with a third of the health", 10, intField(stage, "health"));
		assertTrue("the stage starts over", intField(stage, "state") < 3);
		passIntro(stage);
		assertEquals(5, intField(stage, "state"));
		assertEquals(Boolean.TRUE, Emulator.get("SoundManager", "playing"));

		pressUntil(Emulator.RIGHT_SOFT, "the pause menu shows again", () -> intField(stage, "state") == 11);
		Object core = Emulator.get("GameCore", "instance");
		pressUntil(Emulator.RIGHT_SOFT, "quit hands the loop back", () -> Emulator.currentState() == core);
		assertEquals(2, Emulator.coreState());
		waitFor(menu, "state", 15, 5000);
	}

	@Test
	public void storyInterludeRunsBeforeStageFourAndTheGameGoesOn() throws Exception {
		Object menu = toMenu(true);
		// a new story game (difficulty 0), then stage 3 cleared: GameCanvas state 18 advances to 4
		Emulator.callBetweenFrames(menu, "runAction", Integer.valueOf(-6));
		assertEquals(3, Emulator.coreState());
		Object canvas = Emulator.field(Emulator.get("GameCore", "instance"), "scene");
		Emulator.betweenFrames(() -> {
			Emulator.call("StageManager", "setStageType", Integer.valueOf(3));
			return Emulator.call(canvas, "changeState", Integer.valueOf(18));
		});
		int before = ((int[]) Emulator.get("GameCore", "teamData"))[8];

		Object stage = waitForRhythmStage(15000);
		assertEquals(Boolean.FALSE, Emulator.get("GameCore", "debugMode"));
		assertEquals(Boolean.TRUE, Emulator.field(stage, "skipIntro"));
		passIntro(stage);
		// the tutorial: three notes, each waiting for its lane key (lanes 0, 2, 1)
		assertEquals(4, intField(stage, "state"));
		int[] lanes = { 0, 2, 1 };
		for (int i = 0; i < 3; i++) {
			long end = System.currentTimeMillis() + 10000;
			while (!Boolean.TRUE.equals(Emulator.field(stage, "noteActive"))) {
				assertTrue("tutorial note " + i + " shows", System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
			final int next = i + 1;
			pressUntil(LANE_KEYS[lanes[i]], "tutorial note " + i + " is hit", () -> intField(stage, "noteIndex") == next);
		}
		waitFor(stage, "state", 5, 10000);
		// no key: the notes pass, the stage is lost, its result is added to the story score
		waitFor(stage, "state", 10, 20000);
		nextFrame();
		int total = ((int[]) Emulator.get("StageManager", "scoreBreakdown"))[4];
		assertTrue(total > 0);
		assertEquals(before + total, ((int[]) Emulator.get("GameCore", "teamData"))[8]);
		pressUntil(Emulator.LEFT_SOFT, "the result closes", () -> intField(stage, "state") == 8
				|| Emulator.currentState() != stage);

		long end = System.currentTimeMillis() + 10000;
		while (Emulator.currentState() != Emulator.get("GameCore", "instance")
				|| ((Number) Emulator.get("StageManager", "stageType")).intValue() != 4) {
			assertTrue("the game goes on to stage 4", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		assertEquals(3, Emulator.coreState());
		assertSame(canvas, Emulator.field(Emulator.get("GameCore", "instance"), "scene"));
	}
}
