package unnamed;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * The final stage 9 as GameCanvas drives StageManager and its script BossScene, started from a
 * saved slot: the dragon's entrance and the fight, the two dragons, the tally, the closing scene
 * (the walk, the dragon's servants, the bombs) and the move to the ending (GameCore state 11). The
 * conversations are skipped with the right soft key, as a player may; the blows that beat a dragon
 * are dealt through its own hurt(), as the player's sword does.
 */
public class FinaleIT {
	@After
	public void stop() throws Exception {
		Emulator.stopGame();
	}

	/** Beats the dragon in the BossScene field `name` (not while it guards: it takes no blow then). */
	private static void beat(String name) throws Exception {
		Emulator.betweenFrames(() -> {
			Object logic = Emulator.get("StageManager", "stageLogic");
			Object dragon = logic == null ? null : Emulator.field(logic, name);
			if (dragon == null) return null;
			int energy = Emulator.num(dragon, "energy");
			if (energy > 0 && Emulator.num(dragon, "state") != 13) Emulator.call(dragon, "hurt", energy);
			return null;
		});
	}

	/** Plays on until the condition holds, skipping each conversation and beating the dragons. */
	private static void playUntil(String what, long ms, Callable<Boolean> condition) throws Exception {
		Emulator.waitFor(what, ms, () -> {
			if (Boolean.TRUE.equals(Emulator.get("NodeController", "busy"))) Emulator.tap(Emulator.RIGHT_SOFT);
			int s = Emulator.logicState();
			if (s == 84 || s == 75) beat("hero");
			if (s == 75) beat("partner");
			Thread.sleep(100);
			return condition.call();
		});
	}

	@Test
	public void theFinalePlaysToTheEnding() throws Exception {
		StageIT.play(9, 0, 0, 3);
		Emulator.waitFor("the dragon attacks", 30000, () -> {
			if (Boolean.TRUE.equals(Emulator.get("NodeController", "busy"))) Emulator.tap(Emulator.RIGHT_SOFT);
			Thread.sleep(100);
			return Emulator.logicState() == 84;
		});
		Object hero = Emulator.field(Emulator.get("StageManager", "stageLogic"), "hero");
		Emulator.waitEquals("it has the full energy of its kind", Emulator.num(hero, "maxEnergy"), () -> Emulator.num(hero, "energy"));
		playUntil("the dragon comes and is beaten, then two come and are beaten", 60000, () -> StageIT.canvasState() == 23);
		Emulator.waitEquals("the closing scene waits for the tally", 85, Emulator::logicState);
		StageIT.waitCanvas(16, 5000);
		Emulator.pressUntil("fire ends the tally", Emulator.FIRE, () -> StageIT.canvasState() != 16);
		playUntil("the closing scene plays after the tally", 10000, () -> StageIT.canvasState() == 22);
		Emulator.waitEquals("the next loop starts at the stage after stage 1", 2, () -> ((int[]) Emulator.get("GameCore", "teamData"))[0]);
		playUntil("the closing scene plays to the ending", 90000, () -> Emulator.coreState() == 11);
		Emulator.waitFor("the stage is unloaded", 3000, () -> Emulator.get("StageManager", "stageLogic") == null);
	}
}
