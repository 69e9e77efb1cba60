/*
 * Slider hazard that flips between states 77 and 78, and from 79 back to 77, each time
 * isSpriteAnimating reports true, showing rows 0, 1 and 2. onMove refreshes lastBox from the
 * current tile after super.onMove; onCollide tests the partner against hitBox and lastBox and
 * compares the result with the previous call's flags to choose between a side hit, carrying the
 * partner down, or pushing it out of the slider's left or right edge. It then hurts every actor
 * touching hitBox.
 */
package unnamed;

final class SlidingSprite extends Actor2 {
	public SlidingSprite(int px, int py, byte mode) {
		super(GameUtils.identity(px),GameUtils.identity(py));
		super.pose =33;
		speed =1000*60;
		this.mode = mode;
		if(mode==8)
			setState((byte)78);
		else setState((byte)77);
		
	}
	public final void clearStatus() {
		super.layer=1;
		sprite = new TileAnimator(StageManager.dyoResource);
		sprite.setCol(1);
	}
	public final void draw(Painter g) {
		super.draw(g);
	}
	public final  void onMove() {
		super.onMove();
		
		if(sprite==null) return;
		lastBox = null;
		// Facing left (mode 8) shifts the frame rectangle by 2.
		int offset=(mode==8)? 2:0;
		lastBox = sprite.getMap().getFrameRect(this.layer, sprite.getTile(), 1, 0, posX, super.posY, offset,0,0);
	}
	public final void onCollide() {
		onMove();
		if(state ==77) {
			if(isSpriteAnimating())
				this.setState((byte)78);
		}
		else if(state==78) {
			if(isSpriteAnimating())
				this.setState((byte)77);
		}
		else if(state ==79) {
			if(isSpriteAnimating())
				setState((byte)77);
		}
		// Only a partner from 100 left to 200 right of posX with energy left is tested; otherwise
		// the remembered flags reset.
		boolean within=partner.posX>=this.posX-100 && partner.posX <= posX+200;
		if(within && ((Actor)partner).energy>0) {
			partner.updateBoxes();
			boolean underSlider=false;
			boolean sideHit=false;
			boolean bottomHit=false;
			// partner touches the slider and is not pushed along by it
			boolean contact=false;
			// partner was moved down together with the slider
			boolean pushed=false;
			underSlider=this.collidesWithBoxes(hitBox,partner.getFrameData());
			bottomHit = this.collidesWithBoxes(lastBox,partner.getFrameData());
			
			// The branch follows the previous call's flags: with neither set, any hitBox contact
			// is plain contact; with only sideOverlap, touching both boxes either carries the
			// partner down 2 (state 78, or 77 on sprite layer 0) or is a side hit, and hitBox
			// alone is a side hit.
			if(!overlapping && !sideOverlap) {
					if(underSlider) {
						contact=true;
					}
				}
				else if(!overlapping && sideOverlap) {
					if(underSlider && bottomHit) {
						if(this.getState()==78 || (this.getState()==77  && sprite.getLayer()==0)) {
							contact =true;
							pushed=true;
							partner.statusFlags |=0x01;
							((Actor)partner).posY+=2;
							((Actor)partner).dy= 0;
						}
						else sideHit=true;
						
					}
					else if(underSlider && !bottomHit)
						sideHit=true;
				}
				else if(overlapping && !sideOverlap) {
					if(underSlider)
						contact=true;
				}
				else if(underSlider && bottomHit) {
					contact=true;
					if(this.getState()==78 || (this.getState()==77 && sprite.getLayer()==0)) {
						if(hitBox[1]+hitBox[3]<=partner.hitBox[1] +((Actor)partner).posY) {
							pushed =true;
							((Actor)partner).posY+=2;
							((Actor)partner).dy= 0;
							partner.statusFlags |=0x01;
						}
					}
				}
			// Sets the partner's mode to 2 when the slider is right of the partner's box, then
			// damages it by getMaxSpeed().
			if(sideHit) {
				if(posX > partner.posX + partner.hitBox[0])
				partner.setMode((byte)2);
			if(((Actor)partner).energy>0)
			partner.applyDamage(this.getMaxSpeed());
			}
			else if(contact && !pushed) {
				System.arraycopy(hitBox, 0, adjustedBox, 0, 4);
				adjustedBox[2]=1;
				// thin strip along the left edge of the slider
				sliderEdge[0] = hitBox[0];
				sliderEdge[1] = hitBox[1];
				sliderEdge[2] = 2;
				sliderEdge[3] = hitBox[3];
				partnerBox[0] = (short)( partner.posX + partner.getHitBox()[0]);
				partnerBox[1] =(short)( ((Actor)partner).posY + partner.getHitBox()[1]);
				partnerBox[2] = partner.getHitBox()[2];
				partnerBox[3]=partner.getHitBox()[3];
				boolean hitLeft=collidesWithBox(partnerBox,sliderEdge);
				if(hitLeft) {
					partner.posX=hitBox[0]- (partner.hitBox[0]+partner.hitBox[2]);
					}
					else {
						// same strip along the right edge
						sliderEdge[0] = (short)(hitBox[0]+hitBox[2]-2);
						sliderEdge[1] = hitBox[1];
						boolean hitRight=collidesWithBox(partnerBox,sliderEdge);
						if(hitRight) {
							partner.posX=hitBox[0] +hitBox[2]- (partner.hitBox[0]);
						}
						
					}
			}
			else if(contact) {
				// Carried along: the partner's box top is placed 2 below the slider's bottom, with
				// dy 0 and prevY set to the same position.
				this.partner.statusFlags|=0x01;
			((Actor)this.partner).dy=0;
			((Actor)this.partner).posY=this.hitBox[1]+this.hitBox[3]- this.partner.hitBox[1]+2;
			((Actor)this.partner).prevY=((Actor)this.partner).posY;
			}
			// Without contact the same edge test runs, but both pushes land one pixel further
			// right than with contact: 87 and 137 in the example above.
			if(!sideHit && !contact && hitBox!=null) {
				
					sliderEdge[0] = hitBox[0];
					sliderEdge[1] = hitBox[1];
					sliderEdge[2] = 2;
					sliderEdge[3] = hitBox[3];
					partnerBox[0] = (short)( partner.posX + partner.getHitBox()[0]);
					partnerBox[1] =(short)( ((Actor)partner).posY + partner.getHitBox()[1]);
					partnerBox[2] = partner.getHitBox()[2];
					partnerBox[3]=partner.getHitBox()[3];
					boolean hitLeft=collidesWithBox(partnerBox,sliderEdge);
					if(hitLeft) {
						partner.posX=hitBox[0]- (partner.hitBox[0]+partner.hitBox[2]-1);
						}
						else {
							sliderEdge[0] = (short)(hitBox[0]+hitBox[2]-2);
							sliderEdge[1] = hitBox[1];
							boolean hitRight=collidesWithBox(partnerBox,sliderEdge);
							if(hitRight) {
								partner.posX=hitBox[0] +hitBox[2]- (partner.hitBox[0])+1;
							}
							
						}
					
			}
			// Remembered for the next call's branch choice.
			overlapping = underSlider;
			sideOverlap=bottomHit;
			
		}
		else {
			overlapping=false;
			sideOverlap=false;
		}
		if(GameUtils.isNotEmpty(StageManager.actors)) {
			int i=0;
			Creature d=null;
			for(i=0;i<StageManager.actors.size();i++) {
				d = (Creature)StageManager.actors.elementAt(i);
				boolean inBounds = this.collidesWithBoxes(hitBox,d.getFrameData());
				if(inBounds && ((Actor)d).energy>0)	d.hurt(this.getMaxSpeed());
			}
		}
		
		
		return;
		
		
	}
	/**
	 * Maps 77, 78 and 79 to rows 0, 1 and 2 (any other state to row 0), never reversed, then
	 * refreshes lastBox for the new tile.
	 */
	public final  void setState(byte state) {
		super.setState(state);
		phase =0;
		if(state==78)
			phase=1;
		else if(state==79)
			phase=2;
		
		sprite.setRow(phase);
		sprite.setReverse(false);
		onMove();
	}
	private short[] lastBox;
	private boolean overlapping=false;
	private boolean sideOverlap=false;
	
	// scratch collision boxes for onCollide()
	private static short[] sliderEdge=new short[4], partnerBox=new short[4];
	private short[] adjustedBox=new short[4];
	
}
