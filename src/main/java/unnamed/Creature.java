/*
 * Base class for world creatures built on Actor: each tick onCollide refreshes the hit box,
 * applies a default downward pull, runs the onStart2 hook, then updatePhysics (clamp velocity,
 * applyMovement, updateMoveFlags, tile collision sweeps), the step listener, onPostUpdate and the
 * fall-off-map check. Byte state codes change through setState2, which resets frameCount and
 * hitMask and recomputes the hit box; kill enters state 3, which isDying reports and which stops
 * physics. Scripted motions come from the speed and offset tables in updateAnimation. hurt and
 * tryFire handle damage, reward scoring and effect spawning, and draw adds a cooldown-timed
 * overlay animation above the sprite.
 */
package unnamed;

import java.util.Vector;

public abstract class Creature extends Actor {
    /**
     * Written by findTileBlock on every probe and read by resolveCollisions to snap the position
     * to the last probed tile; both are reset to 0 at the start of each sweep pass.
     */
    private int collisionTileCol = 0;
    private int collisionTileRow = 0;
    /**
     * Set only by the stats constructor, when stats.health is 0.
     */
    boolean atEnd;
    public boolean hidden;
    public boolean pressed;
    public boolean flipped = false;
    public short speedCap = 0;
    Updatable onStepListener;
    public int jumpTimer;
    public int ladderTimer;
    public boolean grounded = false;
    public int frameCount;
    /**
     * Derived from stats.armor in the stats constructor (0 gives 1, 1 gives 0, anything else gives
     * 2); it is compared with the partner's weapon in tryFire, gates the overlay in draw and hurt,
     * selects the overlay animation column and is passed to spawned particles.
     */
    byte facing2 = 0;
    /**
     * Set by setReaction and cleared by hurt; tryFire gives its bonus and particles only when it
     * equals 2.
     */
    byte damageSource = 0;
    /**
     * Score amount used by tryFire; filled from stats.cooldown.
     */
    short lives2;
    public byte spawnType;
    boolean paused2 = false;
    private Creature leader;
    boolean locked2 = false;
    /**
     * Walk speed per tick when animFrame is 0, indexed by animTimer; the index is clamped to the
     * last entry, so speed decays 4, 3, 3, 2, ... and then stays at 0.
     */
    private static final byte[] WALK_SPEED_STEPS = new byte[]{4, 3, 3, 2, 2, 1, 1, 0, 0, 0, 0};
	/**
	 * Horizontal speed magnitude per tick for the animFrame 2 motion; the sign comes from
	 * isAlternateMode.
	 */
	private static final byte[] CLIMB_SPEEDS = new byte[]{0, 4, 7, 5, 4, 2};
	/**
	 * Vertical step per tick for the animFrame 2 motion: negative entries move up first, and later
	 * ticks stay at the last entry, 11.
	 */
	private static final byte[] CLIMB_OFFSETS = new byte[]{0, -14, -6, 2, 7, 11};
	/**
	 * Horizontal speed magnitude per tick for the animFrame 1 motion; ticks past the end reuse the
	 * last entry, 8.
	 */
	private static final byte[] RUN_SPEEDS = new byte[]{0, 8, 10, 11, 10, 8, 10, 11, 10, 8};
	/**
	 * Vertical step per tick for the animFrame 1 motion, from -30 rising to 20, with 20 held after
	 * the table ends.
	 */
	private static final byte[] RUN_OFFSETS = new byte[]{0, -30, -10, -6, -2, -1, 1, 2, 6, 10, 20};
    private boolean airborne;
    private boolean destroyed;
    public boolean blocked = false;
    /**
     * Target point from setTarget; only the x entry is read, by stopAtTarget.
     */
    public int[] target = new int[2];
    /**
     * Cleared by setSuspended(true), which makes onCollide skip the whole tick; isEnabled reports
     * true while this is false.
     */
    boolean active = true;
    /**
     * Consumed by hurt when non-negative: the value is split into pendingCode % 100 and
     * pendingCode / 100 for the EffectSprite (305 gives 5 and 3) and then reset to 0.
     */
    private int pendingCode;
    /**
     * Overlay animation created by initAnimation, drawn in draw, and cleared and dropped in
     * release.
     */
    private TileAnimator animation;
    /**
     * Draw counter for the overlay; the overlay may show once it reaches 32.
     */
    private short cooldown = 0;

    public boolean isBlocked() {
        return false;
    }

    /**
     * Records the previous position first, because resolveCollisions sweeps the box between prev
     * and current position; the hit box is then refreshed and the onAdvance hook runs.
     */
    public void move(int delta_x, int delta_y) {
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.posX += delta_x;
        this.posY += delta_y;
        onMove();
        onAdvance();
    }

    public void onAdvance() {
    }

    /**
     * A living creature outside state 18 that has fallen more than 100 pixels below the map bottom
     * loses all its energy through hurt; for a map 480 pixels high, posY 581 triggers it. In every
     * other case Actor's own check runs.
     */
    public final void updateFallDamage() {
        if (super.energy > 0 && getState() != 18) {
            if (getState() == 18 || this.posY <= StageManager.stageMap.getPixelHeight() + 100) {
                super.updateFallDamage();
            } else {
                hurt(super.energy);
            }
        }
    }

    /**
     * Returns 8 when every creature in the lane is at or left of ref (posX <= ref.posX) and 2 when
     * every one is to its right; a mixed lane, or one that isNotEmpty rejects or that has a single
     * element, gives 0. Elements are cast to Creature.
     */
    public static byte getLaneDirection(Vector lane, Actor ref) {
        if (GameUtils.isNotEmpty(lane)) {
            int count = lane.size();
            if (count > 1) {
                boolean firstSide = ((Creature) lane.elementAt(0)).posX <= ref.posX;
                for (int idx = 1; idx < count; idx++) {
                    if (firstSide != (((Creature) lane.elementAt(idx)).posX <= ref.posX)) {
                        return (byte) 0;
                    }
                }
                return firstSide ? (byte) 8 : (byte) 2;
            }
        }
        return (byte) 0;
    }

    public boolean isFlying() {
        return false;
    }

    /**
     * Not active while paused or in state 0, 2, 3 or 4; notifyListener relies on this.
     */
    public boolean isActive() {
        return (this.paused2 || this.state == (byte) 2 || this.state == (byte) 3 || this.state == (byte) 0 || this.state == (byte) 4) ? false : true;
    }

    public final void setOwner(Player2 partner) {
        this.partner = partner;
    }

    public final boolean isDying() {
        return this.state == (byte) 3;
    }

    /**
     * Every horizontal argument is the fixed value 240, so only the vertical span of this hit box
     * and the partner's can change the result; partner must be set.
     */
    public boolean isCollidingWithTarget() {
        return GameUtils.overlaps(240, this.posY + this.hitBox[1], 240, this.hitBox[3], 240, this.partner.posY + this.partner.hitBox[1], 240, this.partner.hitBox[3]);
    }

    /**
     * prevState is updated only on a real change, so re-entering the current state keeps the older
     * prevState; frameCount and hitMask are still reset, and onMove rebuilds the hit box for the
     * new state.
     */
    public void setState2(byte state) {
        this.frameCount = 0;
        this.hitMask = (byte) 0;
        if (this.state != state) {
            this.prevState = this.state;
        }
        this.state = state;
        onMove();
        this.airborne = false;
    }

    public Creature() {
    }

    public Creature(int x, int y, byte mode) {
        super(x, y);
        this.mode = mode;
    }

    /**
     * Starting direction is mode 8 when stats.flags is 0 and mode 2 otherwise; waitStart copies
     * posY after the super constructor has placed the creature.
     */
    public Creature(Player2 partner, CharacterStats stats) {
        super(stats.power, stats.range);
        this.partner = partner;
        super.slot = stats.tier;
        this.mode = stats.flags == 0 ? (byte) 8 : (byte) 2;
        super.initEnergy(stats.speed);
        this.facing2 = (byte) 2;
        if (stats.armor == (byte) 0) {
            this.facing2 = (byte) 1;
        } else if (stats.armor == (byte) 1) {
            this.facing2 = (byte) 0;
        }
        super.speed = stats.level;
        this.jumpTimer = stats.health;
        this.lives2 = stats.cooldown;
        if (this.jumpTimer == 0) {
            this.atEnd = true;
        }
        super.waitStart = this.posY;
        this.spawnType = stats.type;
    }

    public final byte getStateCode() {
        return this.state;
    }

    public final void setStepListener(Updatable listener) {
        this.onStepListener = listener;
    }

    /**
     * The listener fires only when one is set, the creature is not paused, and isActive is true.
     */
    public void notifyListener() {
        if (!this.paused2 && this.onStepListener != null && isActive()) {
            this.onStepListener.update();
        }
    }

    public final void setPaused(boolean paused2) {
        this.paused2 = paused2;
    }

    public final void setLeader(Creature creature) {
        this.leader = null;
        this.leader = creature;
    }

    public final Creature getLeader() {
        return this.leader;
    }

    public final void setLocked(boolean lock) {
        this.locked2 = lock;
    }

    public boolean isSwimming() {
        return false;
    }

    public boolean isClimbing() {
        return false;
    }

    public boolean isFalling() {
        return false;
    }

    /**
     * Stops horizontal motion and starts a downward speed of 5; if isSpriteAnimating is true, the
     * creature goes back to idle, which may flip its mode.
     */
    public final void beginFall() {
        super.dx = (byte) 0;
        super.dy = (byte) 5;
        if (isSpriteAnimating()) {
            returnToIdle();
        }
    }

    /**
     * frameCount is reset by setState2, so this returns to idle after the 16th call since the last
     * state change.
     */
    public final void incrementTimer() {
        this.frameCount++;
        if (this.frameCount >= 16) {
            returnToIdle();
        }
    }

    /**
     * Advances animTimer once per call and picks a motion by animFrame: 0 walks using
     * WALK_SPEED_STEPS, 2 and 1 follow the climb and run tables, and other values only finish when
     * isSpriteAnimating is true.
     */
    public void updateAnimation() {
        super.animTimer++;
        if (this.animFrame == (byte) 0) {
            if (super.animTimer >= WALK_SPEED_STEPS.length) {
                super.animTimer = (byte) (WALK_SPEED_STEPS.length - 1);
            }
            // Mode 8 walks toward positive x and any other mode toward negative x; at animTimer 3
            // in mode 8, dx is 2.
            super.dx = (byte) (WALK_SPEED_STEPS[super.animTimer] * (this.mode == (byte) 8 ? 1 : -1));
            if (!isFlying() && this.blocked) {
                // When blocked, the step from the previous table entry is undone (at animTimer 3
                // in mode 8, posX falls by WALK_SPEED_STEPS[2] = 3), and animTimer is set past the
                // end so later ticks clamp to the zero speed.
                this.posX -= WALK_SPEED_STEPS[super.animTimer - 1] * (this.mode == (byte) 8 ? 1 : -1);
                super.dx = (byte) 0;
                super.animTimer = (byte) WALK_SPEED_STEPS.length;
            }
        } else if (this.animFrame == (byte) 2) {
        	// Each table is clamped separately, so at animTimer 2 the motion is dx ±7 and dy -6,
        	// and from tick 5 on it holds ±2 and 11.
        	int index=super.animTimer >= CLIMB_SPEEDS.length
                    ? CLIMB_SPEEDS.length - 1 : super.animTimer;
            super.dx = (byte) (CLIMB_SPEEDS[index] * (isAlternateMode() ? 1 : -1));
            
            index= super.animTimer >= CLIMB_OFFSETS.length
                    ? CLIMB_OFFSETS.length - 1 : super.animTimer;
            super.dy = (byte)  CLIMB_OFFSETS[index];
            // After the first two ticks, any side hit reported by the last resolveCollisions pass
            // (statusFlags nonzero) ends the motion and returns to idle.
            if (super.animTimer > 1 && this.statusFlags != (short) 0) {
                super.dx = (byte) (super.dy = (byte) 0);
                this.locked = false;
                super.animTimer = 0;
                returnToIdle();
                return;
            }
            return;
        } else if (this.animFrame == (byte) 1) {
            int index = super.animTimer >= RUN_SPEEDS.length
                    ? RUN_SPEEDS.length - 1 : super.animTimer;
            super.dx = (byte) (RUN_SPEEDS[index] * (isAlternateMode() ? 1 : -1));
            index = super.animTimer >= RUN_OFFSETS.length
                    ? RUN_OFFSETS.length - 1 : super.animTimer;
            super.dy = (byte) RUN_OFFSETS[index];
            // Once isSolid holds after tick 1, the motion stops; the creature enters state 3 if
            // its energy is used up and state 9 otherwise.
            if (super.animTimer > 1 && isSolid()) {
                this.locked = false;
                super.animTimer = 0;
                super.dy = (byte) (super.dx = (byte) 0);
                if (super.energy <= 0) {
                    setState2((byte) 3);
                    return;
                } else {
                    setState2((byte) 9);
                    return;
                }
            }
            return;
        }
        if (isSpriteAnimating()) {
            this.locked = false;
            super.animTimer = 0;
            returnToIdle();
        }
    }

    public void onStart2() {
    }

    /**
     * A blocked flag from the last landing flips the walking direction before idle state 1 is
     * entered.
     */
    public void returnToIdle() {
        if (this.blocked) {
            toggleMode();
        }
        setState2((byte) 1);
    }

    protected final void applyVelocity() {
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.posX += super.dx;
        this.posY += super.dy;
    }

    /**
     * A dying creature (state 3) stays visible while isSpriteAnimating is true, even when visible
     * is false.
     */
    public boolean isVisible() {
        return super.visible || (this.state == (byte) 3 && isSpriteAnimating());
    }

    public final boolean isDestroyed() {
        return this.destroyed;
    }

    /**
     * Skipped entirely while grounded. Otherwise each sweep enabled by a moveFlags bit (8 left
     * edge, 2 right edge, 1 top, 4 bottom) walks the area swept between the previous and current
     * edge in tile-sized steps and probes findTileBlock with side code 1, 2, 4 or 8. The first hit
     * snaps the position to that tile's boundary and sets the matching statusFlags bit.
     */
    public void resolveCollisions() {
        if (this.grounded) {
            return;
        }
        this.statusFlags = 0;
        this.collisionTileRow = 0;
        this.collisionTileCol = 0;
        this.statusFlags &= ~8;
        if ((this.moveFlags & 8) != 0) {
            short[] hit = this.hitBox;
            int col = -1;
            int smallX = FixedMath.min(this.posX + hit[0], this.prevX + hit[0]);
            int smallY = FixedMath.min(this.posY + hit[1], this.prevY + hit[1]);
            int largeX = FixedMath.max(this.posX + hit[0], this.prevX + hit[0]);
            int largeY = FixedMath.max(this.prevY + hit[1] + hit[3] - 1, this.prevY + hit[1] + hit[3] - 1) - 1;
            int gridX = TileMap.tileWidthDivisor;
            int gridY = TileMap.tileHeightDivisor;
            int cellX;
            scanLeft:
            for (int x = largeX; x > smallX - gridX; x = cellX - gridX) {
                cellX = FixedMath.max(x, smallX);
                int cellY;
                if (this.prevY >= this.posY) {
                    for (int y = largeY; y > smallY - gridY; y = cellY - gridY) {
                        cellY = FixedMath.max(y, smallY);
                        if ((col = findTileBlock(cellX, cellY, (byte) 1)) != -1) {
                            break scanLeft;
                        }
                    }
                } else {
                    for (int y = smallY; y < largeY + gridY; y = cellY + gridY) {
                        cellY = FixedMath.min(y, largeY);
                        if ((col = findTileBlock(cellX, cellY, (byte) 1)) != -1) {
                            break scanLeft;
                        }
                    }
                }
            }
            if (col != -1) {
                // Puts the left edge one pixel past the tile's right boundary: for column 3, tile
                // width 16 and hitBox[0] 2, posX is 63 and the left edge is 65.
                this.posX = (this.collisionTileCol + 1) * TileMap.tileWidthDivisor - this.hitBox[0] + 1;
                this.statusFlags |= 8;
            }
        }
        this.statusFlags &= ~2;
        if ((this.moveFlags & 2) != 0) {
            short[] hit = this.hitBox;
            int col = -1;
            int smallX = FixedMath.min(this.posX + hit[0] + hit[2] - 1, this.prevX + hit[0] + hit[2] - 1);
            int smallY = FixedMath.min(this.prevY + hit[1], this.prevY + hit[1]);
            int largeX = FixedMath.max(this.posX + hit[0] + hit[2] - 1, this.prevX + hit[0] + hit[2] - 1);
            int largeY = FixedMath.max(this.prevY + hit[1] + hit[3] - 1, this.prevY + hit[1] + hit[3] - 1) - 1;
            int gridX = TileMap.tileWidthDivisor;
            int gridY = TileMap.tileHeightDivisor;
            int cellX;
            scanRight:
            for (int x = smallX; x < largeX + gridX; x = cellX + gridX) {
                cellX = FixedMath.min(x, largeX);
                int cellY;
                if (this.prevY >= this.posY) {
                    for (int y = largeY; y > smallY - gridY; y = cellY - gridY) {
                        cellY = FixedMath.max(y, smallY);
                        if ((col = findTileBlock(cellX, cellY, (byte) 2)) != -1) {
                            break scanRight;
                        }
                    }
                } else {
                    for (int y = smallY; y < largeY + gridY; y = cellY + gridY) {
                        cellY = FixedMath.min(y, largeY);
                        if ((col = findTileBlock(cellX, cellY, (byte) 2)) != -1) {
                            break scanRight;
                        }
                    }
                }
            }
            if (col != -1) {
                // Puts the right edge two pixels left of the tile's left boundary: for column 5,
                // width 16, hitBox[0] 2 and hitBox[2] 12, posX is 65 and the right edge is 78.
                this.posX = this.collisionTileCol * TileMap.tileWidthDivisor - this.hitBox[0] - this.hitBox[2] - 1;
                this.statusFlags |= 2;
            }
        }
        this.statusFlags &= ~1;
        if ((this.moveFlags & 1) != 0) {
            short[] hit = this.hitBox;
            int row = -1;
            int smallX = FixedMath.min(this.posX + hit[0], this.prevX + hit[0]);
            int smallY = FixedMath.min(this.posY + hit[1], this.prevY + hit[1]);
            int largeX = FixedMath.max(this.posX + hit[0] + hit[2] - 1, this.prevX + hit[0] + hit[2] - 1);
            int largeY = FixedMath.max(this.posY + hit[1], this.prevY + hit[1]);
            int gridX = TileMap.tileWidthDivisor;
            int gridY = TileMap.tileHeightDivisor;
            int cellY;
            scanUp:
            for (int y = largeY; y > smallY - gridY; y = cellY - gridY) {
                cellY = FixedMath.max(y, smallY);
                int cellX;
                if (this.prevX > this.posX) {
                    for (int x = largeX; x > smallX - gridX; x = cellX - gridX) {
                        cellX = FixedMath.max(x, smallX);
                        if ((row = findTileBlock(cellX, cellY, (byte) 4)) != -1) {
                            break scanUp;
                        }
                    }
                } else {
                    for (int x = smallX; x < largeX + gridX; x = cellX + gridX) {
                        cellX = FixedMath.min(x, largeX);
                        if ((row = findTileBlock(cellX, cellY, (byte) 4)) != -1) {
                            break scanUp;
                        }
                    }
                }
            }
            if (row != -1) {
                // The top edge lands on the first pixel below the blocking row, and vertical speed
                // is cancelled.
                this.posY = (this.collisionTileRow + 1) * TileMap.tileHeightDivisor - this.hitBox[1];
                super.dy = (byte) 0;
                this.statusFlags |= 1;
            }
        }
        this.statusFlags &= ~4;
        if ((this.moveFlags & 4) != 0) {
            short[] hit = this.hitBox;
            int row = -1;
            int smallX = FixedMath.min(this.posX + hit[0], this.prevX + hit[0]);
            int smallY = FixedMath.min(this.posY + hit[1] + hit[3] - 1, this.prevY + hit[1] + hit[3] - 1);
            int largeX = FixedMath.max(this.posX + hit[0] + hit[2] - 1, this.prevX + hit[0] + hit[2] - 1);
            int largeY = FixedMath.max(this.posY + hit[1] + hit[3], this.prevY + hit[1] + hit[3]);
            int gridX = TileMap.tileWidthDivisor;
            int gridY = TileMap.tileHeightDivisor;
            int cellY;
            scanDown:
            for (int y = smallY; y < largeY + gridY; y = cellY + gridY) {
                cellY = FixedMath.min(y, largeY);
                int cellX;
                if (this.prevX > this.posX) {
                    for (int x = largeX; x > smallX - gridX; x = cellX - gridX) {
                        cellX = FixedMath.max(x, smallX);
                        if ((row = findTileBlock(cellX, cellY, (byte) 8)) != -1) {
                            break scanDown;
                        }
                    }
                } else {
                    for (int x = smallX; x < largeX + gridX; x = cellX + gridX) {
                        cellX = FixedMath.min(x, largeX);
                        if ((row = findTileBlock(cellX, cellY, (byte) 8)) != -1) {
                            break scanDown;
                        }
                    }
                }
            }
            if (row != -1) {
                // The bottom edge lands on the blocking row's first pixel: for row 10, height 16,
                // hitBox[1] 0 and hitBox[3] 24, posY is 137 and the bottom edge is 160.
                this.posY = this.collisionTileRow * TileMap.tileHeightDivisor - this.hitBox[1] - this.hitBox[3] + 1;
                super.dy = (byte) 0;
                this.posX = (this.posX - this.prevX) * super.prevY / this.posY + this.prevX;
                // For walkers standing on an empty tile, the tile two pixels beyond the hit box in
                // the facing direction is checked; if that tile is empty too, blocked is set,
                // which makes updateAnimation undo a walk step and returnToIdle turn around.
                if (!isFlying()) {
                    int tileCol = this.posX / TileMap.tileWidthDivisor;
                    int tileRow = this.posY / TileMap.tileHeightDivisor;
                    if (StageManager.getTile(tileCol, tileRow) == (short) 0) {
                        boolean canSlideLeft = false;
                        boolean canSlideRight = false;
                        int targetCol = (this.posX + this.hitBox[0] - 2) / TileMap.tileWidthDivisor;
                        if (isAlternateMode() && StageManager.getTile(targetCol, tileRow) == (short) 0) {
                            canSlideLeft = true;
                        }
                        targetCol = (this.posX + this.hitBox[0] + this.hitBox[2] + 2) / TileMap.tileWidthDivisor;
                        if (!isAlternateMode() && StageManager.getTile(targetCol, tileRow) == (short) 0) {
                            canSlideRight = true;
                        }
                        if (canSlideLeft || canSlideRight) {
                            this.blocked = true;
                        }
                    }
                }
                this.statusFlags |= 4;
            }
        }
        // Hook for subclasses, run after every enabled sweep, whether or not anything was hit.
        onCollisionResolved();
    }

    public void updatePhysics() {
        // Cleared every tick so that only this tick's landing check can set it.
        this.blocked = false;
        if (this.state != (byte) 3) {
            // A nonzero speedCap acts as a lower y limit: reaching it calls onDeath, which by
            // default removes all energy.
            if (this.speedCap != (short) 0 && this.posY >= this.speedCap) {
                onDeath();
            }
            // Velocity is clamped before it is applied, and the move flags are computed before the
            // sweeps because resolveCollisions reads them.
            clampVelocity();
            applyMovement();
            updateMoveFlags();
            resolveCollisions();
        }
    }

    /**
     * Horizontal speed is limited to ±16, or ±24 while immune, and vertical speed to ±50, so both
     * stay within the byte fields.
     */
    protected void clampVelocity() {
        int damageThreshold;
        if (isImmune()) {
            damageThreshold = 24;
        } else {
            damageThreshold = 16;
        }
        if (super.dx > damageThreshold) {
            super.dx = (byte) damageThreshold;
        } else if (super.dx < (-damageThreshold)) {
            super.dx = (byte) (-damageThreshold);
        }
        if (super.dy > 50) {
            super.dy = (byte) 50;
        } else if (super.dy < -50) {
            super.dy = (byte) -50;
        }
    }

    public void startHurt() {
        super.dx = (byte) 0;
        setState2((byte) 4);
    }

    /**
     * Marks the creature destroyed and clears the overlay animation before Actor's own release
     * runs.
     */
    public void release() {
        this.destroyed = true;
        if (this.animation != null) {
            this.animation.clear();
            this.animation = null;
        }
        super.release();
    }

    public void onDeath() {
        hurt(super.energy);
    }

    /**
     * type is the particle count: the span from -24 to 24 is divided into type equal slices and
     * each particle gets a random x offset inside its own slice, so type 3 uses -24..-8, -8..8 and
     * 8..24. A count of 0 spawns nothing and never divides.
     */
    public final void spawnParticles(int type, int spawn_x, int spawn_y, boolean show_points) {
        for (int idx = 0; idx < type; idx++) {
            int offset = Rng.randomBetween(-24 + idx * 48 / type, -24 + (idx + 1) * 48 / type);
            SegmentedEnemy particle = new SegmentedEnemy(spawn_x + offset, spawn_y, this.partner, this.facing2, show_points);
            StageManager.addEffect(particle);
        }
    }

    /**
     * Every call adds lives2 to the attack score and records slot as owned; with damageSource 2
     * and facing2 matching the partner's weapon, it also adds double lives2 as a bonus.
     */
    public void tryFire() {
        int additive = 0;
        StageManager.addAttackScore(this.lives2);
        StageManager.addOwnedItem(super.slot);
        if (this.partner != null && this.damageSource == 2 && this.facing2 == this.partner.getWeapon()) {
            StageManager.addBonusScore(this.lives2 * 2);
        }
        int val;
        if (StageManager.getStageType() > 0 && this.damageSource == 2 && this.partner != null && this.partner.getWeapon() == this.facing2 && this.facing2 >= (byte) 0) {
            // On stages with a positive type this gives 0 to 3 particles, or 3 to 6 once
            // progress[0] is nonzero; none are spawned when the count is 0 or there is no hit box.
            val = Rng.randomBelow(123456) % 4;
            if (GameCore.progress[0] != 0) {
                additive = 3;
            }
            val += additive;
            if (val > 0 && getHitBox() != null) {
                spawnParticles(val, super.posX, super.posY, false);
            }
        }
    }

    public void onLanding() {
    }

    public void onIdle() {
    }

    public void onStop() {
    }

    /**
     * Rebuilds the hit box from the sprite map's frame rectangle for the current phase, using
     * palette mode 2 when mode is 2; frame and mask grids are refetched only when getNextTile
     * reports at least 1 or 2 tiles. With no sprite, nothing changes.
     */
    public void onMove() {
        if (this.sprite != null) {
            this.hitBox = null;
            int paletteMode = this.mode == (byte) 2 ? 2 : 0;
            this.hitBox = this.sprite.getMap().getFrameRect(1, this.phase, 0, 0, 0, 0, paletteMode, 0, 0);
            this.frameData = null;
            if (this.sprite.getNextTile() >= 1) {
                this.frameData = (short[][]) this.sprite.getTileGrid(0, super.posX, super.posY);
            }
            this.maskData = null;
            if (this.sprite.getNextTile() >= 2) {
                this.maskData = (short[][]) this.sprite.getTileGrid(1, super.posX, super.posY);
            }
        }
    }

    /**
     * Requires a sprite, since its pause state is toggled together with the active flag.
     */
    public final void setSuspended(boolean enable) {
        if (enable) {
            this.active = false;
            this.sprite.setPaused(true);
            return;
        }
        this.active = true;
        this.sprite.setPaused(false);
    }

    public final boolean isEnabled() {
        return !this.active;
    }

    public void onCollide() {
        if (this.active) {
            onMove();
            if (this.hitMask == 0) {
                // setState2 resets hitMask to 0, so after a state change a downward speed of 12 is
                // applied until hitMask is set again.
                super.dy = (byte) 12;
            }
            onStart2();
            updatePhysics();
            notifyListener();
            onPostUpdate();
            updateFallDamage();
        }
    }

    public void onPostUpdate() {
    }

    public void onCollisionResolved() {
    }

    /**
     * Snaps to target x and stops once the creature reaches or passes it in its direction of
     * motion: with target 100, a creature at 99 moving left snaps, and one at 104 moving left does
     * not. A creature with zero speed never snaps.
     */
    public boolean stopAtTarget() {
        int dx = this.target[0] - this.posX;
        if (super.dx < 0 && dx >= 0) {
            super.dx = (byte) 0;
            this.posX = this.target[0];
            return true;
        } else if (super.dx <= 0 || dx > 0) {
            return false;
        } else {
            super.dx = (byte) 0;
            this.posX = this.target[0];
            return true;
        }
    }

    public void onReset() {
    }

    public final void setCounter(int counter) {
        this.pendingCode = counter;
    }

    public final void setReaction(byte source) {
        this.damageSource = source;
    }

    public void kill() {
        setState2((byte) 3);
    }

    /**
     * State 13 absorbs the damage and only sets locked. Otherwise energy is reduced, and the
     * creature is killed when energy reaches 0 or below; if it survives, it enters state 2, may
     * show the pending effect, and has damageSource cleared.
     */
    public void hurt(int energy) {
        if (this.state == (byte) 13) {
            this.locked = true;
            return;
        }
        super.reduceEnergy(energy);
        if (super.energy <= 0) {
            kill();
        } else {
            setState2((byte) 2);
            if ((this.facing2 >= (byte) 0 || this.facing2 == (byte) -2) && this.pendingCode >= 0) {
                StageManager.addOverlaySprite(new EffectSprite(this, this.mode, this.pendingCode % 100, this.pendingCode / 100));
                this.pendingCode = 0;
            }
            this.locked = true;
            this.damageSource = 0;
        }
        // Any damage outside state 13 also stops horizontal motion.
        super.dx = (byte) 0;
    }

    public final void setTarget(int x, int y) {
        this.target[0] = x;
        this.target[1] = y;
    }

    /**
     * Starts the cooldown at 32 minus a random value r between 5 and 16, so the overlay can first
     * appear after r more draws.
     */
    public final void initAnimation() {
        this.animation = new TileAnimator(StageManager.getMonsterData(5));
        this.animation.setCol(this.facing2);
        this.cooldown = (short) (32 - Rng.randomBetween(5, 16));
    }

    public final void drawBase(Painter g) {
        super.draw(g);
    }

    /**
     * The sprite speed is 2 when mode has bit 2 set and 0 otherwise; the overlay is considered
     * only when a hit box exists and facing2 is non-negative.
     */
    public void draw(Painter g) {
        if (this.sprite != null) {
            this.sprite.setSpeed(0);
            if ((this.mode & 2) != 0) {
                this.sprite.setSpeed(2);
            }
            ScreenOffset view = Camera.getPosition();
            super.draw(g);
            if (this.hitBox != null && this.facing2 >= 0) {
                // the overlay animation appears once the cooldown has run out
                boolean showAnimation = false;
                if (this.animation != null) {
                    this.cooldown++;
                    if (hasTimer()) {
                        // At the cooldown limit, a moving animation restarts the wait at layer 0
                        // instead of being drawn; without a timer the layer is reset on every
                        // draw, so the overlay never shows.
                        if (this.cooldown >= 32) {
                            if (!this.animation.isMoving()) {
                                showAnimation = true;
                            } else {
                                this.cooldown = 0;
                                this.animation.setLayer(0);
                            }
                        }
                    } else {
                        this.animation.setLayer(0);
                    }
                }
                if (showAnimation) {
                    // Drawn in screen space, 5 pixels above the hit box top.
                    this.animation.drawAt(g, this.posX - view.offsetX, this.posY - view.offsetY + this.hitBox[1] - 5);
                    this.animation.advance();
                }
            }
        }
    }

    /**
     * The overlay animation is paused together with the sprite.
     */
    public final void flagSpriteDirty() {
        super.flagSpriteDirty();
        if (this.animation != null) {
            this.animation.setPaused(true);
        }
    }

    public boolean hasTimer() {
        return false;
    }

    /**
     * Returns the blocking tile value or -1. Outside cutscenes and boss stages, the collision map
     * is read: negative tile coordinates are clamped to 0, coordinates past the view give -1, and
     * the probed column and row are stored for snapping. Value 256 never blocks and 4096 enters
     * state 3 and returns. Value 16 blocks only on the downward sweep, while other values with a
     * nonzero low nibble whose low byte is not 255 are skipped on that sweep. Values 8192 and
     * 16384 never block.
     */
    private int findTileBlock(int x, int y, byte side) {
        if (!StageManager.cutsceneActive && !StageManager.bossStageActive) {
            int tile_x;
            int tile_y;
            short tileValue;
            int collisionMask = -1;
            tile_x = x / TileMap.tileWidthDivisor;
            tile_y = y / TileMap.tileHeightDivisor;
            if (tile_x < 0) {
                tile_x = 0;
            }
            if (tile_y < 0) {
                tile_y = 0;
            }
            if (tile_x >= StageManager.stageMap.viewWidth) {
                return -1;
            }
            if (tile_y >= StageManager.stageMap.viewHeight) {
                return -1;
            }
            this.collisionTileCol = tile_x;
            this.collisionTileRow = tile_y;
            tileValue = StageManager.stageMap.collisionMap[tile_x][tile_y];
            int[] tileArea = new int[]{tile_x * TileMap.tileWidthDivisor, tile_y * TileMap.tileHeightDivisor, TileMap.tileWidthDivisor, TileMap.tileHeightDivisor};
            int[] actorArea = new int[]{x + this.hitBox[0], y + this.hitBox[1], this.hitBox[2], this.hitBox[3]};
            if (!GameUtils.overlaps(actorArea, tileArea)) {
                return -1;
            }
            if (tileValue == (short) 256) {
                return -1;
            }
            if (tileValue != (short) 0) {
                if (tileValue == (short) 4096) {
                    setState2((byte) 3);
                    return tileValue;
                } else if (tileValue == (short) 16 && (byte) 8 == side) {
                    collisionMask = tileValue;
                } else if (tileValue != (short) 16 || (byte) 8 == side) {
                    if ((tileValue & 255) != 255 && (tileValue & 15) != 0) {
                        if (side == (byte) 8) {
                            return -1;
                        }
                    }
                    if (tileValue == (short) 8192 || tileValue == (short) 16384) {
                        collisionMask = -1;
                    } else {
                        collisionMask = tileValue;
                    }
                }
            }
            return collisionMask;
        }
        // During cutscenes or boss stages, tiles are read through StageManager.getTile and only
        // the row is checked against the view; every nonzero value blocks except 16 on sweeps
        // other than the downward one, and 4096 goes through setState instead of setState2.
        byte side2 = side;
        int y2 = y;
        int x2 = x;
        Creature creature2 = this;
        int collisionMask2 = -1;
        int tile_x2 = x2 / TileMap.tileWidthDivisor;
        int tile_y2 = y2 / TileMap.tileHeightDivisor;
        if (tile_x2 < 0) {
            tile_x2 = 0;
        }
        if (tile_y2 < 0) {
            tile_y2 = 0;
        }
        if (tile_y2 >= StageManager.stageMap.viewHeight) {
            return -1;
        }
        creature2.collisionTileCol = tile_x2;
        creature2.collisionTileRow = tile_y2;
        short mapTile = StageManager.getTile(tile_x2, tile_y2);
        int[] tileArea2 = new int[]{tile_x2 * TileMap.tileWidthDivisor, tile_y2 * TileMap.tileHeightDivisor, TileMap.tileWidthDivisor, TileMap.tileHeightDivisor};
        int[] actorArea2 = new int[]{x2 + creature2.hitBox[0], y2 + creature2.hitBox[1], creature2.hitBox[2], creature2.hitBox[3]};
        if (!GameUtils.overlaps(actorArea2, tileArea2)) {
            return -1;
        }
        if (mapTile != (short) 0) {
            if (mapTile == (short) 4096) {
                creature2.setState((byte) 3);
                collisionMask2 = mapTile;
            } else if (mapTile == (short) 16 && (byte) 8 == side2) {
                collisionMask2 = mapTile;
            } else if (mapTile != (short) 16 || (byte) 8 == side2) {
                collisionMask2 = mapTile;
            }
        }
        return collisionMask2;
    }
}
