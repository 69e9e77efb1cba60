/*
 * Runs a boss that slides back to homeX, bobs 20 pixels above and below its spawn height, and
 * alternates two attacks: sweeps of the attack animation that fire paired Missiles at angles
 * looked up per frame, and four-shot bursts of Projectiles. onCollide advances all of this one
 * step per call, setState2 picks the body row for each state, and draw renders and advances the
 * animators. Once energy falls to a fifth of maxEnergy the boss is enraged and chains attacks
 * without resting. In state 3 it kills the other actors, sinks, and plays up to six extra
 * animations around itself.
 */
package unnamed;

import java.util.Vector;

final class Boss extends Creature {
   /**
    * Each onCollide moves posX left by 5 while it is greater than this, then snaps it to this
    * value.
    */
   private int homeX;
   /**
    * init sets minY and maxY to 20 above and below the current posY, so calling init again
    * recenters the bob.
    */
   private int minY;
   private int maxY;
   private TileAnimator sideSprite;
   private TileAnimator attackSprite;
   private TileAnimator headSprite;
   /**
    * Loaded by the first init and shared by every Boss; release disposes it and sets it to null,
    * after which draw skips every Boss until init loads it again.
    */
   private static SpriteSheet sharedSheet;
   /**
    * 0 and 1 select attack rows 4 and 5 and a missile sweep in the matching direction; any other
    * value, 2 by default, shows row 9 and fires nothing.
    */
   private byte attackType = 0;
   private boolean enraged = false;
   /**
    * 0 while not resting; started at 1 after a non-enraged burst.
    */
   private short pauseTimer = 0;
   private int shotCounter = 0;
   /**
    * 0 holds the boss still vertically, 1 moves it down 2 pixels per call and 2 moves it up; it
    * also picks the body row in state 78.
    */
   private byte dir = 0;
   private int[] leftSlots;
   private int[] rightSlots;
   private static short[] rightFrames;
   private static short[] leftFrames;
   /**
    * Angle of the last pair fired, so a sweep frame that stays up for several calls fires only
    * once.
    */
   private int lastSlot;
   /**
    * Burst step: 0 idle, 1 arms the next shot, 2 counts phaseTimer toward it.
    */
   private byte phase2 = 0;
   private byte burstCount = 0;
   private short phaseTimer = 0;
   private static byte attackDelay;
   private TileAnimator[] projectiles;
   private int[] projXOffsets;
   private int[] projYOffsets;
   /**
    * Never decreases, so a slot cleared after its animation ends is not refilled.
    */
   private int projCount = 0;

   public Boss(int x, int y, byte kind, int homeX) {
      super(x, y, kind);
      // With h = GameUtils.halfVolumeLevel = 400, leftSlots is {900, 800, 700, 600, 500, 400} and
      // rightSlots the same in reverse; spawnShot passes these to FixedMath.cos and sin as angles,
      // so a sweep moves the aim by h/4 per frame.
      this.leftSlots = new int[]{(GameUtils.halfVolumeLevel << 1) + GameUtils.halfVolumeLevel / 4, GameUtils.halfVolumeLevel << 1, GameUtils.halfVolumeLevel + GameUtils.halfVolumeLevel * 3 / 4, GameUtils.halfVolumeLevel + (GameUtils.halfVolumeLevel << 1) / 4, GameUtils.halfVolumeLevel + GameUtils.halfVolumeLevel / 4, GameUtils.halfVolumeLevel};
      this.rightSlots = new int[]{GameUtils.halfVolumeLevel, GameUtils.halfVolumeLevel + GameUtils.halfVolumeLevel / 4, GameUtils.halfVolumeLevel + (GameUtils.halfVolumeLevel << 1) / 4, GameUtils.halfVolumeLevel + GameUtils.halfVolumeLevel * 3 / 4, GameUtils.halfVolumeLevel << 1, (GameUtils.halfVolumeLevel << 1) + GameUtils.halfVolumeLevel / 4};
      this.homeX = homeX;
      // Pose 10 marks the boss; the death sweep in setState2(3) spares actors with this pose.
      this.pose = 10;
      this.init();
      this.facing2 = -1;
   }

   public final boolean isExpired() {
      // True only after energy is gone and the boss, sinking 8 pixels per call in state 3, is more
      // than 123 pixels below the bottom of the view.
      return this.energy <= 0 && super.posY > Camera.position.offsetY + GameConstants.HEIGHT + 123;
   }

   /**
    * Creates the four animators once per instance, then on every call resets their rows, the
    * attack type, state 0, the bob range and energy, which ends at 2000.
    */
   public final void init() {
      if(sharedSheet == null) {
         sharedSheet = new SpriteSheet();
         sharedSheet.load("/monster/h1.dat", null, null);
      }

      if(this.sprite == null) {
         this.sprite = new TileAnimator(sharedSheet);
         this.sideSprite = new TileAnimator(sharedSheet);
         this.attackSprite = new TileAnimator(sharedSheet);
         this.headSprite = new TileAnimator(sharedSheet);
         if(this.mode == 2) {
            this.sprite.setSpeed(2);
            this.sideSprite.setSpeed(2);
            this.attackSprite.setSpeed(2);
            this.headSprite.setSpeed(2);
         }
      }

      this.sprite.setCol(0);
      this.sideSprite.setCol(0);
      this.sideSprite.setRow(3);
      this.sideSprite.setReverse(true);
      this.headSprite.setCol(0);
      this.headSprite.setRow(10);
      this.headSprite.setReverse(false);
      // Needs attackSprite, so it must follow the animator creation above.
      this.setAttackState((byte)2);
      this.setState2((byte)0);
      super.initEnergy(1000);
      this.energy = 2000;
      this.dx = 0;
      this.dy = 0;
      this.minY = super.posY - 20;
      this.maxY = super.posY + 20;
      this.updateHitboxes();
   }

   /**
    * Row 4 for type 0, row 5 for type 1, row 9 for anything else.
    */
   private void setAttackState(byte attackType) {
      this.attackType = attackType;
      int row = 9;
      if(this.attackType == 0) {
         row = 4;
      } else if(this.attackType == 1) {
         row = 5;
      }

      this.attackSprite.setRow(row);
      this.attackSprite.setReverse(false);
   }

   public final void onCollide() {
      // Nothing happens while the active player is in state 4.
      if(StageManager.getActivePlayer().getState() == 4) {
         return;
      }

      if(this.posX > this.homeX) {
         this.posX -= 5;
      } else {
         this.posX = this.homeX;
      }

      // Counts up to attackDelay once, then is set to -1, so the first upward bob and burst start
      // only once.
      if(this.frameCount >= 0) {
         ++this.frameCount;
         if(this.frameCount >= attackDelay) {
            this.dir = 2;
            this.phase2 = 1;  // Start pattern when delay expires
            this.frameCount = -1;
         }
      }

      // State 0, set by init, turns into 78 at once; state 2 falls back to 0 when
      // sprite.isMoving() is true while frameCount is below attackDelay.
      switch(this.state) {
      case 0:
         this.setState2((byte)78);
         break;
      case 2:
         if(this.sprite.isMoving()) {
            if(this.frameCount < attackDelay) {
               this.setState2((byte)0);
               break;
            }

            this.setState2((byte)78);
         }
         break;
      default:
         break;
      }

      // Threshold is two tenths of maxEnergy, e.g. 200 for 1000. Enraging arms a burst if none
      // runs and turns an idle type 2 into a type 1 sweep.
      if(!this.enraged && super.energy <= (super.maxEnergy << 1) / 10) {
         this.enraged = true;
         if(this.phase2 == 0) {
            this.phase2 = 1;
         }

         if(2 == this.attackType) {
            this.setAttackState((byte)1);
         }
      }

      if(this.state != 3) {
         // Two pixels per call, reversing at the bounds: a 40-pixel pass takes 20 calls.
         if(this.dir == 1) {
            super.posY += 2;
            if(super.posY >= this.maxY) {
               super.posY = this.maxY;
               this.dir = 2;
            }
         } else if(this.dir == 2) {
            super.posY -= 2;
            if(super.posY <= this.minY) {
               super.posY = this.minY;
               this.dir = 1;
            }
         }

         // Linear search for the attack animation's current layer; slot stays -1 when it is not
         // listed, and then nothing fires.
         if(this.attackType == 0 || this.attackType == 1) {
            int frame = this.attackSprite.getLayer();
            short[] frames = this.attackType == 0 ? leftFrames : rightFrames;
            int index = 0;

            int slot;
            while(true) {
               if(index < frames.length) {
                  if(frames[index] != frame) {
                     ++index;
                     continue;
                  }

                  slot = index;
                  break;
               }

               slot = -1;
               break;
            }

            int angle;
            // One missile at the slot's angle and one h/8 further, added for type 1 and subtracted
            // for type 0. With h = 400, layer 5 in a type 1 sweep gives slot 2 and angles 600 and
            // 650.
            if(slot >= 0 && !this.attackSprite.isMoving() && (angle = this.attackType == 1?this.rightSlots[slot]:this.leftSlots[slot]) != this.lastSlot) {
               this.spawnShot(angle);
               this.spawnShot(angle + (this.attackType == 1?1:-1) * GameUtils.halfVolumeLevel / 8);
               this.lastSlot = angle;
            }

            // Each finished sweep starts one in the other direction; after four, a non-enraged
            // boss switches to type 2 and arms a burst, while an enraged one keeps sweeping.
            if(this.attackSprite.isMoving()) {
               ++this.shotCounter;
               if(this.shotCounter >= 4) {
                  this.shotCounter = 0;
                  if(!this.enraged) {
                     this.lastSlot = 0;
                     this.setAttackState((byte)2);
                     this.phase2 = 1;
                  } else {
                     this.setAttackState(this.attackType == 0?(byte)1:(byte)0);
                  }
               } else {
                  this.setAttackState(this.attackType == 0?(byte)1:(byte)0);
               }
            }
         }

         // The call that sees 1 resets the timer and 14 more pass before a shot, so shots come
         // every 15 calls, 18 right of and 20 above the boss at angle h + h/2.
         if(this.phase2 == 1) {
            this.phase2 = 2;
            this.phaseTimer = 0;
         } else if(this.phase2 == 2) {
            ++this.phaseTimer;
            if(this.phaseTimer >= 14) {
               Projectile shot = new Projectile(super.posX + 18, super.posY - 20, GameUtils.halfVolumeLevel + GameUtils.halfVolumeLevel / 2);
               // Even shots go straight to the front of StageManager.actors, odd ones through
               // addPendingSprite.
               if(this.burstCount % 2 == 0) {
                  StageManager.actors.insertElementAt(shot, 0);
               } else {
                  StageManager.addPendingSprite(shot);
               }

               ++this.burstCount;
               if(this.burstCount < 4) {
                  this.phase2 = 1;
               } else {
                  this.burstCount = 0;
                  if(!this.enraged) {
                     this.phase2 = 0;
                     this.pauseTimer = 1;
                  } else {
                     this.phase2 = 1;
                  }
               }
            }
         }

         // Rest lasts until pauseTimer exceeds 16, then a type 1 sweep begins.
         if(this.pauseTimer > 0) {
            ++this.pauseTimer;
            if(this.pauseTimer > 16) {
               this.pauseTimer = 0;
               this.setAttackState((byte)1);
               return;
            }
         }
      } else {
         // Drifts right 2 and down 8 per call and adds one animation per call at a random offset
         // until six exist.
         this.posX += 2;
         super.posY += 8;
         if(this.projCount < this.projectiles.length) {
            this.projectiles[this.projCount] = new TileAnimator(sharedSheet);
            this.projectiles[this.projCount].setRow(7);
            this.projXOffsets[this.projCount] = Rng.randomBetween(-30, 64);
            this.projYOffsets[this.projCount] = Rng.randomBetween(-50, 50);
            ++this.projCount;
         }

         if(this.projectiles != null) {
            for(int i = 0; i < this.projectiles.length; ++i) {
               // Each plays row 7, then row 6 reversed, and is cleared once that second run
               // reports isMoving.
               if(this.projectiles[i] != null && this.projectiles[i].isMoving()) {
                  if(this.projectiles[i].getRow() == 7) {
                     this.projectiles[i].setRow(6);
                     this.projectiles[i].setReverse(true);
                  } else {
                     this.projectiles[i].clear();
                     this.projectiles[i] = null;
                  }
               }
            }
         }
      }
   }

   private void spawnShot(int angle) {
      // Starts the missile on a 38-pixel circle around posX + 17, posY at the given angle.
      int x = super.posX + 17 + GameUtils.roundToInt(38 * FixedMath.cos(angle));
      int y = super.posY + GameUtils.roundToInt(38 * FixedMath.sin(angle));
      Missile missile = new Missile(x, y, angle, (byte)4, 20);
      StageManager.addPendingSprite(missile);
   }

   public final void updateHitboxes() {
      // Taken from the sprite map once and kept; later calls change nothing.
      if(super.hitBox == null) {
         super.hitBox = super.sprite.getMap().getFrameRect(1, 0, 0, 0, 0, 0, 0, 0, 0);
      }

   }

   /**
    * Rows: state 0 uses 1, 2 uses 8, 3 uses 8 reversed, and 78 uses 0 when rising or 2 when
    * sinking; with dir 0 the row stays as it was.
    */
   public final void setState2(byte newState) {
      super.state = newState;
      boolean paused = false;
      switch(newState) {
      case 0:
         super.phase = 1;
         break;
      case 2:
         super.phase = 8;
         break;
      case 3:
         System.out.println("7777777777777777777777777777");
         super.phase = 8;
         paused = true;
         this.tryFire();
         new Vector();
         // The state 3 branch of onCollide fills these slots.
         this.projectiles = new TileAnimator[6];
         this.projXOffsets = new int[6];
         this.projYOffsets = new int[6];
         this.projCount = 0;
         if(GameUtils.isNotEmpty(StageManager.actors)) {
            for(int i = 0; i < StageManager.actors.size(); ++i) {
               Creature actor;
               if((actor = (Creature)StageManager.actors.elementAt(i)).pose != 10) {
                  actor.onDeath();
               }
            }
         }
         break;
      case 78:
         if(this.dir == 2) {
            super.phase = 0;
            break;
         }

         if(this.dir == 1) {
            super.phase = 2;
         }
         break;
      default:
         break;
      }

      super.sprite.setRow(super.phase);
      super.sprite.setReverse(paused);
   }

   public final void draw(Painter g) {
      if(sharedSheet != null) {
         ScreenOffset offset;
         // Every animator advances right after it is drawn, so animation speed follows draw calls.
         int shiftX = -(offset = Camera.getPosition()).offsetX;
         if(super.state != 3) {
            super.sprite.drawAt(g, super.posX + shiftX, super.posY - offset.offsetY);
            super.sprite.advance();
            this.sideSprite.drawAt(g, super.posX + shiftX, super.posY - offset.offsetY);
            this.sideSprite.advance();
            this.attackSprite.drawAt(g, super.posX + shiftX, super.posY - offset.offsetY);
            this.attackSprite.advance();
            if(this.phase2 == 2 && this.burstCount % 2 == 1) {
               return;
            }
         } else {
            super.sprite.drawAt(g, super.posX + shiftX, super.posY - offset.offsetY);
            super.sprite.advance();
            if(this.projectiles != null) {
               for(int i = 0; i < this.projectiles.length; ++i) {
                  if(this.projectiles[i] != null) {
                     this.projectiles[i].drawAt(g, this.projXOffsets[i] + super.posX + shiftX, this.projYOffsets[i] + super.posY - offset.offsetY);
                     this.projectiles[i].advance();
                  }
               }
            }
         }

      }
   }

   public final void release() {
      StageManager.disposeSprite(this.sideSprite);
      this.sideSprite = null;
      StageManager.disposeSprite(this.attackSprite);
      this.attackSprite = null;
      StageManager.disposeSprite(this.headSprite);
      this.headSprite = null;
      // Since the sheet is static, this affects every Boss, not just this one.
      StageManager.disposeData(sharedSheet);
      sharedSheet = null;
      super.release();
   }

   static {
      // Both tables hold layers 1 to 11 odd, so layer n maps to slot (n - 1) / 2.
      rightFrames = new short[]{(short)1, (short)3, (short)5, (short)7, (short)9, (short)11};
      leftFrames = new short[]{(short)1, (short)3, (short)5, (short)7, (short)9, (short)11};
      // Calls to wait before the first attack.
      attackDelay = GameCore.frameRate;
   }
}
