/*
 * Moves a creature through a fixed chain of states: in 23 it flies off diagonally until it is
 * above and outside the view, then waits hidden in 27, which isAttacking reports. onStart puts it
 * at a screen edge in state 24, and onStart2 then steers it down to its target point, rests it in
 * 25 and blinks it in 26 before setting its visible flag. setState2 resets the shared counter
 * lives on every change.
 */
package unnamed;

final class Chaser extends Creature
{

	public Chaser( int x, int y, byte modecopy2, int targetX2, int targetY2 )
	{
		super( x, y, modecopy2 );

		SpriteSheet sheet = StageManager.loadMonsterResource( 3 );

		// setState2 below uses this.sprite, so a sprite must be set before that call.
		if ( this.sprite == null )
		{
			this.sprite = new TileAnimator( sheet );
		}

		this.speed = 80;
		this.setState2( (byte) 23 );
		this.targetX = targetX2;
		this.targetY = targetY2;
		this.pose = 6;
		this.facing2 = -1;
		this.grounded = true;
	}


	public final boolean isVisible()
	{
		return this.visible;
	}


	public final void draw( Painter g )
	{
		boolean show = true;

		// In state 26, odd tick counts skip drawing, so the sprite blinks.
		if ( getStateCode() == 26 && ( this.lives % 2 == 1 ) )
		{
			show = false;
		}

		if ( 27 == getStateCode() )
		{
			show = false;
		}

		if ( show )
		{
			super.draw( g );
		}
	}


	protected final void clampVelocity()
	{
	}


	public final void onStart()
	{
		this.setState2( (byte) 24 );

		if ( this.owner != null )
		{
			this.owner.onStart();
		}

		// A negative lastMove places it just past the right edge; otherwise its hit box ends at
		// the left edge.
		if ( this.lastMove < 0 )
		{
			this.posX = Camera.position.offsetX + GameConstants.WIDTH;
			this.posX -= this.hitBox[ 0 ];
		}
		else
		{
			this.posX = Camera.position.offsetX;
			this.posX -= this.hitBox[ 0 ] + this.hitBox[ 2 ];
		}
	}


	public final void onStart2()
	{

		if ( getStateCode() == 23 )
		{
			this.dx = mode == 8 ? -1 * this.moveSpeed : this.moveSpeed;
			this.dy = -5 * this.moveSpeed / 4;

			boolean below = ( this.posY + this.hitBox[ 1 ] + this.hitBox[ 3 ] ) <= Camera.position.offsetY;
			boolean offscreen = !GameUtils.overlaps( this.posX + this.hitBox[ 0 ], this.posY + this.hitBox[ 1 ],
					this.hitBox[ 2 ], this.hitBox[ 3 ], Camera.position.offsetX, Camera.position.offsetY, GameConstants.WIDTH, GameConstants.HEIGHT );

			if ( below && offscreen )
			{
				this.lastMove = this.dx;
				this.setState2( (byte) 27 );
			}
		}
		else if ( getStateCode() == 24 )
		{
			int dxAbs = FixedMath.abs( this.targetX - this.posX );
			int dyAbs = FixedMath.abs( this.targetY - this.posY );
			int stepX = dxAbs;

			// Guards the division below against a zero distance. Example: stepCount 3, dyAbs 60
			// and stepX 120 give dy = 3*60/120 = 1, and stepCount grows by one on each call.
			if ( this.targetX == 0 || stepX == 0 )
			{
				stepX = GameUtils.identity( 20 );
			}

			this.dx = mode == 8 ? -1 * this.stepCount : this.stepCount;
			this.dy = ( this.stepCount * dyAbs ) / stepX;
			this.stepCount++;

			if ( ( this.posY + this.hitBox[ 1 ] + this.hitBox[ 3 ] ) >= this.targetY )
			{
				this.setState2( (byte) 25 );
				this.posY = this.targetY - ( this.hitBox[ 1 ] + this.hitBox[ 3 ] );
				clearDelta();
			}
		}
		else if ( getStateCode() == 25 )
		{
			clearDelta();
			this.lives++;

			// setState2 zeroed lives, so this waits phaseOneTicks calls.
			if ( this.lives >= this.phaseOneTicks )
			{
				this.setState2( (byte) 26 );
			}
		}
		else if ( getStateCode() == 26 )
		{
			clearDelta();
			this.lives++;

			if ( this.lives >= this.phaseTwoTicks )
			{
				this.visible = true;
			}
		}
		else
		{
			clearDelta();
		}
	}


	public final boolean isAttacking()
	{
		if ( getStateCode() == 27 )
		{
			return true;
		}

		return false;
	}


	public final void setState2( byte modecopy2 )
	{
		this.lives = 0;
		this.hitMask = 1;
		super.setState2( modecopy2 );
		this.phase = 18;

		if ( modecopy2 == 23 )
		{
			this.phase = 14;
		}
		else if ( modecopy2 == 24 )
		{
			this.phase = 16;
		}

		this.sprite.setRow( this.phase );
		this.sprite.setReverse( false );
		onMove();
	}

	private int moveSpeed = 40;
	private int stepCount = 3;
	private int targetX;
	private int targetY;
	private int phaseOneTicks = 3 * GameCore.frameRate;
	private int phaseTwoTicks = 2 * GameCore.frameRate;
	private int lastMove = 0;

}
