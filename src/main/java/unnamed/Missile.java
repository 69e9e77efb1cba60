package unnamed;

/**
 * Projectile fired by the Walker enemy.
 */
final class Missile extends WanderingEnemy {
	// Projectile kind (0-4): selects the sprite column and the speed
	private byte kind = 0;

	public Missile(int posX, int posY, int param, byte kind, int speed) {
		this(posX, posY, param, kind, speed, (byte) 8);
	}

	private Missile(int posX, int posY, int param, byte kind, int speed, byte dir) {
		super(posX, posY, param);

		// Override the pose from WanderingEnemy (projectile always uses pose 8)
		pose = 8;
		this.kind = kind;

		// Default collision/physics mode
		setMode((byte) 2);

		// For angles between HALF and 3 * HALF, switch to mode 8
		if (param >= GameUtils.halfVolumeLevel && param <= GameUtils.halfVolumeLevel * 3) {
			setMode((byte) 8);
		}

		// Load sprite sheet on first instance
		if (sprite == null) {
			sprite = new TileAnimator(StageManager.loadMonsterResource(4));
		}

		// Select projectile frame based on kind
		if (this.kind == 0) {
			sprite.setCol(0);
			sprite.setRow(0);
			sprite.setReverse(true);
		} else if (this.kind == 1) {
			sprite.setCol(1);
			sprite.setRow(0);
			sprite.setReverse(true);
		} else if (this.kind == 2) {
			sprite.setCol(4);
			sprite.setRow(0);
			sprite.setReverse(true);
		} else if (this.kind == 4) {
			sprite.setCol(8);
			sprite.setRow(0);
			sprite.setReverse(true);
		} else if (this.kind == 3) {
			sprite.setCol(10);
			sprite.setRow(0);
			sprite.setReverse(true);
		}

		// Parse initial frame data for collision detection
		onMove();

		// Per-kind speed multiplier (fixed-point magnitude of velocity vector)
		int speed2 = 7;
		if (this.kind == 1) {
			speed2 = 9;
		} else if (this.kind == 2) {
			speed2 = 7;
		} else if (this.kind == 3) {
			speed2 = 14;
		}

		// Override speed when the pose is 1
		if (pose == 1) {
			speed2 = 12;
		}

		// Compute velocity from angle and magnitude
		speedX = speed2 * FixedMath.cos(param);
		speedY = speed2 * FixedMath.sin(param);
		this.speed = speed;
	}

	@Override
	public final void clampToMap() {
		// Sub-stage mode: no map boundary clamping for missiles
		if (StageManager.subStageMode != 1) {
			super.clampToMap();
		}
	}

	/**
	 * Draws the missile sprite; in sub-stage mode uses a simplified sprite-only path.
	 */
	@Override
	public final void draw(Painter g) {
		if (StageManager.subStageMode == 1) {
			if (sprite != null) {
				sprite.drawAt(g, posX, posY);
				sprite.advance();
			}
		} else {
			super.draw(g);
		}
	}

	/**
	 * With pose 1 the default death applies;
	 * otherwise the missile stops and shows its death frame.
	 */
	@Override
	public final void onDeath() {
		if (pose == 1) {
			super.onDeath();
		} else {
			// Stop and switch to the death frame
			clearDelta();
			setState2((byte) 3);
			sprite.setCol(6);
			sprite.setRow(0);
			sprite.setReverse(false);
		}
	}

	/**
	 * If not dying and blinking, snap sprite to death frame
	 * and mark state as dying (3).
	 */
	@Override
	public final void onPostUpdate() {
		if (state != 3 && blinking) {
			sprite.setCol(6);
			sprite.setRow(0);
			sprite.setReverse(false);
			state = 3;
			blinking = false;
		}
	}

	@Override
	public final boolean isVisible() {
		// Sub-stage mode uses a bounding-box check that accounts for dying state
		if (StageManager.subStageMode == 1) {
			return (state == 3 && isSpriteAnimating()) || posX < 0 || posY < 0 || posX > GameConstants.WIDTH || posY > GameConstants.HEIGHT;
		}
		return super.isVisible();
	}

	@Override
	public final void onMove() {
		// Kind 4 derives its hitbox from the sprite's current frame
		if (kind == 4) {
			if (sprite == null) {
				return;
			}
			hitBox = null;
			if (frameData != null) {
				for (int i = 0; i < frameData.length; i++) {
					frameData[i] = null;
				}
				frameData = null;
			}
			// Re-derive collision boxes from the current frame grid
			if (sprite.getNextTile() >= 1) {
				frameData = (short[][]) sprite.getTileGrid(0, posX, posY);
			}
			if (frameData != null) {
				if (frameData.length > 0) {
					hitBox = new short[4];
					System.arraycopy(frameData[0], 0, hitBox, 0, 4);
				}
				if (hitBox != null) {
					// Store box as an offset from the current position
					hitBox[0] -= posX;
					hitBox[1] -= posY;
				}
			}
		} else {
			super.onMove();
		}
	}
}
