/*
 * A free-moving enemy whose position builds up in offsetX/offsetY from speedX/speedY, with
 * posX/posY rounded from them each frame. Each active frame onCollide runs onMove (refresh the hit
 * box from the current sprite frame), onStart2, updatePhysics and onPostUpdate in that order.
 * updatePhysics turns speed into dx/dy and facing, moves, and sets state 3 once the enemy is far
 * outside the camera view. From then on physics is skipped.
 */
package unnamed;

class WanderingEnemy extends Creature {
    private int offsetX = 0;
    private int offsetY = 0;

    /* 移动速度。 */
    public int speedX = 0;
    public int speedY = 0;
    public int speed2 = 0;

    public WanderingEnemy(int x, int y, int speed) {
        super(x, y, (byte) 8);
        this.speed2 = speed;
        // offsetX/offsetY keep the unrounded position that speeds are added to; posX/posY are only
        // rounded copies.
        offsetX = GameUtils.fromInt(x);
        offsetY = GameUtils.fromInt(y);
        grounded = true;
        facing2 = -1;
    }

    public void onCollide() { /* 未激活时不更新。 */
        if (!active) {
            return;
        }
        onMove();
        onStart2();
        updatePhysics();
        onPostUpdate();
    }

    public void applyMovement() {
        /* 更新位置。 */
        prevX = this.posX;
        this.prevY = this.posY;
        offsetX += speedX;
        offsetY += speedY;
        this.posX = GameUtils.roundToInt(offsetX);
        this.posY = GameUtils.roundToInt(offsetY);
    }

    public void clampToMap() {
        /* 检查是否已离开镜头附近的范围。 */
        boolean onscreen = false;
        // The flag is set when the enemy lies a third of a screen width or height beyond the view.
        // For example, if WIDTH were 240, that is posX <= camera x - 80 or posX >= camera x + 320.
        ScreenOffset camPos = Camera.getPosition();
        if (this.posX <= (camPos.offsetX - GameConstants.WIDTH / 3)) {
            onscreen = true;
        } else if (this.posX >= (camPos.offsetX + GameConstants.WIDTH + GameConstants.WIDTH / 3)) {
            onscreen = true;
        }
        if (this.posY <= (camPos.offsetY - GameConstants.HEIGHT / 3)) {
            onscreen = true;
        } else if (this.posY >= (camPos.offsetY + GameConstants.HEIGHT + GameConstants.HEIGHT / 3)) {
            onscreen = true;
        }
        /* 如果它跑到屏幕外, 停用它. */
        if (onscreen) {
            sprite.setReverse(false);
            this.state = 3;
        }
    }

    /* 根据速度更新移动量和朝向. */
    public final void updateMoveFlags() {
        // Facing follows the sign of dx: positive gives mode 2, negative gives mode 8, and zero
        // keeps the current mode.
        this.dx = GameUtils.roundToInt(speedX);
        this.dy = GameUtils.roundToInt(speedY);
        super.updateMoveFlags(); //调用基类
        if (this.dx > 0) {
            this.mode = 2;
        } else if (this.dx < 0) {
            this.mode = 8;
        }
    }

    public final void updatePhysics() {
        this.blocked = false;
        // State 3 (set by clampToMap) freezes the enemy.
        if (state == 3) {
            return;
        }
        updateMoveFlags();
        applyMovement();
        clampToMap();
    }

    public void onMove() { /* 如果精灵没有加载。 */
        if (sprite == null) {
            return;
        }
        hitBox = null;
        if (maskData != null) {
            for (int i = 0; i < maskData.length; i++) {
                maskData[i] = null;
            }
        }
        maskData = null;
        /* 读取当前帧的碰撞数据. */
        juMaskField:
        {
            // Collision data exists only when the sprite's next tile index is at least 2;
            // otherwise hitBox stays null.
            if (sprite.getNextTile() < 2) {
                break juMaskField;
            }
            maskData = (short[][]) sprite.getTileGrid(1, posX, posY);
        }
        juFrameField:
        {
            if (frameData != null) {
                for (int i = 0; i < frameData.length; i++) {
                    frameData[i] = null;
                }
            }
            frameData = null;
        }
        if (maskData != null) {
            //复制第一个碰撞框
            if (maskData.length > 0) {
                hitBox = new short[4];
                // Only the first box is used, and it is converted from world coordinates to
                // coordinates relative to posX/posY.
                System.arraycopy(maskData[0], 0, hitBox, 0, 4);
            }
            if (hitBox != null) {
                /* 减去世界中的位置得到相对位置. */
                hitBox[0] -= posX;
                hitBox[1] -= posY;
            }
        }
    }

}
