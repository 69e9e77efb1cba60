package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the built MIDlet jar (target/game.jar, or the system property game.jar) in MicroEmulator's headless device at
 * 320x240, sends key events to the game's canvas, and reads the game's static state through the
 * MIDlet's own class loader (the classes the emulator loaded, not the test's copies). Record stores
 * are files under user.home (set by the build to target/emu-home): start() begins with none,
 * restart() keeps them, as a phone keeps them between two runs of the game. Also the waits and key
 * helpers the tests share: a test waits, with a time limit, for what the game sets over frames.
 */
final class Emulator {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int CONFIRM = LEFT_SOFT, BACK = RIGHT_SOFT;

	private static MIDlet midlet;

	private Emulator() {}

	/** Starts the MIDlet with no saved records and waits until the emulator has made it current. */
	static void start() throws Exception {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		restart();
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) for (int i = 0; i < children.length; i++) delete(children[i]);
		f.delete();
	}

	/** Starts the MIDlet again with the records the last run saved. */
	static void restart() throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "--resizableDevice", "320", "240", System.getProperty("game.jar", "target/game.jar") });
		long end = System.currentTimeMillis() + 10000;
		while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == before) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
			Thread.sleep(20);
		}
	}

	/** The phone's display, which takes the key events. */
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	/** Holds a key for a few frames, so that the game's per-frame poll sees the press. */
	static void press(int keyCode) throws Exception {
		hold(keyCode, 250);
	}

	/** Holds a key for ms milliseconds. */
	static void hold(int code, long ms) throws Exception {
		display().keyPressed(code);
		Thread.sleep(ms);
		display().keyReleased(code);
		Thread.sleep(150);
	}

	/**
	 * Holds a key until `done` holds (at most ms milliseconds). The press is sent again every half
	 * second, as a key held down: a stage that locks its input clears the keys on each of its frames.
	 */
	static void holdUntil(String what, int code, long ms, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + ms;
		try {
			while (!done.call() && System.currentTimeMillis() < end) {
				display().keyPressed(code);
				long next = System.currentTimeMillis() + 500;
				while (!done.call() && System.currentTimeMillis() < next) Thread.sleep(20);
			}
			waitFor(what, 0, done);
		} finally {
			display().keyReleased(code);
		}
	}

	/**
	 * Presses a key until `done` holds. A key pressed and let go within one frame is not seen, and the
	 * frame that enters a state (loading its images) can be longer than a key press.
	 */
	static void pressUntil(String what, int code, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 5 && !done.call(); i++) {
			press(code);
			long end = System.currentTimeMillis() + 2000;
			while (!done.call() && System.currentTimeMillis() < end) Thread.sleep(20);
		}
		waitFor(what, 0, done);
	}

	/** Waits up to ms milliseconds for the condition, which the game sets over its frames. */
	static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError(what + " (game state " + coreState() + ", loop at " + loopPlace() + ")");
			Thread.sleep(20);
		}
	}

	/** Waits up to 5 s until the value equals `expected` (numbers by their value). */
	static void waitEquals(String what, Object expected, Callable<?> value) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		for (Object now = value.call(); !(expected instanceof Number && now instanceof Number
				? ((Number) expected).longValue() == ((Number) now).longValue() : expected.equals(now)); now = value.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError(what + ": expected " + expected + " but was " + now);
			Thread.sleep(20);
		}
	}

	/** Where the game loop thread is, for a failure message. */
	static String loopPlace() {
		Thread t = loopThread();
		if (t == null) return "none";
		StackTraceElement[] st = t.getStackTrace();
		return t.getState() + " " + java.util.Arrays.asList(st).subList(0, Math.min(4, st.length));
	}

	/** A static field of a game class, as the running MIDlet sees it. */
	static Object get(String className, String fieldName) throws Exception {
		Class<?> c = midlet.getClass().getClassLoader().loadClass("unnamed." + className);
		Field f = c.getDeclaredField(fieldName);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Sets a static field of a game class. */
	static void set(String className, String fieldName, Object value) throws Exception {
		Class<?> c = midlet.getClass().getClassLoader().loadClass("unnamed." + className);
		Field f = c.getDeclaredField(fieldName);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Calls a method by name (the first one with that name and argument count) on a game object,
	 * or, with a class name ("GameCore"), a static method of that class.
	 */
	static Object call(Object target, String methodName, Object... args) throws Exception {
		Class<?> c = target instanceof String
				? midlet.getClass().getClassLoader().loadClass("unnamed." + target) : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			Method[] ms = c.getDeclaredMethods();
			for (int i = 0; i < ms.length; i++) {
				if (ms[i].getName().equals(methodName) && ms[i].getParameterTypes().length == args.length) {
					ms[i].setAccessible(true);
					return ms[i].invoke(target instanceof String ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(methodName);
	}

	/** A field of a game object. */
	static Object field(Object target, String fieldName) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(fieldName);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// declared in a superclass
			}
		}
		throw new NoSuchFieldException(fieldName);
	}

	/** An int (or other number) field of a game object. */
	static int num(Object target, String fieldName) throws Exception {
		return ((Number) field(target, fieldName)).intValue();
	}

	/** The game's GameCore. */
	static Object core() throws Exception {
		return get("GameCore", "instance");
	}

	/** GameCore's current state. */
	static int coreState() throws Exception {
		Object core = core();
		return core == null ? -1 : num(core, "state");
	}

	/** The main menu's (GameMenu's) state, or -1. */
	static int menuState() throws Exception {
		Object menu = core() == null ? null : field(core(), "menu");
		return menu == null ? -1 : num(menu, "state");
	}

	/** Waits for menu page `state` to take keys (its change-over animation has ended). */
	static void waitMenu(int state) throws Exception {
		waitFor("menu page " + state + " shows", 5000, () -> coreState() == 2 && menuState() == state
				&& (Boolean) get("GameCore", "spritesVisible"));
	}

	/** From a (re)started MIDlet: answers the sound prompt (music on or off) and waits for the opening. */
	static void toOpening(boolean music) throws Exception {
		if (!waitForCoreState(10, 5000)) throw new AssertionError("the splash shows");
		waitFor("the sound prompt shows", 8000, () -> (Integer) get("GameScreen", "run_state") == 2);
		pressUntil("the prompt takes the answer", music ? CONFIRM : BACK, () -> (Integer) get("GameScreen", "run_state") != 2);
		waitFor("the opening follows the splash", 10000, () -> coreState() == 5);
	}

	/**
	 * Starts the game (with the records the last run left if restart), answers the sound prompt
	 * and walks to the main menu; returns the menu (GameMenu).
	 */
	static Object toMenu(boolean restart, boolean music) throws Exception {
		if (restart) restart(); else start();
		toOpening(music);
		pressUntil("confirm skips the opening", CONFIRM, () -> coreState() != 5);
		pressUntil("confirm leaves the title", CONFIRM, () -> coreState() != 6);
		waitMenu(1);
		return field(core(), "menu");
	}

	/** The player of the stage (StageManager.player). */
	static Object player() throws Exception {
		return get("StageManager", "player");
	}

	/** The state of the stage's script (StageManager.stageLogic), or -1. */
	static int logicState() throws Exception {
		Object logic = get("StageManager", "stageLogic");
		return logic == null ? -1 : num(logic, "state");
	}

	/** The script node the dialog runner (StageManager.effectManager) runs, or -1. */
	static int node() throws Exception {
		Object runner = get("StageManager", "effectManager");
		return runner == null ? -1 : num(runner, "currentNodeId");
	}

	/**
	 * The pause of the phone (MIDletAccess.pauseApp), as when the phone hides the game, between two
	 * frames: the game's frame runs outside the lock its pause takes.
	 */
	static void pauseApp() throws Exception {
		betweenFrames(() -> {
			MIDletBridge.getMIDletAccess(midlet).pauseApp();
			return null;
		});
	}

	/** Waits up to ms milliseconds for GameCore to reach the state, and for the end of that frame. */
	static boolean waitForCoreState(int state, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (coreState() == state) {
				nextFrame();
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Returns at the start of the loop's next frame, when the last frame's logic has run whole. */
	static void nextFrame() throws Exception {
		betweenFrames(() -> null);
	}

	/**
	 * Runs the action between two frames of the game loop: holds the loop's lock
	 * (ResourceLoader.gameLoop, which the loop takes at the start of each frame) and waits until the
	 * loop thread is parked on it, so that the action never runs beside a frame's logic or drawing.
	 */
	static <T> T betweenFrames(java.util.concurrent.Callable<T> action) throws Exception {
		Thread loop = loopThread();
		if (loop == null) throw new AssertionError("no game loop thread");
		synchronized (get("ResourceLoader", "gameLoop")) {
			long end = System.currentTimeMillis() + 5000;
			while (loop.getState() != Thread.State.BLOCKED || !loop.getStackTrace()[0].getClassName().equals("unnamed.GameLoop")) {
				if (System.currentTimeMillis() > end) throw new AssertionError("the game loop did not reach its next frame");
				Thread.sleep(1);
			}
			return action.call();
		}
	}

	/** call() between two frames of the game loop (see betweenFrames). */
	static Object callBetweenFrames(final Object target, final String methodName, final Object... args) throws Exception {
		return betweenFrames(() -> call(target, methodName, args));
	}

	/** Sets a field of a game object. */
	static void setField(Object target, String fieldName, Object value) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(fieldName);
				f.setAccessible(true);
				f.set(target, value);
				return;
			} catch (NoSuchFieldException e) {
				// declared in a superclass
			}
		}
		throw new NoSuchFieldException(fieldName);
	}

	/** Presses and releases a key within about two frames (press() holds it for several). */
	static void tap(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		Thread.sleep(120);
		display().keyReleased(keyCode);
	}

	/** The framework state the game loop drives now (GameCore or RhythmStage). */
	static Object currentState() throws Exception {
		return get("ResourceLoader", "nextState");
	}

	/** The thread running the game loop (unnamed.GameLoop.run), or null. */
	static Thread loopThread() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("unnamed.GameLoop")) return t;
			}
		}
		return null;
	}

	/**
	 * Ends the game from inside, as its own exit does (ResourceLoader.requestExit between two
	 * frames), and waits until its loop has finished (teardown, notifyDestroyed), so that no thread
	 * of this run meets the next start. A loop that does not come to its next frame is ended as
	 * the phone ends it (destroyApp); MicroEmulator then stops serving the repaints of the ended
	 * MIDlet, so a loop caught in its last flushGraphics is interrupted, which ends that wait.
	 */
	static void stopGame() throws Exception {
		Thread loop = loopThread();
		if (midlet != null && loop != null) {
			try {
				betweenFrames(() -> call("ResourceLoader", "requestExit"));
			} catch (AssertionError e) {
				MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
			}
			loop.join(10000);
		}
		midlet = null;
		waitFor("the ended game's loop ends", 5000, () -> {
			Thread t = loopThread();
			if (t != null && t.getState() == Thread.State.WAITING) t.interrupt();
			return t == null;
		});
	}

	/**
	 * As callBetweenFrames(), through a method handle, throwing what the method threw: plain
	 * reflection turns a method called more than 15 times into a generated accessor class, which the
	 * MIDlet's class loader cannot link (NoClassDefFoundError jdk/internal/reflect/MethodAccessorImpl).
	 */
	static Object handleBetweenFrames(Object target, String methodName, Object... args) throws Exception {
		Class<?> c = target instanceof String
				? midlet.getClass().getClassLoader().loadClass("unnamed." + target) : target.getClass();
		java.lang.invoke.MethodHandle h = null;
		for (; c != null && h == null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(methodName) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
					if (!(target instanceof String)) h = h.bindTo(target);
					break;
				}
			}
		}
		if (h == null) throw new NoSuchMethodException(methodName);
		final java.lang.invoke.MethodHandle handle = h;
		return betweenFrames(() -> {
			try {
				return handle.invokeWithArguments(args);
			} catch (Exception | Error e) {
				throw e;
			} catch (Throwable t) {
				throw new Exception(t);
			}
		});
	}
}
