/*
 * Runs an enemy that waits, walks toward its partner player, pounces with a hop and grabs the
 * player, holding on until key flag 2112 or the player's state 18 frees it, then is pushed back.
 * onStart2 advances one state per call, setState2 maps each state to a sprite row and hit mask,
 * and onIdle in state 81 makes the grab. isCollidingWithTarget, isClimbing, isSwimming, onLanding,
 * onStop and stopAtTarget answer the checks an EnemyBrain makes. A static count tracks live
 * instances.
 */
package unnamed;

final class Raider extends Creature {
   /**
    * Vertical step per call of the hop: rising from -22, slowing, then falling to 22, which
    * repeats once frameCount runs past the end.
    */
   private static byte[] hopOffsets = new byte[]{-22, -16, -10, -5, -3, -2, -1, 1, 2, 3, 5, 10, 16, 22};
   /**
    * Three times GameCore.frameRate; retryLimit is four times, so with 15 they are 45 and 60
    * calls.
    */
   private static int waitLimit;
   private static int retryLimit;
   /**
    * Incremented on every onStart2 call and reset only when a hold restarts.
    */
   private int idleTicks = 0;
   /**
    * clearStatus adds one and release takes one away.
    */
   private static int liveCount = 0;

   public final boolean hasTimer() {
      return this.phase == 0 || this.phase == 1 || this.phase == 13;
   }

   public final void onStart2() {
      ++this.idleTicks;
      switch(this.state) {
      // Wait still, then idle (87) after waitLimit calls.
      case 0:
         ++this.frameCount;
         super.dx = 0;
         if(this.frameCount >= waitLimit) {
            this.setState2((byte)87);
            return;
         }
         break;
      case 1:
         if(!this.locked2) {
            // Walk at 5 plus or minus 2 per call the way the Raider faces; pounce (80) when the
            // partner is not attacking, stands 38 to 92 pixels ahead and hasClearPath holds.
            super.dx = (this.isAlternateMode()?-1:1) * (5 + Rng.randomBetween(-2, 2));
            if(!this.partner.attacking) {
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
         this.updateAnimation();
         return;
      case 4:
         super.dx = 0;
         // Once the sprite reports isMoving, turn and walk away (88) if blinking and not locked2,
         // else idle.
         if(this.sprite.isMoving()) {
            if(this.blinking && !this.locked2) {
               this.toggleMode();
               this.setState2((byte)88);
               return;
            }

            this.setState2((byte)87);
            return;
         }
         break;
      case 80:
         super.dx = 0;
         if(this.isSpriteAnimating()) {
            this.setState2((byte)81);
            return;
         }
         break;
      case 81:
         // Key flag 2112 drops the Raider out of the hop; bit 4 of statusFlags after the first
         // step ends it (82).
         if(GameCore.isKeyHeld(2112)) {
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

         // Eight pixels a call forward, with dy from hopOffsets.
         super.dx = (this.mode == 8 ? -1 : 1) << 3;
         super.dy = hopOffsets[this.frameCount];
         return;
      case 82:
         if(this.isSpriteAnimating()) {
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
         // Otherwise the hold animation restarts each time idleTicks reaches retryLimit.
         if(this.partner.getState() != 18 && !GameCore.isKeyPressed(2112)) {
            if(this.idleTicks >= retryLimit && this.isSpriteAnimating()) {
               this.setState2((byte)84);
               this.idleTicks = 0;
            }
            break;
         }

         this.setState2((byte)85);
         this.posY += GameUtils.identity(20);
         return;
      case 85:
         // Pushed 10 pixels a call against the pounce direction until bit 4 of statusFlags returns
         // it to state 0.
         super.dx = (this.mode == 8?1:-1) * 10;
         if((this.statusFlags & 4) != 0) {
            this.setState2((byte)0);
         }

         if(this.locked2) {
            super.dx = 0;
            return;
         }
         break;
      case 87:
         super.dx = 0;
         return;
      case 88:
         super.dx = (this.mode == 8?-1:1) * (5 + Rng.randomBetween(-2, 2));
         ++this.frameCount;
         // At most 10 calls of walking; locked2 or statusFlags bits 2 or 8 stop it early.
         boolean stop = this.locked2 || this.frameCount >= 10 || (this.statusFlags & 10) != 0;
         if(stop) {
            this.toggleMode();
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
      super.posY += deltaY;
      // No tile test; HazardZone calls this to carry actors.
      this.onMove();
   }

   public final byte getPriority() {
      return 2;
   }

   /**
    * The columns between this Raider and its partner must hold no tile with low byte 255 from one
    * row above the feet up to one row above 72 pixels overhead, and no tile with any of bits 24576
    * in the four rows from the foot row, one column wider each side. With tile height 24 and posY
    * 240: rows 9 to 6, then 10 to 13.
    */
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
      // Side effect: sets the partner's animation frame to 4; onIdle uses the result to size the
      // grab damage.
      this.partner.setAnimFrame((byte)4);
      return super.speed;
   }

   public final boolean isActive() {
      return !this.paused2 && (this.state == 87 || this.state == 1);
   }

   public final boolean isFlying() {
      return true;
   }

   public Raider(Player2 player, CharacterStats stats) {
      super(player, stats);
      this.pose = 43;
      this.clearStatus();
      this.setState2((byte)87);
      // Starts idle and hands stepping to a PlayerChaser.
      this.setStepListener(new PlayerChaser(this));
      this.initAnimation();
   }

   public final void clearStatus() {
      super.clearStatus();
      // Each call loads a fresh animator from monster data 2 and counts one more live Raider.
      super.sprite = new TileAnimator(StageManager.getMonsterData(2));
      ++liveCount;
      super.hitMask = 1;
   }

   public final void release() {
      super.release();
      --liveCount;
   }

   public final boolean isCollidingWithTarget() {
      // Both x spans are 1000 at width 1000, so only the vertical spans decide.
      return GameUtils.overlaps(1000, this.posY + super.hitBox[1], 1000, super.hitBox[3], 1000, this.partner.posY + this.partner.hitBox[1], 1000, this.partner.hitBox[3]);
   }

   public final boolean isSwimming() {
      if(this.state == 1) {
         return false;
      } else {
         int reach = this.mode == 8?112:64;
         // A 176-pixel window: posX - 112 to posX + 64 in mode 8, posX - 64 to posX + 112
         // otherwise.
         return this.partner.posX >= this.posX - reach && this.partner.posX <= this.posX - reach + 176;
      }
   }

   public final void onStop() {
      if(this.state == 1) {
         this.setState2((byte)87);
      }

   }

   public final boolean isClimbing() {
      // True when the partner stands within 38 pixels ahead.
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
         // The partner is turned and damaged; unless it is in state 40 it is grabbed, stage flags
         // 2112 set and partner.attacking set, which also blocks pounces from state 1. A partner
         // in state 40 takes the damage but stays locked.
         this.partner.setMode(this.isAlternateMode()?(byte)2:(byte)8);
         int amount = GameCore.scaleX(this.getMaxSpeed());
         this.partner.applyDamage(amount);
         this.partner.setAnimFrame((byte)4);
         this.partner.locked = false;
         if(this.partner.getState() != 40) {
            this.partner.setGrabbed(this);
            StageManager.setFlagBits(2112);
            this.setState2((byte)84);
            this.partner.attacking = true;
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
      // Every change clears hitMask and blinking; only 81 and 83 turn hitMask back on. paused
      // plays the row reversed.
      super.hitMask = 0;
      this.blinking = false;
      switch(newState) {
      case 0:
      case 87:
         super.phase = 0;
         paused = true;
         break;
      case 1:
      case 88:
         paused = true;
         super.phase = 1;
         break;
      case 2:
         super.phase = 8;
         break;
      case 3:
         super.phase = 9;
         this.tryFire();
         // Lets go of the partner only if this Raider is the one grabbing it.
         if(this.partner.grabbed != null && this.partner.grabbed.equals(this)) {
            this.partner.releaseGrab();
         }
         break;
      case 4:
         super.phase = 10;
         break;
      case 80:
         super.phase = 2;
         break;
      case 81:
         super.phase = 3;
         super.hitMask = 1;
         paused = true;
         break;
      case 82:
         super.phase = 4;
         break;
      case 83:
         super.phase = 5;
         super.hitMask = 1;
         break;
      case 84:
         super.phase = 6;
         paused = true;
         break;
      case 85:
         super.phase = 7;
         break;
      default:
         break;
      }

      super.sprite.setRow(super.phase);
      super.sprite.setReverse(paused);
   }

   static {
      waitLimit = GameCore.frameRate * 3;
      retryLimit = GameCore.frameRate << 2;
   }

   public final boolean stopAtTarget() {
      // Always false, so an EnemyBrain never calls onReset for a Raider.
      return false;
   }
}
