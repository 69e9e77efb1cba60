/*
 * A pickup whose states 22 to 26 are all driven by collidePlayer, which also does the per-frame
 * movement. In state 22, once in view, it waits for the player's bounds to touch its 12 by 24 box
 * standing on posX,posY. The touch switches it to the collecting row, moves it to state 23 and
 * grants the reward for its kind. When that animation ends, kinds 1 and 6 fly to a point fixed to
 * the camera (states 24 and 25), kinds 2 and 5 set visible, and kind 3 moves to state 26.
 */
package unnamed;

final class ItemActor extends Actor2 {

    /**
     * Sprite column for each kind, indexed by kind, so kind must be 0 to 6.
     */
    private byte[] frameTable = new byte[]{0, 0, 1, 2, 0, 3, 4};
    byte kind;

    public ItemActor(byte kind, int x, int y, int subType) {
        posX = x;
        posY = y;
        // priority holds subType, which onDefeated later uses as the index into
        // GameState.completedStages.
        priority = subType;
        this.kind = kind;
        super.width = kind;
        sprite = new AiState(GameState.loadMonsterData(1));
        sprite.setColumn(frameTable[this.kind]);
        sprite.setRow(ItemActor.STATE_IDLE);
        sprite.setReverse(true);
        setState((byte) 22);
    }

    /**
     * Marks completedStages[priority] before any reward. Kind 2 adds a 500 speed bonus, and kind 1
     * adds 1000 and raises the level. Kind 5 heals the player by 200 when there is one, and kind 3
     * saves and sets shakeTimer to 1. Any other kind gets only the stage mark.
     */
    private void onDefeated() {
        GameState.completedStages[priority] = true;
        if (kind == 2) {
            GameState.addSpeedBonus(500);
        } else if (kind == 1) {
            GameState.addSpeedBonus(1000);
            GameState.raiseLevel();
        } else if (kind == 5) {
            if (GameState.player != null) {
                GameState.player.heal(200);
            }
        } else if (kind == 3) {
            GameState.writeSaveData();
            GameState.shakeTimer = 1;
        }
    }

    /**
     * Every state change passes through here, so kind 3 shows the collected row whichever path
     * reaches state 26.
     */
    public final void setState(byte monsterstate) {
        super.setState(monsterstate);
        if (getState() == 26 && kind == 3) {
            sprite.setRow(ItemActor.STATE_COLLECTED);
        }
    }

    public final boolean collidePlayer(Player2 player) {
        refreshCollision();
        boolean m;
        // The pickup test runs only in state 22 while in view. The item's box spans posX-6 to
        // posX+6 and posY-24 to posY.
        if ((m = getState() == 22 ? true : false) != false && GameState.isInView(posX, posY)) {
            if (GameUtils.rectsOverlap(player.getBounds()[0] + ((Actor2) player).posX, player.getBounds()[1] + ((Actor2) player).posY, player.getBounds()[2], player.getBounds()[3], posX - 6, posY - 24, 12, 24) && getState() == 22) {
                if (kind == 3) {
                    if (getState() == 22) {
                        sprite.setRow(ItemActor.STATE_COLLECTING);
                        sprite.setReverse(false);
                        setState((byte) 23);
                        onDefeated();
                    }
                } else {
                    setState((byte) 23);
                    sprite.setRow(ItemActor.STATE_COLLECTING);
                    sprite.setReverse(false);
                    onDefeated();
                }
                // Returns true only on the call where the pickup happens; every other path returns
                // false.
                return true;
            }
        } else if (getState() == 23) {
            switch (kind) {
                default:
                    break;

                case 1:
                case 6:
                    if (isSpriteDone()) {
                        setState((byte) 24);
                        sprite.setRow(ItemActor.STATE_COLLECTED);
                        sprite.setReverse(false);
                    }
                    break;

                case 2:
                case 5:
                    if (isSpriteDone()) {
                        super.visible = true;
                    }
                    break;

                case 3:
                    if (isSpriteDone()) {
                        setState((byte) 26);
                        sprite.setRow(ItemActor.STATE_COLLECTED);
                    }
                    break;
            }
        } else if (getState() == 24 && (kind == 1 || kind == 6)) {
            // The target is 196,34 added to the camera offset, so it stays fixed on screen while
            // the camera moves.
            int newx = (196 + Camera.position.offsetX);
            int newy = (34 + Camera.position.offsetY);
            // It arrives when its box overlaps a 30 by 54 box around the target, and then snaps
            // onto the target.
            if (GameUtils.rectsOverlap(posX - 6, posY - 24, 12, 24, newx - 15, newy - 24 - 15, 30, 54)) {
                GameState.itemCollected = true;
                setState((byte) 25);
                sprite.setRow(ItemActor.STATE_COLLECTING);
                sprite.setReverse(false);
                posX = newx;
                posY = newy;
            } else {
                // Fly towards the target point in steps of 30
                int dx = newx - posX;
                // dy is measured upward: it is positive when the target lies above the item.
                int dy = -newy + posY;
                // The angle comes from the absolute offsets. The steps are 30 times its cosine and
                // sine, rounded, and the signs of dx and dy then choose the direction of each
                // step.
                int angle = dx == 0 ? FixedTrig.PI / 2 : FixedTrig.atan2(FixedTrig.abs(dy), FixedTrig.abs(dx));
                int stepX = FixedTrig.round(30 * FixedTrig.cosDegrees(angle));
                int stepY = FixedTrig.round(30 * FixedTrig.sinDegrees(angle));
                posX += stepX * (dx > 0 ? 1 : -1);
                posY += stepY * (dy > 0 ? -1 : 1);
            }
        } else if (getState() == 25) {
            // State 25 pins the item 4 left of the flight target, at 192,34 from the camera, until
            // the collecting animation ends.
            int targetX = (192 + Camera.position.offsetX);
            int targetY = (34 + Camera.position.offsetY);
            posX = targetX;
            posY = targetY;
            if (isSpriteDone()) {
                super.visible = true;
                GameState.itemCollected = false;
            }
        }
        return false;
    }

    // Sprite row constants
    private static final int STATE_IDLE = 0;
    private static final int STATE_COLLECTING = 1;
    private static final int STATE_COLLECTED = 2;
}
