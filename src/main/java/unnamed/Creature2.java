/*
 * Creature2 is an enemy that walks to one of two edge anchors set jumpTimer pixels either side of
 * its spawn point, pauses there, walks back to its spawn (home) anchor, pauses again, then picks
 * an edge at random. onStart2 runs this per-step state machine, plus a timed attack that spawns
 * Missile objects. chooseNextPhase picks the target, updateDirection sets the velocity and
 * stopAtTarget detects arrival, so all three must agree on phase6: 0 is the left edge, 1 the right
 * edge and 4 home. onMove rebuilds the collision rectangles after each position change, and
 * setState2 maps each state to a sprite row.
 */
package unnamed;

final class Creature2 extends Creature {

    private byte variant;
    private boolean inAttack;
    /**
     * State restored when an attack ends without a follow-up; onLanding captures it.
     */
    private byte pendingState;
    /**
     * Instance count: clearStatus increments it and release decrements it.
     */
    private static int liveCount;
    private byte phase6;
    /**
     * Indexed by phase6: entries 0 and 1 are the left and right edges and entry 4 is the spawn
     * (home) point; entries 2 and 3 stay at zero.
     */
    private short[][] anchors;
    /**
     * Frames spent paused at an edge (state 5) before heading home: four times the frame rate.
     */
    private static int stallFrames = GameCore.frameRate << 2;
    /**
     * Frames spent paused at home (state 88) before picking a new edge: twice the frame rate.
     */
    private static int pauseFrames = GameCore.frameRate << 1;
    /**
     * Attack timer. 0 means idle; startHurt sets it to 1 and onStart2 increments it each step
     * while it is positive, firing at 8 (3 for variant 2) and ending the attack at cooldownFrames.
     */
    private int counter;
    private static int cooldownFrames = GameCore.frameRate << 1;

    public Creature2(Player2 player, CharacterStats stats, byte variant) {
        super(player, stats);
        this.inAttack = false;
        this.phase6 = 0;
        this.counter = 0;
        this.pose = 7;
        this.facing2 = -1;
        this.variant = variant;
        // clearStatus must run before the anchor lookup below, because it allocates anchors.
        this.clearStatus();
        this.grounded = true;
        // Mode 8 starts the walk toward the left edge (phase 0, dx −2); any other mode starts
        // toward the right edge (phase 1, dx +2).
        this.phase6 = (byte)(this.mode == 8 ? 0 : 1);
        // ladderTimer serves as the horizontal strike range checked by isInStrikeRange.
        this.ladderTimer = 128;
        this.setTarget(this.anchors[this.phase6][0], this.anchors[this.phase6][1]);
        this.dx = 2 * (this.mode == 8 ? -1 : 1);
        this.dy = 0;
        // Only spawnType 0 gets an EnemyBrain listener; without one, isActive is false and
        // onStart2 checks arrival itself.
        if (this.spawnType == 0) {
            this.setState2((byte)1);
            this.setStepListener(new EnemyBrain(this));
        } else {
            this.setState2((byte)1);
        }
    }

    public final void clearStatus() {
        super.clearStatus();
        this.sprite = new TileAnimator(StageManager.getMonsterData(4));
        this.sprite.setCol(this.variant);
        // Each call counts one more live instance; only release balances it.
        ++liveCount;
        this.hitMask = 1;
        this.anchors = null;
        this.anchors = new short[5][2];
        this.anchors[4][0] = (short)this.posX;
        this.anchors[4][1] = (short)this.posY;
        // The edges sit jumpTimer pixels left and right of the current position; for posX 300 and
        // jumpTimer 64 they are at x 236 and 364.
        this.anchors[0][0] = (short)(this.posX - this.jumpTimer);
        this.anchors[0][1] = (short)this.posY;
        this.anchors[1][0] = (short)(this.posX + this.jumpTimer);
        this.anchors[1][1] = (short)this.posY;
        this.onMove();
    }

    public final void onStop() {
        this.inAttack = false;
    }

    /**
     * Discards and rebuilds the collision rectangles at the current position: maskData comes from
     * grid 1 when the sprite reports at least two tiles, and frameData from grid 0 when it reports
     * at least one. hitBox copies the first mask rectangle with entries 0 and 1 made relative to
     * posX/posY; with no mask rectangle it stays null.
     */
    public final void onMove() {
        if (this.sprite != null) {
            this.hitBox = null;
            if (this.maskData != null) {
                for (int i = 0; i < this.maskData.length; ++i) {
                    this.maskData[i] = null;
                }
            }

            this.maskData = null;
            if (this.sprite.getNextTile() >= 2) {
                this.maskData = (short[][])this.sprite.getTileGrid(1, this.posX, this.posY);
            }

            if (this.frameData != null) {
                for (int i = 0; i < this.frameData.length; ++i) {
                    this.frameData[i] = null;
                }

                this.frameData = null;
            }

            if (this.sprite.getNextTile() >= 1) {
                this.frameData = (short[][])this.sprite.getTileGrid(0, this.posX, this.posY);
            }

            if (this.maskData != null) {
                if (this.maskData.length > 0) {
                    this.hitBox = new short[4];
                    System.arraycopy(this.maskData[0], 0, this.hitBox, 0, 4);
                }

                if (this.hitBox != null) {
                    this.hitBox[0] = (short)(this.hitBox[0] - this.posX);
                    this.hitBox[1] = (short)(this.hitBox[1] - this.posY);
                }
            }

        }
    }

    // Only the horizontal offset is applied; the vertical one is ignored.
    public final void move(int offsetX, int offsetY) {
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.posX += offsetX;
        // The anchors and the current target shift by the same offset, so the patrol keeps its
        // position relative to the creature.
        this.anchors[0][0] += (short)offsetX;
        this.anchors[1][0] += (short)offsetX;
        this.anchors[4][0] += (short)offsetX;
        this.setTarget(this.target[0] + offsetX, this.target[1]);
        this.onMove();
    }

    public final void startHurt() {
        this.clearDelta();
        // A nonzero counter means an attack is already running, so repeated calls don't restart
        // it.
        if (this.counter == 0) {
            this.setState2((byte)4);
            this.counter = 1;
        }

    }

    private static void notifyActor(Creature actor) {
        // Spawned missiles go to the pending list during a boss stage and straight into the active
        // objects otherwise.
        if (StageManager.bossStageActive) {
            StageManager.addPendingSprite(actor);
        } else {
            StageManager.addActiveObject(actor);
        }

    }

    public final void onLanding() {
        this.inAttack = true;
        this.pendingState = this.getStateCode();
        // State 6 is the wind-up: onStart2 calls startHurt once sprite.isMoving() reports true.
        this.setState2((byte)6);
    }

    public final boolean isActive() {
        // Only states 1, 5 and 88, the walk and its two pauses, can report active; attack and
        // wind-up states never do.
        return this.onStepListener != null && !this.paused2 && (this.state == 1 || this.state == 5 || this.state == 88);
    }

    public final void onStart2() {
        Creature2 self;
        if ((self = this).counter > 0) {
            ++self.counter;
        }

        int fireFrame;
        switch(self.state) {
            case 1:
                self.updateDirection();
                // The || short-circuits, so stopAtTarget runs here only while the listener is
                // absent or paused; on arrival, onReset follows.
                if (self.isActive() || !self.stopAtTarget()) {
                    break;
                }

                self.onReset();
                break;
            case 2:
                if (self.sprite.isMoving()) {
                    // Returns to prevState once sprite.isMoving() reports true.
                    self.setState2(self.prevState);
                }
                break;
            case 4:
                fireFrame = 8;
                if (self.variant == 2) {
                    fireFrame = 3;
                }

                if (self.counter == fireFrame) {
                    int angle;
                    switch(self.variant) {
                        case 0:
                            // Variant 0 fires one missile at halfVolumeLevel << 1 when mode is 8,
                            // otherwise at 0.
                            angle = self.mode == 8 ? GameUtils.halfVolumeLevel << 1 : 0;
                            notifyActor(new Missile(self.posX, self.posY, angle, (byte)0, 10));
                            break;
                        case 1:
                            // Variant 1 adds two shots beside the straight one: for mode 8 at 2.5
                            // and 1.5 halfVolumeLevel around the straight 2, otherwise at 4 − 0.5
                            // and 0.5 around 0.
                            angle = self.mode == 8 ? (GameUtils.halfVolumeLevel << 1) + GameUtils.halfVolumeLevel / 2 : (GameUtils.halfVolumeLevel << 2) - GameUtils.halfVolumeLevel / 2;
                            notifyActor(new Missile(self.posX, self.posY, angle, (byte)1, 10));
                            angle = self.mode == 8 ? GameUtils.halfVolumeLevel + GameUtils.halfVolumeLevel / 2 : GameUtils.halfVolumeLevel / 2;
                            notifyActor(new Missile(self.posX, self.posY, angle, (byte)1, 10));
                            angle = self.mode == 8 ? GameUtils.halfVolumeLevel << 1 : 0;
                            notifyActor(new Missile(self.posX, self.posY, angle, (byte)1, 10));
                            break;
                        default:
                            // Other variants fire 16 type-2 missiles, spaced by (halfVolumeLevel
                            // << 2) / 16 using integer division; if halfVolumeLevel were 64, the
                            // angles would be 0, 16, …, 240.
                            for(int i = 0; i < 16; ++i) {
                                angle = (GameUtils.halfVolumeLevel << 2) / 16 * i;
                                notifyActor(new Missile(self.posX, self.posY, angle, (byte)2, 20));
                            }
                    }

                    // Returning skips the cooldown check on the firing step.
                    return;
                }

                // After cooldownFrames steps the attack repeats if the partner is still aligned
                // and in range, which also turns the creature to face it; otherwise the attack
                // ends and pendingState is restored.
                if (self.counter >= cooldownFrames) {
                    self.counter = 0;
                    if (self.isCollidingWithTarget() && self.isInStrikeRange()) {
                        self.startHurt();
                    } else {
                        self.inAttack = false;
                        self.setState2(self.pendingState);
                    }
                }
                break;
            case 5:
                self.clearDelta();
                ++self.lives;
                // lives doubles as the pause timer in states 5 and 88; stopAtTarget zeroes it on
                // arrival.
                if (self.lives >= stallFrames) {
                    self.lives = 0;
                    self.setState2((byte)1);
                    // After an edge pause the creature always heads home.
                    self.chooseNextPhase(false);
                    self.updateDirection();
                }
                break;
            case 6:
                self.clearDelta();
                if (self.sprite.isMoving()) {
                    self.startHurt();
                }
                break;
            case 8:
                self.clearDelta();
                break;
            case 88:
                ++self.lives;
                self.clearDelta();
                if (self.lives >= pauseFrames) {
                    self.lives = 0;
                    self.setState2((byte)1);
                    // After the home pause the creature picks an edge at random.
                    self.chooseNextPhase(true);
                    self.updateDirection();
                }
                break;
            default:
                return;
        }

    }

    // In range of the partner: turns to face it and reports true.
    private boolean isInStrikeRange() {
        // The range is ladderTimer, 128 from the constructor: a partner 128 px away counts and one
        // 129 px away does not; mode 2 turns when at or right of the partner, mode 8 when left of
        // it.
        if (FixedMath.abs(this.partner.posX - this.posX) <= this.ladderTimer) {
            if (this.mode == 2 && this.posX >= this.partner.posX) {
                this.toggleMode();
            } else if (this.mode == 8 && this.posX < this.partner.posX) {
                this.toggleMode();
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean isSwimming() {
        // Whenever it is not attacking, this also turns the creature toward a partner in range, as
        // a side effect.
        return !this.inAttack && this.isInStrikeRange();
    }

    public final boolean isCollidingWithTarget() {
        // posY must lie within the partner's hit box span, and variant 1 accepts 20 px beyond
        // either end. For partner posY 100, hitBox[1] −40 and hitBox[3] 40 the span is 60..100, or
        // 40..120 for variant 1. A partner without a hit box never matches.
        if (this.variant == 1) {
            return this.partner.hitBox != null && this.posY >= this.partner.posY + this.partner.hitBox[1] - 20 && this.posY <= this.partner.posY + this.partner.hitBox[1] + this.partner.hitBox[3] + 20;
        } else {
            return this.partner.hitBox != null && this.posY >= this.partner.posY + this.partner.hitBox[1] && this.posY <= this.partner.posY + this.partner.hitBox[1] + this.partner.hitBox[3];
        }
    }

    private void chooseNextPhase(boolean random) {
        if (random) {
            // An even roll picks the right edge (phase 1, mode 2) and an odd roll the left edge
            // (phase 0, mode 8).
            this.phase6 = Rng.randomBelow(10000) % 2 == 0 ? (byte)1 : 0;
            if (this.phase6 == 0) {
                this.mode = 8;
            } else if (this.phase6 == 1) {
                this.mode = 2;
            }
        } else {
            this.phase6 = 4;
            // Faces home: mode 8 when right of it, otherwise mode 2.
            if (this.posX > this.anchors[this.phase6][0]) {
                this.mode = 8;
            } else {
                this.mode = 2;
            }
        }

        this.setTarget(this.anchors[this.phase6][0], this.anchors[this.phase6][1]);
    }

    public final void tryFire() {
        super.tryFire();
        // Registers the slot with StageManager after the base handling.
        StageManager.addOwnedItem(this.slot);
    }

    private void updateDirection() {
        if (this.phase6 == 0) {
            this.dx = -2;
            this.dy = 0;
        } else if (this.phase6 == 1) {
            this.dx = 2;
            this.dy = 0;
        } else if (this.phase6 == 4) {
            // Each axis steers independently, and a component keeps its old value once that
            // coordinate matches the target.
            if (this.posX < this.target[0]) {
                this.dx = 2;
            } else if (this.posX > this.target[0]) {
                this.dx = -2;
            }

            if (this.posY < this.target[1]) {
                this.dy = 2;
            } else if (this.posY > this.target[1]) {
                this.dy = -2;
            }
        }

    }

    /**
     * Only state 1 checks arrival. An edge counts once posX reaches or passes the target x, while
     * home needs an exact y match plus x passed in the direction of dx, so dx 0 never arrives
     * home. Snapping removes overshoot: posX 237 stepping −2 to 235 past edge 236 ends at 236.
     */
    public final boolean stopAtTarget() {
        if (this.state != 1) {
            return false;
        } else {
            boolean reachedEdge = false;
            boolean reachedHome = false;
            if (this.phase6 == 0) {
                if (this.target[0] >= this.posX) {
                    reachedEdge = true;
                    this.posX = this.target[0];
                }
            } else if (this.phase6 == 1) {
                if (this.target[0] <= this.posX) {
                    reachedEdge = true;
                    this.posX = this.target[0];
                }
            } else if (this.posY == this.target[1]) {
                if (this.dx > 0 && this.posX >= this.target[0]) {
                    reachedHome = true;
                    this.posX = this.target[0];
                } else if (this.dx < 0 && this.posX <= this.target[0]) {
                    reachedHome = true;
                    this.posX = this.target[0];
                }
            }

            if (reachedEdge) {
                this.setState2((byte)5);
            } else if (reachedHome) {
                this.setState2((byte)88);
            }

            // Zeroing dx and the lives timer starts the state 5 or 88 pause from rest.
            if (reachedEdge || reachedHome) {
                this.dx = 0;
                this.lives = 0;
            }

            return reachedEdge || reachedHome;
        }
    }

    public final void draw(Painter painter) {
        super.draw(painter);
    }

    /**
     * States 1, 5, 88 and 8 play their rows reversed, and state 3 also calls tryFire. Unlisted
     * states keep the previous phase, and so the previous row.
     */
    public final void setState2(byte newState) {
        boolean reverse = false;
        super.setState2(newState);
        this.hitMask = 1;
        switch(newState) {
            case 1:
                reverse = true;
                this.phase = 0;
                break;
            case 2:
                this.phase = 4;
                break;
            case 3:
                this.phase = 5;
                this.tryFire();
                break;
            case 4:
                this.phase = 3;
                break;
            case 5:
            case 88:
                reverse = true;
                this.phase = 1;
                break;
            case 6:
                this.phase = 2;
                break;
            case 8:
                reverse = true;
                this.phase = 0;
        }

        this.sprite.setRow(this.phase);
        this.sprite.setReverse(reverse);
    }

    public final void release() {
        super.release();
        // Balances the increment in clearStatus.
        --liveCount;
        this.anchors = null;
    }


}
