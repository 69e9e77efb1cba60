/*
 * Moves a creature in a straight line by a fixed velocity on each call. It sets its visible flag
 * after MAX_TICKS calls, and isVisible reports true then or whenever the creature is off screen.
 */
package unnamed;

final class TimedMover extends Creature
{


	public TimedMover( int x, int y, byte modecopy2, int velX2, int velY2 )
	{
		super( x, y, modecopy2 );
		this.pose = 39;
		this.dx3 = ( velX2 );
		this.dy2 = ( velY2 );
		this.energy = Integer.MAX_VALUE;
		this.sprite = new TileAnimator( StageManager.loadMonsterResource( 2 ) );

		int frame = 31;

		// The sprite row follows the vertical direction: 35 for negative dy2, 36 for positive, and
		// 31 when the creature moves only sideways.
		if ( this.dy2 < 0 )
		{
			frame = 35;
		}
		else if ( this.dy2 > 0 )
		{
			frame = 36;
		}

		this.sprite.setRow( frame );
		this.sprite.setReverse( false );
		this.hitMask = 1;
		onMove();
		this.speed = ( 30 );
	}


	public final void onMove()
	{
		this.frameData = null;
		this.maskData = null;

		// Frame and mask data stay null unless getNextTile returns 2 or more; both then share one
		// grid.
		if ( this.sprite.getNextTile() >= 2 )
		{
			this.maskData = (short[][]) this.sprite.getTileGrid( 1, this.posX, this.posY );
		}

		this.frameData = this.maskData;
	}


	public final void onCollide()
	{
		this.posX = this.posX + ( this.dx3 );
		this.posY = this.posY + ( this.dy2 );
		onMove();
		this.lives++;

		if ( this.lives >= MAX_TICKS )
		{
			this.visible = true;
		}
	}


	public final boolean isVisible()
	{
		if ( this.visible || !StageManager.isOnScreen( this.posX, this.posY ) )
		{
			return true;
		}

		return false;
	}

	private static short MAX_TICKS = (short) ( 3 * GameCore.frameRate );

	private int dx3;
	private int dy2;

}
