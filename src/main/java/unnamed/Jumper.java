/*
 * Drives a jumping enemy whose target is its animator. Each onUpdate steps the current state, and
 * setState2 maps every state to a collision mask that is also the sprite row. From walking it
 * winds up and leaps when the target is 12 to 92 pixels ahead and hasClearPath passes. onStart
 * then attaches it to the target and switches to clinging, which ends on a key tap or target
 * animation 18. The overlapsOther, canSwim, isHittable, onHit and onEnd overrides answer the
 * ActorAi decision step.
 */
package unnamed;

/**
 * Jumper enemy: walks, leaps onto the target when it is close ahead and the
 * path is clear, clings to it and drops off again.
 *
 * STATE MACHINE
 * =============
 * 0x00 waiting, then idle
 * 0x01 walking, leaps when the target is in reach
 * 0x02 physics
 * 0x04 finishing its animation
 * 0x50 wind-up before the leap
 * 0x51 leaping
 * 0x52 landed
 * 0x53 / 0x54 clinging to the target
 * 0x55 dropping off
 * 0x57 idle
 * 0x58 walking away
 */
final class Jumper extends Actor {
    /**
     * Vertical speed per leap frame, indexed by frameCount2 in state 0x51: upward (negative)
     * first, then falling, clamped to the last entry so the fall settles at 10 per tick.
     */
    private static byte[] jumpSpeeds = { -10, -7, -5, -3, -2,  1,  3,  5, 10};

    /**
     * Ticks spent in waiting state 0x00 before going idle, compared with frameCount2.
     */
    private static int chargeTicks = GameScreen.fps * 3;
    /**
     * Minimum tickCounter, fps × 4, before clinging restarts as 0x54; at 30 fps, for example, that
     * is 120 ticks.
     */
    private static int cooldownTicks = GameScreen.fps << 2;

    /**
     * Counts every onUpdate call in any state and is reset only when clinging restarts, so the
     * cooldown can already be met when clinging begins.
     */
    private int tickCounter = 0;
    /**
     * Shared by all jumpers: incremented in loadSprite and decremented in release.
     */
    private static int activeCount = 0;

    // True for the sprite rows 0, 1 and 13
    public final boolean canWalk() { return (this.collisionMask == 0) || (this.collisionMask == 1) || (this.collisionMask == 13); }

    @Override
    public final void onUpdate() {

        this.tickCounter++;

        switch (this.state) {
            case 0x00: // Waiting
                this.frameCount2++;
                this.velX = 0;

                if (this.frameCount2 >= chargeTicks)
                    this.setState2((byte) 0x57);
            break;

            case 0x01: { // Walking
                if (!this.hidden) {
                    // Direction comes from isHidden(): -1 when true, +1 otherwise. Speed is 5 plus
                    // randomRange(-2, 2), re-rolled every tick. The leap check needs render state
                    // 8 with the target at least 12 but under 92 pixels to the left (posX 200
                    // accepts 108 to 187), or state 2 with the mirrored window to the right, and a
                    // clear path.
                    this.velX = (this.isHidden() ? -1 : 1) * (5 + RandomUtil.randomRange(-2, 2));

                    // Leap when the target is in reach ahead and the path is clear
                    if(this.renderState == 8 && this.animator.posX >= this.posX - 92 && this.animator.posX < this.posX - 12 && this.hasClearPath()) this.setState2((byte) 0x50);
                    else if(this.renderState == 2  && this.animator.posX <= this.posX + 92 && this.animator.posX > this.posX + 12 && this.hasClearPath()) this.setState2((byte) 0x50);
                } else {
                    this.velX = 0;
                }
            break;
            }

            case 0x02: { // Physics
                this.updatePhysics();
            }
            break;

            case 0x04: {
                this.velX = 0;
                // Waits for sprite.isActive(). A dead, unhidden jumper then turns and walks away;
                // any other goes idle.
                if (this.sprite.isActive()) {
                	if(this.dead && !this.hidden) {
                		this.toggleRenderState();
                		this.setState2((byte) 0x58);
                	} else {
                		this.setState2((byte) 0x57);
                	}
                }
            }
            break;

            case 0x50: { // Wind-up
                this.velX = 0;
                if (this.isSpriteDone()) this.setState2((byte) 0x51);
            }
            break;

            case 0x51: // Leaping
                // Holding key code 2112 cancels the leap into dropping off and moves the jumper 10
                // down.
                if(GameScreen.isKeyHeld(2112)) {
                    this.setState2((byte) 0x55); this.posY += 10; return;
                }
                // Bit 4 of statusFlags ends the leap in landed, but only after at least one leap
                // frame has run.
                if (this.frameCount2 > 0 && (this.statusFlags & 4) != 0) {
                    this.setState2((byte) 0x52); return;
                }
                // frameCount2 is incremented before indexing. If it enters at 0, velY runs -7, -5,
                // -3, -2, 1, 3, 5, then 10 from the eighth frame on.
                this.frameCount2++;
                if (this.frameCount2 >= jumpSpeeds.length) this.frameCount2 = jumpSpeeds.length - 1;
                // Horizontal speed is a fixed 8 per tick, negative when the render state is 8.
                this.velX = (this.renderState == 8 ? -1: 1) << 3;
                this.velY = jumpSpeeds[this.frameCount2];
                return;

            case 0x52: // Landed
            if(this.isSpriteDone()) this.setState2((byte) 0x57);
            return;

            case 0x53: case 0x54: { // Clinging to the target
                this.velY = 0; this.velX = 0;
                // Pins the jumper beside the target every tick. With render state 8 it sits at
                // target posX + bounds[0] + bounds[2] + 7, otherwise at target posX + bounds[0] -
                // 7. Its top bound lines up with the target's top bound.
                if(this.renderState == 8)
                    this.posX = this.animator.posX + (this.bounds[0] + this.bounds[2] + 7);
                    else this.posX = this.animator.posX + ((this.bounds[0]) - 7);
                    this.posY = -(this.bounds[1]) + this.animator.posY + this.animator.bounds[1];
                    // Target animation 18 or a tap of key code 2112 throws it off into dropping,
                    // shifted down by GameUtils.halve(20).
                    if (this.animator.getAnimId() == 18 || GameScreen.isKeyTapped(2112)) {
                        this.setState2((byte) 0x55); this.posY += GameUtils.halve(20); return; }
                    // After the cooldown and a finished sprite, clinging restarts as 0x54 and
                    // tickCounter starts again from 0.
                    if(this.tickCounter >= cooldownTicks && this.isSpriteDone()) { this.setState2((byte) 0x54); tickCounter = 0; }
                return;
            }

            case 0x55: // Dropping off
                // Drops away from its facing at speed 5: rightward for render state 8, leftward
                // otherwise. Bit 4 of statusFlags returns it to waiting.
                this.velX = (this.renderState == 8 ? 1: -1) * (5);
                if ((this.statusFlags & 4) != 0) { this.setState2((byte) 0x00); }
                if(this.hidden) { this.velX = 0; return; }
                return;

            case 0x57: // Idle
                this.velX = 0;
            return;

            case 0x58: // Walking away
                // Walks its facing way for at most 10 ticks of frameCount2. Being hidden, or
                // statusFlags bit 0x2 or 0x8, ends it early; it then turns back and idles.
                int direction = this.renderState == 8 ? -1: 1;
                this.velX = direction * (5 + RandomUtil.randomRange(-2, 2));
                this.frameCount2++;

                boolean setState = this.hidden || this.frameCount2 >= 10 || (this.statusFlags & 0xa) != 0;

                if(setState) {
                    this.toggleRenderState(); this.setState2((byte) 0x57);
                    return;
                }
            break;

            default:
            break;
        }
    }

    @Override
    public final void onStart() {
        // Acts only when leaping or clinging. A leaping jumper sets the target's render state from
        // isHidden() and damages it by scaleWidth of getFrameCount(). Unless the target's
        // animation id is 40, it attaches itself, sets flag 2112, switches to clinging 0x54 and
        // stops; with 40 the target only blinks.
        if(this.state == 0x51) {
            this.animator.setRenderState(this.isHidden() ? (byte) 2 : (byte) 8);
            int damage = GameScreen.scaleWidth(this.getFrameCount());
            this.animator.handleDamage(damage);
            this.animator.setFacing((byte) 4);
            this.animator.isBlinking = false;
            if(this.animator.getAnimId() != 40) {
                this.animator.setAttachedTarget(this); GameState.setFlags(2112);
                this.setState2((byte) 0x54); this.animator.isEjecting = true; this.velY = this.velX = 0;
            } else this.animator.isBlinking = true;
        } else if(this.state == 0x53 || this.state == 0x54) this.animator.isBlinking = false;
    }

    @Override
    public final void moveBy(int x, int y) {
        this.posX += x; this.posY += y; this.refreshCollision();
    }

    public Jumper(ActorManager manager, SpawnInfo spawn) {
        super(manager, spawn);
        this.width = 27;
        // loadSprite must run before setState2, which sets the row and reverse on this.sprite.
        this.loadSprite();
        this.setState2((byte) 0x57);
        this.setController(new ActorController(this));
        this.activate();
    }

    @Override
    public final void loadSprite() {
        // Replaces the sprite set by the base class. activeCount rises by one per call, so it
        // balances only with one release per load.
        super.loadSprite();
        this.sprite = new AiState(GameState.loadActorData(2));
        activeCount++;
        this.drawLayer = 1;
    }

    @Override
    public final void release() {
        super.release();
        activeCount--;
    }

    public final boolean isGrabbable() { return true; }

    /**
     * Both rectangles get the same x span (1000 wide at 1000), so only the vertical bounds spans
     * decide the result.
     */
    @Override public final boolean overlapsOther() {
        return GameUtils.rectsOverlap(1000, this.posY + this.bounds[1], 1000, this.bounds[3],
        1000, this.animator.posY + this.animator.bounds[1], 1000, this.animator.bounds[3]); }

        @Override public final boolean canSwim() {
        // Outside walking, true while the target is inside a 176-pixel window: for render state 8
        // from posX - 112 to posX + 64, otherwise from posX - 64 to posX + 112.
        if(this.state == 0x01) return false;
        int side = this.renderState == 8 ? 112: 64;
        return this.animator.posX >= this.posX - side && this.animator.posX <= this.posX - side + 176; }

        /**
         * A walking jumper goes idle; other states are kept.
         */
        @Override public final void onEnd() { if(this.state == 0x01) this.setState2((byte) 0x57); }

        @Override public final void onHit() { this.setState2((byte) 0x01); }

        /**
         * Side effect: sets the target's facing to 4 before returning frameCount.
         */
        @Override public final int getFrameCount() { this.animator.setFacing((byte) 4); return this.frameCount; }

        /**
         * True when the target is within 12 pixels on the side the render state points to. State 8
         * needs posX - 12 ≤ target posX ≤ posX; state 2 needs posX ≤ target posX ≤ posX + 12. In
         * ActorAi this makes the jumper die.
         */
        @Override public final boolean isHittable() {
            if(this.renderState == 8) {
                if(this.posX >= this.animator.posX && this.posX - 12 <= this.animator.posX) return true;
            } else if(this.renderState == 2) {
                if(this.posX <= this.animator.posX && this.posX + 12 >= this.animator.posX) return true;
            }
            return false;
        }

        @Override public final boolean canAct() { return !this.inactive && (this.state == 0x57 || this.state == 0x01); }

        // ===== STATE MACHINE =====
        @Override public final void setState2(byte newState) {
            // Every transition resets drawLayer to 0 and dead to false. The switch sets the
            // collision mask, which is also the sprite row, so canWalk holds for masks 0 and 1
            // (waiting, idle, walking, walking away).
            super.setState2(newState); boolean reverse = false;
            this.drawLayer = 0; this.dead = false;

            switch (newState) {
                case 0x00: case 0x57: this.collisionMask = 0x0; reverse = true; break;
                case 0x58: case 0x01: this.collisionMask = 0x1; reverse = true; break;
                case 0x02: this.collisionMask = 0x8; break;
                case 0x04: this.collisionMask = 0xA; break;
                case 0x50: this.collisionMask = 0x2; break;
                case 0x51: this.collisionMask = 0x3; this.drawLayer = 1; reverse = true; break;
                case 0x52: this.collisionMask = 0x4; break;
                case 0x53: this.collisionMask = 0x5; this.drawLayer = 1; break;
                case 0x54: this.collisionMask = 0x6; reverse = true; break;
                case 0x55: this.collisionMask = 0x7; break;

                // Spawns debris and, if the target is attached to this jumper, clears that
                // attachment; onUpdate has no case for 0x03.
                case 0x03: this.collisionMask = 0x9; this.spawnDebris();
                if(this.animator.attachedTarget != null && this.animator.attachedTarget.equals(this))
                    this.animator.clearAttachment(); break;
            }
            this.sprite.setRow(this.collisionMask);
            this.sprite.setReverse(reverse);
        }

        /**
         * Always false, so ActorAi never calls onReset for a jumper.
         */
        @Override public final boolean reachedTarget() { return false; }

        private boolean hasClearPath() {
            int minX = FixedTrig.min(this.posX, this.animator.posX) / TileMap.collisionTileWidth;
            int maxX = FixedTrig.max(this.posX, this.animator.posX) / TileMap.collisionTileWidth;

            int startY = (this.posY - 72) / TileMap.collisionTileHeight;
            int endY = this.posY / TileMap.collisionTileHeight;

            boolean path = true; short tile;

            // Check wall collisions between
            for (int x = minX; x <= maxX; x++) {
                // Scans upward from one row above endY to one row above startY, never past row 0.
                // A tile whose low byte is 0xFF blocks. The break leaves only the inner loop, but
                // path stays false.
                for (int y = endY - 1; y >= 0 && y >= startY - 1; y--) {
                    tile = GameState.getTile(x, y);
                    int effectiveTile = tile & 0xFF;
                    if (effectiveTile == 0xFF) {
                        path = false;break;
                    }
                }
            }

            // Check the tiles below; any 0x6000 flag blocks the leap
            if(path) {
                // Checks four rows from endY down, one column wider on each side; any tile with a
                // bit of 0x6000 set rejects the leap.
                for(int y = endY; y < endY + 4; y++) {
                    for(int x = minX - 1; x <= maxX + 1; x++) {
                        tile = GameState.getTile(x, y);
                        if((tile & 0x6000) != 0) { return false; }
                    }
                }
            }

            return path;
        }
    }
