/*
 * Adds collision tests to Actor. onMove rebuilds hitBox from the current animation frame at posX,
 * posY, and the tests copy the other box into a reused four-entry buffer before
 * GameUtils.overlaps, shifting it by the other actor's position where that box is relative. Mode 8
 * mirrors both the drawing and the box.
 */
package unnamed;

class Actor2 extends Actor {
	public int layer = 0;
	/**
	 * Reused by every collision test, so no array is allocated per check; only four entries are
	 * copied.
	 */
	private short[] scratchBox = new short[4];

	public Actor2(int x, int y, byte facing) {
		mode = facing;
		posX = x;
		posY = y;
		clearStatus();

		// partner is fixed when the actor is created.
		partner = StageManager.player;
	}

	public Actor2(int x, int y) {
		this(x, y, (byte) 2);
	}

	public void onMove() {
		if (sprite == null) return;

		hitBox = null;

		// mode 8 draws the sprite mirrored
		int dir = mode == 8 ? 2 : 0;
		// Built with posX and posY, so this box is already in world coordinates, unlike the
		// partner's box.
		hitBox = sprite.getMap().getFrameRect(layer, sprite.getTile(), 0, 0, posX, posY, dir, 0, 0);
	}

	public boolean checkCollision() {
		if (hitBox == null || partner.hitBox == null) return false;

		System.arraycopy(partner.hitBox, 0, scratchBox, 0, 4);

		// The partner's box is relative to its position, so its x and y are shifted before
		// comparing.
		scratchBox[0] += partner.posX;
		scratchBox[1] += partner.posY;

		return GameUtils.overlaps(scratchBox, hitBox);
	}

	protected final boolean collidesWithBox(short[] box1, short[] box2) {
		if (box1 == null || box2 == null) return false;

		// Unlike the other tests, box2 is compared without any position shift.
		System.arraycopy(box2, 0, scratchBox, 0, 4);

		return GameUtils.overlaps(scratchBox, box1);
	}

	protected final boolean collidesWithBoxes(short[] box1, short[][] boxes) {
		if (box1 == null || boxes == null) return false;

		for (int i = 0; i < boxes.length; i++)
			if (boxes[i] != null) {
				System.arraycopy(boxes[i], 0, scratchBox, 0, 4);

				if (GameUtils.overlaps(scratchBox, box1)) return true;
			}

		return false;
	}

	public final boolean collidesWithSprite(Actor sprite) {
		if (hitBox == null || sprite.getHitBox() == null) return false;

		System.arraycopy(sprite.getHitBox(), 0, scratchBox, 0, 4);

		scratchBox[0] += sprite.posX;
		scratchBox[1] += sprite.posY;

		return GameUtils.overlaps(scratchBox, hitBox);
	}

	public void draw(Painter g) {
		int dir = 0;

		if (mode == 8) dir = 2;

		sprite.setSpeed(dir);

		super.draw(g);
	}

	public void onCollide() {}
}
