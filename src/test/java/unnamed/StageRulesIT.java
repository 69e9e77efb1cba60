package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The rules a story stage rests on, as StageManager plays stage 1: the exit opens only after three
 * counter items (a counter taken flies to the HUD from either side), a life more with every 30000
 * points, a death with a life left restarts the stage, and a checkpoint's save survives a restart of
 * the game. Stage 1 items (/stage1.item, index = bit in the record): 1 counter at (1100, 360) on the
 * platform, 4 checkpoint at (1440, 432), 7 points at (200, 336) on the start ledge; the exit zone is
 * at x 2265 on the end plateau (y 336).
 */
public class StageRulesIT {
	@After
	public void stop() throws Exception {
		Emulator.stopGame();
	}

	@Test
	public void theExitOpensOnlyAfterThreeCounters() throws Exception {
		int[] team = StageIT.record(1, 2230, 331, 3);
		team[20] = 2;
		StageIT.play(team);
		Emulator.holdUntil("the player crosses the exit zone", Emulator.RIGHT, 5000, () -> PlayerIT.num("posX") > 2300);
		assertEquals("with two counters the exit stays shut", 1, StageIT.canvasState());
		assertEquals(Boolean.FALSE, Emulator.get("StageManager", "playerTriggered"));
		Emulator.set("StageManager", "killCount", (byte) 3);
		Emulator.holdUntil("back in the exit zone, the exit opens", Emulator.LEFT, 5000, () -> StageIT.canvasState() == 23);
	}

	@Test
	public void aCounterItemCountsTowardsTheExit() throws Exception {
		int[] team = StageIT.record(1, 1060, 359, 3);
		team[20] = 2;
		StageIT.play(team);
		assertEquals(2, StageIT.stat("killCount"));
		Emulator.holdUntil("the counter counts", Emulator.RIGHT, 5000, () -> StageIT.stat("killCount") == 3);
		Emulator.waitFor("the counter is taken", 3000, () -> ((boolean[]) Emulator.get("StageManager", "equippedFlags"))[3]);
	}

	@Test
	public void aCounterTakenWalkingLeftFliesToTheHud() throws Exception {
		// walking left the camera keeps the player at screen x 240, right of the HUD's counter
		int[] team = StageIT.record(1, 1250, 359, 3);
		team[20] = 2;
		StageIT.play(team);
		Emulator.display().keyPressed(Emulator.LEFT);
		try {
			Emulator.waitFor("the player walks left", 5000, () -> PlayerIT.num("posX") < 1150);
			Emulator.callBetweenFrames(Emulator.player(), "setPosition", 1112, 340);
			Emulator.waitFor("walking left on the platform takes the counter", 3000, () -> ((boolean[]) Emulator.get("StageManager", "equippedFlags"))[3]);
		} finally {
			Emulator.display().keyReleased(Emulator.LEFT);
		}
		Emulator.waitFor("the counter reaches the HUD", 3000, () -> (Boolean) Emulator.get("StageManager", "itemHidden"));
	}

	@Test
	public void aLifeMoreComesWithEveryThirtyThousandPoints() throws Exception {
		int[] team = StageIT.record(1, 120, 331, 3);
		team[8] = 29900;
		StageIT.play(team);
		Emulator.holdUntil("the points item crosses 30000", Emulator.RIGHT, 5000, () -> StageIT.stat("lives") == 4);
		Emulator.waitEquals("the life is saved at once", 4, () -> ((int[][]) Emulator.get("GameCore", "saveSlots"))[0][7]);
	}

	@Test
	public void aDeathWithALifeLeftCostsItAndRestartsTheStage() throws Exception {
		StageIT.play(1, 120, 331, 2);
		Emulator.holdUntil("the points item is picked up", Emulator.RIGHT, 5000, () -> ((boolean[]) Emulator.get("StageManager", "equippedFlags"))[7]);
		Emulator.callBetweenFrames(Emulator.player(), "applyDamage", 10000);
		Emulator.waitFor("a life goes", 5000, () -> StageIT.stat("lives") == 1);
		Emulator.waitEquals("and is saved", 1, () -> ((int[][]) Emulator.get("GameCore", "saveSlots"))[0][7]);
		Emulator.waitFor("the stage restarts at the saved place", 5000, () -> PlayerIT.num("posX") == 120 && PlayerIT.num("energy") == 500);
		StageIT.waitCanvas(1, 3000);
		assertFalse("the points item lies there again", ((boolean[]) Emulator.get("StageManager", "equippedFlags"))[7]);
	}

	@Test
	public void aCheckpointsSaveContinuesAfterARestart() throws Exception {
		int[] team = StageIT.record(1, 1418, 431, 3);
		team[8] = 1234;
		StageIT.play(team);
		Emulator.holdUntil("the checkpoint saves", Emulator.RIGHT, 5000, () -> ((int[][]) Emulator.get("GameCore", "saveSlots"))[0][18] != 0);
		int[] saved = Emulator.betweenFrames(() -> ((int[][]) Emulator.get("GameCore", "saveSlots"))[0].clone());
		assertEquals("the checkpoint's bit", 1 << 4, saved[18]);
		assertTrue("the place", saved[15] > 1418);
		Emulator.stopGame();
		Emulator.toMenu(true, false);
		MenuIT.choose(1, 0);
		MenuIT.choose(14, 0);
		MenuIT.choose(36, 0);
		StageIT.waitCanvas(1, 10000);
		assertEquals(1, StageIT.stat("stageType"));
		assertEquals("the saved place", saved[15], PlayerIT.num("posX"));
		assertEquals(saved[7], StageIT.stat("lives"));
		assertEquals(saved[8], StageIT.stat("totalScore"));
		assertTrue("the stage's time goes on", StageIT.stat("startTick") >= saved[6]);
		Vector<?> items = (Vector<?>) Emulator.get("StageManager", "dropItems");
		Object checkpoint = null;
		for (Object item : items) if (Emulator.num(item, "slot") == 4) checkpoint = item;
		assertEquals("the checkpoint shows as used", 26, Emulator.num(checkpoint, "state"));
	}
}
