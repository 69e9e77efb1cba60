/*
 * Steps a byte state through the boss approach. It runs an optional intro in states 29 and 28, the
 * contact check in state 0, a walk to a fixed spot in 30 and 31, then a camera pan to the boss and
 * back in 32 to 34, and ends in 37. Touching the boss while StageManager.transformFlag is set
 * jumps to 36 instead, which activates the boss and ends in state 3. Each scripted step polls
 * getNodeId() until it returns -1, and flag bits are cleared during scripts and restored
 * afterwards.
 */
package unnamed;

/**
 * ボス戦前後のイベント進行とカメラ演出を管理するクラス。
 */
final class BossLogic extends BaseActor {
    /** 判定領域とカメラ移動先の座標 */
    private short[][] hitBoxes = { { 525, 1021, 2, 10 }, { 9, 1066 } };
    /** 対峙しているボス個体 */
    private BlockActor actor;
    /** 操作中の主人公プレイヤー */
    private Player2 player;

    /** 必要な参照（ボス、プレイヤー）を受け取って初期化 */
    public BossLogic(Player2 sp, BlockActor actor) {
        this.actor = actor;
        this.player = sp;
    }

    /** イベントの状態を管理 */
    public final void onCollide() {
        // Contact is tested only in states 0 and 37, and only while the boss is in state 2. The
        // boss box is widened 15 pixels to the left and 4 to the right before it is compared with
        // the player's box.
        if (actor.getState() == 2 && (getState() == 0 || getState() == 0x25)) {
            if (GameUtils.overlaps(
                        actor.getHitBox()[0] - 15, actor.getHitBox()[1],
                        actor.getHitBox()[2] + (19), actor.getHitBox()[3],
                        player.posX + player.getHitBox()[0], player.posY + player.getHitBox()[1],
                        player.getHitBox()[2], player.getHitBox()[3])) {
                if (StageManager.transformFlag) {
                    StageManager.effectManager.selectNode(20);
                    setState((byte) 0x24);
                    return;
                }

                // Without transformFlag, state 37 ignores contact, so the walk-in sequence plays
                // only once.
                if (getState() == 0) {
                    StageManager.effectManager.selectNode(5);
                    setState((byte) 0x1e);
                    StageManager.setFlagBits(0);
                    return;
                }
            }
        } else if (getState() == 0x1e) {
            if (StageManager.effectManager.getNodeId() == -1) {
                setState((byte) 0x1f);
                // Touch mode 4 stays set until, in state 31, the player overlaps the 2 by 10 area
                // at (525, 1021).
                player.setTouchMode((byte) 4);
            }
        } else if (getState() == 0x1f) {
            player.statusFlags |= 4;
            if (GameUtils.overlaps(hitBoxes[0][0], hitBoxes[0][1], hitBoxes[0][2], hitBoxes[0][3], player.posX + player.getHitBox()[0],
                                   player.posY + player.getHitBox()[1], player.getHitBox()[2], player.getHitBox()[3])) {
                player.dx = 0;
                player.clearTouchMode();
                player.setState((byte) 0);
                StageManager.effectManager.selectNode(12);
                setState((byte) 0x20);
            }
        } else if (getState() == 0x20) {
            player.statusFlags |= 4;
            if (StageManager.effectManager.getNodeId() == -1) {
                StageManager.scratchActor.setPosition(hitBoxes[1][0], hitBoxes[1][1]);
                Camera.setTarget(StageManager.scratchActor);
                timer = 0;
                setState((byte) 0x21);
            }
        } else if (getState() == 0x21) {
            player.statusFlags |= 4;
            if (Camera.isAtRest()) {
                timer++;
                // Once the camera settles on the boss it holds there for 32 frames before
                // returning to the player.
                if (timer >= 32) {
                    Camera.setTarget(player);
                    setState((byte) 0x22);
                    StageManager.effectManager.selectNode(19);
                }
            }
        } else if (getState() == 0x22) {
            if (Camera.isAtRest()) {
                StageManager.setFlagBits(-1);
                setState((byte) 0x25);
            }
        } else if (getState() == 0x24) {
            if (StageManager.effectManager.getNodeId() == -1) {
                StageManager.cutsceneActive = false;
                actor.onStart();
                StageManager.setFlagBits(GameCore.keyMaskA);
                setState((byte) 3);
            }
        } else if (getState() == 0x1d) {
            // The intro script plays only on a fresh start, before the intro has been seen.
            if (StageManager.freshStart && !StageManager.introSeen && GameUtils.overlaps(40, 137, 70, 16, player.posX - 12, player.posY - 24, 24, 30)) {
                StageManager.effectManager.selectNode(26);
                setState((byte) 0x1c);
            }
        } else if (28 == getState() && StageManager.effectManager.getNodeId() == -1) {
            setState((byte) 0);
            StageManager.peaceful = false;
            StageManager.setFlagBits(-1);
        }
    }
}
