/*
 * Scripts a stage event through two counters. The inherited state steps through 0, 1, 38, 37, 39,
 * 44, 40, 41, 42, 43 and finally 3, moved by the player (world) entering fixed zones, by
 * effectManager nodes ending, and by the dialog actor's animation and energy. The private state2
 * (1, 2, 3, 6, 7) drives the NPC sprites and the camera while the NPCs exist. onCollide advances
 * both counters and draw renders according to state2. A separate check, run until ended is set,
 * watches for a tower placed in the first zone and then changes the stage flag bits.
 */
package unnamed;

final class StoryEvent extends BaseActor {
    /**
     * Loaded only the first time state 0 triggers, and reused after that.
     */
    private SpriteSheet npcData;
    /**
     * Five animators are created, but only indices 0-2 are drawn or advanced.
     */
    private TileAnimator[] npcSprites;
    private Player2 world;
    private byte state2;
    /**
     * World x of the three NPCs. Each walks right in drawApproach at its spriteSpeeds rate until
     * it passes the screen's right edge.
     */
    private short spriteXa;
    private short spriteXb;
    private short spriteXc;
    private byte[] spriteSpeeds;
    /**
     * Created on the state 0 trigger, so it is null before then. drawDialog checks for that.
     */
    private AttackingEnemy dialog;
    /**
     * Makes the state 1 zone fire only once.
     */
    private boolean triggered;
    /**
     * In state2 6, records that the camera came to rest and node 47 was started.
     */
    private boolean stepDone;
    /**
     * Ensures the camera and input lock handoff in drawApproach runs only once.
     */
    private boolean finished;
    /**
     * Counts onCollide calls after node 47 ends. State 38 is entered at 16.
     */
    private int waitTicks;
    /**
     * Each row is x, y, width, height. Row 0 is the trigger zone and the tower check area, row 1
     * the second trigger, row 2 the state 38 zone.
     */
    private static short[][] zoneRects = {
        {1176, 1077, 186, 6}, {1421, 930, 250, 100}, {1620, 1000, 500, 24},
    };
    /**
     * Set once a qualifying tower is found. After that the check stops and the state 0 trigger
     * writes the other flag value.
     */
    private boolean ended;

    public StoryEvent(Player2 world) {
        this.spriteXa = (short)1472;
        this.spriteXb = (short)1564;
        this.spriteXc = (short)1680;
        this.spriteSpeeds = new byte[]{4, 5, 3};
        this.triggered = false;
        this.finished = false;
        this.waitTicks = 0;
        this.stepDone = false;
        this.world = world;
    }

    private void drawDialog(Painter painter) {
        // The dialog is drawn only while the base state is 0 or 1.
        if ((this.getState() == 0 || this.getState() == 1) && this.dialog != null) {
            this.dialog.draw(painter);
        }
    }

    public final void draw(Painter painter) {
        // NPCs are drawn only while their animators exist and isVisible() is false. With state2 7
        // or any other value in this branch, nothing is drawn, not even the dialog.
        if (this.isInBattle() && !this.isVisible()) {
            ScreenOffset cam = Camera.getPosition();

            if (this.state2 == 1 || this.state2 == 2) {
                // During state2 1 and 2, only the first NPC is shown, standing at 1472, which is
                // spriteXa's start.
                this.npcSprites[0].drawAt(painter, 1472 - cam.offsetX, 1008 - cam.offsetY);
                this.npcSprites[0].advance();
                this.drawDialog(painter);
            } else if (this.state2 == 3) {
                this.drawApproach(painter);
                this.drawDialog(painter);
            } else if (this.state2 == 6) {
                this.drawApproach(painter);
                this.drawDialog(painter);
            }
        } else {
            this.drawDialog(painter);
        }
    }

    /**
     * Moves the NPCs on each draw call, not each onCollide.
     */
    private void drawApproach(Painter painter) {
        ScreenOffset off = Camera.getPosition();
        // The right screen edge plus 20 pixels, in world coordinates. With offsetX 1296 and a
        // 240-pixel width, this is 1556, which spriteXa reaches from 1472 at 4 per draw in 21
        // draws if the camera holds still.
        int limit = off.offsetX + GameConstants.WIDTH + 20;

        this.npcSprites[0].drawAt(painter, this.spriteXa - off.offsetX, 1008 - off.offsetY);
        this.npcSprites[0].advance();

        if (this.spriteXa < limit) {
            this.spriteXa += this.spriteSpeeds[0];
        } else {
            // Only the first NPC's exit returns the camera to the player and locks input. The
            // finished flag keeps this from repeating every frame.
            if (!this.finished) {
                Camera.setTarget(this.world);
                StageManager.setInputLocked(true);
            }
            this.finished = true;
        }

        this.npcSprites[1].drawAt(painter, this.spriteXb - off.offsetX, 1008 - off.offsetY);
        this.npcSprites[1].advance();

        if (this.spriteXb < limit) {
            this.spriteXb += this.spriteSpeeds[1];
        }

        this.npcSprites[2].drawAt(painter, this.spriteXc - off.offsetX, 1008 - off.offsetY);
        this.npcSprites[2].advance();

        if (this.spriteXc < limit) {
            this.spriteXc += this.spriteSpeeds[2];
        }
    }

    public final void onCollide() {
        switch (this.getState()) {
            case 0:
                // Fires only when hitMask is 0, world is not in state 18, and the player's hit box
                // overlaps zone 0.
                if (this.world.hitMask == 0 && this.world.getState() != 18 &&
                        GameUtils.overlaps(this.world.posX, ((Actor)this.world).posY, this.world.hitBox[2], this.world.hitBox[3],
                                        zoneRects[0][0], zoneRects[0][1],
                                        zoneRects[0][2], zoneRects[0][3])) {
                    this.setState((byte)1);

                    if (this.npcData == null) {
                        this.npcData = new SpriteSheet();
                        this.npcData.load("/npc/n2.dat", null, null);
                    }

                    // Fresh animators are built on each trigger, all sharing the one npcData.
                    this.npcSprites = new TileAnimator[5];

                    for (int i = 0; i < this.npcSprites.length; i++) {
                        this.npcSprites[i] = new TileAnimator(this.npcData);
                    }

                    this.npcSprites[0].setRow(0);
                    StageManager.scratchActor = new Actor(1296 + GameConstants.WIDTH / 2, 850);
                    Camera.setTarget(StageManager.scratchActor);
                    StageManager.clearSprites();
                    StageManager.disposeData(StageManager.dyoResource);
                    StageManager.clearEnemies();
                    this.dialog = new AttackingEnemy(GameUtils.identity(1732), GameUtils.identity(1008), (byte)8, StageManager.player);

                    // Writes one flag value if no tower has been found yet and another if it has.
                    if (!this.ended) {
                        StageManager.setFlagBits(4128);
                    } else {
                        StageManager.setFlagBits(0xFFFFFB6F);
                    }

                    StageManager.stageFinished = true;

                    // elapsedTime is 0 when startTick is 1. Otherwise it is the time limit minus
                    // startTick.
                    if (StageManager.startTick == 1) {
                        StageManager.elapsedTime = 0;
                        StageManager.peaceful = true;
                    } else {
                        StageManager.peaceful = true;
                        StageManager.elapsedTime = StageManager.getTimeLimit() - StageManager.startTick;
                    }

                    this.state2 = 1;
                    StageManager.setInputLocked(false);
                }
                break;

            case 1:
                // Uses a 2x10 box at the player's position rather than the hit box, and fires once
                // thanks to triggered.
                if (!this.triggered && this.world.hitMask == 0 &&
                        GameUtils.overlaps(this.world.posX, ((Actor)this.world).posY, 2, 10,
                                        zoneRects[1][0], zoneRects[1][1],
                                        zoneRects[1][2], zoneRects[1][3])) {
                    // Moves the camera target 272 pixels right of the first point. State2 6 then
                    // waits for the camera to settle.
                    StageManager.scratchActor.setPosition(1296 + GameConstants.WIDTH / 2 + 272, 850);
                    Camera.setTarget(StageManager.scratchActor);
                    this.state2 = 6;
                    StageManager.setInputLocked(false);
                    this.stepDone = false;
                    this.triggered = true;
                }
                break;

            case 37: {
                // A node id of -1 means the effect node started in state 38 has finished.
                boolean done = StageManager.effectManager.getNodeId() == -1;

                if (done) {
                    Camera.setTarget(this.world);
                    Camera.setBounds(GameUtils.identity(1428), GameUtils.identity(790), GameUtils.identity(1918), GameUtils.identity(1151));
                    this.dialog.setState2((byte)12);
                    // After this, case 39 waits for the dialog actor to be beaten.
                    this.setState((byte)39);
                    StageManager.setFlagBits(-1);
                }
                break;
            }

            case 38: {
                boolean hit = GameUtils.overlaps(this.world.posX, ((Actor)this.world).posY, 4, 6,
                        zoneRects[2][0], zoneRects[2][1], zoneRects[2][2], zoneRects[2][3]);

                if (hit) {
                    StageManager.effectManager.selectNode(2);
                    this.setState((byte)37);
                }
                break;
            }

            case 39:
                // Needs both zero energy and a running sprite animation before the canvas switches
                // to state 23.
                if (((Actor)this.dialog).energy <= 0 && this.dialog.isSpriteAnimating()) {
                    StageManager.gameCanvas.changeState(23);
                    StageManager.setCheckpointActive(false);
                    this.setState((byte)44);
                    ((Actor)StageManager.player).dx = 0;
                }
                break;

            case 40:
                if (StageManager.effectManager.getNodeId() == -1) {
                    this.setState((byte)41);
                    this.dialog.setState2((byte)94);
                }
                break;

            case 41:
                if (this.dialog.isSpriteAnimating()) {
                    StageManager.effectManager.selectNode(28);
                    this.setState((byte)42);
                }
                break;

            case 42:
                if (StageManager.effectManager.getNodeId() == -1) {
                    this.setState((byte)43);
                    StageManager.player.setTouchMode((byte)3);
                }
                break;

            case 43:
                // The player is marked dead once within 50 pixels of the map's right edge, and the
                // event settles in state 3, which has no case.
                if (StageManager.player.posX >= StageManager.mapWidth - 50) {
                    StageManager.player.dead = true;
                    StageManager.gameCanvas.changeState(17);
                    this.setState((byte)3);
                }
                break;

            case 44:
                // Waits for the canvas to report state 22 before the next node.
                if (StageManager.gameCanvas.getState() == 22) {
                    this.dialog.setState2((byte)89);
                    StageManager.effectManager.selectNode(22);
                    this.setState((byte)40);
                }
                break;

            default:
                break;
        }

        // The state2 steps below run only while the NPC animators exist, so release stops them.
        if (this.isInBattle() && !this.isVisible()) {
            if (this.state2 == 1) {
                // Switches to row 1 once the first NPC's animator reports moving and the camera is
                // at rest.
                if (this.npcSprites[0].isMoving() && Camera.isAtRest()) {
                    this.npcSprites[0].setRow(1);
                    this.state2 = 2;
                }
            } else if (this.state2 == 2) {
                // All three NPCs switch to row 2 played in reverse together. State2 3 then lets
                // drawApproach walk them off screen.
                if (this.npcSprites[0].isMoving()) {
                    this.npcSprites[0].setRow(2);
                    this.npcSprites[0].setReverse(true);
                    this.npcSprites[1].setRow(2);
                    this.npcSprites[1].setReverse(true);
                    this.npcSprites[2].setRow(2);
                    this.npcSprites[2].setReverse(true);
                    this.state2 = 3;
                }
            } else if (this.state2 == 6) {
                if (!this.stepDone) {
                    if (Camera.isAtRest()) {
                        this.stepDone = true;
                        StageManager.effectManager.selectNode(47);
                    }
                } else if (StageManager.effectManager.getNodeId() == -1) {
                    this.waitTicks++;

                    if (this.waitTicks >= 16) {
                        this.waitTicks = 0;
                        this.setState((byte)38);
                        StageManager.unloadMonsterData();
                        StageManager.addPendingSprite((Object)this.dialog);
                        this.dialog.setState2((byte)81);
                        this.state2 = 7;
                        StageManager.setInputLocked(true);
                        StageManager.player.setTouchMode((byte)3);
                    }
                } else if (this.dialog.getStateCode() != 80 && StageManager.effectManager.effect != null) {
                    this.dialog.setState2((byte)80);
                }
            }
        }

        if (!this.ended) {
            boolean done = StageManager.stageFinished;

            if (done) {
                done = false;

                // Every element must be a Tower or the cast throws. Only towers in pose 3 are
                // tested.
                for (int i = 0; i < StageManager.dropItems.size(); i++) {
                    Actor t = (Tower)StageManager.dropItems.elementAt(i);

                    if (t.pose == 3) {
                        // A 60x60 box centred on the tower must overlap zone 0, and the tower must
                        // be in state 23 or 26.
                        if (GameUtils.overlaps(zoneRects[0][0], zoneRects[0][1], zoneRects[0][2], zoneRects[0][3],
                                        t.posX - 30, t.posY - 30, 60, 60) &&
                                (t.getState() == 23 || t.getState() == 26)) {
                            done = true;
                            break;
                        }

                        done = false;
                    }
                }
            }

            if (done) {
                this.ended = true;
                StageManager.setFlagBits(0xFFFFFB6F);
            }
        }
    }

    // True while the event's NPC sprites exist: from the trigger in state 0 until release.
    private boolean isInBattle() {
        return this.npcSprites != null;
    }

    /**
     * After this, isInBattle is false, so draw and onCollide skip all NPC and state2 work.
     */
    public final void release() {
        StageManager.disposeSprites(this.npcSprites);
        this.npcSprites = null;
        StageManager.disposeData(this.npcData);
        this.npcData = null;
        StageManager.disposeActor(this.dialog);
        this.dialog = null;
    }
}
