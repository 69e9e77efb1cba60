/*
 * Drives a projectile enemy through byte states that onCollide advances each frame. State 70 drops
 * 4 units a frame for 6 frames, 71 hovers for 10 frames, and 1 flies left 6 units a frame while
 * steering its vertical speed toward StageManager.flyingPlayer. onDeath switches to state 3 with
 * another sprite column. isVisible reports true once that animation call returns true or once the
 * position leaves the screen. onMove rebuilds the hit box from the current sprite tile.
 */
package unnamed;

final class Projectile extends WanderingEnemy
{
    private int frameCounter;
    
    public Projectile(final int n, final int n2, final int n3) {
        super(n, n2, n3);
        ((Actor)this).pose = 41;
        this.clearStatus();
        this.state = 70;
        this.frameCounter = 0;
        ((Actor)this).energy = 2;
        ((Actor)this).speed = 20;
    }
    
    public final void setState2(final byte state) {
        // Only stores the state; the sprite is left unchanged.
        this.state = state;
    }
    
    public final void clearStatus() {
        this.sprite = new TileAnimator(StageManager.loadMonsterResource(4));
        this.sprite.setCol(9);
        this.sprite.setRow(0);
        this.sprite.setReverse(true);
        this.onMove();
    }
    
    public final boolean isVisible() {
        return this.state == 3 && this.isSpriteAnimating() || this.posX < 0 || this.posY < 0 || this.posX > GameConstants.WIDTH || this.posY > GameConstants.HEIGHT;
    }
    
    public final void onCollide() {
        this.onMove();
        switch (this.getState()) {
            case 70: {
                ++this.frameCounter;
                ((Actor)this).dx = 0;
                this.posY += 4;
                if (this.frameCounter >= 6) {
                    this.frameCounter = 0;
                    this.clearDelta();
                    this.state = 71;
                    break;
                }
                break;
            }
            case 71: {
                ++this.frameCounter;
                if (this.frameCounter >= 10) {
                    this.frameCounter = 0;
                    this.state = 1;
                    ((Actor)this).dx = -8;
                    break;
                }
                break;
            }
            case 1: {
                ++this.frameCounter;
                this.posX -= 6;
                // every fourth frame re-aim the vertical speed at the player
                if (this.frameCounter % 4 == 0 && this.posX > StageManager.flyingPlayer.posX) {
                    // dy is dx scaled by the vertical gap over the horizontal gap, with dx at -8.
                    // Example: at x 200 and y 100 with the player at 40, 140, n is -160 and dy =
                    // -8 * 40 / -160 = 2. This runs only while the projectile is still right of
                    // the player, so n is never zero.
                    final int n = StageManager.flyingPlayer.posX - this.posX;
                    ((Actor)this).dy = ((Actor)this).dx * (((Actor)StageManager.flyingPlayer).posY - this.posY) / n;
                }
                this.posY += ((Actor)this).dy;
                break;
            }
        }
    }
    
    public final void onDeath() {
        this.clearDelta();
        this.state = 3;
        this.sprite.setCol(7);
        this.sprite.setRow(0);
        this.sprite.setReverse(false);
    }
    
    /**
     * Rebuilds the hit box on each call from the first rectangle of the sprite's current tile
     * grid, and only when getNextTile() is at least 1; otherwise hitBox and frameData stay null.
     */
    public final void onMove() {
        if (this.sprite == null) {
            return;
        }
        this.hitBox = null;
        this.frameData = null;
        if (this.sprite.getNextTile() >= 1) {
            this.frameData = (short[][])this.sprite.getTileGrid(0, this.posX, this.posY);
        }
        if (this.frameData != null) {
            if (this.frameData.length > 0) {
                this.hitBox = new short[4];
                System.arraycopy(this.frameData[0], 0, this.hitBox, 0, 4);
            }
            // make the hit box relative to the position
            if (this.hitBox != null) {
                this.hitBox[0] -= this.posX;
                this.hitBox[1] -= this.posY;
            }
        }
    }
}
