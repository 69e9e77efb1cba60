/*
 * clearStatus builds the sprite and starts the actor in state 0. onCollide counts how long the
 * partner has touched it and switches to state 1 after waitLimit calls. While the two overlap, it
 * sets the partner's status flags and pins the partner's posY to this one.
 */
package unnamed;

final class Patroller extends Actor2
{


	public Patroller( int x, int y )
	{
		super( GameUtils.identity( x ), GameUtils.identity( y ) );
		this.pose = 30;
	}


	public final void clearStatus()
	{
		super.layer = 4;
		this.sprite = new TileAnimator( StageManager.dyoResource );
		setState( (byte) 0 );
		onMove();
	}


	public final void setState( byte modecopy2 )
	{
		super.setState( modecopy2 );
		this.phase = 0;
		boolean reverse = true;

		if ( modecopy2 == 1 )
		{
			this.phase = 1;
			reverse = false;
		}

		this.sprite.setCol( 4 );
		this.sprite.setRow( this.phase );
		this.sprite.setReverse( reverse );
		onMove();
	}


	public final boolean isVisible()
	{
		if ( this.state == 1 && this.isSpriteAnimating() )
		{
			return true;
		}

		return false;
	}


	public final boolean isPlayerInRange()
	{
		if ( ( this.hitBox != null ) && ( this.partner.hitBox != null ) )
		{
			// Skip check in state 1 once the animation layer is past 8
			if ( this.state == 1 && this.sprite.getLayer() > 8 )
			{
				return false;
			}

			// Works on a copy, so adding the partner's position does not change the partner's own
			// hit box.
			short[] enemy = new short[ 4 ];
			System.arraycopy( this.partner.hitBox, 0, enemy, 0, 4 );
			enemy[ 0 ] += this.partner.posX;
			enemy[ 1 ] += ( (Actor) this.partner ).posY;

			if ( GameUtils.overlaps( enemy, this.hitBox ) )
			{

				// Only the first overlap starts the count; later overlaps leave it running.
				if ( this.waitCounter == 0 )
				{
					this.waitCounter = 1;
				}

				return true;
			}
		}

		return false;
	}


	public final void onCollide()
	{

		// Counting runs before the range check, so the call that first sees contact sets 1 and the
		// next call makes it 2; at waitLimit the actor switches to state 1.
		if ( this.state == 0 && this.waitCounter > 0 )
		{
			this.waitCounter++;

			if ( this.waitCounter >= this.waitLimit )
			{
				setState( (byte) 1 );
			}
		}

		if ( isPlayerInRange() )
		{
			this.partner.statusFlags = 4;

			if ( this.state == 0 )
			{
				( (Actor) this.partner ).posY = this.posY;
			}
			else
			{
				( (Actor) this.partner ).posY = this.posY;

				if ( this.sprite.getLayer() == 8 )
				{
					this.partner.statusFlags = 0;
				}
			}
		}
	}
	private byte waitCounter = 0;
	private int waitLimit = 1 * GameCore.frameRate;

}
