package unnamed;

import java.io.DataInputStream;

/**
 * Patrolling enemy variant of Creature that can also move on a circular path and fire projectiles.
 */
final class Walker extends Creature {
	// Sprite variant (0-2): selects the sprite, the energy and the shot pattern
	private byte variant;

	// True if the enemy attacks at all
	private boolean canAttack = false;

	// Number of frames to wait between attack fires
	private int attackInterval;

	// True if the enemy stops at limitX to attack instead of attacking on a timer
	private boolean returning;

	// Movement speed in fixed-point units
	private int speed4;

	// True if the enemy follows a circular orbit path
	private boolean orbiting;

	// Orbit radius in fixed-point units
	private int radius;

	// Current orbit angle (a full circle is GameUtils.halfVolumeLevel * 4)
	private int angle = 0;

	// Orbit center X in map coordinates
	private int centerX = 0;

	// Orbit center Y in map coordinates
	private int centerY = 0;

	// Duration of the attack state 99 in frames
	private int duration = 0;

	// X position at which the enemy stops to attack
	private int limitX = 0;

	// Orbit angular velocity per frame (full circle over 4 seconds)
	private static int angleStep = GameUtils.halfVolumeLevel * 4 / (4 * GameCore.frameRate);

	// Frame counter for timing patrol phases and attack cycles
	private int timer = 0;

	// Per-variant value returned by getMaxSpeed()
	private static short[] widths = { 20, 30, 40 };

	// Animation layer at which each variant fires its projectile
	private static byte[] lastFrames = { 7, 7, 2 };

	public Walker(int posX, int posY, byte variant, DataInputStream encodedParams) {
		pose = 9;
		try {
			energy = encodedParams.readInt();
			canAttack = encodedParams.readBoolean();
			returning = encodedParams.readBoolean();
			speed4 = encodedParams.readInt();
			attackInterval = encodedParams.readInt();
			orbiting = encodedParams.readBoolean();
			radius = encodedParams.readInt();
			angle = GameUtils.halfVolumeLevel * encodedParams.readInt() / 90;
			centerX = encodedParams.readInt() + 48;
			centerY = encodedParams.readInt() + 16;
			duration = encodedParams.readInt() * GameCore.frameRate;
			limitX = encodedParams.readInt() + 48;
		} catch (Exception e) {
		}
		mode = 8;
		this.variant = variant;
		lives2 = 20;
		if (this.variant == 1) {
			lives2 = 40;
		} else if (this.variant == 2) {
			lives2 = 80;
		}
		this.posX = posX;
		this.posX += 80;
		this.posY = posY + 16;
		clearStatus();
		timer = 0;
		setState2((byte) 1);
	}

	public final void clearStatus() {
		SpriteSheet sheet = StageManager.loadMonsterResource(0);
		sprite = new TileAnimator(sheet);
		sprite.setCol(variant);
		sprite.setRow(0);
		sprite.setReverse(true);
	}

	public final void onMove() {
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
		frameData = (short[][]) sprite.getTileGrid(0, posX, posY);
		if (frameData != null) {
			if (frameData.length > 0) {
				hitBox = new short[4];
				System.arraycopy(frameData[0], 0, hitBox, 0, 4);
			}
			if (hitBox != null) {
				hitBox[0] -= posX;
				hitBox[1] -= posY;
			}
		}
	}

	public final boolean isVisible() {
		return (state == 3 && isSpriteAnimating()) || posX < 0 || posY < 0 || posY > GameConstants.HEIGHT;
	}

	public final void setState2(byte newState) {
		super.setState2(newState);
		boolean isReverse = false;
		switch (newState) {
		case 1: {
			isReverse = true;
			phase = 1;
			break;
		}
		case 2: {
			phase = 4;
			break;
		}
		case 3: {
			phase = 5;
			break;
		}
		case 4:
		case 99: {
			phase = 3;
			break;
		}
		}
		sprite.setRow(phase);
		sprite.setReverse(isReverse);
		sprite.setLayer(0);
		onMove();
	}

	public final void onCollide() {
		onMove();
		switch (getStateCode()) {
		case 1: {
			timer++;
			dx = -speed4;
			break;
		}
		case 2: {
			if (isSpriteAnimating()) {
				setState2(prevState);
			}
			break;
		}
		case 3: {
			clearDelta();
			break;
		}
		case 4: {
			posX += dx;
			if (sprite.getLayer() == lastFrames[variant]) {
				spawnShots();
			}
			if (orbiting) {
				angle += angleStep;
				posX = centerX + GameUtils.roundToInt(radius * FixedMath.cos(angle));
				posY = centerY + GameUtils.roundToInt(radius * FixedMath.sin(angle));
				centerX += dx;
			}
			if (sprite.isMoving()) {
				setState2((byte) 1);
				timer = 0;
			}
			break;
		}
		case 99: {
			timer++;
			if (orbiting) {
				angle += angleStep;
				posX = centerX + GameUtils.roundToInt(radius * FixedMath.cos(angle));
				posY = centerY + GameUtils.roundToInt(radius * FixedMath.sin(angle));
			}
			int partCount = sprite.getMap().getPartCount(variant, phase);
			if (phase == 3 && sprite.getLayer() == lastFrames[variant]) {
				spawnShots();
			}
			if (timer % (attackInterval + partCount) == 0) {
				setState2((byte) 99);
			} else if (phase == 3 && isSpriteAnimating()) {
				phase = 1;
				sprite.setRow(1);
				sprite.setReverse(true);
			}
			if (timer >= duration) {
				timer = 0;
				setState2((byte) 1);
				break;
			} else {
				break;
			}
		}
		}
		if (getStateCode() == 2 || getStateCode() == 1) {
			if (orbiting) {
				angle += angleStep;
				posX = centerX + GameUtils.roundToInt(radius * FixedMath.cos(angle));
				posY = centerY + GameUtils.roundToInt(radius * FixedMath.sin(angle));
				centerX += dx;
			}
			if (canAttack) {
				if (returning) {
					if (orbiting) {
						if (centerX < limitX && centerX - dx >= limitX) {
							setState2((byte) 99);
							timer = 0;
							clearDelta();
							return;
						}
					} else if (posX > limitX && posX + dx <= limitX) {
						posX += dx;
						setState2((byte) 99);
						timer = 0;
						clearDelta();
						return;
					}
				} else if (timer >= attackInterval) {
					setState2((byte) 4);
					timer = 0;
					return;
				}
			}
			posX += dx;
		}
	}

	public final void tryFire() {
		StageManager.addAttackScore(lives2);
	}

	public final void hurt(int damage) {
		super.reduceEnergy(damage);
		if (energy <= 0) {
			setState2((byte) 3);
			StageManager.addAttackScore(lives2);
		} else {
			setState2((byte) 2);
			locked = true;
		}
	}

	private void spawnShots() {
		Object o = null;
		int n = 0;
		switch (variant) {
		case 0: {
			int n2 = GameUtils.halfVolumeLevel << 1;
			Missile missile;
			(missile = new Missile(posX, posY, n2, (byte) 0, 25)).setState2((byte) 1);
			StageManager.addPendingSprite(missile);
			break;
		}
		case 1: {
			int[] array2 = new int[] { (GameUtils.halfVolumeLevel << 1) + GameUtils.halfVolumeLevel / 2, GameUtils.halfVolumeLevel + GameUtils.halfVolumeLevel / 2, GameUtils.halfVolumeLevel << 1 };
			for (int i = 0; i < array2.length; i++) {
				Missile missile2;
				(missile2 = new Missile(posX, posY, array2[i], (byte) 1, 35)).setState2((byte) 1);
				StageManager.addPendingSprite(missile2);
			}
			break;
		}
		default:
			for (int j = 0; j < 16; j++) {
				int n3 = GameUtils.halfVolumeLevel * 4 / 16 * j;
				Missile missile3;
				(missile3 = new Missile(posX, posY, n3, (byte) 2, 40)).setState2((byte) 1);
				StageManager.addPendingSprite(missile3);
			}
			break;
		}
	}

	public final void release() {
		if (sprite != null) {
			sprite.clear();
			sprite = null;
		}
	}

	public final void draw(Painter g) {
		if (sprite != null) {
			sprite.drawAt(g, posX, posY);
			sprite.advance();
		}
	}

	public final int getMaxSpeed() {
		return widths[variant];
	}
}
