package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The dialog runner (NodeController, StageManager.effectManager) as the stages use it: a script is a
 * chain of nodes that runs one node after another (speak: a panel and portrait slide in; talk: a
 * line types out; close: the panel leaves), GameCanvas opens stage 1's story dialogs in its states
 * 26, 27 and 29, and while a conversation is open (NodeController.busy) the right soft key skips it
 * instead of pausing; a key-wait node holds its chain until its key is held.
 */
public class DialogRunnerIT {
	@After
	public void stop() throws Exception {
		Emulator.stopGame();
	}

	/** Follows the node ids of a running script until it ends; returns them in order. */
	static List<Integer> follow(long ms) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		long end = System.currentTimeMillis() + ms;
		int id;
		while ((id = Emulator.node()) != -1 || ids.isEmpty()) {
			assertTrue("the script ends (nodes so far " + ids + ")", System.currentTimeMillis() < end);
			if (id != -1 && (ids.isEmpty() || ids.get(ids.size() - 1) != id)) ids.add(id);
			Thread.sleep(10);
		}
		return ids;
	}

	static int nodeType() throws Exception {
		Object node = Emulator.get("NodeController", "currentNode");
		return node == null ? -1 : Emulator.num(node, "type");
	}

	@Test
	public void scriptRunsItsChainNodeByNodeInStageOnesStoryDialogs() throws Exception {
		StoryScriptsIT.startFresh(1);
		// on black (state 26): node 2 speaks, talks and closes twice (nodes chained by index)
		StageIT.waitCanvas(26, 3000);
		assertEquals(Arrays.asList(2, 201, 202, 203, 204, 205), follow(20000));
		// then the stage fades in (19) and node 8 talks over it (27)
		StageIT.waitCanvas(27, 5000);
		assertEquals(Arrays.asList(8, 207, 208), follow(10000));
		// and in state 29 the trigger area on the start ledge opens node 16
		StageIT.waitCanvas(29, 3000);
		Emulator.holdUntil("node 16 runs", Emulator.RIGHT, 8000, () -> Emulator.node() == 16);
		assertEquals(Arrays.asList(16, 210, 211, 212, 213, 214), follow(20000));
		StageIT.waitCanvas(1, 3000);
		Emulator.waitEquals("all keys after the opening", -1, () -> Emulator.get("GameCore", "keyMask"));
	}

	@Test
	public void openConversationTakesTheSoftKeyAsSkipAndAKeyWaitHoldsTheChainUntilItsKey() throws Exception {
		StoryScriptsIT.startFresh(0);
		// stage 0's walk-in opens the first lesson; only the right key is allowed yet
		Emulator.waitFor("a conversation opens", 10000, () -> StoryScriptsIT.busy());
		Emulator.waitEquals("the skip key's hint", 38, () -> Emulator.get("GameCore", "effectB"));
		Emulator.waitFor("left is not allowed yet", 3000, () -> (((Number) Emulator.get("GameCore", "keyMask")).intValue() & 1040) == 0);
		// the right soft key skips the conversation instead of pausing
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor("the conversation is skipped", 3000, () -> !StoryScriptsIT.busy());
		StageIT.waitCanvas(1, 3000);
		// the chain goes on to its key-mask node (left and right allowed) and waits for the right key
		Emulator.waitFor("the chain waits for a key", 3000, () -> nodeType() == 7);
		Emulator.waitFor("left is allowed now", 3000, () -> (((Number) Emulator.get("GameCore", "keyMask")).intValue() & 1040) != 0);
		Emulator.press(Emulator.LEFT);
		Thread.sleep(300);
		assertEquals("another key does not end the wait", 7, nodeType());
		Emulator.pressUntil("the right key ends the script", Emulator.RIGHT, () -> Emulator.node() == -1);
		// with no conversation open, the right soft key pauses
		Emulator.pressUntil("the right soft key pauses", Emulator.RIGHT_SOFT, () -> StageIT.canvasState() == 2);
	}
}
