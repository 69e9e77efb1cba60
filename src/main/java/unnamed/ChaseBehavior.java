/*
 * A flying creature that moves sideways at a fixed rate, follows a set vertical arc and damages
 * its partner on contact. Each onCollide call in state 4 moves along the arc, resolves collisions
 * and then sweeps the hit box against the partner's boxes. Hitting terrain in the air or hitting
 * the partner switches to state 3. setState2 then re-selects the sprite column and calls onMove,
 * which rebuilds maskData and hitBox.
 */
package unnamed;

final class ChaseBehavior extends Creature {
    // Vertical movement applied on each successive frame of the arc
    private static short[] STEP_OFFSETS = {-19, -12, -8, -4, -2, 3, 6, 11, 17, 22, 24, 27};
    /**
     * Scratch box reused for each sweep step: entries 0 and 1 get the tested left and top, and
     * entries 2 and 3 copy the mask's last two values.
     */
    private short[] probeBox = new short[4];

    public ChaseBehavior(int x, int y, byte dir, boolean flag, Player2 partner, int lane, int speed) {
        super(x, y, dir);

        this.pose = 20;
        this.speed = 20;
        grounded = false;
        this.partner = partner;
        // The sprite must exist before setState2 below, which sets its column, row and reverse
        // flag and then reads its tile grid.
        if (this.sprite == null)
            this.sprite = new TileAnimator(StageManager.loadMonsterResource(4));
        this.setState2((byte) 4);
        // Direction 8 moves left and any other direction moves right, scaled by the speed argument
        // and not by the speed field set above.
        this.dx = (dir == 8 ? -1 : 1) * speed;
    }

    public final void onCollide() {
        if (getStateCode() != 4) return;
        // Once the table is used up, the last offset 27 repeats, so the fall continues at a steady
        // rate.
        if (frameCount >= STEP_OFFSETS.length) frameCount = STEP_OFFSETS.length - 1;
        this.dy = STEP_OFFSETS[frameCount];
        ++frameCount;
        updateMoveFlags();
        applyMovement();
        resolveCollisions();
        if (!grounded && statusFlags != 0) this.setState2((byte) 3);
        if (getStateCode() == 4 && !this.partner.shouldRemove() && !this.partner.flashing && !this.partner.dead) {
            short[][] enemy = this.partner.getFrameData();
            if (enemy != null && this.maskData != null && this.maskData.length > 0) {
                short hitL = this.maskData[0][0];
                short hitT = this.maskData[0][1];
                this.probeBox[2] = this.maskData[0][2];
                this.probeBox[3] = this.maskData[0][3];
                // Test the hit box halfway between the previous and current position, then at the current one
                for (int step = 1; step <= 2; ++step) {
                    // Example: prevX 100, posX 120 and hitL 5 give 115 at step 1 and 125 at step
                    // 2, so a fast move cannot jump past a thin target.
                    this.probeBox[0] = (short) (hitL + this.prevX + (this.posX - this.prevX) * step / 2);
                    this.probeBox[1] = (short) (hitT + this.prevY + (this.posY - this.prevY) * step / 2);
                    for (int i = 0; i < enemy.length; ++i) {
                        if (!GameUtils.overlaps(enemy[i], this.probeBox)) continue;
                        int dmg = GameCore.scaleX(this.getMaxSpeed());
                        this.partner.applyDamage(dmg);
                        // Leaving state 4 stops these checks on later calls, so one contact deals
                        // damage once.
                        this.setState2((byte) 3);
                        this.blinking = true;
                        break;
                    }
                    if (this.blinking) return;
                }
            }
        }
    }

    public final boolean isFlying() { return true; }

    public final void onMove() {
        if (this.sprite == null) return;
        this.hitBox = null;
        if (this.maskData != null) {
            for (int i = 0; i < this.maskData.length; ++i)
                this.maskData[i] = null;
        }
        this.maskData = null;
        // Mask data is read only once the animation reaches tile 2 or later; before that the
        // creature has no hit box.
        if (this.sprite.getNextTile() >= 2)
            this.maskData = (short[][]) this.sprite.getTileGrid(1, 0, 0);
        if (this.maskData != null && this.maskData.length > 0) {
            this.hitBox = new short[4];
            System.arraycopy(this.maskData[0], 0, this.hitBox, 0, 4);
        }
    }

    public final void setState2(byte state) {
        super.setState2(state);
        int col;
        boolean flip = true;
        this.hitMask = 1;

        // State 3 uses column 7 unmirrored; every other state uses column 2 mirrored.
        if (this.getStateCode() == 3) {
            flip = false;
            col = 7;
        } else {
            col = 2;
        }
        this.sprite.setCol(col);
        this.sprite.setRow(this.phase);
        this.sprite.setReverse(flip);
        this.onMove();
    }
}
