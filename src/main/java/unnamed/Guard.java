/*
 * Runs a patrolling enemy as a state machine: onUpdate advances the current state each tick, and
 * the callbacks onLand, onHit, reverse and afterMove switch states from outside. setState2 is the
 * one place that turns a state number into the value stored in collisionMask, which also picks the
 * animation row in aiState, and it decides which states loop their animation. The guard walks back
 * and forth toward a target point, pauses, and turns when stepUp or a wall check fires. It dashes
 * at its target when level with it, and in mode 1 it stops to fire bursts of projectiles. A static
 * counter tracks guards set up through clearStatus and not yet released.
 */
package unnamed;

final class Guard extends Monster {
    /**
     * Set when the guard commits to a strike; onUpdate only switches into firing while it is set,
     * and dashes use it to detect overshooting the target.
     */
    private boolean attacking;
    /**
     * Cleared while pausing after stepUp and set again when walking resumes; canSwim reports
     * nothing while it is false.
     */
    private boolean ready = true;
    private static byte dashSpeed = (byte)Scale.halve(4);
    /**
     * Mode 0 guards use shortWait and other modes use longWait, half as long. These statics read
     * GameScreen.mfps once, when the class is initialised.
     */
    private static int shortWait = GameScreen.mfps;
    private static int longWait = GameScreen.mfps / 2;
    /**
     * Shots fired in the current burst; exactly three switches firing to state 68.
     */
    private int shotCount;
    /**
     * Raised in clearStatus and lowered in releaseSprite.
     */
    private static int liveCount = 0;
    /**
     * Length of the state 5 pause, four times mfps, counted in the inherited height field.
     */
    private static int pauseFrames = GameScreen.mfps << 2;
    /**
     * Ticks spent in state 67; it is reset whenever state 67 is entered.
     */
    private short shootTimer = 0;
    private byte mode;
    private static short walkSpeed = (short)Scale.halve(48);
    /**
     * Horizontal reach for canSwim.
     */
    private static short hitRange = (short)Scale.halve(144);
    /**
     * Copied into the inherited timer field and used by isHittable as its horizontal reach.
     */
    private static short chaseRange = (short)Scale.halve(48);
    /**
     * knockback and attackRange bound the gap for isInStrikeRange: the gap must exceed knockback
     * and be at most attackRange.
     */
    private static short knockback = (short)Scale.halve(64);
    private static short attackRange = (short)Scale.halve(160);
    private int shootInterval = 2 * GameScreen.mfps;

    /**
     * Starts walking with variant as the step size, with the first target one variant left when
     * isHidden holds and one variant right otherwise. clearStatus must run before setState2
     * because it creates the aiState that setState2 writes to.
     */
    public Guard(Player2 player, TextStyle style, byte mode) {
        super(player, style);
        this.attacking = false;
        super.width = 11;
        this.mode = mode;
        this.clearStatus();
        super.variant = walkSpeed;
        super.timer = chaseRange;
        this.setState2((byte)1);
        super.setTarget(super.posX + ((this.isHidden() ? -1 : 1) * super.variant), super.posY);
        this.updateFacing();
        this.setCallback(new ActorAi(this));
        this.initSprite();
    }

    /**
     * Moves the walk target one variant further on in the facing direction, where renderState 8
     * means left.
     */
    public final void afterMove() {
        super.setTarget(super.posX + (super.renderState == 8 ? -1 : 1) * super.variant, super.posY);
    }

    /**
     * Each call adds to liveCount and builds a fresh animation from monster data 0; resetting
     * drawLayer to 0 re-enables the one-time switch to state 14 in onLand.
     */
    public final void clearStatus() {
        super.clearStatus();
        ++liveCount;
        this.aiState = new AiState(GameState.getMonsterData(0));
        super.drawLayer = 0;
    }

    /**
     * In state 9 this drops the guard into state 10, where onUpdate calls startFalling. Otherwise
     * the guard resumes walking with a target two variants ahead, turning first if stepUp is set.
     */
    public final void reverse() {
        if(this.getState() == 9) {
            this.setState2((byte)10);
        } else {
            if(super.stepUp) {
                super.toggleRenderState();
            }

            this.ready = true;
            this.setState2((byte)1);
            super.setTarget(super.posX + super.variant * (super.renderState == 8 ? -2 : 2), super.posY);
        }
    }

    /**
     * Only states 1 and 12 get a fresh random speed, signed negative when renderState is 8; other
     * states keep velX as it is.
     */
    private void updateFacing() {
        if(this.state == 1) {
            super.velX = this.randomStep() * (super.renderState == 8 ? -1 : 1);
        } else if(this.state == 12) {
            super.velX = this.randomStep() * (super.renderState == 8 ? -1 : 1);
        }

    }

    /**
     * Enters state 6, where the guard stands still until the sprite finishes and then dashes.
     */
    public final void onHit() {
        this.attacking = true;
        this.setState2((byte)6);
    }

    public final void onEnd() {
        this.attacking = false;
    }

    public final void onLand() {
        // statusFlags & 10 tests bits 2 and 8, so either bit counts as blocked, just like hitWall.
        boolean blocked = this.hitWall || (super.statusFlags & 10) != 0;
        if(!blocked) {
            if(this.state == 0) {
                // Mode 0 waits mfps ticks and any other mode mfps / 2, counted by onUpdate in
                // frameCount2.
                int waitFrames = this.mode == 0 ? shortWait : longWait;
                if(super.frameCount2 >= waitFrames) {
                    super.frameCount2 = 0;
                    this.attacking = false;
                    if(super.stepUp) {
                        super.toggleRenderState();
                        this.setState2((byte)1);
                        this.setTarget(super.posX + super.variant * (super.renderState == 8 ? -2 : 2), super.posY);
                    } else if(!super.stepUp) {
                        // Facing is set from the horizontal positions so that the dash in state 12
                        // heads toward the target.
                        if(this.overlapsOther()) {
                            if(super.posX >= super.target.posX) {
                                super.renderState = 8;
                            } else {
                                super.renderState = 2;
                            }

                            this.attacking = true;
                            this.setState2((byte)12);
                        } else {
                            this.setState2((byte)1);
                            this.setTarget(super.posX + super.variant * (super.renderState == 8 ? -2 : 2), super.posY);
                            this.updateFacing();
                        }
                    }
                }
            }
        } else {
            // When blocked, the guard turns around, reverses its current speed and aims two
            // variants ahead in the new facing.
            super.toggleRenderState();
            super.velX = -super.velX;
            this.setTarget(super.posX + (super.variant << 1) * (super.renderState == 8 ? -1 : 1), super.posY);
            this.attacking = false;
        }

        // State 14 is entered at most once per drawLayer reset, since state 14 sets drawLayer to
        // 1. It is skipped when energy is spent or isFlagged holds, and in state 2 also when
        // collisionMask is 14 or facing is 2.
        if(super.drawLayer == 0 && super.energy > 0 && !super.isFlagged() && (this.getState2() != 2 || super.collisionMask != 14 && super.facing != 2)) {
            this.setState2((byte)14);
        }

    }

    /**
     * Shifts the guard and its target x by dx while the target y stays at targetPos[1]. prevX and
     * prevY keep the old spot, and refreshCollision runs after the move.
     */
    public final void moveBy(int dx, int dy) {
        super.prevX = super.posX;
        super.prevY = super.posY;
        super.posX += dx;
        super.posY += dy;
        this.setTarget(super.targetPos[0] + dx, super.targetPos[1]);
        this.refreshCollision();
    }

    /**
     * True for the rows that setState2 gives states 0, 1, 4, 5, 12, 67, 68 and 71, and for row 5;
     * states 2, 3, 6, 9, 10 and 14 are excluded.
     */
    public final boolean canWalk() {
        return super.collisionMask == 0 || super.collisionMask == 1 || super.collisionMask == 3 || super.collisionMask == 4 || super.collisionMask == 5 || super.collisionMask == 6 || super.collisionMask == 9 || super.collisionMask == 10 || super.collisionMask == 12;
    }

    /**
     * Runs the current state for one tick. After the switch, an attacking guard that is walking or
     * dashing stops to fire once isInStrikeRange holds.
     */
    public final void onUpdate() {
        switch(this.state) {
            case 0:
                // frameCount2 is the idle counter that onLand compares with the wait.
                ++super.frameCount2;
                super.velX = 0;
                break;
            case 1:
                this.updateFacing();
                if(super.hidden) {
                    super.velX = 0;
                }

                // Either stepUp or a zero speed ends the walk with a pause, but only stepUp clears
                // ready until the pause ends.
                if(super.stepUp) {
                    this.setState2((byte)5);
                    this.ready = false;
                    super.velX = 0;
                    super.frameCount2 = 0;
                } else if(super.velX == 0) {
                    this.setState2((byte)5);
                    super.velX = 0;
                    super.frameCount2 = 0;
                }

                // Reaching the target snaps posX onto it and pauses, through onReset.
                if(this.reachedTarget()) {
                    this.onReset();
                }
                break;
            case 2:
                super.updatePhysics();
                break;
            case 4:
                // States other than 1, 5 and 12 hold their last frame, so isActive means the state
                // 4 animation has finished.
                if(super.aiState.isActive()) {
                    if(super.dead) {
                        // A dead guard still in row 4 replays state 4 when randomBelow(100) is
                        // even; otherwise it idles.
                        if(super.collisionMask == 4 && RandomUtil.randomBelow(100) % 2 == 0) {
                            this.setState2((byte)4);
                        } else {
                            this.setState2((byte)0);
                        }

                        super.frameCount2 = 0;
                        super.dead = false;
                    } else {
                        this.setState2((byte)0);
                        super.frameCount2 = 0;
                    }
                }
                break;
            case 5:
                super.velX = 0;
                // height doubles as the pause counter; after pauseFrames ticks the guard turns,
                // walks and aims two variants ahead.
                ++super.height;
                if(super.height >= pauseFrames) {
                    super.height = 0;
                    super.toggleRenderState();
                    this.setState2((byte)1);
                    this.updateFacing();
                    this.setTarget(super.posX + super.variant * (super.renderState == 8 ? -2 : 2), super.posY);
                    if(!this.ready) {
                        this.ready = true;
                    }
                }
                break;
            case 6:
                super.velX = 0;
                if(this.isSpriteDone()) {
                    this.setState2((byte)12);
                    // The dash speed points right when renderState is 2 and left otherwise.
                    super.velX = (super.renderState == 2 ? 1 : -1) * dashSpeed;
                }
                break;
            case 9:
                this.tickTimer();
                break;
            case 10:
                super.startFalling();
                break;
            case 12:
                this.updateFacing();
                if(super.hidden) {
                    super.velX = 0;
                }

                if(super.stepUp) {
                    // The last step is undone before turning, then the guard aims 2 * variant + 10
                    // past its position in the new facing.
                    super.posX -= super.velX;
                    super.toggleRenderState();
                    this.setState2((byte)1);
                    this.ready = true;
                    super.setTarget(super.posX + (super.renderState == 8 ? -2 * super.variant - 10 : 2 * super.variant + 10), super.posY);
                    this.attacking = false;
                } else if(this.attacking) {
                    // An attacking dash ends once the guard has passed the target's x in its
                    // direction of travel. It then turns and aims 2 * variant + 10 back the other
                    // way.
                    if(super.velX < 0 && super.posX < super.target.posX) {
                        super.toggleRenderState();
                        this.setState2((byte)1);
                        this.attacking = false;
                        super.setTarget(super.posX + (2 * super.variant + 10), super.posY);
                    } else if(super.velX > 0 && super.posX > super.target.posX) {
                        super.toggleRenderState();
                        this.setState2((byte)1);
                        this.attacking = false;
                        super.setTarget(super.posX + (-2 * super.variant - 10), super.posY);
                    }
                } else {
                    // A dash without attacking turns straight back into walking.
                    super.toggleRenderState();
                    this.setState2((byte)1);
                    this.setTarget(super.posX + (super.renderState == 8 ? -2 * super.variant - 10 : 2 * super.variant + 10), super.posY);
                }
                break;
            case 14:
                // Falls at a fixed vertical speed until isFlagged holds, then idles.
                super.velY = Scale.halve(20);
                if(super.isFlagged()) {
                    this.setState2((byte)0);
                }
                break;
            case 67:
                super.velX = 0;
                ++this.shootTimer;
                // a shot leaves on the second frame of the firing animation
                if(super.aiState.getFrame() == 1) {
                    // The shot spawns 22 units to the side given by isHidden and 28 above posY.
                    // Facing left passes Scale.halfBaseValue << 1 instead of 0. While
                    // deferEntities is set, the shot is queued rather than added at once.
                    PatrolEnemy shot = new PatrolEnemy(super.posX + (this.isHidden() ? -1 : 1) * 22, super.posY - 28, super.renderState == 8 ? Scale.halfBaseValue << 1 : 0, (byte)3, 25);
                    if(GameState.deferEntities) {
                        GameState.queueEntity((Object)shot);
                    } else {
                        GameState.addEntity(shot);
                    }
                    ++this.shotCount;
                }

                // Once the animation ends and shootInterval ticks (two times mfps) have passed,
                // one of four things happens. Three shots lead to a cooldown in state 68.
                // Otherwise the guard fires again if still in range, closes in by state 4 or a
                // dash if level with the target, or resumes walking.
                if(this.isSpriteDone() && this.shootTimer >= this.shootInterval) {
                    this.shootTimer = 0;
                    if(this.shotCount == 3) {
                        this.setState2((byte)68);
                    } else if(this.isInStrikeRange()) {
                        this.setState2((byte)67);
                    } else if(this.overlapsOther()) {
                        if(this.isHittable()) {
                            this.setState2((byte)4);
                        } else {
                            this.setState2((byte)12);
                        }
                    } else {
                        this.setState2((byte)1);
                        this.setTarget(super.posX + super.variant * (super.renderState == 8 ? -2 : 2), super.posY);
                    }
                }
                break;
            case 68:
                if(this.isSpriteDone()) {
                    // The cooldown ends with the burst counter cleared before choosing to fire
                    // again or walk.
                    this.shotCount = 0;
                    if(this.isInStrikeRange()) {
                        this.setState2((byte)67);
                    } else {
                        this.setState2((byte)1);
                        this.updateFacing();
                        this.setTarget(super.posX + super.variant * (super.renderState == 8 ? -2 : 2), super.posY);
                    }
                }
        }

        // Checked after every state, so a walking or dashing attacker interrupts itself to shoot
        // or cool down.
        if(this.attacking && (this.state == 1 || this.state == 12) && this.isInStrikeRange()) {
            super.velX = 0;
            if(this.shotCount == 3) {
                this.setState2((byte)68);
            } else {
                this.setState2((byte)67);
            }
        }

    }

    /**
     * Places the guard exactly on its target x and pauses.
     */
    public final void onReset() {
        super.posX = super.targetPos[0];
        this.setState2((byte)5);
    }

    /**
     * Tests only vertical overlap of the two boxes, with bounds[1] as the top offset and bounds[3]
     * as the height; touching edges count. A guard spanning 10..30 and a target spanning 30..50
     * overlap.
     */
    public final boolean overlapsOther() {
        return super.posY + super.bounds[1] <= super.target.posY + super.target.bounds[1] + super.target.bounds[3] && super.posY + super.bounds[1] + super.bounds[3] >= super.target.posY + super.target.bounds[1];
    }

    /**
     * Returns true and stops the guard when it is not attacking, is ready, is level with the
     * target, and the target lies within hitRange ahead along velX. A zero velX is treated as
     * moving left.
     */
    public final boolean canSwim() {
        boolean result = false;
        if(!this.attacking) {
            boolean inReach = false;
            if(super.velX > 0) {
                inReach = super.target.posX >= super.posX && super.target.posX <= super.posX + hitRange;
            } else {
                inReach = super.target.posX <= super.posX && super.target.posX + hitRange >= super.posX;
            }

            if(inReach && this.overlapsOther() && this.ready) {
                super.velX = 0;
                result = true;
            }
        }

        return result;
    }

    /**
     * Only mode 1 guards qualify. A guard facing left at posX 200 with the target at 150 has a gap
     * of 50, which qualifies when knockback < 50 <= attackRange.
     */
    private boolean isInStrikeRange() {
        if(this.overlapsOther() && this.mode == 1) {
            boolean aheadLeft = super.renderState == 8 && super.posX - super.target.posX <= attackRange && super.posX - super.target.posX > knockback;
            boolean aheadRight = super.renderState == 2 && -super.posX + super.target.posX <= attackRange && -super.posX + super.target.posX > knockback;
            if(aheadLeft || aheadRight) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the guard is not inactive and is walking, pausing or dashing.
     */
    public final boolean canAct() {
        return !this.inactive && (this.state == 1 || this.state == 5 || this.state == 12);
    }

    /**
     * Adds one to the random step in state 1 and adds dashSpeed in state 12, both read through
     * getState2(); any other state yields 0, which leaves velX at zero.
     */
    private int randomStep() {
        int step = RandomUtil.randomRange(1, 2);
        if(this.getState2() == 1) {
            return step + 1;
        } else if(this.getState2() == 12) {
            return dashSpeed + step;
        }

        return 0;
    }

    /**
     * True when the target is on the side the guard faces and within timer units horizontally, a
     * distance of exactly timer included.
     */
    public final boolean isHittable() {
        if(super.renderState == 8 && super.posX >= super.target.posX && super.posX - super.target.posX <= super.timer) {
            return true;
        } else {
            return super.renderState == 2 && super.posX <= super.target.posX && super.target.posX - super.posX <= super.timer;
        }
    }

    /**
     * Arrival at the target only counts while walking.
     */
    public final boolean reachedTarget() {
        if(this.state == 1 && super.reachedTarget()) {
            return true;
        }
        return false;
    }

    /**
     * Each state maps to a collisionMask value that also selects the animation row, so changing a
     * value changes both. setReverse must follow setRow, because setRow resets the frame and,
     * through setFrame, the hold flag. States 1, 5 and 12 pass true and loop; all others hold on
     * their last frame. super.setState2 runs both before the switch and after the row change.
     */
    public final void setState2(byte newState) {
        super.setState2(newState);
        boolean reverse = false;
        switch(newState) {
            case 0:
                super.collisionMask = 6;
                break;
            case 1:
                reverse = true;
                super.collisionMask = 0;
                this.updateFacing();
                break;
            case 2:
                super.collisionMask = 7;
                // Row 14 replaces 7 when facing is 1.
                if(super.facing == 1) {
                    super.collisionMask = 14;
                }
                break;
            case 3:
                super.collisionMask = 8;
                super.spawnDebris();
                break;
            case 4:
                super.collisionMask = 4;
                break;
            case 5:
                reverse = true;
                super.collisionMask = 1;
                break;
            case 6:
                super.collisionMask = 2;
                break;
            case 9:
                super.collisionMask = 8;
                break;
            case 10:
                super.collisionMask = 15;
                break;
            case 12:
                reverse = true;
                super.collisionMask = 3;
                break;
            case 14:
                super.collisionMask = 16;
                // drawLayer 1 keeps onLand from entering state 14 again.
                super.drawLayer = 1;
                break;
            case 67:
                // Each entry into firing restarts the interval timer.
                this.shootTimer = 0;
                super.collisionMask = 9;
                break;
            case 68:
                super.collisionMask = 10;
                break;
            case 71:
                super.collisionMask = 12;
        }

        this.aiState.setRow(super.collisionMask);
        super.setState2(newState);
        this.aiState.setReverse(reverse);
    }

    /**
     * Pairs with clearStatus to keep liveCount balanced.
     */
    public final void releaseSprite() {
        super.releaseSprite();
        --liveCount;
    }
}
