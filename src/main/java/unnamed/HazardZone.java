/*
 * Moves a wide platform sideways by dx on each onCollide and mirrors its top edge into the stage
 * tile grid: the tile row is cleared, then the columns now spanned are set to 255. Stage actors
 * are carried by dx and set onto the edge when they touch it, and the owning player is stood on
 * it. Four mask boxes below the edge push the owner back and cost 50 energy on contact. release
 * clears the tile row.
 */
package unnamed;

final class HazardZone extends Actor2 {
   private Player2 owner;
   /**
    * Used only by isVisible, as a width added to posX.
    */
   private int lifetime;
   /**
    * Tile row written from the top edge; release clears it across the view width.
    */
   private int tileValue = 0;

   /**
    * Only x is used; posY is always 385.
    */
   public HazardZone(Player2 owner, int x, int ignoredY, int ignoredArg) {
      super(x, 385);
      this.lifetime = 600;
      this.owner = owner;
   }

   public final boolean isVisible() {
      ScreenOffset offset = Camera.getPosition();
      // With offsetX 1000, true once posX is below 300.
      return this.posX + this.lifetime < offset.offsetX - 100;
   }

   public final void clearStatus() {
      if(this.sprite == null) {
         this.sprite = new TileAnimator(StageManager.stageData);
      }

      this.sprite.setCol(0);
      this.updateHitboxes();
   }

   public final void onCollide() {
      this.posX += this.dx;
      // The row comes from the edge before this call's box update; posY does not change here, so
      // the row stays the same.
      this.tileValue = this.hitBox[1] / TileMap.tileHeightDivisor;

      // clear the whole tile row before marking the columns now covered
      for(int col = 0; col < StageManager.stageMap.viewWidth; ++col) {
         StageManager.setTile(col, this.tileValue, (short)0);
      }

      this.updateHitboxes();
      short left = this.hitBox[0];
      int right = this.hitBox[0] + this.hitBox[2];
      // With a tile width of 16 and hitBox[0] 184, the 432-wide edge marks columns 11 to 38.
      int firstCol = left / TileMap.tileWidthDivisor;
      int lastCol = right / TileMap.tileWidthDivisor;

      for(int col = firstCol; col <= lastCol; ++col) {
         StageManager.setTile(col, this.tileValue, (short)255);
      }

      // Shifted by dx again, so the tests below use the edge one step ahead.
      this.hitBox[0] += this.dx;
      if(GameUtils.isNotEmpty(StageManager.actors)) {
         for(int i = 0; i < StageManager.actors.size(); ++i) {
            Creature actor = (Creature)StageManager.actors.elementAt(i);
            short[] box;
            if((box = actor.getHitBox()) != null) {
               // Moves the actor's box to stage coordinates; every actor is then moved by dx
               // whether or not it touches.
               box[0] += actor.posX;
               box[1] += actor.posY;
               if(this.collidesWithBox(this.hitBox, box)) {
                  actor.posY = this.hitBox[1];
               }
            }

            actor.move(this.dx, 0);
         }
      }

      if(this.hitBox != null && GameUtils.overlaps(this.hitBox[0], this.hitBox[1], this.hitBox[2], this.hitBox[3], this.owner.getHitBox()[0] + this.owner.posX, this.owner.getHitBox()[1] + this.owner.posY, this.owner.getHitBox()[2], this.owner.getHitBox()[3])) {
         // The touching owner gets bit 4 in statusFlags and stands 2 pixels above the edge.
         this.owner.statusFlags |= 4;
         this.owner.posY = this.hitBox[1] - 2;
         this.owner.updateBoxes();
      }

      if(this.maskData != null) {
         this.owner.updateBoxes();
         if(this.owner.frameData != null) {
            for(int i = 0; i < this.maskData.length; ++i) {
               this.maskData[i][0] += this.dx;

               for(int j = 0; j < this.owner.frameData.length; ++j) {
                  // The first mask overlap ends the call: a locked owner is set on the edge, any
                  // other loses 50 energy and moves 80 left; both get mode 2.
                  if(GameUtils.overlaps(this.owner.frameData[j], this.maskData[i])) {
                     if(this.owner.locked) {
                        this.owner.posY = this.posY - 169;
                        this.owner.setMode((byte)2);
                        return;
                     }

                     this.owner.setMode((byte)2);
                     this.owner.reduceEnergy(50);
                     this.owner.posX -= 80;
                     return;
                  }
               }
            }
         }
      }

   }

   public final void release() {
      for(int col = 0; col < StageManager.stageMap.viewWidth; ++col) {
         StageManager.setTile(col, this.tileValue, (short)0);
      }

      super.release();
   }

   public final void updateHitboxes() {
      if(this.hitBox == null) {
         this.hitBox = new short[4];
      }

      // Edge starts 84 right of posX and 169 above posY, is 432 wide and one tile tall.
      this.hitBox[0] = (short)(this.posX + 84);
      this.hitBox[1] = (short)(this.posY - 169);
      this.hitBox[2] = 432;
      this.hitBox[3] = (short)TileMap.tileHeightDivisor;
      if(this.maskData == null) {
         this.maskData = new short[4][4];
         this.maskData[0] = new short[4];
      }

      for(int i = 0; i < this.maskData.length; ++i) {
         // Boxes of 61 by 37 step 21 pixels right and rise; their tops sit 37, 74, 111 and 149
         // above posY.
         this.maskData[i][0] = (short)(this.posX + i * 84 / 4);
         this.maskData[i][1] = (short)(this.posY - (i + 1) * 149 / 4);
         this.maskData[i][2] = 61;
         this.maskData[i][3] = 37;
      }

   }

   public final void draw(Painter g) {
      super.draw(g);
   }
}
