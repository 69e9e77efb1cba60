/*
 * Runs a scripted boss encounter as a step-by-step state machine in onCollide, while draw renders
 * whatever that machine has set up. The steps go through camera pans and message steps that wait
 * for the effect manager to return node -1. They continue with a two-shooter entrance and fight, a
 * minion wave, bomb effects and a closing boss sprite, and a fade then sends stageHost to state
 * 11. The inherited timer, waitTicks, phase and requestSent are shared between steps and reset by
 * the steps that use them. From state 87 on, a camera shake and a bomb spawner run on every call
 * beside the active state.
 */
package unnamed;

import java.util.Vector;

final class BossScene extends BaseActor {
    // Positions and per-tick distances are in the program's stage-9 scale, twice the other
    // version's (as ChaserMonster's distance tables are twice its twin's).
    private short[][] positions = {
        {364, 312},
        {574, 312},
        {576, 336}
    };
    /**
     * Left and right x limits for phase 2 of state 74; each shooter stops 100 px inside its limit.
     */
    private short[] bounds2 = {348, 564};
    /**
     * Spawn points for the bomb sprites, walked forward and then back by the spawner: the 13
     * spawns use indices 0 to 6, then 5 down to 0.
     */
    private short[][] pathPoints = {
        {640, 492},
        {512, 372},
        {366, 432},
        {478, 526},
        {300, 468},
        {288, 332},
        {160, 512}
    };
    /**
     * Draw anchors subtracted from a bomb sprite's position, indexed by its current row, so a row
     * above 3 would index past these arrays.
     */
    static final short[] offsetXs = {0, 236, 42, 132};
    static final short[] offsetYs = {0, 294, 218, 300};


    /**
     * Set once the current step's message has been requested, so later calls only poll for node
     * -1; cleared before the next message step.
     */
    private boolean requestSent;
    /**
     * The hero exists from state 78 until disposeActors in state 97; the partner is made in phase
     * 1 of state 74 and disposed in state 75.
     */
    private ChaserMonster hero;
    private ChaserMonster partner;
    private ChaserMonster[] minions;
    private TileAnimator popup;
    /**
     * Count of bomb sprites spawned so far; the spawner stops at 13.
     */
    private int spawnCount = 0;
    /**
     * Gaps in elapsed ticks between spawns. Because elapsed and lastSpawnTick both start at 1, the
     * first spawn comes when elapsed reaches 5 and the second 8 ticks later; only the first 13
     * entries are read.
     */
    private short[] spawnDelays = {4, 8, 16, 8, 8, 4, 16, 16, 4, 4, 8, 16, 8, 8, 4, 4, 8, 16};
    private int lastSpawnTick = 0;
    /**
     * Indexed by sprite row: the layer value at which a running sprite in rows 1 to 3 adds a copy
     * of itself to projectiles.
     */
    private short[] stepFrames = {0, 3, 5, 8};
    private byte phase;   // step of the state 74 sequence (0-4)
    /**
     * Ticks counted in state 83, compared against 7.
     */
    private int waitTicks;
    /**
     * SpriteEntry objects for the bomb effects, added by the spawner and the copy step and removed
     * once their sprite reports isMoving with no further row to take.
     */
    private Vector projectiles = new Vector();
    /**
     * Index of the next minion to release in state 94, and so also the number already released.
     */
    private int minionsSpawned = 0;
    /**
     * Start y and dx of each of the five minions, in release order.
     */
    private short[] minionY = {180, 190, 220, 210, 200};
    private short[] minionOffsets = {-10, -10, -14, -12, -10};
    /**
     * Value of timer when the last minion's hit was registered; state 94 waits 21 ticks from it
     * and draw uses it to phase the flash.
     */
    private int hitTick = 0;
    /**
     * Tick counter for the bomb spawner; 0 keeps the spawner off, and state 87 starts it at 1.
     */
    private int elapsed = 0;
    private Player2 controller;
    private GameCore stageHost;
    private static short[] shakeAmplitudes = {20, 20, 20, 24, 24};
    private static short[] bounceOffsets = {-48, -36, -28, -12, 4, 18, 30, 48, 60};
    /**
     * Boss sprite loaded in state 97, drawn at bossX, bossY in map pixels while inCinematic is
     * set.
     */
    private TileAnimator bossSprite;
    private int bossX, bossY;
    /**
     * Fixed-point carry between calls for the sinking motion in states 101 and 103.
     */
    private int fallSpeed;
    /**
     * Set by the hit check after the switch; together with all minions released, it lets state 94
     * move on.
     */
    private boolean bombReady = false;
    /**
     * Nonzero enables the vertical camera shake applied after the switch; state 87 sets it to 1.
     */
    private int shakeTimer = 0;
    /**
     * Lets draw render the bomb sprites; set in state 87.
     */
    private boolean active = false;
    /**
     * Set on each call in states 98, 99, 101 and 103; draw renders bossSprite only while it is
     * set.
     */
    private boolean inCinematic;
    /**
     * Thirteen animators sharing bombAnimation and monsterImage, of which the spawner hands out
     * indices 0 to 6.
     */
    private TileAnimator[] monsterSprites = null;
    /**
     * Holds row numbers: entry i is the start row of monsterSprites[i], and entries 7 to 12 also
     * give the row a bomb sprite takes next, read as frameDelays[delay + 7].
     */
    private short[] frameDelays = {0, 0, 0, 0, 0, 0, 0, 3, 1, 1, 3, 2, 2};
    /**
     * Static fields created in state 87 and set to null in release.
     */
    private static SpriteSheet bombAnimation;
    private static SpriteImage monsterImage;

    /**
     * Stores the controller that the script moves and the screen that is set to state 11 once the
     * closing fade completes.
     */
    public BossScene(Player2 player, GameCore screen) {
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

    /**
     * Advances the scene by one step per call: the switch runs the active state, then the shake,
     * the bomb spawner and the minion hit check run whatever the state is. States change only
     * through setState calls in this method, so the scene stays in a case until that case's exit
     * condition holds.
     */
    public void onCollide() {
        switch(getState()) {
            case 0: // point the camera at the first position
                StageManager.scratchActor.setPosition(positions[0][0], positions[0][1]);
                Camera.setTarget(StageManager.scratchActor);
                setState((byte)77);
                break;
            case 77: // wait for camera to settle on player start
                if(Camera.isAtRest()) {
                    setState((byte)78);
                    // The controller is placed and put into state 23 moving at dx 10; state 78
                    // then waits until it reports state 0.
                    controller.posX = (short) GameUtils.identity(280);
                    controller.posY = (short) GameUtils.identity(250);
                    controller.setState((byte)23);
                    controller.dx = 10;
                }
                break;
            case 78: // once the controller stops, create the hero and pan the camera
                if(controller.getState() == 0) {
                    // The hero made here is kept until disposeActors, so steps 82 to 97 read it
                    // without a null check.
                    hero = new ChaserMonster(positions[2][0], positions[2][1], (byte)8);
                    hero.setState2((byte)19);
                    hero.setOwner(controller);
                    StageManager.scratchActor.setPosition(positions[1][0], positions[1][1]);
                    Camera.setTarget((Actor)null);
                    Camera.setTarget(StageManager.scratchActor);
                    setState((byte)80);
                    requestSent = false;
                }
                break;

            case 80: // message 1
                // A two-part step: the first calls wait for the camera to rest and request node 1,
                // then later calls poll until the node id is -1, which ends the message.
                if(!requestSent) {
                    if(Camera.isAtRest()) {
                        StageManager.effectManager.selectNode(1);
                        setState((byte)80);
                        requestSent = true;
                    }
                } else if(StageManager.effectManager.getNodeId() == -1) {
                    StageManager.scratchActor.setPosition(positions[0][0], positions[0][1]);
                    Camera.setTarget((Actor)null);
                    Camera.setTarget(StageManager.scratchActor);
                    setState((byte)81);
                    requestSent = false;
                }
                break;

            case 81: // message 7 with popup sprite
                if(!requestSent) {
                    if(Camera.isAtRest()) {
                        StageManager.effectManager.selectNode(7);
                        requestSent = true;
                        // The popup reuses the controller sprite's map at row 50 and is drawn
                        // beside the controller only in state 81; it is disposed here when the
                        // message ends.
                        popup = new TileAnimator(controller.sprite.getMap());
                        popup.setRow(50);
                    }
                } else if(StageManager.effectManager.getNodeId() == -1) {
                    StageManager.scratchActor.setPosition(positions[1][0], positions[1][1]);
                    Camera.setTarget((Actor)null);
                    Camera.setTarget(StageManager.scratchActor);
                    setState((byte)82);
                    requestSent = false;
                    StageManager.disposeSprite(popup);
                    popup = null;
                }
                break;

            case 82: // message 13
                if(!requestSent) {
                    if(Camera.isAtRest()) {
                        requestSent = true;
                        StageManager.effectManager.selectNode(13);
                    }
                } else if(StageManager.effectManager.getNodeId() == -1) {
                    // waitTicks is zeroed here because state 83 counts from the next call.
                    hero.setState2((byte)13);
                    setState((byte)83);
                    waitTicks = 0;
                }
                break;

            case 83: // hero state 13 for at least 7 ticks, then state 32, then state 12
                waitTicks++;
                // The first branch also runs while waitTicks is under 7, so if isSpriteAnimating
                // is true in that window the hero goes straight to 12 without passing through 32.
                // Once 32 is set the state code is no longer 13, and the same branch waits for
                // that animation before moving to 12.
                if(hero.getStateCode() != 13 || waitTicks < 7) {
                    if(hero.isSpriteAnimating()) {
                        hero.setState2((byte)12);
                        StageManager.addPendingSprite(hero);
                        setState((byte)84);
                        // Control returns to the player: the camera follows the controller and
                        // keyMaskA is written to the flag bits until state 84 clears them.
                        Camera.setTarget(controller);
                        StageManager.setFlagBits(GameCore.keyMaskA);
                    }
                } else {
                    hero.setState2((byte)32);
                }
                break;

            case 84: // wait until the hero is out of energy and no actors remain
                if(hero.energy <= 0 && hero.isSpriteAnimating()) {
                    StageManager.setFlagBits(0);
                    if(!GameUtils.isNotEmpty(StageManager.mapSprites)) {
                        StageManager.actors.removeAllElements();  // clear remaining pending objects
                        setState((byte)76);
                        // Example: on a map 800 px wide, a controller at x 500 is right of 400 and
                        // gets touch mode 4; at 400 or less it gets mode 3. State 76 then waits
                        // for it to reach the centre.
                        int right = controller.posX > StageManager.stageMap.getPixelWidth() / 2 ? 1 : 0;
                        controller.setTouchMode(right != 0 ? (byte)4 : (byte)3);
                        StageManager.setFlagBits(0);
                        Camera.hasBounds = false;
                    }
                }
                break;

            case 74: // two-shooter entrance sequence
                switch(phase) {
                    case 0: // pan camera
                        // Requires an exact match. Example: with mapWidth 800 and a view width of
                        // 240, the camera must sit at offsetX 280 and offsetY 0.
                        if(Camera.position.offsetX == (StageManager.mapWidth - GameConstants.WIDTH) / 2
                            && Camera.position.offsetY == 0) {
                            phase = 1;
                            // The hero is reused from the first fight, reset in energy later, and
                            // placed at the top centre to drop in.
                            hero.posX = StageManager.mapWidth >> 1;
                            hero.posY = 0;
                            hero.setState2((byte)27);
                        }
                        break;

                    case 1: // hero and player start drop
                        if(hero.getStateCode() == 27) {
                            // From posY 0 this takes 10 ticks to reach 200, while the player start
                            // drops 16 per tick alongside.
                            hero.posY += 20;
                            StageManager.scratchActor.posY += 16;
                            int animDone = 0;
                            if(hero.posY >= 200) {
                                hero.setState2((byte)28);
                                timer = 0;
                            }
                        } else if(hero.getStateCode() == 28) {
                            // In state 28 the hero's animation is restarted each time it reports
                            // done by setting the same state again, while timer counts toward 28.
                            timer++;
                            if(hero.isSpriteAnimating()) {
                                hero.setState2(hero.getStateCode());
                            }
                            // The first 5 ticks add 6 each (30 px). At tick 28 the partner is made
                            // from the hero's state and frame so both animate in step.
                            if(timer <= 5) {
                                hero.posY += 6;
                            } else if(timer >= 28) {
                                // The hero gets 1200 energy and mode2 2, the partner 800 and mode2
                                // 1; state 75 waits for both to fall to 0 or less.
                                hero.setMode((byte)2);
                                hero.initEnergy(1200);
                                hero.mode2 = 2;
                                partner = new ChaserMonster(hero.posX, hero.posY, (byte)8);
                                partner.setState2(hero.getStateCode());
                                partner.sprite.setLayer(hero.sprite.getLayer());
                                partner.setOwner(controller);
                                partner.initEnergy(800);
                                partner.mode2 = 1;
                                ChaserMonster.fast = true;
                                phase = 2;
                            }
                        }
                        break;

                    case 2: // move apart
                        int animDone = 0;
                        int doneFlag = 0;
                        // Both move 32 per tick; the hero's position alone decides when to stop.
                        hero.posX -= 32;
                        partner.posX += 32;
                        // Example: with mapWidth 1000 the hero starts at 500 and is at 468, then
                        // 436, which is at or below 448, so the snap happens on the second call.
                        if(hero.posX <= bounds2[0] + 100) {
                            // Both snap to fixed x values: 348+100 = 448 for the hero and 564-100 =
                            // 464 for the partner.
                            hero.posX = bounds2[0] + 100;
                            partner.posX = bounds2[1] - 100;
                            phase = 3;
                            hero.setState2((byte)29);
                            // Both rise 60 px as they enter state 29.
                            hero.posY -= 60;
                            partner.setState2((byte)29);
                            partner.posY -= 60;
                        }
                        break;

                    case 3: // fall to ground
                        animDone = 0;
                        doneFlag = 0;
                        // Both fall 24 per call, and while the hero is in state 29 they also
                        // spread apart by 24 each.
                        partner.posY += 24;
                        hero.posY += 24;
                        if(hero.getStateCode() == 29) {
                            hero.posX -= 24;
                            partner.posX += 24;
                        }
                        // The switch from 29 to 30 drops both 80 px more; the landing check sits
                        // in the else branch, so it cannot run on that same call.
                        if(hero.getStateCode() == 29 && hero.isSpriteAnimating()) {
                            hero.setState2((byte)30);
                            hero.posY += 80;
                            partner.setState2((byte)30);
                            partner.posY += 80;
                        } else if(hero.posY >= 336) {
                            hero.posY = 336;
                            partner.posY = 336;
                            if(hero.getStateCode() == 30) {
                                hero.setState2((byte)31);
                                partner.setState2((byte)31);
                            }
                        }
                        if(hero.getStateCode() == 31 && hero.isSpriteAnimating()) {
                            phase = 4;
                            hero.setState2((byte)20);
                            partner.setState2((byte)23);
                        }
                        break;

                    case 4: // finish sequence
                        // Both animations must report done before control returns to the player;
                        // flag bits -1 sets every bit of the int.
                        if(hero.isSpriteAnimating() && partner.isSpriteAnimating()) {
                            Camera.setTarget(controller);
                            StageManager.addPendingSprite(partner);
                            StageManager.addPendingSprite(hero);
                            setState((byte)75);
                            StageManager.setFlagBits(-1);
                        }
                        break;
                }
                break;

            case 75: // wait for both shooters dead
                // Also requires controller.hitMask to be 0, so the step waits for any hit on the
                // player to end before the hero is reset and the partner disposed.
                if(hero.isSpriteAnimating() && hero.energy <= 0
                    && partner.isSpriteAnimating() && partner.energy <= 0
                    && controller.hitMask == 0) {
                    hero.onReset();
                    StageManager.playerTriggered = true;
                    StageManager.disposeActor(partner);
                    partner = null;
                    StageManager.gameCanvas.changeState(23);
                    setState((byte)85);
                    StageManager.actors.removeAllElements(); // clear pending remaining
                }
                break;

            case 76:  // wait until the controller reaches the stage centre in its walking direction
                int center = StageManager.stageMap.getPixelWidth() >> 1;
                // Example: with the centre at 400 and the controller not in alternate mode, this
                // holds once posX is 400 or less; in alternate mode it holds once posX is 400 or
                // more.
                boolean facingAway = (!controller.isAlternateMode() && center >= controller.posX)
                                    || (controller.isAlternateMode() && center <= controller.posX);
                if(facingAway) {
                    controller.dx = 0;
                    controller.clearTouchMode();
                    setState((byte)74);
                    phase = 0;
                    // phase is reset and the camera is aimed at the top centre, which phase 0
                    // waits for.
                    StageManager.scratchActor.setPosition(StageManager.mapWidth / 2, 0);
                    Camera.setTarget(StageManager.scratchActor);
                }
                break;

            case 85: // wait for controller state 22, then reposition the controller
                // The check reads gameCanvas's state, which state 75 moved to 23 with changeState.
                if(StageManager.gameCanvas.getState() == 22) {
                    timer = 0;
                    setState((byte)90);
                    // The controller is placed at 660, 409 and held in state 0 for 36 calls by
                    // state 90.
                    controller.posX = (short) GameUtils.identity(660);
                    controller.posY = (short) GameUtils.identity(409);
                    controller.setMode((byte)2);
                    controller.setState((byte)0);
                }
                break;

            case 86: // after message 19
                if(StageManager.effectManager.getNodeId() == -1) {
                    setState((byte)94);
                    timer = 0;
                    hero.setState2((byte)28);
                }
                break;

            case 87: // after message 25: detach the camera and start the bomb effects
                if(StageManager.effectManager.getNodeId() == -1) {
                    // The offsets are read before detaching and written back after it, so the
                    // manual pans in states 95 and 96 start from the view shown at this moment.
                    int savedX = Camera.getPosition().offsetX;
                    int savedY = Camera.getPosition().offsetY;
                    Camera.setTarget((Actor)null);
                    Camera.position.offsetX = savedX;
                    Camera.position.offsetY = savedY;
                    setState((byte)95);
                    shakeTimer = 1;
                    active = true;
                    elapsed = 1;
                    lastSpawnTick = 1;
                    bombAnimation = new SpriteSheet();
                    // One bomb resource and one monster image are loaded here and shared by all 13
                    // animators.
                    bombAnimation.load("/npc/bomb.dat", new int[]{0}, new int[]{0, 1});
                    monsterSprites = new TileAnimator[13];
                    String path = "/monster/e456_1.png";
                    monsterImage = SpriteImage.load(ResourceLoader.openResource("/monster/e456_1.png"));
                    for(int i = 0; i < monsterSprites.length; i++) {
                        monsterSprites[i] = new TileAnimator(bombAnimation);
                        monsterSprites[i].setFrame(0, monsterImage);
                        monsterSprites[i].setRow(frameDelays[i]);
                    }
                }
                break;

            case 88: // after message 31
                if(StageManager.effectManager.getNodeId() == -1) {
                    hero.setState2((byte)43);
                    setState((byte)97);
                }
                break;

            case 90: // after 36 ticks the controller starts walking right
                // timer was zeroed in state 85, so this waits 36 calls before the walk right
                // starts at dx 7.
                if(++timer >= 36) {
                    timer = 0;
                    controller.dx = 7;
                    controller.setState((byte)1);
                    setState((byte)92);
                }
                break;

            case 91: // walk left until flag 8, then bring in the hero
                // timer stays 0 until status bit 8 appears. While that bit stays set, timer is
                // reset to 1 on each call, so the 16-call count only runs after the bit clears and
                // the controller is back in state 0.
                if(timer > 0) ++timer;
                if((controller.statusFlags & 8) != 0) {
                    controller.dx = 0;
                    timer = 1;
                }
                if(controller.getState() == 0) {
                    controller.setMode((byte)2);
                    if(timer >= 16) {
                        timer = 0;
                        setState((byte)93);
                        hero.posX = (short) GameUtils.identity(756);
                        hero.posY = (short) GameUtils.identity(312);
                        hero.setState2((byte)43);
                    }
                }
                break;

            case 92: // walk right until flag 2, then walk back left
                // Uses the same timing as state 91 but with status bit 2; mode 8 is set before the
                // walk back left at dx -7.
                if(timer > 0) ++timer;
                if((controller.statusFlags & 2) != 0) {
                    controller.dx = 0;
                    timer = 1;
                }
                if(controller.getState() == 0) {
                    controller.setMode((byte)8);
                    if(timer >= 16) {
                        timer = 0;
                        controller.dx = -7;
                        controller.setState((byte)1);
                        setState((byte)91);
                    }
                }
                break;

            case 93: // hero lands, then message 19
                // Once the state-43 landing animation ends, the hero turns to mode 8 and state 19.
                // timer, zeroed in state 91, then counts 32 calls before message 19.
                if(hero.isSpriteAnimating() && hero.getStateCode() == 43) {
                    hero.setMode((byte)8);
                    hero.setState2((byte)19);
                }
                if(hero.getStateCode() == 19) {
                    ++timer;
                    if(timer >= 32) {
                        StageManager.effectManager.selectNode(19);
                        setState((byte)86);
                    }
                }
                break;

            case 94: // hero sends in the minions
                if(hero.isSpriteAnimating() && hero.getStateCode() == 28) {
                    hero.setState2((byte)45);
                }
                if(hero.getStateCode() == 45) {
                    ++timer;
                    // Minions are created at timer 10 without being added yet; on the same call,
                    // the controller's flash and Actor.paused are cleared.
                    if(timer == 10) {
                        minions = new ChaserMonster[5];
                        for(int i = 0; i < minions.length; i++) {
                            minions[i] = new ChaserMonster(0, 0, (byte)8);
                            minions[i].setState2((byte)49);
                        }
                        controller.flashEnabled = false;
                        Actor.paused = false;
                    }
                    // Releases fall on timer 13, 22, 31, 40 and 49, because (timer - 11) % 9
                    // equals 2 for those values; each minion enters at x 780 with its own y and dx
                    // and dy 13.
                    if(timer > 10 && (timer - 11) % 9 == 2) {
                        if(minionsSpawned < minions.length) {
                            minions[minionsSpawned].posX = (short) GameUtils.identity(780);
                            minions[minionsSpawned].posY = minionY[minionsSpawned];
                            minions[minionsSpawned].dx = minionOffsets[minionsSpawned];
                            minions[minionsSpawned].dy = (short) GameUtils.identity(13);
                            StageManager.addPendingSprite(minions[minionsSpawned]);
                            minionsSpawned++;
                        }
                    }
                    // Needs all five minions out, bombReady from the hit check and 21 calls since
                    // hitTick; for example, a hit at timer 60 lets the step end at timer 81.
                    if(minions != null && minionsSpawned >= minions.length 
                        && bombReady 
                        && timer - hitTick >= 21) {
                        timer = 0;
                        StageManager.effectManager.selectNode(25);
                        setState((byte)87);
                        // frameRate 12 (the default) ends the flashing that began when the last
                        // minion's hit set frameRate to 8.
                        GameCore.frameRate = 12;
                    }
                }
                break;

            case 95: // camera pans left
                // Pans 16 per tick until offsetX reaches 80, then holds there for 16 ticks.
                Camera.position.offsetX -= 16;
                if(Camera.position.offsetX <= 80) {
                    Camera.position.offsetX = 80;
                    timer++;
                    if(timer >= 16) {
                        timer = 0;
                        setState((byte)96);
                    }
                }
                break;

            case 96: // camera pans right
                Camera.position.offsetX += 16;
                // Stops with the right edge of the view 100 short of the stage width, then holds
                // for 16 ticks.
                if(Camera.position.offsetX + 100 + GameConstants.WIDTH >= StageManager.stageMap.getPixelWidth()) {
                    Camera.position.offsetX = -100 - GameConstants.WIDTH + StageManager.stageMap.getPixelWidth();
                    timer++;
                    if(timer >= 16) {
                        timer = 0;
                        StageManager.effectManager.selectNode(31);
                        setState((byte)88);
                    }
                }
                break;

            case 97: // hero moves offscreen
                hero.posY -= 24;
                // Rises 24 per tick. Once the hero is 10 px above the top of the view, the step
                // waits 16 ticks before the actors are disposed.
                if(hero.posY <= Camera.position.offsetY - 10) {
                    ++timer;
                    if(timer >= 16) {
                        timer = 0;
                        disposeActors();
                        setState((byte)98);
                        // n3.dat is loaded without the index arrays the bomb resource passes; the
                        // boss sprite starts 40 px left of the controller, on row 0 at speed 2.
                        SpriteSheet res = new SpriteSheet();
                        res.load("/npc/n3.dat", null, null);
                        bossSprite = new TileAnimator(res);
                        bossSprite.setRow(0);
                        bossX = controller.posX - 40;
                        bossY = controller.posY;
                        bossSprite.setSpeed(2);
                    }
                }
                break;

            case 98: // boss sprite runs rows 0 to 2
                inCinematic = true;
                // Row 0 moves to row 1 when isMoving reports true, and from row 1 the same signal
                // moves to row 2, marks the controller dead and freezes updates.
                if(bossSprite.getRow() == 0) {
                    if(bossSprite.isMoving()) {
                        bossSprite.setRow(1);
                    }
                } else if(bossSprite.isMoving()) {
                    bossSprite.setRow(2);
                    timer = 1;
                    controller.dead = true;
                    StageManager.updatesFrozen = true;
                    setState((byte)99);
                }
                break;

            case 99: // boss sprite leaves below the view, then fade out
                inCinematic = true;
                // timer arrives as 1 from state 98 and counts to 16, then is zeroed as the sprite
                // takes row 3; after that it counts down and its negation is the step index.
                if(timer > 0) {
                    ++timer;
                    if(timer >= 16) {
                        timer = 0;
                        bossSprite.setRow(3);
                    }
                } else {
                    --timer;
                    // The first step reads index 1, and past the end the last entry repeats. x
                    // moves 20, 20, 24, 24, then 24 per tick; y moves -36, -28, -12, 4, 18, 30, 48,
                    // 60, then 60 per tick.
                    bossX += shakeAmplitudes[-timer >= shakeAmplitudes.length ? shakeAmplitudes.length - 1 : -timer];
                    bossY += bounceOffsets[-timer >= bounceOffsets.length ? bounceOffsets.length - 1 : -timer];
                    // Ends once bossY is 100 px below the bottom of the view.
                    int offscreen = bossY >= Camera.position.offsetY + GameConstants.HEIGHT + 100 ? 1 : 0;
                    if(offscreen != 0) {
                        timer = 0;
                        GameUtils.setFadeMode(2);
                        setState((byte)100);
                    }
                }
                break;

            case 101: // camera and boss sprite drift right while the sprite sinks
            case 103:
                inCinematic = true;
                Camera.position.offsetX += 10;
                bossX += 16;
                // Fixed-point sinking: 6000 is added, whole pixels are taken at 1800 each, and
                // they are removed at 1000 each. Example: starting from 0, the drops are 3, 5, 5,
                // then 6 per call, with 5000 carried each time.
                fallSpeed += 6000;
                bossY += fallSpeed / 1800;
                fallSpeed -= (fallSpeed / 1800) * 1000;
                break;
        }

        if(shakeTimer > 0) {
            shakeTimer++;
            // Alternates +4 and -4 each tick, starting with +4 because shakeTimer starts at 1, so
            // the offset returns to its base every second tick.
            Camera.position.offsetY += ((shakeTimer & 1) == 0 ? 1 : -1) << 2;
        }

        if(elapsed > 0) {
            elapsed++;
            // The gap is measured from the previous spawn and must match exactly, so each spawn
            // happens on one specific call.
            if(spawnCount < 13 && elapsed - lastSpawnTick == spawnDelays[spawnCount]) {
                // Example: spawnCount 9 gives 2 * 6 - 9 = 3, so the tenth spawn reuses point 3 and
                // monsterSprites[3].
                int idx = spawnCount < pathPoints.length ? spawnCount : 2 * (pathPoints.length - 1) - spawnCount;
                SpriteEntry pt = new SpriteEntry(this, monsterSprites[idx], pathPoints[idx][0], pathPoints[idx][1], idx);
                projectiles.addElement(pt);
                lastSpawnTick = elapsed;
                spawnCount++;
            }
            if(GameUtils.isNotEmpty(projectiles)) {
                // Walks backwards so that removing the entry at i leaves the lower indices still
                // to be visited in place; copies appended during the walk lie past the start index
                // and are handled on the next call.
                for(int i = projectiles.size() - 1; i >= 0; i--) {
                    SpriteEntry pt = (SpriteEntry)projectiles.elementAt(i);
                    if(pt.sprite.isMoving()) {
                        // A sprite reporting isMoving on row 0 with a path index below 6 moves on
                        // to row frameDelays[delay + 7]; for example, delay 2 gives
                        // frameDelays[9], row 1. Any other entry that reports isMoving is dropped.
                        boolean hasNext = pt.sprite.getRow() == 0 && pt.delay < pathPoints.length - 1;
                        if(hasNext) {
                            pt.sprite.setRow(frameDelays[pt.delay + pathPoints.length]);
                        } else {
                            projectiles.removeElementAt(i);
                        }
                    } else {
                        int frame = pt.sprite.getLayer();
                        int row = pt.sprite.getRow();
                        // A running sprite on rows 1 to 3 whose layer equals stepFrames[row] adds
                        // a copy at the same position and path index, with speed 2 if its own is 0
                        // and 0 otherwise; for example, row 2 copies at layer 5.
                        if(row > 0 && frame == stepFrames[row]) {
                            TileAnimator newAnim = new TileAnimator(pt.sprite.getMap());
                            newAnim.setFrame(0, monsterImage);
                            newAnim.setRow(row);
                            newAnim.setSpeed(pt.sprite.getSpeed() == 0 ? 2 : 0);
                            SpriteEntry newPt = new SpriteEntry(this, newAnim, pt.posX, pt.posY, pt.delay);
                            projectiles.addElement(newPt);
                        }
                    }
                }
            }
        }

        // Only runs in state 94 with all minions released and exactly that many pending objects.
        // Every pending element must be a Creature for the cast.
        if(94 == getState() && minions != null && minionsSpawned == minions.length 
            && StageManager.actors.size() == minions.length) {
            Actor last = (Creature) StageManager.actors.elementAt(StageManager.actors.size() - 1);
            // Clearing last.blinking afterwards stops this block firing again for the same minion.
            // frameRate 8 turns on the flash in draw.
            if(last.blinking && controller.getState() == 25 && controller.animFrame == 0) {
                controller.setMode((byte)8);
                controller.setAnimFrame((byte)1);
                controller.setState((byte)25);
                GameCore.frameRate = 8;
                // hitTick records timer for the 21-call wait in state 94 and the flash phase in
                // draw.
                hitTick = timer;
                last.blinking = false;
                bombReady = true;
            }
        }
    }

    /**
     * Disposes both shooters and nulls each minion slot and then the array, so no ChaserMonster
     * stays referenced from this scene; called from state 97 and again from release.
     */
    private void disposeActors() {
        StageManager.disposeActor(hero);
        hero = null;
        StageManager.disposeActor(partner);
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
     * Also clears the static bomb resource and image, and puts frameRate back to 12 so the flash from
     * state 94 cannot outlast the scene.
     */
    public void release() {
        StageManager.disposeData(bombAnimation);
        bombAnimation = null;
        StageManager.disposeSprite(bossSprite);
        bossSprite = null;
        disposeActors();
        super.release();
        StageManager.disposeSprite(popup);
        popup = null;
        monsterImage = null;
        StageManager.disposeSprites(monsterSprites);
        monsterSprites = null;
        projectiles = null;
        GameCore.frameRate = 12;
    }

    public boolean isSkippable() {
        // Only the pan and exit steps (95-98) report skippable.
        return getState() == 95 || getState() == 96 || getState() == 97 || getState() == 98;
    }

    /**
     * Draws in layers: the flash while frameRate is 8, the hero in the listed states, the partner
     * in state 74, the boss sprite while inCinematic is set, the popup in state 81, the bomb
     * sprites, then the fade in states 100 and 103. Positions are map pixels minus the camera
     * offsets.
     */
    public void draw(Painter g) {
        ScreenOffset off = Camera.getPosition();
        int tick;
        if(GameCore.frameRate == 8) {
            tick = 1;
        } else {
            tick = 0;
        }
        if(tick != 0) {
            // Example: with hitTick 40, timer 40 and 41 give color 0, 42 and 43 give 0xffffff, and
            // the pattern repeats every 4 ticks.
            int color = ((timer - hitTick) % 4 < 2 ? 1 : 0) != 0 ? 0 : 0xffffff;
            GameUtils.renderScene(g, color);
        }
        // States missing from this list, such as 84, 75 and 76, do not draw the hero here.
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
        if(inCinematic) {
            bossSprite.drawAt(g, bossX - off.offsetX, bossY - off.offsetY);
            // advance runs once per draw call, so the boss animation steps at the draw rate.
            bossSprite.advance();
        }
        if(81 == getState() && popup != null) {
            popup.drawAt(g, controller.posX + GameUtils.identity(40) - off.offsetX, controller.posY - GameUtils.identity(50) - off.offsetY);
            popup.advance();
        }
        if(active && GameUtils.isNotEmpty(projectiles)) {
            for(int i = projectiles.size() - 1; i >= 0; i--) {
                SpriteEntry pt = (SpriteEntry)projectiles.elementAt(i);
                // Example: a sprite on row 1 at 512, 372 is drawn 236 px left of and 294 px above
                // its position, less the camera offsets.
                pt.sprite.drawAt(g, 
                    -offsetXs[pt.sprite.getRow()] + pt.posX - Camera.position.offsetX,
                    -offsetYs[pt.sprite.getRow()] + pt.posY - Camera.position.offsetY);
                pt.sprite.advance();
            }
        }
        if(100 == getState() || 103 == getState()) {
            // The fade advances in draw; once fadeState reaches 2, stage resources are unloaded
            // and stageHost moves to state 11, and this check repeats on each draw while the scene
            // stays in 100 or 103.
            GameUtils.updateFade();
            GameUtils.drawFade(g);
            if(GameUtils.fadeState == 2) {
                StageManager.unloadStageResources();
                stageHost.setState(11);
            }
        }
    }
}
