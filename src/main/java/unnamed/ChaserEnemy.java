/*
 * Drives a ground enemy through a small state machine: onUpdate runs the current state each frame
 * and moves between states through setState2, which also picks the collision mask that doubles as
 * the sprite row. canSwim is the detection hook: when the player is inside a range that is longer
 * in front than behind, it turns the enemy, enters state 6 and sets locked. The enemy then follows
 * in state 99 until onEnd or a step-up clears locked, which sends it to the wait state 5.
 * liveCount is shared by all instances.
 */
package unnamed;

// A hostile enemy that walks across the level and chases the player once it comes within range.
final class ChaserEnemy extends Actor {
	private boolean locked;
	
	/**
	 * Shared instance count: clearStatus raises it and releaseSprite lowers it.
	 */
	private static int liveCount = 0;
	/**
	 * Frames that state 0 waits before acting again.
	 */
	private static int cooldown2 = GameScreen.fps;
	/**
	 * Frames that state 5 waits before turning around; its half is the point where the alternate
	 * animation may start.
	 */
	private static int attackDelay = GameScreen.fps << 2;
	private static byte turnSpeed = (byte) GameUtils.halve(5);
	private static short chaseRangeBack = (short) GameUtils.halve(64);
	private static short chaseRangeFront = (short) GameUtils.halve(112);
	private static short attackRange = (short) GameUtils.halve(48);
	
	public boolean canSwim() {
		// Detection runs only while unlocked, so a chase cannot restart until onEnd clears the
		// lock.
		if (!locked) {
			boolean chasePlayer = false;
			boolean chase = false;

			// Facing right, the window reaches chaseRangeFront ahead and chaseRangeBack behind;
			// facing left it is mirrored.
			if (renderState == 2) // The actor is facing right.
				chasePlayer = (player.posX <= posX + chaseRangeFront && player.posX >= posX - chaseRangeBack);
			else // The actor is facing left.
				chasePlayer = (player.posX <= posX + chaseRangeBack && player.posX >= posX - chaseRangeFront);
				
			// Being in range is not enough; overlapsOther must also hold.
			chase = (chasePlayer && overlapsOther());
				
			if (chase) {
				// Make the enemy turn around to face the player.
				if (renderState == 8 && player.posX > posX)
					setRenderState((byte) 2);
				else 
					if (renderState == 2 && player.posX < posX)
						setRenderState((byte) 8);
				
				setState2((byte) 6);
				locked = true;
				return true;
			}
		}
		
		return false;
	}

	public void onLand() {
		// Turns back when a wall was hit or when status bit 0x2 or 0x8 is set.
		if (hitWall || (statusFlags & 0xa) != 0) {
			toggleRenderState(); // Turn around.
			
			velX = -velX;
			
			
			// Move the target ahead in the new direction.
			setTarget(posX + stride * 2 * (renderState == 8 ? -1 : 1), posY); 
		}
	}

	public void onReset() {
		setState2((byte) 5);
	}

	public void onEnd() {
		locked = false;
	}

	public boolean reachedTarget() {
		// While locked, the patrol target is ignored and arrival is never reported.
		if (locked == true) return false;
		 
		// Example: with velX -1, a target of 100 and posX 100, dest is 0, so the enemy stops; at
		// posX 103, dest is -3 and it keeps walking. A zero velX never counts as arriving.
		int dest = targetPos[0] - posX;
		
		if (velX < 0 && dest >= 0) { // Moving left and reached or passed the target.
			velX = 0;
			return true;
		}
		
		else if (velX > 0 && dest <= 0) { // Moving right and reached or passed the target.
			velX = 0;
			return true;
		}
		
		return false;
	}
	
	public boolean isHittable() {
		boolean hit = false;
		
		// Only states 1, 99 and 98 can be hit, and only when the player is within attackRange on
		// the side the enemy faces.
		if (getState2() == 1 || getState2() == 99 || getState2() == 98)
		{
			if (renderState == 8) {
				hit = (player.posX >= posX - attackRange && player.posX <= posX);
			} else
				hit = (player.posX >= posX && player.posX <= posX + attackRange);
		}
		
		
		return hit;
	}
	
	public void reverse() {
		// Picks the recovery state: 8 at the first frame, 10 from state 9, 98 while hidden,
		// otherwise 1.
		if (atFirstFrame) {
			setState2((byte) 8);
		} else
			if (getState() == 9)
				setState2((byte) 10);
				 else
					if (hidden)
						setState2((byte) 98);
					else 
						setState2((byte) 1);
	}

	public boolean canWalk() {
		if (collisionMask == 0 || collisionMask == 1 || collisionMask == 5 || collisionMask == 6)
			return true;
		
		return false;
	}

	/**
	 * Cases that end in break fall through to the frameCount2 reset at the bottom; cases that
	 * return keep the counter.
	 */
	public void onUpdate() {
		switch (state)
		{
			case 0:
				frameCount2++;
				velX = 0;
				
				// Waits for cooldown2 frames and for the enemy to be revealed.
				if (hidden || frameCount2 < cooldown2) return;
				frameCount2 = 0;
				
				if (locked) {
					if (posX < player.posX)
						renderState = 2;	
					else
						renderState = 8;
					
					setState2((byte) 99);
				} else {
					setState2((byte) 1);
					velX = (renderState == 2 ? 1 : -1);
				}

				return;
				
			case 1:
				velX = (renderState == 2 ? 1 : -1);
				
				if (hidden) velX = 0;
				// A step-up ends any chase and drops the enemy to the wait state.
				if (stepUp) {
					setState2((byte) 5);
					locked = false;
					velX = 0;
				} else
					if (locked) {
						boolean detection = false;
						int offsetFromPlayer = 0;
						
						// A locked enemy that is walking goes back to following once it is farther
						// than chaseDistance from the player, measured on X only.
						offsetFromPlayer = posX - player.posX;
						offsetFromPlayer = FixedTrig.abs(offsetFromPlayer);
						
						detection = (locked && offsetFromPlayer > chaseDistance);
						
						if (detection) {
							setState2((byte) 99);
						}
					}
				return;
				
			case 2:
				updatePhysics();
				return;
				
			case 4:
				velX = 0;
				
				// Proceed once the current animation has finished playing.
				if (sprite.isActive()) {
					if (!dead) {
							if (hidden) setState2((byte) 98);
							else 
								setState2((byte) 0);
							break;
					}
					else {
						// When dead, mask 5 replays state 4 on an even random roll; otherwise the
						// enemy returns to 0 or 98 and dead is cleared.
						if (collisionMask == 5 && RandomUtil.randomBelow(100) % 2 == 0) {
							setState2((byte) 4);
						} 
						else
							if (hidden) setState2((byte) 98);
								else 
									setState2((byte) 0);
						
						frameCount2 = 0;
						dead = false;
						return;
					}
				}

				return;

			case 5:
				velX = 0;
				frameCount2++;
				
				// The wait counter is held still while the alternate animation (mask 6) plays.
				if (collisionMask == 6)
					frameCount2--;
					
				// Occasionally switch to the alternate animation halfway through the wait.
				if (frameCount2 == attackDelay / 2 && RandomUtil.randomBelow(192) % 3 == 1) {
					sprite.setRow(6);
					sprite.setReverse(false);
					collisionMask = 6;
					// Steps past the halfway frame so the trigger cannot fire again once counting
					// resumes.
					frameCount2++;
				}
				// Return to the first row once the alternate animation has finished.
				if (sprite.getRow() == 6 && sprite.isActive()) {
					sprite.setRow(0);
					collisionMask = 0;
				}

				// After attackDelay frames and a finished animation the enemy turns and walks; the
				// break resets frameCount2.
				if (sprite.isActive() && frameCount2 >= attackDelay) {
					toggleRenderState();
					velX = (renderState == 2 ? 1 : -1);
					setState2((byte) 1);
					setTarget(posX + stride * 2 * (renderState == 8 ? -1 : 1), posY);
					break;
				}
				
				
				return;
				
			case 6:
				velX = 0;
				
				if (isSpriteDone()) {
					if (posX > player.posX)
						renderState = 8;
					else
						renderState = 2;
					
					setState2((byte) 99);
				}
				
				return;
				
			case 8:
				velX = 0;
				return;
				
			case 9:
				frameCount2++;
				
				// Recovers after 16 frames.
				if (frameCount2 >= 16)
					reverse();
				
				return;
				
			case 10:
				velX = 0;
				velY = 5;
				
				if (isSpriteDone()) {
					reverse();
				}
				
				return;
				
			case 98: // The actor is waiting to reveal itself.
				velX = 0;
				
				if (!hidden)
					setState2((byte) 0);
				
				return;
				
			case 99:  // The actor is following the player character.
				// Losing the lock while following switches to the wait state.
				if (locked == false) { 
					setState2((byte) 5);	
					return;
				}
				 
				// Moves at turnSpeed in the current facing, which is set when this state is
				// entered.
				velX = (renderState == 2 ? 1 : -1) * turnSpeed;
				
				if (hidden) velX = 0;
				return;
				
			default:
				return;
		}
		
		frameCount2 = 0;
	}

	public void releaseSprite() {
		super.releaseSprite();
		liveCount--;
	}

	public final boolean canAct() {
		// Waiting hidden can act regardless of the parent check; otherwise state 6 blocks action.
		if (getState2() == 98) return true;
			else
				if (super.canAct()) {
					if (state != 6)
						return true;
					else
						return false;
				}
				
		return false;
	}	
	
	public ChaserEnemy(Player2 player, TextStyle tile) {
		super(player, tile);

		actorType = 18;
		
		clearStatus();
	
		velX = 1 * (renderState == 8 ? -1 : 1);
		
		chaseDistance = attackRange;
		
		// An actor at its first frame idles in state 8 with no ActorAi callback.
		if (atFirstFrame) {
			setState2((byte) 8);
		} else {
			setState2((byte) 1);
			setCallback(new ActorAi(this));
		}
		
		initSprite();
	}

	public void clearStatus() {
		super.clearStatus();
		liveCount++;
		
		// Each call allocates a fresh AiState from monster data 3.
		sprite = new AiState(GameState.getMonsterData(3));
		
		drawLayer = 0;
	}

	public void spawnDebris() {
		super.spawnDebris();
	}
	
	public void setState2(byte state) {
		super.setState2(state);
		
		// Only states 1 and 99 pass true to setReverse.
		boolean playOnce = false;
		
		switch (state)
		{
			case 0: // Normal state.
			case 98:
				collisionMask = 0;
				break;				
				
			case 1:
				playOnce = true;
				collisionMask = 1;
				velX = (renderState == 2 ? 1 : -1);
				setTarget(posX + stride * 2 * (renderState == 8 ? -1 : 1), posY);
				break;
				
			case 2:
				collisionMask = 3;
				
				if (facing == 1)
					collisionMask = 7;
				
				timer = 0;
				break;
				
			case 3:
				collisionMask = 4;
				super.spawnDebris();
				break;
				
			case 4:
				collisionMask = 5;
				break;
				
			case 5:
				collisionMask = 0;
				break;
				
			case 6:
				collisionMask = 2;
				break;
				
			case 8:
				collisionMask = 0;
				break;
				
			case 9:
				collisionMask = 4;
				break;
				
			case 10:
				collisionMask = 8;
				break;
				
			case 99: // The enemy is chasing after the player.
				collisionMask = 1;
				playOnce  = true;
				break;
		}

		// States not listed keep their previous collisionMask, which then becomes the sprite row.
		refreshCollision();
		sprite.setRow(collisionMask);
		sprite.setReverse(playOnce);
	}
}
