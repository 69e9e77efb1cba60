package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The scripts of stages 0, 2 and 7 as GameCanvas drives StageManager (the stage logic and the dialog
 * runner StageManager.effectManager), each to the stage's end, with their dialogs (/d/0.tx, 2.tx,
 * 7.tx; script nodes in /stage0.event, /stage2.event, /stage6.event). A running conversation is
 * skipped with the right soft key, as a player may.
 */
public class StoryScriptsIT {
	@After
	public void stop() throws Exception {
		Emulator.stopGame();
	}

	static boolean busy() throws Exception {
		return (Boolean) Emulator.get("NodeController", "busy");
	}

	static void waitNode(int id, long ms) throws Exception {
		Emulator.waitFor("script node " + id + " runs", ms, () -> Emulator.node() == id);
	}

	/** Waits until a conversation is open (the runner busy), then skips it with the right soft key. */
	static void skipConversation() throws Exception {
		Emulator.waitFor("a conversation opens", 10000, () -> busy());
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor("the conversation is skipped", 3000, () -> !busy());
	}

	/** Starts a fresh story stage from a slot record and waits until it has loaded. */
	static void startFresh(int stage) throws Exception {
		StageIT.continueSlot(StageIT.record(stage, 0, 0, 3));
		Emulator.waitFor("the stage loads", 10000, () -> StageIT.canvasState() != 5 && StageIT.canvasState() > 0);
	}

	@Test
	public void stageZeroEndsWithTheClosingSceneAndGoesOnToStageOne() throws Exception {
		startFresh(0);
		// the walk-in meets the first trigger area: its lesson ends when the right key is held
		skipConversation();
		Emulator.pressUntil("the lesson ends", Emulator.RIGHT, () -> Emulator.node() == -1);
		// the closing scene's trigger area, on the plain at the end of the stage
		Emulator.callBetweenFrames(Emulator.player(), "setPosition", 1720, 312);
		Emulator.waitFor("the closing conversation opens", 5000, () -> busy());
		skipConversation();
		Emulator.waitFor("node 126 starts the closing scene", 3000, () -> Emulator.logicState() == 22);
		Emulator.waitFor("the closing scene plays out and ends the stage", 15000, () -> StageIT.canvasState() == 17);
		Emulator.waitFor("the next stage loads", 10000, () -> StageIT.stat("stageType") == 1);
		assertEquals("saved at stage 1", 1, ((int[]) Emulator.get("GameCore", "teamData"))[0]);
	}

	@Test
	public void stageTwoTrainingEndsAtTheTopAfterItsGuards() throws Exception {
		// saved on the top floor with the guards of slots 6..9 defeated (GameCore.teamData[17])
		int[] team = StageIT.record(2, 300, 312, 3);
		team[17] = 0xF << 6;
		StageIT.play(team);
		Emulator.waitFor("the figure above the top floor appears", 3000, () -> Emulator.num(Emulator.get("StageManager", "stageLogic"), "stage") == 1);
		// the exit zone ends the climb
		Emulator.holdUntil("the exit zone ends the climb", Emulator.RIGHT, 8000, () -> StageIT.canvasState() != 1);
		StageIT.waitCanvas(16, 8000);
		Emulator.pressUntil("the tally goes on", Emulator.FIRE, () -> StageIT.canvasState() != 16);
		StageIT.waitCanvas(22, 3000);
		// TrainingLogic walks the player to its closing area, where node 14 talks
		waitNode(14, 10000);
		Emulator.waitEquals("the closing area's script state", 24, Emulator::logicState);
		skipConversation();
		StageIT.waitCanvas(17, 3000);
		Emulator.waitFor("the stage is saved", 10000, () -> StageIT.canvasState() == 18);
		assertEquals("saved at stage 3", 3, ((int[]) Emulator.get("GameCore", "teamData"))[0]);
	}

	@Test
	public void stageSevenDragonBringsThreeServantsAndTheirDefeatEndsTheStage() throws Exception {
		startFresh(7);
		// the opening conversation in the trigger area of GameCanvas state 29
		StageIT.waitCanvas(29, 3000);
		waitNode(22, 10000);
		skipConversation();
		StageIT.waitCanvas(1, 3000);
		// as if the seven waves of the stage were cleared (Player2.allWavesLoaded, no enemies left)
		Emulator.betweenFrames(() -> {
			Emulator.setField(Emulator.player(), "levelIndex", 7);
			return Emulator.call("StageManager", "clearVector", Emulator.get("StageManager", "actors"));
		});
		Emulator.waitFor("the dragon comes", 3000, () -> Emulator.logicState() == 99);
		// the player stands up and runs until the dragon is in view, then it talks
		Emulator.press(Emulator.UP);
		Emulator.holdUntil("the dragon is in view", Emulator.RIGHT, 20000, () -> Emulator.logicState() != 99);
		waitNode(2, 5000);
		skipConversation();
		Emulator.waitFor("the dragon leaves its servants", 20000, () -> Emulator.logicState() == 95);
		Vector<?> actors = (Vector<?>) Emulator.get("StageManager", "actors");
		Emulator.waitEquals("three servants", 3, actors::size);
		for (Object snake : actors) assertEquals("SnakeEnemy", snake.getClass().getSimpleName());
		Emulator.waitEquals("all keys again", -1, () -> Emulator.get("GameCore", "keyMask"));
		for (Object snake : actors.toArray()) Emulator.callBetweenFrames(snake, "hurt", Emulator.num(snake, "energy"));
		StageIT.waitCanvas(23, 10000);
		Emulator.waitEquals("the dragon's scene ends", 3, Emulator::logicState);
		StageIT.waitCanvas(16, 5000);
	}
}
