/*
 * Draws a one-shot effect animation centred on its parent actor, offset by the camera, and
 * optionally recoloured with a shared palette. Palettes 1 and 2 are kept in a static cache with an
 * instance count; they are cleared when the last counted instance is released. After its animation
 * reports isMoving, draw sets visible and draws nothing more.
 */
package unnamed;

final class EffectSprite extends Actor {
	private Actor parent;
	private boolean counted;
	private static int instances;
	private static SpriteImage[] palettes = new SpriteImage[3];

	public EffectSprite(Actor parent, byte phase, int frame, int palette) {
		this.parent = parent;
		mode = phase;
		sprite = new TileAnimator(StageManager.loadMonsterResource(5));
		// palette 0 uses the default look and is not counted; palette must be below 3 to fit the
		// cache.
		if(palette>0&&enabled) {
			instances++;
			counted = true;
			if(palettes[palette]==null)
				palettes[palette] = ResourceLoader2.loadResource("/ef/effect_"+palette+".pal");
			sprite.setFrame(0, palettes[palette]);
		}
		sprite.setCol(0);
		sprite.setRow(frame);
	}

	public final void onCollide() {}

	public final void release() {
		if(counted&&instances>0) {
			counted = false;
			// At zero, cached palettes 1 and 2 are cleared so the next effect loads them again.
			if(--instances<=0) {
				instances = 0;
				palettes[1] = null;
				palettes[2] = null;
			}
		}
		super.release();
	}

	public final void draw(Painter g) {
		ScreenOffset pos = Camera.getPosition();
		if(parent!=null&&!visible) {
			int num0a=0;
			if(mode==2)
				num0a=2;
			sprite.setSpeed(num0a);
			num0a = parent.posY;
			// Centres the effect vertically: hit box y plus half its height.
			if(parent.getHitBox()!=null)
				num0a+=parent.getHitBox()[1] + parent.getHitBox()[3]/2;
			sprite.drawAt(g, parent.posX - pos.offsetX, num0a-pos.offsetY);
			sprite.advance();
			if(sprite.isMoving())
				visible = true;
		}
		else
			visible = true;
	}
}
