package unnamed;

final class Raider extends Creature {
   private static byte[] hopOffsets = new byte[]{-22, -16, -10, -5, -3, -2, -1, 1, 2, 3, 5, 10, 16, 22};
   private static int waitLimit;
   private static int retryLimit;
   private int idleTicks = 0;
   private static int liveCount = 0;

   public final boolean hasTimer() {
      return this.pose == 0 || this.pose == 1 || this.pose == 13;
   }

   public final void onStart2() {
      ++this.idleTicks;
      switch(this.state) {
      case 0:
         ++this.frameCount;
         super.dx = 0;
         if(this.frameCount >= waitLimit) {
            this.setState2((byte)87);
            return;
         }
         break;
      case 1:
         if(!this.paused) {
            super.dx = (this.isFacingLeft()?-1:1) * (5 + Rng.range(-2, 2));
            if(!this.partner.active) {
               if(this.mode == 8 && this.partner.posX >= this.posX - 92 && this.partner.posX < this.posX - 38 && this.hasClearPath()) {
                  this.setState2((byte)80);
                  break;
               }

               if(this.mode == 2 && this.partner.posX <= this.posX + 92 && this.partner.posX > this.posX + 38 && this.hasClearPath()) {
                  this.setState2((byte)80);
               }
            }
            return;
         }

         super.dx = 0;
         return;
      case 2:
         this.moveStep();
         return;
      case 4:
         super.dx = 0;
         if(this.sprite.isSpriteAnimating()) {
            if(this.facing && !this.paused) {
               this.returnToIdle();
               this.setState2((byte)88);
               return;
            }

            this.setState2((byte)87);
            return;
         }
         break;
      case 80:
         super.dx = 0;
         if(this.hasTimer2()) {
            this.setState2((byte)81);
            return;
         }
         break;
      case 81:
         if(GameCore.isKeyPressedLeft(2112)) {
            this.setState2((byte)85);
            super.posY += 20;
            return;
         }

         if(this.frameCount > 0 && (this.statusFlags & 4) != 0) {
            this.setState2((byte)82);
            return;
         }

         ++this.frameCount;
         if(this.frameCount >= hopOffsets.length) {
            this.frameCount = hopOffsets.length - 1;
         }

         super.dx = (this.mode == 8 ? -1 : 1) << 3;
         super.dy = hopOffsets[this.frameCount];
         return;
      case 82:
         if(this.hasTimer2()) {
            this.setState2((byte)87);
            return;
         }
         break;
      case 83:
      case 84:
         super.dy = 0;
         super.dx = 0;
         // stay attached to the partner's side while holding on
         if(this.mode == 8) {
            this.posX = this.partner.posX + (super.hitBox[0] + super.hitBox[2] + 7);
         } else {
            this.posX = this.partner.posX + super.hitBox[0] - 7;
         }

         this.posY = -super.hitBox[1] + this.partner.posY + this.partner.hitBox[1];
         if(this.partner.getPhase() != 18 && !GameCore.isKeyPressedRight(2112)) {
            if(this.idleTicks >= retryLimit && this.hasTimer2()) {
               this.setState2((byte)84);
               this.idleTicks = 0;
            }
            break;
         }

         this.setState2((byte)85);
         this.posY += GameUtils.scaleValue(20);
         return;
      case 85:
         super.dx = (this.mode == 8?1:-1) * 10;
         if((this.statusFlags & 4) != 0) {
            this.setState2((byte)0);
         }

         if(this.paused) {
            super.dx = 0;
            return;
         }
         break;
      case 87:
         super.dx = 0;
         return;
      case 88:
         super.dx = (this.mode == 8?-1:1) * (5 + Rng.range(-2, 2));
         ++this.frameCount;
         boolean stop = this.paused || this.frameCount >= 10 || (this.statusFlags & 10) != 0;
         if(stop) {
            this.returnToIdle();
            this.setState2((byte)87);
            return;
         }
         break;
      default:
         break;
      }

   }

   public final void move(int deltaX, int deltaY) {
      super.posX += deltaX;
      super.posY = super.posY;
      this.updateHitboxes();
   }

   public final byte getPriority() {
      return 2;
   }

   private boolean hasClearPath() {
      int startCol = FixedMath.min(this.posX, this.partner.posX) / TileMap.tileWidthDivisor;
      int endCol = FixedMath.max(this.posX, this.partner.posX) / TileMap.tileWidthDivisor;
      int topRow = (this.posY - 72) / TileMap.tileHeightDivisor;
      int footRow = this.posY / TileMap.tileHeightDivisor;
      boolean clear = true;

      // any solid tile between the two actors blocks the path
      for(int col = startCol; col <= endCol; ++col) {
         for(int row = footRow - 1; row >= 0 && row >= topRow - 1; --row) {
            if((StageManager.getTile(col, row) & 255) == 255) {
               clear = false;
               break;
            }
         }
      }

      if(clear) {
         for(int row = footRow; row < footRow + 4; ++row) {
            for(int col = startCol - 1; col <= endCol + 1; ++col) {
               short tile;
               if(((tile = StageManager.getTile(col, row)) & 24576) != 0) {
                  return false;
               }
            }
         }
      }

      return clear;
   }

   public final int getMaxSpeed() {
      this.partner.setAction((byte)4);
      return super.speed;
   }

   public final boolean isActive() {
      return !this.stunned && (this.state == 87 || this.state == 1);
   }

   public final boolean isFlying() {
      return true;
   }

   public Raider(Player2 player, CharacterStats stats) {
      super(player, stats);
      this.typeId = 43;
      this.init();
      this.setState2((byte)87);
      this.addHandler(new Chaser(this));
      this.activate();
   }

   public final void init() {
      super.init();
      super.sprite = new Animation(StageManager.getMonsterData(2));
      ++liveCount;
      super.startHurt2 = 1;
   }

   public final void dispose() {
      super.dispose();
      --liveCount;
   }

   public final boolean isCollidingWithTarget() {
      return GameUtils.overlaps(1000, this.posY + super.hitBox[1], 1000, super.hitBox[3], 1000, this.partner.posY + this.partner.hitBox[1], 1000, this.partner.hitBox[3]);
   }

   public final boolean isSwimming() {
      if(this.state == 1) {
         return false;
      } else {
         int reach = this.mode == 8?112:64;
         return this.partner.posX >= this.posX - reach && this.partner.posX <= this.posX - reach + 176;
      }
   }

   public final void onStop() {
      if(this.state == 1) {
         this.setState2((byte)87);
      }

   }

   public final boolean isClimbing() {
      if(this.mode == 8) {
         if(this.posX >= this.partner.posX && this.posX - 38 <= this.partner.posX) {
            return true;
         }
      } else if(this.mode == 2 && this.posX <= this.partner.posX && this.posX + 38 >= this.partner.posX) {
         return true;
      }

      return false;
   }

   public final void onLanding() {
      this.setState2((byte)1);
   }

   public final void onIdle() {
      if(this.state == 81) {
         this.partner.setMode(this.isFacingLeft()?(byte)2:(byte)8);
         int amount = GameCore.getAmount(this.getMaxSpeed());
         this.partner.reduceEnergy(amount);
         this.partner.setAction((byte)4);
         this.partner.locked = false;
         if(this.partner.getPhase() != 40) {
            this.partner.setState(this);
            StageManager.setFlagBits(2112);
            this.setState2((byte)84);
            this.partner.active = true;
            super.dy = 0;
            super.dx = 0;
            return;
         }

         this.partner.locked = true;
      } else if(this.state == 83 || this.state == 84) {
         this.partner.locked = false;
      }

   }

   public final void setState2(byte newState) {
      super.setState2(newState);
      boolean paused = false;
      super.startHurt2 = 0;
      this.facing = false;
      switch(newState) {
      case 0:
      case 87:
         super.pose = 0;
         paused = true;
         break;
      case 1:
      case 88:
         paused = true;
         super.pose = 1;
         break;
      case 2:
         super.pose = 8;
         break;
      case 3:
         super.pose = 9;
         this.clearStatus2();
         if(this.partner.heldBy != null && this.partner.heldBy.equals(this)) {
            this.partner.release2();
         }
         break;
      case 4:
         super.pose = 10;
         break;
      case 80:
         super.pose = 2;
         break;
      case 81:
         super.pose = 3;
         super.startHurt2 = 1;
         paused = true;
         break;
      case 82:
         super.pose = 4;
         break;
      case 83:
         super.pose = 5;
         super.startHurt2 = 1;
         break;
      case 84:
         super.pose = 6;
         paused = true;
         break;
      case 85:
         super.pose = 7;
         break;
      default:
         break;
      }

      super.sprite.setRow(super.pose);
      super.sprite.setPaused(paused);
   }

   static {
      waitLimit = GameCore.frameRate * 3;
      retryLimit = GameCore.frameRate << 2;
   }

   public final boolean stopAtTarget() {
      return false;
   }
}
