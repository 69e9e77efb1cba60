package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * MainMidlet -> ResourceLoader -> GameLoop -> GameCore on MicroEmulator's headless device: the
 * splash asks whether to play with sound, and either answer leaves GameCore state 10.
 */
public class StartChainIT {
	@After
	public void stop() throws Exception {
		Emulator.exit();
	}

	private static void answerPrompt(int key) throws Exception {
		Emulator.start();
		assertTrue("the splash shows", Emulator.waitForCoreState(10, 5000));
		// the prompt comes after the logos (2 s)
		long end = System.currentTimeMillis() + 8000;
		while (((Integer) Emulator.get("GameScreen", "run_state")).intValue() != 2) {
			assertTrue("the sound prompt shows", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		Emulator.press(key);
		assertTrue("the opening follows the splash", Emulator.waitForCoreState(5, 10000));
	}

	@Test
	public void confirmStartsWithSound() throws Exception {
		answerPrompt(Emulator.LEFT_SOFT);
		assertEquals(Boolean.TRUE, Emulator.get("GameCore", "soundFlagA"));
	}

	@Test
	public void rightSoftKeyStartsWithoutSound() throws Exception {
		answerPrompt(Emulator.RIGHT_SOFT);
		assertEquals(Boolean.FALSE, Emulator.get("GameCore", "soundFlagA"));
	}
}
