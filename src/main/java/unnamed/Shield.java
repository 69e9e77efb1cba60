/*
 * A Creature that locks its owner and carries it. Each onCollide drops the shield under gravity,
 * settles it onto a touched pose 31 enemy, and copies its position to the owner. It starts in
 * state 21, moves to 23 when its sprite reports movement, and holds there for maxTicks frames. It
 * then goes to 24, unlocking the owner, and goes to 24 at once if the owner is gone or out of
 * energy.
 */
package unnamed;

final class Shield extends Creature
{
    
    private Creature owner;
    /**
     * Hold time in frames: six times GameCore.frameRate.
     */
    private static int maxTicks;
    /**
     * Set in the constructor and never cleared here; rows 4 and 5 and the hold timer depend on it.
     */
    private boolean followsOwner;
    
    public Shield(final Creature owner, final boolean flag, final int y)
    {
        super(owner.posX, y, (byte)8);
        this.owner = owner;
        this.pose = 2;
        this.followsOwner = flag;
        // onMove supplies the hitbox before anything reads it.
        this.onMove();
        if(this.sprite == null) this.sprite = new TileAnimator(StageManager.loadMonsterResource(5));
        this.frameCount = 0;
        int speed = 0;
        if(this.owner.mode == 8) speed = 2;
        this.sprite.setSpeed(speed);
        this.setState2((byte)21);
        this.owner.setLocked(true);
    }
    
    /**
     * Row 3 for state 21, row 4 played in reverse for 23, and row 5 for 24, which also clears the
     * owner's locked2.
     */
    public final void setState2(final byte b)
    {
        this.frameCount = 0;
        this.state = b;
        this.sprite.setCol(2);
        this.hitMask = 1;
        boolean reverse = false;
        int row = 3;
        if(this.followsOwner)
        {
            if(b == 23)
            {
                row = 4;
                reverse = true;
            }
            else if(b == 24)
            {
                row = 5;
                if(this.owner != null) this.owner.locked2 = false;
            }
        }
        this.sprite.setRow(row);
        this.sprite.setReverse(reverse);
    }
    
    public final void onCollide()
    {
        // A missing or spent owner forces state 24, which keeps the owner accesses below from
        // running with a null owner.
        if(this.getState() != 24 && (this.owner == null || ((Actor)this.owner).energy <= 0))
        {
            this.setState2((byte)24);
        }
        else if(this.getState() == 24)
        {
            // Setting visible makes isVisible true, which ends the shield.
            if(this.isSpriteAnimating()) ((Actor)this).visible = true;
        }
        else if(this.getState() == 23)
        {
            if(this.followsOwner)
            {
                ++this.frameCount;
                if(this.frameCount >= Shield.maxTicks)
                {
                    this.setState2((byte)24);
                    this.owner.setLocked(false);
                    this.owner.setLeader(null);
                }
            }
        }
        else if(this.getState() == 21)
        {
            if(this.followsOwner) this.owner.setLocked(true);
            if(this.sprite.isMoving()) this.setState2((byte)23);
        }
        ((Actor)this).dx = 0;
        ((Actor)this).dy = 6;
        // dx 0 and dy 6 make the shield fall straight down through these movement steps, which run
        // in this order.
        super.updateMoveFlags();
        super.applyVelocity();
        super.resolveCollisions();
        if(this.getState() != 24)
        {
            // hitBox is made absolute only for the enemy test and restored afterwards, since
            // BattleSystem adds positions to it itself.
            final short savedX = this.hitBox[0];
            final short savedY = this.hitBox[1];
            this.hitBox[0] += this.posX;
            this.hitBox[1] += this.posY;
            // snap onto the height of a touched type-31 enemy
            if(GameUtils.isNotEmpty(StageManager.enemies))
            {
                for(int i = StageManager.enemies.size() - 1; i >= 0; --i)
                {
                    final Actor actor = (Actor)StageManager.enemies.elementAt(i);
                    if(!actor.isVisible() && actor.pose == 31 && GameUtils.overlaps(this.hitBox, actor.hitBox))
                    {
                        this.posY = actor.posY;
                        break;
                    }
                }
            }
            this.hitBox[0] = savedX;
            this.hitBox[1] = savedY;
            // The owner follows the shield every frame, not the other way round.
            this.owner.posX = this.posX;
            ((Actor)this.owner).posY = this.posY;
        }
    }

    public final void onMove()
    {
        // 45 wide and 10 high, starting 22 left of posX and 10 above posY.
        this.hitBox = new short[] { -22, -10, 45, 10 };
    }

    /**
     * True once visible is set, or in state 24 once isSpriteAnimating() is true.
     */
    public final boolean isVisible()
    {
        return ((Actor)this).visible || (this.getState() == 24 && this.isSpriteAnimating());
    }
    
    public final void draw(final Painter painter)
    {
        if(this.owner != null) super.drawBase(painter);
    }
    
    static
    {
        Shield.maxTicks = 6 * GameCore.frameRate;
    }
}
