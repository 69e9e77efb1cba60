/*
 * Runs the dragon encounter as a one-byte state machine. onCollide() waits in state 0 until the
 * player is on the last level and no actors remain, then steps through 99, 94, 98, 97, 96, 100 and
 * 95, and ends in state 3 once every enemy is gone. The dragon sprite and effect are created in
 * state 0 and released in 99 and 100, so draw() draws them only in the states where they still
 * exist. Enemies are spawned frozen, are released with a ChaseBehavior2 when the dragon leaves, and
 * balanceEnemies then keeps at most one of them hidden. Camera bounds, StageManager flag bits and
 * the peaceful flag are switched off along this path and restored at the end.
 */
package unnamed;

/**
 * ドラゴン登場イベントを制御するクラス。
 */
final class ChaseLogic extends BaseActor {
    // カメラ範囲とドラゴン位置の計算用の定数
    private static short[][] layoutTable = { { (short) (GameConstants.WIDTH * 2) }, { 160, 320 } };
    // 参照: プレイヤー
    private Player2 player;
    // ドラゴンのアニメーション
    private TileAnimator dragonSprite;
    // ドラゴンの座標
    private int dragonX, dragonY;
    // 雑用カウンタ
    private int stepCounter = 0;
    // 生成する敵の speed 値
    private short[] spawnIntervals = { 1000, 600, 450 };
    // 生成する敵の armor 値
    private static byte[] spawnTypes = { 1, 0, 2 };
    // ドラゴン登場時のエフェクト
    private SpriteStage dragonEffect = null;
    // 生成する敵の横位置調整
    private short[] spawnOffsets = { 0, -24, 34 };

    /** プレイヤーからの参照をコンストラクタで受け取る */
    public ChaseLogic(Player2 sp) {
        this.player = sp;
    }

    /** 敵を生成し、凍結状態でリストに追加する */
    private void spawnEnemy(int i) {
        // 画面座標を取得
        ScreenOffset point = Camera.getPosition();
        // Slot i indexes spawnIntervals, spawnTypes and spawnOffsets, so it must be 0, 1 or 2;
        // tier becomes 50, 51 or 52 to match.
        CharacterStats levels = new CharacterStats();
        levels.level = 26;
        levels.tier = (short) (i + 50);
        levels.flags = 8;
        levels.health = 127;
        levels.speed = spawnIntervals[i];
        levels.armor = spawnTypes[i];
        levels.cooldown = 250;
        // 画面右端より外側に生成
        levels.power = (short) (point.offsetX + GameConstants.WIDTH + 40 + spawnOffsets[i]);
        levels.range = 214;
        // power already holds the spawn x, just past the right screen edge: slot 1 lands at
        // offsetX + WIDTH + 16 and slot 2 at offsetX + WIDTH + 74.
        SnakeEnemy enemy = new SnakeEnemy(player, levels);
        enemy.setState((byte) 8);
        enemy.setState2((byte) 51);
        // The enemy is queued as a pending sprite instead of going straight into
        // StageManager.actors, and it stays frozen until retreatDragon unfreezes every actor.
        StageManager.addPendingSprite(enemy);
        enemy.setPaused(true);
    }

    /** 毎フレームの更新処理 */
    public final void onCollide() {
        // The hex case labels match the decimal values passed to setState, 0x5e = 94 through 0x64
        // = 100.
        switch (getState()) {
            case 0:
                // プレイヤーが最後の島にいて、敵がいないなら
                if ((player.allWavesLoaded()) && (StageManager.actors.size() == 0)) {
                    player.setState((byte) 2);
                    setState((byte) 99);
                    dragonEffect = new SpriteStage(4128, true);
                    // 描き込み座標を計算
                    ScreenOffset point = Camera.getPosition();
                    // ドラゴン用のスプライトデータを読み込む
                    SpriteSheet SpriteSheet = new SpriteSheet();
                    SpriteSheet.load("/monster/dragon.dat", null, new int[]{0});
                    dragonSprite = new TileAnimator(SpriteSheet);
                    // 最初の画面を設定
                    dragonSprite.setRow(1);
                    //アニメの停止
                    dragonSprite.setPaused(true);
                    // The dragon starts off screen to the right, at camera offsetX plus twice the
                    // screen width plus 320, and at a fixed world y of 264.
                    dragonX = point.offsetX + layoutTable[0][0] + 320;
                    dragonY = 264;
                    // Camera bounds are lifted here; retreatDragon turns them back on with a new
                    // range.
                    Camera.hasBounds = false;
                    StageManager.setFlagBits(4388);
                    // プレイヤーは動かない
                    player.dx = 0;
                }
                break;
            case 0x5e:
                timer++;
                // カメラのスクロールが終わるまで待つ
                if (Camera.transitionX == 0) {
                    setState((byte) 98);
                    // Case 98 polls until getNodeId() returns -1 and only then spawns the
                    // first enemy.
                    StageManager.effectManager.selectNode(2);
                }
                break;

            case 0x5f:
                // 敵の数に応じて動きを調整
                balanceEnemies();
                break;

            case 0x60:
                // Every six counts one more actor, in list order, is switched to state2 55; with
                // three actors this happens at counts 1, 7 and 13.
                stepCounter++;
                if (stepCounter < StageManager.actors.size() * 6) {
                    if (stepCounter % 6 == 1) {
                        SnakeEnemy snakeEnemy = (SnakeEnemy) StageManager.actors.elementAt(stepCounter / 6);
                        snakeEnemy.setState2((byte) 55);
                    }
                }
                for (int i = 0; i < StageManager.actors.size(); i++) {
                    SnakeEnemy snakeEnemy = (SnakeEnemy) StageManager.actors.elementAt(i);
                    if (snakeEnemy.getStateCode() == 5) {
                        snakeEnemy.setState2((byte) 0);
                    }
                }
                // Two extra six-frame periods pass after the last signal before the dragon shows
                // frame 11 and starts to leave; with three actors that is at count 30.
                if (stepCounter >= (StageManager.actors.size() + 2) * 6) {
                    setState((byte) 100);
                    dragonSprite.setRow(11);
                }
                break;

            case 0x61: {
                // The count starts from 0 because no earlier state changes it. Spawns fire at
                // counts 5 and 10, giving slots 5/6+1 = 1 and 10/6+1 = 2; with slot 0 from state
                // 98 that makes three enemies.
                stepCounter++;
                if (stepCounter < 12 && (stepCounter % 5) == 0) {
                    spawnEnemy((stepCounter / 6) + 1);
                }
                //全員の状態を調査
                boolean partnerFlag = true;
                // The state moves on only when every actor reports state2 0; an empty list also
                // passes this check.
                for (int i = 0; i < StageManager.actors.size(); i++) {
                    Creature enemy = (Creature) StageManager.actors.elementAt(i);
                    if (enemy.getStateCode() != 0) {
                        partnerFlag = false;
                        break;
                    }
                }
                // 全員の状態が 0 なら次へ
                if (partnerFlag) {
                    setState((byte) 96);
                    stepCounter = 0;
                }
            }
            break;

            case 0x62:
                // 演出が完了したか確認
                if (StageManager.effectManager.getNodeId() == -1) {
                    setState((byte) 97);
                    spawnEnemy(0);
                }
                break;

            case 0x63: {

                int i = 0;
                // ドラゴンが画面に入ったと判定する距離
                int draToWin = (GameConstants.WIDTH - 130) + Camera.focusX;
                System.out.println(" mXDragon=" + dragonX + "    " + "playerRef.mPosX=" + player.posX + "    " + (dragonX - player.posX));
                System.out.println(" a = " + (dragonX - Camera.position.offsetX) + "  offset=" + draToWin);
                //ドラゴンが画面に出た？
                if ((dragonX - Camera.position.offsetX) <= draToWin) {
                    i = 1;
                }
                if (i != 0) {
                    // The dragon counts as on screen once its distance from the camera's left edge
                    // is at most WIDTH - 130 + focusX; at that point the player is stopped and the
                    // effect is released.
                    setState((byte) 94);
                    StageManager.peaceful = true;
                    // エフェクトを解除
                    dragonEffect.release();
                    dragonEffect = null;
                    StageManager.setFlagBits(0);
                    // プレイヤーをとめる
                    player.clearTouchMode();
                    player.dx = 0;
                    timer = 0;
                }
            }
            break;

            case 0x64:
                retreatDragon();
                break;

            default:
                break;
        }
    }

    /** 敵の数に応じた状態の調整を行う */
    private void balanceEnemies() {
        // Runs every frame in state 95. With two or more actors it keeps a single hidden actor,
        // with exactly one it unhides that actor, and with none it ends the encounter.
        int totalActors = StageManager.actors.size();
        if (totalActors > 1) {
            int targetDirection = 0;
            boolean isNeedOrder = false;
            targetDirection = Creature.getLaneDirection(StageManager.actors, player);
            if (targetDirection != 0) {
                isNeedOrder = true;
            }
            if (isNeedOrder) {
                int cmdType = -1;
                // Finds the first hidden enemy. If its state2 is 12 or 50 it stays hidden and its
                // index is recorded; otherwise it is unhidden and the scan goes on.
                for (int i = 0; i < totalActors; i++) {
                    SnakeEnemy enemy = (SnakeEnemy) StageManager.actors.elementAt(i);
                    if (enemy.hidden) {
                        if ((enemy.getStateCode() == 12) || (enemy.getStateCode() == 50)) {
                            // 指定方向と同じモードなら切り替える
                            if ((targetDirection == 8) && (enemy.mode == 8)) {
                                enemy.toggleMode();
                            } else if ((targetDirection == 2) && (enemy.mode == 2)) {
                                enemy.toggleMode();
                            }
                            // When the random value is even, an enemy whose x distance to its
                            // partner is 64 to 70 inclusive is put into state2 50.
                            int spriteType = Rng.randomBelow(11232);
                            if ((spriteType % 2) == 0) {
                                int j = FixedMath.abs(enemy.posX - enemy.partner.posX);
                                if (j >= 64 && j <= 70) {
                                    enemy.setState2((byte) 50);
                                }
                            }
                            cmdType = i;
                            // for loopを抜ける
                            break;
                        } else {
                            enemy.hidden = false;
                        }
                    }
                }
                if (cmdType >= 0) {
                    for (int i = 0; i < totalActors; i++) {
                        Creature ai = (Creature) StageManager.actors.elementAt(i);
                        if (i != cmdType) {
                            ai.hidden = false;
                        }
                    }
                } else {
                    // No hidden enemy qualified, so only the first actor in state2 12 is hidden.
                    for (int i = 0; i < totalActors; i++) {
                        Creature enemy = (Creature) StageManager.actors.elementAt(i);
                        if (enemy.getStateCode() == 12) {
                            enemy.hidden = true;
                            // 一匹だけ
                            break;
                        }
                    }
                }
            }
        } else {
            if (totalActors == 1) {
                Creature onlyEnemy = (Creature) StageManager.actors.elementAt(0);
                onlyEnemy.hidden = false;
            } else {
                if (totalActors == 0) { // 全滅
                    // Clears flags, raises level event 23 and moves to state 3, which onCollide()
                    // does not handle.
                    StageManager.setFlagBits(0);
                    StageManager.gameCanvas.changeState(23);
                    StageManager.effectTimer = 0;
                    setState((byte) 3);
                }
            }
        }
    }

    /** ドラゴンを上方向へ退場させる */
    private void retreatDragon() {
        // Moves the dragon up 30 pixels per frame. Once it is above the camera's top edge the
        // sprite is freed, so draw() must not draw in state 95.
        dragonY -= 30;
        if (dragonY < Camera.position.offsetY) {
            // ドラゴンのスプライトを開放
            dragonSprite.getMap().release();
            dragonSprite.clear();
            dragonSprite = null;
            setState((byte) 95);
            StageManager.peaceful = false;
            // 敵の動きを復活させる
            for (int srcIndex = 0; srcIndex < StageManager.actors.size(); srcIndex++) {
                SnakeEnemy enemy = (SnakeEnemy) StageManager.actors.elementAt(srcIndex);
                enemy.setPaused(false);
                // Each enemy gets a ChaseBehavior2 over the shared actor list and starts in state2 12,
                // the state that balanceEnemies checks for.
                enemy.setStepListener(new ChaseBehavior2(StageManager.actors, enemy));
                enemy.hidden = false;
                enemy.setState2((byte) 12);
            }
            Camera.hasBounds = true;
            StageManager.setFlagBits(GameCore.keyMaskA);
            // The new bounds run from 160 left of the current view to 320 past its right edge, one
            // screen tall; these margins come from layoutTable[1].
            ScreenOffset point = Camera.getPosition();
            // 左上と右下をセット
            Camera.setBounds(point.offsetX - layoutTable[1][0], point.offsetY, point.offsetX + layoutTable[1][1] + GameConstants.WIDTH, point.offsetY + GameConstants.HEIGHT);
        }
    }

    /** ドラゴンの絵を描く */
    private void drawDragon(Painter g) {
        ScreenOffset point = Camera.getPosition();
        dragonSprite.drawAt(g, dragonX - point.offsetX, dragonY - point.offsetY);
        dragonSprite.advance();
    }

    /** 描画処理 */
    public final void draw(Painter g) {
        switch (getState()) {
            case 0x63: {
                ScreenOffset point = Camera.getPosition();
                // The effect is drawn 33 pixels right of the player and 34 pixels above; the case
                // then falls through so the dragon is drawn as well.
                dragonEffect.draw(g,
                        (player.posX + 0x21) - point.offsetX, ((player.posY - 50) + 16) - point.offsetY);
            }
            // ドラゴンも描くためフォールスルー
            case 0x5e:
            case 0x60:
            case 0x61:
            case 0x62:
            case 0x64:
                drawDragon(g);
                break;

            default:
                break;
        }
    }
}
