package unnamed;

import java.util.Vector;

final class BossScene extends BaseActor {
    private short[][] positions = {
        {182, 156},
        {287, 156},
        {288, 168}
    };
    private short[] bounds2 = {174, 282};
    private short[][] pathPoints = {
        {320, 246},
        {256, 186},
        {183, 216},
        {239, 263},
        {150, 234},
        {144, 166},
        {80, 256}
    };
    static final short[] offsetXs = {0, 118, 21, 66};
    static final short[] offsetYs = {0, 147, 109, 150};


    /**
     * Set once the current step has shown its message; the step then waits for getResult() to
     * return -1. Cases 80 and 81 clear it again when they move on.
     */
    private boolean requestSent;
    private ShooterEnemy hero;
    private ShooterEnemy partner;
    private ShooterEnemy[] minions;
    private AiState popup;
    private int spawnCount = 0;
    private short[] spawnDelays = {4, 8, 16, 8, 8, 4, 16, 16, 4, 4, 8, 16, 8, 8, 4, 4, 8, 16};
    private int lastSpawnTick = 0;
    private short[] stepFrames = {0, 3, 5, 8};
    private byte phase;   // step of the state 74 sequence (0-4)
    private int waitTicks;
    private Vector projectiles = new Vector();
    private int minionsSpawned = 0;
    private short[] minionY = {90, 95, 110, 105, 100};
    private short[] minionOffsets = {-5, -5, -7, -6, -5};
    /**
     * Value of ticks when the last minion's hit was registered; the flash in draw and the 21-tick
     * wait in state 94 both count from it.
     */
    private int hitTick = 0;
    private int elapsed = 0;
    private Player2 controller;
    private GameScreen stageHost;
    private static short[] shakeAmplitudes = {10, 10, 10, 12, 12};
    private static short[] bounceOffsets = {-24, -18, -14, -6, 2, 9, 15, 24, 30};
    private AiState bossSprite;
    private int bossX, bossY;
    private int fallSpeed;
    /**
     * Set by the check at the end of update once the last minion is down; state 94 will not show
     * message 25 before that.
     */
    private boolean bombReady = false;
    /**
     * Non-zero turns on the vertical shake at the end of update; state 87 starts it at 1.
     */
    private int shakeTimer = 0;
    private boolean active = false;
    private boolean inCinematic;
    private AiState[] monsterSprites = null;
    /**
     * Rows for the bomb sprites: entries 0-6 start a path point at row 0, and entries 7-12 give
     * the follow-up row for path points 0-5. Every value must stay within 0-3 because draw indexes
     * offsetXs and offsetYs by row.
     */
    private short[] frameDelays = {0, 0, 0, 0, 0, 0, 0, 3, 1, 1, 3, 2, 2};
    private static ResourceFile bombAnimation;
    private static ImageWrapper monsterImage;

    public BossScene(Player2 player, GameScreen screen) {
        short[][] bounces = {
            {298, 278},
            {250, 212},
            {220, 298},
            {153, 266},
            {163, 196}
        };
        new Vector();
        controller = player;
        stageHost = screen;
    }

    public void update() {
        switch(getState()) {
            case 0: // point the camera at the first position
                GameState.playerStart.setPosition(positions[0][0], positions[0][1]);
                Camera.setTarget(GameState.playerStart);
                setState((byte)77);
                break;
            case 77: // wait for camera to settle on player start
                if(Camera.isAtRest()) {
                    setState((byte)78);
                    controller.posX = (short) GameUtils.halve(280);
                    controller.posY = (short) GameUtils.halve(250);
                    controller.setState((byte)23);
                    controller.velX = 10;
                }
                break;
            case 78: // once the controller stops, create the hero and pan the camera
                if(controller.getState() == 0) {
                    hero = new ShooterEnemy(positions[2][0], positions[2][1], (byte)8);
                    hero.setState2((byte)19);
                    hero.setLevel(controller);
                    GameState.playerStart.setPosition(positions[1][0], positions[1][1]);
                    Camera.setTarget((Actor2)null);
                    Camera.setTarget(GameState.playerStart);
                    setState((byte)80);
                    requestSent = false;
                }
                break;

            case 80: // message 1
                if(!requestSent) {
                    if(Camera.isAtRest()) {
                        GameState.messageBox.showMessage(1);
                        setState((byte)80);
                        requestSent = true;
                    }
                } else if(GameState.messageBox.getResult() == -1) {
                    GameState.playerStart.setPosition(positions[0][0], positions[0][1]);
                    Camera.setTarget((Actor2)null);
                    Camera.setTarget(GameState.playerStart);
                    setState((byte)81);
                    requestSent = false;
                }
                break;

            case 81: // message 7 with popup sprite
                if(!requestSent) {
                    if(Camera.isAtRest()) {
                        GameState.messageBox.showMessage(7);
                        requestSent = true;
                        popup = new AiState(controller.sprite.getResource());
                        popup.setRow(50);
                    }
                } else if(GameState.messageBox.getResult() == -1) {
                    GameState.playerStart.setPosition(positions[1][0], positions[1][1]);
                    Camera.setTarget((Actor2)null);
                    Camera.setTarget(GameState.playerStart);
                    setState((byte)82);
                    requestSent = false;
                    GameState.disposeSprite(popup);
                    popup = null;
                }
                break;

            case 82: // message 13
                if(!requestSent) {
                    if(Camera.isAtRest()) {
                        requestSent = true;
                        GameState.messageBox.showMessage(13);
                    }
                } else if(GameState.messageBox.getResult() == -1) {
                    hero.setState2((byte)13);
                    setState((byte)83);
                    waitTicks = 0;
                }
                break;

            case 83: // hero state 13 for at least 7 ticks, then state 32, then state 12
                waitTicks++;
                // Before the 7th tick, a sprite that finishes goes straight to state 12. From the
                // 7th tick, state 13 is replaced by 32 and the step ends when that animation
                // finishes.
                if(hero.getState2() != 13 || waitTicks < 7) {
                    if(hero.isSpriteDone()) {
                        hero.setState2((byte)12);
                        GameState.addToList(hero);
                        setState((byte)84);
                        Camera.setTarget(controller);
                        GameState.setFlags(GameScreen.lastKey);
                    }
                } else {
                    hero.setState2((byte)32);
                }
                break;

            case 84: // wait until the hero is out of energy and no actors remain
                if(hero.energy <= 0 && hero.isSpriteDone()) {
                    GameState.setFlags(0);
                    if(!GameUtils.isNonEmpty(GameState.actors)) {
                        GameState.pendingObjects.removeAllElements();  // clear remaining pending objects
                        setState((byte)76);
                        // Picks pending move 4 when the controller is right of the stage centre
                        // and 3 otherwise; state 76 then stops it by its facing.
                        int right = controller.posX > GameState.stageData.getWidth() / 2 ? 1 : 0;
                        controller.setPendingMove(right != 0 ? (byte)4 : (byte)3);
                        GameState.setFlags(0);
                        Camera.bounded = false;
                    }
                }
                break;

            case 74: // two-shooter entrance sequence
                switch(phase) {
                    case 0: // pan camera
                        // Exact equality: state 76 aimed the camera at (stageScore/2, 0), so this
                        // holds once the view is centred on that x and at the top.
                        if(Camera.position.offsetX == (GameState.stageScore - Tuning.viewWidth) / 2
                            && Camera.position.offsetY == 0) {
                            phase = 1;
                            hero.posX = GameState.stageScore >> 1;
                            hero.posY = 0;
                            hero.setState2((byte)27);
                        }
                        break;

                    case 1: // hero and player start drop
                        if(hero.getState2() == 27) {
                            // From posY 0 this takes 10 ticks to reach 100, while the player start
                            // drops 8 per tick alongside.
                            hero.posY += 10;
                            GameState.playerStart.posY += 8;
                            int animDone = 0;
                            if(hero.posY >= 100) {
                                hero.setState2((byte)28);
                                ticks = 0;
                            }
                        } else if(hero.getState2() == 28) {
                            ticks++;
                            if(hero.isSpriteDone()) {
                                hero.setState2(hero.getState2());
                            }
                            // The first 5 ticks add 3 each (15 px). At tick 28 the partner is made
                            // from the hero's state and frame so both animate in step.
                            if(ticks <= 5) {
                                hero.posY += 3;
                            } else if(ticks >= 28) {
                                hero.setRenderState((byte)2);
                                hero.setTimer(1200);
                                hero.mode = 2;
                                partner = new ShooterEnemy(hero.posX, hero.posY, (byte)8);
                                partner.setState2(hero.getState2());
                                partner.sprite.setFrame(hero.sprite.getFrame());
                                partner.setLevel(controller);
                                partner.setTimer(800);
                                partner.mode = 1;
                                ShooterEnemy.hardMode = true;
                                phase = 2;
                            }
                        }
                        break;

                    case 2: // move apart
                        int animDone = 0;
                        int doneFlag = 0;
                        // Both move 16 per tick; the hero's position alone decides when to stop.
                        hero.posX -= 16;
                        partner.posX += 16;
                        if(hero.posX <= bounds2[0] + 50) {
                            // Both snap to fixed x values: 174+50 = 224 for the hero and 282-50 =
                            // 232 for the partner.
                            hero.posX = bounds2[0] + 50;
                            partner.posX = bounds2[1] - 50;
                            phase = 3;
                            hero.setState2((byte)29);
                            hero.posY -= 30;
                            partner.setState2((byte)29);
                            partner.posY -= 30;
                        }
                        break;

                    case 3: // fall to ground
                        animDone = 0;
                        doneFlag = 0;
                        // Only the hero's state is tested; the partner gets the same states on the
                        // same ticks.
                        partner.posY += 12;
                        hero.posY += 12;
                        if(hero.getState2() == 29) {
                            hero.posX -= 12;
                            partner.posX += 12;
                        }
                        if(hero.getState2() == 29 && hero.isSpriteDone()) {
                            hero.setState2((byte)30);
                            hero.posY += 40;
                            partner.setState2((byte)30);
                            partner.posY += 40;
                        } else if(hero.posY >= 168) {
                            hero.posY = 168;
                            partner.posY = 168;
                            if(hero.getState2() == 30) {
                                hero.setState2((byte)31);
                                partner.setState2((byte)31);
                            }
                        }
                        if(hero.getState2() == 31 && hero.isSpriteDone()) {
                            phase = 4;
                            hero.setState2((byte)20);
                            partner.setState2((byte)23);
                        }
                        break;

                    case 4: // finish sequence
                        if(hero.isSpriteDone() && partner.isSpriteDone()) {
                            Camera.setTarget(controller);
                            GameState.addToList(partner);
                            GameState.addToList(hero);
                            setState((byte)75);
                            GameState.setFlags(-1);
                        }
                        break;
                }
                break;

            case 75: // wait for both shooters dead
                // Also waits for controller.drawLayer to be 0.
                if(hero.isSpriteDone() && hero.energy <= 0
                    && partner.isSpriteDone() && partner.energy <= 0
                    && controller.drawLayer == 0) {
                    hero.retreat();
                    GameState.triggerFired = true;
                    GameState.disposeEntity(partner);
                    partner = null;
                    GameState.controller.enterState(23);
                    setState((byte)85);
                    GameState.pendingObjects.removeAllElements(); // clear pending remaining
                }
                break;

            case 76:  // wait until the controller reaches the stage centre in its walking direction
                int center = GameState.stageData.getWidth() >> 1;
                // True when the centre lies at or ahead of the controller in the direction it
                // faces, including when it is exactly on it.
                boolean facingAway = (controller.isFacingRight() && center >= controller.posX)
                                    || (!controller.isFacingRight() && center <= controller.posX);
                if(facingAway) {
                    controller.velX = 0;
                    controller.clearPendingMove();
                    setState((byte)74);
                    phase = 0;
                    GameState.playerStart.setPosition(GameState.stageScore / 2, 0);
                    Camera.setTarget(GameState.playerStart);
                }
                break;

            case 85: // wait for controller state 22, then reposition the controller
                if(GameState.controller.getState() == 22) {
                    ticks = 0;
                    setState((byte)90);
                    controller.posX = (short) GameUtils.halve(660);
                    controller.posY = (short) GameUtils.halve(409);
                    controller.setRenderState((byte)2);
                    controller.setState((byte)0);
                }
                break;

            case 86: // after message 19
                if(GameState.messageBox.getResult() == -1) {
                    setState((byte)94);
                    ticks = 0;
                    hero.setState2((byte)28);
                }
                break;

            case 87: // after message 25: detach the camera and start the bomb effects
                if(GameState.messageBox.getResult() == -1) {
                    int savedX = Camera.getPosition().offsetX;
                    int savedY = Camera.getPosition().offsetY;
                    Camera.setTarget((Actor2)null);
                    Camera.position.offsetX = savedX;
                    Camera.position.offsetY = savedY;
                    setState((byte)95);
                    shakeTimer = 1;
                    active = true;
                    elapsed = 1;
                    lastSpawnTick = 1;
                    bombAnimation = new ResourceFile();
                    bombAnimation.load("/npc/bomb.dat", new int[]{0}, new int[]{0, 1});
                    monsterSprites = new AiState[13];
                    String path = "/monster/e456_1.png";
                    monsterImage = ImageWrapper.create(ResourceLoader.load("/monster/e456_1.png"));
                    for(int i = 0; i < monsterSprites.length; i++) {
                        monsterSprites[i] = new AiState(bombAnimation);
                        monsterSprites[i].setSlot(0, monsterImage);
                        monsterSprites[i].setRow(frameDelays[i]);
                    }
                }
                break;

            case 88: // after message 31
                if(GameState.messageBox.getResult() == -1) {
                    hero.setState2((byte)43);
                    setState((byte)97);
                }
                break;

            case 90: // after 36 ticks the controller starts walking right
                if(++ticks >= 36) {
                    ticks = 0;
                    controller.velX = 7;
                    controller.setState((byte)1);
                    setState((byte)92);
                }
                break;

            case 91: // walk left until flag 8, then bring in the hero
                // The counter starts at 1 while bit 8 of statusFlags is set and goes back to 1 on
                // every tick the bit stays set. So the 16 ticks count from the last tick it was
                // seen, and the controller must also be in state 0.
                if(ticks > 0) ++ticks;
                if((controller.statusFlags & 8) != 0) {
                    controller.velX = 0;
                    ticks = 1;
                }
                if(controller.getState() == 0) {
                    controller.setRenderState((byte)2);
                    if(ticks >= 16) {
                        ticks = 0;
                        setState((byte)93);
                        hero.posX = (short) GameUtils.halve(756);
                        hero.posY = (short) GameUtils.halve(312);
                        hero.setState2((byte)43);
                    }
                }
                break;

            case 92: // walk right until flag 2, then walk back left
                // Same counting as state 91, using bit 2 and render state 8.
                if(ticks > 0) ++ticks;
                if((controller.statusFlags & 2) != 0) {
                    controller.velX = 0;
                    ticks = 1;
                }
                if(controller.getState() == 0) {
                    controller.setRenderState((byte)8);
                    if(ticks >= 16) {
                        ticks = 0;
                        controller.velX = -7;
                        controller.setState((byte)1);
                        setState((byte)91);
                    }
                }
                break;

            case 93: // hero lands, then message 19
                if(hero.isSpriteDone() && hero.getState2() == 43) {
                    hero.setRenderState((byte)8);
                    hero.setState2((byte)19);
                }
                if(hero.getState2() == 19) {
                    ++ticks;
                    // Message 19 comes 32 ticks after the hero enters state 19.
                    if(ticks >= 32) {
                        GameState.messageBox.showMessage(19);
                        setState((byte)86);
                    }
                }
                break;

            case 94: // hero sends in the minions
                if(hero.isSpriteDone() && hero.getState2() == 28) {
                    hero.setState2((byte)45);
                }
                if(hero.getState2() == 45) {
                    ++ticks;
                    // Minions are built on tick 10 and released at ticks 13, 22, 31, 40 and 49,
                    // since (13-11)%9 == 2, (22-11)%9 == 2, and so on.
                    if(ticks == 10) {
                        minions = new ShooterEnemy[5];
                        for(int i = 0; i < minions.length; i++) {
                            minions[i] = new ShooterEnemy(0, 0, (byte)8);
                            minions[i].setState2((byte)49);
                        }
                        controller.spawnEnabled = false;
                        Actor2.paused = false;
                    }
                    if(ticks > 10 && (ticks - 11) % 9 == 2) {
                        if(minionsSpawned < minions.length) {
                            // Each minion takes its own entry of minionY and minionOffsets, so
                            // both arrays need at least as many entries as minions.
                            minions[minionsSpawned].posX = (short) GameUtils.halve(780);
                            minions[minionsSpawned].posY = minionY[minionsSpawned];
                            minions[minionsSpawned].velX = minionOffsets[minionsSpawned];
                            minions[minionsSpawned].velY = (short) GameUtils.halve(13);
                            GameState.addToList(minions[minionsSpawned]);
                            minionsSpawned++;
                        }
                    }
                    // minions is null until tick 10 of this step.
                    if(minions != null && minionsSpawned >= minions.length 
                        && bombReady 
                        && ticks - hitTick >= 21) {
                        ticks = 0;
                        GameState.messageBox.showMessage(25);
                        setState((byte)87);
                        // fps 16 ends the flashing that began when the last minion's hit set fps
                        // to 8.
                        GameScreen.fps = 16;
                    }
                }
                break;

            case 95: // camera pans left
                // Pans 8 per tick until offsetX reaches 40, then holds there for 16 ticks.
                Camera.position.offsetX -= 8;
                if(Camera.position.offsetX <= 40) {
                    Camera.position.offsetX = 40;
                    ticks++;
                    if(ticks >= 16) {
                        ticks = 0;
                        setState((byte)96);
                    }
                }
                break;

            case 96: // camera pans right
                Camera.position.offsetX += 8;
                // Stops with the right edge of the view 50 short of the stage width, then holds
                // for 16 ticks.
                if(Camera.position.offsetX + 50 + Tuning.viewWidth >= GameState.stageData.getWidth()) {
                    Camera.position.offsetX = -50 - Tuning.viewWidth + GameState.stageData.getWidth();
                    ticks++;
                    if(ticks >= 16) {
                        ticks = 0;
                        GameState.messageBox.showMessage(31);
                        setState((byte)88);
                    }
                }
                break;

            case 97: // hero moves offscreen
                hero.posY -= 12;
                // Rises 12 per tick. Once the hero is 5 px above the top of the view, the step
                // waits 16 ticks before the actors are disposed.
                if(hero.posY <= Camera.position.offsetY - 5) {
                    ++ticks;
                    if(ticks >= 16) {
                        ticks = 0;
                        disposeActors();
                        setState((byte)98);
                        ResourceFile res = new ResourceFile();
                        res.load("/npc/n3.dat", null, null);
                        bossSprite = new AiState(res);
                        bossSprite.setRow(0);
                        bossX = controller.posX - 20;
                        bossY = controller.posY;
                        bossSprite.setCount(2);
                    }
                }
                break;

            case 98: // boss sprite runs rows 0 to 2
                inCinematic = true;
                // Row 0 moves to row 1, and row 1 to row 2, on the tick isActive reports true.
                // Reaching row 2 also ends the stage and starts state 99.
                if(bossSprite.getRow() == 0) {
                    if(bossSprite.isActive()) {
                        bossSprite.setRow(1);
                    }
                } else if(bossSprite.isActive()) {
                    bossSprite.setRow(2);
                    ticks = 1;
                    controller.alive = true;
                    GameState.stageEnded = true;
                    setState((byte)99);
                }
                break;

            case 99: // boss sprite leaves below the view, then fade out
                inCinematic = true;
                // Positive ticks count 16 ticks before row 3. ticks is then 0 and counts down,
                // with -ticks indexing the movement tables.
                if(ticks > 0) {
                    ++ticks;
                    if(ticks >= 16) {
                        ticks = 0;
                        bossSprite.setRow(3);
                    }
                } else {
                    --ticks;
                    // The first step reads index 1, and past the end the last entry repeats. x
                    // moves 10, 10, 12, 12, then 12 per tick; y moves -18, -14, -6, 2, 9, 15, 24,
                    // 30, then 30 per tick.
                    bossX += shakeAmplitudes[-ticks >= shakeAmplitudes.length ? shakeAmplitudes.length - 1 : -ticks];
                    bossY += bounceOffsets[-ticks >= bounceOffsets.length ? bounceOffsets.length - 1 : -ticks];
                    // Ends once bossY is 50 px below the bottom of the view.
                    int offscreen = bossY >= Camera.position.offsetY + Tuning.viewHeight + 50 ? 1 : 0;
                    if(offscreen != 0) {
                        ticks = 0;
                        GameUtils.setFade(2);
                        setState((byte)100);
                    }
                }
                break;

            case 101: // camera and boss sprite drift right while the sprite sinks
            case 103:
                inCinematic = true;
                Camera.position.offsetX += 10;
                bossX += 16;
                // fallSpeed carries a remainder: 6000 is added each tick, fallSpeed/1800 px are
                // moved, and 1000 is removed per moved pixel. From 0 this gives 3, 5, 5, 6 px,
                // then a steady 6 px per tick with 5000 left over.
                fallSpeed += 6000;
                bossY += fallSpeed / 1800;
                fallSpeed -= (fallSpeed / 1800) * 1000;
                break;
        }

        if(shakeTimer > 0) {
            shakeTimer++;
            // Alternates +2 and -2 each tick, starting with +2 because shakeTimer starts at 1, so
            // the offset returns to its base every second tick.
            Camera.position.offsetY += ((shakeTimer & 1) == 0 ? 1 : -1) << 1;
        }

        if(elapsed > 0) {
            elapsed++;
            // elapsed grows by 1 per tick, so the exact match fires once per delay. Only
            // spawnCount 0-12 is used, giving 13 spawns.
            if(spawnCount < 13 && elapsed - lastSpawnTick == spawnDelays[spawnCount]) {
                // Walks the 7 path points out and back. spawnCount 0-6 gives 0-6, then 7-12 gives
                // 12 - spawnCount, 5 down to 0 (8 gives 4).
                int idx = spawnCount < pathPoints.length ? spawnCount : 2 * (pathPoints.length - 1) - spawnCount;
                SpawnPoint pt = new SpawnPoint(this, monsterSprites[idx], pathPoints[idx][0], pathPoints[idx][1], idx);
                projectiles.addElement(pt);
                lastSpawnTick = elapsed;
                spawnCount++;
            }
            if(GameUtils.isNonEmpty(projectiles)) {
                // Iterates from the end so removals and appended copies do not shift entries still
                // to be visited this tick.
                for(int i = projectiles.size() - 1; i >= 0; i--) {
                    SpawnPoint pt = (SpawnPoint)projectiles.elementAt(i);
                    if(pt.sprite.isActive()) {
                        // A row-0 sprite at path points 0-5 moves on to its follow-up row from
                        // frameDelays when isActive reports true. Point 6, and any sprite past row
                        // 0, is dropped at that point.
                        boolean hasNext = pt.sprite.getRow() == 0 && pt.type < pathPoints.length - 1;
                        if(hasNext) {
                            pt.sprite.setRow(frameDelays[pt.type + pathPoints.length]);
                        } else {
                            projectiles.removeElementAt(i);
                        }
                    } else {
                        int frame = pt.sprite.getFrame();
                        int row = pt.sprite.getRow();
                        // A sprite past row 0 showing frame stepFrames[row] (3, 5 or 8 for rows
                        // 1-3) adds a copy at the same point, with count swapped between 0 and 2.
                        if(row > 0 && frame == stepFrames[row]) {
                            AiState newAnim = new AiState(pt.sprite.getResource());
                            newAnim.setSlot(0, monsterImage);
                            newAnim.setRow(row);
                            newAnim.setCount(pt.sprite.getCount() == 0 ? 2 : 0);
                            SpawnPoint newPt = new SpawnPoint(this, newAnim, pt.startX, pt.startY, pt.type);
                            projectiles.addElement(newPt);
                        }
                    }
                }
            }
        }

        // Only runs in state 94 with all minions released and exactly that many pending objects.
        // Every pending element must be a CombatActor for the cast.
        if(94 == getState() && minions != null && minionsSpawned == minions.length 
            && GameState.pendingObjects.size() == minions.length) {
            Actor2 last = (CombatActor) GameState.pendingObjects.elementAt(GameState.pendingObjects.size() - 1);
            // Clearing last.dead afterwards stops this block firing again for the same minion. fps
            // 8 turns on the flash in draw.
            if(last.dead && controller.getState() == 25 && controller.facing == 0) {
                controller.setRenderState((byte)8);
                controller.setFacing((byte)1);
                controller.setState((byte)25);
                GameScreen.fps = 8;
                hitTick = ticks;
                last.dead = false;
                bombReady = true;
            }
        }
    }

    private void disposeActors() {
        GameState.disposeEntity(hero);
        hero = null;
        GameState.disposeEntity(partner);
        partner = null;
        if(minions != null) {
            for(int i = 0; i < minions.length; i++) {
                minions[i] = null;
            }
            minions = null;
        }
        System.gc();
    }

    /**
     * Also clears the static bomb resource and image, and puts fps back to 16 so the flash from
     * state 94 cannot outlast the scene.
     */
    public void releaseSprite() {
        GameState.disposeData(bombAnimation);
        bombAnimation = null;
        GameState.disposeSprite(bossSprite);
        bossSprite = null;
        disposeActors();
        super.releaseSprite();
        GameState.disposeSprite(popup);
        popup = null;
        monsterImage = null;
        GameState.disposeSprites(monsterSprites);
        monsterSprites = null;
        projectiles = null;
        GameScreen.fps = 16;
    }

    public boolean isSolid() {
        // Only the pan and exit steps (95-98) report solid.
        return getState() == 95 || getState() == 96 || getState() == 97 || getState() == 98;
    }

    public void draw(GameGraphics g) {
        Offset off = Camera.getPosition();
        int tick;
        if(GameScreen.fps == 8) {
            tick = 1;
        } else {
            tick = 0;
        }
        if(tick != 0) {
            // Alternates every 2 ticks counted from hitTick: two ticks of 0, then two of 0xffffff.
            int color = ((ticks - hitTick) % 4 < 2 ? 1 : 0) != 0 ? 0 : 0xffffff;
            GameUtils.renderScreen(g, color);
        }
        if(getState() == 79 || getState() == 80 || getState() == 81 || getState() == 82
            || getState() == 83 || 93 == getState() || 86 == getState() || 94 == getState()
            || 97 == getState() || 95 == getState() || 96 == getState()
            || 88 == getState() || 74 == getState() || 87 == getState()) {
            if(hero != null) {
                hero.draw(g);
            }
        }
        if(74 == getState() && partner != null) {
            partner.draw(g);
        }
        // inCinematic is first set in state 98, after state 97 has created bossSprite.
        if(inCinematic) {
            bossSprite.drawAt(g, bossX - off.offsetX, bossY - off.offsetY);
            bossSprite.advance();
        }
        if(81 == getState() && popup != null) {
            popup.drawAt(g, controller.posX + GameUtils.halve(40) - off.offsetX, controller.posY - GameUtils.halve(50) - off.offsetY);
            popup.advance();
        }
        if(active && GameUtils.isNonEmpty(projectiles)) {
            for(int i = projectiles.size() - 1; i >= 0; i--) {
                SpawnPoint pt = (SpawnPoint)projectiles.elementAt(i);
                pt.sprite.drawAt(g, 
                    -offsetXs[pt.sprite.getRow()] + pt.startX - Camera.position.offsetX,
                    -offsetYs[pt.sprite.getRow()] + pt.startY - Camera.position.offsetY);
                pt.sprite.advance();
            }
        }
        if(100 == getState() || 103 == getState()) {
            GameUtils.updateFade();
            GameUtils.drawFade(g);
            // Once the fade reports mode 2, the stage is unloaded and the host moves to state 11.
            if(GameUtils.fadeMode == 2) {
                GameState.unloadStage();
                stageHost.setState(11);
            }
        }
    }
}
