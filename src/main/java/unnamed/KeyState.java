/*
 * Turns key codes into single-bit masks and tracks key edges. pressKey and releaseKey only edit a
 * pending mask as events arrive. updateKeys snapshots that mask as held and derives pressed and
 * released by comparing it with the previous snapshot, so isPressed, isHeld and isReleased give
 * the same answers until the next updateKeys call. All state is static and shared.
 */
package unnamed;

public final class KeyState
{
	private static int pendingKeys;
	private static int pressedKeys;
	private static int heldKeys;
	private static int releasedKeys;
	private static int lastHeldKeys;
	
	static
	{
		pendingKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
		releasedKeys = 0;
		lastHeldKeys = 0;
	}
	
	public static final void reset()
	{
		KeyState.pendingKeys = 0;
		KeyState.pressedKeys = 0;
		KeyState.heldKeys = 0;
		KeyState.releasedKeys = 0;
		KeyState.lastHeldKeys = 0;
	}
	
	/**
	 * key may combine several masks; the result is true if any one of them is set.
	 */
	public static final boolean isPressed(final int key)
	{
		if ((KeyState.pressedKeys & key) != 0x0)
		{
			return true;
		}
		return false;
	}
	
	public static final boolean isHeld(final int key)
	{
		if ((KeyState.heldKeys & key) != 0x0)
		{
			return true;
		}
		return false;
	}
	
	public static final boolean isReleased(final int key)
	{
		if ((KeyState.releasedKeys & key) != 0x0)
		{
			return true;
		}
		return false;
	}
	
	protected static final void updateKeys()
	{
		KeyState.heldKeys = KeyState.pendingKeys;
		// Pressed bits are those held now but not last time; with last 0b01 and held 0b11, pressed
		// is 0b10.
		KeyState.pressedKeys = (~KeyState.lastHeldKeys & KeyState.heldKeys);
		// Released bits are those held last time but not now; with last 0b11 and held 0b01,
		// released is 0b10.
		KeyState.releasedKeys = (KeyState.lastHeldKeys & ~KeyState.heldKeys);
		KeyState.lastHeldKeys = KeyState.heldKeys;
	}
	
	protected static final void pressKey(final int key)
	{
		final int mask = keyToMask(key);
		final int pendingKeys = KeyState.pendingKeys;
		KeyState.pendingKeys = (pendingKeys | mask);
	}
	
	protected static final void releaseKey(final int key)
	{
		final int mask = keyToMask(key);
		final int pendingKeys = KeyState.pendingKeys;
		KeyState.pendingKeys = (pendingKeys & ~mask);
	}
	
	/**
	 * Each listed code maps to its own bit, so masks OR together cleanly; unlisted codes give 0
	 * and never change pendingKeys.
	 */
	private static final int keyToMask(final int key)
	{
		switch (key)
		{
			case -6:
			{
				return 1;
			}
			case -4:
			{
				return 32;
			}
			case -3:
			{
				return 16;
			}
			case -2:
			{
				return 8;
			}
			case -5:
			{
				return 64;
			}
			case -7:
			{
				return 2;
			}
			case -1:
			{
				return 4;
			}
			case 42:
			{
				return 65536;
			}
			case 48:
			{
				return 131072;
			}
			case 35:
			{
				return 262144;
			}
			case 49:
			{
				return 128;
			}
			case 50:
			{
				return 256;
			}
			case 51:
			{
				return 512;
			}
			case 52:
			{
				return 1024;
			}
			case 53:
			{
				return 2048;
			}
			case 54:
			{
				return 4096;
			}
			case 55:
			{
				return 8192;
			}
			case 56:
			{
				return 16384;
			}
			case 57:
			{
				return 32768;
			}
			default:
			{
				return 0;
			}
		}
	}
}
