package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * MainMidlet -> ResourceLoader -> GameLoop -> GameCore on MicroEmulator's headless device: the
 * splash asks whether to play with sound, and either answer leaves GameCore state 10 for the opening.
 */
public class StartChainIT {
	@After
	public void stop() throws Exception {
		Emulator.stopGame();
	}

	@Test
	public void confirmStartsWithSound() throws Exception {
		Emulator.start();
		Emulator.toOpening(true);
		assertEquals(Boolean.TRUE, Emulator.get("GameCore", "soundFlagA"));
	}

	@Test
	public void rightSoftKeyStartsWithoutSound() throws Exception {
		Emulator.start();
		Emulator.toOpening(false);
		assertEquals(Boolean.FALSE, Emulator.get("GameCore", "soundFlagA"));
	}
}
