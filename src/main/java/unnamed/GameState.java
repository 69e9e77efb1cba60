/*
 * Holds the state of one stage in static fields and runs its lifecycle: a stepwise load, a
 * per-frame update, drawing of the world and HUD, and release. The scene calls setStage, then
 * calls loadNext until enough steps have run (loadPercent reports loadCounter out of 20), then
 * calls update and draw once per frame. restartStage, loseLife and startNextStage move between
 * attempts and stages. Persistent progress (lives, score, time, weapons, position, energy, cleared
 * ids, taken items) moves through GameScreen.playerData: saveWeapons and saveProgress write it and
 * loadSaved reads it. Stages are normal (enemies spawned near the view), wrapping or scrolling
 * (wrapped tiles, actors placed by spawnSegment or spawnLoop), or the stage-9 boss stage.
 */
package unnamed;

import java.util.Vector;

public final class GameState implements Tuning {
   /**
    * Pixel width of the map loaded in load step 4.
    */
   public static int levelWidth;
   /**
    * Actors updated and drawn this frame. Normal stages rebuild it every update from the enemies
    * near the view. Looping and boss stages add to it through addActive and drop an actor once
    * isVisible returns true after its update.
    */
   public static Vector activeActors;
   /**
    * Ids recorded by addClearedId and by loadSaved. saveProgress packs them into one int bitmask,
    * so only ids 0 to 31 survive a save. The stage-2 exit compares them against requiredIds.
    */
   private static Vector clearedIds = new Vector();
   /**
    * One flag per map enemy slot, decoded from bitmask slot 17 in loadSaved; spawnEnemies never
    * spawns a slot that is set here.
    */
   private static boolean[] cleared = new boolean[32];
   /**
    * One flag per map item index, decoded from bitmask slot 18; createItems skips taken items
    * except those of kind 3.
    */
   public static boolean[] itemTaken = new boolean[32];
   public static Vector projectiles;
   /**
    * Level of each of the three weapons; addWeaponExp raises a level only while it stays at or
    * below 3.
    */
   public static byte[] weaponLevels = new byte[3];
   private static Vector effects;
   public static Vector extraActors;
   public static ImageWrapper[] soulImages;
   /**
    * Reset to the origin by releaseStage.
    */
   public static Sprite anchor = new Sprite(0, 0);
   /**
    * Marks map enemy slots already spawned in normal stages. resetState sets it to null, so
    * spawnEnemies allocates it again at the new map's enemy count.
    */
   private static boolean[] spawned;
   /**
    * Frames counted while the timer is not paused; the time left is timeLimit() minus this value.
    */
   private static int elapsedTicks;
   public static int frameCount;
   /**
    * Frames left at the end of the stage, set by computeResults except in the boss stage, where
    * placePlayer and load step 5 zero it.
    */
   private static int timeLeft = 0;
   /**
    * Per-stage tallies for the results screen, zeroed by resetState; each add method also adds the
    * same points to score.
    */
   private static int killPoints;
   private static int itemPoints;
   private static int bonusPoints;
   /**
    * Stage progress counter, held between 0 and 9 by advanceProgress and the draw code.
    */
   public static byte progress;
   private static boolean showWeaponHud;
   /**
    * Weapon whose level-up animation in weaponHud[3] is playing, or -1 for none.
    */
   private static int levelUpWeapon = -1;
   /**
    * Experience toward the next level of each weapon, set back to 0 on each level-up.
    */
   private static int[] weaponExp = new int[3];
   private static boolean levelUpShowing = false;
   /**
    * Packs the levelled weapon into bits 8 to 14 and a frame count into the low 7 bits. For
    * example, weapon 2 sets it to 512, and draw ends the text once the low bits reach 20.
    */
   private static short levelUpTimer = 0;
   /**
    * Current stage id, -1 until setStage or startNextStage runs. It indexes stageFiles and
    * timeLimits.
    */
   private static byte stage = -1;
   public static TileMap map;
   public static Vector items;
   /**
    * File suffix for each stage id, used in load step 4. Stage 6 loads "/stage7" and stage 7 loads
    * "/stage6".
    */
   private static String[] stageFiles = new String[]{"0", "1", "2", "3", "4", "5", "7", "6", "8", "9"};
   static GameScene scene = null;
   private static AiState[] weaponHud;
   private static ImageWrapper itemIcon;
   private static ImageWrapper[] digitImages = null;
   private static AiState[] hudSprites;
   public static Player2 player = null;
   private static ImageWrapper background;
   private static ImageWrapper backgroundLayer;
   private static ImageWrapper overlay;
   /**
    * Number of loadNext steps run; startNextStage sets it back to 0.
    */
   public static int loadCounter;
   /**
    * Paths that getSharedResource loads by index after appending ".dat".
    */
   private static String[] sharedResourcePaths = new String[]{"/monster/e456", "/i/item", "/monster/dragon", "/monster/snake", "/monster/f", "/ef/effect", "/d/Arrow"};
   private static ResourceFile[] sharedResources;
   /**
    * Set for stage 7. It switches tileAt to wrapping, makes draw tile the scrolling background,
    * and turns off the near-view spawning and culling.
    */
   public static boolean scrolling;
   /**
    * Set for stage 6, with the same effect on tiles and spawning as scrolling, plus the wrapping
    * background drawn in draw.
    */
   public static boolean wrapping;
   /**
    * True when the saved position is (0, 0), meaning the stage starts from its beginning rather
    * than a saved point.
    */
   public static boolean freshStart;
   private static ImageWrapper wrapBackground;
   /**
    * Cached monster data by index; loadMonster only fills indices below monsterNames.length.
    */
   private static ResourceFile[] monsterResources = new ResourceFile[20];
   private static String[] monsterNames = new String[]{"e01", "e3", "e7", "e8", "e456", "icon"};
   public static AiState[] stageSprites;
   public static ResourceFile stageResource;
   public static AiState stageMarker;
   /**
    * Added to Camera.shake on each draw of a scrolling stage, moving the tiled strip.
    */
   public static int scrollSpeed = 0;
   private static ImageWrapper scrollBackground;
   /**
    * Set in load step 5 for stage 9. It keeps update from culling by view and keeps computeResults
    * from recomputing timeLeft.
    */
   private static boolean bossStage;
   /**
    * Lives left, capped at 9 by the extra-life check; loseLife ends the run when this drops below
    * 0.
    */
   public static byte lives = 0;
   public static boolean timerPaused = false;
   public static EnemyState trackedEnemy = null;
   public static boolean stageCleared = false;
   /**
    * When positive, draw shows the saved notice and counts up to 32 before clearing it.
    */
   public static int saveNoticeTimer = 0;
   /**
    * Results by index: 0 kill points, 1 bonus points, 2 item points, 3 time bonus, 4 stage sum, 5
    * total capped at 999999.
    */
   public static int[] results = new int[10];
   /**
    * Energy from slot 19; 0 means none was saved, and the player keeps its own energy.
    */
   private static int savedEnergy = 0;
   private static int savedX = 0;
   private static int savedY = 0;
   private static int score = 0;
   /**
    * Score at which update grants the next extra life: the next multiple of the level's
    * scoreLimits value above the loaded score.
    */
   private static int nextLifeScore = 0;
   /**
    * Distance ahead of the camera's left edge at which spawnSegment places the content of a
    * segment.
    */
   static final int spawnOffset = Tuning.viewWidth + GameUtils.scale(200);
   /**
    * Priority values of the enemies that spawnLoop places for each loop; loop n uses row n % 4.
    */
   private static byte[][] loopGroups = new byte[][]{{4, 8, 16}, {1, 15}, {5, 6, 7, 10}, {2, 12, 13, 14}};
   /**
    * Priority values that isPersistent accepts.
    */
   private static byte[] persistentTypes = new byte[]{0, 17, 18, 21, 22, 23, 26, 27, 28, 19, 20, 24, 25};
   /**
    * Items above this y are re-created on later loops by spawnLoop.
    */
   static final short itemMaxY;
   public static Vector enemies;
   public static byte mode;
   private static BaseActor stageActor;
   private static boolean paused;
   public static boolean frozen;
   public static boolean timeUp;
   /**
    * Exit boxes as {x, y, w, h} for GameUtils.overlaps; stage 1 uses the first and stage 2 the
    * second.
    */
   private static short[][] exitAreas;
   /**
    * Ids that must all appear in clearedIds before the stage-2 exit opens; registerEnemy also uses
    * them to give matching stage-2 enemies a fall limit.
    */
   private static int[][] requiredIds;
   private static boolean spareFlag;
   /**
    * Vertical shift of the stage-2 water strip, moved by the player's vertical speed.
    */
   private static int waterOffset;
   public static NodeController dialog;
   public static boolean overlayShown;
   /**
    * Scratch digits shared by the timer, the progress counter and the lives display in draw.
    */
   private static int[] digits;
   /**
    * Energy shown by the HUD bar, drained toward the real energy a fifth of the gap per frame.
    */
   private static int displayedEnergy;
   public static boolean iconHidden;
   /**
    * Turned on by resetState for stages 1 and 6, which draw the progress counter and item icon.
    */
   private static boolean showCounter;
   /**
    * Minutes allowed per stage id, turned into frames by timeLimit.
    */
   private static byte[] timeLimits;
   public static boolean showHud;
   /**
    * When positive, the extra-life text is shown and the timer counts up to 20 before clearing it.
    */
   private static int extraLifeTimer;
   /**
    * Emptied at the start of each draw.
    */
   private static Vector drawQueue;

   static {
      boolean[] stageFlags = new boolean[]{true, true, true, true, false, false, false};
      // itemMaxY is final and derived from GameUtils.scale, so it is assigned here.
      itemMaxY = (short)GameUtils.scale(200);
      enemies = null;
      mode = 0;
      paused = false;
      frozen = false;
      timeUp = false;
      exitAreas = new short[][]{{1180, 92, 30, 30}, {176, 143, 30, 30}};
      requiredIds = new int[][]{{6, 7, 8, 9}};
      spareFlag = false;
      waterOffset = 0;
      short[][][] palettes = new short[][][]{{{137, 81, 154}, {223, 122, 91}, {158, 57, 76}, {105, 40, 78}},
            {{179, 71, 132}, {191, 100, 96}, {78, 31, 51}}};
      short[][] paletteOffsets = new short[][]{{0, 80, 144, 0}, {0, 112, 0}};
      overlayShown = false;
      digits = new int[5];
      displayedEnergy = 0;
      iconHidden = false;
      showCounter = false;
      timeLimits = new byte[]{3, 3, 3, 3, 3, 5, 4, 5, 3, 3, 3};
      showHud = true;
      extraLifeTimer = 0;
      int[][] positions = new int[][]{{456, 231}, {456, 231}, {408, 302}};
      int[] fadeLevels = new int[]{150, 110, 55, 0};
      int[] offsets = new int[]{0, -6, -12, -18};
      drawQueue = new Vector();
      new Vector();
   }

   /**
    * Creates the list on first use; draw hands it to drawAndPrune, and releaseStage releases and
    * clears it.
    */
   public static void addEffect(Sprite effect) {
      if (effects == null) {
         effects = new Vector();
      }

      effects.addElement(effect);
   }

   public static void addExtraActor(Actor actor) {
      if (extraActors == null) {
         extraActors = new Vector();
      }

      extraActors.addElement(actor);
   }

   // Draws every element, releasing and removing the finished ones instead.
   private static void drawAndPrune(GameGraphics g, Vector drawables) {
      // Walks from the end, so removeElementAt never shifts an element that has not been visited
      // yet.
      if (GameUtils.hasElements(drawables)) {
         for (int i = drawables.size() - 1; i >= 0; i--) {
            Sprite drawable;
            if ((drawable = (Sprite) drawables.elementAt(i)).isVisible()) {
               drawable.releaseSprite();
               drawables.removeElementAt(i);
            } else {
               drawable.draw(g);
            }
         }
      }

   }

   /**
    * Creates the list on first use; draw draws only the projectiles whose converted pixel position
    * isNearView.
    */
   public static void addProjectile(Projectile projectile) {
      if (projectiles == null) {
         projectiles = new Vector();
      }

      projectiles.addElement(projectile);
   }

   /**
    * Records a cleared id for the stage-2 exit check and for the bitmask that saveProgress writes.
    */
   public static void addClearedId(int id) {
      if (clearedIds == null) {
         clearedIds = new Vector();
      }

      clearedIds.addElement(new Integer(id));
   }

   public static void setShowWeaponHud(boolean show) {
      showWeaponHud = show;
   }

   /**
    * Converts the raw value through GameScreen.scorePoints, then adds it to both the stage tally
    * and the running score, so the extra-life check in update sees it.
    */
   public static void addKillPoints(int value) {
      int points = GameScreen.scorePoints(value);
      killPoints += points;
      score += points;
   }

   public static void addBonusPoints(int value) {
      int points = GameScreen.scorePoints(value);
      bonusPoints += points;
      score += points;
   }

   /**
    * Increments, then clamps: from 8 it becomes 9, and from 9 it goes to 10 and is set back to 9,
    * so it never passes 9.
    */
   public static void advanceProgress() {
      progress = ++progress >= 9 ? (byte) 9 : progress;
   }

   public static void addItemPoints(int value) {
      int points = GameScreen.scorePoints(value);
      itemPoints += points;
      score += points;
   }

   /**
    * Adds one experience point and levels the weapon up when the count reaches
    * Tuning.ladderRows[weapon][level + 1]. For example, at level 1 with a threshold of 5, the
    * fifth call sets the experience to 0 and the level to 2. At level 3 the check fails, so
    * experience keeps growing without a level-up. It needs weaponHud loaded when the weapon equals
    * player.getLevel().
    */
   public static void addWeaponExp(byte weapon) {
      weaponExp[weapon]++;
      if (weaponLevels[weapon] + 1 <= 3 && weaponExp[weapon] >= Tuning.ladderRows[weapon][weaponLevels[weapon] + 1]) {
         weaponExp[weapon] = 0;
         weaponLevels[weapon]++;
         // Stores the weapon in the high byte and clears the frame count in the low bits, which
         // the draw code reads back.
         levelUpTimer = (short)(weapon << 8);
         // The level-up animation and text only play for the weapon that matches
         // player.getLevel().
         if (weapon == player.getLevel()) {
            levelUpShowing = true;
            levelUpWeapon = weapon;
            weaponHud[1].setRow(6 + weaponLevels[weapon]);
            weaponHud[1].setReverse(false);
            weaponHud[3].setRow(weapon * 2 + 1);
         }
      }

   }

   /**
    * Linear search of GameScene.stageOrder; an id that is not found also returns 0, the same as
    * the first position.
    */
   public static byte stageOrderIndex(int stageId) {
      byte index = 0;

      for (int i = 0; i < GameScene.stageOrder.length; i++) {
         if (stageId == GameScene.stageOrder[i]) {
            index = (byte)i;
            break;
         }
      }

      return index;
   }

   /**
    * Returns the stage after the current one in GameScene.stageOrder. The loop stops before the
    * last entry, so a current stage that is last or absent returns the first entry.
    */
   public static byte nextStage() {
      byte next = GameScene.stageOrder[0];

      for (int i = 0; i < GameScene.stageOrder.length - 1; i++) {
         if (stage == GameScene.stageOrder[i]) {
            next = GameScene.stageOrder[i + 1];
            break;
         }
      }

      return next;
   }

   /**
    * Releases everything through dispose and resets loadCounter, so the next loadNext call runs
    * step 1 for the new stage; it always returns false.
    */
   public static boolean startNextStage() {
      dispose();
      loadCounter = 0;
      stage = nextStage();
      return false;
   }

   /**
    * Tests a world point against the view rectangle at Camera.position, widened by marginX on both
    * sides and by quarterHeight above and below. The bounds are inclusive, so x exactly equal to
    * camera x minus marginX is still near.
    */
   public static boolean isNearView(int x, int y) {
      if (x - Camera.position.x > Tuning.marginX + Tuning.viewWidth) {
         return false;
      } else if (x - Camera.position.x < -Tuning.marginX) {
         return false;
      } else if (y - Camera.position.y > Tuning.quarterHeight + Tuning.viewHeight) {
         return false;
      } else {
         return y - Camera.position.y >= -Tuning.quarterHeight;
      }
   }

   /**
    * Ignores null, which createEnemy returns for unknown names. In stage 2, an enemy whose
    * priority is one of requiredIds[0] gets a scaled fall limit of 430. The enemies list must
    * exist, which resetState ensures.
    */
   public static void registerEnemy(Actor enemy) {
      if (enemy != null) {
         if (stage == 2) {
            for (int i = 0; i < requiredIds[0].length; i++) {
               if (((Sprite) enemy).priority == requiredIds[0][i]) {
                  enemy.fallLimit = (short)GameUtils.scale(430);
                  break;
               }
            }
         }

         enemies.addElement(enemy);
      }

   }

   /**
    * With all false, used in normal stages, spawns each map enemy slot once it is near the view.
    * With all true, used by spawnLoop in looping stages, spawns every non-null slot at once and
    * ignores the cleared and spawned flags.
    */
   private static void spawnEnemies(boolean all) {
      if (map.enemies != null) {
         if (!scrolling && !wrapping) {
            if (spawned == null) {
               spawned = new boolean[map.enemies.length];
            }

            for (int i = 0; i < map.enemies.length; i++) {
               TextStyle spawn = map.enemies[i];
               // Cleared slots never spawn, and the spawned flag keeps a slot from spawning twice
               // until resetState clears the array.
               if (!cleared[i] && spawn != null && !spawned[i]) {
                  // Stores the slot index on the spawn record so the created enemy can be traced
                  // back to its map slot.
                  spawn.extra = (short)i;
                  if (isNearView(spawn.offsetX, spawn.offsetY)) {
                     spawned[i] = true;
                     registerEnemy(createEnemy(spawn));
                  }
               }
            }

            return;
         }

         // In looping stages a call with all false does nothing.
         if (all) {
            for (int i = 0; i < map.enemies.length; i++) {
               TextStyle spawn;
               if ((spawn = map.enemies[i]) != null) {
                  spawn.extra = (short)i;
                  registerEnemy(createEnemy(spawn));
               }
            }
         }
      }
   }

   /**
    * Compares the spawn name against fixed strings and returns a type code from 11 to 19, or 0
    * when none match.
    */
   private static byte enemyType(String s) {
      int type = 0;
      if (s.equals("手枪警卫")) {
         type = 12;
      } else if (s.equals("失败的研究体A")) {
         type = 18;
      } else if (s.equals("失败的研究体B")) {
         type = 19;
      } else if (s.equals("警棍警卫")) {
         type = 11;
      } else if (s.equals("机关枪警卫")) {
         type = 13;
      } else if (s.equals("侦察机A")) {
         type = 14;
      } else if (s.equals("侦察机B")) {
         type = 15;
      } else if (s.equals("侦察机C")) {
         type = 16;
      } else if (s.equals("实验狗")) {
         type = 17;
      }

      return (byte)type;
   }

   /**
    * Builds the enemy for a spawn record from its type: 11 and 12 make a Guard with subtype 0 and
    * 1, 13 a Guard with subtype 0, 14 to 16 a Shooter (subtype 1 only for 15), 17 a Jumper and 18
    * a ChaserEnemy. Any other type, including 19 and 0, returns null.
    */
   private static Actor createEnemy(TextStyle spawn) {
      byte type = enemyType(spawn.name);
      Actor enemy = null;
      switch (type) {
         case 11:
         case 12: {
            int subtype = 0;
            if (type == 12) {
               subtype = 1;
            }

            enemy = new Guard(player, spawn, (byte)subtype);
            break;
         }
         case 13:
            enemy = new Guard(player, spawn, (byte)0);
            break;
         case 14:
         case 15:
         case 16: {
            int subtype = 0;
            if (type == 15) {
               subtype = 1;
            }

            enemy = new Shooter(player, spawn, (byte)subtype);
            break;
         }
         case 17:
            enemy = new Jumper(player, spawn);
            break;
         case 18:
            enemy = new ChaserEnemy(player, spawn);
            break;
         default:
            break;
      }

      return enemy;
   }

   public static void setScene(GameScene newScene) {
      scene = newScene;
   }

   /**
    * Releases any previous controller first, then creates one only when the loaded map has events,
    * so stages without events leave dialog null.
    */
   private static void createDialog() {
      if (dialog != null) {
         dialog.release();
         dialog = null;
      }

      if (map != null && map.events != null) {
         dialog = new NodeController(getPlayer());
      }

   }

   /**
    * The digit images and hudSprites are kept between calls once loaded, but weaponHud is rebuilt
    * from "/p/sword.dat" on every call. It needs player set, because resetWeaponHud reads
    * player.getLevel().
    */
   private static void loadHud() {
      if (digitImages == null) {
         digitImages = new ImageWrapper[30];

         // Loads images 0, 1, 3 and 4, the indices draw uses; index 2 is skipped.
         for (int i = 0; i < 5; i++) {
            if (i != 2) {
               String path;
               digitImages[i] = ImageWrapper.load(AppLifecycle.open(path = "/gui/no_" + i + ".png"));
            }
         }
      }

      // All four HUD animations share one resource file and are told apart only by column and
      // reverse settings.
      if (hudSprites == null) {
         hudSprites = new AiState[4];
         ResourceFile r = new ResourceFile();
         r.load("/gui/u.dat", null, null);

         for (int i = 0; i < hudSprites.length; i++) {
            hudSprites[i] = new AiState(r);
         }

         hudSprites[0].setColumn(0);
         hudSprites[1].setColumn(0);
         hudSprites[2].setColumn(2);
         hudSprites[2].setReverse(true);
         hudSprites[3].setColumn(3);
      }

      // The item icon is only needed where the progress counter is shown.
      if (itemIcon == null && showCounter) {
         String path = "/i/item_0.png";
         itemIcon = ImageWrapper.load(AppLifecycle.open("/i/item_0.png"));
      }

      ResourceFile r = new ResourceFile();
      r.load("/p/sword.dat", null, null);
      weaponHud = new AiState[5];

      for (int i = 0; i < weaponHud.length; i++) {
         weaponHud[i] = new AiState(r);
      }

      resetWeaponHud();
   }

   /**
    * Sets all five weapon HUD parts from player.getLevel(). For example, level 1 gives rows 2, 6 +
    * weaponLevels[1], 11, 1 and 13 for parts 0 to 4.
    */
   private static void resetWeaponHud() {
      weaponHud[0].setColumn(0);
      weaponHud[0].setRow(2 * player.getLevel());
      weaponHud[1].setColumn(0);
      weaponHud[1].setRow(6 + weaponLevels[player.getLevel()]);
      weaponHud[2].setColumn(0);
      weaponHud[2].setRow(10 + player.getLevel());
      weaponHud[3].setColumn(0);
      weaponHud[3].setRow(1);
      weaponHud[4].setColumn(0);
      weaponHud[4].setRow(13);
   }

   /**
    * Like resetWeaponHud but keeps part 3 as it is, so a running level-up animation survives, and
    * moves part 4 to row 13 + level.
    */
   public static void refreshWeaponHud() {
      weaponHud[0].setColumn(0);
      weaponHud[0].setRow(2 * player.getLevel());
      weaponHud[2].setRow(10 + player.getLevel());
      weaponHud[1].setRow(6 + weaponLevels[player.getLevel()]);
      weaponHud[4].setRow(13 + player.getLevel());
   }

   /**
    * Integer percentage of 20 steps; for example, after 10 steps it returns 50.
    */
   public static int loadPercent() {
      return loadCounter * 100 / 20;
   }

   public static void addActive(Object obj) {
      if (activeActors == null) {
         activeActors = new Vector();
      }

      activeActors.addElement(obj);
   }

   /**
    * Loads each shared resource on first request and caches it until dispose. An index outside the
    * path list returns null.
    */
   public static ResourceFile getSharedResource(int index) {
      if (sharedResources == null) {
         sharedResources = new ResourceFile[9];
      }

      if (index >= 0 && index < sharedResourcePaths.length) {
         if (sharedResources[index] == null) {
            sharedResources[index] = new ResourceFile();
            sharedResources[index].load(sharedResourcePaths[index] + ".dat", null, null);
         }

         return sharedResources[index];
      } else {
         return null;
      }
   }

   /**
    * Loads the three images once; dispose drops them.
    */
   public static void loadSoulImages() {
      if (soulImages == null) {
         soulImages = new ImageWrapper[3];

         for (int i = 0; i < soulImages.length; i++) {
            String path;
            soulImages[i] = ImageWrapper.load(AppLifecycle.open(path = "/i/soul" + i + ".png"));
         }
      }

   }

   /**
    * Puts the player back for a restart, using the saved position when there is one for stages 1
    * and 2. Stages 6 and 7 set their looping flags again here, because resetState cleared them.
    * Only stages 1, 2, 6, 7 and 9 touch the player in the switch.
    */
   private static void placePlayer() {
      boolean atStart = savedX == 0 && savedY == 0;
      Camera.clearPosition();
      // -1 sets every bit, so all keys are enabled until a stage narrows the mask.
      setKeyMask(-1);
      switch (stage) {
         case 1:
            if (atStart) {
               player.setPosition(GameUtils.scale(40), GameUtils.scale(331));
            } else {
               player.setPosition(savedX, savedY);
            }

            player.resetPlayer();
            timerPaused = false;
            break;
         case 2:
            if (atStart) {
               player.setPosition(GameUtils.scale(36), GameUtils.scale(2112));
               player.setState((byte)8);
            } else {
               player.setPosition(savedX, savedY);
            }

            player.resetPlayer();
            timerPaused = false;
            break;
         case 6:
            wrapping = true;
            player.setPosition(GameUtils.scale(100), GameUtils.scale(140));
            player.resetPlayer();
            timerPaused = false;
            break;
         case 7:
            scrolling = true;
            player.setPosition(GameUtils.scale(70), 56);
            player.resetPlayer();
            player.setState((byte)8);
            timerPaused = false;
            break;
         case 9:
            ((Sprite) player).posY = 84;
            // In the boss stage the player is moved inward when too close to either edge: at or
            // left of 48 it moves 16 right, at or right of 409 it moves 20 left.
            if (((Sprite) player).posX <= 48) {
               ((Sprite) player).posX += 16;
            } else if (((Sprite) player).posX >= 409) {
               ((Sprite) player).posX -= 20;
            }

            player.resetPlayer();
            player.setState((byte)8);
            player.isBlinking = true;
            player.blinkTicks = 0;
            timeLeft = 0;
            timerPaused = true;
            break;
         default:
            break;
      }

      if (player != null) {
         Camera.setTarget(player);
         Camera.setSmoothing(false);
      }

      Camera.centerOnTarget();
      // Restores saved energy only when some was saved; 0 leaves the player's energy as it is.
      if (savedEnergy > 0) {
         getPlayer().energy = savedEnergy;
      }

   }

   /**
    * Stage 9 restarts in place and only reloads saved data and the player position. Other stages
    * release their actors, then resetState runs before placePlayer, because resetState loads the
    * saved position and clears the looping flags that placePlayer reads and sets. Items are
    * rebuilt only after placePlayer has set those flags again.
    */
   public static void restartStage() {
      if (stage == 9) {
         loadSaved();
         placePlayer();
         hudSprites[1].setColumn(0);
      } else {
         releaseActors(activeActors);
         activeActors = null;
         releaseActors(enemies);
         enemies = null;
         if (stageActor != null) {
            stageActor.releaseSprite();
            stageActor = null;
         }

         resetState();
         placePlayer();
         if (!wrapping && !scrolling) {
            createItems();
         }

         createDialog();
         createStageActor();
         hudSprites[1].setColumn(0);
         resetWeaponHud();
         System.gc();
      }
   }

   /**
    * Slots 9 to 11 hold the weapon levels and slots 12 to 14 the experience, in weapon order.
    */
   public static void saveWeapons() {
      for (int i = 0; i <= 2; i++) {
         GameScreen.playerData[i + 9] = weaponLevels[i + 0];
         GameScreen.playerData[i + 12] = weaponExp[i + 0];
      }

   }

   /**
    * Writes lives, score, elapsed time, weapons, position, energy and progress, then two bitmasks.
    * For example, clearedIds {6, 8} becomes 64 | 256 = 320 in slot 17, and taken items 0 and 2
    * become 5 in slot 18. Ids or indices of 32 or more do not fit an int mask.
    */
   public static void saveProgress() {
      GameScreen.playerData[7] = lives;
      GameScreen.playerData[8] = score;
      GameScreen.playerData[6] = elapsedTicks;
      saveWeapons();
      GameScreen.playerData[15] = ((Sprite) getPlayer()).posX;
      GameScreen.playerData[16] = ((Sprite) getPlayer()).posY;
      int clearedBits = 0;
      if (GameUtils.hasElements(clearedIds)) {
         for (int i = 0; i < clearedIds.size(); i++) {
            clearedBits |= 1 << ((Integer) clearedIds.elementAt(i)).intValue();
         }
      }

      GameScreen.playerData[17] = clearedBits;
      GameScreen.playerData[19] = getPlayer().energy;
      int takenBits = 0;

      for (int i = 0; i < itemTaken.length; i++) {
         if (itemTaken[i]) {
            takenBits |= 1 << i;
         }
      }

      GameScreen.playerData[18] = takenBits;
      GameScreen.playerData[20] = progress;
      GameScreen.saveSlotData();
   }

   // Performs one step of the stage loading sequence.
   public static void loadNext() {
      // The counter is incremented before the switch, so the first call after a reset runs step 1.
      loadCounter++;
      // Recomputed on every step from the saved position, which resetState reloads in step 1.
      freshStart = savedX == 0 && savedY == 0;
      switch (loadCounter) {
         case 1:
            // Frees the previous stage's actors and images, then resets the per-stage counters and
            // reloads saved data.
            releaseStage();
            background = null;
            System.gc();
            resetState();
            return;
         case 2:
            return;
         case 3:
            return;
         case 4: {
            byte stageId = stage;
            // Creates the map and binds it to the camera before loading. A failed load is ignored,
            // and the width is read from whatever the map holds.
            Camera.setup(map = new TileMap(), Tuning.viewWidth, Tuning.viewHeight);

            try {
               Camera.loadMap("/stage" + stageFiles[stageId]);
            } catch (Exception e) {
            }

            levelWidth = map.getPixelWidth();
            frameCount = 0;
            Sprite.paused = false;
            Sprite.gameEnded = false;
            return;
         }
         case 5:
            // Creates the player for the stage and sets its start state and key mask; stages 6 and
            // 7 also prepare their looping setup through initScrollStage.
            mode = 0;
            setKeyMask(GameScreen.defaultKeys);
            switch (stage) {
               case 0: {
                  player = new Player2(-21, 156);
                  // setKeyMask adds bits 2 and 131072, so the mask becomes 4130 | 131074.
                  setKeyMask(4130);
                  player.setPendingMove((byte)3);
                  String path = "/stage0_bg.png";
                  background = ImageWrapper.load(AppLifecycle.open("/stage0_bg.png"));
                  return;
               }
               case 1:
                  if (freshStart) {
                     (player = new Player2(GameUtils.scale(-40), GameUtils.scale(130))).setState((byte)8);
                     ((Sprite) player).velX = 20;
                     timerPaused = true;
                     return;
                  }

                  player = new Player2(savedX, savedY);
                  return;
               case 2: {
                  if (freshStart) {
                     (player = new Player2(-30, 1104)).setPendingMove((byte)3);
                     timerPaused = true;
                  } else {
                     player = new Player2(savedX, savedY);
                  }

                  String path = "/stage3_bg0.png";
                  backgroundLayer = ImageWrapper.load(AppLifecycle.open("/stage3_bg0.png"));
                  String path2 = "/stage3_bg1.png";
                  overlay = ImageWrapper.load(AppLifecycle.open("/stage3_bg1.png"));
                  return;
               }
               case 6: {
                  wrapping = true;
                  freshStart = true;
                  (player = new Player2(GameUtils.scale(168), GameUtils.scale(88))).setState((byte)22);
                  initScrollStage();
                  String path = "/lv6.png";
                  wrapBackground = ImageWrapper.load(AppLifecycle.open("/lv6.png"));
                  return;
               }
               case 7: {
                  scrolling = true;
                  player = new Player2(-5, 78);
                  String path = "/stage8_bg.png";
                  background = ImageWrapper.load(AppLifecycle.open("/stage8_bg.png"));
                  initScrollStage();
                  player.setPendingMove((byte)3);
                  timerPaused = true;
                  freshStart = true;
                  String path2 = "/l6v.png";
                  scrollBackground = ImageWrapper.load(AppLifecycle.open("/l6v.png"));
                  return;
               }
               case 9: {
                  String path = "/stage8_bg.png";
                  background = ImageWrapper.load(AppLifecycle.open("/stage8_bg.png"));
                  bossStage = true;
                  setKeyMask(0);
                  (player = new Player2(GameUtils.scale(-40), GameUtils.scale(80))).drawLayer = 1;
                  timeLeft = 0;
                  timerPaused = true;
                  String path2 = "/stage9.png";
                  overlay = ImageWrapper.load(AppLifecycle.open("/stage9.png"));
                  break;
               }
               default:
                  break;
            }

            return;
         // Follows the player without smoothing, or with no target and with smoothing when no
         // player was created.
         case 6:
            if (player != null) {
               Camera.setTarget(player);
               Camera.setSmoothing(false);
            } else {
               Camera.setTarget((Sprite) null);
               Camera.setSmoothing(true);
            }

            Camera.centerOnTarget();
            if (savedEnergy > 0) {
               getPlayer().energy = savedEnergy;
               return;
            }

            return;
         // Breaks out of the switch, so it also reaches the System.gc call after it.
         case 7:
            MusicManager.preload();
            break;
         // Only the boss stage needs shared resource 2.
         case 8:
            if (stage == 9) {
               getSharedResource(2);
            }

            System.gc();
            return;
         case 9:
            loadStageMonsters();
            break;
         // Shared resource 5 is loaded for every stage, and resource 4 for every stage but 9.
         case 10:
            getSharedResource(5);
            if (stage != 9) {
               getSharedResource(4);
               return;
            }

            return;
         // Steps 11 and 12 both load the dialog data and pages while a controller exists.
         case 11:
            createDialog();
            if (dialog != null) {
               NodeController.loadDialog();
               NodeController.loadPages();
               return;
            }

            return;
         case 12:
            if (dialog != null) {
               NodeController.loadDialog();
               NodeController.loadPages();
               return;
            }

            return;
         // The item resource is loaded only when the map has items.
         case 13:
            if (map.items != null && map.items.length > 0) {
               getSharedResource(1);
               return;
            }

            return;
         // Normal stages get their items here, while looping stages add items through spawnSegment
         // or spawnLoop. The HUD is loaded here, after step 5 has created the player that loadHud
         // reads.
         case 14:
            if (!wrapping && !scrolling && stage != 9) {
               createItems();
            }

            loadHud();
            return;
         case 15:
            System.gc();
            return;
         // Later steps reach the default branch and only run garbage collection.
         case 16:
            createStageActor();
            return;
         default:
            break;
      }

      System.gc();
   }

   /**
    * Loads each monster file at most once; -1 and other out-of-range indices are ignored.
    */
   private static void loadMonster(int index) {
      if (index >= 0 && index < monsterNames.length && monsterResources[index] == null) {
         monsterResources[index] = new ResourceFile();
         monsterResources[index].load("/monster/" + monsterNames[index] + ".dat", null, null);
      }

   }

   /**
    * Disposes every cached monster and clears its slot, so the next loadMonster reloads from file.
    */
   public static void releaseMonsters() {
      for (int i = 0; i < monsterResources.length; i++) {
         releaseResource(monsterResources[i]);
         monsterResources[i] = null;
      }

      System.gc();
   }

   /**
    * Returns null for an index that has not been loaded.
    */
   public static ResourceFile getMonster(int index) {
      return monsterResources[index];
   }

   /**
    * Maps each map enemy's type to a monster file index: 14 to 16 use 4, 11 to 13 use 0, 17 uses 2
    * and 18 uses 3. Type 19 and names that do not match get -1 and load nothing.
    */
   private static void loadStageMonsters() {
      if (map.enemies != null) {
         for (int i = 0; i < map.enemies.length; i++) {
            TextStyle spawn;
            byte type = enemyType((spawn = map.enemies[i]).name);
            int index = 0;
            switch (type) {
               case 7:
               case 14:
               case 15:
               case 16:
                  index = 4;
                  break;
               case 11:
               case 12:
                  index = 0;
                  break;
               case 13:
                  index = 0;
                  break;
               case 17:
                  index = 2;
                  break;
               case 18:
                  index = 3;
                  break;
               default:
                  index = -1;
                  break;
            }

            loadMonster(index);
         }
      }

      // Every stage except the boss stage also loads the last monster entry.
      if (stage != 9) {
         loadMonster(5);
      }

   }

   public static Sprite getPlayer() {
      if (player != null) {
         return player;
      } else {
         return null;
      }
   }

   /**
    * Rebuilds the item list from the map. A taken item is skipped unless its kind is 3, in which
    * case it is still created but put into state 26. For example, a taken kind-1 item is skipped,
    * while a taken kind-3 item is created in state 26.
    */
   private static void createItems() {
      items = null;
      if (map.items != null && map.items.length > 0) {
         items = new Vector();

         for (int i = 0; i < map.items.length; i++) {
            // Both looping stage flags must already be set before this is called, because
            // placePlayer and load step 5 test them first.
            if (!itemTaken[i] || itemTaken[i] && map.items[i].kind == 3) {
               ItemActor prize = new ItemActor(map.items[i].kind, map.items[i].x, map.items[i].y, i);
               if (itemTaken[i]) {
                  prize.setState((byte)26);
               }

               items.addElement(prize);
            }
         }
      }

   }

   /**
    * Writes 255, the value tileAt returns outside the map, into one collision row across the whole
    * map: the row for y 156 when scrolling and y 168 otherwise. It must run after scrolling or
    * wrapping is set. It then builds five stage sprites: parts 0 and 1 use columns 0 and 1 at row
    * 0, with part 1 reversed, and parts 2 to 4 use column 2 at rows 0 to 2.
    */
   private static void initScrollStage() {
      int row = (scrolling ? 156 : 168) / TileMap.collisionTileHeight;

      for (int i = 0; i < map.collisionGrid.length; i++) {
         map.collisionGrid[i][row] = 255;
      }

      (stageResource = new ResourceFile()).load("/L/S6.dat", null, null);
      stageSprites = new AiState[5];

      for (int i = 0; i < stageSprites.length; i++) {
         stageSprites[i] = new AiState(stageResource);
         stageSprites[i].setColumn(i >= 2 ? 2 : i);
         stageSprites[i].setRow(i >= 2 ? i - 2 : i);
      }

      stageSprites[1].setRow(0);
      stageSprites[1].setReverse(true);
      if (wrapping) {
         (stageMarker = new AiState(stageResource)).setColumn(3);
      }

   }

   /**
    * Resets every per-stage counter and flag, then loadSaved restores the data that carries across
    * stages and restarts. The timer starts paused for stages 0 and 9 and running for others.
    */
   private static void resetState() {
      if (enemies == null) {
         enemies = new Vector();
      }

      if (activeActors == null) {
         activeActors = new Vector();
      }

      saveNoticeTimer = 0;
      frozen = false;
      spawned = null;
      bossStage = false;
      int count = 1;
      paused = false;
      elapsedTicks = 0;
      frameCount = 0;
      timeLeft = 0;
      killPoints = 0;
      itemPoints = 0;
      bonusPoints = 0;
      progress = 0;
      showWeaponHud = true;
      displayedEnergy = Tuning.maxEnergy[GameScreen.levelIndex];
      showHud = true;
      iconHidden = false;
      showCounter = false;
      if (stage == 1 || stage == 6) {
         showCounter = true;
      }

      waterOffset = 0;
      stageCleared = false;
      levelUpWeapon = -1;
      levelUpShowing = false;
      scrolling = false;
      wrapping = false;
      itemTaken = null;
      timerPaused = stage == 0 || stage == 9;
      timeUp = false;
      results = null;
      results = new int[10];
      loadSaved();
   }

   /**
    * Reads the persistent slots back. For example, with a score limit of 10000 and a score of
    * 23500, the next life comes at 10000 * (2 + 1) = 30000.
    */
   private static void loadSaved() {
      elapsedTicks = GameScreen.playerData[6];
      weaponLevels[0] = (byte)GameScreen.playerData[9];
      weaponLevels[1] = (byte)GameScreen.playerData[10];
      weaponLevels[2] = (byte)GameScreen.playerData[11];
      weaponExp[1] = GameScreen.playerData[13];
      weaponExp[2] = GameScreen.playerData[14];
      weaponExp[0] = GameScreen.playerData[12];
      lives = (byte)GameScreen.playerData[7];
      score = GameScreen.playerData[8];
      nextLifeScore = Tuning.scoreLimits[GameScreen.levelIndex] * (score / Tuning.scoreLimits[GameScreen.levelIndex] + 1);
      // A saved energy of 0 means none was kept, so the HUD starts from the level's maximum
      // energy.
      displayedEnergy = (savedEnergy = GameScreen.playerData[19]) == 0 ? (int)Tuning.maxEnergy[GameScreen.levelIndex] : savedEnergy;
      savedX = GameScreen.playerData[15];
      savedY = GameScreen.playerData[16];
      int clearedBits = GameScreen.playerData[17];
      cleared = null;
      cleared = new boolean[32];
      // Bit i of the mask marks id i as cleared and adds it to clearedIds as well.
      if (clearedBits != 0) {
         for (int i = 0; i < cleared.length; i++) {
            if ((clearedBits & 1 << i) != 0) {
               clearedIds.addElement(Integer.valueOf("" + i));
               cleared[i] = true;
            }
         }
      }

      progress = (byte)GameScreen.playerData[20];
      itemTaken = null;
      itemTaken = new boolean[32];
      int takenBits;
      if ((takenBits = GameScreen.playerData[18]) != 0) {
         for (int i = 0; i < itemTaken.length; i++) {
            if ((takenBits & 1 << i) != 0) {
               itemTaken[i] = true;
            }
         }
      }

   }

   /**
    * Fills results for the end-of-stage screen. The time bonus is scorePoints(20) for each whole
    * second left; for example, 10 seconds and a few frames counts as 10 seconds. results[4] ends
    * as the sum of the stage tallies and the time bonus, and results[5] adds the time bonus to the
    * running score, capped at 999999.
    */
   public static void computeResults() {
      if (!bossStage) {
         timeLeft = timeLimit() - elapsedTicks;
      }

      results[4] = progress;
      results[0] = killPoints;
      results[2] = itemPoints;
      results[1] = bonusPoints;
      results[3] = GameScreen.scorePoints(20) * (timeLeft / GameScreen.fps);
      results[4] = killPoints + itemPoints + bonusPoints + results[3];
      results[5] = results[3] + score;
      int total;
      if ((total = results[5]) >= 999999) {
         results[5] = 999999;
      }

   }

   /**
    * Places the enemies and items of one 18-tile-wide segment of the map ahead of the camera. For
    * example, with 16-pixel tiles, segment 1 covers map x 288 to 576, and an enemy at 300 appears
    * at 12 plus the shift. Even segments lock the camera to a window ahead. Odd segments free the
    * camera, add another scaled 80 pixels to the shift and make their enemies inactive.
    */
   public static void spawnSegment(int segment) {
      Offset view = Camera.getPosition();
      int left = segment * 18 * TileMap.collisionTileWidth;
      int right = (segment + 1) * 18 * TileMap.collisionTileWidth;
      int baseX = view.x + spawnOffset;
      if (segment % 2 == 0) {
         Camera.bounded = true;
         Camera.setBounds(view.x, 0, view.x + spawnOffset + 18 * TileMap.collisionTileWidth + 400, map.getPixelHeight());
      } else {
         Camera.bounded = false;
         int cameraX = Camera.position.x;
         Camera.setTarget((Sprite) null);
         // Resetting the target recenters the camera, so the x position is saved before and
         // restored after, which avoids a jump.
         Camera.setTarget(player);
         Camera.position.x = cameraX;
      }

      if (map.enemies != null) {
         for (int i = 0; i < map.enemies.length; i++) {
            TextStyle spawn;
            // Both ends are inclusive, so an entity exactly on a boundary is placed in both
            // neighbouring segments.
            if ((spawn = map.enemies[i]).offsetX >= left && spawn.offsetX <= right) {
               spawn.extra = (short)i;
               int shift = 0;
               if (segment % 2 == 0) {
                  shift = baseX;
               } else {
                  shift = baseX + GameUtils.scale(80);
               }

               // The spawn record is shifted only while the enemy is built and is shifted back
               // afterwards, so the map data stays the same for later segments and loops.
               spawn.offsetX -= left;
               spawn.offsetX += shift;
               Actor enemy = createEnemy(spawn);
               spawn.offsetX += left;
               spawn.offsetX -= shift;
               if (segment % 2 == 1) {
                  enemy.setInactive(true);
               }

               addActive((Object) enemy);
            }
         }
      }

      if (map.items != null) {
         for (int i = 0; i < map.items.length; i++) {
            Pose pose;
            if ((pose = map.items[i]).x >= left && pose.x <= right) {
               Sprite item = new ItemActor(map.items[i].kind, map.items[i].x, map.items[i].y, i);
               int shift = 0;
               if (segment % 2 == 0) {
                  shift = baseX;
               } else {
                  shift = baseX + GameUtils.scale(80);
               }

               // Items are built at their map position and then moved, so the map item itself is
               // never changed.
               item.posX -= left;
               item.posX += shift;
               ItemActor prize = (ItemActor) item;
               if (items == null) {
                  items = new Vector();
               }

               items.addElement(prize);
            }
         }
      }

   }

   /**
    * Returns true only when the actor's priority is in persistentTypes; an empty activeActors list
    * makes it false whatever the priority.
    */
   public static boolean isPersistent(Actor actor) {
      if (actor != null && GameUtils.hasElements(activeActors)) {
         for (int i = 0; i < persistentTypes.length; i++) {
            if (((Sprite) actor).priority == persistentTypes[i]) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Rebuilds the enemies from the map and adds to the active list those whose priority is in the
    * loop's group, moved by loop times the map width. For example, loop 5 uses group 5 % 4 = 1,
    * priorities 1 and 15, shifted by five map widths. Loop 0 also adds every enemy at y 168 or
    * below and builds the items. Later loops re-create only the high items, and only while
    * progress is below 9.
    */
   public static void spawnLoop(int loop) {
      if (enemies != null) {
         enemies.removeAllElements();
      }

      spawnEnemies(true);
      if (GameUtils.hasElements(enemies) && activeActors == null) {
         activeActors = new Vector();
      }

      int length = loopGroups.length;
      for (int i = 0; i < loopGroups[loop % length].length; i++) {
         for (int j = 0; j < enemies.size(); j++) {
            Sprite enemy;
            if ((enemy = (Actor) enemies.elementAt(j)).priority == loopGroups[loop % length][i]) {
               enemy.posX += loop * map.getPixelWidth();
               addActive((Object) enemy);
            }
         }
      }

      if (loop == 0) {
         for (int i = 0; i < enemies.size(); i++) {
            Actor enemy;
            if (((Sprite)(enemy = (Actor) enemies.elementAt(i))).posY >= 168) {
               addActive((Object) enemy);
            }
         }

         createItems();
         return;
      }

      if (progress < 9) {
         for (int i = 0; i < map.items.length; i++) {
            if (map.items[i].y < itemMaxY) {
               byte kind = map.items[i].kind;
               // Kind-2 items stop coming back once the player has 30 bounces, and kind-1 items
               // once it has 6 stomps.
               if ((player.bounceCount < 30 || kind != 2) && (player.stompCount < 6 || kind != 1)) {
                  ItemActor prize = new ItemActor(map.items[i].kind, map.items[i].x + loop * map.getPixelWidth(), map.items[i].y, i);
                  items.addElement(prize);
               }
            }
         }
      }

   }

   public static void setStage(int stageId) {
      stage = (byte)stageId;
   }

   private static void updatePlayer() {
      if (getPlayer() != null) {
         getPlayer().update();
      }

   }

   public static int getStage() {
      return stage;
   }

   /**
    * Converts pixel coordinates to collision cells by integer division before the lookup.
    */
   public static short tileAtPixel(int x, int y) {
      return tileAt(x / TileMap.collisionTileWidth, y / TileMap.collisionTileHeight);
   }

   // Looping stages wrap the coordinates around the map.
   public static short tileAt(int col, int row) {
      // Outside a normal map every cell reads 255, the same value initScrollStage writes as a
      // floor.
      if (!wrapping && !scrolling) {
         if (col >= 0 && col < map.collisionWidth && row >= 0 && row < map.collisionHeight) {
            return map.collisionGrid[col][row];
         }

         return 255;
      }

      // Only one map size is added to a negative index. For example, with a width of 100, column
      // -1 becomes 99. An index below minus the size stays negative after %, and the method
      // returns 0.
      if (col < 0) {
         col += map.collisionWidth;
      }

      int wrappedCol = col % map.collisionWidth;
      if (row < 0) {
         row += map.collisionHeight;
      }

      int wrappedRow = row % map.collisionHeight;
      if (wrappedCol >= 0 && wrappedRow >= 0) {
         return map.collisionGrid[wrappedCol][wrappedRow];
      }

      return 0;
   }

   /**
    * Needs a dialog controller; it always returns false.
    */
   public static boolean processDialog() {
      dialog.process();
      return false;
   }

   /**
    * Translates each set bit of the input into one or more bits of the game's key mask by fixed
    * pairs. For example, 4 | 8 gives 1040 | 4128 = 5168.
    */
   public static int mapKeys(int key) {
      int result = 0;
      if ((key & 4) != 0) {
         result = 1040;
      }

      if ((key & 8) != 0) {
         result |= 4128;
      }

      if ((key & 1) != 0) {
         result |= 260;
      }

      if ((key & 2) != 0) {
         result |= 16392;
      }

      if ((key & 256) != 0) {
         result |= 2112;
      }

      if ((key & 64) != 0) {
         result |= 8192;
      }

      if ((key & 16) != 0) {
         result |= 128;
      }

      if ((key & 128) != 0) {
         result |= 32768;
      }

      if ((key & 32) != 0) {
         result |= 512;
      }

      if ((key & 512) != 0) {
         result |= 65536;
      }

      return result;
   }

   /**
    * Wraps indices at or beyond the map size with %, but does not wrap negative indices.
    */
   public static void setTile(int col, int row, short value) {
      if (map != null && map.collisionGrid != null) {
         map.collisionGrid[col % map.collisionWidth][row % map.collisionHeight] = value;
      }

   }

   /**
    * Bits 2 and 131072 are always added, so setKeyMask(0) still leaves those two enabled.
    */
   public static void setKeyMask(int keys) {
      GameScreen.keyMask = keys | 2 | 131072;
   }

   /**
    * Stage 2 gets an ExitActor, stage 0 an IntroScene and stage 9 a BossScene; other stages get a
    * DragonState only when scrolling. Otherwise stageActor is left as it is, which callers have
    * already set to null.
    */
   private static void createStageActor() {
      if (stage == 2) {
         stageActor = new ExitActor(scene, player);
         return;
      }

      if (stage == 0) {
         stageActor = new IntroScene(player);
         return;
      }

      if (stage == 9) {
         stageActor = new BossScene(player, scene.bossData);
         return;
      }

      if (scrolling) {
         stageActor = new DragonState(player);
      }
   }

   /**
    * Each frame: counts time and handles time-up, grants extra lives, updates the stage actor and
    * dialog, then either runs actors, player and stage exits, or, while paused or in an active
    * dialog, holds input and only updates the player.
    */
   public static void update() {
      frameCount++;
      // Once the remaining frames reach zero, time-up is set and the scene, player and every
      // active and extra actor are notified.
      if (!timerPaused) {
         elapsedTicks++;
         if (timeLimit() - elapsedTicks <= 0) {
            timeUp = true;
            scene.enterState(32);
            if (player != null) {
               player.onTimeUp();
            }

            if (GameUtils.hasElements(activeActors)) {
               for (int i = 0; i < activeActors.size(); i++) {
                  Sprite actor;
                  (actor = (Sprite) activeActors.elementAt(i)).onTimeUp();
               }
            }

            if (GameUtils.hasElements(extraActors)) {
               for (int i = 0; i < extraActors.size(); i++) {
                  Sprite actor;
                  (actor = (Sprite) extraActors.elementAt(i)).onTimeUp();
               }
            }
         }
      }

      int currentScore;
      // For example, with a limit of 10000, reaching 30000 adds a life, saves it and moves the
      // target to 40000. At 9 lives the count does not change, so the target stays the same and
      // the check repeats.
      if ((currentScore = score) >= nextLifeScore) {
         byte previousLives = lives;
         lives = ++lives >= 9 ? (byte) 9 : lives;
         if (previousLives < lives) {
            GameScreen.playerData[7] = lives;
            GameScreen.saveSlotData();
            nextLifeScore += Tuning.scoreLimits[GameScreen.levelIndex];
            extraLifeTimer = 1;
         }
      }

      if (stageActor != null) {
         stageActor.update();
      }

      if (dialog != null) {
         dialog.process();
         dialog.update();
      }

      boolean running = !paused;
      if (running && (dialog == null || !dialog.isActive())) {
         if (!frozen) {
            // Normal stages rebuild the active list every frame from the enemies near the view,
            // after spawning any newly near ones.
            if (!wrapping && !scrolling && !bossStage) {
               activeActors.removeAllElements();
               spawnEnemies(false);

               for (int i = enemies.size() - 1; i >= 0; i--) {
                  Actor enemy;
                  // Enemies are walked from the end, so removing a finished one never skips the
                  // next.
                  if ((enemy = (Actor) enemies.elementAt(i)).isVisible()) {
                     enemies.removeElementAt(i);
                     enemy.releaseSprite();
                  } else if (isNearView(enemy.posX, enemy.posY)) {
                     activeActors.addElement(enemy);
                  }
               }
            }

            if (GameUtils.hasElements(activeActors)) {
               for (int i = activeActors.size() - 1; i >= 0; i--) {
                  Actor actor;
                  (actor = (Actor) activeActors.elementAt(i)).update();
                  // In looping and boss stages the active list is kept, so finished actors are
                  // removed here right after their update.
                  if ((wrapping || scrolling || bossStage) && actor.isVisible()) {
                     activeActors.removeElementAt(i);
                     actor.releaseSprite();
                  }
               }
            }

            updatePlayer();
            // Stage exit rules run only while the scene is in state 1.
            if (scene.getState() == 1) {
               switch (stage) {
                  case 1:
                     // After the stage-1 exit, the player walks right on its own; within 20 pixels
                     // of the map's right edge the scene moves to state 23.
                     if (stageCleared && player.getPendingMove() == 3) {
                        if (((Sprite) player).posX >= map.getPixelWidth() - 20) {
                           player.clearPendingMove();
                           player.alive = true;
                           scene.enterState(23);
                        }

                        return;
                     }

                     // Progress is held at 3 here, and from then on each frame checks the first
                     // exit box.
                     if (progress >= 3) {
                        progress = 3;
                        checkExit(exitAreas[0]);
                        return;
                     }
                     break;
                  case 2: {
                     // Once cleared, the scene moves on as soon as the player is back on draw
                     // layer 0.
                     if (stageCleared) {
                        if (player.drawLayer == 0) {
                           scene.enterState(23);
                           return;
                        }

                        break;
                     }

                     int[] required = requiredIds[0];
                     // The exit opens only once every required id has been cleared.
                     boolean allCleared = false;
                     if (GameUtils.hasElements(clearedIds)) {
                        allCleared = true;
                        for (int i = 0; i < required.length; i++) {
                           boolean found = false;

                           for (int j = 0; j < clearedIds.size(); j++) {
                              if (required[i] == ((Integer) clearedIds.elementAt(j)).intValue()) {
                                 found = true;
                                 break;
                              }
                           }

                           if (!found) {
                              allCleared = false;
                              break;
                           }
                        }
                     }

                     // When the player reaches the second exit box, its automatic move and
                     // horizontal speed are stopped.
                     if (allCleared) {
                        boolean reached;
                        if (reached = checkExit(exitAreas[1])) {
                           player.clearPendingMove();
                           ((Sprite) player).velX = 0;
                        }

                        return;
                     }
                     break;
                  }
                  // At progress 9 the stage is marked cleared and the player sets up its respawn
                  // point.
                  case 6:
                     if (!stageCleared) {
                        if (progress >= 9) {
                           progress = 9;
                           stageCleared = true;
                           player.spawnRespawnPoint();
                           return;
                        }

                        break;
                     }

                     // Finds, from index 1, the respawn point whose y equals the tracked enemy's
                     // y. If none matches, i ends at the array length. When the player's top is at
                     // or above speedTable2[i], pending move 5 starts.
                     if (player.getPendingMove() == 0) {
                        int marker = 0;
                        int i;
                        for (i = 1; i < player.respawnPoints.length && ((Sprite) trackedEnemy).posY != player.respawnPoints[i][1]; i++) {
                        }

                        if (((Sprite) player).posY + player.getBounds()[1] <= player.speedTable2[i]) {
                           player.setPendingMove((byte)5);
                        }

                        return;
                     }

                     // Once the player is fully above the top edge, the scene moves to state 23
                     // and the player is moved off-screen.
                     if (((Sprite) player).posY + player.bounds[1] <= 0) {
                        scene.enterState(23);
                        ((Sprite) player).posY = -100;
                     }
                     break;
                  default:
                     break;
               }
            }
         }

         return;
      }

      // Paused or in an active dialog: input is cleared and the player frozen, but the player
      // still updates unless frozen, and an automatic move 3 is dropped.
      InputKeys.clear();
      if (player != null) {
         player.freeze();
      }

      if (!frozen) {
         updatePlayer();
         if (player != null && player.getPendingMove() == 3) {
            player.clearPendingMove();
         }
      }
   }

   /**
    * Copies the player's bounds so its own array stays the same, moves the copy to world
    * coordinates and tests it against the area. Only a player on draw layer 0 counts. On a hit it
    * starts the automatic walk, locks the keys to the always-on bits and marks the stage cleared.
    */
   private static boolean checkExit(short[] area) {
      if (player.drawLayer == 0 && player != null && player.getBounds() != null) {
         short[] box = new short[4];
         System.arraycopy(player.getBounds(), 0, box, 0, box.length);
         box[0] += ((Sprite) player).posX;
         box[1] += ((Sprite) player).posY;
         if (GameUtils.overlaps(box, area)) {
            player.setPendingMove((byte)3);
            setKeyMask(0);
            stageCleared = true;
            return true;
         }
      }

      return false;
   }

   public static void hideActive() {
      setActiveHidden(true);
   }

   /**
    * Walks the active list and sets each actor's animator hidden or shown.
    */
   private static void setActiveHidden(boolean hidden) {
      if (activeActors != null) {
         for (int i = activeActors.size() - 1; i >= 0; i--) {
            Sprite actor;
            (actor = (Sprite) activeActors.elementAt(i)).animator.setHidden(hidden);
         }
      }

   }

   public static void showActive() {
      setActiveHidden(false);
   }

   /**
    * Releases and removes each non-null entry from the end; null entries stay in the list.
    */
   public static void releaseActors(Vector actors) {
      if (GameUtils.hasElements(actors)) {
         for (int i = actors.size() - 1; i >= 0; i--) {
            Sprite actor;
            if ((actor = (Sprite) actors.elementAt(i)) != null) {
               actor.releaseSprite();
               actors.removeElementAt(i);
            }
         }
      }

   }

   /**
    * Only drops the references, so the images can be collected.
    */
   private static void clearImages(ImageWrapper[] images) {
      if (images != null) {
         for (int i = images.length - 1; i >= 0; i--) {
            images[i] = null;
         }
      }

   }

   public static void releaseAnimation(AiState animation) {
      if (animation != null) {
         animation.release();
      }

   }

   public static void releaseResource(ResourceFile resource) {
      if (resource != null) {
         resource.dispose();
      }

   }

   public static void releaseActor(Sprite actor) {
      if (actor != null) {
         actor.releaseSprite();
      }

   }

   public static void releaseAnimations(AiState[] animations) {
      if (animations != null) {
         for (int i = animations.length - 1; i >= 0; i--) {
            releaseAnimation(animations[i]);
         }
      }

   }

   /**
    * Frees what belongs to one attempt: items, enemies, player, images and actor lists. Resources
    * and HUD animations are kept; dispose frees those as well.
    */
   private static void releaseStage() {
      releaseActors(items);
      items = null;
      if (activeActors != null) {
         activeActors.removeAllElements();
      }

      if (enemies != null) {
         for (int i = enemies.size() - 1; i >= 0; i--) {
            Sprite enemy = (Sprite) enemies.elementAt(i);
            enemies.removeElementAt(i);
            enemy.releaseSprite();
         }
      }

      releaseActor(player);
      player = null;
      background = null;
      backgroundLayer = null;
      overlay = null;
      releaseActors(effects);
      effects = null;
      releaseActors(extraActors);
      extraActors = null;
      releaseActors(projectiles);
      projectiles = null;
      releaseActor(stageActor);
      stageActor = null;
      releaseActor(trackedEnemy);
      trackedEnemy = null;
      if (anchor != null) {
         anchor.setPosition(0, 0);
      }

      System.gc();
   }

   /**
    * Frees everything a stage loaded, including camera, map sprites, monster and shared resources,
    * HUD and dialog, and restores the default key mask. startNextStage runs it before the next
    * stage loads.
    */
   public static void dispose() {
      Camera.dispose();
      releaseAnimations(stageSprites);
      stageSprites = null;
      releaseAnimation(stageMarker);
      stageMarker = null;
      releaseResource(stageResource);
      stageResource = null;
      releaseStage();
      clearImages(soulImages);
      soulImages = null;
      releaseMonsters();
      if (sharedResources != null) {
         for (int i = 0; i < sharedResources.length; i++) {
            releaseResource(sharedResources[i]);
            sharedResources[i] = null;
         }

         sharedResources = null;
      }

      releaseAnimations(weaponHud);
      weaponHud = null;
      clearImages(digitImages);
      digitImages = null;
      releaseAnimations(hudSprites);
      hudSprites = null;
      itemIcon = null;
      if (dialog != null) {
         dialog.release();
         dialog = null;
      }

      overlayShown = false;
      setKeyMask(GameScreen.defaultKeys);
      wrapBackground = null;
      scrollBackground = null;
   }

   /**
    * Fills the view with a solid color, then tiles the overlay across it horizontally; viewWidth /
    * width + 1 copies cover a partial last tile.
    */
   private static void drawWater(GameGraphics g, int x, int y) {
      g.setRgb(40, 41, 51);
      g.fillRect(0, 0, Tuning.viewWidth, Tuning.viewHeight);
      int width = overlay.getWidth();

      for (int i = 0; i < Tuning.viewWidth / width + 1; i++) {
         g.drawSprite(overlay, x + i * width, y, 36);
      }

   }

   /**
    * Draws in layers: background for the stage style, an early stage actor, active actors, player,
    * effects, extra actors, items, projectiles, HUD, then the late stage actor and dialog.
    * Exceptions while drawing the background are ignored, so the rest still draws.
    */
   public static void draw(GameGraphics g) {
      if (!wrapping && !scrolling) {
         Camera.scrollClamp();
      } else {
         Camera.scrollFollow();
      }

      try {
         // Stage 2 chooses a background by camera position: near the top it shows the water scene,
         // near the right end it shows the side view, and otherwise only the base image.
         if (stage == 2) {
            int waterTop = GameUtils.scale(300);
            if (Camera.getPosition().y <= waterTop) {
               int visible;
               // The clip keeps the background below the water line, which sits waterTop pixels
               // down the map.
               if ((visible = Camera.getPosition().y + Tuning.viewHeight - waterTop) >= 0) {
                  g.setClip(0, waterTop - Camera.getPosition().y, Tuning.screenWidth, Tuning.screenHeight);
                  GameUtils.drawFrame(g, background, 0, waterTop - Camera.getPosition().y - 80, 0);
                  g.setClip(0, 0, Tuning.screenWidth, Tuning.screenHeight);
                  // The water strip rises while the player moves up and sinks back otherwise, but
                  // never below 0; on draw layer 0 it stays at 0.
                  if (((Sprite) player).velY < 0) {
                     waterOffset += 2;
                  } else {
                     waterOffset -= 2;
                  }

                  waterOffset = waterOffset < 0 ? 0 : waterOffset;
                  if (player.drawLayer == 0) {
                     waterOffset = 0;
                  }

                  drawWater(g, 0, waterOffset + Tuning.viewHeight);
                  g.drawSprite(backgroundLayer, 0, 0, 0);
               } else {
                  drawWater(g, 0, Tuning.viewHeight);
                  g.drawSprite(backgroundLayer, 0, 0, 0);
               }
            } else if (Camera.getPosition().x + Tuning.viewWidth >= 20 * TileMap.collisionTileWidth) {
               int edge = Camera.getPosition().x + Tuning.viewWidth - 20 * TileMap.collisionTileWidth;
               drawWater(g, Tuning.viewWidth - edge, Tuning.viewHeight);
               GameUtils.drawFrame(g, backgroundLayer, Tuning.viewWidth - edge, 0, 0);
               GameUtils.drawFrame(g, background, -edge, 0, 0);
            } else {
               GameUtils.drawFrame(g, background, 0, 0, 0);
            }
         } else {
            if (background != null) {
               if (stage != 7 && stage != 8 && stage != 9) {
                  if (stage == 0) {
                     g.drawSprite(background, Tuning.viewWidth, 0, 24);
                  } else {
                     g.drawSprite(background, 0, 0, 0);
                  }
               } else {
                  // Stages 7 to 9 center the background vertically, fill the bands above and below
                  // with solid colors, and add a mirrored copy to the right, plus a third copy
                  // when the view is wider than two images.
                  int band = Tuning.viewHeight - background.getHeight() >> 1;
                  g.setRgb(175, 69, 134);
                  g.fillRect(0, 0, Tuning.viewWidth, band + 1);
                  g.setRgb(126, 50, 73);
                  g.fillRect(0, Tuning.viewHeight - band, Tuning.viewWidth, band + 1);
                  g.drawSprite(background, 0, Tuning.viewHeight >> 1, 6);
                  g.drawSpriteTransformed(background, 0, 0, background.getWidth(), background.getHeight(), 2, background.getWidth(), Tuning.viewHeight >> 1, 6);
                  if (Tuning.viewWidth > 2 * background.getWidth()) {
                     g.drawSprite(background, 2 * background.getWidth(), Tuning.viewHeight >> 1, 6);
                  }
               }
            }

            if (overlay != null && overlay != null) {
               // Places the overlay so that it ends at the map's horizontal middle, and draws a
               // mirrored copy starting there, moving with the camera.
               int overlayX = (map.getPixelWidth() >> 1) - overlay.getWidth() - Camera.position.x;
               g.drawSprite(overlay, overlayX, 80, 0);
               g.drawSpriteTransformed(overlay, 0, 0, overlay.getWidth(), overlay.getHeight(), 2, overlayX + overlay.getWidth(), 80, 0);
            }
         }

         if (stage == 2 && stageActor != null) {
            stageActor.draw(g);
         }

         if (scrolling) {
            // Brings the shake offset into 0 to 89 for tiling; for example, -30 becomes 60.
            while (Camera.shake < 0) {
               Camera.shake += 90;
            }

            int shift = Camera.shake % 90;
            int count = Tuning.viewWidth / 90 + 2;

            for (int i = 0; i < count; i++) {
               g.drawSprite(scrollBackground, -shift + i * 90, 10, 0);
            }

            Camera.shake += scrollSpeed;
            if (player != null) {
               player.drawBackground(g);
            }
         } else if (wrapping) {
            int width = wrapBackground.getWidth();
            int cameraX;
            // Adds whole image widths until the camera x is not negative, so % gives a shift
            // between 0 and the width.
            for (cameraX = Camera.position.x; cameraX < 0; cameraX += width) {
            }

            int shift = cameraX % width;

            for (int i = -1; i < Tuning.viewWidth / width + 2; i++) {
               g.drawSprite(wrapBackground, -shift + width * i, 108 - Camera.position.y, 0);
            }

            Camera.renderMap(g);
            if (player != null) {
               player.drawLoopingBackground(g);
            }
         } else {
            Camera.renderBackground(g, 0, 0);
         }
      } catch (Exception e) {
      }

      // A stage actor that is not hittable is drawn under the actors; otherwise it is drawn after
      // the HUD. Stage 2 draws its actor earlier, and stages 0 and 5 never draw it early.
      boolean drawnEarly = stageActor != null && stage != 0 && stage != 5 && stage != 2 && !stageActor.isHittable();
      if (drawnEarly) {
         stageActor.draw(g);
      }

      drawQueue.removeAllElements();
      if (GameUtils.hasElements(activeActors)) {
         for (int i = activeActors.size() - 1; i >= 0; i--) {
            Sprite actor;
            (actor = (Sprite) activeActors.elementAt(i)).draw(g);
         }
      }

      if (player != null) {
         player.draw(g);
      }

      drawAndPrune(g, effects);
      drawAndPrune(g, extraActors);
      if (GameUtils.hasElements(items)) {
         for (int i = 0; i < items.size(); i++) {
            Sprite item;
            if (isNearView(((Sprite)(item = (ItemActor) items.elementAt(i))).posX, item.posY)) {
               item.draw(g);
            }
         }
      }

      if (GameUtils.hasElements(projectiles)) {
         for (int i = 0; i < projectiles.size(); i++) {
            Projectile projectile;
            if (isNearView(GameUtils.toPixels(((Sprite)(projectile = (Projectile) projectiles.elementAt(i))).posX), GameUtils.toPixels(((Sprite) projectile).posY))) {
               projectile.draw(g);
            }
         }
      }

      if (wrapping) {
         player.drawEnemies(g);
      }

      if (showHud) {
         if (showWeaponHud) {
            if (weaponHud != null) {
               // While a level-up animation plays it replaces the whole weapon HUD; the weapon is
               // cleared when the animation reports active.
               if (levelUpWeapon >= 0) {
                  weaponHud[3].drawAt(g, 0, Tuning.viewHeight);
                  weaponHud[3].advance();
                  if (weaponHud[3].isActive()) {
                     levelUpWeapon = -1;
                  }
               } else {
                  weaponHud[0].drawAt(g, 0, Tuning.viewHeight);
                  weaponHud[0].advance();
                  if (weaponLevels[player.getLevel()] < 3) {
                     // Clips the bar to the share of experience toward the next level across 36
                     // pixels; for example, 3 out of 12 gives 9 pixels. At level 3 no clip is set
                     // and the bar draws whole.
                     int barWidth = 36 * weaponExp[player.getLevel()] / Tuning.ladderRows[player.getLevel()][weaponLevels[player.getLevel()] + 1];
                     g.setClip(13, Tuning.viewHeight - 5, barWidth, 6);
                  }

                  weaponHud[2].drawAt(g, 0, Tuning.viewHeight);
                  weaponHud[2].advance();
                  g.setClip(0, 0, Tuning.screenWidth, Tuning.screenHeight);
                  weaponHud[1].drawAt(g, 0, Tuning.viewHeight);
                  weaponHud[1].advance();
                  weaponHud[4].drawAt(g, 0, Tuning.viewHeight);
                  weaponHud[4].advance();
               }
            }

            if (levelUpShowing) {
               levelUpTimer++;
               // The text blinks, shown during every other 500 ms interval of the system clock.
               if (System.currentTimeMillis() / 500L % 2L == 0L) {
                  g.setColor(16777215);
                  // Reads the weapon back out of bits 8 to 14 to pick its name text.
                  int weapon = (levelUpTimer & 0x7f00) >> 8;
                  int centerY = Tuning.viewHeight >> 1;
                  g.setColor(16777215);
                  g.drawText(GameScreen.texts[weapon + 59] + "升级了!", Tuning.viewWidth >> 1, centerY, 17);
               }

               int elapsed;
               if ((elapsed = levelUpTimer & 0x7f) >= 20) {
                  levelUpTimer = 0;
                  levelUpShowing = false;
               }
            }

            if (saveNoticeTimer > 0) {
               GameScene.drawSaved(g);
               if (++saveNoticeTimer >= 32) {
                  saveNoticeTimer = 0;
               }
            }

            if (extraLifeTimer > 0) {
               if (++extraLifeTimer >= 20) {
                  extraLifeTimer = 0;
               }

               g.setColor(16777215);
               g.drawText("加了一条命", Tuning.halfWidth, 65, 17);
            }
         }

         // For example, 125 seconds left gives 2 minutes and 5 seconds, so digits 0, 2, 10, 0, 5.
         // The loop starts at 1, so the tens of minutes are not drawn. Each digit is a 7-pixel
         // slice of one strip, with 10 used as the separator glyph.
         int remaining = timeLimit() - elapsedTicks;
         if (!timerPaused && remaining >= 0) {
            int totalSeconds = remaining / GameScreen.fps;
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60 % 60;
            digits[0] = minutes / 10;
            digits[1] = minutes % 10;
            digits[2] = 10;
            digits[3] = seconds / 10;
            digits[4] = seconds % 10;
            int timerX = -14 + Tuning.halfWidth;

            for (int i = 1; i < 5; i++) {
               if (digitImages != null) {
                  g.drawSpriteTransformed(digitImages[0], digits[i] * 7, 0, 7, 7, 0, timerX + 7 * (i - 1), 40, 20);
               }
            }
         }

         // Drawn from the right, one 9-pixel glyph per digit; do-while makes a score of 0 still
         // show one digit.
         if (stage > 0) {
            int shown = score >= 999999 ? 999999 : score;
            int x = Tuning.screenWidth - 4;
            int rest = shown;

            do {
               int digit = rest % 10;
               rest /= 10;
               g.drawSpriteTransformed(digitImages[1], digit * 9, 0, 9, 11, 0, x, 2, 24);
               x -= 9;
            } while (rest > 0);
         }

         // digits[0] is drawn rightmost, so the row reads progress, separator, target, with a
         // target of 3 or 9 in wrapping stages.
         if (showCounter) {
            int x = Tuning.screenWidth - 4;
            digits[0] = 3;
            if (wrapping) {
               digits[0] = 9;
            }

            digits[1] = 10;
            digits[2] = progress % 10;
            if (progress >= 10) {
               progress = 9;
               digits[1] = 10;
               digits[2] = progress % 10;
            }

            for (int i = 0; i < 3; i++) {
               g.drawSpriteTransformed(digitImages[4], digits[i] * 11, 0, 11, 12, 0, x - i * 11, 23, 24);
            }

            if (!iconHidden) {
               g.drawSprite(itemIcon, x - 33 - 8 + 6, 34, 40);
            }
         }

         int barWidth = 0;
         int energy;
         // The bars draw only while the player has energy; at 0 the HUD switches to row 3 and
         // plays it.
         if ((energy = getPlayer().energy) > 0) {
            // The shown energy drains towards the real value.
            if (displayedEnergy > energy) {
               // For example, shown 100 and real 50 gives 90, then 82, and so on, never dropping
               // below the real value. The width is scaled to 60 pixels of the level's maximum.
               displayedEnergy -= (displayedEnergy - energy) / 5;
               displayedEnergy = displayedEnergy < energy ? energy : displayedEnergy;
               barWidth = displayedEnergy * 60 / Tuning.maxEnergy[GameScreen.levelIndex];
            }

            hudSprites[1].drawAt(g, 0, 0);
            hudSprites[1].advance();
            if (displayedEnergy > energy) {
               g.setClip(37, 7, barWidth, 5);
               hudSprites[0].setRow(2);
               hudSprites[0].drawAt(g, 0, 0);
               g.setClip(0, 0, Tuning.screenWidth, Tuning.screenHeight);
            }

            // The real energy bar is drawn over the draining one, clipped to its own share of 60
            // pixels.
            g.setClip(37, 7, energy * 60 / Tuning.maxEnergy[GameScreen.levelIndex], 5);
            hudSprites[0].setRow(1);
            hudSprites[0].drawAt(g, 0, 0);
            g.setClip(0, 0, Tuning.screenWidth, Tuning.screenHeight);
            // Shows the separator glyph and the last digit of lives.
            if (lives >= 0) {
               digits[0] = 10;
               digits[1] = lives % 10;

               for (int i = 0; i < 2; i++) {
                  g.drawSpriteTransformed(digitImages[3], digits[i] * 11, 0, 11, 12, 0, 33 + i * 11, 16, 20);
               }
            }
         } else {
            if (hudSprites[0].getRow() != 3) {
               hudSprites[0].setRow(3);
               hudSprites[0].setReverse(false);
            }

            hudSprites[0].drawAt(g, 0, 0);
            hudSprites[0].advance();
         }

         hudSprites[3].drawAt(g, Tuning.viewWidth - 16, Tuning.viewHeight - 1);
         hudSprites[3].advance();
      }

      if (stageActor != null && !drawnEarly && stage != 2) {
         stageActor.draw(g);
      }

      if (dialog != null) {
         dialog.draw(g);
      }

   }

   /**
    * Minutes for the stage converted to frames; for example, a limit of 5 gives 5 * 60 * fps.
    */
   private static int timeLimit() {
      return timeLimits[stage] * 60 * GameScreen.fps;
   }

   /**
    * Zeroes lives, score and time, restores full energy, and saves the weapons with them in the
    * same save.
    */
   public static void resetLives() {
      GameScreen.playerData[7] = 0;
      GameScreen.playerData[19] = Tuning.maxEnergy[GameScreen.levelIndex];
      GameScreen.playerData[8] = 0;
      GameScreen.playerData[6] = 0;
      saveWeapons();
      GameScreen.saveSlotData();
   }

   /**
    * Below zero lives, the save is reset and the scene goes to state 21. Otherwise full energy is
    * saved, the elapsed time is zeroed only after a time-up, and the scene returns to state 1.
    */
   public static void loseLife() {
      if (--lives < 0) {
         resetLives();
         scene.enterState(21);
         return;
      }

      GameScreen.playerData[7] = lives;
      GameScreen.playerData[19] = Tuning.maxEnergy[GameScreen.levelIndex];
      if (timeUp) {
         GameScreen.playerData[6] = 0;
      }

      saveWeapons();
      GameScreen.saveSlotData();
      scene.enterState(1);
      if (player != null) {
         player.resetCounters();
      }

   }
}
