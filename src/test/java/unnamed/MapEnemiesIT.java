package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The map enemies of the action stages in stage 1, continued from a saved slot: each family
 * is spawned by StageManager from its name in the stage's enemy list, hurts the player, takes a hit
 * and dies, paying its score once; then the rules they rest on (the element bonus, no respawn).
 */
public class MapEnemiesIT {
	/** The saved slot: stage 1 at (X, ground), slots 0..7 of the enemy list killed, slot 8 alive. */
	static final int X = 440, GROUND = 433, LAST = 8;

	@BeforeClass
	public static void continueStage1() throws Exception {
		int[] slot = StageIT.record(1, X, GROUND, 3);
		slot[5] = 1; // difficulty
		slot[17] = (1 << LAST) - 1; // killed map enemies
		slot[19] = 450; // energy
		StageIT.play(slot);
	}

	@AfterClass
	public static void stop() throws Exception {
		Emulator.stopGame();
	}

	/** A method of a game object or class, called between two frames through a method handle. */
	static Object inv(Object target, String method, Object... args) throws Exception {
		return Emulator.handleBetweenFrames(target, method, args);
	}

	/** Whether the enemy is dying (Creature.isDying: state 3). */
	static boolean dying(Object o) throws Exception {
		return Emulator.num(o, "state") == 3;
	}

	static Vector<?> vector(String name) throws Exception {
		return (Vector<?>) Emulator.get("StageManager", name);
	}

	/** The record of the stage's enemy list that StageManager turns into enemy `code`. */
	static Object record(int code) throws Exception {
		Object[] list = (Object[]) Emulator.field(Emulator.get("StageManager", "stageMap"), "enemies");
		for (Object stats : list) {
			if (((Number) inv("StageManager", "stageNameToCode", Emulator.field(stats, "name"))).intValue() == code)
				return stats;
		}
		throw new AssertionError("stage 1 lists enemy code " + code);
	}

	/** Spawns enemy `code` by name as StageManager does, dx pixels from the player, on the player's ground. */
	static Object spawn(int code, int dx) throws Exception {
		Object stats = record(code);
		Object p = Emulator.player();
		Emulator.setField(stats, "power", (short) (Emulator.num(p, "posX") + dx));
		// the record's height above the ground of stage 1 (y 432) is kept (drones hover)
		Emulator.setField(stats, "range", (short) (Emulator.num(p, "posY") - 432 + Emulator.num(stats, "range")));
		Object e = inv("StageManager", "createMapObject", stats);
		assertNotNull("enemy code " + code + " is made", e);
		inv("StageManager", "addActiveObject", e);
		return e;
	}

	/** A fresh player with full energy and no enemy left on screen (a failed test's enemy is killed). */
	static void quiet() throws Exception {
		for (Object o : vector("mapObjects").toArray()) {
			if (!dying(o)) inv(o, "hurt", Math.max(1, Emulator.num(o, "energy")));
		}
		Emulator.waitFor("the screen is clear of enemies and shots", 5000, () -> vector("actors").isEmpty());
		Emulator.setField(Emulator.player(), "energy", 450);
	}

	/**
	 * One family: spawned 70 px in front of the player, it moves or attacks and hurts the player
	 * standing still; a hit costs it energy (hurt state 2); the killing hit pays its score when it
	 * dies (state 3) and never again, and it leaves the stage when its death has played.
	 */
	static void family(int code, String className) throws Exception {
		quiet();
		Object p = Emulator.player();
		Object e = spawn(code, 70);
		assertEquals(className, e.getClass().getSimpleName());
		int x0 = Emulator.num(e, "posX"), s0 = Emulator.num(e, "state");
		Emulator.waitFor(className + " hurts the player", 12000, () -> Emulator.num(p, "energy") < 450);
		assertTrue(className + " moved or changed state",
				Emulator.num(e, "posX") != x0 || Emulator.num(e, "state") != s0 || Emulator.num(e, "frameCount") > 0);

		int energy = Emulator.num(e, "energy");
		inv(e, "hurt", 1);
		assertEquals(energy - 1, Emulator.num(e, "energy"));
		assertEquals("a hit puts " + className + " into its hurt state", 2, Emulator.num(e, "state"));

		int score = (Integer) Emulator.get("StageManager", "attackScore");
		int pay = Emulator.num(e, "lives2") * GameConstants.DISTANCES[(Integer) Emulator.get("GameCore", "difficulty")] / 100;
		inv(e, "hurt", energy - 1);
		assertTrue(className + " dies", dying(e));
		assertEquals("the kill pays the score", score + pay, Emulator.get("StageManager", "attackScore"));
		Emulator.waitFor(className + " leaves when its death has played", 5000, () -> !vector("mapObjects").contains(e));
		assertEquals("the score is paid once", score + pay, Emulator.get("StageManager", "attackScore"));
	}

	@Test
	public void guardsShellEnemy() throws Exception {
		family(11, "ShellEnemy");
	}

	/** The handgun guard shoots from out of reach: its shot, 55 px above its feet, hits the standing player. */
	@Test
	public void handgunGuardShootsThePlayer() throws Exception {
		quiet();
		Object p = Emulator.player();
		Object e = spawn(12, 160);
		Emulator.waitFor("the handgun guard fires", 12000, () -> vector("actors").toString().contains("Missile"));
		Emulator.waitFor("its shot hurts the player", 5000, () -> Emulator.num(p, "energy") < 450);
		assertTrue("from out of reach", Math.abs(Emulator.num(e, "posX") - Emulator.num(p, "posX")) > 60);
	}

	@Test
	public void machineGunTrap() throws Exception {
		family(13, "Trap");
	}

	@Test
	public void dronesCreature2() throws Exception {
		family(14, "Creature2");
	}

	@Test
	public void dogRaider() throws Exception {
		family(17, "Raider");
	}

	@Test
	public void chasingEnemy() throws Exception {
		family(18, "ChasingEnemy");
	}

	@Test
	public void snakeEnemy() throws Exception {
		family(19, "SnakeEnemy");
	}

	/** The player's blow hurts an enemy of the weapon's element three times as much as another. */
	@Test
	public void elementBonusTriplesTheBlow() throws Exception {
		quiet();
		int weapon = Emulator.num(Emulator.player(), "weapon");
		int same = -1, other = -1;
		for (int code : new int[] { 11, 12, 13, 18 }) {
			if (elementOf(record(code)) == weapon) {
				if (same < 0) same = code;
			} else if (other < 0) {
				other = code;
			}
		}
		assertTrue("stage 1 has ground enemies of the weapon's element and of another", same > 0 && other > 0);
		int plain = blowOn(other);
		assertTrue("the blow hurts", plain > 0);
		assertEquals("x3 on the weapon's element", 3 * plain, blowOn(same));
	}

	/** The element (facing2) a record gives its enemy: armor 0 -> 1, 1 -> 0, else 2 (Creature ctor). */
	static int elementOf(Object stats) throws Exception {
		int armor = Emulator.num(stats, "armor");
		return armor == 0 ? 1 : armor == 1 ? 0 : 2;
	}

	/** The energy a held-still enemy of `code` in front of the player loses to one press of fire. */
	static int blowOn(int code) throws Exception {
		Object p = Emulator.player();
		int side = Emulator.num(p, "mode") == 2 ? 1 : -1;
		Object e = spawn(code, 24 * side);
		Emulator.setField(e, "energy", 5000);
		inv(e, "setSuspended", true);
		Emulator.pressUntil("the blow lands", Emulator.FIRE, () -> Emulator.num(e, "energy") < 5000);
		Emulator.waitFor("the swing ends", 3000, () -> Emulator.num(p, "state") == 0);
		int lost = 5000 - Emulator.num(e, "energy");
		inv(e, "hurt", Emulator.num(e, "energy"));
		inv(e, "setSuspended", false);
		return lost;
	}

	/** The enemy of list slot `slot` among the live map objects, or null. */
	static Object bySlot(int slot) throws Exception {
		for (Object o : vector("mapObjects").toArray()) {
			if (Emulator.num(o, "slot") == slot && !dying(o)) return o;
		}
		return null;
	}

	/**
	 * A killed map enemy does not come back: not while its place stays on screen, and not after a
	 * checkpoint saved it and a lost life reloaded the stage.
	 */
	@Test
	public void killedEnemyStaysDead() throws Exception {
		quiet();
		Emulator.betweenFrames(() -> {
			Emulator.setField(Emulator.player(), "posX", 1900);
			return null;
		});
		Emulator.waitFor("list slot " + LAST + " spawns near its place", 5000, () -> bySlot(LAST) != null);
		Object e = bySlot(LAST);
		inv(e, "hurt", Emulator.num(e, "energy"));
		Emulator.waitFor("it leaves when its death has played", 5000, () -> !vector("mapObjects").contains(e));
		Thread.sleep(1000);
		assertEquals(null, bySlot(LAST));

		inv("StageManager", "saveGameState");
		assertTrue("the checkpoint saves it as killed", (((int[]) Emulator.get("GameCore", "teamData"))[17] & 1 << LAST) != 0);
		inv("StageManager", "loseLife");
		Emulator.waitFor("the stage plays again", 5000, () -> StageIT.canvasState() == 1 && Emulator.get("StageManager", "spawnedFlags") != null);
		Thread.sleep(1000);
		assertEquals(null, bySlot(LAST));
	}
}
