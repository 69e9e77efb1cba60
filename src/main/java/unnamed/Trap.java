/*
 * A ranged enemy run as a state machine. onStart2 advances the current state each tick, and
 * setState2 maps each state to a sprite row and fires a missile on entering state 4.
 * chooseNextAttack picks between another shot and a rarer chase attack, state 83. The enemy idles
 * in 82, winds up in 81, fires up to three missiles, rests in 79 and recovers through 80. Sight
 * checks use a 144-pixel horizontal range on the side set by mode, plus a vertical band.
 */
package unnamed;

final class Trap extends Creature {

	public Trap(final Player2 player, final CharacterStats mgr) {
		super(player, mgr);

		this.pose = 13;

		this.jumpTimer = 0;

		// Horizontal sight range used by canSeePlayer and isClimbing.
		this.ladderTimer = 144;

		this.clearStatus();

		this.setState2((byte) 82);

		setStepListener(new FighterAi(this));
		
		initAnimation();
	}

	@Override
	public boolean isCollidingWithTarget() {
		// The partner counts as level when it is between 40 above and 20 below posY.
		return (partner.posY >= (posY - 40))
				&& (partner.posY <= (posY + 20));
	}

	private boolean canSeePlayer() {
		boolean f = false;

		// Mode 2 looks right and any other mode looks left. For posX 100 in mode 2, the partner
		// must be at x 100 to 244.
		if(mode == 2) {
			f = partner.posX >= this.posX &&
					partner.posX <= (this.posX + ladderTimer);
		}
		else {
			f = partner.posX <= this.posX &&
					(partner.posX + ladderTimer) >= this.posX;
		}

		if(f && this.isCollidingWithTarget()) {
				return true;
		}
		return false;
	}

	public final boolean isClimbing() {
		// Like canSeePlayer but without the vertical band, and always false for modes other than 8
		// and 2.
		if(mode == 8
				&& this.posX >= partner.posX
							&&
				(this.posX - partner.posX)
					<= ladderTimer) {
			return true;
		}

		if(mode == 2 &&
				this.posX <= partner.posX &&
				(partner.posX - this.posX)
				<= ladderTimer) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isActive() {
		if(!this.paused2
				&& (this.state == 5
						|| this.state == 82
				|| this.state == 80
				|| (this.state == 4
				&& isSpriteAnimating()))) {
			return true;
		}
		return false;
	}

	@Override
	public void onStop() {
		if(getStateCode() == 4) {
			if(!canSeePlayer()){
				this.setState2((byte) 80);
			}
		}
	}

	@Override
	public boolean isSwimming() {
		if(this.state == 4) {
			return false;
		}

		if(this.canSeePlayer()) {
			return true;
		}

		return false;
	}

	@Override
	public boolean hasTimer() {
		if(this.phase == 0
				|| this.phase == 3
				|| this.phase == 6
				|| this.phase == 7
				|| this.phase == 9
				|| this.phase == 8) {
			return true;
		}
		return false;
	}

	private boolean staggered;

	/** frames spent idle before attacking */
	private int idleTicks;
	private final static int IDLE_TICKS = 5 * GameCore.frameRate;

	private int shotsFired;

	public void onStart2() {
		this.dx = 0;
		attackCooldown++;

		switch(getStateCode()) {
		case 2:
			super.updateAnimation();
			break;

		case 4:
			this.frameCount++;
			if(isSpriteAnimating()) {
				// Each re-entry of state 4 through chooseNextAttack fires another missile, so
				// after the third shot the enemy rests in 79.
				if(shotsFired >= 3) {
					setState2((byte) 79);
				}
				else if(frameCount >= 6) {
					this.chooseNextAttack();
				}
			}
			break;

		case 6:
			if(isSpriteAnimating()) {
				this.chooseNextAttack();
			}
			break;

		case 9:
			this.beginFall();
			break;

		case 10:
			super.incrementTimer();
			break;

		case 79:
			if(isSpriteAnimating()){
				shotsFired = 0;
				// setState2 zeroes lives, so here it counts completed cycles in state 79. After 48
				// of them the enemy returns to idle.
				lives++;
			}

			if(lives >= 48) {
				setState2((byte) 82);
			}
			break;

		case 80:
			this.frameCount++;
			if(this.frameCount >= RECOVER_TICKS) {
				this.staggered = false;
				setState2((byte) 82);
			}
			break;

		case 81:
			if(isSpriteAnimating()) {
				this.toggleMode();
				setState2((byte) 82);
			}
			break;
			
		case 82:
			idleTicks++;
			if(idleTicks >= IDLE_TICKS) {
				idleTicks = 0;
				setState2((byte) 81);
			}
			break;
			
		case 83:
			if(sprite.getLayer() == 5) {
				// (mode == 8 ? 1 : -1) * -12 gives -12 for mode 8 and +12 otherwise. The last
				// argument is the distance to the partner divided by 12.
				final int posX = this.posX +
						((mode == 8 ? 1 : (-1)) * -12);
				
				final int posY = this.posY - 54;
				
				final ChaseBehavior db = new 
						ChaseBehavior(posX, posY, 
								mode, false, 
								partner, 20, 
								FixedMath.abs(partner.posX - this.posX) / 12);
				// Objects are queued while a boss stage is active or the stage is finished, and
				// added live otherwise.
				if(StageManager.bossStageActive ||
						StageManager.stageFinished) {

					StageManager.addPendingSprite(db);
				}
				else {
					StageManager.addActiveObject(db);
				}
			}
			if(isSpriteAnimating()) {
				this.chooseNextAttack();
			}
			break;
		}
	}

	public void returnToIdle() {
		setState2((byte) 6);
	}


	@Override
	public void clearStatus() {

		super.clearStatus();

		// Counts Trap instances: it is incremented here and decremented in release.
		liveCount++;

		sprite = new TileAnimator(StageManager.getMonsterData(1));

		this.hitMask = 0;
	}

	@Override
	public void onLanding() {
		// The first landing staggers the enemy into state 6, and later landings go straight to the
		// next attack.
		if(!this.staggered) {
			staggered = true;
			this.setState2((byte) 6);
		}
		else {
			this.chooseNextAttack();
		}
	}

	private final static int ATTACK_COOLDOWN = (4 * GameCore.frameRate) + 6;
	
	private final static int RECOVER_TICKS = 3 * GameCore.frameRate;
	
	private int attackCooldown;

	private void chooseNextAttack() {

		int n = 4;
		
		final int diff = FixedMath.abs(posX - partner.posX);
		if(diff > 80 &&
				this.attackCooldown >= ATTACK_COOLDOWN &&
				!StageManager.cutsceneActive &&
				(Rng.randomBelow(54321) % 5) == 1) {
			n = 83; this.attackCooldown = 0;
		}

		this.setState2((byte) n);
	}

	@Override
	public void startHurt() {
		this.chooseNextAttack();

		this.staggered = true;
	}

	@Override
	public void setState2(final byte b) {

		// Reset on every transition, so the count in state 79 starts fresh.
		this.lives = 0;

		super.setState2(b);

		boolean reverse = false;

		switch(b) {
		case 82:
			this.phase = 3;
			reverse = true;
			break;

		case 81:
			this.phase = 0;
			break;

		case 80:
			this.phase = 7;
			break;

		case 79:
			this.phase = 8;
			break;

		case 2:
			this.phase = 10;
			if(this.animFrame == 1) {
				this.phase = 12;
			}
			break;

		case 3:
			this.phase = 11;
			super.tryFire();
			break;

		case 6:
			this.phase = 4;
			break;

		case 0:
			reverse = true;
			this.phase = 1;
			break;
		case 9:
			this.phase = 11;
			break;
		case 4: {
			
			this.phase = 6;
			
			final Missile m = new Missile(
					this.posX +
					(this.mode == 8 ? -20 : 20), this.posY - 30,
					this.mode == 8 ? GameUtils.halfVolumeLevel << 1 : 0,
							(byte) 3, 25);
			
			
			// Unlike state 83, an active cutscene also sends the missile to the pending list.
			if(!StageManager.bossStageActive &&
					!StageManager.cutsceneActive &&
					!StageManager.stageFinished) {
				StageManager.addActiveObject(m);
			}
			else {
				StageManager.addPendingSprite(m);
			}
			
			shotsFired++;
			break;
		}
		case 10:
			this.phase = 13;
			break;
		case 83:
			this.phase = 9;
			break;
		}

		this.blinking = false;

		sprite.setRow(this.phase);
		sprite.setReverse(reverse);
	}

	public void release() {
		liveCount--;

		super.release();
	}

	private static int liveCount = 0;
}
