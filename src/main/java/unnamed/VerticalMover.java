/*
 * A vertical platform that moves 3 units per frame between minY and maxY, pausing at the ends, and
 * carries the player and other actors standing on it. onStart moves it from initial state 0 into
 * short pause 81 headed downward. onCollide then runs each frame: 77 moves, 80 pauses at the top
 * and reverses, 81 waits before moving, 79 plays an end animation and becomes 78, and 2 parks it
 * at maxY. After moving, onCollide places whoever stands on it, so the platform's posY must be
 * updated before the riders are.
 */
package unnamed;

final class VerticalMover extends Actor2 {

    /* 平台移动的上下边界. */
    private int minY = 0;
    private int maxY = 0;
    private boolean looping = false;
    /* 在两端停顿时的计数器. */
    private int pauseCounter;
    /**
     * Frame counts: five seconds' worth at the top (state 80) and two seconds' worth before the
     * first move (state 81).
     */
    private static int pauseTicks = (5 * GameCore.frameRate);
    private static int shortPauseTicks = (2 * GameCore.frameRate);
    /* 是否向下移动. */
    private boolean movingDown = false;
    /* 上一帧玩家是否站在平台上. */
    private boolean carryingPlayer = false;

    public VerticalMover(int x, int minY, int maxY, boolean looping) {
        super(GameUtils.identity(x), GameUtils.identity(minY));
        this.minY = GameUtils.identity(minY);
        this.maxY = GameUtils.identity(maxY);
        this.looping = looping;
        super.speed = (32 - 1);
        this.pose = 31;
    }

    public final void clearStatus() {
        super.layer = 3;
        // The animator comes from the stage's shared resource; state 0 and onMove set the initial
        // row and collision data.
        sprite = new TileAnimator(StageManager.dyoResource);
        sprite.setCol(3);
        setState((byte) 0);
        onMove();
    }

    public final void onCollide() {
        VerticalMover mover = this;
        onMove();
        /* 检查平台状态. */
        if (mover.getState() == 77) {
            // For example, with minY 100 and maxY 160, a downward trip takes 20 frames; posY is
            // clamped to the end it reaches.
            mover.posY += (3 * ((mover.movingDown ? 1 : -1)));
            /* 到达下端. */
            if (mover.movingDown && (mover.posY >= mover.maxY)) {
                mover.posY = mover.maxY;
                // At the bottom, a looping platform plays the end animation (79→78) and a
                // non-looping one parks in state 2. The top is checked only for non-looping
                // platforms.
                if (mover.looping) {
                    mover.setState((byte) 79);
                } else {
                    mover.setState((byte) 2);
                }
            } else if (!mover.looping && (!mover.movingDown && (mover.posY <= mover.minY))) {
                /* 到达上端, 开始停顿. */
                mover.posY = mover.minY;
                mover.setState((byte) 80);
                mover.pauseCounter = 0;
            }

        } else {
            /* 暂停平台一段时间. */
            if (80 == mover.getState()) {
                mover.pauseCounter++;
                if (mover.pauseCounter >= pauseTicks) {
                    mover.pauseCounter = 0;
                    /* 切换移动方向. */
                    mover.movingDown = !mover.movingDown;
                    mover.setState((byte) 77);
                }
            }
            else if (81 == mover.getState()) {
                mover.pauseCounter++;
                if (mover.pauseCounter >= shortPauseTicks) {
                    mover.pauseCounter = 0;
                    mover.setState((byte) 77);
                }
            }
            // While paused the platform keeps no movement delta.
            mover.clearDelta();
        }
        if (mover.getState() == 79 && mover.isSpriteAnimating()) {
            mover.setState((byte) 78);
        }

        /* 处理站在平台上的玩家. */
        VerticalMover carrier = this;
        boolean overhang;
        if ((overhang = checkCollision())) {
            if (carrier.getState() != 2 && carrier.getState() != 0 &&
                    carrier.getState() != 77 && carrier.getState() != 80 &&
                    carrier.getState() != 81 && carrier.getState() != 79) {
                // Every contact sets the rider's ground bit 4.
                carrier.partner.statusFlags |= 4;
                // In states outside 0, 2, 77, 79, 80 and 81, the rider is forced into state 21
                // facing mode 2. This happens on first contact, or again whenever it has left
                // state 21.
                if (!carrier.carryingPlayer ||
                        (carrier.carryingPlayer && (carrier.partner.getState() != 21))) {
                    Actor carrierActor = carrier;
                    carrier.partner.setState((byte) 21);
                    carrierActor.partner.setMode((byte) 2);
                }
                /* 根据碰撞框把玩家放到平台上. */
                ((Actor) carrier.partner).posY = carrier.partner.posX + carrier.partner.hitBox[0] + carrier.partner.hitBox[2] - carrier.posX + carrier.posY - (carrier.partner.hitBox[1] + carrier.partner.hitBox[3]);
            } else {
                carrier.partner.statusFlags |= 4;
                ((Actor) carrier.partner).posY = carrier.posY;
                if (!carrier.carryingPlayer && (carrier.partner.hitMask == 1)) {
                    carrier.partner.clearDelta();
                }
            }
        }
        // The mount link is set or cleared every frame, and carryingPlayer holds this frame's
        // contact for the next frame's first-contact checks.
        carrier.partner.setMount(overhang ? carrier : null);
        carrier.carryingPlayer = overhang;

        /* 带动站在平台上的其他角色. */
        VerticalMover lifter = this;
        if ((StageManager.actors != null) && StageManager.actors.size() > 0) {
            for (int i = 0; i < StageManager.actors.size(); i++) {
                Actor actor;
                // Only actors with hitMask 0 are lifted; each element is cast to Creature.
                if ((actor = (Creature) StageManager.actors.elementAt(i)).hitMask == 0) {
                    if (lifter.collidesWithSprite(actor)) {
                        actor.statusFlags |= 4;
                        actor.posY = lifter.posY;
                    }
                }
            }
        }
    }

    public final void onStart() {
        if (state == 0) {
            movingDown = true;
            setState((byte) 81);
        }
    }

    /* 切换状态并更新精灵动画. */
    public final void setState(byte state) {
        super.setState(state);
        phase = 0;
        boolean flipSprite = false;
        switch (state) {
            case 77:
            case 81: {
                phase = 1;
                flipSprite = true;
                break;
            }

            case 78: {
                phase = 2;
                // Entering state 78, and parking in state 2, reports (slot << 16) | state to
                // StageManager.
                StageManager.addItemId((slot << 16) | getState());
                break;
            }

            case 79: {
                phase = 3;
                break;
            }
        }


        sprite.setRow(phase);
        sprite.setReverse(flipSprite);
        /* 停在下端. */
        if (2 == state) {
            // Parking always snaps the platform to its lower bound.
            posY = maxY;
            StageManager.addItemId((slot << 16) | getState());
        }
    }

    public final void draw(Painter g) {
        super.draw(g);
    }
}
