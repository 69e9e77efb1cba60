/*
 * Positions an actor and gives it row 0 of monster resource 6, set to reverse.
 */
package unnamed;

final class ShipActor extends Actor {
   public ShipActor(int px, int py, byte mode) {
      this.posX = px;
      this.posY = py;
      this.state = 0;
      SpriteSheet sa = StageManager.loadMonsterResource(6);
      this.sprite = new TileAnimator(sa);
      this.sprite.setRow(this.state);
      this.sprite.setReverse(true);
   }
}
