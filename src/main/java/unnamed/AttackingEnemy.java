/*
 * Drives a boss enemy whose onStart2 runs once per frame as a state machine on byte state codes.
 * The enemy walks, lunges, strikes, vanishes and reappears beside the partner player, or jumps to
 * a screen edge and fires Chaser projectiles. While walking, notifyListener picks a move from the
 * horizontal distance to the partner. Most states move on when isSpriteAnimating() returns true,
 * and they end in idle state 0, which waits recoverFrames before walking again. setState2 is the
 * single entry point for changes: it zeroes the per-state counter kept in lives and picks the
 * sprite row. Spawned chasers wait in projectiles until the end of onStart2 releases them.
 */
package unnamed;

import java.util.Vector;

final class AttackingEnemy extends Creature
{
    /**
     * Values returned by getMaxSpeed: index 0 for state 84 and for any other state, 1 for state 79
     * and 2 for state 78.
     */
    private short[] hitRanges;
    /**
     * State entered once the camera comes to rest in state 91; state 87 sets it to 86.
     */
    private byte queuedState;
    /**
     * Frames to spend in idle state 0 before switching to walking state 12; each state that goes
     * to 0 sets it right after calling setState2.
     */
    private int recoverFrames;
    /**
     * Limits the 52-unit forward step of state 79 to one per entry; state 85 clears it when it
     * hands over to 79.
     */
    private boolean hasDived;
    /**
     * Horizontal step per frame in state 2, indexed by the lives counter and clamped to the last
     * entry, so the slide slows from 4 to 1.
     */
    private byte[] frameSteps;
    /**
     * Chasers spawned in state 83 that have not been started yet, newest last; the end of onStart2
     * starts them and removes them from the end.
     */
    private Vector projectiles;
    /**
     * Counts frames while projectiles is non-empty; a chaser is released only once this reaches 6,
     * and only a release resets it.
     */
    private int projectileTimer;
    /**
     * Shots in the current volley: 3 at or below 20 percent energy, otherwise 1, chosen when state
     * 82 ends.
     */
    private byte attackCount;
    /**
     * Shots already spawned in the current volley; it sets the aim spread and decides which shot
     * gets an owner.
     */
    private byte attacksFired;
    /**
     * Idle frames after a state 84 strike or a finished volley; all three recovery values are
     * twice GameCore.frameRate.
     */
    private static int recoverShort;
    private static int recoverHit;
    private static int recoverLong;
    /**
     * Count entries into state 2 with animTimer 2 and 1 respectively. returnToIdle sends 4 or more
     * dives to state 78 and 3 or more hops to vanishing state 77. States 85, 79, 78, 82 and 84
     * clear both.
     */
    private byte diveCount;
    private byte hopCount;
    /**
     * Stays zero until the first edge jump in returnToIdle sets it to 1. It then grows by one each
     * frame, and another edge jump needs it at 160 or more.
     */
    private short cooldown;
    
    static {
        AttackingEnemy.recoverShort = 2 * GameCore.frameRate;
        AttackingEnemy.recoverHit = 2 * GameCore.frameRate;
        AttackingEnemy.recoverLong = 2 * GameCore.frameRate;
    }
    
    /**
     * Starts in state 81 (sprite row 0) with 700 energy. It loads monster sheet 3 and builds the
     * animator only when the inherited sprite field is still null.
     */
    public AttackingEnemy(final int n, final int n2, final byte b, final Player2 partner) {
        super(n, n2, (byte)8);
        this.hitRanges = new short[] { 50, 120, 80 };
        this.recoverFrames = 0;
        this.hasDived = false;
        this.frameSteps = new byte[] { 4, 4, 3, 3, 2, 2, 1, 1 };
        this.projectiles = new Vector();
        this.projectileTimer = 0;
        this.diveCount = 0;
        this.hopCount = 0;
        this.cooldown = 0;
        ((Actor)this).pose = 40;
        this.partner = partner;
        final SpriteSheet resource = StageManager.loadMonsterResource(3);
        if (this.sprite == null) {
            this.sprite = new TileAnimator(resource);
        }
        this.setState2((byte)81);
        super.initEnergy(700);
        this.facing2 = -2;
        this.lives2 = 3000;
    }
    
    public final int getMaxSpeed() {
        // Example: in state 79 the index is 1, so the result is 120; a walking enemy in state 12
        // gets index 0, so 50.
        final byte b = (byte)(this.getStateCode() == 84 ? 0 : (this.getStateCode() == 79 ? 1 : (this.getStateCode() == 78 ? 2 : 0)));
        return this.hitRanges[b];
    }
    
    /**
     * Limits vertical speed dy to the range -50 to 50; dx is left alone.
     */
    protected final void clampVelocity() {
        if (((Actor)this).dy > 50) {
            ((Actor)this).dy = 50;
        }
        else if (((Actor)this).dy < -50) {
            ((Actor)this).dy = -50;
        }
    }
    
    public final boolean isVisible() {
        return ((Actor)this).visible;
    }
    
    /**
     * Per-frame update: it advances the cooldown, refreshes the hit data through onMove, runs the
     * branch for the current state code, then releases waiting chasers. Most branches switch state
     * only when isSpriteAnimating() returns true, so each state holds until that call reports
     * true.
     */
    public final void onStart2() {
        // Once the first edge jump has set cooldown to 1 it counts frames; at 0 it stays put.
        if (this.cooldown > 0) {
            ++this.cooldown;
        }
        this.onMove();
        switch (this.getStateCode()) {
            // Walking moves 6 units per frame, negative in alternate mode, and zero while locked2
            // is set.
            case 12: {
                ((Actor)this).dx = (this.isAlternateMode() ? -1 : 1) * 6;
                if (super.locked2) {
                    ((Actor)this).dx = 0;
                    break;
                }
                break;
            }
            case 2: {
                this.updateAnimation();
                break;
            }
            // Idle: the enemy stands still and counts frameCount up to recoverFrames, then walks
            // again.
            case 0: {
                ((Actor)this).dx = 0;
                ++this.frameCount;
                if (this.frameCount >= this.recoverFrames) {
                    this.setState2((byte)12);
                    break;
                }
                break;
            }
            case 3: {
                ((Actor)this).dx = 0;
                break;
            }
            // Reappearing: the enemy is held in place, then idles for just 2 frames.
            case 76: {
                this.clearDelta();
                if (this.isSpriteAnimating()) {
                    this.setState2((byte)0);
                    this.recoverFrames = 2;
                    break;
                }
                break;
            }
            // Arrival at a screen edge after state 91 goes on to volley wind-up 82.
            case 86: {
                if (this.isSpriteAnimating()) {
                    this.setState2((byte)82);
                    break;
                }
                break;
            }
            // Vanishing: the lives counter rises each time isSpriteAnimating() reports true. At 32
            // the enemy is placed 32 to 64 units to a random side of the partner.
            case 77: {
                this.clearDelta();
                if (this.isSpriteAnimating()) {
                    ++((Actor)this).lives;
                    if (((Actor)this).lives >= 32) {
                        // reappear at a random distance from the partner, kept inside the camera bounds
                        final int n = ((Rng.randomInt() % 2 == 0) ? -1 : 1) * Rng.randomBetween(32, 64);
                        if (n < 0) {
                            // If the chosen spot would lie within 60 of the left camera bound, the
                            // offset is mirrored to the right side and mode 8 is used. Example:
                            // with the partner at 100, boundsLeft 50 and n = -40, 60 <= 110, so
                            // posX becomes 140 in mode 8. With the partner at 300 it would be 260
                            // in mode 2.
                            if (this.partner.posX + n <= Camera.boundsLeft + GameUtils.identity(60)) {
                                this.posX = this.partner.posX - n;
                                this.setMode((byte)8);
                            }
                            else {
                                this.posX = this.partner.posX + n;
                                this.setMode((byte)2);
                            }
                        }
                        else if (this.partner.posX + n >= Camera.boundsRight - GameUtils.identity(60)) {
                            this.posX = this.partner.posX - n;
                            this.setMode((byte)2);
                        }
                        else {
                            this.posX = this.partner.posX + n;
                            this.setMode((byte)8);
                        }
                        this.setState2((byte)76);
                        break;
                    }
                    break;
                }
                break;
            }
            // Strike: when it ends, the enemy turns if isPlayerInFront() holds and then idles for
            // recoverLong frames.
            case 78: {
                ((Actor)this).dx = 0;
                if (this.isSpriteAnimating()) {
                    if (this.isPlayerInFront()) {
                        this.toggleMode();
                    }
                    this.setState2((byte)0);
                    this.recoverFrames = AttackingEnemy.recoverLong;
                    if (this.blinking) {
                        this.recoverFrames = AttackingEnemy.recoverHit;
                        break;
                    }
                    break;
                }
                break;
            }
            // Lunge: counting the 20 units of state 85 before it and the 12 after, the enemy moves
            // 20 + 52 + 12 = 84 units, negated in alternate mode.
            case 79: {
                ((Actor)this).dx = 0;
                // step forward once on the last frame of the animation
                if (!this.hasDived && this.sprite.getLayer() == this.sprite.getMap().getPartCount(0, this.phase) - 1) {
                    this.posX += GameUtils.identity(52) * (this.isAlternateMode() ? -1 : 1);
                    this.hasDived = true;
                }
                if (this.isSpriteAnimating()) {
                    this.posX += GameUtils.identity(12) * (this.isAlternateMode() ? -1 : 1);
                    this.setState2((byte)78);
                    break;
                }
                break;
            }
            // Short strike, chosen at close range when the partner's hitMask is 0; the enemy idles
            // for recoverShort frames afterwards.
            case 84: {
                ((Actor)this).dx = 0;
                if (this.isSpriteAnimating()) {
                    if (this.isPlayerInFront()) {
                        this.toggleMode();
                    }
                    this.setState2((byte)0);
                    this.recoverFrames = AttackingEnemy.recoverShort;
                    break;
                }
                break;
            }
            // Volley wind-up. Example: a maxEnergy of 700 gives a threshold of 700 * 20 / 100 =
            // 140, so 140 energy or less means three shots.
            case 82: {
                if (this.isSpriteAnimating()) {
                    this.setState2((byte)83);
                    this.attacksFired = 0;
                    if (((Actor)this).energy <= ((Actor)this).maxEnergy * 20 / 100) {
                        this.attackCount = 3;
                        break;
                    }
                    this.attackCount = 1;
                    break;
                }
                break;
            }
            // Firing: a Chaser is spawned while the sprite layer is 1. It appears 54 units to the
            // left in mode 8 or to the right otherwise, 70 above the enemy, aimed at the partner.
            case 83: {
                if (this.sprite.getLayer() == 1) {
                    int n2 = 0;
                    if (this.attackCount > 1) {
                        // In a volley each shot aims further off the partner: shot k, counting
                        // from 0, is offset by a random amount between k*26 and (k+1)*26, to a
                        // random side. Example: the second shot lands 26 to 52 units left or right
                        // of the partner. Single shots aim straight at it.
                        n2 = Rng.randomBetween(this.attacksFired * 26, (this.attacksFired + 1) * 26) * ((Rng.randomBetween(-1000, 1000) > 0) ? 1 : -1);
                    }
                    final Actor chaser = new Chaser(this.posX + -54 * ((this.mode == 8) ? 1 : -1), this.posY - 70, this.mode, this.partner.posX + n2, ((Actor)this.partner).posY);
                    // only the last shot of a volley reports back to its owner
                    if (this.attackCount > 1) {
                        if (this.attacksFired == this.attackCount - 1) {
                            chaser.setOwner(this);
                        }
                    }
                    else if (this.attacksFired == 0) {
                        chaser.setOwner(this);
                    }
                    StageManager.addPendingSprite((Object)chaser);
                    ++this.attacksFired;
                    this.projectiles.addElement(chaser);
                }
                // When the animation call reports true, the volley ends in idle once every shot is
                // out. Otherwise the state restarts after 3 such reports, and setState2 zeroes
                // lives again.
                if (this.isSpriteAnimating()) {
                    ++((Actor)this).lives;
                    if (this.attacksFired >= this.attackCount) {
                        this.setState2((byte)0);
                        this.recoverFrames = AttackingEnemy.recoverShort;
                        break;
                    }
                    if (((Actor)this).lives >= 3) {
                        this.setState2((byte)83);
                        break;
                    }
                    break;
                }
                break;
            }
            // Lunge wind-up: the enemy steps 20 forward and clears hasDived before state 79.
            case 85: {
                ((Actor)this).dx = 0;
                if (this.isSpriteAnimating()) {
                    this.posX += GameUtils.identity(20) * (this.isAlternateMode() ? -1 : 1);
                    this.setState2((byte)79);
                    this.hasDived = false;
                    break;
                }
                break;
            }
            // Edge jump: the enemy moves 50 inside the camera bound farther from the partner. For
            // example, a partner left of the midpoint puts it at boundsRight - 50 in mode 8.
            case 87: {
                this.clearDelta();
                if (this.isSpriteAnimating()) {
                    if (this.partner.posX < (Camera.boundsLeft + Camera.boundsRight) / 2) {
                        this.setMode((byte)8);
                        this.posX = Camera.boundsRight - 50;
                    }
                    else {
                        this.setMode((byte)2);
                        this.posX = Camera.boundsLeft + 50;
                    }
                    // The camera pans to a point 110 above the new position. The enemy stays
                    // hidden in state 91 (see draw) until Camera.isAtRest(), then enters
                    // queuedState.
                    StageManager.scratchActor.setPosition(this.posX, this.posY - 110);
                    Camera.setTarget(StageManager.scratchActor);
                    this.setState2((byte)91);
                    this.queuedState = 86;
                    break;
                }
                break;
            }
            case 91: {
                if (Camera.isAtRest()) {
                    this.setState2(this.queuedState);
                    break;
                }
                break;
            }
        }
        // Release step: the newest chaser is started and dropped once 6 frames have passed and it
        // reports isAttacking(). A volley releases nothing until all its shots are spawned, then
        // releases them newest to oldest, at least 6 frames apart.
        if (this.projectiles.size() > 0) {
            ++this.projectileTimer;
            if (this.projectileTimer >= 6) {
                final Chaser chaser3 = (Chaser)this.projectiles.elementAt(this.projectiles.size() - 1);
                final boolean singleShotDone = this.attackCount == 1 && chaser3.isAttacking();
                final boolean volleyDone = this.attackCount > 1 && this.attacksFired >= this.attackCount && chaser3.isAttacking();
                if (singleShotDone || volleyDone) {
                    chaser3.onStart();
                    this.projectiles.removeElementAt(this.projectiles.size() - 1);
                    this.projectileTimer = 0;
                }
            }
        }
    }
    
    /**
     * Slide of state 2: lives is 0 after setState2, so the first frame uses index 1. The steps run
     * 4, 3, 3, 2, 2, 1, 1 and then stay at 1, signed +1 in mode 8 and -1 otherwise. When
     * isSpriteAnimating() reports true the enemy unlocks: at zero or less energy it enters state
     * 3, otherwise returnToIdle picks the next move.
     */
    public final void updateAnimation() {
        ++((Actor)this).lives;
        if (((Actor)this).lives >= this.frameSteps.length) {
            ((Actor)this).lives = this.frameSteps.length - 1;
        }
        ((Actor)this).dx = this.frameSteps[((Actor)this).lives] * ((this.mode == 8) ? 1 : -1);
        if (!super.isSpriteAnimating()) {
            return;
        }
        this.locked = false;
        ((Actor)this).lives = 0;
        if (((Actor)this).energy <= 0) {
            this.setState2((byte)3);
            return;
        }
        this.returnToIdle();
    }
    
    /**
     * Empties and drops the chaser list. onStart2 uses projectiles without a null check, so this
     * must come after the last update.
     */
    public final void release() {
        if (this.projectiles != null) {
            this.projectiles.removeAllElements();
            this.projectiles = null;
        }
    }
    
    public final void returnToIdle() {
        // Checked in order: an edge jump (state 87) needs cooldown 0 or at least 160, energy at or
        // below 60 percent of maxEnergy (420 of 700) and randomInt() % 2 == 1. Otherwise 3 or more
        // hops lead to vanishing, 4 or more dives lead to a strike, and anything else gives a
        // 10-frame idle.
        if (!(this.cooldown < 160 && this.cooldown != 0) && ((Actor)this).energy <= ((Actor)this).maxEnergy * 60 / 100 && Rng.randomInt() % 2 == 1) {
            this.cooldown = 1;
            this.setState2((byte)87);
            // The edge jump also unlocks input, activates the checkpoint, clears locked2 and shows
            // the leader if it is hidden; onStart does the opposite, locking input and putting the
            // camera on the partner.
            StageManager.setInputLocked(false);
            StageManager.setCheckpointActive(true);
            super.locked2 = false;
            if (this.getLeader() != null && !((Actor)this.getLeader()).visible) {
                ((Actor)this.getLeader()).visible = true;
            }
        }
        else if (this.hopCount >= 3) {
            this.hopCount = 0;
            this.setState2((byte)77);
            super.locked2 = false;
        }
        else if (this.diveCount >= 4) {
            this.diveCount = 0;
            this.setState2((byte)78);
        }
        else {
            this.recoverFrames = 10;
            this.setState2((byte)0);
        }
    }
    
    public final boolean isActive() {
        // True only in walking state 12 while paused2 is clear; notifyListener acts only then.
        return !super.paused2 && this.getStateCode() == 12;
    }
    
    /**
     * Picks a move from d = |posX - partner.posX|. Traced: with locked2 clear, d = 120 leaves
     * walking untouched, while d = 50 or 200 starts lunge wind-up 85. With locked2 set, any d over
     * 72 changes nothing, and d = 40 gives 84 if partner.hitMask is 0, else 78.
     */
    public final void notifyListener() {
        if (!this.isActive()) {
            return;
        }
        // When isPlayerInFront() holds, the enemy turns and idles for 3 frames instead of
        // attacking.
        if (this.isPlayerInFront()) {
            this.setState2((byte)0);
            this.toggleMode();
            this.recoverFrames = 3;
            return;
        }
        if (!super.locked2 && !(FixedMath.abs(this.posX - this.partner.posX) > 96 && FixedMath.abs(this.posX - this.partner.posX) <= 152)) {
            this.setState2((byte)85);
            return;
        }
        if (super.locked2 || !(FixedMath.abs(this.posX - this.partner.posX) > 72 && FixedMath.abs(this.posX - this.partner.posX) <= 96)) {
            if (FixedMath.abs(this.posX - this.partner.posX) > 72) {
                return;
            }
            if (this.partner.hitMask == 0) {
                this.setState2((byte)84);
                return;
            }
        }
        this.setState2((byte)78);
    }
    
    public final void onStart() {
        Camera.setTarget(this.partner);
        StageManager.setInputLocked(true);
    }
    
    /**
     * Every state change goes through here: it zeroes the lives counter, picks the sprite row in
     * phase and the playback direction, and clears the hop and dive counters on entry to attack
     * states. It clears blinking and hitMask last. Reverse playback is used only for states 12, 89
     * and 0.
     */
    public final void setState2(final byte b) {
        ((Actor)this).lives = 0;
        super.setState2(b);
        boolean reverse = false;
        switch (b) {
            case 12: {
                this.phase = 3;
                reverse = true;
                break;
            }
            case 80: {
                this.phase = 1;
                break;
            }
            case 89: {
                this.phase = 12;
                reverse = true;
                break;
            }
            case 0: {
                this.phase = 2;
                reverse = true;
                break;
            }
            case 85: {
                this.phase = 5;
                this.resetCounters();
                break;
            }
            case 79: {
                this.phase = 19;
                this.resetCounters();
                break;
            }
            case 78: {
                this.phase = 20;
                this.resetCounters();
                break;
            }
            case 82: {
                this.phase = 8;
                this.resetCounters();
                break;
            }
            case 83: {
                this.phase = 9;
                break;
            }
            case 81: {
                this.phase = 0;
                break;
            }
            case 84: {
                this.phase = 4;
                this.resetCounters();
                break;
            }
            case 77:
            case 87:
            case 94: {
                this.phase = 6;
                break;
            }
            case 76:
            case 86: {
                ((Actor)this).dx = 0;
                this.phase = 7;
                break;
            }
            // Entering state 2 counts toward returnToIdle's choices: animTimer 2 adds a dive, 1
            // adds a hop, and other values add neither.
            case 2: {
                this.phase = 10;
                if (this.animTimer == 2) {
                    ++this.diveCount;
                    break;
                }
                if (this.animTimer == 1) {
                    ++this.hopCount;
                    break;
                }
                break;
            }
            // Entering state 3 also calls tryFire.
            case 3: {
                this.phase = 11;
                this.tryFire();
                break;
            }
        }
        this.blinking = false;
        this.sprite.setRow(this.phase);
        this.sprite.setReverse(reverse);
        this.hitMask = 0;
    }
    
    private void resetCounters() {
        this.hopCount = 0;
        this.diveCount = 0;
    }
    
    /**
     * True when the enemy is right of the partner in mode 2 or left of it in mode 8; equal
     * positions give false.
     */
    private boolean isPlayerInFront() {
        final boolean b = this.posX > this.partner.posX && this.mode == 2;
        final boolean b2 = this.posX < this.partner.posX && this.mode == 8;
        if (!b2 && !b) {
            return false;
        }
        return true;
    }
    
    /**
     * Draws nothing in state 91 while the camera pans to a screen edge.
     */
    public final void draw(final Painter painter) {
        if (this.getStateCode() != 91) {
            super.draw(painter);
        }
    }
}
