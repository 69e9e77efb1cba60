package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * The scripts of stages 4, 5 and 6 as GameCanvas drives StageManager, each from a saved slot to the
 * stage's end, with their dialogs (/d/4.tx, 5.tx, 6.tx; nodes in the maps' .event files). Stage 4
 * (/stage4.*): door side floor y 1056 (x 504..648), the door at x 648, the switch (48, 1070) on the
 * switch side (floor y 1152), the exit zone at (1136, 1710) on the floor y 1752. Stage 5 (/stage5.*):
 * event floor y 1056 (event zone from x 1176, checkpoint at 1250), the arena from x 1416 (floor
 * y 1008). Stage 6 (/stage7.*): three counter items ride the ground from x 250; the first ship spot is
 * x 911 with its platform at y 168.
 */
public class StageScriptsIT {
	@After
	public void stop() throws Exception {
		StageIT.stopGame();
	}

	/** Continues `team` from the menu and waits until the stage has loaded. */
	static void start(int[] team) throws Exception {
		StageIT.continueSlot(team);
		MenuIT.waitFor("the stage loads", 10000, () -> StageIT.canvasState() != 5 && StageIT.canvasState() != 0);
	}

	static Object logic() throws Exception {
		return Emulator.get("StageManager", "stageLogic");
	}

	static int logicState() throws Exception {
		return logic() == null ? -1 : StageIT.num(logic(), "state");
	}

	static int node() throws Exception {
		Object runner = Emulator.get("StageManager", "effectManager");
		return runner == null ? -1 : StageIT.num(runner, "currentNodeId");
	}

	static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
		MenuIT.waitFor(what, ms, condition);
	}

	/** Waits for node `id` to start, then for its conversation to end (confirming a waiting page). */
	static void talk(int id) throws Exception {
		long start = System.currentTimeMillis();
		while (node() != id) {
			Object p = StageIT.player();
			assertTrue("node " + id + " runs (node " + node() + ", script state " + logicState() + ", player at "
					+ StageIT.num(p, "posX") + "," + StageIT.num(p, "posY") + ")", System.currentTimeMillis() < start + 10000);
			Thread.sleep(20);
		}
		long end = System.currentTimeMillis() + 30000, still = System.currentTimeMillis();
		int last = id;
		while (node() != -1) {
			assertTrue("node " + id + "'s conversation ends", System.currentTimeMillis() < end);
			if (node() != last) {
				last = node();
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
		Object p = StageIT.player();
		Emulator.betweenFrames(() -> {
			Emulator.call(p, "setPosition", x, y);
			Emulator.setField(p, "waitStart", y);
			return null;
		});
	}

	/** Places the player standing on the ground at (x, y). */
	static void stand(int x, int y) throws Exception {
		Object p = StageIT.player();
		Emulator.betweenFrames(() -> {
			Emulator.call(p, "setPosition", x, y);
			Emulator.setField(p, "waitStart", y);
			Emulator.call(p, "setState", (byte) 0);
			return null;
		});
	}

	/** A jump to the right (key 3) with right held. */
	static void jumpRight() throws Exception {
		org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess(org.microemu.MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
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
		org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess(org.microemu.MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
		Object p = StageIT.player();
		stand(72, 1152);
		d.keyPressed(Emulator.LEFT);
		try {
			waitFor("the player climbs the block's face", 2000, () -> StageIT.num(p, "state") == 20 && StageIT.num(p, "posY") < 1135);
			assertEquals("at the block's edge", 48, StageIT.num(p, "posX"));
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
		assertEquals("the opening plays in the trigger area of state 29", 29, StageIT.canvasState());
		talk(26);
		StageIT.waitCanvas(1, 3000);
		Object door = object("BlockActor"), platform = object("BounceActor");
		assertEquals("the shut door makes its cells solid", 255, tile(27, 42));
		stand(600, 1056);
		MenuIT.hold(Emulator.RIGHT, 800);
		talk(5);
		talk(12);
		assertEquals("the player was walked back to the look-out", 525, StageIT.num(StageIT.player(), "posX"), 12);
		waitFor("the camera looks at the switch", 3000, () -> Emulator.get("Camera", "target") == Emulator.get("StageManager", "scratchActor"));
		assertEquals(9, StageIT.num(Emulator.get("StageManager", "scratchActor"), "posX"));
		talk(19);
		waitFor("the hint is over", 5000, () -> logicState() == 37);
		MenuIT.hold(Emulator.RIGHT, 800);
		assertEquals("without the platform the door stays shut", 2, StageIT.num(door, "state"));
		assertEquals(37, logicState());
		// the switch takes a player who kicks off its wall (state 24, Player2's wall climb)
		kickOffTheSwitchWall();
		waitFor("the switch starts the platform", 2000, () -> StageIT.num(platform, "state") == 3);
		assertEquals(Boolean.TRUE, Emulator.get("StageManager", "transformFlag"));
		stand(600, 1056);
		MenuIT.hold(Emulator.RIGHT, 800);
		talk(20);
		waitFor("the door opens", 3000, () -> StageIT.num(door, "state") == 3 && logicState() == 3);
		assertEquals("and gives its cells back", 0, tile(27, 42));
		// the exit wants map enemies 3 and 5 killed (StageManager.triggerZones[1])
		Emulator.callBetweenFrames("StageManager", "addOwnedItem", 3);
		Emulator.callBetweenFrames("StageManager", "addOwnedItem", 5);
		stand(1100, 1752);
		MenuIT.hold(Emulator.RIGHT, 800);
		StageIT.waitCanvas(23, 8000);
	}

	@Test
	public void stageFiveMeetsTheFiguresFightsAndLeavesForTheNextStage() throws Exception {
		start(StageIT.record(5, 1150, 1056, 3));
		assertEquals(1, StageIT.canvasState());
		MenuIT.hold(Emulator.RIGHT, 500);
		waitFor("the event starts on the event floor and clears the stage's objects", 3000,
				() -> logicState() == 1 && ((Vector<?>) Emulator.get("StageManager", "enemies")).isEmpty());
		waitFor("the figures have run off and play goes on", 15000, () -> !(Boolean) Emulator.get("StageManager", "inputLocked"));
		MenuIT.hold(Emulator.RIGHT, 2500);
		assertEquals("taking the checkpoint by the event floor frees the keys but left", Boolean.TRUE, Emulator.field(logic(), "ended"));
		jumpRight();
		waitFor("a jump reaches the arena", 3000, () -> StageIT.num(StageIT.player(), "posX") >= 1421);
		talk(47);
		talk(2);
		waitFor("the fight starts", 3000, () -> logicState() == 39);
		Object boss = Emulator.field(logic(), "dialog");
		assertTrue("the fighter is on the stage", ((Vector<?>) Emulator.get("StageManager", "actors")).contains(boss));
		Emulator.callBetweenFrames(boss, "hurt", StageIT.num(boss, "energy"));
		StageIT.waitCanvas(23, 5000);
		StageIT.waitCanvas(16, 5000);
		MenuIT.pressUntil("the tally goes back to the stage", Emulator.FIRE, () -> StageIT.canvasState() == 22);
		talk(22);
		talk(28);
		StageIT.waitCanvas(17, 10000);
		waitFor("the next stage is saved", 5000, () -> ((int[]) Emulator.get("GameCore", "teamData"))[0] == 6);
	}

	@Test
	public void stageSixCountsNineItemsThenTheShipLiftsThePlayerOut() throws Exception {
		int[] team = StageIT.record(6, 0, 0, 3);
		team[20] = 8;
		start(team);
		assertEquals(29, StageIT.canvasState());
		talk(2);
		StageIT.waitCanvas(1, 3000);
		Object p = StageIT.player();
		waitFor("the last node dropped the player to the ground", 3000, () -> StageIT.num(p, "posY") >= 280);
		assertEquals(8, StageIT.stat("killCount"));
		MenuIT.hold(Emulator.RIGHT, 5000);
		waitFor("the ninth item is taken", 1000, () -> StageIT.stat("killCount") == 9);
		waitFor("the ship comes", 2000, () -> Emulator.get("StageManager", "targetActor") != null);
		assertEquals("the lid over the ship spot opens", 0, tile(37, 4));
		assertSame(Boolean.TRUE, Emulator.get("StageManager", "playerTriggered"));
		place(924, 168);
		Emulator.press(Emulator.UP);
		StageIT.waitCanvas(23, 5000);
		assertNotNull(Emulator.get("StageManager", "targetActor"));
	}
}
