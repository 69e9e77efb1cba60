/*
 * A ground enemy driven by a byte state machine that walks, pauses, chases the player and jumps at
 * it. setState2 maps each state to an animation row (phase) and a reversal flag. onStart2 runs the
 * per-frame behaviour of the current state, and resolveCollisions reacts to the wall and floor
 * bits in statusFlags (2 and 8 for walls, 4 for ground). The sprite sheet and its two images are
 * static and shared: clearStatus loads them once and counts instances, and release frees them when
 * the count reaches zero, so each clearStatus call must be matched by a release.
 */
package unnamed;

final class SnakeEnemy extends Creature {

    /**
     * Shared by every instance and fixed once at class initialization; state 12 multiplies the
     * facing sign by it to get dx.
     */
    private static byte walkSpeed = (byte) (5 + Rng.randomBetween(0, 2));
    /* 各跳跃状态下逐帧的纵向位移. */
    private static byte[] spitOffsets = {-36, -26, -15, -8, -4};
    /**
     * Indexed by frameCount. lungeOffsets is used by state 58 and holds its last entry,
     * jumpOffsets by falling state 52 and clamps at its last entry, attackOffsets by state 51 and
     * leapOffsets by state 50.
     */
    private static byte[] lungeOffsets = {4, 8, 15, 26, 36};
    private static byte[] jumpOffsets = {4, 8, 14, 18, 23, 28};
    private static byte[] attackOffsets = {-20, -16, -12, -6, -3, 0, 4, 8, 10, 14};
    private static byte[] leapOffsets = {-30, -24, -20, -16, -12, -6, -3, 0};
    /* 停顿状态中的等待帧数. */
    private static int pauseTicks = GameCore.frameRate << 1;
    /**
     * State 0 waits until frameCount reaches this value before walking again; it is shared and
     * fixed at class initialization.
     */
    private static byte waitTicks = (byte) (((GameCore.frameRate << 1) + Rng.randomBetween(-3, 3)));
    /* 所有实例共享的资源, 只加载一次. */
    private static SpriteSheet spriteSheet;
    /**
     * Raised by each clearStatus call and lowered by each release; the shared resources are
     * dropped when it reaches zero.
     */
    private static int instanceCount = 0;
    private static SpriteImage idleImage = null;
    private static SpriteImage attackImage = null;

    /**
     * jumpTimer (48) is the distance unit for walk targets: the constructor aims one unit ahead,
     * and later turns aim two units (96) ahead. For example, posX 100 with mode 2 targets 148
     * here.
     */
    public SnakeEnemy(Player2 player, CharacterStats level) {
        super(player, level);
        clearStatus();
        jumpTimer = 48;
        setState2((byte) 1);
        setTarget(posX + jumpTimer * (mode == 8 ? -1 : 1), posY);
        setStepListener(new EnemyBrain(this));
        initAnimation();
    }

    /**
     * Loads the shared sheet and puts the two images in slots 1 and 2 only if they are not loaded
     * yet, then gives this instance its own animator over the shared sheet.
     */
    public final void clearStatus() {
        super.clearStatus();
        if (spriteSheet == null) {
            spriteSheet = new SpriteSheet();
            spriteSheet.load("/monster/e9.dat", null, new int[]{0});
        }
        if (idleImage == null) {
            String path = "/monster/snake_1.png";
            idleImage = SpriteImage.load(ResourceLoader.openResource(path));
            spriteSheet.setImage(1, idleImage);
        }
        if (attackImage == null) {
            String path = "/monster/e8_1.png";
            attackImage = SpriteImage.load(ResourceLoader.openResource(path));
            spriteSheet.setImage(2, attackImage);
        }
        if (sprite == null) {
            sprite = new TileAnimator(spriteSheet);
        }
        //用于跟踪此类中的实例数.
        instanceCount++;
    }

    /**
     * The count is clamped back to 0 so extra release calls cannot drive it negative; clearing the
     * statics makes the next clearStatus load everything again.
     */
    public final void release() {
        super.release();
        //如果没有更多的实例，丢弃静态信息.
        if ((--instanceCount <= 0) && (spriteSheet != null)) {
            instanceCount = 0;
            spriteSheet.release();
            spriteSheet = null;
            idleImage = null;
            attackImage = null;
        }
    }

    /* 随机决定转向玩家并移动, 或进入状态60. */
    public final void returnToIdle() {
        int roll;
        // roll is one of 0..4: values 1 and 3 turn toward the player and walk, while 0, 2 and 4
        // fall through to state 60.
        if ((roll = Rng.randomBelow(1024) % 5) != 0) {
            if (roll != 2) {
                if (roll != 4) {
                    turnTowardPlayer();
                    return;
                }
            }
        }
        setState2((byte) 60);
    }

    /**
     * 面向玩家并开始移动.
     */
    private void turnTowardPlayer() {
        /* 确定玩家所在的一边,并让蛇面向这个方向. */
        if (posX < partner.posX) {
            // Mode 2 means facing right (dx +1) and mode 8 facing left (dx -1); when posX equals
            // the player's posX the snake faces left.
            mode = 2;
        } else {
            mode = 8;
        }
        setState2((byte) 1);
        this.dx = mode == 8 ? -1 : 1;
        setTarget(posX + (mode == 8 ? -2 : 2) * jumpTimer, posY);
    }

    /**
     * 在可进攻的状态下, 若玩家足够近, 随机进入状态54.
     */
    public final boolean isFalling() {
        // Only idle (0), just-landed (6) and non-hidden chase (12) states can start this. The
        // player must be within 42 units horizontally, and then one random roll in three enters
        // state 54 with movement cleared; the true result tells the caller that the snake has
        // acted.
        boolean valid;
        if ((valid = getState() == 0 ||
                getState() == 6 ||
                (getState() == 12 && !hidden)))
        {
            if (FixedMath.abs(partner.posX - posX) <= 42) {
                if (Rng.randomBelow(1000) % 3 == 1) {
                    setState2((byte) 54);
                    clearDelta();
                    return true;
                }
            }
        }
        return false;
    }

    public final void onPostUpdate() {
    }

    /**
     * Sets only the facing and leaves the state alone, unlike turnTowardPlayer; equal positions
     * give mode 8.
     */
    private void faceTowardPlayer() {
        if (posX < partner.posX) {
            mode = 2;
            return;
        }
        mode = 8;
    }

    private void approachOrTurn() {
        // When flipped, setMode is used and equal positions keep the current mode, and the snake
        // enters chase state 12 instead of walk state 1.
        if (flipped) {
            Actor self = this;
            if (posX < self.partner.posX) {
                self.setMode((byte) 2);
            } else if (self.posX > self.partner.posX) {
                self.setMode((byte) 8);
            }
            setState2((byte) 12);
            return;
        }
        /* 否则,转身. */
        turnTowardPlayer();
    }

    /************************************************************************
     * Creature 类方法
     ***********************************************************************/

    public final boolean hasTimer() {
        // These rows are the ones setState2 gives states 1, 55, 12, 4, 54/60 and 0/5.
        if (phase == 0 || phase == 1 ||
                phase == 3 || phase == 7 ||
                phase == 11 || phase == 12) {
            return true;
        }
        return false;
    }



    public final void onStart2() {
        switch (state) {
            /* 空闲时不移动. */
            case 0: {
                // Idle holds still and counts frames; paused2 keeps it idle after waitTicks has
                // passed.
                this.dx = 0;
                frameCount++;
                /* 等够了就开始移动. */
                if (frameCount >= waitTicks && !paused2) {
                    setState2((byte) 1);
                    setTarget(posX + (mode == 8 ? -2 : 2) * jumpTimer, posY);
                    break;
                }
                break;
            }
            case 1: {
                // Walk moves one unit per frame in the facing direction; locked2 holds it in
                // place.
                this.dx = mode == 8 ? -1 : 1;
                if (locked2) {
                    this.dx = 0;
                    return;
                }
                break;
            }
            case 2: {
                updateAnimation();
                return;
            }

            case 4:
                if (isSpriteAnimating()) {
                    if (blinking) {
                        // randomBelow(123456)/50 is zero only when the roll is below 50, so a
                        // blinking snake rarely enters state 56; otherwise it goes idle once the
                        // animation ends.
                        if (Rng.randomBelow(123456) / 50 == 0) {
                            setState2((byte) 56);
                            return;
                        }
                    }
                    setState2((byte) 0);
                    return;
                }
                break;

            case 5:
                frameCount++;
                this.dx = 0;
                // For example, with a frameRate of 15 pauseTicks is 30. At frame 30 a pause that
                // followed state 55 turns back, and any other pause enters 55 on one roll in
                // three. A pause still running at frame 60 turns back anyway.
                if (frameCount == pauseTicks) {
                    if (prevState == 55) {
                        resetAfterAttack();
                    } else if (Rng.randomBelow(100) % 3 == 1) {
                        setState2((byte) 55);
                    }
                }
                /* 停顿结束后重新开始移动. */
                if (frameCount == (pauseTicks << 1)) {
                    resetAfterAttack();
                    break;
                }
                break;
            case 6:
                this.dx = 0;
                // After the landing animation, a clear path with the player at jumping range
                // starts jump 57; otherwise it chases, starting with a downward dy of 5.
                if (isSpriteAnimating()) {
                    if (!locked2 && isPlayerInRange()) {
                        setState2((byte) 57);
                    } else {
                        setState2((byte) 12);
                        this.dy = 5;
                    }
                    return;
                }
                break;

            case 12:
                if (hidden) {
                    /* 与玩家拉开距离或撞墙后取消隐藏标记. */
                    boolean farFront = mode == 2 && posX - partner.posX >= 64;
                    boolean farBack = mode == 8 && posX - partner.posX <= -64;
                    boolean crashed = (statusFlags & 0xa) != 0;
                    if (farFront || farBack || crashed || hitWall) {
                        hidden = false;
                    }
                } else {
                    // Only a non-hidden chaser checks jump range every frame.
                    if (isPlayerInRange()) {
                        setState2((byte) 57);
                        return;
                    }
                }
                this.dx = (mode == 8 ? -1 : 1) * walkSpeed;
                if (locked2) {
                    this.dx = 0;
                    return;
                }
                break;

            case 50:
                // Leap arc: 9 units per frame forward, with dy from leapOffsets, then falling
                // state 52 once the table is used up.
                this.dy = leapOffsets[frameCount];
                this.dx = 9 * (mode == 8 ? -1 : 1);
                frameCount++;
                if (frameCount >= leapOffsets.length) {
                    setState2((byte) 52);
                    return;
                }
                break;

            case 51:
                // Same as state 50 but slower (7 per frame) and along attackOffsets.
                this.dy = attackOffsets[frameCount];
                this.dx = 7 * (mode == 8 ? -1 : 1);
                frameCount++;
                if (frameCount >= attackOffsets.length) {
                    setState2((byte) 52);
                    return;
                }
                break;

            /* 下落, 着地后切换状态. */
            case 52:
                this.dy = jumpOffsets[frameCount];
                frameCount++;
                // frameCount stops at the last index, so the fall keeps a dy of 28 until the
                // ground bit 4 ends it.
                frameCount = frameCount >= jumpOffsets.length ? jumpOffsets.length - 1 : frameCount;
                if ((statusFlags & 4) != 0) {
                    setState2((byte) 53);
                    return;
                }
                break;

            case 53:
                // After the landing animation a hidden snake resumes chasing and loses the flag;
                // otherwise it goes idle.
                if (isSpriteAnimating()) {
                    if (!hidden) {
                        setState2((byte) 0);
                        return;
                    }
                    setState2((byte) 12);
                    hidden = false;
                    return;
                }
                break;

            case 54:
                this.dx = 0;
                faceTowardPlayer();
                // Keeps facing the player while the animation plays, then chases or walks through
                // approachOrTurn.
                if (isSpriteAnimating()) {
                    approachOrTurn();
                    return;
                }
                break;

            case 55:
                this.dx = 0;
                // State 55 plays its animation and returns to pause state 5; state 5 then turns
                // around at pauseTicks because prevState is 55.
                if (isSpriteAnimating()) {
                    setState2((byte) 5);
                    return;
                }
                break;

            case 56:
                if (isSpriteAnimating()) {
                    setState2((byte) 0);
                    return;
                }
                break;
            case 57:
                // 跳跃上升
                this.dx = 9 * (mode == 8 ? -1 : 1);
                this.dy = spitOffsets[frameCount];
                frameCount++;
                if (frameCount >= spitOffsets.length) {
                    setState2((byte) 59);
                    return;
                }
                break;
            case 58:
                // Final part of the jump attack: 12 units per frame forward, going down along
                // lungeOffsets; resolveCollisions ends it on ground contact.
                this.dx = 12 * (mode == 8 ? -1 : 1);
                this.dy = lungeOffsets[frameCount];
                frameCount++;
                /* 保持最后一帧的位移. */
                if (frameCount >= lungeOffsets.length) {
                    frameCount = lungeOffsets.length - 1;
                    return;
                }
                break;

            /* 在空中停留几帧. */
            case 59:
                // Holds still while counting up to 5 frames, then switches to 58 with a one-frame
                // horizontal burst of 70 units.
                clearDelta();
                frameCount++;
                if (frameCount >= 5) {
                    setState2((byte) 58);
                    this.dx = (mode == 8 ? -1 : 1) * 70;
                    this.dy = 0;
                    return;
                }
                break;

            case 60:
                this.dx = 0;
                faceTowardPlayer();
                // Like state 54, but it also waits until the player is no longer in an attack
                // state.
                if (isSpriteAnimating() && !partner.isAttackState()) {
                    approachOrTurn();
                    return;
                }
                break;

            default:
                break;
        }
    }

    public final void resolveCollisions() {
        super.resolveCollisions();
        // Only walking or chasing snakes react to walls: a wall bit matching the current facing (2
        // with mode 2, 8 with mode 8) reverses the snake and walks it two units back the other
        // way.
        if (getState() == 1 || getState() == 12) {
            if ((statusFlags & 2) != 0) {
                if (mode == 2) {
                    super.toggleMode();
                    setState2((byte) 1);
                    this.dx = mode == 8 ? -1 : 1;
                    setTarget(posX + (mode == 8 ? -2 : 2) * jumpTimer, posY);
                    return;
                }
            } else if ((statusFlags & 8) != 0) {
                if (mode == 8) {
                    super.toggleMode();
                    setState2((byte) 1);
                    this.dx = mode == 8 ? -1 : 1;
                    setTarget(posX + (mode == 8 ? -2 : 2) * jumpTimer, posY);
                    return;
                }
            }
            /* 脚下悬空时开始下落. */
            if ((statusFlags & 4) == 0) {
                // Any walker or chaser that loses the ground bit starts falling, including one
                // whose wall bit did not match its facing.
                setState2((byte) 52);
                return;
            }

        } else if (getState() == 52) {
            if ((statusFlags & 4) != 0) {
                setState2((byte) 53);
                return;
            }

        } else if (getState() == 58) {
            // Ground contact during the lunge goes to landing state 53.
            if ((statusFlags & 4) != 0) {
                setState2((byte) 53);
            }
        }
    }

    /**
     * 检查玩家是否在跳跃攻击的范围内.
     */
    private boolean isPlayerInRange() {
        // The player must be more than 64 and at most 96 units ahead in the facing direction; for
        // mode 8 that is the range [posX-96, posX-64). The jump path must also be clear.
        if (mode == 8) {
            if (partner.posX >= (posX - 96) && partner.posX < (posX - 64)) {
                if (isPathClear()) {
                    return true;
                }
            }
        } else {
            if (partner.posX <= (posX + 96) && partner.posX > (posX + 64)) {
                if (isPathClear()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查跳跃路径上方是否没有障碍方块.
     */
    private boolean isPathClear() {
        int left;
        int right;
        int width;
        // width is the horizontal travel of states 57 and 58 (9×5 + 12×5 = 105), and offset is the
        // rise of 57 (-89). Together they bound the box of tiles the jump passes through.
        width = 9 * spitOffsets.length + 12 * lungeOffsets.length;
        int offset = Actor.sumBytes(spitOffsets);
        boolean cornerLeft = false;
        boolean cornerRight = false;
        if (mode == 8) {
            // One extra column is added on the far side, and left is clamped at 0.
            left = (this.posX - width) / TileMap.tileWidthDivisor - 1;
            right = this.posX / TileMap.tileWidthDivisor;
        } else {
            left = this.posX / TileMap.tileWidthDivisor;
            right = ((this.posX + width) / TileMap.tileWidthDivisor) + 1;
        }
        if (left < 0) {
            left = 0;
        }
        int top;
        int realbot = this.posY / TileMap.tileHeightDivisor;
        // The rows scanned run from the one above the snake's feet up to the rise height plus one
        // row, clamped at row 0. Any nonzero tile in these columns and rows blocks the jump.
        top = ((this.posY - Math.abs(offset)) / TileMap.tileHeightDivisor) - 1;
        top = top < 0 ? 0 : top;
        for (int x = left; x < right; x++) {
            for (int y = realbot - 1; y >= top; y--) {
                if (StageManager.getTile(x, y) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /*
     * 转向并重新开始移动.
     */
    private void resetAfterAttack() {
        // Reverses the facing and walks two jumpTimer units in the new direction.
        toggleMode();
        setState2((byte) 1);
        setTarget(posX + (mode == 8 ? -2 : 2) * jumpTimer, posY);
    }

    public final boolean isFlying() {
        return true;
    }

    public final boolean isActive() {
        // Only unpaused walking, chasing or pausing snakes count as active.
        if (!paused2 &&
                (state == 1 || state == 12 || state == 5)) {
            return true;
        }
        return false;
    }

    public final boolean stopAtTarget() {
        // Idle, chasing and pausing snakes never stop at a target; the other states use the base
        // rule.
        if (getState() == 12 || getState() == 0 || getState() == 5) {
            return false;
        }

        return super.stopAtTarget();
    }

    public final boolean isSwimming() {
        if (super.getState() == 1) {
            // While walking, the player is detected in a 208-unit window that reaches 112 units
            // ahead for mode 8 and 96 for mode 2. For mode 8 that window is [posX-112, posX+96].
            int checkRange = mode == 8 ? 16 * 7 : 16 * 6;
            if (partner.posX >= (posX - checkRange) && partner.posX <= ((posX - checkRange) + (16 * 13))) {
                return true;
            }

        } else if (getState() == 12) {
            // While chasing, the snake instead checks whether it has passed the player, and always
            // returns false.
            resetIfPassed();
        }
        return false;
    }

    public final boolean isClimbing() {
        // The player must be within 64 units ahead in the facing direction (both ends inclusive).
        if (getState() == 1 || ((getState() == 12 && !hidden))) {
            if (mode == 8) {
                if (partner.posX >= (posX - 64) &&
                        partner.posX <= posX) {
                    return true;
                }
            } else {
                if (partner.posX >= posX &&
                        partner.posX <= (posX + 64)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void onLanding() {
        setState2((byte) 6);
    }

    /* 已经越过玩家时, 停下并转向. */
    private void resetIfPassed() {
        // Passing the player stops the chase: the snake goes idle and reverses, so the state 0
        // wait ends in a walk back toward the player.
        if ((mode == 2 && posX > partner.posX) ||
                (mode == 8 && posX < partner.posX)) {
            setState2((byte) 0);
            /* 切换移动模式. */
            super.toggleMode();
        }
    }

    public final void onStop() {
        if (super.getState() == 12) {
            resetIfPassed();
        }
    }

    public final void onReset() {
        // Snaps to the target's x position and starts pause state 5.
        this.posX = target[0];
        setState2((byte) 5);
    }

    /**
     * 播放对应的音效.
     */
    public final void tryFire() {
        super.tryFire();
        // Also registers this snake's slot with StageManager; setState2 calls this when entering
        // state 3.
        StageManager.addOwnedItem(slot);
    }

    /* 切换状态并设置对应的动画行. */
    public final void setState2(byte state) {
        super.setState2(state);
        // Only states 0, 1 and 12 play their row reversed; the airborne attack states also set
        // hitMask to 1.
        boolean flipSprite = false;
        switch (state) {
            case 0: phase = 12; flipSprite = true; break;
            case 1: flipSprite = true; phase = 0; break;
            case 2: phase = 13; break;
            case 3: phase = 14; tryFire(); break;
            case 4: phase = 7; break;
            case 5: phase = 12; break;
            case 6: phase = 2; break;
            case 12: phase = 3; flipSprite = true; break;
            case 50: case 51: phase = 4; hitMask = 1; break;
            case 52: phase = 5; hitMask = 1; break;
            case 53: phase = 6; break;
            case 54: case 60: phase = 11; break;
            case 55: phase = 1; break;
            case 56: phase = 8; break;
            case 57: phase = 4; hitMask = 1; break;
            case 58: phase = 10; break;
            case 59: phase = 9; hitMask = 1; break;
            default:
                break;
        }

        // Every transition clears blinking before the new row is applied to the sprite.
        blinking = false;
        sprite.setRow(phase);
        new StringBuffer().append("当前 动画 :").append(phase).toString();
        sprite.setReverse(flipSprite);
    }
}
