package unnamed;

/*
 * The springboard drawn over the spring cell (8194) that StageManager sets at tile (28,4) of
 * stage 0. Player2 calls setMoving(true) when it lands on that cell and waits there (its state
 * 17), and setMoving(false) when it jumps off. Row 0 rests (looping), row 1 holds pressed down,
 * row 2 springs back once and then returns to row 0. StageManager calls clearStatus() again when
 * the stage restarts. The sprite is column 0 of the stage-object sheet /monster/DYO.dat, loaded
 * here as spawnEnemies loads it for stages 4 and 5.
 */
final class TrunkObstacle extends Actor2 {

	public TrunkObstacle(int x, int y) {
		super(x, y);
	}

	public final void clearStatus() {
		super.clearStatus();
		if (StageManager.dyoResource == null) {
			StageManager.dyoResource = new SpriteSheet();
			StageManager.dyoResource.load("/monster/DYO.dat", null, null);
		}
		sprite = new TileAnimator(StageManager.dyoResource);
		sprite.setCol(0);
		setState((byte) 0);
	}

	public final void setMoving(boolean moving) {
		if (moving)
			setState((byte) 1);
		else if (state == 1)
			setState((byte) 2);
	}

	public final void setState(byte st) {
		super.setState(st);
		phase = st;
		sprite.setRow(phase);
		sprite.setReverse(st == 0);
	}

	public final void onCollide() {
		if (state == 2 && isSpriteAnimating())
			setState((byte) 0);
	}
}
