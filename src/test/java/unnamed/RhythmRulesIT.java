package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the rhythm stage rests on, on a running free-play stage held in its system pause
 * (where the loop runs no note track): RhythmTrack's judging of a note (hit inside the window with
 * the note's lane key, graded by the quarter of the window; miss with another key or when the
 * window has passed; nothing before it) and the "100 kill" ranking insert at the result.
 */
public class RhythmRulesIT {
	private static Object stage;

	@BeforeClass
	public static void startStage() throws Exception {
		Emulator.toMenu(false, true);
		// free play of the first stage, as GameMenu's action 41 starts it
		Emulator.betweenFrames(() -> {
			Emulator.set("GameCore", "debugMode", Boolean.TRUE);
			Emulator.set("GameCore", "playerCount", Integer.valueOf(0));
			Emulator.set("GameCore", "soundEnabled", Boolean.FALSE);
			return Emulator.call(Emulator.get("GameCore", "instance"), "skip");
		});
		stage = RhythmStageIT.waitForRhythmStage(15000);
		Emulator.callBetweenFrames(stage, "pause");
		assertEquals(13, Emulator.num(stage, "state"));
	}

	@AfterClass
	public static void exit() throws Exception {
		Emulator.stopGame();
	}

	private static int[] rankCounts() throws Exception {
		return (int[]) Emulator.get("RhythmStage", "rankCounts");
	}

	/** Runs one RhythmTrack.tick at the clock with the keys (masks) pressed in that frame. */
	private static void tick(final Object track, final int clock, final int keys) throws Exception {
		Emulator.betweenFrames(() -> {
			Emulator.setField(track, "clock", Integer.valueOf(clock));
			Emulator.set("FeatureFlags", "pressed", Integer.valueOf(keys));
			Emulator.call(track, "tick");
			Emulator.set("FeatureFlags", "pressed", Integer.valueOf(0));
			return null;
		});
	}

	@Test
	public void notesAreJudgedByWindowLaneAndTiming() throws Exception {
		// the first track of stage 1: lanes 0, 1, 2, 2, 1, 0 at 1500, 2250, ... ms; window +-256 ms
		final Object track = RhythmStageIT.track(stage);
		final Object[] notes = (Object[]) Emulator.field(track, "events");
		Emulator.betweenFrames(() -> {
			Emulator.setField(track, "eventIndex", Integer.valueOf(0));
			Emulator.setField(stage, "health", Integer.valueOf(30));
			Emulator.setField(stage, "combo", Integer.valueOf(0));
			Emulator.setField(stage, "score", Integer.valueOf(0));
			Emulator.set("RhythmStage", "rankCounts", new int[4]);
			return null;
		});
		assertEquals(256, ((Integer) Emulator.call(stage, "getBeatSpan")).intValue());

		tick(track, 1500 - 300, 1040);
		assertEquals("a key before the window does nothing", 0, Emulator.num(track, "eventIndex"));
		tick(track, 1500 - 200, 2112);
		assertEquals("another lane's key in the window misses", Boolean.TRUE, Emulator.field(notes[0], "dirty"));
		assertEquals(20, Emulator.num(stage, "health"));

		tick(track, 2250 + 20, 2112);
		assertEquals("the lane's key in the window hits", Boolean.TRUE, Emulator.field(notes[1], "active"));
		tick(track, 3000 + 100, 4128);
		tick(track, 3750 - 200, 4128);
		assertArrayEquals("first quarter perfect, second good, third normal", new int[] { 1, 1, 1, 1 }, rankCounts());
		assertEquals("perfect +2, good +1, normal +0", 23, Emulator.num(stage, "health"));
		assertEquals(3, Emulator.num(stage, "score"));
		assertEquals(3, Emulator.num(stage, "combo"));

		tick(track, 4500 + 256, 0);
		assertEquals("the window's end is still inside", 4, Emulator.num(track, "eventIndex"));
		tick(track, 4500 + 257, 0);
		assertEquals("a note let pass misses", Boolean.TRUE, Emulator.field(notes[4], "dirty"));
		assertEquals(13, Emulator.num(stage, "health"));
		assertEquals("a miss ends the combo", 0, Emulator.num(stage, "combo"));
		assertEquals(2, rankCounts()[3]);
	}

	/** Sets the result's counts and lets the loop run the result state (7) once, in free play. */
	private static void result(final int maxCombo, final int perfect, final int good, final int normal) throws Exception {
		Emulator.betweenFrames(() -> {
			Emulator.set("RhythmStage", "rankCounts", new int[] { perfect, good, normal, 0 });
			Emulator.setField(stage, "maxCombo", Integer.valueOf(maxCombo));
			Emulator.setField(stage, "combo", Integer.valueOf(0));
			Emulator.setField(stage, "position", Integer.valueOf(900));
			Emulator.setField(stage, "state", Integer.valueOf(7));
			return null;
		});
		RhythmStageIT.waitState(stage, 10, 3000);
		Emulator.nextFrame();
	}

	@Test
	public void resultIsInsertedIntoTheRankingInOrder() throws Exception {
		Emulator.betweenFrames(() -> {
			Emulator.set("GameCore", "levelRanks", new int[][] { { 40000, 30000, 20000, 10000 }, { 4000, 3000, 2000, 1000 } });
			Emulator.set("GameCore", "levelScores", new int[] { 1, 0, 0, 1 });
			return null;
		});
		// 10 x 200 + 15 x 80 + 0 x 50 + 10 x 30 = 3500: second place, the rest move down a place
		result(10, 15, 0, 10);
		int[][] ranks = (int[][]) Emulator.get("GameCore", "levelRanks");
		assertArrayEquals(new int[] { 4000, 3500, 3000, 2000 }, ranks[1]);
		assertArrayEquals("the stage of each entry moves with it", new int[] { 1, 0, 0, 0 },
				(int[]) Emulator.get("GameCore", "levelScores"));
		assertArrayEquals("the story table is untouched", new int[] { 40000, 30000, 20000, 10000 }, ranks[0]);
		byte[] saved = (byte[]) Emulator.callBetweenFrames("ResourceLoader", "getRecord", "y22b");
		assertEquals(3500, ByteBuffer.wrap(saved).getInt(4 * 21));

		// a total equal to an entry goes before it (a result of the third stage: 15 x 200 = 3000)
		Emulator.betweenFrames(() -> {
			Emulator.setField(stage, "stageIndex", Integer.valueOf(2));
			return null;
		});
		result(15, 0, 0, 0);
		assertArrayEquals(new int[] { 4000, 3500, 3000, 3000 }, ranks[1]);
		assertArrayEquals(new int[] { 1, 0, 2, 0 }, (int[]) Emulator.get("GameCore", "levelScores"));

		// below the last entry: not entered
		result(1, 0, 0, 0);
		assertArrayEquals(new int[] { 4000, 3500, 3000, 3000 }, ranks[1]);
		assertArrayEquals(new int[] { 1, 0, 2, 0 }, (int[]) Emulator.get("GameCore", "levelScores"));
		assertEquals(200, ((int[]) Emulator.get("StageManager", "scoreBreakdown"))[4]);
	}
}
