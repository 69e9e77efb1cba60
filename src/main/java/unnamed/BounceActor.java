package unnamed;

/*
 * Map object type 32 (stages 4 and 5): a platform that shuttles along x between its start and
 * limitX, carrying the player who stands on it. The last value of its map entry is its first
 * state: 2 waits (stage 4, where the switch PlayerUnit of slot 110 owns it and calls onStart()),
 * 3 runs (stage 5, no switch). The start is saved with StageManager.addItemId, as the other
 * switched objects save theirs. dir only faces the sprite. Sprite: column 2 of /monster/DYO.dat.
 * StageManager.transformFlag follows its state (set while it runs): BossLogic opens the door only
 * then (stage 4's entry names the door's slot 108 in its column 6).
 */
final class BounceActor extends Actor2 {
	private int minX;
	private int maxX;
	private int step;

	public BounceActor(int x, int y, byte dir, int limitX, byte kind) {
		super(GameUtils.identity(x), GameUtils.identity(y), dir);
		this.pose = 32;
		int limit = GameUtils.identity(limitX);
		minX = limit < posX ? limit : posX;
		maxX = limit < posX ? posX : limit;
		step = limit < posX ? -3 : 3;
		setState(kind);
	}

	public final void clearStatus() {
		layer = 2;
		sprite = new TileAnimator(StageManager.dyoResource);
		sprite.setCol(layer);
	}

	public final void setState(byte st) {
		super.setState(st);
		phase = 0;
		if (st == 3)
			phase = 1;
		sprite.setRow(phase);
		sprite.setReverse(true);
		onMove();
		StageManager.transformFlag = st == 3;
	}

	public final void onStart() {
		if (state == 2) {
			setState((byte) 3);
			StageManager.addItemId((slot << 16) | getState());
		}
	}

	public final void onCollide() {
		int move = 0;
		if (state == 3) {
			int lastX = posX;
			posX += step;
			if (posX <= minX || posX >= maxX) {
				// turn back at either end
				posX = posX <= minX ? minX : maxX;
				step = -step;
			}
			move = posX - lastX;
		}
		onMove();
		if (checkCollision()) {
			partner.statusFlags |= 4;
			((Actor) partner).posY = posY;
			partner.posX += move;
		}
	}
}
