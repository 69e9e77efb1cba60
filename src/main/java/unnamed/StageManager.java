/*
 * Runs one stage of the game from a single static hub. A caller first sets stageType, then calls
 * advanceLoadPhase repeatedly: each call does one numbered step, from teardown through map,
 * player, enemies, sprite sheets, HUD and stage logic, and getProgressPercent reports progress as
 * loadProgress out of 20. Each frame, updateStage advances timers, scoring, actors and per-stage
 * goals, and drawStage draws the background layers, map, actors, effects and HUD. All state lives
 * in static fields. Progress that outlives a stage (lives, score, levels, experience, position,
 * item masks, kill count) moves through GameCore.teamData via saveGameState and loadSavedState.
 * unloadStageResources and advanceStage tear everything down again.
 */
package unnamed;

import java.util.Vector;

public final class StageManager implements GameConstants {
    public static int mapWidth;
    public static Vector actors;
    /**
     * Owned item ids stored as Integers. saveGameState packs them into the bitmask in
     * teamData[17], so an id only survives a save when it is in 0..31. loadSavedState rebuilds
     * this list and ownedItemFlags from that same mask.
     */
    private static Vector ownedItems = new Vector();
    /**
     * Indexed by position in stageMap.enemies. A true entry stops spawnMapObjects from creating
     * that enemy again, so an id from the owned mask also marks map entry i as already taken.
     */
    private static boolean[] ownedItemFlags = new boolean[32];
    /**
     * Indexed by position in stageMap.items and saved as the bitmask in teamData[18].
     * resetStageState nulls this array and loadSavedState replaces it, so nothing may read it
     * between those two steps.
     */
    public static boolean[] equippedFlags = new boolean[32];
    /**
     * Saved id values: spawnEnemies reads the high 16 bits as an actor slot and the low 16 bits as
     * that actor's state. addItemId keeps the list free of duplicates, and saveGameState writes it
     * to teamData from index 24 on.
     */
    private static Vector itemIds = new Vector();
    public static Vector effects;
    /**
     * Weapon level for each of the three slots. addExperience never raises a level past 3, and
     * drawStage stops drawing the experience bar once the level reaches 3.
     */
    public static byte[] levels = new byte[3];
    private static Vector backSprites;
    private static Vector overlaySprites;
    public static Vector mapSprites;
    public static SpriteImage[] soulImages;
    public static Actor scratchActor = new Actor(0, 0);
    /**
     * One flag per stageMap.enemies entry, set once that enemy has been spawned. resetStageState
     * nulls it, and spawnMapObjects then sizes it again on first use for the new map.
     */
    private static boolean[] spawnedFlags;
    /**
     * Frames elapsed on the stage clock. updateStage only counts it up while peaceful is false,
     * and time left is getTimeLimit() minus this value.
     */
    public static int startTick;
    public static int frameCount;
    public static int elapsedTime = 0;
    private static int attackScore;
    private static int collectScore;
    private static int bonusScore;
    public static byte killCount;
    public static boolean active;
    /**
     * Slot whose level-up animation is playing, or -1 for none. drawStage shows hudSprites[3]
     * instead of the normal weapon HUD until that sprite reports moving, then puts -1 back.
     */
    private static int activeSlot = -1;
    /**
     * Experience gained toward the next level in each slot. It drops back to 0 when the slot
     * levels up.
     */
    private static int[] experience = new int[3];
    private static boolean levelUpFlash = false;
    public static boolean paused = false;
    /**
     * Packs two values: addExperience puts the slot number in bits 8 and up, and drawStage counts
     * frames in the low 7 bits. The flash ends when that count reaches 20.
     */
    private static short flashTimer = 0;
    public static Vector enemies;
    public static Vector enemyMirrors;
    private static Vector spritePool = new Vector();
    public static SpriteSheet dyoResource = null;
    /**
     * Current stage code. It starts at -1, indexes stageTimeLimits, and picks the per-stage
     * branches throughout the class.
     */
    private static byte stageType = -1;
    public static TileMap stageMap;
    public static Vector dropItems;
    /**
     * Maps a stage number to the suffix of its map file. Entries 6 and 7 hold "7" and "6", so
     * loadStage(6) opens /stage7 and loadStage(7) opens /stage6.
     */
    private static String[] digitStrings = new String[]{"0", "1", "2", "3", "4", "5", "7", "6", "8", "9"};
    static GameCanvas gameCanvas = null;
    private static TileAnimator[] hudSprites;
    private static SpriteImage itemImage;
    public static SpriteImage[] guiImages = null;
    private static TileAnimator[] guiAnims;
    /**
     * Id last passed to loadStage. drawStage shifts the clipped map down 48 pixels when this is 8.
     */
    private static int stageIndex = 0;
    public static Player2 player = null;
    public static FlyingActor flyingPlayer = null;
    public static TrunkObstacle sceneLayer = null;
    private static SpriteImage backgroundImage;
    private static SpriteImage midgroundImage;
    private static SpriteImage foregroundImage;
    /**
     * X position of the first copy of the foreground strip in the generic scrolling branch of
     * drawStage. It falls by one each frame while autoScroll is true and goes back to 0 once a
     * full image width has scrolled off.
     */
    private static int scrollOffset;
    private static TileAnimator overlayAnim;
    /**
     * Number of advanceLoadPhase calls made so far. Each call raises it by one and runs the step
     * with that number.
     */
    public static int loadProgress;
    /**
     * Base paths for loadMonsterResource, indexed 0..6. The method appends ".dat" to each.
     */
    private static String[] monsterSpritePaths = new String[]{"/monster/e456", "/i/item", "/monster/dragon", "/monster/snake", "/monster/f", "/ef/effect", "/d/Arrow"};
    private static SpriteSheet[] loadedDataFiles;
    public static boolean bossStageActive;
    public static boolean cutsceneActive;
    public static boolean freshStart;
    public static boolean transformFlag;
    public static boolean introSeen;
    /**
     * Sheets loaded by loadMonsterSprite and indexed like monsterNames, so only the first six
     * slots can be filled. getMonsterData returns them without checking for null.
     */
    private static SpriteSheet[] monsterDataCache = new SpriteSheet[20];
    private static String[] monsterNames = new String[]{"e01", "e3", "e7", "e8", "e456", "icon"};
    public static TileAnimator[] stageAnims;
    public static SpriteSheet stageData;
    public static TileAnimator extraAnim;
    public static int backdropOffset = 0;
    public static boolean stageFinished;
    public static byte lives = 0;
    public static boolean dirty = false;
    public static boolean peaceful = false;
    public static ShipActor targetActor = null;
    public static boolean playerTriggered = false;
    public static boolean fadeActive;
    public static int effectTimer = 0;
    /**
     * Result table filled by updateScore: 0 attack, 1 and 2 the other two running scores, 3 time
     * bonus, 4 stage sum, 5 capped grand total.
     */
    public static int[] scoreBreakdown = new int[10];
    /**
     * Energy restored from teamData[19]. When it is positive, it overrides the active player's
     * energy after the player has been placed.
     */
    private static int savedGauge = 0;
    /**
     * Saved position from teamData[15]. A zero savedX makes setupStage and advanceLoadPhase treat
     * the stage as freshly started.
     */
    private static int savedX = 0;
    private static int savedY = 0;
    private static int totalScore = 0;
    /**
     * Score at which updateStage grants the next life. loadSavedState sets it to the next multiple
     * of SCORES[difficulty] above totalScore.
     */
    private static int nextTickThreshold = 0;
    /**
     * Horizontal distance past the camera's left edge at which buildRowSprites places newly built
     * rows.
     */
    static final int rightBoundary;
    /**
     * Object slots brought in by spawnRow. The row number modulo the group count picks one group,
     * so row 5 takes {1, 15}.
     */
    private static byte[][] spawnGroups;
    /**
     * Slots that isCollectible accepts.
     */
    private static byte[] collectibleTypes;
    /**
     * Items with y below this value are the ones spawnRow re-creates for rows after the first.
     */
    static final short spawnHeightLimit;
    public static Vector mapObjects;
    /**
     * 0 runs the walking player with Player2, map objects and the weapon HUD. 1 runs the flying
     * player, whose enemies and drawing go through BattleSystem.
     */
    public static byte subStageMode;
    /**
     * Scripted controller for the current stage, built by createStageLogic. updateStage drives it
     * every frame and drawStage draws it.
     */
    private static BaseActor stageLogic;
    /**
     * Holds the negation of the value given to setInputLocked. While it is true, updateStage takes
     * the branch that clears player input.
     */
    private static boolean inputLocked;
    public static boolean updatesFrozen;
    public static boolean timedOut;
    /**
     * Goal rectangles as {x, y, width, height}, tested against the player's hit box by
     * isPlayerInZone.
     */
    private static short[][] exitZones;
    /**
     * Item-id lists: list 0 is both the speed-capped slot list and the goal set for stage 2, and
     * list 1 is the goal set for stage 4.
     */
    private static int[][] triggerZones;
    private static boolean checkpointActive;
    private static int layerOffsetA;
    private static int layerOffsetB;
    private static int layerOffsetC;
    public static boolean autoScroll;
    /**
     * Vertical offset of the stage 2 foreground. drawStage grows it while the player moves up and
     * shrinks it otherwise.
     */
    private static int shakeOffset;
    public static NodeController effectManager;
    public static boolean musicMuted;
    /**
     * Scratch glyph indices reused by each numeric HUD readout in drawStage.
     */
    private static int[] digitBuffer;
    /**
     * Trailing energy value that drawStage eases down toward the player's actual energy, drawn as
     * the second gauge bar.
     */
    private static int gaugeDisplay;
    public static boolean itemHidden;
    private static boolean showItemIcon;
    public static boolean showAlert;
    /**
     * Time limit in minutes for each stage code. getTimeLimit converts it to frames.
     */
    private static byte[] stageTimeLimits;
    public static boolean drawHud;
    /**
     * Frame counter for the extra-life banner. updateStage starts it at 1, and drawStage runs it
     * up to 20 and then clears it.
     */
    private static int hitFlashTimer;
    /**
     * Actors whose priority is 2. drawStage collects them each frame and draws them after the
     * player, so they appear on top.
     */
    private static Vector deferredSprites;

    /**
     * Queues an actor for drawSprites. The list is created on first use and discarded by
     * resetSession.
     */
    public static void addOverlaySprite(Actor actor) {
        if (overlaySprites == null) {
            overlaySprites = new Vector();
        }

        overlaySprites.addElement(actor);
    }

    public static void addBackSprite(Actor actor) {
        if (backSprites == null) {
            backSprites = new Vector();
        }

        backSprites.addElement(actor);
    }

    public static void addMapObject(Creature e) {
        if (mapSprites == null) {
            mapSprites = new Vector();
        }

        mapSprites.addElement(e);
    }

    /**
     * Walks the list backwards so removing an element does not skip the next one. Actors whose
     * isVisible() returns true are released and removed; the others are drawn.
     */
    private static void drawSprites(Painter g, Vector sprites) {
        if (GameUtils.isNotEmpty(sprites)) {
            for(int i = sprites.size() - 1; i >= 0; --i) {
                Actor actor;
                if ((actor = (Actor)sprites.elementAt(i)).isVisible()) {
                    actor.release();
                    sprites.removeElementAt(i);
                } else {
                    actor.draw(g);
                }
            }
        }
    }

    public static void addEffect(SegmentedEnemy effect) {
        if (effects == null) {
            effects = new Vector();
        }

        effects.addElement(effect);
    }

    /**
     * Appends without checking for duplicates. A repeated id costs nothing, because saveGameState
     * ORs each id into a bitmask.
     */
    public static void addOwnedItem(int id) {
        if (ownedItems == null) {
            ownedItems = new Vector();
        }

        ownedItems.addElement(new Integer(id));
    }

    /**
     * Linear search over the stored values, adding id only when absent. The Integer is built by
     * parsing the decimal text of id, so it holds the same number.
     */
    public static void addItemId(int id) {
        int found = 0;

        for(int i = 0; i < itemIds.size(); ++i) {
            Integer e = (Integer)itemIds.elementAt(i);
            if (e.intValue() == id) {
                found = 1;
                break;
            }
        }

        if (found == 0) {
            itemIds.addElement(Integer.valueOf((new StringBuffer())
                    .append("")
                    .append(id)
                    .toString()));
        }
    }

    public static void setActive(boolean enabled) {
        active = enabled;
    }

    /**
     * Scales the points through GameCore.scaleY, then adds them to attackScore and to the running
     * totalScore that drives extra lives.
     */
    public static void addAttackScore(int points) {
        int pts = GameCore.scaleY(points);
        attackScore += pts;
        totalScore += pts;
    }

    public static void markDirty(boolean flag) {
        dirty = true;
    }

    /**
     * Scaled points go to bonusScore and totalScore, despite the method name.
     */
    public static void addCollectScore(int points) {
        int pts = GameCore.scaleY(points);
        bonusScore += pts;
        totalScore += pts;
    }

    /**
     * Increments, then clamps to 9, so any number of calls leaves killCount in 0..9.
     */
    public static void incrementKillCount() {
        killCount = (byte)((byte)(++killCount) >= 9 ? (byte)9 : killCount);
    }

    /**
     * Scaled points go to collectScore and totalScore.
     */
    public static void addBonusScore(int points) {
        int pts = GameCore.scaleY(points);
        collectScore += pts;
        totalScore += pts;
    }

    /**
     * Adds one point. When the slot is below level 3 and its experience reaches the LANE_OFFSETS
     * threshold for the next level, experience resets and the level rises. For example, at level 1
     * with threshold LANE_OFFSETS[slot][2] equal to 10, the tenth point raises the slot to level
     * 2. The HUD flash and the level-up animation only start when slot is the player's current
     * weapon.
     */
    public static void addExperience(byte slot) {
        ++experience[slot];
        if (levels[slot] + 1 <= 3 && experience[slot] >= LANE_OFFSETS[slot][levels[slot] + 1]) {
            experience[slot] = 0;
            ++levels[slot];
            // Stores the slot in the high byte and a zero frame count in the low bits, which
            // drawStage reads while levelUpFlash is set.
            flashTimer = (short)(slot << 8);
            if (slot == player.getWeapon()) {
                levelUpFlash = true;
                activeSlot = (int)slot;
                hudSprites[1].setRow(6 + levels[slot]);
                hudSprites[1].setReverse(false);
                hudSprites[3].setRow(slot * 2 + 1);
            }
        }

    }

    /**
     * Returns the position of code in GameCanvas.FRAMES. An unknown code returns 0, the same as
     * the first entry.
     */
    public static byte indexOfStageCode(int code) {
        byte index = 0;

        for(int i = 0; i < GameCanvas.FRAMES.length; ++i) {
            if (code == GameCanvas.FRAMES[i]) {
                index = (byte)i;
                break;
            }
        }

        return index;
    }

    public static byte nextStageCode() {
        return nextStageCode(stageType);
    }

    /** The stage code that follows the given one; the first code after the last or an unknown one. */
    public static byte nextStageCode(int code) {
        byte next = GameCanvas.FRAMES[0];

        for(int i = 0; i < GameCanvas.FRAMES.length - 1; ++i) {
            if (code == GameCanvas.FRAMES[i]) {
                next = GameCanvas.FRAMES[i + 1];
                break;
            }
        }

        return next;
    }

    /**
     * Tears down all stage resources and restarts the load counter before picking the next stage.
     * If skipRequested is false and the next code appears in SPECIAL_FRAMES, its index goes into
     * playerCount, sound is enabled, stageType stays unchanged and the result is false. Otherwise
     * stageType moves on to the next code and the result is true.
     */
    public static boolean advanceStage() {
        boolean alt = false;
        unloadStageResources();
        loadProgress = 0;
        byte nextCode = nextStageCode();
        int i;
        if (!GameCore.skipRequested) {
            for(i = 0; i < GameCanvas.SPECIAL_FRAMES.length; ++i) {
                if (GameCanvas.SPECIAL_FRAMES[i] == nextCode) {
                    GameCore.playerCount = i;
                    GameCore.soundEnabled = true;
                    alt = true;
                    break;
                }
            }
        }

        if (!alt) {
            // nextStageCode is called again here, but stageType has not changed since the first
            // call, so it gives the same code.
            stageType = nextStageCode();
            GameCore.skipRequested = false;
        }

        if (!alt) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts points up to 100 pixels beyond the left and right screen edges and HALF_HEIGHT_COPY
     * beyond the top and bottom, all relative to the camera. With the camera at offsetX 500, x
     * passes from 400 through 600 + WIDTH.
     */
    public static boolean isOnScreen(int worldX, int worldY) {
        short margin = 100;
        if (worldX - Camera.position.offsetX > margin + WIDTH) {
            return false;
        } else if (worldX - Camera.position.offsetX < -margin) {
            return false;
        } else if (worldY - Camera.position.offsetY > HALF_HEIGHT_COPY + HEIGHT) {
            return false;
        } else if (worldY - Camera.position.offsetY < -HALF_HEIGHT_COPY) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Null is ignored, which covers createMapObject returning null for names it does not
     * recognise. On stage 2, an object whose slot is listed in triggerZones[0] gets its speed cap
     * set before it joins mapObjects.
     */
    public static void addActiveObject(Creature e) {
        if (e != null) {
            if (stageType == 2) {
                for(int i = 0; i < triggerZones[0].length; ++i) {
                    if (((Actor)e).slot == triggerZones[0][i]) {
                        e.speedCap = (short)GameUtils.identity(430);
                        break;
                    }
                }
            }

            mapObjects.addElement(e);
        }

    }

    /**
     * In boss or cutscene mode, nothing spawns unless force is set, and then every non-null enemy
     * entry spawns at once without using spawnedFlags. Otherwise each entry spawns at most once
     * per stage: only when it is not owned, not yet spawned, and its power/range coordinates are
     * on screen. The entry index is stored in tier before creation so the object can find its map
     * entry.
     */
    private static void spawnMapObjects(boolean force) {
        if (stageMap.enemies != null) {
            if (bossStageActive || cutsceneActive) {
                if (force) {
                    for(int i = 0; i < stageMap.enemies.length; ++i) {
                        CharacterStats e;
                        if ((e = stageMap.enemies[i]) != null) {
                            e.tier = (short)i;
                            addActiveObject(createMapObject(e));
                        }
                    }
                }

                return;
            }

            if (spawnedFlags == null) {
                spawnedFlags = new boolean[stageMap.enemies.length];
            }

            for(int i = 0; i < stageMap.enemies.length; ++i) {
                CharacterStats stats = stageMap.enemies[i];
                if (!ownedItemFlags[i] && stats != null && !spawnedFlags[i]) {
                    stats.tier = (short)i;
                    if (isOnScreen(stats.power, stats.range)) {
                        spawnedFlags[i] = true;
                        Creature e = createMapObject(stats);
                        // On stage 0, slots 5 to 7 start flipped.
                        if (stageType == 0 && (((Actor)e).slot == 5 || ((Actor)e).slot == 6 || ((Actor)e).slot == 7)) {
                            e.flipped = true;
                        }
                        addActiveObject(e);
                    }
                }
            }
        }

    }

    /**
     * Compares the name against a fixed set of enemy names and returns the matching type code in
     * 11..19. Any other name gives 0.
     */
    private static byte stageNameToCode(String name) {
        byte code = 0;
        if (name.equals("\u624b\u67aa\u8b66\u536b")) {
            code = 12;
        } else if (name.equals("\u5931\u8d25\u7684\u7814\u7a76\u4f53A")) {
            code = 18;
        } else if (name.equals("\u5931\u8d25\u7684\u7814\u7a76\u4f53B")) {
            code = 19;
        } else if (name.equals("\u8b66\u68cd\u8b66\u536b")) {
            code = 11;
        } else if (name.equals("\u673a\u5173\u67aa\u8b66\u536b")) {
            code = 13;
        } else if (name.equals("\u4fa6\u5bdf\u673aA")) {
            code = 14;
        } else if (name.equals("\u4fa6\u5bdf\u673aB")) {
            code = 15;
        } else if (name.equals("\u4fa6\u5bdf\u673aC")) {
            code = 16;
        } else if (name.equals("\u5b9e\u9a8c\u72ac")) {
            code = 17;
        }

        return code;
    }

    /**
     * Builds the enemy class for the type code. Subtype selects a variant inside one class: 11
     * gives 0 and 12 gives 1, while 14, 15 and 16 give 0, 1 and 2. Code 0 returns null.
     */
    private static Creature createMapObject(CharacterStats stats) {
        byte type = stageNameToCode(stats.name);
        Creature obj = null;
        switch(type) {
            case 11:
            case 12:
                int subtype = 0;
                if (type == 12) {
                    subtype = 1;
                }

                obj = new ShellEnemy(player, stats, (byte)subtype);
                break;
            case 13:
                obj = new Trap(player, stats);
                break;
            case 14:
            case 15:
            case 16:
                subtype = 0;
                if (type == 15) {
                    subtype = 1;
                } else if (type == 16) {
                    subtype = 2;
                }

                obj = new Creature2(player, stats, (byte)subtype);
                break;
            case 17:
                obj = new Raider(player, stats);
                break;
            case 18:
                obj = new ChasingEnemy(player, stats);
                break;
            case 19:
                obj = new SnakeEnemy(player, stats);
                break;
            default:
                break;
        }

        return obj;
    }

    public static void setGameCanvas(GameCanvas canvas) {
        gameCanvas = canvas;
    }

    /**
     * Releases any previous manager first. A new one is built only when the map has events, so
     * stages without events leave effectManager null, and callers check for that.
     */
    public static void refreshEffects() {
        if (effectManager != null) {
            effectManager.release();
            effectManager = null;
        }

        if (stageMap != null && stageMap.events != null) {
            effectManager = new NodeController(getActivePlayer());
        }

    }

    /**
     * In subStageMode 0, puts the five weapon HUD sprites at column 0 with rows taken from the
     * current weapon and its level. For example, weapon 1 at level 2 gives rows 2, 8 and 11. In
     * subStageMode 1 it does nothing.
     */
    private static void setupHudSprites() {
        if (subStageMode == 0) {
            hudSprites[0].setCol(0);
            hudSprites[0].setRow(2 * player.getWeapon());
            hudSprites[0].setSpeed(2);
            hudSprites[1].setCol(0);
            hudSprites[1].setRow(6 + levels[player.getWeapon()]);
            hudSprites[2].setCol(0);
            hudSprites[2].setRow(10 + player.getWeapon());
            hudSprites[2].setSpeed(2);
            hudSprites[3].setCol(0);
            hudSprites[3].setRow(1);
            hudSprites[3].setSpeed(2);
            hudSprites[4].setCol(0);
            hudSprites[4].setRow(13);
        }

    }

    /**
     * Moves the weapon sprite to column 1. drawStage turns it back into column 0, at double the
     * row, once that animation reports moving.
     */
    public static void updateHudSprites() {
        hudSprites[0].setCol(1);
        hudSprites[0].setRow(player.getWeapon());
        hudSprites[2].setRow(10 + player.getWeapon());
        hudSprites[1].setRow(6 + levels[player.getWeapon()]);
        hudSprites[4].setRow(13 + player.getWeapon());
    }

    /**
     * Builds a fresh TileMap and binds the camera to it before loading, so the loader fills the
     * new map. Id -1 loads /stage3a. Load exceptions are swallowed, which leaves whatever the map
     * holds at that point. Resets frameCount.
     */
    public static void loadStage(byte stageId) {
        stageIndex = (int)stageId;
        stageMap = new TileMap();
        Camera.setMap(stageMap, WIDTH, HEIGHT);

        try {
            if (stageId == -1) {
                Camera.loadMap("/stage3a");
            } else {
                Camera.loadMap((new StringBuffer()).append("/stage").append(digitStrings[stageId]).toString());
            }
        } catch (Exception e) {
        }

        mapWidth = stageMap.getPixelWidth();
        frameCount = 0;
    }

    /**
     * Treats 20 phases as complete: loadProgress 16 gives 80. Values above 20 return more than
     * 100.
     */
    public static int getProgressPercent() {
        return loadProgress * 100 / 20;
    }

    public static void addPendingSprite(Object sprite) {
        if (actors == null) {
            actors = new Vector();
        }

        actors.addElement(sprite);
    }

    /**
     * Lazily loads and caches one sheet per path index. Indices outside 0..6 return null.
     */
    public static SpriteSheet loadMonsterResource(int index) {
        if (loadedDataFiles == null) {
            loadedDataFiles = new SpriteSheet[9];
        }

        if (index >= 0 && index < monsterSpritePaths.length) {
            if (loadedDataFiles[index] == null) {
                loadedDataFiles[index] = new SpriteSheet();
                loadedDataFiles[index].load((new StringBuffer()).append(monsterSpritePaths[index]).append(".dat").toString(), null, null);
            }

            return loadedDataFiles[index];
        } else {
            return null;
        }
    }

    /**
     * Loads the three soul images once. Later calls do nothing until unloadStageResources clears
     * the array.
     */
    public static void loadSoulImages() {
        if (soulImages == null) {
            soulImages = new SpriteImage[3];

            for(int i = 0; i < soulImages.length; ++i) {
                soulImages[i] = SpriteImage.load(ResourceLoader.openResource((new StringBuffer()).append("/i/soul").append(i).append(".png").toString()));
            }
        }

    }

    /**
     * Places the already-created player for a restart of the current stage, then re-attaches the
     * camera. Stages 1, 2, 4 and 5 use savedX/savedY unless savedX is 0. Stage 9 nudges the player
     * away from the two horizontal edges. The base key mask is set first, and stage 0 replaces it
     * with its own mask.
     */
    private static void setupStage() {
        boolean isNewGame = savedX == 0 && savedX == 0;
        Camera.reset();
        setFlagBits(-1);
        switch(stageType) {
            case 0:
                player.setPosition(GameUtils.identity(-30), GameUtils.identity(886));
                player.reset();
                sceneLayer.clearStatus();
                player.setHurt(true);
                player.lockInput(true);
                setFlagBits(4130);
                player.setTouchMode((byte)3);
                break;
            case 1:
                if (isNewGame) {
                    player.setPosition(GameUtils.identity(40), GameUtils.identity(331));
                } else {
                    player.setPosition(savedX, savedY);
                }

                player.reset();
                peaceful = false;
                break;
            case 2:
                if (isNewGame) {
                    player.setPosition(GameUtils.identity(36), GameUtils.identity(2112));
                    player.setState((byte)8);
                } else {
                    player.setPosition(savedX, savedY);
                }

                player.reset();
                scrollOffset = 0;
                peaceful = false;
                break;
            case 3:
                flyingPlayer.setPosition(30, 142);
                scrollOffset = 0;
                peaceful = false;
                flyingPlayer.reset();
                break;
            case 4:
                if (isNewGame) {
                    player.setPosition(GameUtils.identity(36), GameUtils.identity(0));
                    peaceful = false;
                } else {
                    player.setPosition(savedX, savedY);
                }

                player.reset();
                if (!isNewGame) {
                    dirty = true;
                }
                break;
            case 5:
                if (isNewGame) {
                    player.setPosition(GameUtils.identity(30), GameUtils.identity(240));
                    peaceful = false;
                    player.reset();
                    break;
                }

                player.setPosition(savedX, savedY);
                player.reset();
                // Stage 5 resumes in state 2 unless the stage was already finished.
                if (!stageFinished) {
                    player.setState((byte)2);
                }
                break;
            case 6:
                cutsceneActive = true;
                player.setPosition(GameUtils.identity(100), GameUtils.identity(140));
                player.reset();
                peaceful = false;
                break;
            case 7:
                bossStageActive = true;
                player.setPosition(GameUtils.identity(70), 164);
                player.reset();
                player.setState((byte)8);
                peaceful = false;
                break;
            case 8:
                flyingPlayer.setPosition(30, 142);
                flyingPlayer.reset();
                resetLayerOffsets();
                peaceful = false;
                break;
            case 9:
                player.posY = GameUtils.identity(168);
                if (player.posX <= GameUtils.identity(96)) {
                    player.posX += GameUtils.identity(16);
                } else if (player.posX >= GameUtils.identity(818)) {
                    player.posX -= GameUtils.identity(20);
                }

                player.reset();
                player.setState((byte)8);
                player.flashing = true;
                player.flashTimer = 0;
                elapsedTime = 0;
                peaceful = true;
                break;
            default:
                break;
        }

        if (player != null) {
            Camera.setTarget(player);
            Camera.setWrapHorizontal(false);
        }

        Camera.followTarget();
        if (savedGauge > 0) {
            // The saved gauge is applied after reset(), which would otherwise replace it.
            getActivePlayer().energy = savedGauge;
        }

    }

    /**
     * Stage 9 only reloads saved values and repositions the player. Every other stage drops its
     * actors, map objects and stage logic, rebuilds the stage state and scene, and recreates the
     * logic and HUD frames. Stage 9 goes through loadSavedState directly, skipping
     * resetStageState, so its flags and timers are kept.
     */
    public static void reloadStage() {
        if (stageType == 9) {
            loadSavedState();
            setupStage();
            guiAnims[1].setCol(0);
            setupHudSprites();
        } else {
            clearVector(actors);
            actors = null;
            clearVector(mapObjects);
            mapObjects = null;
            if (stageLogic != null) {
                stageLogic.release();
                stageLogic = null;
            }

            // resetStageState clears stageFinished, so it is read first. Enemies are only
            // re-spawned when the stage was not finished.
            boolean saved = stageFinished;
            resetStageState();
            setupStage();
            if (!cutsceneActive && !bossStageActive) {
                buildDropItems();
            }

            if (subStageMode == 0) {
                if (!saved) {
                    clearVector(enemies);
                    spawnEnemies();
                }
            } else {
                BattleSystem.loadStage(gameCanvas, stageType);
            }

            refreshEffects();
            createStageLogic();
            guiAnims[1].setCol(0);
            setupHudSprites();
            System.gc();
        }
    }

    /**
     * teamData[9..11] receive the three levels and teamData[12..14] the three experience values.
     */
    public static void saveItemState() {
        for(int i = 0; i <= 2; ++i) {
            GameCore.teamData[i + 9] = levels[i + 0];
            GameCore.teamData[i + 12] = experience[i + 0];
        }

    }

    /**
     * Writes the whole resumable state into GameCore.teamData and persists it. Index 6 holds
     * startTick, 7 lives, 8 totalScore, 9..14 levels and experience, 15..16 position, 17 the owned
     * mask, 18 the equipped mask, 19 energy, 20 killCount, 23 the count of item ids, and 24 onward
     * the ids. For example, owned items 1 and 3 give a mask of 10.
     */
    public static void saveGameState() {
        GameCore.teamData[7] = lives;
        GameCore.teamData[8] = totalScore;
        GameCore.teamData[6] = startTick;
        saveItemState();
        GameCore.teamData[15] = getActivePlayer().posX;
        GameCore.teamData[16] = getActivePlayer().posY;
        int flags = 0;
        int i;
        if (GameUtils.isNotEmpty(ownedItems)) {
            for(i = 0; i < ownedItems.size(); ++i) {
                flags |= 1 << ((Integer)ownedItems.elementAt(i)).intValue();
            }
        }

        GameCore.teamData[17] = flags;
        GameCore.teamData[19] = getActivePlayer().energy;
        flags = 0;

        for(i = 0; i < equippedFlags.length; ++i) {
            if (equippedFlags[i]) {
                flags |= 1 << i;
            }
        }

        GameCore.teamData[18] = flags;
        GameCore.teamData[20] = killCount;
        int size = itemIds.size();
        GameCore.teamData[23] = size;

        // Zeroes slots 24 to 30 before the ids are written, so ids stored by an earlier, longer
        // save do not linger.
        for(int i2 = 24; i2 < 31; ++i2) {
            GameCore.teamData[i2] = 0;
        }

        if (size > 0) {
            for(i = 0; i < size; ++i) {
                Integer id = (Integer)itemIds.elementAt(i);
                GameCore.teamData[i + 24] = id.intValue();
            }
        }

        GameCore.saveSlots();
    }

    /**
     * Runs one loading step for each call, using the new value of loadProgress. Order matters:
     * step 1 resets state, 4 loads the map, 5 creates the player and backgrounds that step 6 hands
     * to the camera, 7 spawns enemies, 9, 10 and 13 load sheets, 11 and 12 set up events, 14
     * builds drop items and HUD art, and 16 creates the stage logic that depends on all of them.
     * Steps 2, 3 and anything past 16 only trigger garbage collection.
     */
    public static void advanceLoadPhase() {
        ++loadProgress;
        // A zero savedX marks a fresh start, which selects the intro positions and states below.
        freshStart = savedX == 0 && savedX == 0;
        switch(loadProgress) {
            case 1:
                resetSession();
                backgroundImage = null;
                System.gc();
                resetStageState();
                paused = false;
                break;
            case 2:
            case 3:
                break;
            case 4:
                loadStage(stageType);
                Actor.paused = false;
                Actor.muted = false;
                break;
            case 5:
                subStageMode = 0;
                setFlagBits(GameCore.keyMaskA);
                switch(stageType) {
                    case 0:
                        player = new Player2(GameUtils.identity(-30), GameUtils.identity(886));
                        String path = "/stage0_bg.png";
                        backgroundImage = SpriteImage.load(ResourceLoader.openResource("/stage0_bg.png"));
                        // Writes a fixed collision value into the map cell that the TrunkObstacle
                        // created next occupies.
                        stageMap.collisionMap[28][4] = 8194;
                        sceneLayer = new TrunkObstacle(28 * TileMap.tileWidthDivisor, 4 * TileMap.tileHeightDivisor);
                        player.setHurt(true);
                        player.lockInput(true);
                        setFlagBits(4130);
                        player.setTouchMode((byte)3);
                        break;
                    case 1:
                        if (freshStart) {
                            player = new Player2(GameUtils.identity(-40), GameUtils.identity(130));
                            player.setState((byte)8);
                            player.dx = 20;
                            peaceful = true;
                        } else {
                            player = new Player2(savedX, savedY);
                        }

                        path = "/stage1_bg.png";
                        backgroundImage = SpriteImage.load(ResourceLoader.openResource("/stage1_bg.png"));
                        break;
                    case 2:
                        if (freshStart) {
                            player = new Player2(GameUtils.identity(-60), GameUtils.identity(2160));
                            player.setTouchMode((byte)3);
                            peaceful = true;
                        } else {
                            player = new Player2(savedX, savedY);
                        }

                        path = "/stage1_bg.png";
                        backgroundImage = SpriteImage.load(ResourceLoader.openResource("/stage1_bg.png"));
                        path = "/stage3_bg0.png";
                        midgroundImage = SpriteImage.load(ResourceLoader.openResource("/stage3_bg0.png"));
                        path = "/stage3_bg1.png";
                        foregroundImage = SpriteImage.load(ResourceLoader.openResource("/stage3_bg1.png"));
                        scrollOffset = 0;
                        break;
                    case 3:
                        subStageMode = 1;
                        flyingPlayer = new FlyingActor(-60, 142);
                        path = "/stage3_bg0.png";
                        backgroundImage = SpriteImage.load(ResourceLoader.openResource("/stage3_bg0.png"));
                        path = "/stage3_bg1.png";
                        foregroundImage = SpriteImage.load(ResourceLoader.openResource("/stage3_bg1.png"));
                        scrollOffset = 0;
                        break;
                    case 4:
                        loadStageBackground(4);
                        if (freshStart) {
                            player = new Player2(GameUtils.identity(36), 0);
                            player.setState((byte)8);
                            peaceful = true;
                        } else {
                            player = new Player2(savedX, savedY);
                        }

                        if (!freshStart) {
                            dirty = true;
                        }
                        break;
                    case 5:
                        loadStageBackground(4);
                        stageMap.collisionMap[30][5] = 8194;
                        if (freshStart) {
                            player = new Player2(GameUtils.identity(30), GameUtils.identity(233));
                            player.setState((byte)8);
                        } else {
                            player = new Player2(savedX, savedY);
                            // A resumed stage 5 player restarts in state 2 unless the saved
                            // position is at or beyond x 1032 and y 1028, where the stage runs in
                            // peaceful mode instead.
                            if (savedX < 1032 || savedY < 1028) {
                                player.setState((byte)2);
                            } else {
                                peaceful = true;
                            }
                        }
                        break;
                    case 6:
                        cutsceneActive = true;
                        freshStart = true;
                        player = new Player2(GameUtils.identity(168), GameUtils.identity(88));
                        player.setState((byte)22);
                        setupBossLayers();
                        break;
                    case 7:
                        bossStageActive = true;
                        player = new Player2(-10, 264);
                        path = "/stage8_bg.png";
                        backgroundImage = SpriteImage.load(ResourceLoader.openResource("/stage8_bg.png"));
                        path = "/stage8.png";
                        foregroundImage = SpriteImage.load(ResourceLoader.openResource("/stage8.png"));
                        resetLayerOffsets();
                        setupBossLayers();
                        player.setTouchMode((byte)3);
                        peaceful = true;
                        freshStart = true;
                        break;
                    case 8:
                        subStageMode = 1;
                        path = "/stage8_bg.png";
                        backgroundImage = SpriteImage.load(ResourceLoader.openResource("/stage8_bg.png"));
                        path = "/stage8.png";
                        foregroundImage = SpriteImage.load(ResourceLoader.openResource("/stage8.png"));
                        resetLayerOffsets();
                        flyingPlayer = new FlyingActor(-60, 142);
                        break;
                    case 9:
                        path = "/stage8_bg.png";
                        backgroundImage = SpriteImage.load(ResourceLoader.openResource("/stage8_bg.png"));
                        path = "/stage8.png";
                        foregroundImage = SpriteImage.load(ResourceLoader.openResource("/stage8.png"));
                        resetLayerOffsets();
                        stageFinished = true;
                        setFlagBits(0);
                        player = new Player2(GameUtils.identity(-40), GameUtils.identity(80));
                        player.hitMask = 1;
                        elapsedTime = 0;
                        peaceful = true;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                if (player != null) {
                    Camera.setTarget(player);
                    Camera.setWrapHorizontal(false);
                } else {
                    Camera.setTarget((Actor)null);
                    Camera.setWrapHorizontal(true);
                }

                Camera.followTarget();
                if (savedGauge > 0) {
                    getActivePlayer().energy = savedGauge;
                }
                break;
            case 7:
                if (subStageMode == 0) {
                    spawnEnemies();
                } else {
                    BattleSystem.loadStage(gameCanvas, stageType);
                }

                // There is no break here, so phase 7 falls through into the default garbage
                // collection.
                SoundManager.releaseAll();
            default:
                System.gc();
                break;
            case 8:
                if (stageType == 9) {
                    loadMonsterResource(2);
                }

                System.gc();
                break;
            case 9:
                if (subStageMode == 0) {
                    if (stageMap.enemies != null) {
                        for(int i = 0; i < stageMap.enemies.length; ++i) {
                            CharacterStats stats;
                            // Maps each map enemy's type code to the monsterNames sheet it uses.
                            // Codes without a sheet give -1, which loadMonsterSprite ignores.
                            byte enemyType = stageNameToCode((stats = stageMap.enemies[i]).name);
                            int resourceId;
                            switch(enemyType) {
                                case 7:
                                case 14:
                                case 15:
                                case 16:
                                    resourceId = 4;
                                    break;
                                case 11:
                                case 12:
                                    resourceId = 0;
                                    break;
                                case 13:
                                    resourceId = 1;
                                    break;
                                case 17:
                                    resourceId = 2;
                                    break;
                                case 18:
                                    resourceId = 3;
                                    break;
                                default:
                                    resourceId = -1;
                                    break;
                            }

                            loadMonsterSprite(resourceId);
                        }
                    }

                    if (stageType != 9) {
                        loadMonsterSprite(5);
                    }
                }

                System.gc();
                break;
            case 10:
                if (subStageMode == 0) {
                    loadMonsterResource(5);
                }

                if (stageType != 9) {
                    loadMonsterResource(4);
                }
                break;
            case 11:
                refreshEffects();
                if (effectManager != null) {
                    NodeController.loadDialog();
                    NodeController.loadPages();
                }
                break;
            case 12:
                if (effectManager != null) {
                    NodeController.loadDialog();
                    NodeController.loadPages();
                }
                break;
            case 13:
                if (stageMap.items != null && stageMap.items.length > 0) {
                    loadMonsterResource(1);
                }
                break;
            case 14:
                if (!cutsceneActive && !bossStageActive && stageType != 9) {
                    buildDropItems();
                }

                // Loads the number art once per session: no_0..no_4 except no_2 into slots 0..4,
                // and t_0..t_4 into slots 5..9. drawStage indexes these slots directly.
                if (guiImages == null) {
                    guiImages = new SpriteImage[30];

                    for(int i = 0; i < 5; ++i) {
                        if (i != 2) {
                            guiImages[i] = SpriteImage.load(ResourceLoader.openResource((new StringBuffer()).append("/gui/no_").append(i).append(".png").toString()));
                        }
                    }

                    for(int i = 5; i < 10; ++i) {
                        guiImages[i] = SpriteImage.load(ResourceLoader.openResource((new StringBuffer()).append("/gui/t_").append(i - 5).append(".png").toString()));
                    }
                }

                // All four GUI animators share one sheet. Their column, reverse and speed settings
                // pick the gauge frame (0), the gauge border (1), one reversed element (2) and the
                // corner animation (3) that drawStage uses.
                if (guiAnims == null) {
                    guiAnims = new TileAnimator[4];
                    SpriteSheet sheet = new SpriteSheet();
                    sheet.load("/gui/u.dat", null, null);

                    for(int i = 0; i < guiAnims.length; ++i) {
                        guiAnims[i] = new TileAnimator(sheet);
                    }

                    guiAnims[0].setCol(0);
                    guiAnims[1].setCol(0);
                    guiAnims[2].setCol(2);
                    guiAnims[2].setReverse(true);
                    guiAnims[3].setCol(3);
                    guiAnims[3].setSpeed(2);
                }

                if (itemImage == null) {
                    String itemPath;
                    // showItemIcon was just set by resetStageState for stages 1 and 6. The icon is
                    // cached across stages until unloadStageResources clears it.
                    if (showItemIcon) {
                        itemPath = "/i/item_0.png";
                        itemImage = SpriteImage.load(ResourceLoader.openResource("/i/item_0.png"));
                    } else {
                        itemPath = "/i/item_5.png";
                        itemImage = SpriteImage.load(ResourceLoader.openResource("/i/item_5.png"));
                    }
                }

                if (subStageMode == 0) {
                    SpriteSheet sheet = new SpriteSheet();
                    sheet.load("/p/sword.dat", null, null);
                    hudSprites = new TileAnimator[5];

                    for(int i = 0; i < hudSprites.length; ++i) {
                        hudSprites[i] = new TileAnimator(sheet);
                    }

                    setupHudSprites();
                }
                break;
            case 15:
                System.gc();
                break;
            case 16:
                createStageLogic();
        }

    }

    /**
     * Loads a monsterNames sheet only when the index is in range and the slot is still empty, so
     * repeat requests from several enemies of one type load it once.
     */
    private static void loadMonsterSprite(int id) {
        if (id >= 0 && id < monsterNames.length && monsterDataCache[id] == null) {
            monsterDataCache[id] = new SpriteSheet();
            monsterDataCache[id].load((new StringBuffer()).append("/monster/").append(monsterNames[id]).append(".dat").toString(), null, null);
        }

    }

    public static void unloadMonsterData() {
        for(int i = 0; i < monsterDataCache.length; ++i) {
            disposeData(monsterDataCache[i]);
            monsterDataCache[i] = null;
        }

        System.gc();
    }

    public static SpriteSheet getMonsterData(int id) {
        return monsterDataCache[id];
    }

    /**
     * Prefers the walking player and falls back to the flying one. It returns null only when
     * neither exists, and several callers dereference the result directly.
     */
    public static Actor getActivePlayer() {
        if (player != null) {
            return player;
        } else {
            return flyingPlayer != null ? flyingPlayer : null;
        }
    }

    /**
     * Recreates a Tower for each map item that is not equipped. Equipped items of type 3 are kept
     * as well but put straight into state 26. The list ends up null when the map has no items.
     */
    private static void buildDropItems() {
        dropItems = null;
        if (stageMap.items != null && stageMap.items.length > 0) {
            dropItems = new Vector();

            for(int i = 0; i < stageMap.items.length; ++i) {
                if (!equippedFlags[i] || equippedFlags[i] && stageMap.items[i].type == 3) {
                    Tower tower = new Tower(stageMap.items[i].type, stageMap.items[i].x, stageMap.items[i].y, i);
                    if (equippedFlags[i]) {
                        tower.setState((byte)26);
                    }

                    dropItems.addElement(tower);
                }
            }
        }

    }

    /**
     * Fills one whole map row with collision value 255, the same value getTile returns for cells
     * outside the map. The row sits at pixel 264 in the boss stage and 288 otherwise. It then
     * builds five animators from /L/S6.dat: indices 0 and 1 use columns 0 and 1 with row 0, index
     * 1 reversed, and indices 2 to 4 use column 2 with rows 0 to 2.
     */
    private static void setupBossLayers() {
        short row = (short)(bossStageActive ? 264 : 288);
        row = (short)(row / TileMap.tileHeightDivisor);

        int i;
        for(i = 0; i < stageMap.collisionMap.length; ++i) {
            stageMap.collisionMap[i][row] = 255;
        }

        stageData = new SpriteSheet();
        stageData.load("/L/S6.dat", null, null);
        stageAnims = new TileAnimator[5];

        for(i = 0; i < stageAnims.length; ++i) {
            stageAnims[i] = new TileAnimator(stageData);
            stageAnims[i].setCol(i >= 2 ? 2 : i);
            stageAnims[i].setRow(i >= 2 ? i - 2 : i);
        }

        stageAnims[1].setRow(0);
        stageAnims[1].setReverse(true);
        if (cutsceneActive) {
            extraAnim = new TileAnimator(stageData);
            extraAnim.setCol(3);
        }

    }

    /**
     * Clears per-stage flags, scores and timers to their defaults, then ends with loadSavedState.
     * That call overwrites startTick, killCount, equippedFlags, itemIds, gaugeDisplay and the
     * position from teamData, so the saved values win over the resets above.
     */
    private static void resetStageState() {
        if (mapObjects == null) {
            mapObjects = new Vector();
        }

        if (actors == null) {
            actors = new Vector();
        }

        effectTimer = 0;
        updatesFrozen = false;
        spawnedFlags = null;
        stageFinished = false;
        // Passing true leaves inputLocked false, which lets updateStage run the normal update
        // branch.
        setInputLocked(true);
        autoScroll = true;
        startTick = 0;
        frameCount = 0;
        elapsedTime = 0;
        attackScore = 0;
        collectScore = 0;
        bonusScore = 0;
        killCount = 0;
        active = true;
        gaugeDisplay = SPEEDS[GameCore.difficulty];
        drawHud = true;
        itemHidden = false;
        showItemIcon = false;
        dirty = false;
        if (stageType == 1 || stageType == 6) {
            showItemIcon = true;
        }

        shakeOffset = 0;
        playerTriggered = false;
        activeSlot = -1;
        levelUpFlash = false;
        bossStageActive = false;
        cutsceneActive = false;
        equippedFlags = null;
        itemIds.removeAllElements();
        showAlert = false;
        // Stages 0 and 9 start with the clock stopped.
        peaceful = stageType == 0 || stageType == 9;
        timedOut = false;
        scoreBreakdown = null;
        scoreBreakdown = new int[10];
        loadSavedState();
    }

    /**
     * Restores the values saveGameState wrote, at the same teamData indices. With
     * SCORES[difficulty] at 10000 and a total of 23500, the next life threshold becomes 30000. A
     * total of exactly 20000 also gives 30000, because the threshold is always the next multiple
     * strictly above the total.
     */
    private static void loadSavedState() {
        startTick = GameCore.teamData[6];
        levels[0] = (byte)GameCore.teamData[9];
        levels[1] = (byte)GameCore.teamData[10];
        levels[2] = (byte)GameCore.teamData[11];
        experience[1] = GameCore.teamData[13];
        experience[2] = GameCore.teamData[14];
        experience[0] = GameCore.teamData[12];
        lives = (byte)GameCore.teamData[7];
        totalScore = GameCore.teamData[8];
        nextTickThreshold = SCORES[GameCore.difficulty] * (totalScore / SCORES[GameCore.difficulty] + 1);
        // A saved energy of 0 means no gauge was stored, so the trailing gauge starts full at
        // SPEEDS[difficulty].
        if ((savedGauge = GameCore.teamData[19]) == 0) {
            gaugeDisplay = SPEEDS[GameCore.difficulty];
        } else {
            gaugeDisplay = savedGauge;
        }

        savedX = GameCore.teamData[15];
        savedY = GameCore.teamData[16];
        int activeItems = GameCore.teamData[17];
        if (ownedItems != null) {
            ownedItems.removeAllElements();
        }

        ownedItemFlags = null;
        ownedItemFlags = new boolean[32];
        int i;
        if (activeItems != 0) {
            for(i = 0; i < ownedItemFlags.length; ++i) {
                if ((activeItems & 1 << i) != 0) {
                    ownedItems.addElement(Integer.valueOf((new StringBuffer()).append("").append(i).toString()));
                    ownedItemFlags[i] = true;
                }
            }
        }

        killCount = (byte)GameCore.teamData[20];
        equippedFlags = null;
        equippedFlags = new boolean[32];
        if ((activeItems = GameCore.teamData[18]) != 0) {
            for(i = 0; i < equippedFlags.length; ++i) {
                if ((activeItems & 1 << i) != 0) {
                    equippedFlags[i] = true;
                }
            }
        }

        activeItems = GameCore.teamData[23];
        itemIds.removeAllElements();
        if (activeItems > 0) {
            // Reads count ids from teamData[24] onward. Parsing the decimal text gives back the
            // same integers that were written.
            for(i = 1; i <= activeItems; ++i) {
                int added = GameCore.teamData[i + 23];
                itemIds.addElement(Integer.valueOf((new StringBuffer()).append("").append(added).toString()));
            }
        }

    }

    /**
     * Fills scoreBreakdown for the results screen. While the stage is unfinished, elapsedTime
     * becomes the frames left. The time bonus is scaleY(20) points per whole second left: if
     * scaleY(20) is 20, 90 seconds left gives 1800. Slot 4 first receives killCount but is then
     * overwritten with the stage sum. Slot 5 adds the time bonus to totalScore and caps at 999999.
     */
    public static void updateScore() {
        if (!stageFinished) {
            elapsedTime = getTimeLimit() - startTick;
        }

        scoreBreakdown[4] = killCount;
        scoreBreakdown[0] = attackScore;
        scoreBreakdown[2] = collectScore;
        scoreBreakdown[1] = bonusScore;
        scoreBreakdown[3] = GameCore.scaleY(20) * (elapsedTime / GameCore.frameRate);
        scoreBreakdown[4] = attackScore + collectScore + bonusScore + scoreBreakdown[3];
        scoreBreakdown[5] = scoreBreakdown[3] + totalScore;
        if (scoreBreakdown[5] >= 999999) {
            scoreBreakdown[5] = 999999;
        }

    }

    /**
     * Lays out a stretch of 18 tiles of the map (index row) just ahead of the camera. Enemies and
     * items whose x falls in that stretch are rebuilt at the same offset from spawnX. Even rows
     * bound the camera from its current left edge to past the new stretch. Odd rows lift the
     * bounds, re-attach the camera to the player while keeping its x, and place objects 80 units
     * further right, paused.
     */
    public static void buildRowSprites(int row) {
        ScreenOffset position = Camera.getPosition();
        int start = row * 18 * TileMap.tileWidthDivisor;
        int end = (row + 1) * 18 * TileMap.tileWidthDivisor;
        int spawnX = position.offsetX + rightBoundary;
        if (row % 2 == 0) {
            Camera.hasBounds = true;
            Camera.setBounds(position.offsetX, 0, position.offsetX + rightBoundary + 18 * TileMap.tileWidthDivisor + 400, stageMap.getPixelHeight());
        } else {
            Camera.hasBounds = false;
            int savedOffsetX = Camera.position.offsetX;
            Camera.setTarget((Actor)null);
            Camera.setTarget(player);
            Camera.position.offsetX = savedOffsetX;
        }

        if (stageMap.enemies != null) {
            for(int i = 0; i < stageMap.enemies.length; ++i) {
                CharacterStats stats;
                if ((stats = stageMap.enemies[i]).power >= start && stats.power <= end) {
                    stats.tier = (short)i;
                    int spawnOffset;
                    if (row % 2 == 0) {
                        spawnOffset = spawnX;
                    } else {
                        spawnOffset = spawnX + GameUtils.identity(80);
                    }

                    // Shift temporarily so the object is created at the row's on-screen position
                    stats.power -= start;
                    // Adds spawnOffset after removing start. The two lines after the creation undo
                    // both shifts, so the map entry keeps its original x for later rows.
                    stats.power += spawnOffset;
                    Creature creature = createMapObject(stats);
                    stats.power += start;
                    stats.power -= spawnOffset;
                    if (row % 2 == 1) {
                        creature.setPaused(true);
                    }

                    // The shifted creature goes straight into actors rather than mapObjects.
                    addPendingSprite(creature);
                }
            }
        }

        if (stageMap.items != null) {
            for(int i = 0; i < stageMap.items.length; ++i) {
                Pose cell;
                if ((cell = stageMap.items[i]).x >= start && cell.x <= end) {
                    Actor item = new Tower(stageMap.items[i].type, stageMap.items[i].x, stageMap.items[i].y, i);
                    int spawnOffset;
                    if (row % 2 == 0) {
                        spawnOffset = spawnX;
                    } else {
                        spawnOffset = spawnX + GameUtils.identity(80);
                    }

                    item.posX -= start;
                    item.posX += spawnOffset;
                    Tower tower = (Tower)item;
                    if (dropItems == null) {
                        dropItems = new Vector();
                    }

                    dropItems.addElement(tower);
                }
            }
        }

    }

    /**
     * Checks the creature's slot against collectibleTypes. It returns false whenever actors is
     * empty, whatever the slot.
     */
    public static boolean isCollectible(Creature e) {
        if (e != null && GameUtils.isNotEmpty(actors)) {
            for(int i = 0; i < collectibleTypes.length; ++i) {
                if (((Actor)e).slot == collectibleTypes[i]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rebuilds mapObjects from the map, then moves the objects whose slots belong to this row's
     * spawn group row map-widths to the right and makes them active. Row 0 also adds every object
     * with posY of at least 288 and rebuilds the drop items. Later rows, while killCount is below
     * 9, add copies of the items above spawnHeightLimit shifted by row map-widths. Kind 2 is
     * skipped when player.lastY is at least 30, and kind 1 when player.health is at least 6.
     */
    public static void spawnRow(int row) {
        if (mapObjects != null) {
            mapObjects.removeAllElements();
        }

        // The force flag only matters in boss or cutscene mode; otherwise this runs the on-screen
        // spawn check.
        spawnMapObjects(true);
        if (GameUtils.isNotEmpty(mapObjects) && actors == null) {
            actors = new Vector();
        }

        int length = spawnGroups.length;

        int j;
        for(j = 0; j < spawnGroups[row % length].length; ++j) {
            for(int i = 0; i < mapObjects.size(); ++i) {
                Actor actor;
                if ((actor = (Actor)(Creature)mapObjects.elementAt(i)).slot == spawnGroups[row % length][j]) {
                    actor.posX += row * stageMap.getPixelWidth();
                    addPendingSprite(actor);
                }
            }
        }

        if (row == 0) {
            for(j = 0; j < mapObjects.size(); ++j) {
                Creature creature;
                if ((creature = (Creature)mapObjects.elementAt(j)).posY >= 288) {
                    addPendingSprite(creature);
                }
            }

            buildDropItems();
        } else if (killCount < 9) {
            for(j = 0; j < stageMap.items.length; ++j) {
                if (stageMap.items[j].y < spawnHeightLimit) {
                    byte kind = stageMap.items[j].type;
                    if (player.lastY >= 30 && kind == 2 || player.health >= 6 && kind == 1) {
                        continue;
                    }

                    Tower tower = new Tower(stageMap.items[j].type, stageMap.items[j].x + row * stageMap.getPixelWidth(), stageMap.items[j].y, j);
                    dropItems.addElement(tower);
                }
            }
        }

    }

    /**
     * Only stages 4 and 5 have fixed actor tables. Each row starts with the actor type, x and y.
     * The remaining columns depend on the type, and the column read by setSlot gives the actor's
     * slot. Type 36 links to an owner found by slot among the actors already added, so an owner
     * must come earlier in its table: slot 109 in stage 4 and slot 111 in stage 5 both do.
     */
    private static void spawnEnemies() {
        int[][] spawns = null;
        if (stageType == 4) {
            spawns = new int[][]{{30, 876, 1320, 2, 99}, {30, 396, 398, 2, 100}, {30, 396, 552, 2, 101}, {30, 242, 888, 2, 103}, {30, 396, 960, 2, 104}, {30, 900, 1440, 2, 105}, {30, 876, 1644, 2, 106}, {30, 1020, 1344, 8, 107}, {35, 660, 1033, 2, 108}, {32, 570, 1072, 8, 366, 109, 108, 2}, {36, 48, 1070, 2, 110, 109}, {30, 264, 1200, 2, 120}, {30, 796, 1644, 2, 121}, {30, 716, 1644, 2, 122}};
        } else if (stageType == 5) {
            spawns = new int[][]{{33, 216, 244, 2, 100}, {33, 288, 244, 8, 101}, {33, 360, 244, 2, 102}, {33, 1272, 244, 8, 104}, {33, 1008, 652, 8, 105}, {33, 1080, 652, 2, 106}, {33, 1152, 652, 8, 107}, {33, 1224, 652, 2, 108}, {33, 1296, 652, 8, 109}, {31, 1704, 240, 648, 0, 111}, {31, 624, 648, 864, 1, 112}, {36, 1800, 86, 8, 110, 111}, {36, 620, 507, 2, 113, 112}, {34, 1704, 252, 116}, {34, 1704, 396, 117}, {34, 1704, 540, 118}, {34, 624, 659, 119}, {34, 624, 827, 120}, {32, 584, 280, 2, 684, 125, -1, 3}, {32, 843, 280, 8, 929, 126, -1, 3}, {37, 1045, 239, 2, 108, 127}, {37, 1153, 239, 2, 108, 128}, {37, 1496, 239, 8, 108, 129}, {37, 1013, 648, 2, 111, 130}, {37, 1251, 648, 8, 112, 131}, {37, 719, 1032, 8, 120, 132}, {37, 960, 1032, 8, 120, 133}};
        }

        if (spawns != null) {
            if (dyoResource == null) {
                dyoResource = new SpriteSheet();
                dyoResource.load("/monster/DYO.dat", null, null);
            }

            if (enemies == null) {
                enemies = new Vector();
                enemyMirrors = new Vector();
            } else {
                enemies.removeAllElements();
                enemyMirrors.removeAllElements();
            }

            for(int i = 0; i < spawns.length; ++i) {
                int type = spawns[i][0];
                Actor actor = null;
                if (type == 30) {
                    actor = new Patroller(spawns[i][1], spawns[i][2]);
                    actor.setSlot(spawns[i][4]);
                } else if (type == 32) {
                    actor = new BounceActor(spawns[i][1], spawns[i][2], (byte)spawns[i][3], spawns[i][4], (byte)spawns[i][7]);
                    actor.setSlot(spawns[i][5]);
                } else if (type == 36) {
                    actor = new PlayerUnit(spawns[i][1], spawns[i][2], (byte)spawns[i][3]);
                    actor.setSlot(spawns[i][4]);
                    Actor owner = findSpriteByType(enemies, spawns[i][5]);
                    if (owner != null) {
                        actor.setOwner(owner);
                    }
                } else if (type == 35) {
                    actor = new BlockActor(spawns[i][1], spawns[i][2], (byte)spawns[i][3]);
                    actor.setSlot(spawns[i][4]);
                } else if (type == 33) {
                    actor = new SlidingSprite(spawns[i][1], spawns[i][2], (byte)spawns[i][3]);
                    actor.setSlot(spawns[i][4]);
                } else if (type == 31) {
                    actor = new VerticalMover(spawns[i][1], spawns[i][2], spawns[i][3], spawns[i][4] != 0);
                    actor.setSlot(spawns[i][5]);
                } else if (type == 34) {
                    actor = new ActionScreen(spawns[i][1], spawns[i][2]);
                    actor.setSlot(spawns[i][3]);
                } else if (type == 37) {
                    actor = new PatrolPlatform(spawns[i][1], spawns[i][2], (byte)spawns[i][3], spawns[i][4]);
                    actor.setSlot(spawns[i][5]);
                }

                // Saved ids hold the slot in the high half and the state in the low half
                int count;
                // Restores the saved state of a matching actor. For a value of (108 << 16) | 26,
                // the actor in slot 108 gets state 26. The mask 0x7fff0000 ignores the sign bit of
                // the packed value.
                if ((count = itemIds.size()) > 0) {
                    for(int j = 0; j < itemIds.size(); ++j) {
                        int value;
                        if (((value = ((Integer)itemIds.elementAt(j)).intValue()) & 0x7fff0000) == actor.slot << 16) {
                            actor.setState((byte)(value & 0xffff));
                            break;
                        }
                    }
                }

                if (actor != null) {
                    enemies.addElement(actor);
                }
            }
        }

    }

    /**
     * Returns the first actor whose slot equals type, or null for a null or empty list.
     */
    private static Actor findSpriteByType(Vector list, int type) {
        if (list != null && list.size() != 0) {
            for(int i = 0; i < list.size(); ++i) {
                Actor actor;
                if ((actor = (Actor)list.elementAt(i)).slot == type) {
                    return actor;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * The sheet path uses digitStrings[4] rather than the argument, so every call loads
     * /stage4_bg.dat. The animator plays reversed and is drawn full screen at the origin by
     * drawStage.
     */
    private static void loadStageBackground(int stageNum) {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load((new StringBuffer()).append("/stage").append(digitStrings[4]).append("_bg.dat").toString(), null, null);
        overlayAnim = new TileAnimator(sheet);
        overlayAnim.setReverse(true);
    }

    public static void setStageType(int type) {
        stageType = (byte)type;
    }

    /**
     * Tests the given rectangle against each active actor's hit box, moved to the actor's
     * position. Actors in pose 1 or without a hit box are skipped. It returns on the first
     * overlap.
     */
    public static boolean collidesWithActors(short x1, short y1, short w1, short h1) {
        if (actors != null && actors.size() >= 1) {
            for(int i = actors.size() - 1; i >= 0; --i) {
                Actor actor;
                boolean hit;
                if ((actor = (Actor)actors.elementAt(i)).pose != 1 && actor.hitBox != null && (hit = GameUtils.overlaps(x1, y1, w1, h1, (short)(actor.posX + actor.hitBox[0]), (short)(actor.posY + actor.hitBox[1]), actor.hitBox[2], actor.hitBox[3]))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * In normal play, actors is rebuilt every frame. It starts empty, newly on-screen map entries
     * are spawned, objects reporting isVisible() are released, and the on-screen rest are added.
     * In cutscene, boss or finished mode the list carries over between frames, and an actor leaves
     * it only when it reports isVisible() after its update.
     */
    private static void updateActors() {
        if (!cutsceneActive && !bossStageActive && !stageFinished) {
            actors.removeAllElements();
            spawnMapObjects(false);

            for(int i = mapObjects.size() - 1; i >= 0; --i) {
                Creature creature;
                if ((creature = (Creature)mapObjects.elementAt(i)).isVisible()) {
                    mapObjects.removeElementAt(i);
                    creature.release();
                } else if (isOnScreen(creature.posX, creature.posY)) {
                    actors.addElement(creature);
                }
            }
        }

        if (GameUtils.isNotEmpty(actors)) {
            for(int i = actors.size() - 1; i >= 0; --i) {
                Creature creature;
                (creature = (Creature)actors.elementAt(i)).onCollide();
                if ((cutsceneActive || bossStageActive || stageFinished) && creature.isVisible()) {
                    actors.removeElementAt(i);
                    creature.release();
                }
            }
        }

        if (sceneLayer != null) {
            sceneLayer.onCollide();
        }

    }

    private static void updatePlayer() {
        if (getActivePlayer() != null) {
            getActivePlayer().onCollide();
        }

    }

    public static int getStageType() {
        return stageType;
    }

    /**
     * Converts pixels to tile coordinates with integer division.
     */
    public static short getTileAtPixel(int pixelX, int pixelY) {
        return getTile(pixelX / TileMap.tileWidthDivisor, pixelY / TileMap.tileHeightDivisor);
    }

    /**
     * In normal stages, cells outside the map read as 255. In boss and cutscene stages the map
     * wraps: with viewWidth 30, column -1 reads column 29 and column 31 reads column 1.
     * Coordinates more than one map width below 0 still come out negative, and those cells read as
     * 0.
     */
    public static short getTile(int col, int row) {
        if (!cutsceneActive && !bossStageActive) {
            if (col >= 0 && col < stageMap.viewWidth && row >= 0 && row < stageMap.viewHeight) {
                return stageMap.collisionMap[col][row];
            }

            return 255;
        } else {
            if (col < 0) {
                col += stageMap.viewWidth;
            }

            col %= stageMap.viewWidth;
            if (row < 0) {
                row += stageMap.viewHeight;
            }

            row %= stageMap.viewHeight;
            if (col >= 0 && row >= 0) {
                return stageMap.collisionMap[col][row];
            }

            return 0;
        }
    }

    public static boolean updateEffectManager() {
        effectManager.checkDone();
        return false;
    }

    /**
     * Translates each input flag into one or more key-mask bits and ORs the results. For example,
     * flags 4 and 1 give 0x410 | 0x104 = 0x514. Flags not listed add nothing.
     */
    public static int mapFlagsToBits(int flags) {
        int bits = 0;
        if ((flags & 4) != 0) {
            bits = 1040;
        }

        if ((flags & 8) != 0) {
            bits |= 0x1020;
        }

        if ((flags & 1) != 0) {
            bits |= 0x104;
        }

        if ((flags & 2) != 0) {
            bits |= 0x4008;
        }

        if ((flags & 0x100) != 0) {
            bits |= 0x840;
        }

        if ((flags & 0x40) != 0) {
            bits |= 0x2000;
        }

        if ((flags & 0x10) != 0) {
            bits |= 0x80;
        }

        if ((flags & 0x80) != 0) {
            bits |= 0x8000;
        }

        if ((flags & 0x20) != 0) {
            bits |= 0x200;
        }

        if ((flags & 0x200) != 0) {
            bits |= 0x10000;
        }

        return bits;
    }

    /**
     * Wraps both indices by the view size before writing. A missing map or collision grid makes
     * the call do nothing.
     */
    public static void setTile(int col, int row, short value) {
        if (stageMap != null && stageMap.collisionMap != null) {
            stageMap.collisionMap[col % stageMap.viewWidth][row % stageMap.viewHeight] = value;
        }

    }

    /**
     * Bits 2 and 0x20000 are always added, so setFlagBits(0) leaves a mask of 0x20002.
     */
    public static void setFlagBits(int flags) {
        GameCore.keyMask = flags | 2 | 0x20000;
    }

    /**
     * Chooses the scripted controller by stage code. Stage 4 needs the enemies from spawnEnemies,
     * so it must run after them, as phase 16 and reloadStage do. Stages 1, 6 and 8, and stage 7
     * unless bossStageActive is set, get no controller and keep whatever stageLogic holds.
     */
    private static void createStageLogic() {
        if (stageType == 2) {
            stageLogic = new TrainingLogic(gameCanvas, player);
        } else if (stageType == 0) {
            stageLogic = new StageScene(player);
        } else if (stageType == 5) {
            stageLogic = new StoryEvent(player);
        } else if (stageType == 3) {
            stageLogic = new ShootingLogic();
        } else {
            Actor boss;
            if (stageType == 4) {
                boss = null;

                // The search happens in the loop condition: boss takes each enemy in turn, and the
                // loop stops at the first one whose pose is 35.
                for(int i = 0; i < enemies.size() && (boss = (Actor)enemies.elementAt(i)).pose != 35; ++i) {
                    ;
                }

                if (boss != null) {
                    stageLogic = new BossLogic(player, (BlockActor)boss);
                }
            } else if (stageType == 9) {
                stageLogic = new BossScene(player, gameCanvas.screen);
            } else if (bossStageActive) {
                stageLogic = new ChaseLogic(player);
            }
        }

    }

    public static void setInputLocked(boolean locked) {
        inputLocked = !locked;
    }

    /**
     * Called once per frame. It advances the clock unless peaceful and ends the stage on time-out.
     * It grants an extra life each time totalScore passes the threshold, then runs the stage logic
     * and events. When input is unlocked and no event is active, it updates actors and the player
     * and checks the stage-specific exit goals. Otherwise it clears input and only updates the
     * player, plus the actors at a checkpoint.
     */
    public static void updateStage() {
        ++frameCount;
        if (!peaceful) {
            ++startTick;
            if (getTimeLimit() - startTick <= 0) {
                timedOut = true;
                // On time-out, every live actor and sprite is flagged for redraw after the state
                // change.
                gameCanvas.changeState(32);
                if (player != null) {
                    player.flagSpriteDirty();
                }

                if (flyingPlayer != null) {
                    flyingPlayer.flagSpriteDirty();
                }

                int i;
                if (GameUtils.isNotEmpty(actors)) {
                    for(i = 0; i < actors.size(); ++i) {
                        Actor actor;
                        (actor = (Actor)actors.elementAt(i)).flagSpriteDirty();
                    }
                }

                if (GameUtils.isNotEmpty(mapSprites)) {
                    for(i = 0; i < mapSprites.size(); ++i) {
                        Actor sprite;
                        (sprite = (Actor)mapSprites.elementAt(i)).flagSpriteDirty();
                    }
                }

                if (GameUtils.isNotEmpty(enemies)) {
                    for(i = 0; i < enemies.size(); ++i) {
                        Actor enemy;
                        (enemy = (Actor)enemies.elementAt(i)).flagSpriteDirty();
                    }
                }

                if (GameUtils.isNotEmpty(BattleSystem.sprites)) {
                    for(i = 0; i < BattleSystem.sprites.size(); ++i) {
                        Actor sprite;
                        (sprite = (Actor)BattleSystem.sprites.elementAt(i)).flagSpriteDirty();
                    }
                }
            }
        }

        int currentScore;
        // Lives cap at 9. The threshold only moves on when a life was actually added, so at 9
        // lives it stays put and the check repeats each frame without effect. A new life is saved
        // to teamData at once.
        if ((currentScore = totalScore) >= nextTickThreshold) {
            byte v = lives;
            lives = (byte)((byte)(++lives) >= 9 ? (byte)9 : lives);
            if (v < lives) {
                GameCore.teamData[7] = lives;
                GameCore.saveSlots();
                nextTickThreshold += SCORES[GameCore.difficulty];
                hitFlashTimer = 1;
            }
        }

        if (stageLogic != null) {
            stageLogic.onCollide();
        }

        if (effectManager != null) {
            effectManager.checkDone();
            effectManager.update();
        }

        if (!inputLocked && (effectManager == null || !effectManager.isActive() )) {
            if (!updatesFrozen) {
                if (subStageMode == 0) {
                    updateActors();
                } else {
                    BattleSystem.update();
                }

                updatePlayer();
                if (gameCanvas.getState() == 1) {
                    switch(stageType) {
                        case 1:
                            // Stage 1: once the player has entered the exit and is walking in
                            // touch mode 3, reaching within 20 pixels of the map's right edge ends
                            // the stage. Until then, three kills make the exit zone active.
                            if (playerTriggered && player.getTouchMode() == 3) {
                                if (player.posX >= stageMap.getPixelWidth() - 20) {
                                    player.clearTouchMode();
                                    player.dead = true;
                                    gameCanvas.changeState(23);
                                }

                                return;
                            }

                            if (killCount >= 3) {
                                killCount = 3;
                                isPlayerInZone(exitZones[0]);
                                return;
                            }
                            break;
                        case 2:
                            // Stage 2: after the exit is triggered, the stage ends once
                            // player.hitMask is 0. Before that, owning every item in
                            // triggerZones[0] lets the zone stop the player on entry.
                            if (playerTriggered) {
                                if (player.hitMask == 0) {
                                    gameCanvas.changeState(23);
                                    return;
                                }
                            } else if (allItemsOwned(triggerZones[0])) {
                                boolean hit;
                                if (hit = isPlayerInZone(exitZones[1])) {
                                    player.clearTouchMode();
                                    player.dx = 0;
                                }

                                return;
                            }
                            break;
                        case 4:
                            // Stage 4 mirrors stage 1, with a 40-pixel margin and the item list
                            // triggerZones[1] instead of a kill count.
                            if (playerTriggered && player.getTouchMode() == 3) {
                                if (player.posX >= stageMap.getPixelWidth() - 40) {
                                    player.clearTouchMode();
                                    player.dead = true;
                                    gameCanvas.changeState(23);
                                }

                                return;
                            }

                            if (allItemsOwned(triggerZones[1])) {
                                isPlayerInZone(exitZones[2]);
                                return;
                            }
                            break;
                        case 6:
                            // Stage 6: nine kills call initShip. After that, touch mode 0 searches
                            // goalPositions from index 1 for the row whose y equals
                            // targetActor.posY. The search stops at the array length if none
                            // matches, and that index is then used to read player.sizes. Once the
                            // player's hit box top rises to that height, touch mode 5 starts. In
                            // any other touch mode the stage ends when the hit box passes y 0.
                            if (!playerTriggered) {
                                if (killCount >= 9) {
                                    killCount = 9;
                                    playerTriggered = true;
                                    player.initShip();
                                    return;
                                }
                            } else if (player.getTouchMode() == 0) {
                                int goal;
                                for(goal = 1; goal < player.goalPositions.length && targetActor.posY != player.goalPositions[goal][1]; ++goal) {
                                    ;
                                }

                                if (player.posY + player.getHitBox()[1] <= player.sizes[goal]) {
                                    player.setTouchMode((byte)5);
                                }

                                return;
                            } else if (player.posY + player.hitBox[1] <= 0) {
                                gameCanvas.changeState(23);
                                player.posY = -100;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

        } else {
            FeatureFlags.reset();
            if (player != null) {
                player.clearInput();
            }

            if (!updatesFrozen) {
                // In the locked branch, actors only move while a checkpoint is active and no event
                // is running; the player still updates.
                if (checkpointActive && (effectManager == null || !effectManager.isActive() )) {
                    if (subStageMode == 0) {
                        updateActors();
                    } else {
                        BattleSystem.update();
                    }
                }

                updatePlayer();
                if (player != null && player.getTouchMode() == 3) {
                    player.clearTouchMode();
                }
            }

        }
    }

    /**
     * True when every id in items appears in ownedItems. An empty or null ownedItems gives false
     * even for an empty items list.
     */
    private static boolean allItemsOwned(int[] items) {
        if (GameUtils.isNotEmpty(ownedItems)) {
            for(int i = 0; i < items.length; ++i) {
                int found = 0;

                for(int j = 0; j < ownedItems.size(); ++j) {
                    if (items[i] == ((Integer)ownedItems.elementAt(j)).intValue()) {
                        found = 1;
                        break;
                    }
                }

                if (found == 0) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires player.hitMask to be 0. It copies the hit box so the shared array is not changed,
     * moves the copy to the player's position, and tests it against the zone rectangle. On overlap
     * it starts touch mode 3, resets the key mask and marks the exit as triggered.
     */
    private static boolean isPlayerInZone(short[] zone) {
        if (player.hitMask == 0 && player != null && player.getHitBox() != null) {
            short[] hit = new short[4];
            System.arraycopy(player.getHitBox(), 0, hit, 0, hit.length);
            hit[0] += player.posX;
            hit[1] += player.posY;
            if (GameUtils.overlaps(hit, zone)) {
                player.setTouchMode((byte)3);
                setFlagBits(0);
                playerTriggered = true;
                return true;
            }
        }

        return false;
    }

    public static void setCheckpointActive(boolean checkpoint) {
        checkpointActive = checkpoint;
    }

    public static void pauseActors() {
        setActorsPaused(true);
    }

    /**
     * Only affects the walking mode's active actors; in subStageMode 1 it does nothing.
     */
    private static void setActorsPaused(boolean paused) {
        if (subStageMode == 0 && actors != null) {
            for(int i = actors.size() - 1; i >= 0; --i) {
                Actor actor;
                (actor = (Actor)actors.elementAt(i)).sprite.setPaused(paused);
            }
        }

    }

    public static void resumeActors() {
        setActorsPaused(false);
    }

    /**
     * Releases every active actor and map object, then drops both lists. Callers that keep using
     * them rely on resetStageState creating new ones.
     */
    public static void clearSprites() {
        clearVector(actors);
        actors = null;
        clearVector(mapObjects);
        mapObjects = null;
    }

    /**
     * Releases and removes each non-null element from the end backwards. Null elements are left in
     * place.
     */
    public static void clearVector(Vector vector) {
        if (GameUtils.isNotEmpty(vector)) {
            for(int i = vector.size() - 1; i >= 0; --i) {
                Actor actor;
                if ((actor = (Actor)vector.elementAt(i)) != null) {
                    actor.release();
                    vector.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Clears the references only; the array itself stays allocated.
     */
    public static void clearImages(SpriteImage[] images) {
        if (images != null) {
            for(int i = images.length - 1; i >= 0; --i) {
                images[i] = null;
            }
        }

    }

    public static void disposeSprite(TileAnimator sprite) {
        if (sprite != null) {
            sprite.clear();
        }

    }

    public static void disposeData(SpriteSheet data) {
        if (data != null) {
            data.release();
        }

    }

    public static void disposeActor(Actor actor) {
        if (actor != null) {
            actor.release();
        }

    }

    public static void disposeSprites(TileAnimator[] sprites) {
        if (sprites != null) {
            for(int i = sprites.length - 1; i >= 0; --i) {
                disposeSprite(sprites[i]);
            }
        }

    }

    public static void clearEnemies() {
        clearVector(enemies);
    }

    /**
     * Releases every actor, player and per-stage list, and drops the background images and stage
     * logic. Sheets, HUD art and the map are kept for unloadStageResources. The shared scratch
     * actor is moved back to the origin rather than released.
     */
    private static void resetSession() {
        clearVector(dropItems);
        dropItems = null;
        clearSprites();
        BattleSystem.reset();
        disposeActor(flyingPlayer);
        flyingPlayer = null;
        disposeActor(player);
        player = null;
        disposeActor(sceneLayer);
        sceneLayer = null;
        backgroundImage = null;
        midgroundImage = null;
        foregroundImage = null;
        disposeSprite(overlayAnim);
        overlayAnim = null;
        clearVector(enemies);
        if (spritePool != null) {
            spritePool.removeAllElements();
        }

        if (enemyMirrors != null) {
            enemyMirrors.removeAllElements();
        }

        clearVector(backSprites);
        backSprites = null;
        clearVector(overlaySprites);
        overlaySprites = null;
        clearVector(mapSprites);
        mapSprites = null;
        clearVector(effects);
        effects = null;
        disposeActor(stageLogic);
        stageLogic = null;
        disposeActor(targetActor);
        targetActor = null;
        if (scratchActor != null) {
            scratchActor.setPosition(0, 0);
        }

        System.gc();
    }

    public static void disposeParticles() {
        if (effectManager != null) {
            effectManager.release();
            effectManager = null;
        }

    }

    /**
     * Full teardown: the map and camera first, then the session, then all cached sheets, images,
     * HUD animators and the event manager. It ends by restoring the default key mask from
     * GameCore.keyMaskA.
     */
    public static void unloadStageResources() {
        unloadStageMap();
        resetSession();
        disposeData(dyoResource);
        dyoResource = null;
        clearImages(soulImages);
        soulImages = null;
        unloadMonsterData();
        if (loadedDataFiles != null) {
            for(int i = 0; i < loadedDataFiles.length; ++i) {
                disposeData(loadedDataFiles[i]);
                loadedDataFiles[i] = null;
            }

            loadedDataFiles = null;
        }

        disposeSprites(hudSprites);
        hudSprites = null;
        clearImages(guiImages);
        guiImages = null;
        disposeSprites(guiAnims);
        guiAnims = null;
        itemImage = null;
        disposeParticles();
        musicMuted = false;
        setFlagBits(GameCore.keyMaskA);
    }

    public static void unloadStageMap() {
        Camera.release();
        stageMap = null;
        disposeSprites(stageAnims);
        stageAnims = null;
        disposeSprite(extraAnim);
        extraAnim = null;
        disposeData(stageData);
        stageData = null;
    }

    /**
     * Draws a horizontal band of the strip image starting at offsetX and repeating it to the right
     * until past WIDTH. srcX is not used, and the band always starts at column 0. Once the first
     * copy is fully off the left edge, the offset moves right by one width. With width 240, an
     * offset of -240 becomes 0. Callers then subtract their scroll speed from the returned value.
     */
    private static int drawTiledBackground(Painter g, SpriteImage sheet, int srcX, int srcY, int width, int height, int offsetX, int dstY) {
        g.drawRegion(sheet, 0, srcY, width, height, 0, offsetX, dstY, 0);

        for(int x = offsetX; x < WIDTH; x += width) {
            g.drawRegion(sheet, 0, srcY, width, height, 0, x + width, dstY, 0);
        }

        if (offsetX + width <= 0) {
            offsetX += width;
        }

        return offsetX;
    }

    private static void resetLayerOffsets() {
        layerOffsetA = 0;
        layerOffsetB = 0;
        layerOffsetC = 0;
    }

    /**
     * Draws one frame in layers, bottom to top: background images, the overlay animation, the map,
     * the scene layer and early stage logic, then enemies and actors with priority-2 ones after
     * the player. Queued sprites, drop items, effects and the camera overlay follow, then the HUD,
     * the remaining stage logic and finally the event manager. The camera update at the top
     * differs by mode: tick for flying, full for normal, limited for boss and cutscene.
     */
    public static void drawStage(Painter g) {
        if (subStageMode == 1) {
            Camera.tick();
        } else if (!cutsceneActive && !bossStageActive) {
            Camera.updateFull();
        } else {
            Camera.updateLimited();
        }

        try {
            // Stage 2 switches backdrops by camera height. Above the split at identity(300), the
            // lower background is clipped below the split and the foreground bobs with
            // shakeOffset. Further down, once the camera's right edge passes tile 20, the next
            // backdrop slides in from the right.
            if (stageType == 2) {
                int y = GameUtils.identity(300);
                if (Camera.getPosition().offsetY <= y) {
                    if (Camera.getPosition().offsetY + HEIGHT - y >= 0) {
                        g.setClip(0, y - Camera.getPosition().offsetY, SCREEN_WIDTH, SCREEN_HEIGHT);
                        GameUtils.drawSprite(g, backgroundImage, 0, y - Camera.getPosition().offsetY - 80, 0);
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        if (((Actor)player).dy < 0) {
                            shakeOffset += 2;
                        } else {
                            shakeOffset -= 2;
                        }

                        shakeOffset = shakeOffset < 0 ? 0 : shakeOffset;
                        if (player.hitMask == 0) {
                            shakeOffset = 0;
                        }

                        g.drawImage(midgroundImage, 0, 0, 0);
                        g.drawImage(foregroundImage, 0, shakeOffset + HEIGHT, 32 | 4);
                    } else {
                        g.drawImage(midgroundImage, 0, 0, 0);
                        g.drawImage(foregroundImage, 0, HEIGHT, 32 | 4);
                    }
                } else if (Camera.getPosition().offsetX + WIDTH >= 20 * TileMap.tileWidthDivisor) {
                    int shift = Camera.getPosition().offsetX + WIDTH - 20 * TileMap.tileWidthDivisor;
                    g.drawImage(backgroundImage, -shift, 0, 0);
                    g.drawImage(midgroundImage, WIDTH - shift, 0, 0);
                    g.drawImage(foregroundImage, WIDTH - shift, HEIGHT, 32 | 4);
                } else {
                    GameUtils.drawSprite(g, backgroundImage, 0, 0, 0);
                }
            } else {
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 0, 0, 0);
                }

                if (foregroundImage != null) {
                    if (stageType != 8 && stageType != 7) {
                        if (stageType == 9) {
                            // Stage 9 scrolls two bands of the strip image at different speeds, 4
                            // and 11 pixels per frame, for parallax.
                            layerOffsetB = (layerOffsetB = drawTiledBackground(g, foregroundImage, 0, 38, 268, 59, layerOffsetB, 150)) - 4;
                            layerOffsetC = (layerOffsetC = drawTiledBackground(g, foregroundImage, 0, 97, 310, 26, layerOffsetC, 209)) - 11;
                        } else {
                            // Other stages tile the foreground along the screen bottom and drift
                            // it left one pixel per frame while autoScroll is set.
                            int imageWidth = foregroundImage.getWidth();
                            g.drawImage(foregroundImage, scrollOffset, HEIGHT - foregroundImage.getHeight(), 0);

                            for(int x = scrollOffset; x + imageWidth < WIDTH; x += imageWidth) {
                                g.drawImage(foregroundImage, x + imageWidth, HEIGHT - foregroundImage.getHeight(), 0);
                            }

                            if (scrollOffset + imageWidth <= 0) {
                                scrollOffset = 0;
                            } else if (autoScroll) {
                                --scrollOffset;
                            }
                        }
                    } else {
                        // Stages 7 and 8 scroll three bands at 2, 6 and 16 pixels per frame. In
                        // stage 7 the slowest band holds still while player.stage is 1.
                        layerOffsetA = drawTiledBackground(g, foregroundImage, 0, 0, 240, 38, layerOffsetA, 142);
                        if (stageType == 7) {
                            byte stage = player.stage;
                            if (stage != 1) {
                                layerOffsetA -= 2;
                            }
                        } else {
                            layerOffsetA -= 2;
                        }

                        layerOffsetB = (layerOffsetB = drawTiledBackground(g, foregroundImage, 0, 38, 268, 59, layerOffsetB, 180)) - 6;
                        layerOffsetC = (layerOffsetC = drawTiledBackground(g, foregroundImage, 0, 97, 310, 26, layerOffsetC, 239)) - 16;
                    }
                }
            }

            if (stageType == 2 && stageLogic != null) {
                stageLogic.draw(g);
            }

            if (overlayAnim != null) {
                overlayAnim.drawAt(g, 0, 0);
                overlayAnim.advance();
            }

            if (bossStageActive) {
                Camera.drawScrolling(g, backdropOffset);
                if (player != null) {
                    player.drawBackgroundLayer(g);
                }
            } else if (cutsceneActive) {
                Camera.draw(g);
                if (player != null) {
                    player.drawBackground(g);
                }
            } else if (subStageMode == 1) {
                BattleSystem.renderWithOverlay(g);
            } else {
                int offsetY = 0;
                if (stageIndex == 8) {
                    offsetY = 48;
                }

                Camera.drawClipped(g, 0, offsetY);
                if (stageType == 5) {
                    Camera.render(g);
                }
            }
        } catch (Exception e) {
        }

        if (sceneLayer != null) {
            sceneLayer.draw(g);
        }

        boolean logicDrawn;
        // Stage logic for stages other than 0, 5 and 2 is drawn here under the actors, unless it
        // reports skippable. The flag stops it from being drawn a second time at the end.
        if ((logicDrawn = stageLogic != null && stageType != 0 && stageType != 5 && stageType != 2 && !stageLogic.isSkippable())) {
            stageLogic.draw(g);
        }

        deferredSprites.removeAllElements();
        if (subStageMode == 1) {
            BattleSystem.render(g);
            if (flyingPlayer != null) {
                flyingPlayer.draw(g);
            }
        } else {
            Actor e;
            if (enemies != null && enemies.size() > 0) {
                // Enemies are drawn in list order and actors from the back. Priority-2 ones are
                // held back and drawn after the player, so they appear on top of it.
                for(int i = 0; i < enemies.size(); ++i) {
                    if ((e = (Actor)enemies.elementAt(i)).getPriority() == 2) {
                        deferredSprites.addElement(e);
                    } else {
                        e.draw(g);
                    }
                }
            }

            if (GameUtils.isNotEmpty(actors)) {
                for(int i = actors.size() - 1; i >= 0; --i) {
                    if ((e = (Actor)actors.elementAt(i)).getPriority() == 2) {
                        deferredSprites.addElement(e);
                    } else {
                        e.draw(g);
                    }
                }
            }

            if (player != null) {
                player.draw(g);
            }

            if (deferredSprites != null && deferredSprites.size() > 0) {
                for(int i = deferredSprites.size() - 1; i >= 0; --i) {
                    (e = (Actor)deferredSprites.elementAt(i)).draw(g);
                }
            }
        }

        drawSprites(g, backSprites);
        drawSprites(g, overlaySprites);
        drawSprites(g, mapSprites);
        Tower tower;
        if (GameUtils.isNotEmpty(dropItems)) {
            for(int i = 0; i < dropItems.size(); ++i) {
                // Drop items and effects are culled with isOnScreen. Effect positions are rounded
                // to whole pixels first.
                if (isOnScreen((tower = (Tower)dropItems.elementAt(i)).posX, tower.posY)) {
                    tower.draw(g);
                }
            }
        }

        if (GameUtils.isNotEmpty(effects)) {
            for(int i = 0; i < effects.size(); ++i) {
                SegmentedEnemy effect;
                if (isOnScreen(GameUtils.roundToInt((effect = (SegmentedEnemy)effects.elementAt(i)).posX), GameUtils.roundToInt(((Actor)effect).posY))) {
                    effect.draw(g);
                }
            }
        }

        if (bossStageActive && player != null) {
            player.drawOverlay(g);
        }

        if (stageType != 5) {
            Camera.render(g);
        }

        if (cutsceneActive) {
            player.drawDecorations(g);
        }

        if (drawHud) {
            if (subStageMode == 0 && active) {
                if (hudSprites != null) {
                    // While a level-up animation plays, it replaces the whole weapon HUD until it
                    // reports moving.
                    if (activeSlot >= 0) {
                        hudSprites[3].drawAt(g, 0, HEIGHT);
                        hudSprites[3].advance();
                        if (hudSprites[3].isMoving()) {
                            activeSlot = -1;
                        }
                    } else {
                        hudSprites[0].drawAt(g, 0, HEIGHT);
                        hudSprites[0].advance();
                        if (hudSprites[0].getCol() == 1 && hudSprites[0].isMoving()) {
                            int row = hudSprites[0].getRow();
                            hudSprites[0].setCol(0);
                            hudSprites[0].setRow(row * 2);
                        }

                        // The experience bar is drawn by clipping a 36-pixel sprite. With 5 of 10
                        // points the clip is 18 pixels wide. At level 3 no clip is set, so the
                        // full sprite shows.
                        if (levels[player.getWeapon()] < 3) {
                            int barWidth = 36 * experience[player.getWeapon()] / LANE_OFFSETS[player.getWeapon()][levels[player.getWeapon()] + 1];
                            g.setClip(20, HEIGHT - 5, barWidth, 6);
                        }

                        hudSprites[2].drawAt(g, 0, HEIGHT);
                        hudSprites[2].advance();
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        hudSprites[1].drawAt(g, 0, HEIGHT);
                        hudSprites[1].advance();
                        hudSprites[4].drawAt(g, 0, HEIGHT);
                        hudSprites[4].advance();
                    }
                }

                // Blinks every 500 ms. It draws the banner row picked by the slot stored in
                // flashTimer's high byte, plus two fixed rows, and stops after 20 frames.
                if (levelUpFlash) {
                    ++flashTimer;
                    if (System.currentTimeMillis() / 500L % 2L == 0L) {
                        g.setColor(16777215);
                        int level = (flashTimer & 0x7f00) >> 8;
                        g.drawRegion(guiImages[5], 0, level * 21, 38, 21, 0, HALF_WIDTH, 104, 24);
                        g.drawRegion(guiImages[5], 0, 63, 38, 21, 0, HALF_WIDTH, 104, 20);
                        g.drawRegion(guiImages[5], 0, 84, 38, 21, 0, HALF_WIDTH + 38, 104, 20);
                    }

                    if ((flashTimer & 0x7f) >= 20) {
                        flashTimer = 0;
                        levelUpFlash = false;
                    }
                }

                if (effectTimer > 0) {
                    GameCanvas.drawGameTitle(g);
                    if (++effectTimer >= 32) {
                        effectTimer = 0;
                    }
                }

                if (hitFlashTimer > 0) {
                    if (++hitFlashTimer >= 20) {
                        hitFlashTimer = 0;
                    }

                    g.drawImage(guiImages[6], HALF_WIDTH, 65, 1 | 16);
                }
            }

            // The clock shows minutes ones, glyph 10, and two seconds digits, because the loop
            // starts at buffer index 1. With 95 seconds left the buffer is {0, 1, 10, 3, 5}, and
            // the glyphs 1, 10, 3, 5 are drawn.
            int x = 0;
            int remaining = getTimeLimit() - startTick;
            if (!peaceful && remaining >= 0) {
                int totalSeconds = remaining / GameCore.frameRate;
                int seconds = totalSeconds % 60;
                int minutes = totalSeconds / 60 % 60;
                digitBuffer[0] = minutes / 10;
                digitBuffer[1] = minutes % 10;
                digitBuffer[2] = 10;
                digitBuffer[3] = seconds / 10;
                digitBuffer[4] = seconds % 10;
                x = -14 + HALF_WIDTH;

                for(int i = 1; i < 5; ++i) {
                    if (guiImages != null) {
                        g.drawRegion(guiImages[0], digitBuffer[i] * 7, 0, 7, 7, 0, x + 7 * (i - 1), 40, 20);
                    }
                }
            }

            // The score is drawn right to left, 9 pixels per digit, capped at 999999. A score of
            // 1205 draws 5, 0, 2 and 1, stepping left each time.
            if (stageType > 0) {
                int score = totalScore >= 999999 ? 999999 : totalScore;
                x = SCREEN_WIDTH - 4;
                int rest = score;

                do {
                    int digit = rest % 10;
                    rest /= 10;
                    g.drawRegion(guiImages[1], digit * 9, 0, 9, 11, 0, x, 2, 24);
                    x -= 9;
                } while (rest > 0);
            }

            // Three glyphs drawn from the right: the target (3, or 9 in the cutscene), glyph 10,
            // then the kill count, so that left to right they read kills, separator, target. These
            // targets match the kill goals checked in updateStage.
            if (showItemIcon) {
                int right = SCREEN_WIDTH - 4;
                digitBuffer[0] = 3;
                if (cutsceneActive) {
                    digitBuffer[0] = 9;
                }

                digitBuffer[1] = 10;
                digitBuffer[2] = killCount % 10;
                if (killCount >= 10) {
                    killCount = 9;
                    digitBuffer[1] = 10;
                    digitBuffer[2] = killCount % 10;
                }

                for(int i = 0; i < 3; ++i) {
                    g.drawRegion(guiImages[4], digitBuffer[i] * 11, 0, 11, 12, 0, right - i * 11, 23, 24);
                }

                if (!itemHidden) {
                    g.drawRegion(itemImage, 0, 0, 20, 21, 0, right - 33 - 8 + 6, 34, 40);
                }
            } else if (showAlert) {
                g.drawRegion(itemImage, 0, 0, 26, 22, 0, x - 6, 38, 40);
            }

            // barWidth is only computed when the trailing gauge is more than 4 above energy;
            // otherwise the trailing clip has width 0. Each frame the gauge drops by a fifth of
            // the gap and snaps to energy once within 4. From 100 with energy 50 it drops to 90.
            // Full energy, equal to SPEEDS[difficulty], fills 83 pixels.
            int barWidth = 0;
            int energy;
            if ((energy = getActivePlayer().energy) > 0) {
                // The trailing gauge eases down towards the current energy
                if (gaugeDisplay > energy + 4) {
                    gaugeDisplay -= (gaugeDisplay - energy) / 5;
                    gaugeDisplay = gaugeDisplay < energy + 4 ? energy : gaugeDisplay;
                    barWidth = gaugeDisplay * 83 / SPEEDS[GameCore.difficulty];
                }

                guiAnims[1].drawAt(g, 0, 0);
                guiAnims[1].advance();
                if (gaugeDisplay > energy) {
                    g.setClip(50, 13, barWidth, 5);
                    guiAnims[0].setRow(2);
                    guiAnims[0].drawAt(g, 0, 0);
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }

                g.setClip(50, 13, energy * 83 / SPEEDS[GameCore.difficulty], 5);
                guiAnims[0].setRow(1);
                guiAnims[0].drawAt(g, 0, 0);
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if (lives >= 0) {
                    digitBuffer[0] = 10;
                    digitBuffer[1] = lives % 10;

                    for(int i = 0; i < 2; ++i) {
                        g.drawRegion(guiImages[3], digitBuffer[i] * 11, 0, 11, 12, 0, 46 + i * 11, 33, 20);
                    }
                }
            } else {
                // With no energy left, the gauge switches once to row 3 and plays forward.
                if (guiAnims[0].getRow() != 3) {
                    guiAnims[0].setRow(3);
                    guiAnims[0].setReverse(false);
                }

                guiAnims[0].drawAt(g, 0, 0);
                guiAnims[0].advance();
            }

            guiAnims[3].drawAt(g, SCREEN_WIDTH, -80);
            guiAnims[3].advance();
        }

        if (stageLogic != null && !logicDrawn && stageType != 2) {
            stageLogic.draw(g);
        }

        if (effectManager != null) {
            effectManager.draw(g);
        }

    }

    /**
     * Converts the stage's minute limit into frames, for example 5 minutes gives 300 × frameRate.
     */
    public static int getTimeLimit() {
        return stageTimeLimits[stageType] * 60 * GameCore.frameRate;
    }

    /**
     * Writes a fresh run into the save: no lives, no score, no elapsed time and full energy.
     * Current levels and experience are saved with it.
     */
    public static void resetProgress() {
        GameCore.teamData[7] = 0;
        GameCore.teamData[19] = SPEEDS[GameCore.difficulty];
        GameCore.teamData[8] = 0;
        GameCore.teamData[6] = 0;
        saveItemState();
        GameCore.saveSlots();
    }

    /**
     * Takes one life. Going below zero resets the save and switches to state 21. Otherwise it
     * saves the new count with full energy, and clears the clock if time ran out. The walking
     * player respawns in place; the flying player gets a full stage reload with paused set.
     */
    public static void loseLife() {
        if (--lives < 0) {
            resetProgress();
            gameCanvas.changeState(21);
        } else {
            GameCore.teamData[7] = lives;
            GameCore.teamData[19] = SPEEDS[GameCore.difficulty];
            if (timedOut) {
                GameCore.teamData[6] = 0;
            }

            saveItemState();
            GameCore.saveSlots();
            gameCanvas.changeState(1);
            if (player != null) {
                player.respawn();
            } else if (flyingPlayer != null) {
                paused = true;
                reloadStage();
            }
        }

    }

    static {
        // rightBoundary lies identity(200) beyond the screen width, so rows built by
        // buildRowSprites appear off screen to the right.
        rightBoundary = WIDTH + GameUtils.identity(200);
        spawnGroups = new byte[][]{{4, 8, 16}, {1, 15}, {5, 6, 7, 10}, {2, 12, 13, 14}};
        collectibleTypes = new byte[]{0, 17, 18, 21, 22, 23, 26, 27, 28, 19, 20, 24, 25};
        boolean[] unusedFlags = {true, true, true, true, false, false, false};
        spawnHeightLimit = (short)GameUtils.identity(200);
        mapObjects = null;
        subStageMode = 0;
        inputLocked = false;
        updatesFrozen = false;
        timedOut = false;
        // Each zone is {x, y, width, height}: stage 1 uses zone 0, stage 2 zone 1 and stage 4 zone
        // 2.
        exitZones = new short[][]{{2265, 264, 30, 30}, {352, 286, 30, 30}, {1136, 1710, 30, 30}};
        triggerZones = new int[][]{{6, 7, 8, 9}, {3, 5}};
        checkpointActive = false;
        autoScroll = true;
        shakeOffset = 0;
        short[][][] colors = {{{137, 81, 154}, {223, 122, 91}, {158, 57, 76}, {105, 40, 78}}, {{179, 71, 132}, {191, 100, 96}, {78, 31, 51}}};
        short[][] windows = {{0, 80, 144, 0}, {0, 112, 0}};
        musicMuted = false;
        digitBuffer = new int[5];
        gaugeDisplay = 0;
        itemHidden = false;
        showItemIcon = false;
        showAlert = false;
        // Minutes per stage code 0..10, read by getTimeLimit.
        stageTimeLimits = new byte[]{3, 3, 3, 3, 3, 5, 4, 5, 3, 3, 3};
        drawHud = true;
        hitFlashTimer = 0;
        int[][] unusedPairs = {{456, 231}, {456, 231}, {408, 302}};
        int[] unusedOffsets = {150, 110, 55, 0};
        int[] unusedDeltas = {0, -6, -12, -18};
        deferredSprites = new Vector();
        new Vector();
    }
}
