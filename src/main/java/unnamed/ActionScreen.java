/*
 * Damage zone that repeats the state cycle 3, 2, 89 and, while in state 3, hurts the partner and
 * each creature in StageManager.actors whose hit box overlaps its own. clearStatus creates the
 * sprite that setState writes rows to, so it has to run before any state change. onCollide runs
 * once per frame: it forces state 2 while an enemy in pose 31 overlaps, then advances the cycle
 * using the inherited lives field as a frame counter that setState resets to zero.
 */
package unnamed;

/*
 A zone where you can hurt multiple creatures
 */

final class ActionScreen extends Actor2
{
	/**
	 * Whether a pose-31 enemy overlapped on the previous call, so state 2 can switch to 89 as soon
	 * as that enemy leaves.
	 */
	private boolean hit = false;
	
	public ActionScreen(int x, int y)
	{
		super(GameUtils.identity(x), GameUtils.identity(y));
		this.pose = 34;
		this.speed = 150;
	}
	
	public final void clearStatus()
	{
		super.layer = 5;
		this.sprite = new TileAnimator(StageManager.dyoResource);
		this.sprite.setCol(5);
		setState((byte)3);
		onMove();
	}
	public final void onCollide()
	{
		onMove();
		boolean hit2 = false;
// Look for an enemy in pose 31 touching the zone
		if(GameUtils.isNotEmpty(StageManager.enemies))
		{
			for(int n = 0; n < StageManager.enemies.size(); n++)
			{
				Actor enemy				= (Actor)StageManager.enemies.elementAt(n);
				
				if(enemy.pose == 31 && collidesWithBox(hitBox, enemy.getHitBox()))
				{
					hit2				= true;
					break;
				}
			}
		}
		
// Enemy touching
		if(hit2)
		{
			// Re-entering state 2 also zeroes lives on every frame of overlap.
			setState((byte)2);
			
		}
		
		else if(getState() == 3)
		{
			if(isSpriteAnimating())
			{
				setState((byte)2);
			}
		}
		
		else if(getState() == 2)
		{
			if(hit)
			{
				this.setState((byte)89);
			}
			else
			{
				// With no prior overlap, state 2 lasts 24 calls, lives counting 1 to 24.
				lives++;
				if(lives >= 24)
				{
					this.setState((byte)89);
				}
			}
		}
		else if(getState() == 89)
		{
			if(isSpriteAnimating())
			{
				// Only frames where the sprite animates count; the sixth returns to state 3.
				lives++;
				if(lives >= 6)
				{
					this.setState((byte)3);
				}
			}
		}
		hit = hit2;
		
		
// Have the partner hit
		if(getState() == 3 && !this.partner.flashing)
		{
			this.partner.updateBoxes();
			boolean hit3 = collidesWithBoxes(hitBox, this.partner.getFrameData());
			if(hit3)
			{
				// The partner is skipped while flashing; damage is getMaxSpeed scaled by
				// GameCore.scaleX.
				this.partner.applyDamage(GameCore.scaleX(getMaxSpeed()));
			}
		}
// Hurt other party members
		if(getState() == 3 && GameUtils.isNotEmpty(StageManager.actors))
		{
			for(int n = 0; n < StageManager.actors.size(); n++)
			{
				Creature f = (Creature)StageManager.actors.elementAt(n);
				boolean hit3 = collidesWithBox(hitBox, f.getHitBox());
				if(hit3)
				{
					f.hurt(GameCore.scaleX(getMaxSpeed()));
				}
			}
		}
	}
	
// Animation states
	public final void setState(byte state)
	{
		super.setState(state);
		
		this.phase = 0;
		lives = 0;
		// Sprite row mapping: state 3 uses row 1, state 89 row 2, any other state row 0.
		if(state == 3)
		{
			this.phase = 1;
		}
		else if(state == 89)
		{
			this.phase = 2;
		}
		sprite.setRow(phase);
		sprite.setReverse(false);
	}
}
