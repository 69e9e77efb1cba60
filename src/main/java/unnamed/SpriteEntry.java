/*
 * Bundles a tile animator with a position and a delay; the BossScene passed to the constructor is
 * not kept.
 */
package unnamed;

final class SpriteEntry
{
    TileAnimator sprite;
    public short posX;
    public short posY;
    public int delay;
    
    public SpriteEntry(final BossScene bombStage, final TileAnimator sprite, final short posX, final short posY, final int delay) {
        this.sprite = sprite;
        this.posX = posX;
        this.posY = posY;
        this.delay = delay;
    }
}
