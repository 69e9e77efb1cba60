/*
 * Runs one enemy as a state machine whose states are plain byte codes. Each frame, update() forces
 * a downward speed while drawLayer is 0, then calls Actor's updateState, then onUpdate() for the
 * current state's movement and exits, then act() to pick a new action from idle state 12, then
 * onLand() to start a fall. setState2 is the single place that maps a state to its sprite row,
 * draw layer and flags, and it zeroes height, which several states reuse as a per-state frame
 * counter. The static hardMode flag is shared by every instance and is cleared by releaseSprite.
 */
package unnamed;

/**
 * Enemy that fires projectiles at its target and dashes or
 * reappears next to it between attacks.
 */
final class ShooterEnemy extends Actor {

    /** Harder variant: longer pauses and single shots; cleared when the sprite is released */
    public static boolean hardMode = false;

    /** Behaviour variant: 1 turns at the screen edges and reappears beside the target, 2 never shoots */
    public byte mode;

    /** Frames to wait in state 18 before going idle */
    private int attackTimer = 0;

    /** Number of dash passes made in state 46 */
    private byte dx = 0;

    /** Shots fired in the current volley */
    private byte dy = 0;

    /** Maximum shots in one volley */
    private byte bounceLimit = 0;

    /** Projectile X velocity */
    private int shotDx = 0;

    /** Projectile Y velocity */
    private int shotDy = 0;

    /** Set while a volley is in progress */
    private boolean charging = false;

    /** Frames for short attack pattern */
    private static int shortAttackFrames = GameScreen.fps * 4 / 2;

    /** Frames for long attack pattern */
    private static int longAttackFrames = GameScreen.fps * 2;

    /** Horizontal distances: close range, minimum and maximum shooting range */
    private static short[] distanceThresholds = { 32, 55, 72 };

    /** Vertical speeds while jumping up */
    private static short[] yOffsets = { -13, -10, -8, -6, -4, -2 };

    /** Vertical speeds while falling */
    private static short[] stepOffsets = { 2, 4, 7, 9, 11, 14 };

    /** Horizontal speeds of a dash, slowing down */
    private static short[] dxSteps = { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 };

    /** Raised when moveDir is 1 */
    private byte missCount = 0;

    /** Raised when moveDir is 2 */
    private byte hitCount = 0;

    /** X ranges that decide which side of the target to reappear on */
    private static short[] xPositions = { 102, 385, 133, 167, 205, 255, 287, 313 };

    /** Counter for state 13; eight of them end it */
    private int shotCount = 0;

    /**
     * Creates a new ShooterEnemy.
     * 
     * @param x Starting X position
     * @param y Starting Y position
     * @param direction Unused
     */
    public ShooterEnemy(int x, int y, byte direction) {
        super(x, y, (byte) 8);
        width = 22;
        sprite = new AiState(GameState.loadMonsterData(2));
        // Starting state 19 selects sprite row 1, played reversed.
        setState2((byte) 19);
        resetEnergy(600);
        spawnParam = -2;
        tileType = 5000;
    }

    /**
     * Returns frame count.
     */
    public final int getFrameCount() {
        // State 49 gives 0, state 20 gives 60, state 21 gives 40 and state 46 gives 90; any other
        // state gives 30.
        if (getState2() == 49) {
            return 0;
        } else if (getState2() == 20) {
            return 60;
        } else if (getState2() == 21) {
            return 40;
        } else if (getState2() == 46) {
            return 90;
        }
        return 30;
    }

    /**
     * Returns true while idle (state 12).
     */
    public final boolean canAct() {
        return getState2() == 12;
    }

    /**
     * Returns true while in state 33 or 43.
     */
    public final boolean canFall() {
        // States 33 and 43 are the vanish and drop-in phases of the teleport in onUpdate.
        return getState2() == 33
            || getState2() == 43;
    }

    /**
     * Checks if player is in attack range.
     */
    private boolean canAttackTarget() {
        // Mode 2 never shoots, so act() never enters state 23 for it.
        if (mode == 2) {
            return false;
        }
        // The horizontal gap must lie in the band 55..72: a gap of 60 passes, while 50 or 80
        // fails.
        int dx = FixedTrig.abs(posX - target.posX);
        if (dx < distanceThresholds[1] || dx > distanceThresholds[2]) {
            return false;
        }
        // Within 20 pixels vertically the shot is horizontal, so the tile line must be clear.
        // Beyond 20 the shot is diagonal and no tile check is made. isPathClear itself fails
        // beyond 10, so a gap of 15 returns false.
        int dy = FixedTrig.abs(posY - target.posY);
        if (dy <= 2 * 10) {
            if (isPathClear()) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Visibility check override.
     */
    public final boolean isVisible() {
        return false;
    }

    /**
     * AI decision making.
     */
    public final void act() {
        // Decisions are made only from idle state 12. Every other state is advanced by onUpdate.
        if (!canAct()) {
            return;
        }
        // The enemy is facing away when it is right of the target with renderState 2 (facing
        // right), or left of it with renderState 8.
        boolean facingAway =
                (posX > target.posX
                    && renderState == 2)
                || (posX < target.posX
                    && renderState == 8);
        // Modes other than 1 turn around with a 3-frame pause in state 18. attackTimer is set
        // after setState2, which clears only the height counter that state 18 compares against it.
        if (facingAway
            && mode != 1) {
            setState2((byte) 18);
            toggleRenderState();
            attackTimer = 3;
            return;
        }

        // At 32 pixels or less with a clear line, the close-range state 20 is used. Mode 1 never
        // enters it.
        if (mode != 1
            && FixedTrig.abs(posX - target.posX) <= distanceThresholds[0]
            && isPathClear()) {
            setState2((byte) 20);
        } else if (!charging
            && !hidden
            && canAttackTarget()) {
            if (mode == 1) {
                toggleRenderState();
            }
            setRenderState(
                posX < target.posX
                    ? (byte) 2
                    : (byte) 8);
            // The volley starts aimed at the target. The field dy counts shots in the volley, and
            // bounceLimit allows one shot in hard mode and three otherwise.
            setState2((byte) 23);
            computeShotVector();
            dy = 0;
            bounceLimit = (byte)
                (hardMode
                    ? 1
                    : 3);
        }
    }

    /**
     * Computes direction of projectile.
     */
    private void computeShotVector() {
        // The local dy hides the field of the same name. The default vector is (4, 3), which
        // becomes (5, 0) within 20 pixels vertically. For example, a target 40 below and to the
        // left gives (-4, 3).
        int dy = FixedTrig.abs(target.posY - posY);
        shotDx = 4;
        shotDy = 3;
        if (dy <= 2 * 10) {
            shotDx = 5;
            shotDy = 0;
        } else if (target.posY - posY < 0) {
            shotDy = -shotDy;
        }
        if (target.posX < posX) {
            shotDx = -shotDx;
        }
    }

    /**
     * Render override.
     */
    public final void draw(Renderer r) {
        super.draw(r);
    }


    /**
     * Starts the upward jump, state 34. velX and velY are assigned after setState2 because state
     * 34 zeroes velX.
     */
    private void chooseTurnDirection() {
        setState2((byte) 34);
        velX = 2
            * (isFacingLeft() ? -1 : 1);
        velY = yOffsets[0];
    }

    /**
     * State transition handler.
     */
    public final void setState2(byte s) {
        // height is zeroed on every transition, so counters in states 13, 18, 30, 33, 34 and 46
        // always start from 0.
        super.setState2(s);
        height = 0;

        // reverse and drawLayer default to false and 0, and the switch changes them per state.
        // drawLayer 0 means update() forces velY to 5 and onLand may start a fall.
        boolean reverse = false;
        drawLayer = 0;
        switch (s) {
            // Each entry to state 2 ends any volley and adds to hitCount or missCount according to
            // moveDir.
            case 2:
                collisionMask = 16;
                charging = false;
                if (moveDir == 2) {
                    hitCount++;
                } else if (moveDir == 1) {
                    missCount++;
                }
                break;
            case 9:
                collisionMask = 17;
                break;
            case 12:
                collisionMask = 3;
                reverse = true;
                break;
            case 13:
                collisionMask = 9;
                shotCount = 0;
                reverse = true;
                break;
            case 18:
                collisionMask = 0;
                reverse = true;
                break;
            case 19:
                collisionMask = 1;
                reverse = true;
                break;
            case 20:
                collisionMask = 4;
                charging = false;
                break;
            case 21:
                collisionMask = 5;
                charging = false;
                break;
            case 23:
                collisionMask = 7;
                velX = 0;
                if (mode != 1) {
                    charging = true;
                }
                break;
            case 24:
                collisionMask = 8;
                break;
            case 26:
                collisionMask = 10;
                drawLayer = 1;
                break;
            case 27:
                collisionMask = 11;
                drawLayer = 1;
                break;
            case 28:
                collisionMask = 12;
                break;
            case 29:
                collisionMask = 13;
                drawLayer = 1;
                break;
            case 30:
                collisionMask = 14;
                drawLayer = 1;
                break;
            case 31:
                collisionMask = 15;
                velX = 0;
                // animIndex holds the state that onUpdate switches to when this sprite finishes:
                // state 31 leads to idle 12.
                animIndex = 12;
                break;
            case 32:
                collisionMask = 18;
                // State 32 leads to the dash, state 24, unless the caller overwrites animIndex
                // after this call, as state 43 does.
                animIndex = 24;
                break;
            case 33:
                velX = 0;
                velY = 0;
                collisionMask = 19;
                drawLayer = 1;
                break;
            case 34:
            case 47:
                velX = 0;
                collisionMask = 20;
                drawLayer = 1;
                if (s == 47) {
                    // State 47 leads to state 29 once its sprite ends.
                    animIndex = 29;
                }
                break;
            case 37:
                collisionMask = 23;
                break;
            case 40:
                collisionMask = 26;
                break;
            case 43:
                collisionMask = 29;
                drawLayer = 1;
                break;
            case 45:
                collisionMask = 32;
                reverse = true;
                break;
            case 46:
                collisionMask = 34;
                break;
            case 49:
                collisionMask = 36;
                drawLayer = 1;
                break;
            default:
                break;
        }

        // collisionMask doubles as the sprite row index, so each state's case picks its animation
        // here.
        sprite.setRow(collisionMask);
        sprite.setReverse(reverse);

        refreshCollision();
        // intangible is recomputed from getState(), not getState2(), and is only true for 26 and
        // 27.
        intangible = false;
        if (getState() == 27
            || getState() == 26) {
            intangible = true;
        }
        // dead and invincible are cleared on every transition. A value set before a setState2 call
        // is lost.
        dead = false;
        invincible = false;
    }

    /**
     * Main update.
     */
    public final void update() {
        // Inactive enemies skip all movement and AI.
        if (!active) {
            return;
        }
        // Reapplied every frame because each setState2 call clears intangible.
        if (getState2() == 49) {
            intangible = true;
        }

        refreshCollision();
        // Ground-layer states are pulled down at 5 per frame. States with drawLayer 1 set their
        // own velY in onUpdate.
        if (drawLayer == 0) {
            velY = 5;
        }
        updateState();
        // onUpdate runs before act, so a state that returns to 12 this frame can choose its next
        // action at once. onLand runs last and may override both.
        onUpdate();
        act();
        onLand();
    }

    /**
     * Grounding handler.
     */
    public final void onLand() {
        // A grounded-layer state with status bit 4 clear starts falling in state 30. Bit 4 is also
        // what ends the fall in state 30 and the drop in state 43. States 26 and 27 are exempt.
        // Because state 30 uses drawLayer 1, this cannot fire again during the fall.
        if (drawLayer == 0
            && (statusFlags
                & 4) == 0) {
            if (getState2() != 26
                && getState2() != 27) {
                setState2((byte) 30);
                // Releases the camera lock set when the dash sequence starts.
                Camera.bounded = false;
            }
        }
    }

    /**
     * Switches to state 9.
     */
    public final void setIdle() {
        // Enters state 9 (sprite row 17), not idle state 12.
        setState2((byte) 9);
    }

    /**
     * Enters the pause state and sets its duration.
     */
    private void startAttack() {
        // Enters pause state 18. Both durations equal fps * 2, since fps * 4 / 2 and fps * 2
        // agree; at 30 fps either is 60 frames.
        setState2((byte) 18);
        attackTimer = hardMode
            ? longAttackFrames
            : shortAttackFrames;
    }

    /**
     * Core logic handler.
     */
    public final void onUpdate() {
        // A moveDir of 1 is consumed each frame: it adds a miss, resets hits and is cleared so it
        // counts once.
        if (moveDir == 1) {
            missCount++;
            moveDir = 0;
            hitCount = 0;
        }
        // The close, dash and short-range states reset both counters, so a teleport needs two
        // events outside them.
        boolean contact =
                getState2() == 20
                || getState2() == 21
                || getState2() == 22
                || getState2() == 46;
        if (contact) {
            hitCount = 0;
            missCount = 0;
        }
        switch (getState2()) {
            case 2:
                velX = 0;
                // The choice is made only after the state 2 animation ends. Until then the enemy
                // stands still.
                if (isSpriteDone()) {
                    // Mode 1 teleports after two hits and otherwise turns and walks on.
                    if (mode == 1) {
                        if (hitCount >= 2) {
                            setState2((byte) 33);
                            hitCount = 0;
                        } else {
                            toggleRenderState();
                            setState2((byte) 12);
                        }
                        return;
                    } else {
                        if (missCount >= 2
                            && mode != 1) {
                            setState2((byte) 33);
                            return;
                        }
                    }
                    // Not in hard mode, energy at or below 20% of maxEnergy (120 of 600, for
                    // example), and about half the draws pass. Then the enemy faces the target and
                    // goes through state 32 to the dash.
                    boolean tryChangeLocation =
                            !hardMode
                            && energy
                                <= 20 * maxEnergy
                                    / 100
                            && RandomUtil.randomRange(0, 112233) % 10
                                < 5;
                    if (tryChangeLocation) {
                        velX = 0;
                        setRenderState(
                            posX <= target.posX
                                ? (byte) 2
                                : (byte) 8);
                        setState2((byte) 32);
                        Camera.bounded = true;
                        // Locks the camera to the current view, using position.type as the left
                        // edge and position.y as the top. The dash states unlock it after three
                        // passes.
                        Camera.setBounds(Camera.position.type,
                                Camera.position.y,
                                Camera.position.type + Tuning.viewWidth,
                                Camera.position.y + Tuning.viewHeight);
                        // dx counts the dash passes that state 46 makes.
                        dx = 0;
                        return;
                    }
                    // When invincible is set and about 4 draws in 10 pass, the enemy enters state
                    // 13. Otherwise it waits 16 frames in state 18.
                    boolean tryAttack =
                            mode != 1
                            && invincible
                            && RandomUtil.randomBelow(10000)
                                    % 10
                                < 4;
                    if (tryAttack) {
                        setState2((byte) 13);
                        return;
                    }
                    setState2((byte) 18);
                    attackTimer = 16;
                }
                break;
            case 12:
                // Walking speed is 4 plus a random offset from randomRange(-1, 2), signed by
                // facing. A hidden enemy stands still.
                velX =
                    RandomUtil.randomRange(
                            -1,
                            2)
                        + 4;
                velX *= (renderState == 2 ? 1 : -1);
                if (hidden) {
                    velX = 0;
                }
                // Status bit 8 while facing left, or bit 2 while facing right, starts a jump that
                // continues in the same direction.
                if ((statusFlags
                            & 8) != 0
                    && renderState == 8) {
                    chooseTurnDirection();
                } else if ((statusFlags
                            & 2) != 0
                    && renderState == 2) {
                    chooseTurnDirection();
                }
                // Mode 1 turns back at the halved screen positions 100 and 800, so it patrols
                // between them.
                if (mode == 1) {
                    if (posX
                        <= ScreenScale.halve(
                            100)) {
                        setRenderState((byte) 2);
                        return;
                    } else if (posX
                        >= ScreenScale.halve(
                            800)) {
                        setRenderState((byte) 8);
                        return;
                    }
                }
                break;
            case 13:
                velX = 0;
                // While invincible, the enemy is pushed 2 per frame against its facing, and a
                // moveDir of 2 counts toward shotCount.
                if (invincible) {
                    velX = (isFacingLeft() ? 1 : -1)
                        << 1;
                    if (moveDir == 2) {
                        shotCount++;
                    }
                }
                // Once target.canAct() turns false, height starts at 1 and counts up. If the
                // target can act again, height resets to 0; at 3 the enemy returns to idle.
                if (height > 0) {
                    height++;
                    if (height
                        >= 3) {
                        setState2((byte) 12);
                        return;
                    }
                    if (target.canAct()) {
                        height = 0;
                    }
                } else {
                    if (!target.canAct()
                        && height == 0) {
                        height = 1;
                    }
                }
                // Eight counted events end the state through state 32, which leads to the dash.
                if (shotCount >= 8) {
                    setState2((byte) 32);
                }
                invincible = false;
                break;
            case 18:
                velX = 0;
                // Counts frames against attackTimer. For example, a timer of 3 returns to idle on
                // the third frame.
                height++;
                if (height
                    >= attackTimer) {
                    setState2((byte) 12);
                }
                break;
            case 20:
                velX = 0;
                if (isSpriteDone()) {
                    startAttack();
                }
                break;
            case 21:
                velX = 0;
                if (isSpriteDone()) {
                    startAttack();
                }
                break;
            case 23:
                if (isSpriteDone()) {
                    // The field dy counts finished shot animations. With bounceLimit 3, shots 1
                    // and 2 repeat state 23 and the third ends the volley; in hard mode the first
                    // ends it. Each repeat first checks the range again and re-aims.
                    dy++;
                    if (canAttackTarget()
                        && dy < bounceLimit) {
                        setRenderState(
                            posX
                                    < target.posX
                                ? (byte) 2
                                : (byte) 8);
                        setState2((byte) 23);
                        computeShotVector();
                    } else {
                        startAttack();
                    }
                } else {
                    int af = sprite.getFrame();
                    // the projectile leaves on frame 7 of the shooting animation
                    if (af == 7) {
                        // The projectile spawns 45 pixels ahead in the facing direction and 28
                        // above posY. It starts 20 higher for an upward shot and 24 lower for a
                        // downward one.
                        int nx = posX + (renderState == 8 ? -1 : 1)
                            * (4 * 10 + 5);
                        int ny = posY - 28;
                        if (shotDy < 0) {
                            ny -= 2 * 10;
                        } else if (shotDy > 0) {
                            ny += 24;
                        }
                        VelocitySprite s =
                            new VelocitySprite(
                                nx,
                                ny,
                                renderState,
                                shotDx,
                                shotDy);
                        GameState.addToList((Object) s);
                    }
                }
                break;
            case 24:
                // Dashes at speed 5 until the sprite ends, then slows in state 46.
                velX =
                    5
                        * (isFacingLeft() ? -1 : 1);
                if (isSpriteDone()) {
                    setState2((byte) 46);
                }
                break;
            case 26:
                if (isSpriteDone()) {
                    setState2((byte) 27);
                }
                break;
            case 27:
                // Rises at 30 per frame for as long as the state lasts.
                velY = -30;
                break;
            case 30:
                // Fall speed grows with the frame count: height 1 gives 4, 2 gives 7, and from 5
                // on it stays at 14. Index 0 is only used when a jump hands over to the fall.
                height++;
                if ((statusFlags
                        & 4) != 0) {
                    setState2((byte) 31);
                } else {
                    height =
                        height
                            >= stepOffsets.length
                            ? stepOffsets.length
                                - 1
                            : height;
                    velY = stepOffsets[height];
                    velX = 2 * (isFacingLeft() ? -1 : 1);
                }
                break;
            case 31:
            case 32:
                velX = 0;
                if (isSpriteDone()) {
                    // animIndex was set on entry, or overwritten just after it, and names the
                    // state to enter once this animation ends.
                    setState2(animIndex);
                }
                break;
            case 33:
                height++;
                // After 16 frames hidden, mode 1 reappears 55 pixels from the target, on the side
                // away from the nearer half of stageScore, at halved height 306, facing the
                // target.
                if (height
                        >= 16
                    && mode == 1) {
                    int side =
                        target.posX
                                <= GameState.stageScore
                                        / 2
                            ? 1
                            : 0;
                    posX =
                        target.posX
                            + (side != 0 ? 1 : -1)
                                * distanceThresholds[1];
                    posY = (short) ScreenScale.halve(
                            306);
                    setRenderState(
                        posX
                                > target.posX
                            ? (byte) 8
                            : (byte) 2);
                    setState2((byte) 43);
                } else if (height
                    >= 16) {
                    byte rs = target.renderState;
                    // Other modes pick a facing from the target's X ranges, such as 133..167
                    // facing right and 167..205 facing left. A target at 230, for example, falls
                    // in no range and keeps its own renderState.
                    if (target.posX
                        <= xPositions[0]) {
                        rs = 8;
                    } else if (target.posX
                        >= xPositions[1]) {
                        rs = 2;
                    } else if (target.posX
                            >= xPositions[2]
                        && target.posX
                            <= xPositions[3]) {
                        rs = 2;
                    } else if (target.posX
                            > xPositions[3]
                        && target.posX
                            <= xPositions[4]) {
                        rs = 8;
                    } else if (target.posX
                            >= xPositions[5]
                        && target.posX
                            <= xPositions[6]) {
                        rs = 2;
                    } else if (target.posX
                            > xPositions[6]
                        && target.posX
                            <= xPositions[7]) {
                        rs = 8;
                    }
                    setRenderState(rs);
                    // Places the enemy 10 pixels behind its facing. For example, a target at 150
                    // gives facing right, so posX becomes 140 and the enemy faces the target.
                    posX =
                        target.posX
                            + (isFacingLeft() ? 1 : -1)
                                * 20
                                / 2;
                    posY = target.posY;
                    setState2((byte) 43);
                }
                break;
            case 34:
                if (height >= yOffsets.length) {
                    setState2((byte) 30);
                    velX = 2 * (isFacingLeft() ? -1 : 1);
                    velY = stepOffsets[0];
                } else {
                    velY = yOffsets[height];
                    velX = 2 * (isFacingLeft() ? -1 : 1);
                }
                height++;
                break;
            case 43:
                velY = 10;
                // The drop ends only when bit 4 is set and the sprite has ended. Mode 1 pauses 4
                // frames; other modes pass through state 32 into close attack 20.
                if ((statusFlags & 4) != 0 && isSpriteDone()) {
                    if (mode == 1) {
                        setState2((byte) 18);
                        attackTimer = 4;
                        return;
                    }
                    setState2((byte) 32);
                    // Set after setState2 because state 32 sets animIndex to 24.
                    animIndex = 20;
                }
                break;
            case 46:
                // Speed steps down 9, 8, ... 1, 0. height is clamped to 9, so the enemy stays at 0
                // until the sprite ends.
                velX =
                    dxSteps[height]
                        * (isFacingLeft() ? -1 : 1);
                height++;
                height =
                    height
                            > dxSteps.length
                                - 1
                        ? dxSteps.length
                            - 1
                        : height;
                if (isSpriteDone()) {
                    // Three passes end the dash and release the camera. Earlier passes turn around
                    // and dash again at speed 5.
                    dx++;
                    if (dx >= 3) {
                        setState2((byte) 12);
                        Camera.bounded = false;
                    } else {
                        toggleRenderState();
                        setState2((byte) 24);
                        velX =
                            5
                                * (isFacingLeft() ? -1 : 1);
                    }
                }
                break;
            case 47:
                velY = -3;
                if (isSpriteDone()) {
                    // Lifts the enemy by halved 40 and copies posY into prevY, so the jump is not
                    // treated as movement from the old spot.
                    posY -=
                        ScreenScale.halve(
                            40);
                    prevY = posY;
                    setState2(animIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks that no solid tile lies between this enemy and the player.
     */
    private boolean isPathClear() {
        // Fails unless the two are within 10 pixels vertically.
        if (posY < target.posY - 10
            || posY > target.posY + 10) {
            return false;
        }
        int x0 =
            posX <= target.posX
                ? posX
                : target.posX;
        int x1 =
            posX <= target.posX
                ? target.posX
                : posX;
        int sx = x0 / TileMap.tileWidth;
        int ex = x1 / TileMap.tileWidth;
        // Rows run from posY plus the bounds offset up to but not including the row holding posY.
        // Any nonzero tile in the spanned columns blocks the line.
        int y0 = posY + getBounds()[1];
        int y1 = posY;
        int sy = y0 / TileMap.tileHeight;
        int ey = y1 / TileMap.tileHeight;
        for (int i = sx; i <= ex; i++) {
            for (int j = sy; j < ey; j++) {
                if (GameState.getTile(i, j) != 0) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Resource cleanup.
     */
    public final void releaseSprite() {
        super.releaseSprite();
        // hardMode is static, so releasing any instance clears it for all of them.
        hardMode = false;

    }
}
