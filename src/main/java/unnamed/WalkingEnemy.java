/*
 * Moves an actor in a straight line. accumX/accumY hold the position in the units of
 * GameUtils.tileToPixel, driftX/driftY are added in those units on each move, and pixelToTile
 * turns the sums back into posX/posY. update refreshes collision data, runs the base actor update,
 * then moves the actor unless state is 3. Once the actor is too far outside the camera view, state
 * becomes 3 and it stops moving.
 */
package unnamed;

class WalkingEnemy extends Actor
{
	private int accumX;
	private int accumY;
	public int driftX;
	public int driftY;
	public int speed;
	
	public WalkingEnemy(final int x, final int y, final int speed)
	{
		super(x, y, (byte)8);
		this.accumX = 0;
		this.accumY = 0;
		this.driftX = 0;
		this.driftY = 0;
		this.speed = 0;
		this.speed = speed;
		// Seeding the accumulators from the start position lets the first move continue from it.
		this.accumX = GameUtils.tileToPixel(x);
		this.accumY = GameUtils.tileToPixel(y);
		this.finished = true;
		this.side = -1;
	}
	
	public final void update()
	{
		if (!this.active)
		{
			return;
		}
		// Collision is rebuilt before updateState moves the actor, so the boxes use the position
		// from before this update's move.
		this.refreshCollision();
		this.updateActor();
		this.updateState();
		super.onLand();
	}
	
	public final void move()
	{
		this.prevX = this.posX;
		this.prevY = this.posY;
		this.accumX += this.driftX;
		this.accumY += this.driftY;
		this.posX = GameUtils.pixelToTile(this.accumX);
		this.posY = GameUtils.pixelToTile(this.accumY);
	}
	
	public final void clampPosition()
	{
		final Offset screenPos2 = Camera.getPosition();
		int offPannel = 0;
		// The margin is a third of the view; with offsetX 100 and viewWidth 240, posX at or below
		// 20 or at or above 420 counts as off-screen.
		if (this.posX <= screenPos2.offsetX - Tuning.viewWidth / 3)
		{
			offPannel = 1;
		}
		else if (this.posX >= screenPos2.offsetX + Tuning.viewWidth + Tuning.viewWidth / 3)
		{
			offPannel = 1;
		}
		if (this.posY <= screenPos2.offsetY - Tuning.viewHeight / 3)
		{
			offPannel = 1;
		}
		else if (this.posY >= screenPos2.offsetY + Tuning.viewHeight + Tuning.viewHeight / 3)
		{
			offPannel = 1;
		}
		if (offPannel != 0)
		{
			this.sprite.setReverse(false);
			// State 3 makes updateState return early, so movement stops from the next update
			// onward.
			this.state = 3;
		}
	}
	
	public final void updateFlags()
	{
		((Actor2)this).velX = GameUtils.pixelToTile(this.driftX);
		((Actor2)this).velY = GameUtils.pixelToTile(this.driftY);
		// Velocities are set before the base call so it sees this frame's values; a zero velX
		// leaves renderState unchanged.
		super.updateFlags();
		if (((Actor2)this).velX > 0)
		{
			this.renderState = 2;
		}
		else if (((Actor2)this).velX < 0)
		{
			this.renderState = 8;
		}
	}
	
	public final void updateState()
	{
		// stepUp is cleared on every update, even once movement has stopped.
		this.stepUp = false;
		if (this.state == 3)
		{
			return;
		}
		this.updateFlags();
		this.move();
		this.clampPosition();
	}
	
	public final void refreshCollision()
	{
		if (this.sprite == null)
		{
			return;
		}
		this.bounds = null;
		if (this.collisionBoxes != null)
		{
			for (int i = 0; i < this.collisionBoxes.length; ++i)
			{
				this.collisionBoxes[i] = null;
			}
		}
		this.collisionBoxes = null;
		// Boxes are rebuilt only when computeNext() is at least 2; otherwise collisionBoxes and
		// bounds stay null.
		if (this.sprite.computeNext() >= 2)
		{
			this.collisionBoxes = (short[][])this.sprite.buildTiles(1, this.posX, this.posY);
		}
		if (this.hitBoxes != null)
		{
			for (int i = 0; i < this.hitBoxes.length; ++i)
			{
				this.hitBoxes[i] = null;
			}
		}
		// hitBoxes is always cleared here and never rebuilt.
		this.hitBoxes = null;
		if (this.collisionBoxes != null)
		{
			if (this.collisionBoxes.length > 0)
			{
				this.bounds = new short[4];
				System.arraycopy(this.collisionBoxes[0], 0, this.bounds, 0, 4);
			}
			if (this.bounds != null)
			{
				// Bounds copies the first box, then makes its first two values relative to the
				// position; a box at 130, 60 with the position at 120, 50 gives 10, 10.
				this.bounds[0] -= this.posX;
				this.bounds[1] -= this.posY;
			}
		}
	}
}
