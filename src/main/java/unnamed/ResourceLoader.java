/*
 * Holds global runtime state: start shows the canvas full screen and starts the game loop thread,
 * pause and resume switch stopped under the gameLoop lock, and package accessors expose flags,
 * frame time and graphics to the loop. It also keeps a key-to-bytes map in the "rms" record store.
 * loadRecords reads record 1 into recordCache once, and putRecord and removeRecord rewrite the
 * whole map into record 1. recordCache starts null, so loadRecords must run before getRecord,
 * putRecord or removeRecord.
 */
package unnamed;

import com.calvotor.mobile.framework.MFMain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader {


	/**
	 * A duration of 0 stops any running vibration.
	 */
	private static final void vibrate(int howlong) {
		Display.getDisplay(MFMain.getInstance()).vibrate(howlong);
	}

	public static final void openUrl(String url, boolean confirm) {
		try {
			MFMain.getInstance().platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * entryState is set before the loop thread starts, so the loop sees it on its first pass.
	 */
	public static final void start() {
		entryState = MFMain.getInstance().getEntryGameState();
		canvas.setFullScreenMode(true);
		Display.getDisplay(MFMain.getInstance()).setCurrent(canvas);
		new Thread(gameLoop).start();
	}

	public static final void pause() {
		// Locks the same object as resume; the stopped check makes repeated pauses do nothing.
		synchronized (gameLoop) {
			if (stopped) return;

			active = false;
			
			vibrate(0);
			FeatureFlags.reset();

			SoundManager.pause();

			if (nextState != null) nextState.pause();

			stopped = true;
		}
	}

	public static final void resume() {
		synchronized (gameLoop) {
			// Only undoes a pause; active is not set back here.
			if (stopped) {
				FeatureFlags.reset();
				
				SoundManager.resume();

				stopped = false;
			}
		}
	}

	public static final void requestExit() {
		exitRequested = true;
	}

	public static void setEntryState(com.calvotor.mobile.framework.GameState entryState) {
		ResourceLoader.entryState = entryState;
	}

	/**
	 * Returns null when the resource is missing or lookup throws, and callers receive that null as
	 * is.
	 */
	public static final InputStream openResource(String name) {
		InputStream is = null;

		try {
			is = Runtime.getRuntime().getClass().getResourceAsStream(name);
		} catch (Exception e) {
			System.out.println("Error on loading: " + name);
		}

		return is;
	}

	public static final byte[] getRecord(String key) {
		return (byte[]) recordCache.get(key);
	}

	/**
	 * Every put or remove rewrites the whole store; the caller's array is stored by reference.
	 */
	public static final void putRecord(String key, byte[] data) {
		recordCache.put(key, data);

		saveRecords();
	}

	public static final void removeRecord(String key) {
		recordCache.remove(key);

		saveRecords();
	}

	// writes the whole cache into record 1 as count, then (key, length, bytes) entries
	private static final void saveRecords() {
		DataOutputStream outputStream = null;
		ByteArrayOutputStream arrayStream = null;

		try {
			// The store is opened per save and closed after; record 1 is expected to exist from
			// loadRecords.
			recordStore = RecordStore.openRecordStore("rms", true);
			arrayStream = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(arrayStream);
			outputStream.writeInt(recordCache.size());

			Enumeration en = recordCache.keys();

			// Entries follow the Hashtable's enumeration order, and loadRecords reads them back in
			// that order.
			for (int i = 0; i < recordCache.size(); i++) {
				String name = (String) en.nextElement();
				byte[] record = (byte[]) recordCache.get(name);

				outputStream.writeUTF(name);
				outputStream.writeInt(record.length);
				outputStream.write(record);
			}

			outputStream.flush();

			byte[] output = arrayStream.toByteArray();

			recordStore.setRecord(1, output, 0, output.length);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each close has its own try, so one failure does not skip the others, and they run even
		// after a failed write.
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {}

		try {
			outputStream.close();
		} catch (Exception e) {}

		try {
			arrayStream.close();
		} catch (Exception e) {}
	}

	static void setGraphics(Painter g) {
		graphics = g;
	}

	static void clearPaused() {
		stopped = false;
	}

	static void clearExitRequest() {
		exitRequested = false;
	}

	static void setFrameTime(long time) {
		frameTime = time;
	}

	static void loadRecords() {
		// Loads only once; later calls do nothing.
		if (recordCache == null) {
			recordCache = new Hashtable();

			DataInputStream inputStream = null;
			ByteArrayInputStream arrayStream = null;

			try {
				recordStore = RecordStore.openRecordStore("rms", true);

				// a new store gets an empty record holding a zero entry count
				if (recordStore.getNumRecords() <= 0) recordStore.addRecord(emptyRecord, 0, emptyRecord.length);

				// On a new store the record just added gets ID 1, so this read matches the one
				// saveRecords writes.
				byte[] input = recordStore.getRecord(1);

				arrayStream = new ByteArrayInputStream(input);
				inputStream = new DataInputStream(arrayStream);

				int size = inputStream.readInt();

				for (int i = 0; i < size; i++) {
					String name = inputStream.readUTF();
					int size2 = inputStream.readInt();
					byte[] record = new byte[size2];
					int cum = 0;

					while ((cum = inputStream.read(record, cum, size2 - cum)) < size2);

					recordCache.put(name, record);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {}

			try {
				inputStream.close();
			} catch (Exception e) {}

			try {
				arrayStream.close();
			} catch (Exception e) {}
		}
	}

	static void requestPause() {
		pauseRequested = true;
	}

	static void deactivate() {
		active = false;
	}

	static boolean isExitRequested() {
		return exitRequested;
	}

	static com.calvotor.mobile.framework.GameState getNextState() {
		return nextState;
	}

	static long getFrameTime() {
		return frameTime;
	}

	static String getCurrentUrl() {
		return currentUrl;
	}

	static int getStubInt() {
		return 0;
	}

	static boolean isPauseRequested() {
		return pauseRequested;
	}

	static long getStubLong() {
		return 0;
	}

	static void resetVibrateCount() {
		vibrateCount = 0;
	}

	static boolean isReady() {
		return false;
	}

	static void vibrateLong() {
		vibrate(500);
	}

	static com.calvotor.mobile.framework.GameState getEntryState() {
		return entryState;
	}

	static void setNextState(com.calvotor.mobile.framework.GameState nextState) {
		ResourceLoader.nextState = nextState;
	}

	static void clearEntryState() {
		entryState = null;
	}

	static Painter getGraphics() {
		return graphics;
	}

	static boolean isStopped() {
		return stopped;
	}

	private static Painter							graphics;
	private static boolean							stopped;
	private static long								frameTime;
	private static boolean							exitRequested;
	private static com.calvotor.mobile.framework.GameState		nextState;
	private static com.calvotor.mobile.framework.GameState		entryState;
	private static int								vibrateCount;
	private static boolean							active;
	private static boolean							pauseRequested;
	/**
	 * Also serves as the lock for pause and resume.
	 */
	protected static Runnable						gameLoop	= new GameLoop();
	protected static GameScreen2					canvas		= new GameScreen2();
	private static String							currentUrl;
	/**
	 * Four bytes, enough for one int holding the entry count.
	 */
	private static final byte[]						emptyRecord	= new byte[4];
	/**
	 * Null until loadRecords runs.
	 */
	private static Hashtable						recordCache;
	private static RecordStore						recordStore;
}
