/*
 * Holds the shared screen size and step tables that game objects read. The screen is 320 by 240,
 * so the half sizes are 160 and 120. The score, time, distance and speed tables have three entries
 * each, and LANE_OFFSETS has three rows of four. Values that come from Init are set once, when the
 * interface is first initialised.
 */
package unnamed;

public interface GameConstants
{

	public static final short SCREEN_WIDTH = Init.initScreenWidth();
	public static final short SCREEN_HEIGHT = Init.initScreenHeight();
	public static final short WIDTH = SCREEN_WIDTH;
	public static final short HEIGHT = SCREEN_HEIGHT;
	/**
	 * Shifting right by one halves the size, and the int result is cast back to short.
	 */
	public static final short HALF_WIDTH = (short) ( SCREEN_WIDTH >> 1 );
	public static final short HALF_HEIGHT = (short) ( SCREEN_HEIGHT >> 1 );
	/**
	 * Computed from HEIGHT, which equals SCREEN_HEIGHT, so it holds the same 120 as HALF_HEIGHT.
	 */
	public static final short HALF_HEIGHT_COPY = (short) ( HEIGHT >> 1 );

	public static final byte ATTACK_SPEEDS[] = Init.initAttackSpeeds();
	public static final byte ATTACK_DELAYS[] = Init.initAttackDelays();

	static final byte[] IDLE_STEPS = {
			6,
		};

	static final byte[] JUMP_STEPS = {
			-4, -4, -3, -2, -2, -1, 0
		};


	public static final byte[] FALL_STEPS = {
			-30, -25, -24, -20, -13, -9, -5, -3, 0
		};


	static final byte WALK_STEPS[] = {
			4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9
		};


	static final byte RUN_STEPS[] = {
			9, 10, 10, 10, 10, 10
		};


	static final byte DUCK_STEPS[] = {
	        -4, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2
	        };


	public static final byte CLIMB_STEPS[] = {
			4, 6, 13, 18, 24, 27, 31
		};


	public static final byte HURT_STEPS[] = Init.initHurtSteps();

	static final byte DEATH_STEPS[] = {
			-29, -23, -19, -13, -7, -4, -2, -2, -1
		};


	static final byte JUMP_STEP_SHORT[] = {
			4, 6, 7, 8
		};


	static final byte JUMP_STEP_MED[] = {
			4, 6, 7, 8, 9, 9
		};


	static final byte JUMP_STEP_LONG[] = {
			7, 5, 3, 1
		};


	static final byte FALL_STEP_LONG[] = {
			8, 9, 9
		};


	public static final byte FALL_STEP_SHORT[] = {
			9, 1
		};


	public static final byte FRAME_ORDER[] = {
			0, 1, 7, 29, 4, 11, 0, 8, 5, 3, 46, 2, 6, 5, 7, 13,
			9, 10, 27, 14, 15, 24, 19, 11, 16, 25, 34, 20, 21, 17,
			1, 18, 38, 22, 23, 26, 11, 39, 42, 43, 49, 11, 27
		};


	public final static int SCORES[] = {
			30000, 25000, 20000
		};



	public final static int TIMES[] = {
			60, 100, 120
		};


	final static int DISTANCES[] = {
			80, 110, 150
		};


	final static short SPEEDS[] = {
			500, 450, 400
		};


	/**
	 * Each row starts at 0, so the first entry of every row adds nothing.
	 */
	public final static short LANE_OFFSETS[][] = {
			{
					0, 15, 25, 40
				}
			,

			{
					0, 10, 30, 45
				}
			,

			{
					0, 5, 20, 35
				}
		};


	/**
	 * The initialisers live in a nested class: MicroEmulator rewrites the game's classes with a bytecode
	 * library that cannot call static methods of an interface.
	 */
	final class Init
	{
	static byte[] initAttackDelays()
	{
		byte[] steps = new byte[ 1 ];
		steps[ 0 ] = 12;

		return new byte[] {
				-28, -20, -13, -6, -4, 0
			};
	}


	static byte[] initAttackSpeeds()
	{
		byte steps[] = {
				40, 32, 25, 19, 14, 10, 7, 5
			};

		return new byte[] {
				7, 12
			};
	}


	/**
	 * These values set SCREEN_WIDTH and SCREEN_HEIGHT, and through them every width, height and
	 * half-size constant above.
	 */
	static short initScreenWidth()
	{
		return 320;
	}


	static short initScreenHeight()
	{
		return 240;
	}


	static byte[] initHurtSteps()
	{
		byte[] steps = {
				-22, -16, -14, -9, -5, -4, -2, -2, -1
			};

		// These eight values are what HURT_STEPS holds.
		return new byte[] {
				-13, -8, -5, -5, -4, -3, -2, -1
			};
	}

	}
}
