/*
 * Builds an actor drawn from tile resource 5 at column 4 and a caller-given row, with animator
 * speed 2 in mode 8 and 0 otherwise.
 */
package unnamed;

final class RepeatingTile extends Actor
{
	public RepeatingTile( final int cameraX, final int offset, final byte mode, final int setRow )
	{
		super( cameraX, offset );
		this.setMode( mode );
		final int setCol = 4;
		final int row = setRow;
		this.sprite = new TileAnimator( StageManager.loadMonsterResource( 5 ) );
		this.sprite.setCol( setCol );
		this.sprite.setRow( row );
		this.sprite.setSpeed( 0 );
		if( this.mode == 8 )
		{
			this.sprite.setSpeed( 2 );
		}
	}

	public final boolean isVisible()
	{
		// Visibility comes from the animator's moving state, not from a flag kept by this actor.
		return this.sprite.isMoving();
	}
}
