package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The scripts of stages 0, 2 and 7 as GameCanvas drives StageManager (the stage logic and the dialog
 * runner StageManager.effectManager), each to the stage's end, with their dialogs (/d/0.tx, 2.tx,
 * 7.tx; script nodes in /stage0.event, /stage2.event, /stage6.event; layouts in the header of
 * /work/tools/data/stages027.py). A running conversation is skipped with the right soft key, as a
 * player may.
 */
public class StoryScriptsIT {
	@After
	public void stop() throws Exception {
		StageIT.stopGame();
	}

	static Object runner() throws Exception {
		return Emulator.get("StageManager", "effectManager");
	}

	static int node() throws Exception {
		Object runner = runner();
		return runner == null ? -1 : StageIT.num(runner, "currentNodeId");
	}

	static int logicState() throws Exception {
		Object logic = Emulator.get("StageManager", "stageLogic");
		return logic == null ? -1 : StageIT.num(logic, "state");
	}

	static boolean busy() throws Exception {
		return (Boolean) Emulator.get("NodeController", "busy");
	}

	static void waitNode(int id, long ms) throws Exception {
		MenuIT.waitFor("script node " + id + " runs", ms, () -> node() == id);
	}

	/** Waits until a conversation is open (the runner busy), then skips it with the right soft key. */
	static void skipConversation() throws Exception {
		MenuIT.waitFor("a conversation opens", 10000, () -> busy());
		Emulator.press(Emulator.RIGHT_SOFT);
		MenuIT.waitFor("the conversation is skipped", 3000, () -> !busy());
	}

	/** Starts a fresh story stage from a slot record and waits until it has loaded. */
	static void startFresh(int stage) throws Exception {
		StageIT.continueSlot(StageIT.record(stage, 0, 0, 3));
		MenuIT.waitFor("the stage loads", 10000, () -> StageIT.canvasState() != 5 && StageIT.canvasState() > 0);
	}

	@Test
	public void stageZeroEndsWithTheClosingSceneAndGoesOnToStageOne() throws Exception {
		startFresh(0);
		// the walk-in meets the first trigger area: its lesson ends when the right key is held
		skipConversation();
		Emulator.press(Emulator.RIGHT);
		MenuIT.waitFor("the lesson ends", 3000, () -> node() == -1);
		// the closing scene's trigger area, on the plain at the end of the stage
		Emulator.callBetweenFrames(StageIT.player(), "setPosition", 1720, 312);
		MenuIT.waitFor("the closing conversation opens", 5000, () -> busy());
		skipConversation();
		MenuIT.waitFor("node 126 starts the closing scene", 3000, () -> logicState() == 22);
		MenuIT.waitFor("the closing scene plays out and ends the stage", 15000, () -> StageIT.canvasState() == 17);
		MenuIT.waitFor("the next stage loads", 10000, () -> StageIT.stat("stageType") == 1);
		assertEquals("saved at stage 1", 1, ((int[]) Emulator.get("GameCore", "teamData"))[0]);
	}

	@Test
	public void stageTwoTrainingEndsAtTheTopAfterItsGuards() throws Exception {
		// saved on the top floor with the guards of slots 6..9 defeated (GameCore.teamData[17])
		int[] team = StageIT.record(2, 300, 312, 3);
		team[17] = 0xF << 6;
		StageIT.play(team);
		MenuIT.waitFor("the figure above the top floor appears", 3000, () -> StageIT.num(Emulator.get("StageManager", "stageLogic"), "stage") == 1);
		// the exit zone ends the climb
		MenuIT.hold(Emulator.RIGHT, 1500);
		StageIT.waitCanvas(16, 8000);
		Emulator.press(Emulator.FIRE);
		StageIT.waitCanvas(22, 3000);
		// TrainingLogic walks the player to its closing area, where node 14 talks
		waitNode(14, 10000);
		assertEquals(24, logicState());
		skipConversation();
		StageIT.waitCanvas(17, 3000);
		MenuIT.waitFor("the stage is saved", 10000, () -> StageIT.canvasState() == 18);
		assertEquals("saved at stage 3", 3, ((int[]) Emulator.get("GameCore", "teamData"))[0]);
	}

	@Test
	public void stageSevenDragonBringsThreeServantsAndTheirDefeatEndsTheStage() throws Exception {
		startFresh(7);
		// the opening conversation in the trigger area of GameCanvas state 29
		assertEquals(29, StageIT.canvasState());
		waitNode(22, 10000);
		skipConversation();
		StageIT.waitCanvas(1, 3000);
		// as if the seven waves of the stage were cleared (Player2.allWavesLoaded, no enemies left)
		Emulator.setField(StageIT.player(), "levelIndex", 7);
		Emulator.callBetweenFrames("StageManager", "clearVector", Emulator.get("StageManager", "actors"));
		MenuIT.waitFor("the dragon comes", 3000, () -> logicState() == 99);
		// the player stands up and runs until the dragon is in view, then it talks
		Emulator.press(Emulator.UP);
		holdUntil("the dragon is in view", Emulator.RIGHT, 20000, () -> logicState() != 99);
		waitNode(2, 5000);
		skipConversation();
		MenuIT.waitFor("the dragon leaves its servants", 20000, () -> logicState() == 95);
		Vector<?> actors = (Vector<?>) Emulator.get("StageManager", "actors");
		assertEquals(3, actors.size());
		for (Object snake : actors) assertEquals("SnakeEnemy", snake.getClass().getSimpleName());
		assertEquals("all keys again", -1, ((Number) Emulator.get("GameCore", "keyMask")).intValue());
		for (Object snake : actors.toArray()) Emulator.callBetweenFrames(snake, "hurt", StageIT.num(snake, "energy"));
		StageIT.waitCanvas(23, 10000);
		assertEquals(3, logicState());
		StageIT.waitCanvas(16, 5000);
	}

	/** Holds a key until `done` holds. */
	static void holdUntil(String what, int code, long ms, java.util.concurrent.Callable<Boolean> done) throws Exception {
		org.microemu.MIDletBridge.getMIDletAccess(org.microemu.MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(code);
		try {
			MenuIT.waitFor(what, ms, done);
		} finally {
			org.microemu.MIDletBridge.getMIDletAccess(org.microemu.MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyReleased(code);
		}
	}
}
