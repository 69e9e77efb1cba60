package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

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
		Emulator.stopGame();
	}

	/** Waits until the state of a game object (a RhythmStage, the menu) has the value. */
	static void waitState(Object target, int value, long ms) throws Exception {
		Emulator.waitFor("state " + value, ms, () -> Emulator.num(target, "state") == value);
	}

	/** Waits until the loop drives a RhythmStage and returns it. */
	static Object waitForRhythmStage(long ms) throws Exception {
		Emulator.waitFor("the rhythm stage starts", ms, () -> Emulator.currentState() != null
				&& Emulator.currentState().getClass().getSimpleName().equals("RhythmStage"));
		return Emulator.currentState();
	}

	/** Waits through the intro (fade, walk-in, text) and confirms the text; returns at state 4 or 5. */
	static void passIntro(Object stage) throws Exception {
		waitState(stage, 3, 15000);
		long end = System.currentTimeMillis() + 15000;
		while (Emulator.num(stage, "state") == 3) {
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
			int time = Emulator.num(events[i], "counter");
			int lane = ((Byte) Emulator.field(events[i], "state")).intValue();
			Emulator.waitFor("the music clock reaches note " + i, 10000, () -> Emulator.num(track, "clock") >= time - 40);
			// the key is held until the note is judged (hit: active, missed: dirty)
			Object note = events[i];
			Emulator.holdUntil("note " + i + " is judged", LANE_KEYS[lane], 2000,
					() -> Boolean.TRUE.equals(Emulator.field(note, "active")) || Boolean.TRUE.equals(Emulator.field(note, "dirty")));
			if (Boolean.TRUE.equals(Emulator.field(note, "active"))) hits++;
		}
		return hits;
	}

	/** Saves the progress record with the game cleared once (free play unlocked) and starts again. */
	static Object toMenuUnlocked() throws Exception {
		Emulator.toMenu(false, true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF("5|0|1|1|0|0|");
		Emulator.callBetweenFrames("ResourceLoader", "putRecord", "x21c", bytes.toByteArray());
		Emulator.stopGame();
		return Emulator.toMenu(true, true);
	}

	@Test
	public void freePlayFromTheMenuHitsNotesAndEntersTheRanking() throws Exception {
		Object menu = toMenuUnlocked();
		// main menu entry 0 -> mode select 7 -> "100 kill" (entry 1) -> stage select 15 -> stage 1
		Emulator.pressUntil("the mode select shows", Emulator.LEFT_SOFT, () -> Emulator.num(menu, "state") == 7);
		Emulator.pressUntil("the cursor moves", Emulator.DOWN, () -> Emulator.num(menu, "cursor") == 1);
		Emulator.pressUntil("the stage select shows", Emulator.LEFT_SOFT, () -> Emulator.num(menu, "state") == 15);
		Emulator.pressUntil("the stage loads", Emulator.LEFT_SOFT, () -> Emulator.coreState() == 8
				|| Emulator.currentState() != Emulator.get("GameCore", "instance"));
		Object stage = waitForRhythmStage(15000);
		assertEquals(Boolean.TRUE, Emulator.get("GameCore", "debugMode"));
		assertEquals(0, Emulator.num(stage, "stageIndex"));

		passIntro(stage);
		assertEquals("music on: play starts at once", 5, Emulator.num(stage, "state"));
		assertEquals("every note of the first track is hit", 6, hitTrack(stage));
		assertEquals(6, Emulator.num(stage, "score"));
		assertEquals(6, Emulator.num(stage, "combo"));

		// the second track's notes pass unplayed: each miss takes 10 health until the stage is lost
		waitState(stage, 10, 20000);
		Emulator.nextFrame();
		int[] counts = (int[]) Emulator.get("RhythmStage", "rankCounts");
		assertEquals("hits", 6, counts[0] + counts[1] + counts[2]);
		assertTrue("misses", counts[3] >= 3);
		assertEquals(-1, Emulator.num(stage, "health"));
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
		Emulator.pressUntil("the stage hands the loop back", Emulator.LEFT_SOFT, () -> Emulator.currentState() == core);
		Emulator.waitEquals("the menu", 2, Emulator::coreState);
		waitState(menu, 15, 5000);
	}

	@Test
	public void pauseMenuRetriesAndQuits() throws Exception {
		Object menu = Emulator.toMenu(false, true);
		// as GameMenu's action 41 does for the first stage
		Emulator.betweenFrames(() -> {
			Emulator.set("GameCore", "debugMode", Boolean.TRUE);
			Emulator.set("GameCore", "playerCount", Integer.valueOf(0));
			Emulator.set("GameCore", "soundEnabled", Boolean.FALSE);
			return Emulator.call(Emulator.get("GameCore", "instance"), "skip");
		});
		Object stage = waitForRhythmStage(15000);
		passIntro(stage);
		assertEquals(5, Emulator.num(stage, "state"));
		Emulator.pressUntil("the pause menu shows", Emulator.RIGHT_SOFT, () -> Emulator.num(stage, "state") == 11);
		Emulator.waitEquals("the music stops", Boolean.FALSE, () -> Emulator.get("SoundManager", "playing"));

		Emulator.pressUntil("retry", Emulator.LEFT_SOFT, () -> Emulator.num(stage, "retryCount") == 1);
		Emulator.nextFrame();
		assertEquals("a retry starts with a third of the health", 10, Emulator.num(stage, "health"));
		assertTrue("the stage starts over", Emulator.num(stage, "state") < 3);
		passIntro(stage);
		assertEquals(5, Emulator.num(stage, "state"));
		Emulator.waitEquals("the music plays again", Boolean.TRUE, () -> Emulator.get("SoundManager", "playing"));

		Emulator.pressUntil("the pause menu shows again", Emulator.RIGHT_SOFT, () -> Emulator.num(stage, "state") == 11);
		Object core = Emulator.get("GameCore", "instance");
		Emulator.pressUntil("quit hands the loop back", Emulator.RIGHT_SOFT, () -> Emulator.currentState() == core);
		Emulator.waitEquals("the menu", 2, Emulator::coreState);
		waitState(menu, 15, 5000);
	}

	@Test
	public void storyInterludeRunsBeforeStageFourAndTheGameGoesOn() throws Exception {
		Object menu = Emulator.toMenu(false, true);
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
		assertEquals(4, Emulator.num(stage, "state"));
		int[] lanes = { 0, 2, 1 };
		for (int i = 0; i < 3; i++) {
			Emulator.waitFor("tutorial note " + i + " shows", 10000, () -> Boolean.TRUE.equals(Emulator.field(stage, "noteActive")));
			final int next = i + 1;
			Emulator.pressUntil("tutorial note " + i + " is hit", LANE_KEYS[lanes[i]], () -> Emulator.num(stage, "noteIndex") == next);
		}
		waitState(stage, 5, 10000);
		// no key: the notes pass, the stage is lost, its result is added to the story score
		waitState(stage, 10, 20000);
		Emulator.nextFrame();
		int total = ((int[]) Emulator.get("StageManager", "scoreBreakdown"))[4];
		assertTrue(total > 0);
		assertEquals(before + total, ((int[]) Emulator.get("GameCore", "teamData"))[8]);
		Emulator.pressUntil("the result closes", Emulator.LEFT_SOFT, () -> Emulator.num(stage, "state") == 8
				|| Emulator.currentState() != stage);

		Emulator.waitFor("the game goes on to stage 4", 10000, () -> Emulator.currentState() == Emulator.core()
				&& ((Number) Emulator.get("StageManager", "stageType")).intValue() == 4);
		Emulator.waitEquals("the story plays on", 3, Emulator::coreState);
		assertSame(canvas, Emulator.field(Emulator.get("GameCore", "instance"), "scene"));
	}
}
