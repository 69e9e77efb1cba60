package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the player (Player2) and the creatures (Creature) rest on, on the tile map of stage 1 as
 * StageManager runs it: walking and the map edge, a jump and its landing, fall damage, a creature's
 * hit, and a weapon hit that kills a creature (its score, once, and the record of the kill). Stage 1:
 * one-way start ledge y 336 for x 0..239, main ground y 432, a well at x 288..335 with its floor at
 * y 504; the first creature of /stage1.enemy
 * (slot 0, worth 100 points) stands at x 430 on the main ground.
 */
public class PlayerIT {
	@After
	public void stop() throws Exception {
		Emulator.stopGame();
	}

	static int num(String field) throws Exception {
		return Emulator.num(Emulator.player(), field);
	}

	static int scaled(int points) throws Exception {
		return (Integer) Emulator.call("GameCore", "scaleY", points);
	}

	@Test
	public void walkingTurnsThePlayerAndStopsAtTheMapsEdge() throws Exception {
		StageIT.play(1, 100, 331, 3);
		Emulator.holdUntil("left walks to the map's left edge", Emulator.LEFT, 5000, () -> (Boolean) Emulator.field(Emulator.player(), "hitWall"));
		Emulator.hold(Emulator.LEFT, 300);
		assertEquals("left turns the player left", 8, num("mode"));
		short[] box = Emulator.betweenFrames(() -> (short[]) Emulator.field(Emulator.player(), "hitBox"));
		assertEquals("the body box stops at the map's left edge", -box[0], num("posX"));
		Emulator.holdUntil("right walks right", Emulator.RIGHT, 3000, () -> num("posX") > -box[0]);
		assertEquals("right turns the player right", 2, num("mode"));
	}

	@Test
	public void aJumpRisesAndLandsOnTheGroundItLeft() throws Exception {
		StageIT.play(1, 100, 331, 3);
		Emulator.waitFor("the player stands on the ledge", 2000, () -> num("state") == 0 && num("posY") == 337);
		Emulator.press(Emulator.UP);
		int top = num("posY");
		long end = System.currentTimeMillis() + 3000;
		while (num("state") != 0 || num("posY") != 337) {
			assertTrue("the jump lands", System.currentTimeMillis() < end);
			top = Math.min(top, num("posY"));
			Thread.sleep(10);
		}
		assertTrue("the jump rises at least two tiles: " + top, top <= 337 - 48);
		assertEquals("no fall damage", 500, num("energy"));
	}

	@Test
	public void aFallOfSixteenTilesCostsEnergyAndAShortOneNone() throws Exception {
		// from the top of the map into the well (cols 12..13, floor y 504): more than 384 px
		StageIT.play(1, 270, 431, 3);
		Emulator.holdUntil("the player walks off into the well", Emulator.RIGHT, 3000, () -> num("posY") > 440);
		Emulator.waitFor("the player drops into the well", 3000, () -> num("posY") == 505 && num("state") == 0);
		assertEquals("a drop of three tiles costs nothing", 500, num("energy"));
		Emulator.callBetweenFrames(Emulator.player(), "setPosition", 312, 2);
		Emulator.waitFor("the player lands in the well", 3000, () -> num("posY") == 505);
		Emulator.nextFrame();
		int lost = 500 - num("energy");
		assertTrue("a fall of more than 384 px costs 99 and more: " + lost, lost >= 99 && lost < 500);
	}

	@Test
	public void aCreaturesHitCostsEnergyAndThrowsThePlayerBack() throws Exception {
		StageIT.play(1, 350, 431, 3);
		Emulator.waitFor("the creature hits", 10000, () -> num("energy") < 500);
		Emulator.waitFor("the hit reaction", 3000, () -> num("state") == 25 || num("state") == 40);
		Emulator.waitFor("the player recovers", 4000, () -> num("state") == 0);
		assertTrue("and blinks a while", (Boolean) Emulator.field(Emulator.player(), "flashing"));
	}

	@Test
	public void aWeaponHitThatKillsACreaturePaysItsScoreOnceAndRecordsTheKill() throws Exception {
		StageIT.play(1, 385, 431, 3);
		Vector<?> kills = (Vector<?>) Emulator.get("StageManager", "ownedItems");
		long end = System.currentTimeMillis() + 15000;
		while (kills.size() == 0) {
			assertTrue("the creature dies", System.currentTimeMillis() < end);
			Emulator.press(Emulator.FIRE);
		}
		assertEquals("the kill of the creature in slot 0 is recorded", "[0]", kills.toString());
		int point = scaled(100);
		Emulator.waitEquals("its score is paid", point, () -> killPay(point));
		Emulator.waitEquals("twice more for the weapon that matches it", scaled(200), () -> StageIT.stat("collectScore"));
		for (int i = 0; i < 6; i++) Emulator.press(Emulator.FIRE);
		assertEquals("and only once", point, killPay(point));
		assertEquals(1, kills.size());
	}

	/**
	 * The attack score less what the souls a kill leaves have paid: a random number of them, each
	 * paying 100 (`point` scaled) and an experience point when it reaches the player.
	 */
	static int killPay(int point) throws Exception {
		return Emulator.betweenFrames(() -> {
			int souls = 0;
			for (int e : (int[]) Emulator.get("StageManager", "experience")) souls += e;
			return StageIT.stat("attackScore") - souls * point;
		});
	}
}
