package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The shooting stages 3 and 8 as GameCanvas drives StageManager and BattleSystem, started from a
 * saved slot: the ship (FlyingActor) and its shots, the waves of /3.bin and /8.bin (stage 3: four
 * waves, the third and fourth wait for an empty field; stage 8: four waves, the fourth a strong
 * gunner, and a fifth that is never released), stage 3's boss on the boss map, and the end of each
 * stage. Where a test only needs an enemy gone, it deals the blow itself through the enemy's own
 * hurt(), as the ship's shots do.
 */
public class ShootingStageIT {
	@After
	public void stop() throws Exception {
		Emulator.stopGame();
	}

	private static int battle(String field) throws Exception {
		return ((Number) Emulator.get("BattleSystem", field)).intValue();
	}

	private static Object ship() throws Exception {
		return Emulator.get("StageManager", "flyingPlayer");
	}

	/** The classes of StageManager.actors, in order (the field as BattleSystem sees it). */
	private static String actors() throws Exception {
		return Emulator.betweenFrames(() -> {
			Vector<?> v = (Vector<?>) Emulator.get("StageManager", "actors");
			StringBuilder sb = new StringBuilder();
			if (v != null) for (Object o : v) sb.append(o.getClass().getSimpleName()).append(' ');
			return sb.toString().trim();
		});
	}

	/** The first boss shot (Missile) in StageManager.actors. */
	private static Object missile() throws Exception {
		return Emulator.betweenFrames(() -> {
			for (Object o : (Vector<?>) Emulator.get("StageManager", "actors"))
				if (o.getClass().getSimpleName().equals("Missile")) return o;
			return null;
		});
	}

	/** Hurts every live wave enemy (and the boss) by its remaining energy, between two frames. */
	private static void shootDownAll() throws Exception {
		Emulator.betweenFrames(() -> {
			Vector<?> v = (Vector<?>) Emulator.get("StageManager", "actors");
			if (v != null) for (Object o : new Vector<Object>(v)) {
				int pose = Emulator.num(o, "pose"), energy = Emulator.num(o, "energy");
				if ((pose == 9 || pose == 10) && energy > 0) Emulator.call(o, "hurt", energy);
			}
			return null;
		});
	}

	/** Clears every wave as it comes until BattleSystem leaves its wave state 0. */
	private static void clearWaves(long ms) throws Exception {
		Emulator.waitFor("the walk-in ends", 3000, () -> battle("state") == 0);
		Emulator.waitFor("the waves are cleared", ms, () -> {
			shootDownAll();
			Thread.sleep(200);
			return battle("state") != 0;
		});
	}

	@Test
	public void theShipMovesFiresAndShootsDownAScout() throws Exception {
		StageIT.play(8, 0, 0, 3);
		Emulator.waitFor("the walk-in ends", 3000, () -> battle("state") == 0);
		int y = Emulator.num(ship(), "posY");
		Emulator.pressUntil("up moves the ship up", Emulator.UP, () -> Emulator.num(ship(), "posY") < y);
		Emulator.waitFor("the ship fires on its own", 2000, () -> Emulator.get("BattleSystem", "sprites") != null
				&& ((Vector<?>) Emulator.get("BattleSystem", "sprites")).size() > 0);
		// the first wave's lowest scout (feet at y 156, body 134..154) flies into the ship's shots
		Emulator.waitFor("a scout of the first wave comes", 4000, () -> actors().contains("Walker"));
		Emulator.waitFor("the ship's shots bring one down", 10000, () -> StageIT.stat("totalScore") > 0);
	}

	@Test
	public void wavesComeInTheirOrderAndAFlaggedWaveWaitsForAnEmptyField() throws Exception {
		StageIT.play(3, 0, 0, 3);
		// the ship flies below the waves' lines, so its shots (it fires on its own) miss them
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.waitFor("wave 1 comes", 4000, () -> battle("waveIndex") == 1);
		Emulator.waitEquals("its three scouts", "Walker Walker Walker", ShootingStageIT::actors);
		Emulator.waitFor("wave 2 comes 4 s later, with wave 1 still flying", 6000, () -> battle("waveIndex") == 2);
		Emulator.waitEquals("its two scouts join them", "Walker Walker Walker Walker Walker", ShootingStageIT::actors);
		Thread.sleep(2000);
		assertEquals("wave 3 waits while the field is not empty", 2, battle("waveIndex"));
		shootDownAll();
		Emulator.waitFor("the field empties", 3000, () -> actors().isEmpty());
		Emulator.waitFor("wave 3 comes 1 s after that", 3000, () -> battle("waveIndex") == 3);
		Emulator.waitEquals("its scout", "Walker", ShootingStageIT::actors);
	}

	@Test
	public void afterItsWavesStage3FliesToTheBossMapAndTheBeatenBossEndsTheStage() throws Exception {
		StageIT.play(3, 0, 0, 3);
		clearWaves(20000);
		assertEquals("all four waves came", 4, battle("waveIndex"));
		Emulator.waitFor("the boss comes on the boss map", 12000, () -> battle("state") == 1);
		Emulator.waitEquals("the boss map", -1, () -> StageIT.stat("stageIndex"));
		Emulator.waitFor("the boss flies in", 2000, () -> actors().contains("Boss"));
		Emulator.waitFor("the boss fires a fan of shots", 8000, () -> actors().contains("Missile"));
		Object shot = missile();
		int x = Emulator.num(shot, "posX"), y = Emulator.num(shot, "posY");
		Emulator.waitFor("its shots fly", 3000, () -> Emulator.num(shot, "posX") != x || Emulator.num(shot, "posY") != y);
		assertEquals("the canvas still plays", 1, StageIT.canvasState());
		shootDownAll();
		StageIT.waitCanvas(23, 6000);
		assertEquals("BattleSystem's end state", 8, battle("state"));
		StageIT.waitCanvas(16, 5000);
		Emulator.pressUntil("fire ends the tally", Emulator.FIRE, () -> StageIT.canvasState() != 16);
		// 22, then the stage-3 script ends the stage: fade (17), save (18)
		StageIT.waitCanvas(18, 6000);
		assertEquals("the slot goes on at stage 4", 4, ((int[]) Emulator.get("GameCore", "teamData"))[0]);
	}

	@Test
	public void stage8EndsOnAnEmptyFieldWithoutItsLastWave() throws Exception {
		StageIT.play(8, 0, 0, 3);
		Emulator.waitFor("the last wave released is the gunner", 20000, () -> {
			shootDownAll();
			Thread.sleep(200);
			return battle("waveIndex") == 4;
		});
		assertEquals("the fifth wave is never released", 4, battle("waveCount"));
		shootDownAll();
		StageIT.waitCanvas(23, 6000);
		assertEquals("BattleSystem's end state", 7, battle("state"));
		StageIT.waitCanvas(16, 5000);
		Emulator.pressUntil("fire ends the tally", Emulator.FIRE, () -> StageIT.canvasState() != 16);
		StageIT.waitCanvas(22, 3000);
		assertTrue("the closing words play", ((Number) Emulator.call(Emulator.get("StageManager", "effectManager"), "getNodeId")).intValue() >= 0);
		Emulator.waitFor("the words are on screen", 3000, () -> Boolean.TRUE.equals(Emulator.get("NodeController", "busy")));
		Emulator.pressUntil("the right soft key skips them", Emulator.RIGHT_SOFT, () -> !Boolean.TRUE.equals(Emulator.get("NodeController", "busy")));
		Emulator.waitFor("then (skipped) the ship flies off and the stage ends", 10000, () -> StageIT.canvasState() == 18);
		Emulator.nextFrame();
		assertTrue(Emulator.num(ship(), "posY") >= 320);
		assertEquals("the slot goes on at stage 9", 9, ((int[]) Emulator.get("GameCore", "teamData"))[0]);
	}
}
