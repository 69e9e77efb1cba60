package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The rules of the stage objects (map types 30..37, StageManager.spawnEnemies) as the player meets
 * them: the crumbling platform, the switch and what it starts (platform, lift), a switched object's
 * state saved and given back after a death, the lift shielding its rider from the flames, a lit
 * flame, the conveyor. Stage 4: crumbling platforms at (396, 398) and (396, 552), the switch (48,
 * 1070) with the platform (570 -> 366, surface 1072). Stage 5: the switch (1800, 86) of the lift at
 * x 1704 (240 -> 648), flames at (1704, 252 / 396 / 540), the conveyor from (1045, 239) to the right.
 */
public class StageObjectsIT {
	@After
	public void stop() throws Exception {
		Emulator.stopGame();
	}

	static Vector<?> objects() throws Exception {
		return (Vector<?>) Emulator.get("StageManager", "enemies");
	}

	/** The stage object of the given slot (the spawn table's id). */
	static Object slot(int slot) throws Exception {
		for (Object o : objects())
			if (Emulator.num(o, "slot") == slot) return o;
		return null;
	}

	static int state(Object o) throws Exception {
		return Emulator.num(o, "state");
	}

	static boolean saved(int slot, int state) throws Exception {
		return ((Vector<?>) Emulator.get("StageManager", "itemIds")).contains(Integer.valueOf(slot << 16 | state));
	}

	static void setState(int state) throws Exception {
		Emulator.callBetweenFrames(Emulator.player(), "setState", (byte) state);
	}

	@Test
	public void aCrumblingPlatformHoldsThePlayerASecondThenGivesWayAndGoes() throws Exception {
		StageScriptsIT.start(StageIT.record(4, 396, 398, 3));
		Object first = slot(100), p = Emulator.player();
		Thread.sleep(400);
		assertEquals("it holds at first", 0, state(first));
		assertEquals(398, Emulator.num(p, "posY"));
		Emulator.waitFor("it gives way", 3000, () -> state(first) == 1);
		Emulator.waitFor("the player drops onto the next one", 3000, () -> Emulator.num(p, "posY") == 552);
		Emulator.waitFor("it is gone", 3000, () -> !objects().contains(first));
		assertTrue("the next one is still there", objects().contains(slot(101)));
	}

	@Test
	public void theSwitchTakesItsStagesMoveStartsThePlatformAndStaysOnAfterADeath() throws Exception {
		StageScriptsIT.start(StageIT.record(4, 100, 1152, 3));
		Object sw = slot(110), platform = slot(109);
		StageScriptsIT.stand(72, 1152);
		Thread.sleep(300);
		assertEquals("a player standing at it does not switch it", 2, state(sw));
		assertEquals(570, Emulator.num(platform, "posX"));
		StageScriptsIT.kickOffTheSwitchWall();
		Emulator.waitFor("a player kicking off its wall switches it", 3000, () -> state(sw) == 3);
		Emulator.waitEquals("and starts its platform", 3, () -> state(platform));
		Emulator.waitEquals("the stage is switched", Boolean.TRUE, () -> Emulator.get("StageManager", "transformFlag"));
		Emulator.waitFor("both are saved", 3000, () -> saved(110, 3) && saved(109, 3));
		Emulator.waitFor("the platform runs to its far end", 8000, () -> Emulator.num(platform, "posX") == 366);
		Emulator.waitFor("and turns back", 2000, () -> Emulator.num(platform, "posX") > 372);
		// a checkpoint saves the switched states; a death brings the stage back with them
		Emulator.callBetweenFrames("StageManager", "saveGameState");
		Emulator.callBetweenFrames("StageManager", "loseLife");
		Emulator.waitFor("the stage restarts", 5000, () -> slot(110) != null && slot(110) != sw && slot(109) != null);
		Emulator.nextFrame();
		assertEquals(3, state(slot(110)));
		assertEquals(3, state(slot(109)));
		assertEquals(Boolean.TRUE, Emulator.get("StageManager", "transformFlag"));
	}

	@Test
	public void theLiftWaitsForItsSwitchShieldsItsRiderFromTheFlamesAndStaysDown() throws Exception {
		StageScriptsIT.start(StageIT.record(5, 1790, 240, 3));
		Object sw = slot(110), lift = slot(111), flame = slot(118);
		Object p = Emulator.player();
		// a lit flame burns the player
		Emulator.waitFor("the flame is lit", 6000, () -> state(flame) == 3);
		StageScriptsIT.place(1704, 560);
		int energy = Emulator.num(p, "energy");
		Emulator.waitFor("it burns the player", 2000, () -> Emulator.num(p, "energy") < energy);
		// the conveyor carries a player who stands on it
		StageScriptsIT.stand(1070, 240);
		int x = Emulator.num(p, "posX");
		Emulator.waitFor("the belt carries the player right", 3000, () -> Emulator.num(p, "posX") >= x + 6);
		// the switch, hung on by its wall, starts the lift
		StageScriptsIT.place(1800, 150);
		setState(15);
		Emulator.waitFor("a hanging player switches it", 3000, () -> state(sw) == 3);
		Emulator.nextFrame();
		assertEquals("the lift waits a moment", 81, state(lift));
		StageScriptsIT.stand(1704, 240);
		int full = Emulator.num(p, "energy");
		Emulator.waitFor("the lift goes down", 4000, () -> state(lift) == 77);
		Emulator.waitFor("and stops at the bottom", 20000, () -> state(lift) == 2);
		Emulator.nextFrame();
		assertEquals(648, Emulator.num(lift, "posY"));
		Emulator.waitEquals("the rider came down with it", 648, () -> Emulator.num(p, "posY"));
		assertEquals("the flames it passed were out", full, Emulator.num(p, "energy"));
		Emulator.waitFor("it is saved down", 3000, () -> saved(111, 2));
	}
}
