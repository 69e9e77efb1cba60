/*
 * Drives a ground enemy that patrols, rests, charges at its partner and, for variant 1, fires
 * missiles, all through a byte state code. onStart2 runs the per-frame logic for the current
 * state, and onPostUpdate handles wall bounces, the end of a rest and falling. Every transition
 * goes through setState2, which also picks the sprite row (phase) and whether it is drawn
 * reversed. mode 8 means moving toward negative x and mode 2 toward positive x, so most targets
 * are posX plus or minus a multiple of jumpTimer.
 */
package unnamed;

final class ShellEnemy extends Creature
{
	/**
	 * Set when a charge begins, and cleared when the enemy turns away, stops or bounces; while
	 * set, the check at the end of onStart2 may stop the enemy to shoot.
	 */
	private boolean attacking = false;
	private static byte attackSpeed = (byte)GameUtils.identity(4);
	/**
	 * Rest lengths in ticks, counted by frameCount in state 0: with a frame rate of 20, variant 0
	 * rests 20 ticks and other variants 10.
	 */
	private static int restDelay = GameCore.frameRate;
	private static int shortRestDelay = (GameCore.frameRate / 2);
	/**
	 * Four times the frame rate, counted in lives while in state 5.
	 */
	private static int pauseDuration = (GameCore.frameRate << 2);

	private static short walkSpeed = (short)GameUtils.identity(48);
	/**
	 * Horizontal reach ahead of the enemy in which isSwimming notices the partner.
	 */
	private static short reachDistance = (short)GameUtils.identity(144);
	private static short runSpeed = (short)GameUtils.identity(48);
	/**
	 * Variant 1 shoots only when the horizontal gap to the partner is above minGap and at most
	 * maxGap, so 64 is out of range and 160 is in range.
	 */
	private static short minGap = (short)GameUtils.identity(64);
	private static short maxGap = (short)GameUtils.identity(160);

	private byte variant;
	/**
	 * Cleared while blocked in state 1; isSwimming stops the enemy only while this is set.
	 */
	private boolean canSteer = true;

	/**
	 * Missiles fired in the current volley; reaching 3 sends the enemy to state 68, which resets
	 * it.
	 */
	private int hitCount;

	/**
	 * Shared by all instances: raised in clearStatus and lowered in release.
	 */
	private static int liveInstances = 0;

	/**
	 * Ticks spent in state 67, reset on entry to 67; a new decision is made only once it reaches
	 * shotInterval.
	 */
	private short shotTimer = 0;
	private int shotInterval = (2 * GameCore.frameRate);

	public final void onAdvance()
	{
		// Aims one jumpTimer (48 by default) ahead in the facing direction.
		setTarget((posX + (mode == 8 ? -1 : 1) * jumpTimer), posY);
	}
	
	public ShellEnemy(Player2 aTarget, CharacterStats some, byte aVariant)
	{
		super(aTarget, some);
		pose = 11;
		variant = aVariant;
		clearStatus();
		jumpTimer = walkSpeed;
		ladderTimer = runSpeed;
		setState2((byte)1);
		// The first patrol target is 48 pixels ahead, and applyRandomSpeed then gives a walking
		// speed because the state is already 1.
		super.setTarget((posX + (isAlternateMode() ? -1 : 1) * jumpTimer), posY);
		applyRandomSpeed();
		setStepListener(new EnemyBrain(this));
		initAnimation();
	}
	
	public final void clearStatus()
	{
		super.clearStatus();
		liveInstances++;
		// Every reset builds a new animator from monster data 0, and hitMask 0 lets onPostUpdate
		// send it into a fall again.
		sprite = new TileAnimator(StageManager.getMonsterData(0));
		hitMask = 0;
	}
	
	public final void returnToIdle()
	{
		// State 9 leads on to 10 instead of resuming the patrol.
		if (getState() == 9)
		{
			setState2((byte)10);
			return;
		}
		
		if (blocked)
			toggleMode();
		
		canSteer = true;
		setState2((byte)1);
		// The new patrol target is two steps ahead, 96 pixels with the default jumpTimer, on the
		// side the enemy now faces.
		super.setTarget((posX + (mode == 8 ? (-2 * jumpTimer) : (2 * jumpTimer))), posY);
	}
	
	private void applyRandomSpeed()
	{
		// Only walking (1) and charging (12) get a speed; in other states dx is left as it was.
		if (state == 1)
		{
			dx = pickRandomSpeed() * (mode == 8 ? -1 : 1);
			return;
		}
		if (state == 12)
			dx = pickRandomSpeed() * (mode == 8 ? -1 : 1);
	}
	
	public final void onLanding()
	{
		attacking = true;
		setState2((byte)6);
	}
	
	public final void onStop()
	{
		attacking = false;
	}
	
	public final void onPostUpdate()
	{
		// A wall hit or either flag bit reverses the facing and dx together, so sprite and motion
		// stay in step, and aims two steps ahead the new way.
		if (hitWall || (statusFlags & 0xa) != 0)
		{
			toggleMode();
			dx = -dx;
			setTarget((posX + (jumpTimer << 1) * (mode == 8 ? -1 : 1)), posY);
			attacking = false;
		}
		else if (state == 0)
		{
			int limit = variant == 0 ? restDelay : shortRestDelay;
			if (frameCount >= limit)
			{
				frameCount = 0;
				attacking = false;
				if (blocked)
				{
					toggleMode();
					setState2((byte)1);
					setTarget((posX + (jumpTimer * (mode == 8 ? -2 : 2))), posY);
				}
				else if (!blocked)
				{
					// When the rest ends and the partner overlaps vertically, the enemy turns to
					// face it and charges; otherwise it resumes patrolling.
					if (isCollidingWithTarget())
					{
						if (posX >= partner.posX)
							mode = 8;
						else
							mode = 2;
						attacking = true;
						setState2((byte)12);
					}
					else
					{
						setState2((byte)1);
						setTarget((posX + (jumpTimer * (mode == 8 ? -2 : 2))), posY);
						applyRandomSpeed();
					}
				}
			}
		}

		// Starts a fall when the enemy has energy, stands on nothing and has not yet fallen;
		// setState2(14) sets hitMask so this fires once.
		if (hitMask == 0 && energy > 0 && !isSolid() && (getStateCode() != 2 || phase != 14 && animFrame != 2))
			setState2((byte)14);
	}
	
	public final void move(int dx, int dy)
	{
		prevX = posX;
		prevY = posY;
		
		posX += dx;
		posY += dy;
		// The target moves by the same dx, so the patrol goal keeps its offset from the enemy.
		setTarget((target[0] + dx), target[1]);
		onMove();
	}
	
	public final boolean hasTimer()
	{
		// The nine listed phases return true; any other phase returns false.
		if (phase == 0 || phase == 1 || phase == 3 || phase == 4 || phase == 5 || phase == 6 || phase == 9 || phase == 10 || phase == 12)
			return true;
		return false;
	}
	
	public final void onStart2()
	{
		switch (state)
		{
			case 0:
				// frameCount counts rest ticks; onPostUpdate ends the rest once it reaches the
				// limit for the variant.
				frameCount++;
				dx = 0;
				break;
			case 1:
				applyRandomSpeed();
				// A blocked or stopped walk turns into the state 5 pause; a blocked walk also
				// clears canSteer until the pause ends.
				if (locked2)
					dx = 0;
				if (blocked)
				{
					setState2((byte)5);
					canSteer = false;
					dx = 0;
					frameCount = 0;
				}
				else if (dx == 0)
				{
					setState2((byte)5);
					dx = 0;
					frameCount = 0;
				}
				if (stopAtTarget())
					onReset();
				break;
			case 2:
				updateAnimation();
				break;
			case 4:
				if (sprite.isMoving())
				{
					if (blinking)
					{
						// When blinking in phase 4, about half the time state 4 repeats, and
						// otherwise the enemy rests.
						if (phase == 4 && Rng.randomBelow(100) % 2 == 0)
							setState2((byte)4);
						else
							setState2((byte)0);
						frameCount = 0;
						blinking = false;
						break;
					}
					setState2((byte)0);
					frameCount = 0;
				}
				break;
			case 5:
				dx = 0;
				// lives is used here as the pause counter: after pauseDuration ticks the enemy
				// turns around and walks two steps the other way.
				lives++;
				if (lives >= pauseDuration)
				{
					lives = 0;
					super.toggleMode();
					setState2((byte)1);
					applyRandomSpeed();
					setTarget((posX + (jumpTimer * (mode == 8 ? -2 : 2))), posY);
					if (!canSteer)
						canSteer = true;
				}
				break;
			case 6:
				dx = 0;
				if (isSpriteAnimating())
				{
					setState2((byte)12);
					// After the landing animation, the charge starts at attackSpeed toward the
					// facing side.
					dx = (mode == 2 ? 1 : -1) * attackSpeed;
				}
				break;
			case 9:
				incrementTimer();
				break;
			case 10:
				super.beginFall();
				break;
			case 12:
				applyRandomSpeed();
				if (locked2)
					dx = 0;
				if (blocked)
				{
					// Undoes the last step into the obstacle, then turns and aims 10 pixels past
					// two steps, 106 pixels by default.
					posX -= dx;
					super.toggleMode();
					setState2((byte)1);
					canSteer = true;
					super.setTarget((posX + ((mode == 8 ? ((-2 * jumpTimer) - 10) : (2 * jumpTimer) + 10))), posY);
					attacking = false;
				}
				else if (attacking)
				{
					// A charge ends once the enemy has passed the partner's x, and the enemy turns
					// back toward it.
					if (dx < 0)
					{
						if (posX < partner.posX)
						{
							super.toggleMode();
							setState2((byte)1);
							attacking = false;
							super.setTarget((posX + (2 * jumpTimer + 10)), posY);
							break;
						}
					}
					else if (dx > 0 && posX > partner.posX)
					{
						super.toggleMode();
						setState2((byte)1);
						attacking = false;
						super.setTarget((posX + (-2 * jumpTimer - 10)), posY);
					}
				}
				else
				{
					super.toggleMode();
					setState2((byte)1);
					setTarget((posX + (mode == 8 ? ((-2 * jumpTimer) - 10) : (2 * jumpTimer) + 10)), posY);
				}
				break;
			case 14:
				dy = GameUtils.identity(20);
				if (isSolid())
					setState2((byte)0);
				break;
			case 67:
				dx = 0;
				shotTimer++;
				// fire a missile on the shooting frame of the animation
				if (sprite.getLayer() == 1)
				{
					ShellEnemy self = this;

					int flag = mode == 8 ? GameUtils.halfVolumeLevel << 1 : 0;
					// The missile appears 44 pixels ahead of the enemy's x and 55 pixels above its
					// y; during a boss stage it is queued as a pending sprite.
					Missile missile = new Missile(self.posX + (self.isAlternateMode() ? -1 : 1) * 44, self.posY - 55, flag, (byte)3, 25);
					if (StageManager.bossStageActive)
						StageManager.addPendingSprite((Object)missile);
					else StageManager.addActiveObject(missile);

					self.hitCount++;
				}
				
				// Decisions wait for the animation to finish and for shotInterval ticks: a third
				// shot leads to 68, a target still in the gap fires again, and otherwise the enemy
				// charges, stands in state 4 when close or resumes walking.
				if (isSpriteAnimating() && shotTimer >= shotInterval)
				{
					shotTimer = 0;
					if (hitCount == 3)
					{
						setState2((byte)68);
						break;
					}
					if (isNearTargetInRange())
					{
						setState2((byte)67);
						break;
					}
					if (isCollidingWithTarget())
					{
						if (isClimbing())
						{
							setState2((byte)4);
							break;
						}
						setState2((byte)12);
					}
					else
					{
					setState2((byte)1);
					setTarget((posX + (mode == 8 ? (-2 * jumpTimer) : (2 * jumpTimer))), posY);
					}
				}
				break;
			case 68:
				if (isSpriteAnimating())
				{
					hitCount = 0;
					if (isNearTargetInRange())
					{
						setState2((byte)67);
						break;
					}
					setState2((byte)1);
					applyRandomSpeed();
					setTarget((posX + (mode == 8 ? (-2 * jumpTimer) : (2 * jumpTimer))), posY);
				}
				break;
			case 71:
				dx = 0;
				if (isSpriteAnimating())
					setState2((byte)67);
				break;
		}	

		// Runs after every state: a charging or walking enemy whose target is in the firing gap
		// stops and winds up (71), or goes to 68 after three shots.
		if (attacking && (state == 1 || state == 12) && isNearTargetInRange())
		{
			dx = 0;
			if (hitCount == 3)
				setState2((byte)68);
			else setState2((byte)71);	
		}
	}
	
	public final void onReset()
	{
		// Snaps onto the patrol target and pauses there.
		posX = target[0];
		setState2((byte)5);
	}
	
	public final boolean isCollidingWithTarget()
	{
		// Tests only vertical overlap of the two hit boxes; horizontal distance is ignored.
		if (posY + hitBox[1] <= partner.posY + partner.hitBox[1] + partner.hitBox[3] && posY + hitBox[1] + hitBox[3] >= partner.posY + partner.hitBox[1])
			return true;
		return false; 
	}
	
	public final boolean isSwimming()
	{
		if (!attacking)
		{
			ShellEnemy self = this;
			// The partner must lie within reachDistance ahead in the direction of dx: with posX
			// 100 and dx > 0, a partner x from 100 to 244 counts.
			boolean flag1 = ((self.dx > 0) ? ((self.partner.posX >= self.posX && self.partner.posX <= self.posX + reachDistance)) : ((self.partner.posX <= self.posX && self.partner.posX + reachDistance >= self.posX))) ? true : false;
			flag1 = (flag1 && self.isCollidingWithTarget()) ? true : false;
			if (flag1 && canSteer)
			{
				dx = 0;
				return true;
			}
		}
		return false;
	}
	
	private boolean isNearTargetInRange()
	{
		if (isCollidingWithTarget())
		{
			if (variant == 1)
			{
				// With mode 8, posX 300 and a partner at 200, the gap of 100 lies within the
				// range, so this returns true.
				boolean flag1 = mode == 8 && (posX - partner.posX) <= maxGap && (posX - partner.posX) > minGap ? true : false;
				boolean flag2 = mode == 2 && (-posX + partner.posX) <= maxGap && (-posX + partner.posX) > minGap ? true : false;
				if (flag1 || flag2)
					return true;
			}
		}
		return false;
	}
	
	public final boolean isActive()
	{
		if (!paused2 && (state == 1 || state == 5 || state == 12))
			return true;
		return false;
	}
	private int pickRandomSpeed()
	{
		// Walking gives i + 1 and charging gives attackSpeed + i, so with i = 1 these are 2 and 5;
		// other state codes give 0.
		int i = Rng.randomBetween(1, 2);
		if (getStateCode() == 1)
			return i + 1;
		else if (getStateCode() == 12)
			return attackSpeed + i;
		return 0;
	}
	
	public final boolean isClimbing()
	{
		// True when the partner is at most ladderTimer (48 by default) in front of the enemy along
		// its facing.
		if (mode == 8 && posX >= partner.posX && (posX - partner.posX) <= ladderTimer)
			return true;
		if (mode == 2 && posX <= partner.posX && (partner.posX - posX) <= ladderTimer)
			return true;
		return false;
	}
	
	public final boolean stopAtTarget()
	{
		if (state == 1 && super.stopAtTarget())
			return true;
		return false;
	}

	/**
	 * Walking, pausing and charging draw the sprite reversed; every other state draws it
	 * unreversed.
	 */
	public final void setState2(byte newState)
	{
		super.setState2(newState);
		boolean reverse = false;
		switch (newState)
		{
			case 0:
				phase = 6;
				break;
			case 1:
				reverse = true;
				phase = 0;
				applyRandomSpeed();
				break;
			case 2:
				phase = 7;
				if (animFrame == 1)
					phase = 14;
				break;
			case 3:
				phase = 8;
				super.tryFire();
				break;
			case 4:
				phase = 4;
				if (blinking)
					phase = 5;
				break;
			case 5:
				reverse = true;
				phase = 1;
				break;
			case 6:
				phase = 2;
				break;
			case 9:
				phase = 8;
				break;
			case 10:
				phase = 15;
				break;
			case 12:
				reverse = true;
				phase = 3;
				break;
			case 14:
				phase = 16;
				// Marks that a fall has begun, which blocks the fall check in onPostUpdate until
				// clearStatus resets it.
				hitMask = 1;
				break;
			case 67:
				shotTimer = 0;
				phase = 9;
				break;
			case 68:
				phase = 10;
				break;
			case 71:
				phase = 12;
				break;
		}
		sprite.setRow(phase);
		super.setState2(newState);
		sprite.setReverse(reverse);
	}
	
	public final void release()
	{
		super.release();
		// Keeps liveInstances in step with the increment in clearStatus.
		liveInstances--;
	}
}
