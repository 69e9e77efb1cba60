/*
 * Sets up an enemy whose sprite column, drift and facing come from its kind and direction angle,
 * and that switches to column 6 in state 3 when it falls off or lands dead.
 */
package unnamed;

// An enemy that moves with a velocity derived from its direction angle.
final class PatrolEnemy extends WalkingEnemy {
	private byte kind2;
	
	public PatrolEnemy(int x, int y, int direction, byte variant, int speed) {
		this(x, y, direction, variant, speed, (byte) 8);
	}
	
	private PatrolEnemy(int x, int y, int direction, byte creatureType, int speed, byte kind) {
		super(x, y, direction);
		
		actorType = 8;
		this.kind2 = creatureType;
				
		setRenderState((byte) 2);
		
		// Directions from halfBaseValue to three times that value face render state 8; all others
		// face 2.
		if (direction >= GameUtils.halfBaseValue && direction <= (GameUtils.halfBaseValue * 3))
			setRenderState((byte) 8);
		
		if (sprite == null) 
			sprite = new AiState(GameState.loadMonsterData(4));
				
		if (this.kind2 == 0) {
			sprite.setColumn(0);
			sprite.setRow(0);
			sprite.setReverse(true);
		}
		else if (this.kind2 == 1) {
			sprite.setColumn(1);
			sprite.setRow(0);
			sprite.setReverse(true);
		}
		else if (this.kind2 == 3) {
			sprite.setColumn(10);
			sprite.setRow(0);
			sprite.setReverse(true);
		}
		
		refreshCollision();
		
		// Kind 1 drifts at 4 and other kinds at 7; drift is that speed times the cosine and the
		// sine of direction.
		int defaultSpeed = 7;
		
		if (kind2 == 1)
			defaultSpeed = 4;
		else if (kind2 == 2)
			defaultSpeed = 7;
		else if (kind2 == 3)
			defaultSpeed = 7;
		
		if (actorType == 1)
			defaultSpeed = 12;
		
		int velX = defaultSpeed * FixedTrig.cosDegrees(direction);
		int velY = defaultSpeed * FixedTrig.sinDegrees(direction);
		this.driftX = velX;
		this.driftY = velY;
		
		// The speed argument is stored in frameCount and is not used for the drift.
		this.frameCount = speed;
	}

	public final void fallOff() {
		// Actor type 1 keeps the parent behaviour.
		if (actorType == 1) {
			super.fallOff();
			return;
		}
		
		clearVelocity();
		setState2((byte) 3);
		sprite.setColumn(6);
		sprite.setRow(0);
		sprite.setReverse(false);
	}
	
	public final void onLand() {
		// Only a dead actor not already in state 3 switches, and dead is cleared afterwards.
		if (this.state != 3 && dead) {
			sprite.setColumn(6);
			sprite.setRow(0);
			sprite.setReverse(false);
			this.state = 3;
			dead = false;
		}
	}
}
