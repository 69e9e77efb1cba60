package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The scripts of stages 4, 5 and 6 as GameCanvas drives StageManager, each from a saved slot to the
 * stage's end, with their dialogs (/d/4.tx, 5.tx, 6.tx; nodes in the maps' .event files). Stage 4
 * (/stage4.*): door side floor y 1056 (x 504..648), the door at x 648, the switch (48, 1070) on the
 * switch side (floor y 1152), the exit zone at (1136, 1710) on the floor y 1752. Stage 5 (/stage5.*):
 * event floor y 1056 (event zone from x 1176, checkpoint at 1250), the arena from x 1416 (floor
 * y 1008; a player on the event floor stops some 10 px before it). Stage 6 (/stage7.*): three counter items
 * ride the ground from x 250; the first ship spot is x 911 with its platform at y 168.
 */
public class StageScriptsIT {
	@After
	public void stop() throws Exception {
		Emulator.stopGame();
	}

	/** Continues `team` from the menu and waits until the stage has loaded. */
	static void start(int[] team) throws Exception {
		StageIT.continueSlot(team);
		Emulator.waitFor("the stage loads", 10000, () -> StageIT.canvasState() != 5 && StageIT.canvasState() != 0);
	}

	static Object logic() throws Exception {
		return Emulator.get("StageManager", "stageLogic");
	}

	/** Waits for node `id` to start, then for its conversation to end (confirming a waiting page). */
	static void talk(int id) throws Exception {
		long start = System.currentTimeMillis();
		while (Emulator.node() != id) {
			Object p = Emulator.player();
			assertTrue("node " + id + " runs (node " + Emulator.node() + ", script state " + Emulator.logicState() + ", player at "
					+ Emulator.num(p, "posX") + "," + Emulator.num(p, "posY") + ")", System.currentTimeMillis() < start + 10000);
			Thread.sleep(20);
		}
		long end = System.currentTimeMillis() + 30000, still = System.currentTimeMillis();
		int last = id;
		while (Emulator.node() != -1) {
			assertTrue("node " + id + "'s conversation ends", System.currentTimeMillis() < end);
			if (Emulator.node() != last) {
				last = Emulator.node();
				still = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - still > 1500) {
				Emulator.press(Emulator.LEFT_SOFT);
				still = System.currentTimeMillis();
			}
			Thread.sleep(20);
		}
	}

	/** Puts the player at (x, y) between two frames, as standing there (no fall counted). */
	static void place(int x, int y) throws Exception {
		Object p = Emulator.player();
		Emulator.betweenFrames(() -> {
			Emulator.call(p, "setPosition", x, y);
			Emulator.setField(p, "waitStart", y);
			return null;
		});
	}

	/** Places the player standing on the ground at (x, y). */
	static void stand(int x, int y) throws Exception {
		Object p = Emulator.player();
		Emulator.betweenFrames(() -> {
			Emulator.call(p, "setPosition", x, y);
			Emulator.setField(p, "waitStart", y);
			Emulator.call(p, "setState", (byte) 0);
			return null;
		});
	}

	/** A jump to the right (key 3) with right held. */
	static void jumpRight() throws Exception {
		org.microemu.DisplayAccess d = Emulator.display();
		d.keyPressed(Emulator.RIGHT);
		Thread.sleep(100);
		Emulator.press('y');
		Thread.sleep(800);
		d.keyReleased(Emulator.RIGHT);
	}

	/**
	 * Runs left into stage 4's climbable block (x 0..48, y 1104..1152, cell 0x200) by the switch, climbs
	 * its face (Player2 state 20) at the block's edge and, with up, kicks off it (state 24).
	 */
	static void kickOffTheSwitchWall() throws Exception {
		org.microemu.DisplayAccess d = Emulator.display();
		Object p = Emulator.player();
		stand(72, 1152);
		d.keyPressed(Emulator.LEFT);
		try {
			Emulator.waitFor("the player climbs the block's face", 2000, () -> Emulator.num(p, "state") == 20 && Emulator.num(p, "posY") < 1135);
			assertEquals("at the block's edge", 48, Emulator.num(p, "posX"));
			d.keyPressed(Emulator.UP);
			Thread.sleep(300);
		} finally {
			d.keyReleased(Emulator.UP);
			d.keyReleased(Emulator.LEFT);
		}
	}

	/** The first stage object (StageManager.enemies) of the class. */
	static Object object(String className) throws Exception {
		for (Object o : (Vector<?>) Emulator.get("StageManager", "enemies"))
			if (o.getClass().getSimpleName().equals(className)) return o;
		return null;
	}

	static int tile(int col, int row) throws Exception {
		return ((short[][]) Emulator.field(Emulator.get("StageManager", "stageMap"), "collisionMap"))[col][row];
	}

	@Test
	public void stageFourShowsTheSwitchAndOpensTheDoorOnlyOnceThePlatformRuns() throws Exception {
		start(StageIT.record(4, 0, 0, 3));
		StageIT.waitCanvas(29, 3000);
		talk(26);
		StageIT.waitCanvas(1, 3000);
		Object door = object("BlockActor"), platform = object("BounceActor");
		assertEquals("the shut door makes its cells solid", 255, tile(27, 42));
		stand(600, 1056);
		Emulator.holdUntil("node 5 runs", Emulator.RIGHT, 5000, () -> Emulator.node() == 5);
		talk(5);
		talk(12);
		Emulator.waitFor("the player was walked back to the look-out", 3000, () -> Math.abs(Emulator.num(Emulator.player(), "posX") - 525) <= 12);
		Emulator.waitFor("the camera looks at the switch", 3000, () -> Emulator.get("Camera", "target") == Emulator.get("StageManager", "scratchActor"));
		assertEquals(9, Emulator.num(Emulator.get("StageManager", "scratchActor"), "posX"));
		talk(19);
		Emulator.waitFor("the hint is over", 5000, () -> Emulator.logicState() == 37);
		Emulator.hold(Emulator.RIGHT, 800);
		assertEquals("without the platform the door stays shut", 2, Emulator.num(door, "state"));
		assertEquals(37, Emulator.logicState());
		// the switch takes a player who kicks off its wall (state 24, Player2's wall climb)
		kickOffTheSwitchWall();
		Emulator.waitFor("the switch starts the platform", 3000, () -> Emulator.num(platform, "state") == 3);
		Emulator.waitEquals("the stage is switched", Boolean.TRUE, () -> Emulator.get("StageManager", "transformFlag"));
		stand(600, 1056);
		Emulator.holdUntil("node 20 runs", Emulator.RIGHT, 5000, () -> Emulator.node() == 20);
		talk(20);
		Emulator.waitFor("the door opens", 3000, () -> Emulator.num(door, "state") == 3 && Emulator.logicState() == 3);
		Emulator.waitEquals("and gives its cells back", 0, () -> tile(27, 42));
		// the exit wants map enemies 3 and 5 killed (StageManager.triggerZones[1])
		Emulator.callBetweenFrames("StageManager", "addOwnedItem", 3);
		Emulator.callBetweenFrames("StageManager", "addOwnedItem", 5);
		stand(1100, 1752);
		Emulator.holdUntil("the exit zone ends the stage", Emulator.RIGHT, 8000, () -> StageIT.canvasState() == 23);
	}

	@Test
	public void stageFiveMeetsTheFiguresFightsAndLeavesForTheNextStage() throws Exception {
		start(StageIT.record(5, 1150, 1056, 3));
		StageIT.waitCanvas(1, 3000);
		Emulator.holdUntil("the event starts on the event floor and clears the stage's objects", Emulator.RIGHT, 5000,
				() -> Emulator.logicState() == 1 && ((Vector<?>) Emulator.get("StageManager", "enemies")).isEmpty());
		Emulator.waitFor("the event takes the keys", 3000, () -> (Boolean) Emulator.get("StageManager", "inputLocked"));
		Emulator.waitFor("the figures have run off and play goes on", 15000, () -> !(Boolean) Emulator.get("StageManager", "inputLocked"));
		Emulator.holdUntil("the player runs to the arena's step", Emulator.RIGHT, 8000, () -> Emulator.num(Emulator.player(), "posX") >= 1395);
		assertEquals("taking the checkpoint by the event floor frees the keys but left", Boolean.TRUE, Emulator.field(logic(), "ended"));
		jumpRight();
		Emulator.waitFor("a jump reaches the arena", 3000, () -> Emulator.num(Emulator.player(), "posX") >= 1421);
		talk(47);
		talk(2);
		Emulator.waitFor("the fight starts", 3000, () -> Emulator.logicState() == 39);
		Object boss = Emulator.field(logic(), "dialog");
		Emulator.waitFor("the fighter is on the stage", 3000, () -> ((Vector<?>) Emulator.get("StageManager", "actors")).contains(boss));
		Emulator.callBetweenFrames(boss, "hurt", Emulator.num(boss, "energy"));
		StageIT.waitCanvas(23, 5000);
		StageIT.waitCanvas(16, 5000);
		Emulator.pressUntil("the tally goes back to the stage", Emulator.FIRE, () -> StageIT.canvasState() == 22);
		talk(22);
		talk(28);
		StageIT.waitCanvas(17, 10000);
		Emulator.waitFor("the next stage is saved", 5000, () -> ((int[]) Emulator.get("GameCore", "teamData"))[0] == 6);
	}

	@Test
	public void stageSixCountsNineItemsThenTheShipLiftsThePlayerOut() throws Exception {
		int[] team = StageIT.record(6, 0, 0, 3);
		team[20] = 8;
		start(team);
		StageIT.waitCanvas(29, 3000);
		talk(2);
		StageIT.waitCanvas(1, 3000);
		Object p = Emulator.player();
		Emulator.waitFor("the last node dropped the player to the ground", 3000, () -> Emulator.num(p, "posY") >= 280);
		assertEquals(8, StageIT.stat("killCount"));
		Emulator.holdUntil("the ninth item is taken", Emulator.RIGHT, 10000, () -> StageIT.stat("killCount") == 9);
		Emulator.waitFor("the ship comes", 3000, () -> Emulator.get("StageManager", "targetActor") != null);
		Emulator.waitEquals("the lid over the ship spot opens", 0, () -> tile(37, 4));
		Emulator.waitEquals("the ship waits for the player", Boolean.TRUE, () -> Emulator.get("StageManager", "playerTriggered"));
		place(924, 168);
		Emulator.pressUntil("up boards the ship", Emulator.UP, () -> StageIT.canvasState() == 23);
		assertNotNull(Emulator.get("StageManager", "targetActor"));
	}
}
