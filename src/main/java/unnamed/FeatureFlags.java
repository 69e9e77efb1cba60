/*
 * Tracks key state as bit masks. press and release change pending from input callbacks, and poll,
 * once per tick, copies it into current and finds the edges against the last poll. isPressed and
 * isReleased therefore hold for one poll only.
 */
package unnamed;

public final class FeatureFlags {
	private static int pending = 0;
	private static int pressed = 0;
	private static int current = 0;
	private static int released = 0;
	private static int previous = 0;

	public static final void reset() {
		pending = 0;
		pressed = 0;
		current = 0;
		released = 0;
		previous = 0;
	}

	public static final boolean isPressed(int i) {
		if((pressed & i) != 0) return true;
		return false;
	}

	public static final boolean isHeld(int i) {
		if((current & i) != 0) return true;
		return false;
	}

	public static final boolean isReleased(int i) {
		if((released & i) != 0) return true;
		return false;
	}


	protected static final void poll() {
		current = pending;
		// Example: previous 4 and current 68 give pressed 64 and released 0.
		pressed = ~previous & current;
		released = previous & ~current;
		previous = current;
	}

	protected static final void press(int i) {
		int d = keyMask(i);
		pending |= d;
	}

	protected static final void release(int i) {
		int d = keyMask(i);
		pending &= ~d;
	}

	/**
	 * Key codes not listed map to 0, so press and release ignore them.
	 */
	private static final int keyMask(int i) {
		switch(i) {
			case -1: return 4;
			case -2: return 8;
			case -3: return 16;
			case -4: return 32;
			case -5: return 64;
			case -6: return 1;
			case -7: return 2;
			case 121: return 512;
			case 116: return 256;
			case 118: return 8192;
			case 110: return 32768;
			case 106: return 262144;
			case 114: return 128;
			case 117: return 65536;
			case 104: return 4096;
			case 103: return 2048;
			case 102: return 1024;
			case 98: return 16384;
			case 109: return 131072;
		}
		return 0;
	}
}
