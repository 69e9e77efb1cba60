/*
 * Runs a stage's enemy waves and end sequence as a static state machine advanced once per frame by
 * update(). loadStage reads wave data and starts in state 9 or 0. State 0 releases waves of Walker
 * actors into StageManager.actors on timers. Once every wave is out and the field is empty, the
 * stage either scrolls to the map end and spawns a Boss (states 2 then 1) or sends eventSink state
 * 23 and runs an end state (7 or 8). A second list, sprites, is updated and hit-tested against the
 * actors. All of this is static, so loadStage or reset must run before each new stage.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

final class BattleSystem implements GameConstants
{    
    /**
     * Number of waves the timer may release; loadStage lowers it by one for stage 8.
     */
    private static int waveCount = 0;
    private static int waveIndex = 0;
    /**
     * Per wave: when true, the wave waits for an empty StageManager.actors and its delay counts
     * from the moment the field empties.
     */
    private static boolean[] waveFlags = null;
    /**
     * Per-wave delay in frames: the file's byte multiplied by GameCore.frameRate.
     */
    private static int[]     waveDelays = null;
    public static SpriteSheet    shootSheet = null;
    /**
     * Phase: 9 walk-in, 0 waves, 2 scroll to the map end, 1 after the Boss spawns, 7 and 8 after
     * eventSink is sent state 23.
     */
    private static byte          state = 0;
    /**
     * Cleared by isScrolling when the camera reaches the map's right end in state 2; loadStage and
     * reset set it again.
     */
    private static boolean       active = true;
    private static int           delayTimer = 0;
    /**
     * Walkers for each wave, indexed by the file's 1-based wave number minus one.
     */
    private static Vector[]      waveSpawns = null;
    public static Vector        sprites = null; 
    private static GameCanvas    eventSink;
    private static int           frameCount = 0;

    /**
     * Loads the sheet only once; it stays until reset() disposes it.
     */
    public static void loadShootSprite()
    {
        if(shootSheet == null)
        {
            shootSheet = new SpriteSheet();
            shootSheet.load("/p/pshoot.dat", null, null);
        }
    }
    

    /**
     * True only for state 1, 7 or 8 with active cleared; for example, state 1 with active false
     * gives true, and state 0 always gives false.
     */
    public static boolean isRunning() {
        return !(state != 1 && state != 8 && state != 7 || active);
    }

    /**
     * Order per frame: advance the current state, resolve hits between actors and sprites, then
     * run the one-time end checks, which return right after switching state.
     */
    public static void update() {
        switch (state) {
            case 0:
                delayTimer++;
                if (waveIndex < waveCount) {
                    // A flagged wave holds the timer at zero while any actor is alive.
                    if (waveFlags[waveIndex]) {
                        boolean isIdle = StageManager.actors == null || StageManager.actors.size() == 0;
                        if (isIdle) {
                            if (delayTimer >= waveDelays[waveIndex]) {
                                spawnWave();
                            }
                        } else {
                            delayTimer = 0;
                        }
                    } else if (delayTimer >= waveDelays[waveIndex]) {
                        spawnWave();
                    }
                }
                updateSprites();
                // All waves out and the field empty: stage type 3 moves on to scrolling, and every
                // sprite is released.
                if (isWaveCleared()) {
                    if (StageManager.getStageType() == 3) {
                        state = 2;
                    }
                    if (GameUtils.isNotEmpty(sprites)) {
                        while (sprites.size() > 0) {
                            Creature creature = (Creature) sprites.elementAt(0);
                            sprites.removeElementAt(0);
                            creature.release();
                        }
                    }
                }
                break;
            case 1:
                updateSprites();
                // After isScrolling has cleared active, the camera is frozen on every frame of
                // this state.
                if (!active) {
                    Camera.setFrozen(true);
                }
                break;
            case 2:
                frameCount++;
                StageManager.flyingPlayer.setState((byte)0);
                // isScrolling runs first so it can clear active at the map end. The stage then
                // loads map -1 and places a Boss 20 pixels past the right screen edge, which
                // starts state 1.
                if (!isScrolling() && isReadyToEnd()) {
                    StageManager.unloadStageMap();
                    StageManager.loadStage((byte)-1);
                    StageManager.disposeParticles();
                    StageManager.refreshEffects();
                    state = 1;
                    Boss boss = new Boss(GameConstants.WIDTH + 20, Camera.position.offsetY + 156 - 30, (byte)8, 268);
                    StageManager.addPendingSprite(boss);
                    final Actor player = StageManager.flyingPlayer;
                    if (player.sprite != null) {
                        player.sprite.setPaused(false);
                    }
                }
                break;
            case 7:
                StageManager.flyingPlayer.setState((byte)0);
                StageManager.flyingPlayer.flagSpriteDirty();
                // Waits for canvas state 22 with no active effect, then moves the player 8 right
                // and 13 down per frame. At posY 320 the player is marked dead and the canvas goes
                // to state 17.
                if (StageManager.gameCanvas.getState() == 22 && StageManager.effectManager.getNodeId() == -1) {
                    StageManager.flyingPlayer.frozen = true;
                    StageManager.flyingPlayer.posX += 8;
                    ((Actor)StageManager.flyingPlayer).posY += 13;
                    if (((Actor)StageManager.flyingPlayer).posY >= 320) {
                        StageManager.flyingPlayer.dead = true;
                        StageManager.gameCanvas.changeState(17);
                    }
                }
                break;
            case 8:
                StageManager.flyingPlayer.setState((byte)0);
                break;
            case 9:
                // Walk-in: starting from posX 0, it takes five frames (12, 24, 36, 48, 60) before
                // waves begin.
                StageManager.flyingPlayer.posX += 12;
                if (StageManager.flyingPlayer.posX >= 60) {
                    state = 0;
                }
                break;
        }
        final boolean isReady = StageManager.actors != null && StageManager.actors.size() > 0 && sprites != null && sprites.size() > 0;
        if (isReady) {
            for (int i = StageManager.actors.size() - 1; i >= 0; --i) {
                final Creature creature = (Creature)StageManager.actors.elementAt(i);
                // Only actors in pose 10, 41 or 9 that have a hitbox take part. Each is hurt by
                // the first overlapping sprite's getMaxSpeed(), that sprite gets onDeath(), and
                // the inner loop stops, so an actor takes at most one hit per frame.
                if ((creature.pose == 10 || creature.pose == 41 || creature.pose == 9) && creature.hitBox != null) {
                    boolean collided = false;
                    for (int j = 0; j < sprites.size(); ++j) {
                        final Missile enemy = (Missile)sprites.elementAt(j);
                        if (enemy.hitBox != null && creature.energy > 0 && GameUtils.overlaps(creature.hitBox[0] + creature.posX, creature.hitBox[1] + creature.posY, creature.hitBox[2], creature.hitBox[3], enemy.posX + enemy.hitBox[0], enemy.posY + enemy.hitBox[1], enemy.hitBox[2], enemy.hitBox[3])) {
                            collided = true;
                            creature.hurt(enemy.getMaxSpeed());
                            enemy.onDeath();
                            break;
                        }
                    }
                    // A pose 41 actor also dies on any hit, whatever energy it has left.
                    if (collided && creature.pose == 41) {
                        creature.onDeath();
                    }
                }
            }
        }
        // These checks run only until playerTriggered is set, so each fires once per stage. Stage
        // type 8 ends when the field is cleared; stage type 3 ends only once the Boss phase (state
        // 1) is cleared.
        if (!StageManager.playerTriggered) {
            if (StageManager.getStageType() == 8) {
                if (isWaveCleared()) {
                    StageManager.playerTriggered = true;
                    eventSink.changeState(23);
                    state = 7;
                    if (sprites != null) sprites.removeAllElements();
                    return;
                }
            }
            else if (StageManager.getStageType() == 3) {
                if (state == 1 && isWaveCleared()) {
                    eventSink.changeState(23);
                    StageManager.playerTriggered = true;
                    state = 8;
                    if (sprites != null) sprites.removeAllElements();
                    return;
                }
                if (state == 1) {
                    for (int k = 0; k < StageManager.actors.size(); ++k) {
                        StageManager.actors.elementAt(k);
                    }
                }
            }
        }
    }
    
    /**
     * True in the wave and Boss phases; false during walk-in, scrolling and the end states.
     */
    public static boolean isIdle() {
        return state == 0 || state == 1;
    }
    
    /**
     * False while actors is still null, so a stage whose first wave never spawned does not count
     * as cleared.
     */
    private static boolean isWaveCleared() {
        return waveIndex >= waveCount && StageManager.actors != null && StageManager.actors.size() == 0;
    }

    /**
     * Has a side effect: in state 2, the first call that finds the camera within 10 pixels of the
     * last screen clears active, and every later call returns false. It is called from both update
     * and renderWithOverlay.
     */
    private static boolean isScrolling() {
        if (!active) {
            return false;
        }
        if (state == 2) {
            ScreenOffset pos = Camera.getPosition();
            if (pos.offsetX >= StageManager.stageMap.getPixelWidth() - GameConstants.WIDTH - 10) {
                active = false;
                return false;
            }
        }
        return true;
    }
    
    /**
     * Needs cleared waves and a camera offset within 20 pixels of the map width.
     */
    public static boolean isReadyToEnd() {
        if (BattleSystem.isWaveCleared()) {
            ScreenOffset pos = Camera.getPosition();
            if (pos.offsetX >= StageManager.stageMap.getPixelWidth() - 20) {
                return true;
            }
        }
        return false;
    }

    private static void updateSprites()
    {
        if(GameUtils.isNotEmpty(sprites))
            for(int i = sprites.size() - 1; i >= 0; --i)
            {
                final Missile walkingEnemy = (Missile)sprites.elementAt(i);
                if(walkingEnemy.isVisible())
                {
                    sprites.removeElementAt(i);
                    walkingEnemy.release();
                }
                else walkingEnemy.onCollide();
            }
        // Scratch boxes: the stored hitboxes stay relative to their owners while the overlap test
        // uses absolute coordinates.
        final short[] creatureBox = new short[4];
        final short[] playerBox = new short[4];
        if(StageManager.actors != null && StageManager.actors.size() >= 1)
            for(int j = 0; j < StageManager.actors.size(); ++j)
            {
                final Creature creature = (Creature)StageManager.actors.elementAt(j);
                final Actor actor = creature;
                
                // drop finished actors and those that left the visible area
                if(creature.isVisible() || (state == 1 && actor.posY > GameConstants.HEIGHT) || (state == 0 && actor.posY > StageManager.stageMap.getPixelHeight()))
                {
                    StageManager.actors.removeElementAt(j);
                    // Stepping back makes the element that slid into this index get checked too.
                    --j;
                    continue;
                }
                creature.onCollide();
                // No contact test while flyingPlayer.isBusy() is true, or when either side lacks
                // a hitbox.
                if(StageManager.flyingPlayer.isBusy() || creature.hitBox == null || StageManager.flyingPlayer.hitBox == null) continue;
                // Boxes are x, y, width and height; only x and y are offset by position.
                System.arraycopy(creature.hitBox, 0, creatureBox, 0, creatureBox.length);
                creatureBox[0] += creature.posX;
                creatureBox[1] += creature.posY;
                System.arraycopy(StageManager.flyingPlayer.hitBox, 0, playerBox, 0, playerBox.length);
                playerBox[0] += StageManager.flyingPlayer.posX;
                playerBox[1] += ((Actor)StageManager.flyingPlayer).posY;
                if(!GameUtils.overlaps(creatureBox, playerBox)) continue;
                StageManager.flyingPlayer.locked = true;
                // Contact damage is GameCore.scaleX of the actor's getMaxSpeed(); a pose 41
                // actor is also destroyed by the contact.
                final int score = GameCore.scaleX(creature.getMaxSpeed());
                StageManager.flyingPlayer.takeDamage(score);
                if(actor.pose == 41) creature.onDeath();
            }
    }
    /**
     * Appends the current wave's walkers to actors, creating the list on first use, then restarts
     * the timer and moves to the next wave.
     */
    private static void spawnWave()
    {
        delayTimer = 0;
        if(StageManager.actors == null) StageManager.actors = new Vector();
        for(int i = 0; i < waveSpawns[waveIndex].size(); ++i)
        {
            final Walker walker = (Walker)waveSpawns[waveIndex].elementAt(i);
            StageManager.actors.addElement(walker);
        }
        ++waveIndex;
    }
    
    /**
     * Actors are drawn first, so sprites appear on top of them.
     */
    public static void render(final Painter g)
    {
        if(GameUtils.isNotEmpty(StageManager.actors))
            for(int i = 0; i < StageManager.actors.size(); ++i)
            {
                final Creature creature = (Creature)StageManager.actors.elementAt(i);
                creature.draw(g);
            }
        if(sprites != null && sprites.size() > 0)
            for(int i = 0; i < sprites.size(); ++i)
            {
                final Creature creature = (Creature)sprites.elementAt(i);
                creature.draw(g);
            }
    }
    /**
     * Draws with a fixed vertical offset: 80 unless in state 8, and 0 on stage type 8. The
     * camera's own offsetY is restored afterwards.
     */
    public static void renderWithOverlay(final Painter g)
    {
        final ScreenOffset position;
        final int savedOffsetY = (position = Camera.getPosition()).offsetY;
        if(8 != state) Camera.getPosition().offsetY = 80;
        if(StageManager.getStageType() == 8) Camera.getPosition().offsetY = 0;
        Camera.drawClipped(g, 0, 0);
        // While scrolling past the map's right end, the uncovered strip, WIDTH - (mapWidth -
        // offsetX) wide, is drawn from map tiles. For example, with mapWidth 1000, offsetX 900 and
        // a width of 240, 100 pixels of map remain and 140 come from tiles.
        if (BattleSystem.isScrolling()) {
            final ScreenOffset position2;
            if ((position2 = Camera.getPosition()).offsetX > StageManager.mapWidth - WIDTH) {
                StageManager.stageMap.drawTiles(g, StageManager.mapWidth - position2.offsetX, 0, 0, position2.offsetY, WIDTH - (StageManager.mapWidth - position2.offsetX), HEIGHT);
            }
        }
        Camera.getPosition().offsetY = savedOffsetY;
    }
    
    /**
     * Returns to state 0 with active set, drops wave data and both lists, and disposes the shot
     * sheet; spawn vectors are emptied through StageManager.clearVector first.
     */
    public static void reset()
    {
        waveFlags = null;
        waveDelays = null;
        waveIndex = (waveCount = 0);
        state = 0;
        delayTimer = 0;
        active = true;
        if(waveSpawns != null)
        {
            for(int i = 0; i < waveSpawns.length; ++i)
            {
                StageManager.clearVector(waveSpawns[i]);
                waveSpawns[i] = null;
            }
            waveSpawns = null;
        }
        if(sprites != null)
        {
            sprites.removeAllElements();
            sprites = null;
        }
        StageManager.disposeData(shootSheet);
        shootSheet = null;
    }
    
    /**
     * The list is created on first use, so sprites stays null until something is added, and again
     * after reset().
     */
    public static void addSprite(final Creature creature)
    {
        if(sprites == null) sprites = new Vector();
        sprites.addElement(creature);
    }
    
    public static void loadStage(final GameCanvas eventSink, final int stageId)
    {
        waveCount = 0;
        waveIndex = 0;
        waveFlags = null;
        waveDelays = null;
        state = 0;
        StageManager.loadMonsterResource(0);
        BattleSystem.eventSink = eventSink;
        delayTimer = 0;
        try
        {
            // Layout: int wave count, one boolean per wave, one delay byte per wave, int spawn
            // count, then per spawn an int 1-based wave number, a kind byte, two ints for Walker,
            // and whatever the Walker constructor reads from the same stream.
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/" + stageId + ".bin"));
            waveFlags = new boolean[waveCount = dataInputStream.readInt()];
            for(int i = 0; i < waveCount; ++i) waveFlags[i] = dataInputStream.readBoolean();
            waveDelays = new int[waveCount];
            for(int i = 0; i < waveCount; ++i) waveDelays[i] = dataInputStream.readByte() * GameCore.frameRate;
            
            waveSpawns = new Vector[waveCount];
            for(int i = 0; i < waveCount; ++i) waveSpawns[i] = new Vector();
            for(int spawnCount = dataInputStream.readInt(), spawn = 0; spawn < spawnCount; ++spawn)
            {
                final int wave = dataInputStream.readInt();
                final byte kind = dataInputStream.readByte();
                final Walker walker = new Walker(dataInputStream.readInt(), dataInputStream.readInt(), kind, dataInputStream);
                waveSpawns[wave - 1].addElement(walker);
            }
            dataInputStream.close();
            // For stage 8, the last wave's walkers are loaded but never released by the timer.
            if(stageId == 8) --waveCount;
        }
        catch(Exception ex) {}
        
        active = true;
        frameCount = 0;
        Camera.setFocusX(0);
        // When StageManager.paused is false the stage opens with the walk-in; otherwise waves
        // start at once.
        if(!StageManager.paused)
        {
            state = 9;
            return; 
        }
        state = 0;
    }
}
