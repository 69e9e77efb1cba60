/*
 * Plays a short two-layer effect for a stage node, placed next to the actor that owns the
 * controller. The constructor loads NodeController's static pages, takes their rows and speeds
 * from the node's right, and takes a screen anchor from the node's bottom. Each draw renders pageB
 * when visible and then pageA, at camera-relative positions, and adds one to age. isDone becomes
 * true once age reaches lifetime, unless finish was called. The pages are static fields of
 * NodeController, so building another EffectPlayer changes the rows and speeds this one draws
 * with.
 */
package unnamed;

final class EffectPlayer {

    private SpriteFrame node;
    private NodeController owner;
    private static byte[] iconIndexes = {9, 8, 7, 5, 6, 11, 2, 3, 1, 0, 15};
    /**
     * Indexed by node.bottom. Entries 2 to 4 of offsetsY are used only when the owner has no hit
     * box.
     */
    private static short[] offsetsX = {-30, 30, -30, 30, 0, 0};
    private static short[] offsetsY = {-20, -20, -80, -80, -80, 10};
    private int frame = 0;
    private int unused = 0;
    private int x = 100;
    private int y = 100;
    /**
     * Each draw adds one and each tick subtracts one. isDone compares the result with lifetime.
     */
    private int age = 0;
    private int lifetime;
    private boolean finished;
    /**
     * Passed to pageB.setSpeed on every draw. It stays -1 when right is 6 or more, and pageB is
     * not drawn in that case.
     */
    private int mode = -1;
    /**
     * Only right values 0 to 5 set this, so pageB is drawn only for those nodes.
     */
    private boolean visible = false;
    private int dx = 0;
    private int dy = 0;

    public EffectPlayer(NodeController owner, SpriteFrame node) {
        // The default is 1.5 seconds, so 30 fps gives 45 frames. A non-zero offsetY gives whole
        // seconds instead, and the result never drops below 24 frames.
        lifetime = GameCore.frameRate * 3 / 2;
        this.node = node;
        this.owner = owner;
        if (node.offsetY != 0) {
            lifetime = GameCore.frameRate * node.offsetY;
        }
        lifetime = lifetime <= 24 ? 24 : lifetime;
        // loadPages creates each static page only when it is null, so pages that already exist are
        // reused with their current state.
        NodeController.loadPages();
        NodeController.pageA.setSpeed(0);
        // right indexes iconIndexes, so it must be 0..10. bottom indexes the offset tables, so it
        // must be 0..5.
        NodeController.pageA.setRow(iconIndexes[this.node.right]);
        // Right 0 and 1 give pageB row 14, and right 4 and 5 give row 0. For pageB speed, right 1
        // gives mode 2 and shifts 2 left, right 5 gives mode 6, and right 0 gives mode 0 and
        // shifts 2 right.
        if (this.node.right == 0 || this.node.right == 1 || this.node.right == 4 || this.node.right == 5) {
            
            if (this.node.right == 0 || this.node.right == 1) {
                NodeController.pageB.setRow(14);
            } else {
                NodeController.pageB.setRow(0);
            }
            visible = true;
            
            
            mode = 0;
            dx = 0;
            dy = 0;

            if (this.node.right == 0) {
                dx = 2;
            } else if (this.node.right == 1) {
                mode = 2;
                dx = -2;
            } else if (this.node.right == 5) {
                mode = 6;
                dx = 0;
            }
        } else if (this.node.right == 2 || this.node.right == 3) {
            // Right 2 and 3 use pageB row 1, and right 3 runs it at speed 2 instead of 0.
            NodeController.pageB.setRow(1);
            visible = true;
            mode = 0;
            dx = 0;
            if (this.node.right == 3) {
                mode = 2;
            }
        }

        // Right 8 and right 10 replace the row taken from iconIndexes. Right 8 also starts pageA
        // at speed 3.
        if (this.node.right == 8) {
            NodeController.pageA.setRow(1);
            NodeController.pageA.setSpeed(3);
            dx -= 16;
            dy += 16;
        } else if (this.node.right == 10) {
            NodeController.pageA.setRow(15);
        }

        // With no owning actor, x and y stay at 100 in world coordinates. For example, posX 200
        // with bottom 0 gives x 170.
        if (owner.owner != null) {
            x = owner.owner.posX + EffectPlayer.offsetsX[node.bottom];
            // For bottom 2 to 4, y is placed 20 above the top of the owner's bounds when bounds
            // exist.
            if (node.bottom != 2 && node.bottom != 3 && node.bottom != 4) {
                y = owner.owner.posY + EffectPlayer.offsetsY[node.bottom];
            } else if (owner.owner.getHitBox() != null) {
                // Index 1 of the hit box is its top offset. For example, posY 300 with a top of
                // -60 gives y 220.
                y = owner.owner.posY + owner.owner.getHitBox()[1] - 20;
            } else {
                y = owner.owner.posY + EffectPlayer.offsetsY[node.bottom];
            }
        }
        finished = false;
    }

    public final void draw(Painter graphics) {
        // Screen position is the world position minus the camera offset, applied to both layers.
        ScreenOffset offset = Camera.getPosition();
        
        if (NodeController.pageB != null && visible) {
            NodeController.pageB.setSpeed(mode);
            NodeController.pageB.drawAt(graphics, -offset.offsetX + x + dx, 0 - offset.offsetY + y + dy);
            NodeController.pageB.advance();
            NodeController.pageB.setReverse(true);
        }

        if (NodeController.pageA != null) {
            NodeController.pageA.drawAt(graphics, -offset.offsetX + x, 0 - offset.offsetY + y);
            NodeController.pageA.advance();
            NodeController.pageA.setReverse(true);
        }
        age++;
    }

    public final boolean tick() {
        age--;
        return false;
    }

    public final void finish(boolean toCollision) {
        finished = true;
    }

    /**
     * True only when finish has not been called and age has reached lifetime, e.g. 45 draws at 30
     * fps.
     */
    public final boolean isDone() {
        return !finished && age >= lifetime ? true : false;
    }
}
