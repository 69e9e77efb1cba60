/*
 * Horizontal projectile that flies in state 23, hurts each Creature whose frame rectangles touch
 * its mask, then switches to state 24 and plays an impact row. onCollide runs the per-step
 * movement and hit scan, and onMove refreshes its mask. level indexes both tables, so it must lie
 * in 0..3, and also selects the flight row. visible is set after 256 px of travel or when the
 * impact animation ends, and isVisible also reports true off screen.
 */
package unnamed;

final class ProjectileActor extends Creature {

    private int originX;
    private byte level;
    /**
     * Indexed by level and copied into speed by the constructor.
     */
    private static byte[] speedTable = new byte[]{0, 8, 12, 16};
    /**
     * Per-step horizontal distance by level: 9 px for levels 1 to 3, 0 for level 0.
     */
    private static byte[] stepTable = new byte[]{0, 9, 9, 9};

    public ProjectileActor(int x, int y, byte direction, byte level) {
        super(x, y, direction);
        this.level = 0;
        this.level = level;
        this.pose = 2;
        if (this.sprite == null) {
            this.sprite = new TileAnimator(StageManager.loadMonsterResource(5));
        }

        this.frameCount = 0;
        int speedIndex;
        // Mode 8 selects sprite speed index 2; any other mode selects index 0.
        if (this.mode == 8) {
            speedIndex = 2;
        } else {
            speedIndex = 0;
        }

        this.sprite.setSpeed(speedIndex);
        this.setState2((byte)23);
        this.originX = x;
        this.speed = speedTable[this.level];
    }

    public final void setState2(byte newState) {
        this.frameCount = 0;
        this.state = newState;
        this.sprite.setCol(1);
        this.hitMask = 1;
        boolean reverse = true;
        // The flight row is level − 1; impact (state 24) uses row 3, played forward.
        int row = this.level - 1;
        if (newState == 24) {
            row = 3;
            reverse = false;
        }

        this.sprite.setRow(row);
        this.sprite.setReverse(reverse);
    }

    public final boolean isVisible() {
        return this.visible || !StageManager.isOnScreen(this.posX, this.posY);
    }

    public final void onCollide() {
        if (this.getState() == 23) {
            // Mode 2 flies right; any other mode flies left.
            int direction = this.mode == 2 ? 1 : -1;
            this.dx = direction * stepTable[this.level];
            super.applyMovement();
            this.onMove();
            ProjectileActor self = this;
            if (GameUtils.isNotEmpty(StageManager.actors)) {
                for(int i = 0; i < StageManager.actors.size(); ++i) {
                    Creature other = (Creature)StageManager.actors.elementAt(i);
                    // Skips poses 6, 20, 2 and 8; this class sets pose 2 itself, so projectiles
                    // ignore each other.
                    if (other.pose != 6 && other.pose != 20 && other.pose != 2 && other.pose != 8) {
                        short[][] frames = other.getFrameData();
                        if (self.maskData != null && frames != null) {
                            for(int j = 0; j < frames.length; ++j) {
                                // Each overlapping frame rectangle counts as a separate hit, so
                                // one actor can be hurt more than once in a step.
                                if (GameUtils.overlaps(self.maskData[0], frames[j])) {
                                    // Pose 39 takes no damage but still stops the projectile.
                                    if (other.pose != 39) {
                                        other.setAnimTimer((byte)1);
                                        other.setCounter(-1);
                                        byte hitMode;
                                        if (self.isAlternateMode()) {
                                            hitMode = 2;
                                        } else {
                                            hitMode = 8;
                                        }

                                        other.setMode(hitMode);
                                        // Damage is getMaxSpeed(), tripled when the target's
                                        // facing2 is 0.
                                        other.hurt(self.getMaxSpeed() * (other.facing2 == 0 ? 3 : 1));
                                    }

                                    self.blinking = true;
                                }
                            }
                        }
                    }
                }

                // The switch to impact waits until the whole scan ends, so every actor overlapped
                // this step gets hit.
                if (self.blinking) {
                    self.setState2((byte)24);
                }
            }

            // Set after travelling 256 px from the spawn x in either direction.
            if (FixedMath.abs(this.posX - this.originX) >= 256) {
                this.visible = true;
            }
        } else if (this.isSpriteAnimating()) {
            this.visible = true;
        }

    }

    public final void onMove() {
        if (this.maskData != null) {
            for(int i = 0; i < this.maskData.length; ++i) {
                this.maskData[i] = null;
            }

            this.maskData = null;
        }

        // Only the mask grid is kept; no frameData or hitBox is built.
        if (this.sprite.getNextTile() >= 2) {
            this.maskData = (short[][])this.sprite.getTileGrid(1, this.posX, this.posY);
        }

    }

    public final void draw(Painter painter) {
        super.drawBase(painter);
    }
}
