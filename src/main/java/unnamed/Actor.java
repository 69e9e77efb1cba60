/*
 * Base game object holding a position and its previous value, per-step deltas, energy, a state
 * byte and an optional sprite. Callers set dx and dy, then applyMovement shifts the position while
 * saving the old one, updateMoveFlags turns the signs of the deltas into direction bits, and
 * clampToMap pulls the hit box back inside the stage and camera limits. updateFallDamage compares
 * posY with the height where the current fall began. draw renders the sprite relative to the
 * camera and then advances it. The static flags enabled, paused and muted are shared by every
 * actor.
 */
package unnamed;

public class Actor implements GameConstants {
   public int slot;
   public static boolean enabled = true;
   public boolean visible;
   public static boolean paused = false;
   public static boolean muted = false;
   /**
    * setState copies the old value into prevState before replacing it.
    */
   protected byte state;
   protected byte facing;
   protected byte prevState;
   protected byte phase;
   protected int posX;
   protected int posY;
   protected int prevX;
   protected int prevY;
   public int energy;
   public byte animFrame;
   public boolean dead;
   public byte animTimer;
   public int speed = 4;
   public boolean hit;
   public int pose;
   public int lives;
   /**
    * Cap used by rechargeEnergy; it stays 0 until initEnergy runs, so a recharge before then
    * clamps energy to 0.
    */
   protected int maxEnergy = 0;
   public boolean blinking = false;
   public boolean locked = false;
   public int dx;
   public int dy;
   /**
    * Direction bits set by updateMoveFlags: 2 for positive dx, 8 for negative dx, 4 for positive
    * dy, 1 for negative dy.
    */
   public byte moveFlags;
   public byte mode;
   public byte hitMask;
   public Player2 partner;
   /**
    * Bit 4 is read by isSolid and by updateFallDamage.
    */
   public byte statusFlags;
   public TileAnimator sprite;
   /**
    * Damage tier already charged during the current fall; -1 means none yet.
    */
   int stepIndex = 0;
   /**
    * The posY at which the current fall began, kept up to date by updateFallDamage.
    */
   public int waitStart;
   public short[][] frameData;
   public short[][] maskData;
   public short[] hitBox;
   Actor owner;
   boolean hitWall = false;

   /**
    * Also sets the previous position, so the jump leaves no movement step behind.
    */
   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
      this.prevX = x;
      this.prevY = y;
   }

   /**
    * Adds signed byte values, so bytes stored as negative lower the total; null gives 0.
    */
   public static int sumBytes(byte[] arr) {
      if (arr == null) {
         return 0;
      } else {
         int total = 0;

         for (int i = 0; i < arr.length; i++) {
            total += arr[i];
         }

         return total;
      }
   }

   public byte getPriority() {
      return 0;
   }

   public final void setAnimFrame(byte frame) {
      this.animFrame = frame;
   }

   public final void setAnimTimer(byte timer) {
      this.animTimer = timer;
   }

   public final boolean isSolid() {
      return (this.statusFlags & 4) != 0;
   }

   public final int getEnergy() {
      return this.energy;
   }

   public final short[][] getFrameData() {
      return this.frameData;
   }

   public final short[][] getMaskData() {
      return this.maskData;
   }

   public final short[] getHitBox() {
      return this.hitBox;
   }

   public int getMaxSpeed() {
      return this.speed;
   }

   protected boolean isImmune() {
      return false;
   }

   /**
    * 8 becomes 2 and every other value becomes 8, so a first call from 0 gives 8.
    */
   public final void toggleMode() {
      this.mode = (byte)(this.mode == 8 ? 2 : 8);
   }

   /**
    * Example: dx 3 and dy -1 give 2 | 1 = 3; zero deltas leave 0.
    */
   public void updateMoveFlags() {
      this.moveFlags = 0;
      if (this.dx > 0) {
         this.moveFlags |= 2;
         this.moveFlags = (byte)(this.moveFlags & -9);
      } else if (this.dx < 0) {
         this.moveFlags |= 8;
         this.moveFlags = (byte)(this.moveFlags & -3);
      }

      if (this.dy > 0) {
         this.moveFlags |= 4;
         this.moveFlags = (byte)(this.moveFlags & -2);
      } else if (this.dy < 0) {
         this.moveFlags |= 1;
         this.moveFlags = (byte)(this.moveFlags & -5);
      }
   }

   public final void setSlot(int slot) {
      this.slot = slot;
   }

   public void clearDelta() {
      this.dx = 0;
      this.dy = 0;
   }

   public void flagSpriteDirty() {
      if (this.sprite != null) {
         this.sprite.setPaused(true);
      }
   }

   public final boolean isSpriteAnimating() {
      return this.sprite != null && this.sprite.isMoving();
   }

   /**
    * There is no floor, so energy may go below 0.
    */
   public final void reduceEnergy(int dmg) {
      this.energy -= dmg;
   }

   public final void rechargeEnergy(int amt) {
      this.energy += amt;
      if (this.energy >= this.maxEnergy) {
         this.energy = this.maxEnergy;
      }
   }

   /**
    * The maximum comes from GameCore.scaleY(trackId), and energy starts full.
    */
   public final void initEnergy(int trackId) {
      this.maxEnergy = GameCore.scaleY(trackId);
      this.energy = this.maxEnergy;
   }

   public boolean isVisible() {
      return this.visible;
   }

   public final boolean isAlternateMode() {
      return this.mode == 8;
   }

   // Damage grows with the height fallen since the actor last stood on solid ground.
   public void updateFallDamage() {
      // Actors with no energy left or in state 18 are skipped, and waitStart and stepIndex stay
      // unchanged.
      if (this.energy > 0 && this.state != 18) {
         if ((this.statusFlags & 4) != 0) {
            this.waitStart = this.posY;
            this.stepIndex = -1;
         } else if (this.waitStart >= this.posY) {
            this.waitStart = this.posY;
            this.stepIndex = -1;
         } else {
            // Example: a first call past 384 with fallDist 400 gives tier 0, costs 99 and sets
            // stepIndex to 0. A later fallDist of 440 gives tier 2 and costs 50 * 2 = 100 more. At
            // 576 or beyond, all remaining energy is removed.
            int fallDist = this.posY - this.waitStart;
            if (fallDist >= 576) {
               this.reduceEnergy(this.energy);
            } else if (fallDist >= 384) {
               int tier = (fallDist - 384) / 24;
               if (tier > this.stepIndex) {
                  // The first tier costs a flat 99 and only advances stepIndex to 0, even when
                  // tier is already higher. The gap is charged on the next call.
                  if (this.stepIndex == -1) {
                     this.reduceEnergy(99);
                     this.stepIndex++;
                  } else {
                     int count = tier - this.stepIndex;
                     this.reduceEnergy(50 * count);
                     this.stepIndex = tier;
                  }
               }
            }
         }
      }
   }

   /**
    * Returns true only when dx is nonzero and every probed tile in the swept box is 0; a dx of 0
    * gives false. The probe sits 10 pixels below posY and steps by the tile size. It includes the
    * bottom row but stops before xEnd. hbox is read as x offset, y offset, width, height.
    */
   public final boolean checkCollision(int dx, int dy, short[] hbox) {
      boolean flag = false;
      int nx = this.posX + dx;
      int ny = this.posY + 10;
      if (dx != 0) {
         int xStart = nx;
         int xEnd = nx + hbox[2];
         // Moving left scans from the box's x offset; moving right scans from nx itself.
         if (dx < 0) {
            xStart = nx + hbox[0];
            xEnd = nx + hbox[0] + hbox[2];
         }

         flag = true;

         for (int x = xStart; x < xEnd; x += TileMap.tileWidthDivisor) {
            for (int y = ny + hbox[1]; y <= ny + hbox[1] + hbox[3]; y += TileMap.tileHeightDivisor) {
               if (StageManager.getTileAtPixel(x, y) != 0) {
                  return false;
               }
            }
         }
      }

      return flag;
   }

   public void clearStatus() {
      this.statusFlags = 0;
   }

   public void onMove() {
   }

   /**
    * Besides returning posX, sets the camera focus to half the screen width on each call.
    */
   public int getPosX() {
      Camera.setFocusX(GameConstants.WIDTH / 2);
      return this.posX;
   }

   public int getCenterY() {
      return this.posY + GameConstants.HEIGHT / 2;
   }

   public Actor() {
   }

   public final byte getState() {
      return this.state;
   }

   public Actor(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   /**
    * Saves the old position first, so prevX and prevY hold where the actor stood before this step.
    */
   public void applyMovement() {
      this.prevX = this.posX;
      this.prevY = this.posY;
      this.posX += this.dx;
      this.posY += this.dy;
   }

   public void onCollide() {
   }

   public final void setOwner(Actor actor) {
      this.owner = actor;
   }

   public void onStart() {
   }

   // Keeps the hit box inside the stage and, when set, the camera bounds.
   public void clampToMap() {
      if (this.hitBox != null) {
         // During a cutscene or boss stage, the right stage edge is not enforced and the
         // camera-left clamp leaves a 7-pixel margin.
         if (!StageManager.cutsceneActive && !StageManager.bossStageActive) {
            this.hitWall = false;
            int boxLeft = this.posX + this.hitBox[0];
            int boxTop = this.posY + this.hitBox[1];
            // boxRight is the last pixel column inside the box. All three box edges are taken
            // before any clamping, so the camera checks use the unclamped values.
            int boxRight = this.posX + this.hitBox[2] + this.hitBox[0] - 1;
            // Example: hitBox[0] of -8 and posX of 5 give boxLeft -3, so posX becomes 8 and the
            // box starts at pixel 0.
            if (boxLeft < 0) {
               this.posX = -this.hitBox[0];
               this.hitWall = true;
            } else if (boxRight > StageManager.stageMap.getPixelWidth() - 1) {
               this.posX = StageManager.stageMap.getPixelWidth() - 1 - this.hitBox[0] - this.hitBox[2];
               this.hitWall = true;
            }

            if (Camera.hasBounds) {
               if (boxLeft < Camera.boundsLeft) {
                  this.posX = Camera.boundsLeft - this.hitBox[0];
                  this.hitWall = true;
               } else if (boxRight > Camera.boundsRight - 1) {
                  this.posX = Camera.boundsRight - 1 - this.hitBox[0] - this.hitBox[2];
                  this.hitWall = true;
               }
            }

            // prevY is set one above posY, so after the push the last step reads as a one-pixel
            // move down.
            if (this.posY < 0) {
               this.posY = 2;
               this.prevY = this.posY - 1;
            }

            if (boxTop < 0) {
               this.posY = -this.hitBox[1];
               this.prevY = this.posY - 1;
            }
         } else {
            this.hitWall = false;
            int boxLeft = this.posX + this.hitBox[0];
            int boxTop = this.posY + this.hitBox[1];
            int boxRight = this.posX + this.hitBox[2] + this.hitBox[0] - 1;
            if (boxLeft < 0) {
               this.posX = -this.hitBox[0];
               this.hitWall = true;
            }

            if (Camera.hasBounds) {
               if (boxLeft < Camera.boundsLeft) {
                  this.posX = Camera.boundsLeft - this.hitBox[0] + 7;
                  this.hitWall = true;
               } else if (boxRight > Camera.boundsRight - 1) {
                  this.posX = Camera.boundsRight - 1 - this.hitBox[0] - this.hitBox[2];
                  this.hitWall = true;
               }
            }

            if (this.posY < 0) {
               this.posY = 2;
               this.prevY = this.posY - 1;
            }

            if (boxTop < 0) {
               this.posY = -this.hitBox[1];
               this.prevY = this.posY - 1;
            }
         }
      }
   }

   public final void setMode(byte m) {
      this.mode = m;
   }

   /**
    * Screen position is world position minus the camera offset; advance runs once per draw.
    */
   public void draw(Painter g) {
      if (this.sprite != null) {
         ScreenOffset off = Camera.getPosition();
         this.sprite.drawAt(g, this.posX - off.offsetX, this.posY - off.offsetY);
         this.sprite.advance();
      }
   }

   public boolean shouldRemove() {
      return false;
   }

   public void setState(byte st) {
      this.prevState = this.state;
      this.state = st;
   }

   /**
    * Unlike applyMovement, this leaves prevX and prevY untouched and calls the onMove hook.
    */
   public void move(int dx, int dy) {
      this.posX += dx;
      this.posY += dy;
      this.onMove();
   }

   /**
    * Clears the sprite before dropping it, then detaches the owner.
    */
   public void release() {
      if (this.sprite != null) {
         this.sprite.clear();
         this.sprite = null;
      }

      this.owner = null;
   }
}
