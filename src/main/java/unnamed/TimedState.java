/*
 * Actor that takes over a parent actor. It hides the parent, falls at a constant downward
 * velocity, and copies its resolved position onto the parent on each update. States run 21, then
 * 23, then 24. In looping mode, state 23 lasts TIMEOUT updates, and then state 24 reveals the
 * parent and clears its owner.
 */
package unnamed;

final class TimedState extends Actor {
    /**
     * Counted in update calls; with fps at 20 this would be 120.
     */
    private static int TIMEOUT = GameScreen.fps * 6;
    private Actor parent;
    private boolean loop;

    public TimedState(Actor parent, boolean loop, int posY) {
        super(parent.posX, posY, (byte) 8);
        this.parent = parent;
        this.width = 2;
        this.loop = loop;
        this.refreshCollision();
        if (this.animator == null) {
            this.animator = new AiState(GameState.loadMonsterData(5));
        }
        this.frameCount2 = 0;
        int count;
        // The animator count is 2 when the parent's renderState is 8, and 0 otherwise.
        count = this.parent.renderState == 8 ? 2 : 0;
        this.animator.setCount(count);
        this.setState2((byte) 21);
        parent.setHidden(true);
    }

    public final void setState2(byte newState) {
        this.frameCount2 = 0;
        this.state = newState;
        this.animator.setColumn(2);
        this.drawLayer = 1;
        boolean reverse = false;
        byte row = 3;
        // Only looping instances change rows: state 23 uses row 4 reversed and state 24 uses row
        // 5; every other case uses row 3.
        if (this.loop) {
            if (newState == 23) {
                row = 4;
                reverse = true;
            } else if (newState == 24) {
                row = 5;
            }
        }

        this.animator.setRow(row);
        this.animator.setReverse(reverse);
    }

    public final void update() {
        // Any state other than 24 whose parent is gone, disposed or no longer hidden is forced
        // into state 24.
        if (this.getState() == 24 || this.parent != null && !this.parent.isDisposed() && this.parent.hidden) {
            if (this.getState() == 24) {
                if (this.isSpriteDone()) {
                    this.visible = true;
                }
            } else if (this.getState() == 23) {
                if (this.loop) {
                    ++this.frameCount2;
                    if (this.frameCount2 >= TIMEOUT) {
                        this.setState2((byte) 24);
                        this.parent.setHidden(false);
                        this.parent.setOwner((Actor) null);
                    }
                }
            } else if (this.getState() == 21) {
                if (this.loop) {
                    this.parent.setHidden(true);
                }

                if (this.animator.isActive()) {
                    this.setState2((byte) 23);
                }
            }
        } else {
            this.setState2((byte) 24);
        }

        this.velX = 0;
        this.velY = 6;
        super.updateFlags();
        super.applyVelocity();
        super.resolveCollisions();
        // Copied after collisions are resolved, so the parent follows the corrected position.
        this.parent.posX = this.posX;
        this.parent.posY = this.posY;
    }

    public final void refreshCollision() {
        this.bounds = new short[]{-22, -10, 45, 10};
    }

    public final boolean isVisible() {
        // Also counts as visible once the state-24 animation has finished, before update sets the
        // flag.
        return this.visible || this.getState() == 24 && this.isSpriteDone();
    }

    public final void draw(GameGraphics g) {
        if (this.parent != null) {
            super.renderBase(g);
        }
    }
}
