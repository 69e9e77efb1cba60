package unnamed;

/**
 * A multi-segmented enemy made of stacked soul sprite chunks.
 * In patrol mode it hovers cyclically;
 * after 30 ticks of moving it transitions to a homing-dive state.
 */
final class SegmentedEnemy extends Actor {
	// ---- State ----
	// True if this enemy switches to the homing state after 30 ticks
	private boolean patrol;

	// Index into StageManager.soulImages[] for sprite selection
	private byte spriteIndex;

	// [sx, sy, w, h] for each of 5 Y-axis segments
	private static byte[][] hitboxes = {
		{ 0,  0, 12, 12},
		{12,  0, 9, 9},
		{20,  0, 5, 5},
		{25,  0, 3, 3},
		{29,  0, 1, 1}
	};

	// Y spacing between segments
	private static short[] spacings = {0, 22, 14, 8, 4};

	// Phase offsets used for initial segment separation
	private static short[] offs = {0, 500, 1000, 1300, 1500};

	// Multiplier for segment oscillation: higher = larger oscillation
	private static int[] divs = {0, 4, 4, 3, 2};

	// Precomputed X position for each segment
	private int[] xs;

	// Precomputed Y position for each segment
	private int[] ys;

	// Current oscillation phase for segment 0
	private int phase4;

	// Phase increment per tick (oscillation speed)
	private int speed3;

	// Accumulated phase driving the oscillation of the trailing segments
	private int travel = 0;

	public SegmentedEnemy(int posX, int posY, Player2 partner, byte spriteIndex, boolean patrol) {
		// Store spawn coordinates and references
		this.posX = posX;
		this.posY = posY;
		this.partner = partner;
		this.patrol = patrol;
		this.spriteIndex = spriteIndex;

		// Ensure soul sprite images are loaded
		StageManager.loadSoulImages();

		xs = new int[hitboxes.length];
		ys = new int[hitboxes.length];

		// Randomize the initial oscillation phase between 1x and 2x HALF
		phase4 = Rng.randomBetween(GameUtils.halfVolumeLevel, GameUtils.halfVolumeLevel << 1);

		// Build the Y column downward from segment 0
		ys[0] = GameUtils.fromInt(this.posY);
		for (int i = 1; i < xs.length; i++) {
			ys[i] = ys[i - 1] + GameUtils.fromInt(spacings[i]);
		}

		// Map origin X and Y to fixed-point map-level coords
		this.posX = GameUtils.fromInt(this.posX);
		this.posY = GameUtils.fromInt(this.posY);

		// Prime segment X positions from offset phase
		xs[0] = this.posX + 15 * FixedMath.cos(phase4);
		xs[1] = this.posX + 15 * FixedMath.cos(phase4 - offs[1]);
		xs[2] = this.posX + 15 * FixedMath.cos(phase4 - offs[2]);
		xs[3] = this.posX + 15 * FixedMath.cos(phase4 - offs[3]);
		xs[4] = this.posX + 15 * FixedMath.cos(phase4 - offs[4]);

		// Randomize oscillation speed (200 ± up to 50 per tick)
		Rng.randomBetween(0, 3);
		speed3 = 200 + Rng.randomBetween(-50, 50);

		// Enter the initial moving/patrol state
		setState((byte) 11);

		// Clear the tick counter used for the patrol → homing switch
		lives = 0;
	}

	/**
	 * Per-tick update: waves all segments (moving/homing), tracks patrol timer,
	 * and performs an axis-aligned bounding-box overlap test against the player.
	 */
	@Override
	public final void onCollide() {
		int i;

		// Propagate segment positions: each segment tracks the one above it
		for (i = ys.length - 1; i >= 1; i--) {
			if (getState() == 11) {
				// Moving: apply sinusoidal oscillation to Y
				ys[i] = ys[i - 1] + FixedMath.abs(divs[i] * FixedMath.sin(travel));
				xs[i] = xs[i - 1];
			} else {
				// Homing: each segment takes the previous segment's position
				xs[i] = xs[i - 1];
				ys[i] = ys[i - 1];
			}
		}

		switch (getState()) {
			case 11: {
				// Move segment 0 upward, sway it horizontally and advance the phase
				ys[0] -= GameUtils.fromInt(1) + Math.abs(2 * FixedMath.sin(phase4));
				phase4 += speed3;
				xs[0] = posX + 15 * FixedMath.cos(phase4);
				travel += speed3;
				break;
			}
			case 12: {
				// Homing: segment 0 moves toward the player's position using pre-computed step deltas
				ys[0] += dy;
				xs[0] += dx;
				break;
			}
		}

		// Patrol timer: after 30 ticks in moving state, switch to homing state
		if (patrol) {
			lives++;
			if (getState() == 11 && lives >= 30) {
				setState((byte) 12);
				lives = 0;
				// Compute per-frame deltas to move toward player over 8 frames
				dx = (GameUtils.fromInt(partner.posX) - xs[0]) / 8;
				dy = (GameUtils.fromInt(partner.posY - 20) - ys[0]) / 8;
			}
		}

		// AABB overlap check using raw hitbox tables (not frame data)
		if (GameUtils.overlaps(
				GameUtils.roundToInt(xs[0]) + hitboxes[0][0] / 2,
				GameUtils.roundToInt(ys[0]) + hitboxes[0][1] / 2,
				hitboxes[0][2], hitboxes[0][3],
				partner.posX + partner.getHitBox()[0],
				partner.posY + partner.getHitBox()[1],
				partner.getHitBox()[2], partner.getHitBox()[3])) {
			StageManager.addAttackScore(100);
			StageManager.addExperience(spriteIndex);
			visible = true;
		}
	}

	/**
	 * Releases segment position arrays.
	 * hitboxes and spacings are static and are not cleared here.
	 */
	@Override
	public final void release() {
		xs = null;
		ys = null;
	}

	/**
	 * Draws each segment as a separate soul sprite chunk at its precomputed position.
	 */
	@Override
	public final void draw(Painter g) {
		ScreenOffset offset = Camera.getPosition();
		for (int i = 0; i < xs.length; i++) {
			g.drawRegion(
					StageManager.soulImages[spriteIndex],
					hitboxes[i][0], hitboxes[i][1],
					hitboxes[i][2], hitboxes[i][3],
					0,
					GameUtils.roundToInt(xs[i]) - offset.offsetX,
					GameUtils.roundToInt(ys[i]) - offset.offsetY,
					3);
		}
	}

	/**
	 * True if explicitly marked, or if segment 0's screen Y is above offsetY - HALF_HEIGHT.
	 */
	@Override
	public final boolean isVisible() {
		ScreenOffset offset = Camera.getPosition();
		return super.visible || GameUtils.roundToInt(ys[0]) < offset.offsetY - GameConstants.HALF_HEIGHT;
	}
}
