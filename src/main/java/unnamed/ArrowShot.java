package unnamed;

// A trail of segments that rises along a wavy path and awards a bonus when the player touches it.
final class ArrowShot extends Actor2 {
	// Variables
	private int traveled;	// Accumulated angle that drives the vertical spacing of the trailing segments.
	private int phase;		// The angle used for the horizontal swing of the segments.
	private int phaseStep;	// How much the angles advance on each update.
	
	private int[] ys;		// The Y positional coordinates of each sprite segment that form the shot.
	private int[] xs;		// The X positional coordinates of each sprite segment that form the shot.

	private byte variant;	// Selects which image the segments are drawn with.
	
	// Static values
	// A table of coordinates that indicate the regions on the souls sprite sheet used for each segment.
	private static byte[][] clipRects = {
			{ 2, 0, 7, 7 },		{ 10, 0, 5, 5 },	{ 17, 0, 4, 4 },	{ 23, 0, 2, 2 },	{ 26, 0, 1, 1 },
	};
	
	// Vertical distance of each segment from the one before it, before conversion to pixels.
	private static short[] offsets = {0, 22, 14, 8, 4 };
	
	// Phase lag of each segment's horizontal swing.
	private static short[] spacing = { 0, 500, 1000, 1300, 1500 };
	
	// Amplitude of the varying vertical spacing of each trailing segment.
	private static int[] damages = { 0, 4, 4, 3, 2 };
	
	// Constructor
	public ArrowShot(int x, int y, Player2 player, byte variant) {
		// Setup the positions and variables.
		posX = x;
		posY = y;
		this.player = player;
		this.traveled = 0;
		this.variant = variant;
		
		GameState.loadSoulImages(); // Load the souls sprite.
		
		xs = new int[clipRects.length]; // Allocate arrays to store each segment's positions.
		ys = new int[clipRects.length];
		
		// Setup the phase and its step.
		phase = RandomUtil.randomRange(GameUtils.halfBaseValue, GameUtils.halfBaseValue << 1);
		phaseStep = 200 + RandomUtil.randomRange(-50, 50);
		
		// Calculate the positions of the four other segments.
		ys[0] = GameUtils.tileToPixel(posY);
		// Trailing segments start stacked below the head, each lower than the one before by its
		// offsets entry converted to pixels; offsets[0] is not read.
		for (int i = 1; i < xs.length; i++)
			ys[i] = ys[i - 1] + GameUtils.tileToPixel(offsets[i]);
		
		// Convert the XY values to pixels.
		posX = GameUtils.tileToPixel(posX);
		posY = GameUtils.tileToPixel(posY);

		// Each trailing segment swings 15 times the cosine around posX, lagging the head's angle
		// by its spacing entry.
		xs[0] = posX + 15 * FixedTrig.cosDegrees(phase);
		xs[1] = posX + 15 * FixedTrig.cosDegrees(phase - spacing[1]) ;
		xs[2] = posX + 15 * FixedTrig.cosDegrees(phase - spacing[2]) ;
		xs[3] = posX + 15 * FixedTrig.cosDegrees(phase - spacing[3]) ;
		xs[4] = posX + 15 * FixedTrig.cosDegrees(phase - spacing[4]) ;
		
		// Set the state and reset the timer.
		setState((byte) 11);
		timer = 0;
	}

	/*
	 *  Updates the actor's state.
	 */
	public final void update() {
		// Update each sprite segment's positions.
		for (int i = ys.length - 1; i >= 1; i--)
		{
			if (getState() == 11) {
				// The gap below the predecessor is never negative, so the segments stay ordered
				// from top to bottom.
				ys[i] = ys[i - 1] + FixedTrig.abs(damages[i] * FixedTrig.sinDegrees(traveled));
				xs[i] = xs[i - 1];
			} else {
				xs[i] = xs[i - 1];
				ys[i] = ys[i - 1];
			}
		}

		// Special state logic.
		switch (getState()) {
		case 11:
			// Move the first segment up and sideways and advance both angles.
			ys[0] -= GameUtils.tileToPixel(1) + Math.abs(2 * FixedTrig.sinDegrees(phase));
			this.phase += phaseStep;
			xs[0] = posX + 15 * FixedTrig.cosDegrees(this.phase);
			this.traveled += phaseStep;
			
			break;
		}
		
		// Check collision with the player.
		if (GameUtils.rectsOverlap(GameUtils.pixelToTile(xs[0]) + (clipRects[0][0] / 2),
				GameUtils.pixelToTile(ys[0]) + (clipRects[0][1] / 2),
				clipRects[0][2],
				clipRects[0][3],
				player.posX + player.getBounds()[0],
				player.posY + player.getBounds()[1],
				player.getBounds()[2],
				player.getBounds()[3])) // The actor was touched by the player.
		{
			GameState.addPowerBonus(100); // Award the bonus.
			GameState.addFlag(this.variant); // Update the flags.
			visible = true; // The actor should now vanish.
		}		
	}

	/*
	 *  Releases the memory used by this ArrowShot.
	 */
	public final void releaseSprite() {
		// Update, draw and isVisible index these arrays, so none of them may run after this.
		xs = null;
		ys = null;
	}

	/*
	 *  Draws the shot.
	 */
	public final void draw(GameGraphics g1) {
		Offset cam = Camera.getPosition();
		for (int i = 0; i < xs.length; i++)
		{
			g1.drawSpriteTransformed(
					GameState.soulImages[variant],
					clipRects[i][0],
					clipRects[i][1],
					clipRects[i][2],
					clipRects[i][3],
					0,
					GameUtils.pixelToTile(xs[i]) - cam.offsetX,
					GameUtils.pixelToTile(ys[i]) - cam.offsetY, 3);
		}
	}

	/*
	 *  Returns true once the actor has been collected or has risen out of view above the camera.
	 */
	public final boolean isVisible() {
		Offset cam = Camera.getPosition();
		// False only while uncollected and the head has not yet risen above cam.offsetY minus
		// Tuning.quarterHeight.
		if (!visible && !(GameUtils.pixelToTile(ys[0]) < cam.offsetY - Tuning.quarterHeight)) return false;
		return true;
	}
	


}
