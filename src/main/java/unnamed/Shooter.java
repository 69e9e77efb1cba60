/*
 * A Creature that moves 5 pixels per frame, left when mode is 8 and right otherwise, for at most
 * maxTicks frames, and ends on contact with actors. State 22 plays the start row, 23 is flight,
 * and 24 is the end row; setState2 picks the row and restarts frameCount. Each onCollide rebuilds
 * its box from the current sprite tile through onMove. It then tests every actor, using a single
 * box for most poses and the actor's mask boxes for poses 6, 20, 39 and 8.
 */
package unnamed;

final class Shooter extends Creature
{
    
    private byte gun;
    /**
     * Starting energy per gun index; for example, gun 2 starts with 30.
     */
    private static byte[] fireOffsets;
    /**
     * Flight limit in frames: twice GameCore.frameRate.
     */
    private static int maxTicks;
    /**
     * Scratch boxes shared by every Shooter; they hold at most six mask boxes.
     */
    private static short[][] hitBoxes;
    
    public Shooter(final byte mode, final int x, final int y, final byte gun)
    {
        super(x, y, mode);
        this.gun = gun;
        this.pose = 2;
        this.mode = mode;
        if(this.sprite == null) this.sprite = new TileAnimator(StageManager.loadMonsterResource(5));
        this.frameCount = 0;
        int speed = 0;
        if(this.mode == 8) speed = 2;
        this.sprite.setSpeed(speed);
        this.setState2((byte)22);
        this.energy = Shooter.fireOffsets[this.gun];
    }
    
    public final void setState2(final byte b)
    {
        this.frameCount = 0;
        this.state = b;
        this.sprite.setCol(2);
        this.hitMask = 1;
        if(b == 22)
        {
            this.sprite.setRow(0);
            return;
        }
        if(b == 23) this.sprite.setRow(1);
        else if(b == 24) this.sprite.setRow(2);
    }

    /**
     * Energy is clamped at zero, and the shooter switches to its end state when it runs out.
     */
    public final void hurt(final int n)
    {
        this.energy -= n;
        if(this.energy <= 0)
        {
            this.energy = 0;
            this.setState2((byte)24);
        }
    }
    
    public final void draw(final Painter painter)
    {
        this.drawBase(painter);
    }
    
    public final void onCollide()
    {
        switch(this.getState())
        {
            case 22:
                // State 22 switches to 23 when isSpriteAnimating() is true, then falls through, so
                // flight also moves in state 22. After the switch, frameCount restarts at 0 and is
                // counted to 1 here.
                if(this.getState() == 22 && this.isSpriteAnimating()) this.setState2((byte)23);
            case 23:
                ++this.frameCount;
                this.prevX = this.posX;
                this.posX += 5 * ((this.mode == 8) ? -1 : 1);
                break;
        }
        if(this.getState() == 24) return;
        // Flight ends after maxTicks frames or when energy is gone.
        if(this.energy <= 0 || this.frameCount >= Shooter.maxTicks)
        {
            this.setState2((byte)24);
            return;
        }
        // frameData must be rebuilt before the tests below; when no tile is available it stays
        // null and every test is skipped.
        this.onMove();
        final Shooter shooter = this;
        if (GameUtils.isNotEmpty(StageManager.actors)) {
            for (int i = 0; i < StageManager.actors.size(); ++i) {
                final Creature creature = (Creature)StageManager.actors.elementAt(i);
                if (creature.pose != 6 && creature.pose != 20 && creature.pose != 39 && creature.pose != 8) {
                    final short[][] frameData = shooter.frameData;
                    // frameData[0] is already absolute because onMove built it from posX and posY,
                    // so only the actor's box is shifted. A hit spends all remaining energy and
                    // ends the scan.
                    if (creature.getHitBox() != null && frameData != null && frameData.length >= 1 && frameData[0] != null && GameUtils.overlaps(creature.getHitBox()[0] + creature.posX, creature.getHitBox()[1] + creature.posY, creature.getHitBox()[2], creature.getHitBox()[3], frameData[0][0], frameData[0][1], frameData[0][2], frameData[0][3])) {
                        shooter.locked = true;
                        shooter.hurt(((Actor)shooter).energy);
                        return;
                    }
                }
                else {
                    final short[][] frameData = shooter.frameData;
                    if (creature.getMaskData() != null && frameData != null && frameData[0] != null) {
                        // widen the masks by the distance moved since the last frame
                        int shift = creature.posX - creature.prevX;
                        // The shift is made non-positive; the box moves left only when the actor
                        // moved right, and widens by the distance either way. For example, moving
                        // 4 right subtracts 4 from x and adds 4 to width; moving 4 left adds 4 to width.
                        if (shift > 0) {
                            shift = -shift;
                        }
                        for (int j = 0; j < creature.getMaskData().length; ++j) {
                            System.arraycopy(creature.getMaskData()[j], 0, Shooter.hitBoxes[j], 0, 4);
                            if (creature.posX > creature.prevX) Shooter.hitBoxes[j][0] += shift;
                            Shooter.hitBoxes[j][2] += FixedMath.abs(shift);
                        }
                        for (int k = 0; k < creature.getMaskData().length; ++k) {
                            // A hit costs energy equal to GameCore.scaleX of the actor's
                            // getMaxSpeed() and destroys the actor. Pose 39 actors also lose all
                            // energy and have visible set.
                            if (GameUtils.overlaps(Shooter.hitBoxes[k], frameData[0])) {
                                shooter.hurt(GameCore.scaleX(creature.getMaxSpeed()));
                                creature.onDeath();
                                shooter.locked = true;
                                if (creature.pose == 39) {
                                    creature.hurt(((Actor)creature).energy);
                                    ((Actor)creature).visible = true;
                                }
                                if (((Actor)shooter).energy <= 0) {
                                    return;
                                }
                                // locked was set just above, so the mask loop always stops after
                                // its first hit and the scan moves to the next actor.
                                if (shooter.locked) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Drops the previous frame's boxes. When getNextTile() is at least 1, it takes tile 0's box
     * grid at the current position.
     */
    public final void onMove()
    {
        if(this.sprite == null) return;
        int speed = 0;
        if(this.mode == 8) speed = 2;
        this.sprite.setSpeed(speed);
        if(this.frameData != null)
        {
            for(int i = 0; i < this.frameData.length; ++i) this.frameData[i] = null;
            this.frameData = null;
        }
        if(this.sprite.getNextTile() >= 1) this.frameData = (short[][])this.sprite.getTileGrid(0, this.posX, this.posY);
    }

    /**
     * True in state 24 once isSpriteAnimating() is true; BattleSystem then removes and releases
     * the shooter.
     */
    public final boolean isVisible()
    {
        return this.getState() == 24 && this.isSpriteAnimating();
    }
    
    static
    {
        Shooter.fireOffsets = new byte[] { 0, 15, 30, 45 };
        Shooter.maxTicks = 2 * GameCore.frameRate;
        Shooter.hitBoxes = new short[6][4];
    }
}
