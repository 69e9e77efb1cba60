/*
 * Straight-flying projectile actor. In state 23 it moves horizontally by steps[speedIndex] per
 * update and tests its first collision box against the hit boxes of GameState.pendingObjects. On
 * contact it pushes and damages the other actor, then switches to its state-24 animation. The
 * `visible` field is set once the actor has flown 128 units from spawnX or the state-24 animation
 * finishes.
 */
package unnamed;

final class Hunter extends Actor {

    public Hunter(int x, int y, byte dir, byte speed) {
        super(x, y, dir);
        speedIndex = speed;
        ((Actor2)this).width = 2;

        // Loads the sprite set only when none is present yet.
        if (sprite == null) sprite = new AiState(GameState.loadMonsterData(5));
        ((Actor2)this).frameCount2 = 0;
        int spriteRow = 0;
        if (renderState == 8) spriteRow = 2;
        sprite.setCount(spriteRow);
        setState2((byte)23);
        // spawnX anchors the 128-unit travel limit checked in update.
        spawnX = x;
        ((Actor2)this).frameCount = speeds[speedIndex];
    }

    /**
     * Does not call the superclass version. State 24 selects row 1 with the setReverse flag
     * cleared, and every other state selects row 0 with it set.
     */
    public final void setState2(byte s) {
        frameCount2 = 0;
        state = s;
        sprite.setColumn(1);
        drawLayer = 1;

        int row = 0;
        boolean loop = true;
        if (s == 24) {
            row = 1;
            loop = false;
        }
        sprite.setRow(row);
        sprite.setReverse(loop);
    }

    /**
     * Returns false only while the `visible` field is unset and the position is in view. It is
     * true once the field is set or the actor is outside the view.
     */
    public final boolean isVisible() {
        if (!((Actor2)this).visible && GameState.isInView(posX, posY)) return false;
        return true;
    }

    public final void update() {
        if (getState() == 23) {
            ((Actor2)this).velX = (short)((renderState == 2 ? 1 : -1) * steps[speedIndex]);
            super.move();
            refreshCollision();

            Hunter self = this;
            // Actors whose width tag is 6, 20, 2 or 8 are skipped, so Hunters never hit each
            // other. For each hit box overlapping this actor's first collision box, an actor not
            // tagged 23 is pushed, turned according to isHidden, and damaged by getFrameCount()
            // times 3 when its side is 0, otherwise times 1. Any overlap, tag 23 included, marks
            // this Hunter dead.
            if (GameUtils.isNonEmpty(GameState.pendingObjects)) {
                for (int i = 0; i < GameState.pendingObjects.size(); i++) {
                    Actor a = (Actor)GameState.pendingObjects.elementAt(i);
                    if (((Actor2)a).width != 6) {
                    if (((Actor2)a).width != 20) {
                    if (((Actor2)a).width != 2) {
                    if (((Actor2)a).width != 8) {
                        short[][] boxes = a.getHitBoxes();
                        if (self.collisionBoxes != null && boxes != null) {
                            for (int j = 0; j < boxes.length; j++) {
                                if (GameUtils.rectsOverlap(self.collisionBoxes[0], boxes[j])) {
                                    if (((Actor2)a).width != 23) {
                                        a.setMoveDir((byte)1);
                                        a.setActionCode(-1);
                                        a.setRenderState(self.isHidden() ? (byte)2 : (byte)8);
                                        a.takeDamage2(self.getFrameCount() * (a.side == 0 ? 3 : 1));
                                    }
                                    self.dead = true;
                                }
                            }
                        }
                    }}}}
                }
                // The switch to state 24 waits until every pending object has been tested, so one
                // update can hit several actors.
                if (self.dead) self.setState2((byte)24);
            }

            if (FixedTrig.abs(posX - spawnX) >= 128) {
                ((Actor2)this).visible = true;
                return;
            }
        }
        else if (isSpriteDone()) {
            ((Actor2)this).visible = true;
        }
    }

    public final void refreshCollision() {
        if (collisionBoxes != null) {
            for (int i = 0; i < collisionBoxes.length; i++) collisionBoxes[i] = null;
            collisionBoxes = null;
        }
        // Only collision boxes are built. With computeNext() below 2 there are none, and the hit
        // scan finds nothing.
        if (sprite.computeNext() >= 2) collisionBoxes = (short[][])sprite.buildTiles(1, posX, posY);
    }

    public final void draw(GameGraphics g) {
        super.renderBase(g);
    }

    private int spawnX;
    private byte speedIndex = (byte)0;
    /**
     * Both arrays are indexed by speedIndex: speeds gives the frameCount set at construction, and
     * steps gives the X velocity magnitude. Index 0 gives zero velocity.
     */
    private static byte[] speeds = new byte[]{0, 8, 12, 16};
    private static byte[] steps = new byte[]{0, 6, 7, 7};
}
