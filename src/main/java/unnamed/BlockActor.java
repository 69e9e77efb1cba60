/*
 * A block that, while in state 2, replaces the tiles under its hit box with tile 255 and keeps the
 * old tiles so they can be put back. clearStatus sets it up: it creates the sprite, derives the
 * tile range from hitBox, enters state 2 and swaps the tiles in. onStart moves it to state 3,
 * which restores the tiles and reports slot and state to StageManager. release also restores them.
 */
package unnamed;

final class BlockActor extends Actor2 {
   private int startCol;
   private int startRow;
   private int endCol;
   private int endRow;
   private short[][] savedTiles;

   public BlockActor(int col, int row, byte initState) {
      super(GameUtils.identity(col), GameUtils.identity(row), initState);
   }

   @Override
   public final void clearStatus() {
      this.pose = 35;
      this.layer = 6;
      // The sprite must exist before setState, which sets its row.
      this.sprite = new TileAnimator(StageManager.dyoResource);
      this.sprite.setCol(this.layer);
      this.sprite.setRow(this.phase);
      this.onMove();
      // Converts the pixel box to an inclusive tile range: a box of 48, 32, 24, 16 with 16-pixel
      // tiles gives cols 3 to 4 and rows 2 to 3.
      this.startCol = this.hitBox[0] / TileMap.tileWidthDivisor;
      this.endCol = (this.hitBox[0] + this.hitBox[2]) / TileMap.tileWidthDivisor;
      this.startRow = this.hitBox[1] / TileMap.tileHeightDivisor;
      this.endRow = (this.hitBox[1] + this.hitBox[3]) / TileMap.tileHeightDivisor;
      this.setState((byte)2);
      // setState(2) does not swap tiles, so they are saved and replaced here.
      this.swapTiles();
   }

   // In state 2 the covered tiles are saved and made solid; otherwise they are restored.
   private void swapTiles() {
      if (this.state == 2) {
         // The array is sized by the inclusive range, so cols 3 to 4 give 2 entries.
         this.savedTiles = new short[this.endCol - this.startCol + 1][this.endRow - this.startRow + 1];
      }

      for (int col = this.startCol; col <= this.endCol; col++) {
         for (int row = this.startRow; row <= this.endRow; row++) {
            if (this.state == 2) {
               this.savedTiles[col - this.startCol][row - this.startRow] = StageManager.getTile(col, row);
               StageManager.setTile(col, row, (short)255);
            } else {
               // Relies on savedTiles filled by an earlier state-2 pass.
               StageManager.setTile(col, row, this.savedTiles[col - this.startCol][row - this.startRow]);
            }
         }
      }
   }

   @Override
   public final void release() {
      // Writes the saved tiles back whatever the state, so the map ends as it was before the
      // block.
      if (this.savedTiles != null) {
         for (int col = this.startCol; col <= this.endCol; col++) {
            for (int row = this.startRow; row <= this.endRow; row++) {
               StageManager.setTile(col, row, this.savedTiles[col - this.startCol][row - this.startRow]);
            }
         }
      }

      super.release();
   }

   @Override
   public final void onStart() {
      if (this.state == 2) {
         this.setState((byte)3);
      }
   }

   @Override
   public final void setState(byte st) {
      super.setState(st);
      this.phase = 0;
      if (st == 3) {
         this.phase = 1;
         this.swapTiles();
         // Slot goes in the upper 16 bits and state in the lower 16: slot 5 and state 3 give
         // 327683.
         StageManager.addItemId(this.slot << 16 | this.getState());
      }

      this.sprite.setRow(this.phase);
      this.sprite.setReverse(false);
      this.onMove();
   }

   @Override
   public final void onCollide() {
      this.onMove();
      if (this.state == 2 && this.checkCollision()) {
         if (this.mode == 2) {
            // Mode 2 places the partner's box right edge on the block's left edge and sets bit 2
            // on the partner. Other modes place the partner's left edge on the block's right edge
            // and set bit 8.
            this.partner.posX = this.hitBox[0] - (this.partner.hitBox[0] + this.partner.hitBox[2]);
            this.partner.statusFlags |= 2;
         } else {
            this.partner.posX = this.hitBox[0] + this.hitBox[2] - this.partner.hitBox[0];
            this.partner.statusFlags |= 8;
         }

         // Matching prevX leaves no horizontal step recorded for the partner.
         this.partner.prevX = this.partner.posX;
      }
   }
}
