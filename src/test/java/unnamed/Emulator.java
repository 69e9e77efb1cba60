package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the built MIDlet jar (target/game.jar, or the system property game.jar) in MicroEmulator's headless device at
 * 320x240, sends key events to the game's canvas, and reads the game's static state through the
 * MIDlet's own class loader (the classes the emulator loaded, not the test's copies). Record stores
 * are files under user.home (set by the build to target/emu-home): start() begins with none,
 * restart() keeps them, as a phone keeps them between two runs of the game.
 */
final class Emulator {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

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

	/** Ends the MIDlet as the phone would (destroyApp), which ends its game loop. */
	static void stop() throws Exception {
		if (midlet != null) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		Thread.sleep(300);
		midlet = null;
	}

	/** Holds a key for a few frames, so that the game's per-frame poll sees the press. */
	static void press(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(250);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(150);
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

	/** GameCore's current state. */
	static int coreState() throws Exception {
		Object core = get("GameCore", "instance");
		return core == null ? -1 : ((Integer) field(core, "state")).intValue();
	}

	/** Waits up to ms milliseconds for GameCore to reach the state. */
	static boolean waitForCoreState(int state, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (coreState() == state) return true;
			Thread.sleep(20);
		}
		return false;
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
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(120);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
	}

	/** The framework state the game loop drives now (GameCore or RhythmStage). */
	static Object currentState() throws Exception {
		return get("ResourceLoader", "nextState");
	}

	/** callBetweenFrames, throwing what the called method threw (not its InvocationTargetException). */
	static Object invokeBetweenFrames(Object target, String methodName, Object... args) throws Throwable {
		try {
			return callBetweenFrames(target, methodName, args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw e.getCause();
		}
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
	 * of this run meets the next start. Use instead of stop().
	 */
	static void exit() throws Exception {
		Thread loop = loopThread();
		if (midlet == null || loop == null) return;
		betweenFrames(() -> call("ResourceLoader", "requestExit"));
		loop.join(10000);
		midlet = null;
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
