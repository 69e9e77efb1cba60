/*
 * Moves a projectile by fixed dx, dy every update. It deals 1 damage, has maximum hit points and
 * picks its animation row from the sign of dy. Each update it rebuilds its collision boxes, with
 * one set used for both body and attack. After fps*3 updates it sets visible, which makes
 * isOffscreen return true so it can be removed.
 */
package unnamed;

final class VelocitySprite extends Actor {
    private static short lifetime = (short)(GameScreen.fps * 3);
    private int dx;
    private int dy;
	
	public VelocitySprite(int posX, int posY, byte kind, int dx, int dy) {
		super(posX, posY, kind);
		((Actor2)this).width = 23;
		this.dx = dx;
		this.dy = dy;
		hitPoints = 2147483647;
		animation = new AiState(GameState.loadMonsterData(2));
		int renderFrame = 31;
		// Rows: dy < 0 gives 35, dy > 0 gives 36, dy == 0 keeps 31.
		if (this.dy < 0) {
			renderFrame = 35;
		} else if (this.dy > 0) {
			renderFrame = 36;
		}
		animation.setRow(renderFrame);
		animation.setReverse(false);
		damage = 1;
		refreshCollision();
		((Actor2)this).frameCount = 30;
	}
	
	public final void refreshCollision() {
        bodyBoxes = null;
        attackBoxes = null;
        // Boxes exist only when computeNext returns at least 2; otherwise both sets stay null and
        // nothing collides.
        if (animation.computeNext() >= 2) {
            attackBoxes = (short[][]) animation.buildTiles(1, posX, posY);
        }
		bodyBoxes = attackBoxes;
    }
	
	public final void update() {
		posX += dx;
		posY += dy;
		refreshCollision();
		height++;
		if (height >= lifetime) {
			((Actor2)this).visible = true;
		}
	}
	
	public final boolean isOffscreen() {
		if (!((Actor2)this).visible && GameState.isInView(posX, posY)) {
			return false;
		} else {
			return true;
		}
	}
}
