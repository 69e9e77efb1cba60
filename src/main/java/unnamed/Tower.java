/*
 * Runs an item through states 22 to 26, advanced from checkCollision on each call. In state 22,
 * touching the player triggers onStart, which advances the state and applies a kind-specific
 * effect. Kinds 1 and 6 then fly to a point fixed relative to the camera and park there, kinds 2
 * and 5 set their visible flag once the sprite animates, and kind 3 settles in state 26.
 */
package unnamed;

final class Tower extends Actor
{


	public Tower( byte type, int x, int y, int id )
	{
		this.posX = x;
		this.posY = y;
		this.slot = id;
		this.kind = type;
		this.pose = type;
		this.sprite = new TileAnimator( StageManager.loadMonsterResource( 1 ) );
		// animFrames is indexed by kind, so kinds 0 to 6 are accepted; field initialisers run
		// before this body, so the array is ready here.
		this.sprite.setCol( animFrames[ this.kind ] );
		this.sprite.setRow( 0 );
		this.sprite.setReverse( true );
		setState( (byte) 22 );
	}


	public final void onStart()
	{
		// Kind 3 triggers only from state 22; every other kind applies its effect on each onStart
		// call.
		if ( this.kind == 3 )
		{

			if ( getState() == 22 )
			{
				this.sprite.setRow( 1 );
				this.sprite.setReverse( false );
				setState( (byte) 23 );
				applyEffect();
			}
		}
		else
		{
			setState( (byte) 23 );
			this.sprite.setRow( 1 );
			this.sprite.setReverse( false );
			applyEffect();
		}
	}


	private void applyEffect()
	{
		// Kinds 0 and 4 only set this flag.
		StageManager.equippedFlags[ this.slot ] = true;

		if ( this.kind == 2 )
		{
			StageManager.addCollectScore( 500 );
		}
		else if ( this.kind == 1 )
		{

			StageManager.addCollectScore( 1000 );
			StageManager.incrementKillCount();
		}
		else if ( this.kind == 5 )
		{

			if ( StageManager.player != null )
			{
				StageManager.player.rechargeEnergy( 200 );
			}
		}
		else if ( this.kind == 6 )
		{

			StageManager.markDirty( true );
		}
		else if ( this.kind == 3 )
		{

			StageManager.saveGameState();
			StageManager.effectTimer = 1;
		}
	}


	public final void setState( byte modecopy2 )
	{
		super.setState( modecopy2 );

		if ( getState() == 26 && this.kind == 3 )
		{
			this.sprite.setRow( 2 );
		}
	}


	public final boolean checkCollision( Player2 player )
	{
		onMove();
		boolean idleState = this.getState() == 22;

		if ( idleState && StageManager.isOnScreen( this.posX, this.posY ) )
		{
			// The item's box is 12 wide and 24 tall, centred on posX and ending at posY.
			if ( GameUtils.overlaps( ( player.getHitBox()[ 0 ] + player.posX ),
					( player.getHitBox()[ 1 ] + ( (Actor) player ).posY ),
					player.getHitBox()[ 2 ], player.getHitBox()[ 3 ], this.posX - 6, this.posY - 24, 12, 24 )
					&& getState() == 22 )
			{

				onStart();

				return true;
			}
		}
		else if ( getState() == 23 )
		{
			switch ( this.kind )
			{

				case 1 : // '\001'
				case 6 : // '\006'
					if ( this.isSpriteAnimating() )
					{
						setState( (byte) 24 );
						this.sprite.setRow( 2 );
						this.sprite.setReverse( false );
					}

					break;

				case 2 : // '\002'
				case 5 : // '\005'
					if ( this.isSpriteAnimating() )
					{
						this.visible = true;
					}
					break;

				case 3 : // '\003'
					if ( this.isSpriteAnimating() )
					{
						setState( (byte) 26 );
						// setState has already chosen row 2 for kind 3 in state 26.
						this.sprite.setRow( 2 );
					}

					break;

				case 4 : // '\004'
				default :
					break;
			}
		}
		else if ( getState() == 24 && ( this.kind == 1 || this.kind == 6 ) )
		{

			int targetX = 196 + Camera.position.offsetX;
			int targetY = 34 + Camera.position.offsetY;

			if ( GameUtils.overlaps( this.posX - 6, this.posY - 24, 12, 24,
					targetX - 15, targetY - 24 - 15, 30, 54 ) )
			{
				StageManager.itemHidden = true;
				setState( (byte) 25 );
				this.sprite.setRow( 1 );
				this.sprite.setReverse( false );
				this.posX = targetX;
				this.posY = targetY;
			}
			else
			{

				// A positive destY means the target has a smaller y, so posY is decreased. For
				// example, destX -50 and destY 20 move the item left and up.
				int destX = targetX - this.posX;
				int destY = -targetY + this.posY;
				int angle;

				// With no horizontal gap, the path is taken as vertical without calling atan2.
				if ( destX == 0 )
				{
					angle = FixedMath.piFixed / 2;
				}
				else
				{
					angle = FixedMath.atan2( FixedMath.abs( destY ), FixedMath.abs( destX ) );
				}

				int stepX = FixedMath.roundToInt( ( 30 * FixedMath.cos( angle ) ) );
				int stepY = FixedMath.roundToInt( ( 30 * FixedMath.sin( angle ) ) );
				this.posX += stepX * ( destX > 0 ? 1 : -1 );
				this.posY += stepY * ( destY > 0 ? -1 : 1 );
			}

		}
		else if ( getState() == 25 )
		{
			int targetX = 192 + Camera.position.offsetX;
			int targetY = 34 + Camera.position.offsetY;
			this.posX = targetX;
			this.posY = targetY;

			if ( this.kind == 6 )
			{
				// Kind 6 parks 22 further right, at 214 past the camera offset.
				this.posX += 22;
			}

			if ( this.isSpriteAnimating() )
			{
				this.visible = true;
				StageManager.itemHidden = false;
				StageManager.showAlert = true;
			}
		}

		return false;
	}
	private byte animFrames[] = {
			0, 0, 1, 2, 0, 3, 4
		};

	byte kind;

}
