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
}
