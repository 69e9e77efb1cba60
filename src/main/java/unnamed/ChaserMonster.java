/*
 * Runs a numbered state machine for one creature that walks toward `partner`, attacks it, jumps
 * away from it, dashes and charges at it. Each tick `onCollide` calls `updatePhysics`, then
 * `onStart2`, then `notifyListener`, then `onPostUpdate`. `onStart2` advances the current state's
 * motion and timers and picks the next state. In state 12, `notifyListener` chooses between
 * turning, close attacks, retreat jumps and a ranged charge that spawns `TimedMover` objects.
 * Every state change goes through `setState2`, which resets `frameCount`, `hitMask` and the sprite
 * row, so any value that must survive a transition is assigned after that call.
 */
package unnamed;

final class ChaserMonster extends Creature {

    // Variables
    public static boolean fast = false;
    /**
     * When 1, this changes turning, retreat counting and the reappear position after state 33.
     * When 2, `shouldCharge` always returns false.
     */
    public byte mode2;

    // Objects
    private TileAnimator trail;

    static {
        // Alternate tables, not referenced anywhere
        short[] spareJumpTable = {
            -30, -21, -16, -10, -5, -3
        };
        short[] spareFallTable = {
            3, 5, 10, 16, 21, 30
        };
        short[] spareStepTable = {
            4, 3, 2, 1
        };
        // Partner x boundaries read in state 33 to pick the facing the creature reappears with.
        breakpoints = new short[] {
            204, 770, 267, 335, 410, 510, 575, 626
        };
    }
    /**
     * Number of ticks state 18 lasts before the creature returns to state 12; it is assigned after
     * `setState2`, which does not touch it.
     */
    private int waitTicks = 0;
    /**
     * Counts finished state-46 animations in one dash sequence; the sequence stops at 3.
     */
    private byte bounceCount = 0;
    /**
     * Counts finished charge animations in the current burst and is compared against `maxTicks`.
     */
    private byte centiseconds2 = 0;
    private byte maxTicks = 0;
    /**
     * Velocity handed to each `TimedMover`, fixed by `computeChaseVector` when a charge starts.
     */
    private int dx2 = 0;
    private int yOffset = 0;
    /**
     * Set on entering state 23 (unless `mode2` is 1) and cleared in states 2, 20 and 21; while it
     * is set, `notifyListener` starts no new charge.
     */
    private boolean charging = false;
    /**
     * Number of trail copies drawn behind the body, kept in 0..`stepOffsets.length` by
     * `adjustLevel`.
     */
    private byte level = 0;
    /**
     * Distances of the trail copies from the body; `draw` reads them from the last index down, so
     * the first copy sits 8 away.
     */
    private static short stepOffsets[] = {
        32, 24, 16, 8
    };
    /**
     * Both wait lengths are tick counts derived from `GameCore.frameRate`; `startWait` picks one
     * according to `fast`.
     */
    private static int walkSpeed = 4 * GameCore.frameRate / 2;
    private static int runSpeed = 2 * GameCore.frameRate;
    /**
     * Per-tick `dy` for the retreat jump (state 34), indexed by `frameCount`; once the table is
     * exhausted the creature falls.
     */
    private static short[] jumpVelocities = {
        -26, -21, -16, -12, -8, -4
    };
    /**
     * Per-tick `dy` while falling (state 30); the index is clamped, so the fall speed stays at 28.
     */
    private static short fallVelocities[] = {
        4, 8, 14, 18, 23, 28
    };
    /**
     * Horizontal speed that decays during state 46; after ten ticks the index is clamped on 0.
     */
    private static short bounceVelocities[] = {
        9, 8, 7, 6, 5, 4, 3, 2, 1, 0
    };
    /**
     * These count state-2 entries according to `animTimer`; either one reaching 2 sends the
     * creature to state 33.
     */
    private byte missCount = 0;
    private byte retreatCount = 0;
    private static short breakpoints[];
    /**
     * Counted in state 13 each time it is locked with `animTimer` at 2; reaching 8 ends state 13.
     */
    private int strikes = 0;
    /**
     * Successor that states 31, 32 and 47 enter when their animation ends.
     */
    private byte nextState;

    // Constructor
    public ChaserMonster(int x, int y, byte type) {
        super(x, y, (byte) 8);
        pose = 38;
        // The body and the trail animate from the same monster sheet.
        SpriteSheet sheet = StageManager.loadMonsterResource(2);
        sprite = new TileAnimator(sheet);
        trail = new TileAnimator(sheet);
        setState2((byte)19);

        super.initEnergy(600);
        facing2 = -2;
        this.lives2 = 5000;
    }

    /**
     * Horizontal distance bands. Up to 64 triggers attack 20, 65..96 triggers attack 21, and
     * 110..144 allows a charge. Index 1 is also the reappear offset in state 33.
     */
    private static short[] distanceThresholds = {
        64, 110, 144
    };

    /**
     * Passes when the random value's last digit is below 8. It only acts when not `locked2` and
     * while the partner's `hitMask` is 1, and then switches to state 36. Returning true tells the
     * caller to skip its own attack.
     */
    private boolean tryRetreat() {
        int chance = Rng.randomBetween(0, 12222);
        boolean val = (chance % 10) < 8;
        if (!super.locked2 && val) {
            if (partner.hitMask == 1) {
                setState2((byte)36);
                return true;
            }
        }
        return false;
    }

    /**
     * Horizontal speed cap per state; state 49 is pinned to 0.
     */
    @Override
    public final int getMaxSpeed() {
        if (getStateCode() == 49) {
            return 0;
        }
        if (getStateCode() == 20) {
            return 60;
        }
        if (getStateCode() == 21) {
            return 40;
        }
        if (getStateCode() == 22) {
            return 50;
        }
        if (getStateCode() == 46) {
            return 90;
        }
        return 30;
    }

    @Override
    public final boolean isActive() {
        // State 12 is the only state in which `notifyListener` makes decisions.
        if (getStateCode() == 12) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isBlocked() {
        if (getStateCode() == 33 || getStateCode() == 43) {
            return true;
        }
        return false;
    }

    /**
     * Example: a partner 120 away horizontally is in the 110..144 band. If it is within 40
     * vertically, `isPathClear` must also pass; if it is more than 40 away vertically, the path is
     * not checked.
     */
    private boolean shouldCharge() {
        if (mode2 == 2) {
            return false;
        }
        int distX = FixedMath.abs(posX - partner.posX);
        int distY = FixedMath.abs(super.posY - partner.posY);
        return distX >= distanceThresholds[1] && distX <= distanceThresholds[2] && ((distY <= 40 && isPathClear()) || (distY > 40));
    }

    private static short[] horizontalSpeeds = {
        3, 4, 5, 6, 7, 8, 9
    };

    @Override
    public final boolean isVisible() {
        return false;
    }

    @Override
    public final void notifyListener() {
        byte tt = mode;
        if (isActive()) {
            // Facing mode 2 while the partner is to the left, or mode 8 while it is to the right,
            // means facing away. Unless `mode2` is 1, the creature pauses 3 ticks in state 18 with
            // its mode already flipped.
            boolean chaseOppositeLeft = posX > partner.posX && tt == 2;
            boolean chaseOppositeRight = posX < partner.posX && tt == 8;
            boolean flag2 = mode2 != 1;
            if ((chaseOppositeLeft || chaseOppositeRight) && flag2) {
                setState2((byte)18);
                toggleMode();
                waitTicks = 3;
                return;
            }
            // Close attack. If the distance is 64 or less but the path is blocked, the later
            // branches cannot match, because they need more than 64 and at least 110, so the
            // creature keeps walking.
            flag2 = mode2 != 1 && FixedMath.abs(posX - partner.posX) <= distanceThresholds[0];
            if (flag2 && isPathClear()) {
                if (!tryRetreat()) {
                    setState2((byte)20);
                }
                return;
            }
            flag2 = mode2 != 1 && FixedMath.abs(posX - partner.posX) > distanceThresholds[0];
            if (!super.locked2 && flag2 && FixedMath.abs(posX - partner.posX) <= 96) {
                if (!tryRetreat()) {
                    setState2((byte)21);
                }
                return;
            }

            // The charge faces the partner and fixes the projectile vector now. Its burst is
            // limited by `maxTicks`: 1 charge when `fast`, otherwise up to 3.
            if (!charging && !super.locked2 && shouldCharge()) {
                if (mode2 == 1) {
                    toggleMode();
                }
                setMode(posX < partner.posX ? (byte)2 : 8);
                setState2((byte)23);
                computeChaseVector();
                centiseconds2 = 0;
                maxTicks = (byte) (fast ? 1 : 3);
            }
        }
    }

    /**
     * Example: a partner 30 above and to the left gives dist 30, which is over 20, so `yOffset`
     * becomes -4 and `dx2` becomes -6. Within 20 vertically the vector becomes (±8, 0).
     */
    private void computeChaseVector() {
        int dist = FixedMath.abs(partner.posY - super.posY);
        dx2 = 6;
        yOffset = 4;
        if (dist <= 20) {
            dx2 = 8;
            yOffset = 0;
        } else if (partner.posY - super.posY < 0) {
            yOffset = -yOffset;
        }
        if (partner.posX < posX) {
            dx2 = -dx2;
        }
    }

    /**
     * A true argument grows `level` by one, up to `stepOffsets.length` (4); false shrinks it
     * toward 0. The clamps keep the byte inside 0..4 however many times this is called.
     */
    private void adjustLevel(boolean flag) {
        if (flag) {
            if (++level < stepOffsets.length) {
                return;
            }
            level = (byte) stepOffsets.length;
        } else {
            if (--level > 0) {
                return;
            }
            level = 0;
        }
    }

    @Override
    public final void draw(Painter g) {
        // During the dash states 24 and 46, `level` trail copies are drawn before the body, so the
        // body is painted over them. Copy f uses `stepOffsets[3 - f]`, giving 8, 16, 24 and 32 on
        // the side picked by `isAlternateMode`.
        if (getStateCode() == 24 || 46 == getStateCode()) {
            boolean flip = (mode & 2) != 0;
            if (flip) {
                trail.setSpeed(2);
            } else {
                trail.setSpeed(0);
            }
            ScreenOffset drawPos = Camera.getPosition();
            if (level > 0) {
                for (int f = 0; f < level; f++) {
                    trail.drawAt(g, (posX - drawPos.offsetX) + (isAlternateMode() ? 1 : -1) * stepOffsets[(stepOffsets.length - 1) - f], super.posY - drawPos.offsetY);
                    // Advancing per copy makes each copy show a different frame.
                    trail.advance();
                }
            }
        }
        super.draw(g);
    }

    private void startRetreat() {
        setState2((byte)34);
        // `dx` and `dy` are set after `setState2` because the state-34 case zeroes `dx`.
        dx = 2 * (isAlternateMode() ? -1 : 1);
        dy = jumpVelocities[0];
    }

    @Override
    public final void setState2(byte state) {
        // `frameCount` and `hitMask` are cleared for every state, so only the cases below that set
        // `hitMask` to 1 keep it nonzero. `flag` reverses the sprite for states 12, 13, 18, 19 and
        // 45.
        super.setState2(state);
        frameCount = 0;
        boolean flag = false;
        hitMask = 0;
        switch(state) {
            case 2: // '\002'
                phase = 16;
                charging = false;
                // Entering state 2 records whether the last action ended with `animTimer` 2 (a
                // retreat) or 1 (a miss).
                if (animTimer == 2) {
                    retreatCount++;
                } else if (animTimer == 1) {
                    missCount++;
                }
                break;

            case 9: // '\t'
                phase = 17;
                break;

            case 12: // '\f'
                phase = 3;
                flag = true;
                break;

            case 13: // '\r'
                phase = 9;
                strikes = 0;
                flag = true;
                break;

            case 18: // '\022'
                phase = 0;
                flag = true;
                break;

            case 19: // '\023'
                phase = 1;
                flag = true;
                break;

            case 20: // '\024'
                phase = 4;
                charging = false;
                break;

            case 21: // '\025'
                phase = 5;
                charging = false;
                break;

            case 22: // '\026'
                phase = 6;
                hitMask = 1;
                break;

            case 23: // '\027'
                phase = 7;
                dx = 0;
                if (mode2 != 1) {
                    charging = true;
                }
                break;

            case 24: // '\030'
                phase = 8;
                trail.setRow(23);
                break;

            case 26: // '\032'
                phase = 10;
                hitMask = 1;
                break;

            case 27: // '\033'
                phase = 11;
                trail.setRow(29);
                hitMask = 1;
                break;

            case 28: // '\034'
                phase = 12;
                break;

            case 29: // '\035'
                phase = 13;
                hitMask = 1;
                break;

            case 30: // '\036'
                phase = 14;
                hitMask = 1;
                break;

            case 31: // '\037'
                phase = 15;
                dx = 0;
                nextState = 12;
                break;

            case 32: // ' '
                phase = 18;
                // Callers that want a different successor assign `nextState` after this call, as
                // state 43 does with 20.
                nextState = 24;
                break;

            case 33: // '!'
                dx = 0;
                dy = 0;
                phase = 19;
                hitMask = 1;
                break;

            case 34: // '"'
            case 47: // '/'
                dx = 0;
                phase = 20;
                hitMask = 1;
                if (state == 47) {
                    nextState = 29;
                }
                break;

            case 36: // '$'
                phase = 22;
                hitMask = 1;
                dx = 0;
                break;

            case 37: // '%'
                phase = 23;
                break;

            case 38: // '&'
                phase = 24;
                break;

            case 40: // '('
                phase = 26;
                break;

            case 41: // ')'
                phase = 27;
                break;

            case 42: // '*'
                phase = 28;
                break;

            case 43: // '+'
                phase = 29;
                hitMask = 1;
                break;

            case 44: // ','
                phase = 30;
                break;

            case 45: // '-'
                phase = 32;
                flag = true;
                break;

            case 46: // '.'
                phase = 34;
                trail.setRow(24);
                break;

            case 49: // '1'
                phase = 36;
                hitMask = 1;
                break;

            default:
                break;
        }
        sprite.setRow(phase);
        sprite.setReverse(flag);
        onMove();
        super.grounded = false;
        // Only states 26 and 27 start grounded; all others clear it.
        if (getState() == 27 || getState() == 26) {
            super.grounded = true;
        }
        // `locked` is cleared on every transition, so state 13's push-back only reacts to locks
        // set after entry.
        blinking = false;
        locked = false;
    }

    @Override
    public final void onCollide() {
        // An inactive creature skips the whole tick.
        if (!active) {
            return;
        }
        if (getStateCode() == 49) {
            super.grounded = true;
        }
        onMove();
        // States with `hitMask` 0 get `dy` 5 before physics; the states that set `hitMask` control
        // `dy` themselves.
        if (hitMask == 0) {
            dy = 5;
        }
        updatePhysics();
        onStart2();
        notifyListener();
        onPostUpdate();
    }

    @Override
    public final void onPostUpdate() {
        // Bit 0x4 is the bit states 22, 30 and 43 wait for before landing. When it is clear and
        // `hitMask` is 0, the creature switches to falling (30) and drops any camera bounds set
        // for the low-energy dash. States 26 and 27 are exempt.
        if (hitMask == 0 && (statusFlags & 0x4) == 0x0
            && !(getStateCode() == 26 || getStateCode() == 27)) {
            setState2((byte) 30);
            Camera.hasBounds = false;
        }
    }

    @Override
    public final void kill() {
        setState2((byte) 9);
    }

    private void startWait() {
        setState2((byte)18);
        waitTicks = fast ? runSpeed : walkSpeed;
    }

    @Override
    public final void onStart2() {
        // An `animTimer` of 1 counts a miss and clears the retreat streak. Attack states clear
        // both streaks.
        if (animTimer == 1) {
            missCount++;
            animTimer = 0;
            retreatCount = 0;
        }
        if (getStateCode() == 20 || getStateCode() == 21 || getStateCode() == 22 || getStateCode() == 46) {
            retreatCount = 0;
            missCount = 0;
        }

        switch (getStateCode()) {
            case 2: // '\002'
                dx = 0;
                // Decisions wait until the state-2 animation finishes.
                if (isSpriteAnimating()) {
                    if (mode2 == 1) {
                        // With `mode2` 1, two retreats send the creature to state 33; otherwise it
                        // turns and walks again.
                        if (retreatCount >= 2) {
                            setState2((byte) 33);
                            retreatCount = 0;
                            return;
                        }
                        toggleMode();
                        setState2((byte) 12);
                        return;
                    }
                    if (missCount >= 2 && mode2 != 1) {
                        setState2((byte) 33);
                        return;
                    }
                    // Example: with `maxEnergy` 600 the threshold is 120. Below it, and when not
                    // `fast`, a random roll can start the dash sequence. That sequence faces the
                    // partner, locks the camera to the current screen and resets `bounceCount`.
                    if (!fast && energy <= 20 * maxEnergy / 100 && Rng.randomBetween(0, 112233) % 10 < 5) {
                        dx = 0;
                        setMode(posX <= partner.posX ? (byte) 2 : (byte) 8);
                        setState2((byte) 32);
                        Camera.hasBounds = true;
                        Camera.setBounds(Camera.position.offsetX, Camera.position.offsetY, Camera.position.offsetX + GameConstants.WIDTH, Camera.position.offsetY + GameConstants.HEIGHT);
                        bounceCount = 0;
                        return;
                    }
                    if (mode2 != 1 && locked && Rng.randomBelow(10000) % 10 < 4) {
                        setState2((byte) 13);
                        return;
                    }
                    setState2((byte) 18);
                    waitTicks = 16;
                    return;
                }
                break;

            default:
                break;

            case 12: // '\f'
                // Walking speed is 7 plus a random offset, signed by the facing; `locked2` freezes
                // it.
                dx = Rng.randomBetween(-1, 2);
                dx = (7 + dx) * (mode == 2 ? 1 : -1);
                if (super.locked2) {
                    dx = 0;
                }
                // Status bit 0x8 while facing 8, or bit 0x2 while facing 2, triggers a backward
                // retreat jump.
                if ((statusFlags & 0x8) != 0 && mode == 8) {
                    startRetreat();
                } else if ((statusFlags & 0x2) != 0 && mode == 2) {
                    startRetreat();
                }
                if (mode2 == 1) {
                    // With `mode2` 1, the creature turns around at x 100 and x 800.
                    if (posX <= GameUtils.identity(100)) {
                        setMode((byte) 2);
                        return;
                    }
                    if (posX >= GameUtils.identity(800)) {
                        setMode((byte) 8);
                        return;
                    }
                }
                break;

            case 13: // '\r'
                dx = 0;
                if (locked) {
                    dx = (isAlternateMode() ? 1 : -1) << 1;
                    if (animTimer == 2) {
                        strikes++;
                    }
                }
                // `frameCount` stays 0 while the partner is attacking. It starts counting once the
                // partner stops, and any new attack resets it. Three ticks without an attack
                // return the creature to walking.
                if (frameCount > 0) {
                    frameCount++;
                    if (frameCount >= 3) {
                        setState2((byte) 12);
                        return;
                    }
                    if (partner.isAttackState()) {
                        frameCount = 0;
                    }
                } else {
                    if (!partner.isAttackState()) {
                        if (frameCount == 0) {
                            frameCount = 1;
                        }
                    }
                }

                // After 8 strikes the creature enters state 32, whose default successor is the
                // dash state 24.
                if (strikes >= 8) {
                    setState2((byte) 32);
                }
                locked = false;
                break;

            case 18: // '\022'
                dx = 0;
                frameCount++;
                if (frameCount >= waitTicks) {
                    setState2((byte) 12);
                    return;
                }
                break;

            case 20: // '\024'
                dx = 0;
                if (isSpriteAnimating()) {
                    startWait();
                    return;
                }
                break;

            case 21: // '\025'
                dx = 0;
                if (isSpriteAnimating()) {
                    startWait();
                    return;
                }
                break;

            case 22: // '\026'
                // Horizontal speed ramps through `horizontalSpeeds` (3 up to 9) and then stays at
                // 9 while diving with `dy` 14 until landing.
                dx = (isAlternateMode() ? -1 : 1) * horizontalSpeeds[frameCount];
                dy = 14;
                frameCount++;
                frameCount = frameCount >= horizontalSpeeds.length ? horizontalSpeeds.length - 1 : frameCount;
                if ((statusFlags & 0x4) != 0) {
                    setState2((byte) 31);
                    return;
                }
                break;

            case 23: // '\027'
            {
                // Each finished charge animation chains another charge while the partner is still
                // in range and the burst count is below `maxTicks`.
                if (isSpriteAnimating()) {
                    centiseconds2++;
                    if (shouldCharge() && centiseconds2 < maxTicks) {
                        setMode(posX < partner.posX ? (byte) 2 : (byte) 8);
                        setState2((byte) 23);
                        computeChaseVector();
                    } else {
                        startWait();
                    }
                    return;
                }

                int layer;
                // On sprite layer 7, a `TimedMover` is spawned 100 ahead and 36 up, moved 24
                // further up or 32 down according to the sign of `yOffset`.
                if ((layer = sprite.getLayer()) == 7) {
                    int startX = posX + (mode == 8 ? -1 : 1) * 100;
                    int startY = posY - 36;
                    if (yOffset < 0) {
                        startY -= 24;
                    } else if (yOffset > 0) {
                        startY += 32;
                    }
                    TimedMover mirror = new TimedMover(startX, startY, mode, dx2, yOffset);
                    StageManager.addPendingSprite(mirror);
                }
                return;
            }

            case 24: // '\030'
                // The trail grows while neither status bit 0x2 nor 0x8 (mask 0xa) is set and no
                // wall is hit, and otherwise shrinks.
                adjustLevel((statusFlags & 0xa) == 0 && !hitWall);
                dx = 10 * (isAlternateMode() ? -1 : 1);
                if (isSpriteAnimating()) {
                    setState2((byte) 46);
                    return;
                }
                break;

            case 26: // '\032'
                if (isSpriteAnimating()) {
                    setState2((byte) 27);
                    return;
                }
                break;

            case 27: // '\033'
                // State 27 rises every tick and never changes state here.
                dy = -30;
                return;

            case 30: // '\036'
                // `frameCount` is incremented before indexing, so a fall entered from
                // `onPostUpdate` first uses index 1 (speed 8).
                frameCount++;
                if ((statusFlags & 0x4) != 0) {
                    setState2((byte) 31);
                    return;
                }
                frameCount = frameCount >= fallVelocities.length ? fallVelocities.length - 1 : frameCount;
                dy = fallVelocities[frameCount];
                dx = 2 * (isAlternateMode() ? -1 : 1);
                return;

            case 31: // '\037'
            case 32: // ' '
                dx = 0;
                if (isSpriteAnimating()) {
                    setState2(nextState);
                    return;
                }
                break;

            case 33: // '!'
                frameCount++;
                // With `mode2` 1, the creature reappears 110 from the partner, on the right when
                // the partner is in the left half of the map, at a fixed height of 306.
                if (frameCount >= 16 && mode2 == 1) {
                    int pos = partner.posX <= StageManager.mapWidth / 2 ? 1 : 0;
                    posX = partner.posX + (pos != 0 ? 1 : -1) * distanceThresholds[1];
                    super.posY = (short) GameUtils.identity(306);
                    setMode(posX > partner.posX ? (byte) 8 : (byte) 2);
                    setState2((byte) 43);
                    return;
                }
                if (frameCount >= 16) {
                    byte theOther = partner.mode;
                    // Example: a partner at x 300 lies in 267..335, so the creature faces mode 2.
                    // At x 204 or less it faces 8, and at 770 or more it faces 2. Outside every
                    // band it keeps the partner's mode.
                    if (partner.posX <= breakpoints[0]) {
                        theOther = 8;
                    } else if (partner.posX >= breakpoints[1]) {
                        theOther = 2;
                    } else if (partner.posX >= breakpoints[2] && partner.posX <= breakpoints[3]) {
                        theOther = 2;
                    } else if (partner.posX > breakpoints[3] && partner.posX <= breakpoints[4]) {
                        theOther = 8;
                    } else if (partner.posX >= breakpoints[5] && partner.posX <= breakpoints[6]) {
                        theOther = 2;
                    } else if (partner.posX > breakpoints[6] && partner.posX <= breakpoints[7]) {
                        theOther = 8;
                    }
                    setMode(theOther);
                    // The creature is placed 20 from the partner on the side chosen by
                    // `isAlternateMode`, at the partner's height.
                    posX = partner.posX + (isAlternateMode() ? 1 : -1) * 20;
                    super.posY = partner.posY;
                    setState2((byte) 43);
                    return;
                }
                break;

            case 34: // '"'
                // After six jump ticks the state switches to falling. Because `frameCount` is
                // incremented after that reset, it holds 1, and state 30's own increment makes its
                // first tick use index 2 (speed 14).
                if (frameCount >= jumpVelocities.length) {
                    setState2((byte) 30);
                    dx = 2 * (isAlternateMode() ? -1 : 1);
                    dy = fallVelocities[0];
                } else {
                    dy = jumpVelocities[frameCount];
                    dx = 2 * (isAlternateMode() ? -1 : 1);
                }
                frameCount++;
                return;

            case 36: // '$'
                // The creature rises at -17 for 8 ticks, then dives in state 22.
                dy = -17;
                frameCount++;
                if (frameCount >= 8) {
                    setState2((byte) 22);
                    return;
                }
                break;

            case 43: // '+'
                dy = 10;
                // The creature waits for both landing (bit 0x4) and the end of the animation. The
                // `nextState` of 20 must be assigned after `setState2(32)`, which would otherwise
                // leave 24.
                if ((statusFlags & 0x4) != 0 && isSpriteAnimating()) {
                    if (mode2 == 1) {
                        setState2((byte) 18);
                        waitTicks = 4;
                    } else {
                        setState2((byte) 32);
                        nextState = 20;
                    }
                }
                break;

            case 46: // '.'
                adjustLevel((statusFlags & 0xa) == 0 && !hitWall);
                dx = bounceVelocities[frameCount] * (isAlternateMode() ? -1 : 1);
                frameCount++;
                frameCount = frameCount > bounceVelocities.length - 1 ? bounceVelocities.length - 1 : frameCount;
                // After three bounces the dash sequence ends and the camera bounds are released.
                // Otherwise the trail resets, the creature turns, and it dashes again at speed 10.
                if (isSpriteAnimating()) {
                    bounceCount++;
                    if (bounceCount >= 3) {
                        setState2((byte) 12);
                        Camera.hasBounds = false;
                    } else {
                        level = 0;
                        toggleMode();
                        setState2((byte) 24);
                        dx = 10 * (isAlternateMode() ? -1 : 1);
                    }
                }
                break;

            case 47: // '/'
                dy = -3;
                if (isSpriteAnimating()) {
                    // `prevY` is set to the shifted `posY` so both agree on the new position
                    // before the next state starts.
                    super.posY -= GameUtils.identity(40);
                    prevY = super.posY;
                    setState2(nextState);
                    return;
                }
                break;
        }
    }

    private boolean isPathClear() {
        // The path only counts as clear when the partner is within 10 vertically.
        if (super.posY < partner.posY - 10 || super.posY > partner.posY + 10) {
            return false;
        }

        // The scan covers tile columns from the smaller x to the larger x. Example: x 50 and 130
        // with a divisor of 16 give columns 3..8.
        int startX = posX <= partner.posX ? posX : partner.posX;
        int endX = posX <= partner.posX ? partner.posX : posX;
        int startTile = startX / TileMap.tileWidthDivisor;
        int endTile = endX / TileMap.tileWidthDivisor;
        // Rows run from the hit-box top up to, but not including, the row at `posY`. If `topTile`
        // is not below `bottomTile`, no tile is checked and the path counts as clear.
        int topTile = (super.posY + getHitBox()[1]) / TileMap.tileHeightDivisor;
        int bottomTile = super.posY / TileMap.tileHeightDivisor;
        for (int tileX = startTile; tileX <= endTile; tileX++) {
            for (int tileY = topTile; tileY < bottomTile; tileY++) {
                if (StageManager.getTile(tileX, tileY) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public final void release() {
        if(trail != null) {
            trail = null;
        }
        super.release();
        // `fast` is static, so resetting it here affects every instance.
        fast = false;
    }

}
