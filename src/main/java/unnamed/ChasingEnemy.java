/*
 * Drives a ground enemy that walks back and forth between turn targets, notices the partner inside
 * a window that reaches further ahead than behind, and then slides toward it at chaseSpeed.
 * onStart2 advances whatever state is current, and setState2 maps each state to a sprite row
 * (phase), a loop flag and, for idle, a walking speed and next turn target. The engaged flag links
 * them: isSwimming sets it on detection, onStop and a blocked idle clear it, and the chase state
 * 99 falls back to the cooldown state 5 once it is false.
 */
package unnamed;

final class ChasingEnemy extends Creature {
	/**
	 * Detection window: chaseRange is the reach on the facing side and sightRange the reach
	 * behind; isSwimming swaps them by mode.
	 */
	private static short chaseRange = (short) (GameUtils.identity(112));
	private static short sightRange = (short) (GameUtils.identity(64));
	private static short attackRange =(short) (GameUtils.identity(48));
	private static byte chaseSpeed = (byte) GameUtils.identity(5);
	/**
	 * Length of the state-5 cooldown, four times GameCore.frameRate; the random alternate
	 * animation is tried at exactly half of it.
	 */
	private static int cooldownTicks = (GameCore.frameRate<<2);
	/**
	 * Ticks spent in state 0 before moving on, unless locked2 holds the enemy there.
	 */
	private static int waitTicks = GameCore.frameRate;
	/**
	 * While true, state 0 and idle hand over to the chase state 99, and stopAtTarget no longer
	 * stops the enemy at its target.
	 */
	private boolean engaged = false;
	/**
	 * Shared by all instances: each clearStatus call adds one and each release removes one.
	 */
	private static int liveCount = 0;
	
	/**
	 * Returns true only while not engaged, when the partner lies in the detection window and
	 * isCollidingWithTarget agrees. Facing right (mode 2) at posX 100 the window is 36..212;
	 * facing left it is -12..164. On success the enemy turns toward the partner if it faced away,
	 * enters the slide state 6 and sets engaged.
	 */
	public final boolean isSwimming()
	{
		if(!engaged)
		{
			ChasingEnemy inst = this;
			boolean detectedInRange = false;
			if(inst.mode == 2){
				detectedInRange = inst.partner.posX <= inst.posX + chaseRange && inst.partner.posX >= inst.posX - sightRange;
			}
			else{
				detectedInRange = inst.partner.posX <= inst.posX + sightRange && inst.partner.posX >= inst.posX - chaseRange;
			}
			//Begin the chase if a collision is detected
			if(detectedInRange && inst.isCollidingWithTarget())
			{
				if(mode == 8 && partner.posX > posX)
				{
					setMode((byte)MODE_RIGHT);
				}else if(mode == 2 && partner.posX < posX){
					setMode((byte)MODE_LEFT);
				}
				setState2((byte)STATE_SLIDE);
				engaged = true;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reverses on a wall hit or when status bit 0x2 or 0x8 is set: mode flips, dx is negated and a
	 * new target is placed jumpTimer*2 ahead in the new direction, e.g. posX 100 and jumpTimer 30
	 * now facing left gives 40.
	 */
	public final void onPostUpdate() {
		if(hitWall || (statusFlags & 0xA) != 0)
		{
			//Reverse direction
			toggleMode();
			dx = -dx;
			setTarget((posX) + ((jumpTimer<<1) * ((mode == 8)?-1:1)), posY);
		}
	}

	public final void onReset() {
		setState2((byte)5);
	}

	public final void onStop() {
		engaged = false;
	}
	
	/**
	 * While patrolling, reports arrival at target[0] and zeroes dx: moving left, arrival is when
	 * target[0] >= posX (target 40, posX 39 gives remaining 1); moving right, when target[0] <=
	 * posX. Always false while engaged.
	 */
	public final boolean stopAtTarget()
	{
		if(!engaged)
		{
			int remaining = target[0] - posX;
			if(dx < 0 && remaining >= 0)
			{
				dx = 0;
				return true;
			}
			else if(dx > 0 && remaining <= 0)
			{
				dx = 0;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * In idle, chase or the locked state 98, true when the partner is within attackRange (48) on
	 * the facing side only; facing left at posX 200 that is 152..200, facing right 200..248.
	 */
	public final boolean isClimbing() {
		if(getStateCode() == STATE_IDLE || getStateCode() == 99 || getStateCode()==98) {
			if(mode == 8){
				if(partner.posX >= posX - attackRange && partner.posX <= posX){
					return true;
				}
			}else{
				if(partner.posX >= posX && partner.posX <= posX + attackRange){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Picks the next state by priority: atEnd gives 8, a hit state gives the falling state 10,
	 * locked2 gives 98, anything else idle.
	 */
	public final void returnToIdle(){
		if(atEnd){
			setState2((byte)STATE_SLIDE2);
		}else if(getState() == STATE_HIT)
		{
			setState2((byte)STATE_DYING2);
		}
		else if(locked2){
			setState2((byte)98);
		}
		else{
			setState2((byte)STATE_IDLE);
		}
	}
	
	/**
	 * True only for phases 0, 1, 5 and 6; false for the slide, hit, freeze, dying and falling
	 * rows.
	 */
	public final boolean hasTimer()
	{
		if(phase == PHASE_0 || phase==PHASE_1 || phase==PHASE_5 || phase==PHASE_6){
			return true;
		}
		return false;
	}
	
	public final void onStart2() {
		switch(state){
			case 0://STATE_START:
			{//wait
				frameCount++;
				dx = 0;
				// locked2 keeps the enemy here with dx 0 for as long as it is set; otherwise it
				// waits until frameCount reaches waitTicks.
				if(!locked2 && frameCount < waitTicks)
				{
					return;
				}
				else if(locked2){
					return;
				}
				frameCount = 0;
				if(engaged)
				{
					if(posX < partner.posX)
					{
						mode = MODE_RIGHT;
					}else{
						mode = MODE_LEFT;
					}
					setState2((byte)99);
					return;
				}
				setState2((byte)STATE_IDLE);
				dx = (mode == 2) ? 1 : -1;
				return;
			}
			case 1://STATE_IDLE:
			{//idle
				// Walks one pixel per call in the facing direction unless locked2 holds it still.
				dx = (mode == 2) ? 1 : -1;
				if(locked2){
					dx = 0;
				}
				// A blocked path ends any chase: go to cooldown and disengage.
				if(blocked)
				{
					setState2((byte)5);
					engaged = false;
					dx = 0;
					return;
				}
				else if(engaged)
				{
					// ladderTimer holds attackRange from the constructor, so an engaged enemy more
					// than 48 from the partner resumes the chase; posX 100 with the partner at 160
					// gives 60 > 48.
					boolean enrange = FixedMath.abs(posX - partner.posX) > ladderTimer;
					if(engaged && enrange)
					{
						setState2((byte)99);
						return;
					}
				}
				return;
			}
			case STATE_DYING:
			{
				updateAnimation();
				return;
			}
			case STATE_ATTACK:
			{
			
				//wait
				if(dx != 0)
					dx = 0;
				// Once sprite.isMoving() reports true the attack ends; with blinking set the
				// attack can repeat on an even random value, otherwise the enemy goes to 98 if
				// locked or to state 0.
				if(sprite.isMoving())
				{
					if(blinking)
					{
						if(phase == PHASE_5 && (Rng.randomBelow(100) % 2) == 0){
							setState2((byte)STATE_ATTACK);
						}else if(locked2){
							setState2((byte)98);
						}else{
							setState2((byte)STATE_START);
						}
						frameCount = 0;
						blinking = false;
						return;
					}
					if(locked2){
						setState2((byte)98);
					}else{
						setState2((byte)STATE_START);
					}
					frameCount = 0;
				}
				return;
			}
			case 5:
			{
				//wait
				dx = 0;
				frameCount++;
				
				//Chance to switch to the alternate animation halfway through the wait
				if(phase == PHASE_6)
				{
					// While the alternate row 6 plays the increment is undone, so the cooldown
					// timer stands still.
					frameCount--;
				}
				if(frameCount == cooldownTicks / 2)
				{
					// True for one in three of the values 0..191.
					if((Rng.randomBelow(192) % 3) == 1)
					{
						sprite.setRow(6);
						sprite.setReverse(false);
						phase = PHASE_6;
						// Moves the counter past the halfway mark so the roll cannot repeat: at
						// half the row is set, the counter becomes half+1 and stays there until
						// row 6 ends.
						frameCount++;
					}
				}
				
				if(sprite.getRow() == PHASE_6)
				{
					if(sprite.isMoving()){
						sprite.setRow(PHASE_0);
						phase = PHASE_0;
					}
				}
				
				// After the full cooldown, turn around and walk again; break instead of return
				// lets the frameCount reset after the switch run.
				if(sprite.isMoving() && frameCount >= cooldownTicks)
				{
					toggleMode();
					dx = (mode == 2) ? 1 : -1;
					setState2((byte)1);
					setTarget((posX) + ((jumpTimer<<1) * ((mode == 8)?-1:1)), posY);
					break;
				}
				return;
			}
			case STATE_SLIDE:
			{
				dx = 0;
				// Waits for the slide animation to finish, then faces the partner and starts the
				// chase.
				if(isSpriteAnimating()){
					if(posX > partner.posX)
					{
						mode = MODE_LEFT;
					}else{
						mode = MODE_RIGHT;
					}
					setState2((byte)99);
				}
				return;
			}
			case STATE_SLIDE2:
			{
				dx = 0;
				return;
			}
			case STATE_HIT:
			{
				// Counts 16 calls, then returnToIdle chooses the next state.
				frameCount++;
				if(frameCount >= 16){
					returnToIdle();
				}
				return;
			}
			case STATE_DYING2:
			{
				
				dx = 0;
				dy =5;
				if(isSpriteAnimating()){
					returnToIdle();
				}
				return;
			}
			case 98://STATE_ATTACK2:
			{
			
				dx = 0;
				if(!locked2)
				{
					setState2((byte)STATE_START);
				}
				return;
			}
			case 99:
			{
				//Quick slide towards target
				if(!engaged)
				{
					setState2((byte)5);
					return;
				}
				
				// chaseSpeed (5) in the facing direction, zero while locked2.
				dx = ((mode == 2) ? 1 : -1) * chaseSpeed;
				if(locked2)
					dx=0;
				
				return;
			}
			default:
				return;
			
		}
		frameCount = 0;
	}

	public final void release() {
		super.release();
		liveCount--;
	}

	/**
	 * atEnd enemies start in the stationary state 8 with no EnemyBrain listener; all others start
	 * walking with one.
	 */
	public ChasingEnemy(Player2 player, CharacterStats enemyType) {
		super(player, enemyType);
		pose= 18;
		clearStatus();
		dx = 1*((mode == 8)?-1:1);
		ladderTimer = attackRange;
		if(atEnd){
			setState2((byte)STATE_SLIDE2);
		}else{
			setState2((byte)STATE_IDLE);
			setStepListener(new EnemyBrain(this));
		}
		initAnimation();
	}
	
	public final void clearStatus() {
		super.clearStatus();
		liveCount++;
		// Each call builds a new animator from monster data 3, replacing the previous one.
		sprite = new TileAnimator(StageManager.getMonsterData(3));
		hitMask = 0;
	}
	
	public final void tryFire()
	{
		// Runs when entering the freeze state and also registers slot with StageManager.
		super.tryFire();
		StageManager.addOwnedItem(slot);
	}

	/**
	 * State 98 always counts as active; otherwise the superclass result holds except during the
	 * slide state 6.
	 */
	public final boolean isActive() {
		if(getStateCode() == 98){
			return true;
		}else if(super.isActive())
		{
			if(state != STATE_SLIDE)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * After the superclass records the state, maps it to a row and a loop flag for setReverse;
	 * only idle and chase loop. onMove runs before the row is applied.
	 */
	public final void setState2(byte state) {
		super.setState2(state);
		boolean loop = false;
		switch(state){
			case 0:
			{
				phase = PHASE_0;
			break;
			}
			case STATE_IDLE:
			{
				phase =PHASE_1;
				loop = true;
				dx = (mode == 2) ? 1 : -1;
				setTarget((posX) + ((jumpTimer<<1) * ((mode == 8)?-1:1)), posY);
				break;
			}
			case STATE_DYING:
			{
				phase = PHASE_3;
				// Row 7 replaces row 3 when animFrame is 1; lives is cleared either way.
				if(animFrame == PHASE_1){
					phase = PHASE_7;
				}
				lives = 0;
				break;
			}
			case STATE_FREEZE:
			{
				phase = PHASE_4;
				tryFire();
				break;
			}
			case STATE_ATTACK:{
				phase = PHASE_5;
				break;
			}
			case 5:
			{
				phase = PHASE_0;
				break;
			}
			case STATE_SLIDE:
			{
				phase =PHASE_2;
				break;
			}
			case STATE_SLIDE2:
			{
				phase = PHASE_0;
				break;
			}
			case STATE_HIT:
			{
				phase = PHASE_4;
				break;
			}
			case STATE_DYING2:{
				phase = PHASE_8;
				break;
			}
			case 98:
			{
				phase = PHASE_0;
				break;
			}
			case 99:
			{
				phase = PHASE_1;
				loop = true;
				break;
			}
		}
		
		onMove();
		sprite.setRow(phase);
		sprite.setReverse(loop);
	}

	final static byte STATE_START		= 0;
	final static byte STATE_SLIDE		= 6;
	final static byte STATE_IDLE		= 1;
	final static byte STATE_ATTACK		= 4;
	/**
	 * 98 is the locked state also written as a literal; the chase state 99 has no named constant.
	 */
	final static byte STATE_ATTACK2	= 98;
	final static byte STATE_SLIDE2		= 8;
	final static byte STATE_HIT			= 9;
	final static byte STATE_DYING2		= 10;
	final static byte STATE_DYING		= 2;
	final static byte STATE_FREEZE		= 3;
	
	/**
	 * Mode 2 faces right with positive dx, 8 faces left.
	 */
	final static byte MODE_LEFT= 8;
	final static byte MODE_RIGHT = 2;
	
	final static byte PHASE_0	= 0;
	final static byte PHASE_1			= 1;
	final static byte PHASE_2			= 2;
	final static byte PHASE_3			= 3;
	final static byte PHASE_4	= 4;
	final static byte PHASE_5				= 5;
	final static byte PHASE_6			= 6;
	final static byte PHASE_7	= 7;
	final static byte PHASE_8				= 8;
	final static byte PHASE_9					= 9;
}
