/*
 * Moving strip that carries what touches it: each onCollide call shifts the partner, and every
 * actor with hitMask 0 overlapping it, one pixel to the right for mode 2 and to the left
 * otherwise. Its hitBox starts at posX, posY with xstop as width and height 20.
 */
package unnamed;

final class PatrolPlatform extends Actor2 {
	
	public PatrolPlatform(int px, int py, byte mode, int xstop) {
		super(GameUtils.identity(px), GameUtils.identity(py),  mode);
		homeX = xstop;
		pose=37;
		onMove();
	}
	public final void onMove() {
		hitBox = new short[4];
		hitBox[0] =(short) posX;
		hitBox[1] = (short)posY;
		hitBox[2] = (short)homeX;
		hitBox[3] = 20;		
	}
	public final void onCollide() {
		boolean active = checkCollision();
		// In contact the partner is held at the platform's height; after contact ends it is
		// carried for one more call if its hitMask is 0.
		if(active)
		{
			((Actor)partner).posY = this.posY;
			partner.posX += 1*((mode == 2)?1:-1);
		}
		else if(wasMoving && partner.hitMask == 0)
		{
			partner.posX += 1*((mode == 2)?1:-1);
			partner.statusFlags = partner.statusFlags;
		}
		
		wasMoving = active;
		if(StageManager.actors != null && StageManager.actors.size() > 0)
		{
			int i = 0;
			Actor d = null;
			for(i = 0; i < StageManager.actors.size();i++){
				d = (Creature)StageManager.actors.elementAt(i);
				if(d.hitMask == 0 && collidesWithSprite(d))
				{
					d.posX += 1*((mode == 2)?1:-1);				
				}
			}
		}
	}
	public final void draw(Painter graph) {
	}
	private int homeX=0;
	private boolean wasMoving = false;
}
