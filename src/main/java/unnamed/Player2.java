/*
 * Drives the player actor frame by frame. onCollide first reads keys into hold counters and the
 * inputFlags bits, lets the current byte state choose dx and dy from step tables, and moves
 * through move. It then sweeps the hit box against tiles in up to four directions, where probeTile
 * classifies each tile and resolveTile may switch state or snap the position. After the sweeps it
 * resolves attack overlaps with the creatures in the StageManager lists, runs the extra scrolling
 * logic of the cutscene and boss stages, updates the other shared lists, fires weapon effects and
 * picks the next state from hitMask and the contact bits in statusFlags. Every state change goes
 * through setState, which resets the per-state counters, picks the animation row and rebuilds the
 * boxes, so code that needs a counter to survive saves and restores it around the call.
 */
package unnamed;

import java.util.Vector;

public final class Player2 extends Actor
{
    /**
     * Counts consecutive frames in which a left-side input was down. onCollide increments it and
     * zeroes it on release, compares it with rightHold to pick the facing, and move uses it as the
     * index into the step tables, so a longer hold gives a larger step until the index clamps to
     * the table end.
     */
    private byte leftHold;
    /**
     * Mirror of leftHold for the right-side inputs. When both sides are down, the side with the
     * larger count wins, and equal counts set no direction bit at all.
     */
    private byte rightHold;
    /**
     * Index into the per-state dy tables such as JUMP_STEPS, FALL_STEPS and CLIMB_STEPS. setState
     * resets it to 0, so the transitions into state 26 and back to state 8 copy it out and write
     * it back afterwards to continue the same arc instead of restarting it.
     */
    private int animIndex;
    /**
     * Seven-entry state history, allocated lazily by setState. Slot 0 always holds the current
     * state, and slots 1 to 6 hold the earlier distinct states, newest first, shifted only when
     * the state really changes.
     */
    private byte[] stateHistory;
    /**
     * Selected weapon, 0 to 2, cycled by the 0x10000 key. It offsets the animation rows chosen in
     * setState and indexes stageBounds, jumpLimits and the attack table, so any value above 2
     * would index past those arrays.
     */
    private byte weapon;
    /**
     * Frames spent in state 8 after leaving state 4. The switch to state 12 is allowed only while
     * it is below 4, and setState zeroes it.
     */
    private int stepCounter;
    private boolean hurt;
    private boolean inputLocked;
    /**
     * Camera focus offsets set by getPosX: a quarter or three quarters of the screen width.
     */
    public final int quarterWidth;
    private int threeQuarterWidth;
    private static SpriteSheet playerFile;
    /**
     * Set once a ledge turn has been used, so the 0x200 and 0x800 tile handlers and state 24 do
     * not start another climb. State 24 sets it at the end of its animation, and entering state 14
     * or calling reset clears it.
     */
    private boolean climbDone;
    /**
     * Actor carried along with the player on the boss stage. carryMode decides how its dx is
     * driven each frame, and draw paints it before the player whenever carryMode is non-zero.
     */
    private Actor mount;
    /**
     * True while a grab is in progress. It keeps state 35 repeating and sends state 25 back to its
     * waiting frame 4; releaseGrab or the 2112 key in frame 4 clears it.
     */
    boolean attacking;
    byte savedState;
    private byte pendingPhase;
    /**
     * Effect animation shared by several displays: the key effect set in checkSlideZone, the slide
     * sprite in draw, the catch-up hint in drawDecorations and the waiting hint in drawOverlay.
     * reset creates it only on the boss, cutscene and type 4 stages, and the three draw methods
     * test it for null.
     */
    private SpriteStage effects;
    /**
     * Direction and action bits, rebuilt from zero at the start of each onCollide. 2 marks the
     * left side, 8 the right side, 0x10 a press of the 900 key and 0x20 the 16392 key being down;
     * hasInput tests them, and handleGroundInput uses 10 to mean either side.
     */
    private int inputFlags;
    /**
     * Left-side hold marker: 0 when not held, 1 while held, 2 on the frame the hold is released.
     * runTicks follows the same scheme for the right side.
     */
    private byte walkTicks;
    private byte runTicks;
    private boolean paused3;
    /**
     * True while the player, sliding in state 21, is inside the x range that some zones list after
     * their rectangle. checkSlideZone recomputes it on every call.
     */
    private boolean wallStuck;
    /**
     * Slope zones in pixels, given as left, top, right and bottom. Rows with six entries add an x
     * range in which wallStuck is set. checkSlideZone tests the player position against them, and
     * alignToSlope uses them to keep the box inside a zone.
     */
    private short[][] zones;
    /**
     * Horizontal speed of the state 25 knockback in frame 0, indexed by animTimer and clamped to
     * the last entry, so the push fades from 5 to 1 pixel per frame and then stays at 1.
     */
    private final byte[] SPEED_STAGE = {5, 4, 3, 2, 1, 1, 1};
    /**
     * Horizontal speed for state 25 in frame 1, indexed by animTimer and clamped to the last
     * entry: 15, 10, 5 and then 2 pixels per frame.
     */
    private final byte[] JUMP_FORCE_STAGE = {15, 10, 5, 2};
    private int timer;
    /**
     * Chooses how state 26 moves: true runs updateJump as in state 4, false runs updateFall as in
     * state 8. The code that enters state 26 sets it according to which arc the attack started in.
     */
    private boolean chasing;
    /**
     * Horizontal speed given when state 9 ends and state 4 begins. handleGroundInput sets it to -6
     * or 6 when a jump starts with a side held, and to 0 otherwise.
     */
    private int jumpBoost;
    /**
     * First frame of state 30, per weapon, from which handleGroundInput may cut the rest of the
     * animation short: 13, 17 or 18.
     */
    private short[] jumpLimits;
    public Creature grabbed;
    private int tileRow;
    private int tileWidth;
    private int tileHeight;
    /**
     * Creatures hit this frame, sorted for the weapon effects applied later in onCollide.
     * laterItems takes the final combo stage, midItems weapon 1 in state 3, and topItems the last
     * weapon 1 range; setState empties all three.
     */
    private Vector laterItems;
    private Vector midItems;
    private Vector topItems;
    private int scale;
    /**
     * Attack values indexed by weapon row and level column, read by getAttackPower. Column 3 is
     * used on stage type 0 outside state 28.
     */
    private byte[][] phaseDurations;
    /**
     * Destination for the pull-up of states 31 and 32, found by the tile search in state 29.
     */
    private int targetX;
    private int targetY;
    /**
     * Cleared by resolveTile whenever it handles a tile itself. That skips the position snap of
     * that sweep and every later sweep in the frame; onCollide sets it back to true at the start
     * of each frame.
     */
    private boolean collisionOn;
    /**
     * Result of each directional sweep: the probeTile code of the tile that stopped it, or -1 when
     * nothing did.
     */
    private int hitLeft;
    private int hitRight;
    private int hitAbove;
    private int hitBelow;
    /**
     * Column and row of the last tile probed by probeTile. resolveTile, handleLedge and the sweep
     * snaps read them, so they describe the hit only right after the probe that found it.
     */
    private int tileX;
    private int tileY;
    /**
     * Set by probeTile when an 8192 or 16384 tile is met while moving upward. resolveTile then
     * skips the slope handling for that tile.
     */
    private boolean hitSolid;
    /**
     * Pixels that bgOffset moves left on each drawOverlay call.
     */
    private int scrollSpeed;
    /**
     * Sub-phase for the cutscene and boss stage code in onCollide. The cutscene switches between 3
     * and 2 at y 288. The boss stage goes from 0 to 3 on landing, to 1 when over the mount, and
     * from 1 to 3 or 4 after dropping below y 264.
     */
    public byte stage;
    /**
     * How the mount is driven on the boss stage. 1 pushes it at -5 adjusted by the player's
     * direction, 2 sends it off at about -23 until it is released, and 3 holds it still; 0 means
     * no mount is drawn.
     */
    private byte carryMode;
    /**
     * Frame counter for the drawOverlay animation. When it reaches animPeriod, which is 5 *
     * frameRate frames, bgOffset jumps back to the screen width.
     */
    private short animTimer2;
    private int bgOffset;
    private int animPeriod;
    /**
     * Number of waves loaded by loadNextWave. allWavesLoaded reports true from 7 on, and
     * loadNextWave does extra setup when it is 1 or odd.
     */
    private int levelIndex;
    /**
     * Highest map segment index already spawned in the cutscene. reset sets it to -1, so segment 0
     * spawns on the first frame.
     */
    private int maxTile;
    /**
     * Rightmost x reached in the cutscene. drawDecorations shows the catch-up effect once the
     * player is 300 pixels behind it.
     */
    private int maxX;
    /**
     * Counters bumped when towers are collected in the cutscene before killCount reaches 9: lastY
     * for pose 2 and health for pose 1.
     */
    public short lastY;
    public short health;
    /**
     * x and y of decorations drawn once in every map segment. drawDecorations subtracts the camera
     * offset modulo the segment width.
     */
    private short[][] solidRects;
    private int scrollX;
    private byte touchMode;
    /**
     * Tile column and row pairs that initShip clears to 0 and respawn sets back to 255 in the
     * cutscene.
     */
    private short[][] coinPositions;
    /**
     * Ship positions, given as an x offset within one map segment and a y. placeShip adds the
     * segment start to the x.
     */
    public final short[][] goalPositions;
    public final short[] sizes;
    /**
     * Horizontal shift applied to creatures, towers and projectiles each cutscene frame so they
     * keep pace with the scroll.
     */
    private int enemyShift;
    /**
     * Per-frame background scroll. drawBackground and drawBackgroundLayer add it to scrollX, and
     * the cutscene and boss logic set it from the player's motion.
     */
    private int scrollStep;
    /**
     * Blink after a hit. draw counts flashTimer up and ends the blink at 32, the sprite is hidden
     * on odd frames meanwhile, and creature attacks are ignored while it is set. flashEnabled
     * gates starting it in setState and in the state 25 recovery.
     */
    public boolean flashing;
    public boolean flashEnabled;
    public int flashTimer;
    /**
     * Inclusive animation frame ranges per weapon, read through inRange. Weapon 0 has one range
     * and weapons 1 and 2 have two each. The attack code uses them to pick the combo stage, the
     * effect kind and the tile kind from the current frame.
     */
    private static byte[][][] stageBounds = {{
        {6, 14}
    }, {
        {4, 9}, {10, 15}
    }, {
        {0, 12}, {13, 17}
    }};
    /**
     * Combo stage of the last hit, 0 to 2. It is compared with the length of the weapon's
     * stageBounds entry to decide which hit list the victim joins.
     */
    private static int hitStage;

    static
    {
        byte[][][] stageWeights = { {
            {0, 0, 0, 1}, {0, 0, 1, 2}, {0, 1, 2, 3}
        }, {
            {0, 0, 0, 0}, {0, 0, 1, 1}, {0, 0, 1, 2}, {0, 1, 2, 3}
        }, {
            {0, 0, 0, 0}, {0, 0, 1, 1}, {0, 0, 1, 2}, {0, 1, 2, 3}
        }};
    }

    /**
     * blinking is the marker the attack code sets when a hit lands, so it is cleared together with
     * the inherited status.
     */
    public final void clearHitFlag()
    {
        blinking = false;
        super.clearStatus();
    }

    /**
     * Draws a 662-pixel-wide strip up to three times so it covers the view while scrollX advances
     * by scrollStep on each call. It then draws and updates the ship once the player has triggered
     * it. wobble adds 1 pixel on even frames.
     */
    public final void drawBackground(Painter g)
    {
        Painter g2 = g;
        ScreenOffset cam1 = Camera.getPosition();
        int wobble = 0 + (StageManager.frameCount % 2 == 0 ? 1 : 0);
        scrollX += scrollStep;
        // scrollX is in world pixels. When its screen position passes the right edge it moves back
        // one strip width, and when the strip has left the view to the left it moves forward one
        // width, so the strip always stays near the view.
        if(scrollX - cam1.offsetX > GameConstants.WIDTH)
        {
            scrollX -= 662;
        }
        StageManager.stageAnims[3].drawAt(g2, scrollX - cam1.offsetX, (409 - cam1.offsetY) + wobble);
        // Example: with the camera at 0 and scrollX at 100, the main copy starts at 100 and this
        // copy at -562 fills the gap on the left. The next check draws a third copy at 762 only if
        // the view is wider than 762 pixels.
        if(scrollX - cam1.offsetX > 0)
        {
            StageManager.stageAnims[3].drawAt(g2, (scrollX - cam1.offsetX) - 662, (409 - cam1.offsetY) + wobble);
        }
        if((scrollX + 662) < (cam1.offsetX + GameConstants.WIDTH))
        {
            int gap = (cam1.offsetX + GameConstants.WIDTH) - (scrollX + 662);
            StageManager.stageAnims[3].drawAt(g2, GameConstants.WIDTH - gap, (409 - cam1.offsetY) + wobble);
        }
        if(scrollX + 662 <= cam1.offsetX)
        {
            scrollX += 662;
        }
        // The ship is drawn here and its onCollide runs here as well, so it updates only while
        // this background is being drawn.
        if(StageManager.playerTriggered && StageManager.targetActor != null)
        {
            StageManager.targetActor.draw(g);
            StageManager.targetActor.onCollide();
        }
    }

    /**
     * States in which the sprite faces away from the side given by mode. getPosX swaps the camera
     * focus side for them.
     */
    private boolean isReversedView()
    {
        if(state != 19 && state != 15 && state != 39 && state != 34)
        {
            return false;
        } else
        {
            return true;
        }
    }

    public final void setHurt(boolean flag)
    {
        hurt = flag;
    }

    public final void lockInput(boolean flag)
    {
        inputLocked = flag;
    }

    /**
     * Returns posX but also sets the camera focus. Mode 2 normally puts the player at a quarter of
     * the width and mode 8 at three quarters, and the reversed-view states swap the two, so
     * calling it moves the view.
     */
    public final int getPosX()
    {
        int offset = quarterWidth;
        if(mode == 2)
        {
            if(isReversedView())
            {
                offset = threeQuarterWidth;
            }
        } else
        if(!isReversedView())
        {
            offset = threeQuarterWidth;
        }
        Camera.setFocusX(offset);
        return posX;
    }

    /**
     * Returns posY and sets the vertical camera focus: two thirds of the screen height, 15 pixels
     * lower on stage type 9, and half the height less 15 on types 1 and 4. For a height of 240
     * that gives 160, 175 or 105.
     */
    public final int getCenterY()
    {
        int offset = (2 * GameConstants.HEIGHT) / 3;
        boolean centered = StageManager.getStageType() == 1 || StageManager.getStageType() == 4;
        int centerOffset = GameConstants.HEIGHT / 2 - 15;
        if(StageManager.getStageType() == 9)
        {
            offset += 15;
        }
        Camera.setFocusY(centered ? centerOffset : offset);
        int result;
        return result = super.posY;
    }

    public final void setState(byte newState)
    {
        // All three hit lists belong to one state's attack, so they are emptied on every call,
        // even when the state does not change.
        if(laterItems != null)
        {
            laterItems.removeAllElements();
        }
        if(midItems != null)
        {
            midItems.removeAllElements();
        }
        if(topItems != null)
        {
            topItems.removeAllElements();
        }
        if(stateHistory == null)
        {
            stateHistory = new byte[7];
        }
        // History and prevState change only on a real change. Calling setState with the current
        // state, as state 15 and 19 do, restarts the animation and counters without shifting the
        // history, so prevState still holds the state before the last real change.
        if(state != newState)
        {
            prevState = state;
            stateHistory[6] = stateHistory[5];
            stateHistory[5] = stateHistory[4];
            stateHistory[4] = stateHistory[3];
            stateHistory[3] = stateHistory[2];
            stateHistory[2] = stateHistory[1];
            stateHistory[1] = prevState;
        }
        state = newState;
        stateHistory[0] = state;
        byte b = newState;
        // Every state starts with its step indexes at 0 and hitMask 0. Callers that must keep
        // animIndex restore it after this call.
        animIndex = 0;
        hitMask = 0;
        animTimer = 0;
        boolean loop = false;
        // hitMask 1 marks states that supply their own vertical motion. onCollide skips the
        // default dy of 5 for them, and the post-move switch handles them in case 1. loop is
        // passed to sprite.setReverse.
        switch(b)
        {
        case 0:
        case 1:
            loop = true;
            break;

        case 4:
        case 8:
        case 12:
        case 15:
        case 16:
        case 19:
        case 22:
        case 24:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 38:
        case 39:
        case 40:
        case 41:
            hitMask = 1;
            break;

        case 5:
        case 17:
        case 20:
            loop = true;
            hitMask = 1;
            break;

        case 23:
        case 36:
            phase = 11;
            loop = true;
            hitMask = 1;
            break;

        default:
            break;
        }
        // The row comes from FRAME_ORDER, and then five states replace it with a weapon-specific
        // row. For example, state 3 with weapon 2 uses row 30 and state 10 with weapon 1 uses row
        // 47. State 25 uses row 49 when animFrame is 1 at the time of the call.
        phase = GameConstants.FRAME_ORDER[b];
        if(state == 3)
        {
            phase = (byte)(28 + weapon);
        } else
        if(state == 37)
        {
            phase = (byte)(39 + weapon);
        } else
        if(state == 30)
        {
            phase = (byte)(31 + weapon);
        } else
        if(state == 10)
        {
            phase = (byte)(46 + weapon);
        } else
        if(state == 26)
        {
            phase = (byte)(34 + weapon);
        } else
        if(state == 25 && animFrame == 1)
        {
            phase = 49;
        }
        // Entering state 25 or 40 starts the blink, so creature hits during the knockback are
        // ignored while flashing lasts.
        if((state == 25 || state == 40) && flashEnabled)
        {
            flashing = true;
            flashTimer = 0;
        }
        // The boxes are rebuilt right after the row change, so the collision code later in the
        // same frame already uses the new frame's hit box.
        sprite.setRow(phase);
        sprite.setReverse(loop);
        updateBoxes();
        stepCounter = 0;
        blinking = false;
        if(newState == 14)
        {
            climbDone = false;
        }
    }

    /**
     * States 3, 30, 26 and 7 count as attacks for callers.
     */
    public final boolean isAttackState()
    {
        if(state != 3 && state != 30 && state != 26 && state != 7)
        {
            return false;
        } else
        {
            return true;
        }
    }

    public final int getWeapon()
    {
        return weapon;
    }

    public final void setMount(Actor actor)
    {
        mount = actor;
    }

    public Player2(int i, int j)
    {
        super(i, j);
        quarterWidth = GameConstants.WIDTH / 4;
        threeQuarterWidth = (3 * GameConstants.WIDTH) / 4;
        climbDone = false;
        leftHold = 0;
        rightHold = 0;
        animIndex = -1;
        stateHistory = null;
        weapon = 0;
        savedState = 0;
        pendingPhase = 2;
        effects = null;
        inputFlags = 0;
        walkTicks = 0;
        runTicks = 0;
        paused3 = false;
        wallStuck = false;
        // Five zones. The last three carry the extra x range that sets wallStuck; for example,
        // zone 2 covers x 408 to 600 and y 1056 to 1248 and marks x 408 to 444.
        zones = (new short[][] {
            {
                936, 1032, 984, 1080
            }, {
                888, 1176, 984, 1248
            }, {
                408, 1056, 600, 1248, 408, 444
            }, {
                624, 1680, 768, 1824, 732, 768
            }, {
                696, 1392, 768, 1464, 744, 768
            }
        });
        timer = 0;
        chasing = true;
        jumpBoost = 0;
        jumpLimits = (new short[] {
            13, 17, 18
        });
        byte abyte0[] = {
            24, 16, 8
        };
        byte abyte1[] = {
            20, 13, 17
        };
        scale = 1;
        phaseDurations = (new byte[][] {
            {
                24, 24, 28, 32
            }, {
                16, 20, 24, 24
            }, {
                8, 12, 16, 16
            }
        });
        targetX = 0;
        targetY = 0;
        collisionOn = true;
        hitLeft = -1;
        hitRight = -1;
        hitAbove = -1;
        hitBelow = -1;
        tileX = 0;
        tileY = 0;
        hitSolid = false;
        scrollSpeed = 10;
        carryMode = 0;
        animTimer2 = 0;
        bgOffset = 0;
        animPeriod = 5 * GameCore.frameRate;
        maxTile = 0;
        lastY = 0;
        health = 0;
        solidRects = (new short[][] {
            {
                360, 192
            }, {
                1176, 192
            }, {
                2112, 192
            }, {
                2568, 120
            }
        });
        coinPositions = (new short[][] {
            {
                37, 4
            }, {
                38, 4
            }, {
                73, 2
            }, {
                74, 2
            }, {
                115, 3
            }, {
                116, 3
            }
        });
        goalPositions = (new short[][] {
            {
                911, 100
            }, {
                1774, 100
            }, {
                2784, 100
            }
        });
        sizes = (new short[] {
            90, 50, 50
        });
        enemyShift = 0;
        // The sheet is held in a static field, so each new player reloads it and release frees it
        // for every holder.
        playerFile = new SpriteSheet();
        playerFile.load("/p/player.dat", null, null);
        sprite = new TileAnimator(playerFile);
        // maxEnergy is read from the SPEEDS entry at GameCore.difficulty, and reset copies it into
        // energy.
        super.maxEnergy = GameConstants.SPEEDS[GameCore.difficulty];
        // reset runs last, after the sprite exists, because it calls setState, which needs the
        // sprite for the row and the boxes.
        reset();
    }

    public final void reset()
    {
        boolean flag = false;
        hurt = flag;
        flashEnabled = true;
        // Restores full energy, weapon 0, state 0 and mode 2. setState runs before the stage
        // checks below, so the boxes are already built when they run.
        super.energy = super.maxEnergy;
        weapon = 0;
        setState((byte)0);
        mode = 2;
        animFrame = 0;
        // Boss stage setup: the strip starts at -687 and scrolls 24 per frame, a new effect is
        // created, and the tile row at 216 / tileWidthDivisor is emptied across the whole view
        // width.
        if(StageManager.bossStageActive)
        {
            animTimer2 = 0;
            bgOffset = GameConstants.WIDTH;
            scrollX = -687;
            int step = 24;
            scrollStep = step;
            levelIndex = 0;
            effects = new SpriteStage(4128, true);
            for(int column = 0; column < StageManager.stageMap.viewWidth; column++)
            {
                StageManager.setTile(column, 216 / TileMap.tileWidthDivisor, (short)0);
            }

            carryMode = 0;
            Actor none = null;
            mount = none;
        }
        // Cutscene setup starts in stage 3 with maxTile at -1, so the first onCollide spawns
        // segment 0. It also clears the counters and turns on camera bounds.
        if(StageManager.cutsceneActive)
        {
            stage = 3;
            scrollX = 0;
            maxTile = -1;
            enemyShift = 0;
            lastY = 0;
            health = 0;
            maxX = 0;
            effects = new SpriteStage(4128, true);
            Camera.hasBounds = true;
            Camera.setBounds(10, 0, 0x40000000, 1000);
        }
        if(StageManager.getStageType() == 4)
        {
            effects = new SpriteStage(7, true);
        }
        // waitStart is set to the current y as the baseline for updateFallDamage. prevX and prevY
        // get the current position, so the first frame's sweeps cover no distance.
        super.waitStart = super.posY;
        // Fresh hit lists replace any from a previous run.
        laterItems = new Vector();
        midItems = new Vector();
        topItems = new Vector();
        flashing = false;
        flashTimer = 0;
        savedState = 0;
        statusFlags = 0;
        rightHold = 0;
        leftHold = 0;
        runTicks = 0;
        walkTicks = 0;
        climbDone = false;
        inputLocked = false;
        super.stepIndex = -1;
        prevX = posX;
        super.prevY = super.posY;
        attacking = false;
    }

    /**
     * In state 0 the 128 and 512 keys count only on the frame they are pressed, so standing still
     * needs a fresh press, while the other listed states accept them while held. Outside these
     * states only the 1040 and 4128 keys count as side input.
     */
    private boolean acceptsPressInput()
    {
        if(state != 0 && state != 4 && state != 16 && state != 23 && state != 17 && state != 8 && state != 1)
        {
            return false;
        } else
        {
            return true;
        }
    }

    public final void setPaused(boolean flag)
    {
        paused3 = flag;
    }

    private boolean hasInput(int mask)
    {
        if((inputFlags & mask) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Dead, or in state 18 or states 31 to 34.
     */
    public final boolean isBusy()
    {
        if(!dead && state != 18 && state != 31 && state != 32 && state != 33 && state != 34)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * States 4, 8 and 17 allow 9 pixels of horizontal speed in move instead of 8.
     */
    protected final boolean isInAir()
    {
        if(state != 4 && state != 8 && state != 17)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * In the listed states the facing is locked: onCollide then sets a direction bit only for the
     * side the player already faces.
     */
    private boolean canTurn()
    {
        boolean flag = true;
        if(state == 3 || state == 15 || state == 19 || state == 21 || state == 20 || state == 27 || state == 28 || state == 32 || state == 31 || state == 24 || 
            state == 29 || state == 17 || state == 8 || state == 13 || state == 22 || state == 26 || state == 18 || state == 25 || state == 35 || state == 30 || state == 14 || 
            state == 16 || state == 33 || state == 34 || state == 39 || state == 38 || state == 7 || state == 37 || state == 40 || state == 41)
        {
            flag = false;
        }
        return flag;
    }

    // Reports whether the player is inside a slope zone and tracks entering its steep part.
    private boolean checkSlideZone()
    {
        boolean flag = false;
        // wasStuck keeps the old value, so the effect key is set only on the frame wallStuck
        // becomes true.
        boolean wasStuck = wallStuck;
        wallStuck = false;
        if(state == 21)
        {
            // Only the first zone containing the position counts. Example: at x 420 and y 1100,
            // zone 2 matches, and since 420 lies between 408 and 444, wallStuck becomes true.
            for(int zone = 0; zone < zones.length; zone++)
            {
                if(posX >= zones[zone][0] && zones[zone][2] >= posX && super.posY >= zones[zone][1] && super.posY <= zones[zone][3])
                {
                    if(zones[zone].length > 4 && posX >= zones[zone][4] && posX <= zones[zone][5])
                    {
                        wallStuck = true;
                    }
                    flag = true;
                    break;
                }
            }

        }
        if(!wasStuck && wallStuck)
        {
            effects.setKey(mode == 8 ? 128 : 512);
        }
        return flag;
    }

    public final void move()
    {
        // The right side wins when both direction bits are set because it is tested second. held
        // becomes that side's hold count.
        int direction = 0;
        byte held = 0;
        if(hasInput(2))
        {
            direction = -1;
            held = leftHold;
        }
        if(hasInput(8))
        {
            direction = 1;
            held = rightHold;
        }
        if(direction != 0)
        {
            // These states stand still horizontally while a direction is held; any motion they
            // have comes from the state code in onCollide.
            if(state == 16 || state == 33 || state == 34 || state == 39 || state == 38 || state == 18 || state == 25 || state == 35 || state == 3 || state == 17 || 
                state == 24 || state == 21 || state == 27 || state == 28 || state == 32 || state == 22 || state == 0 || state == 30 || state == 14 || state == 40 || 
                state == 41 || state == 37 || state == 2)
            {
                dx = 0;
            } else
            if(state == 7)
            {
                // In state 7 the walking speed applies only until the sprite reports isMoving, and
                // then the player stops.
                if(sprite.isMoving())
                {
                    dx = 0;
                } else
                {
                    dx = GameConstants.ATTACK_SPEEDS[0] * direction;
                }
            } else
            if(state == 1)
            {
                // Run speed grows with the hold count: held 1 gives 4 and held 3 gives 6, and the
                // clamp below caps it at 8 on the ground.
                dx = direction * (held - 1 + 4);
            } else
            if(state != 4 && state != 5 && state != 23)
            {
                if(state == 36)
                {
                    // State 36 takes RUN_STEPS by hold count, state 8 accelerates by 1 per frame
                    // toward the held side, and states 4, 5 and 23 take WALK_STEPS. Each index is
                    // clamped to its table's last entry.
                    dx = direction * GameConstants.RUN_STEPS[held >= GameConstants.RUN_STEPS.length ? GameConstants.RUN_STEPS.length - 1 : (int)held];
                } else
                if(state == 8)
                {
                    dx += direction;
                } else
                {
                    dx = direction * GameConstants.ATTACK_SPEEDS[0];
                }
            } else
            {
                dx = direction * GameConstants.WALK_STEPS[held >= GameConstants.WALK_STEPS.length ? GameConstants.WALK_STEPS.length - 1 : (int)held];
            }
        } else
        if(state == 4 || state == 5 || state == 36 || state == 8 || state == 23)
        {
            if(FixedMath.abs(dx) > 5)
            {
                if((StageManager.frameCount & 1) == 1)
                {
                    if(dx > 0)
                    {
                        dx--;
                    } else
                    if(dx < 0)
                    {
                        dx++;
                    }
                }
            } else
            if(dx > 0)
            {
                dx--;
            } else
            if(dx < 0)
            {
                dx++;
            }
        }
        // touchMode 3 and 4 force a 10-pixel run to the right or left in states 1 and 4. A wall on
        // that side in a state with hitMask 0 steps the player 12 pixels back into state 9. In
        // state 14, once isSpriteAnimating reports true, the player returns to running.
        if(touchMode == 3)
        {
            dx = getState() != 1 && getState() != 4 ? 0 : 10;
            if(hitMask == 0 && (statusFlags & 2) != 0)
            {
                posX -= 12;
                setState((byte)9);
                resolveOverlap();
            } else
            if(getState() == 14 && isSpriteAnimating())
            {
                setState((byte)1);
                dx = getState() != 1 && getState() != 4 ? 0 : 10;
                pushOutHorizontally();
            }
        } else
        if(touchMode == 4)
        {
            dx = getState() != 1 && getState() != 4 ? 0 : -10;
            if(hitMask == 0 && (statusFlags & 8) != 0)
            {
                posX += 12;
                setState((byte)9);
                resolveOverlap();
            } else
            if(getState() == 14 && isSpriteAnimating())
            {
                setState((byte)1);
                dx = getState() != 1 && getState() != 4 ? 0 : -10;
                pushOutHorizontally();
            }
        } else
        if(touchMode == 5)
        {
            dx = 0;
            dy = GameConstants.ATTACK_DELAYS[animTimer >= GameConstants.ATTACK_DELAYS.length ? GameConstants.ATTACK_DELAYS.length - 1 : animTimer];
        } else
        if(state == 21)
        {
            checkSlideZone();
            boolean climbKey = mode == 8 && GameCore.isKeyDown(388) || mode == 2 && GameCore.isKeyDown(772);
            boolean inZone;
            if((inZone = checkSlideZone()) && climbKey && wallStuck)
            {
                super.posY -= 50;
                setState((byte)4);
                wallStuck = false;
                if(mode == 8 && GameCore.isKeyDown(260) || mode == 2 && GameCore.isKeyDown(260))
                {
                    dx = mode == 8 ? -9 : 9;
                }
                super.prevY = super.posY;
            } else
            {
                dy = 5;
                dx = (mode == 8 ? -1 : 1) * GameConstants.FALL_STEP_SHORT[wallStuck ? 1 : 0];
                rightHold = 0;
                leftHold = 0;
            }
        }
        // Speed limits are 9 in the air, 12 in state 36, 50 in state 25 and 8 otherwise; dy is
        // held within plus or minus 50.
        int limit = isInAir() ? 9 : 8;
        if(state == 36)
        {
            limit = 12;
        } else
        if(getState() == 25)
        {
            limit = 50;
        }
        if(dx > limit)
        {
            dx = limit;
        } else
        if(dx < -limit)
        {
            dx = (byte)(-limit);
        }
        if(dy > 50)
        {
            dy = 50;
        } else
        if(dy < -50)
        {
            dy = -50;
        }
        // Movement is applied before fall, so the map clamp in fall sees the new position; fall
        // skips the clamp while a touchMode is active.
        super.applyMovement();
        fall();
    }

    public final void fall()
    {
        if(touchMode != 0)
        {
            return;
        } else
        {
            super.clampToMap();
            return;
        }
    }

    public final void postUpdate()
    {
        // Nothing after death runs here once state 18 is reached.
        if(getState() == 18)
        {
            return;
        }
        // States 15 and 19 reset the fall baseline each frame, so time spent in them never counts
        // toward updateFallDamage.
        if(getState() == 15 || getState() == 19)
        {
            super.waitStart = super.posY;
            super.stepIndex = -1;
        }
        super.updateFallDamage();
        // A player already out of energy who touches the floor gets the remaining energy taken.
        // applyDamage then finds energy at or below 0 and sets state 18.
        if(isDying() && (statusFlags & 4) != 0)
        {
            applyDamage(super.energy);
        }
    }

    public final void onCollide()
    {
        // Per-frame update of the player and of the stage lists it drives. Nothing at all runs
        // while setPaused(true) is in effect.
        if(paused3)
        {
            return;
        }
        if(touchMode == 3 || touchMode == 4 || touchMode == 5 || isDying())
        {
            FeatureFlags.reset();
        }
        // collisionOn and inputFlags start fresh every frame, and the key checks below rebuild
        // inputFlags.
        collisionOn = true;
        inputFlags = 0;
        // The 1040 key, or the 128 key in the press-input states, counts as the left side. Each
        // frame it is down, the hold count rises and walkTicks shows 1.
        boolean leftDown = GameCore.isKeyDown(1040);
        boolean leftAlt;
        if(acceptsPressInput())
        {
            leftAlt = state == 0 ? GameCore.isKeyPressed(128) : GameCore.isKeyDown(128);
        } else
        {
            leftAlt = false;
        }
        if(!leftDown && !leftAlt)
        {
            leftHold = 0;
            walkTicks = 0;
        } else
        {
            leftHold++;
            walkTicks = 1;
        }
        boolean rightDown = GameCore.isKeyDown(4128);
        boolean rightAlt;
        if(acceptsPressInput())
        {
            rightAlt = state == 0 ? GameCore.isKeyPressed(512) : GameCore.isKeyDown(512);
        } else
        {
            rightAlt = false;
        }
        if(!rightDown && !rightAlt)
        {
            rightHold = 0;
            runTicks = 0;
        } else
        {
            rightHold++;
            runTicks = 1;
        }
        // The side held longer sets the facing and its bit. Example: with left held for 10 frames
        // and right pressed now (count 1), the facing stays mode 8. In locked states only the side
        // already faced sets a bit, so the player keeps moving but cannot turn.
        if(leftDown || leftAlt)
        {
            if(canTurn() && leftHold > rightHold)
            {
                mode = 8;
                inputFlags |= 2;
            }
            if(!canTurn() && mode == 8 && leftHold > rightHold)
            {
                mode = 8;
                inputFlags |= 2;
            }
        }
        if(rightDown || rightAlt)
        {
            if(canTurn() && leftHold < rightHold)
            {
                mode = 2;
                inputFlags |= 8;
            }
            if(!canTurn() && mode == 2 && leftHold < rightHold)
            {
                mode = 2;
                inputFlags |= 8;
            }
        }
        // On release, the hold count restarts and walkTicks or runTicks becomes 2 for that frame.
        // States with hitMask 0 also lose dx at once instead of sliding.
        boolean leftReleased = GameCore.isKeyReleased(1040);
        boolean leftAltReleased = GameCore.isKeyReleased(128);
        if(!leftDown && leftReleased || !leftAlt && leftAltReleased)
        {
            if(walkTicks == 1)
            {
                walkTicks = 2;
            }
            leftHold = 0;
            if(hitMask == 0)
            {
                dx = 0;
            }
        }
        boolean rightReleased = GameCore.isKeyReleased(4128);
        boolean rightAltReleased = GameCore.isKeyReleased(512);
        if(!rightDown && rightReleased || !rightAlt && rightAltReleased)
        {
            if(runTicks == 1)
            {
                runTicks = 2;
            }
            rightHold = 0;
            if(hitMask == 0)
            {
                dx = 0;
            }
        }
        if(GameCore.isKeyPressed(900))
        {
            inputFlags |= 0x10;
        }
        if(GameCore.isKeyDown(16392))
        {
            inputFlags |= 0x20;
        }
        // States with hitMask 0 get a fixed downward step of 5 each frame. The downward sweep
        // therefore keeps finding the floor, and a missing floor shows up in the statusFlags test
        // later, which starts a fall.
        if(hitMask == 0)
        {
            dy = 5;
        }
        // First pass: each state sets dx and dy for this frame, or changes state on input, before
        // move applies them.
        switch(state)
        {
        case 1:
            // Running with the 0x10 bit starts state 9, with any overlap with the new frame's box
            // resolved first.
            if(hasInput(16))
            {
                setState((byte)9);
                resolveOverlap();
            }
            break;

        case 4:
            updateJump();
            break;

        case 5:
            // dy comes from JUMP_STEPS by animIndex, clamped to the last entry. The 5168 key sets
            // the attack speed in the direction given by moveFlags bit 2.
            dy = GameConstants.JUMP_STEPS[animIndex >= GameConstants.JUMP_STEPS.length - 1 ? GameConstants.JUMP_STEPS.length - 1 : animIndex];
            animIndex++;
            if(GameCore.isKeyPressed(5168))
            {
                dx = GameConstants.ATTACK_SPEEDS[0] * (moveFlags == 2 ? 1 : -1);
            }
            break;

        case 8:
            updateFall();
            break;

        case 10:
            if(sprite.isMoving())
            {
                setState((byte)2);
            }
            break;

        case 11:
            // State 11 slides 4 pixels per frame in the facing direction until the sprite reports
            // isMoving, unless the 2112 key starts state 3 or the 0x10 bit starts state 9.
            if(GameCore.isKeyPressed(2112))
            {
                setState((byte)3);
                dx = 0;
                break;
            }
            if(hasInput(16))
            {
                setState((byte)9);
                resolveOverlap();
                break;
            }
            dx = (mode == 2 ? 1 : -1) << 2;
            if(sprite.isMoving())
            {
                setState((byte)0);
                dx = 0;
                resolveOverlap();
            }
            break;

        case 12:
            // DUCK_STEPS is indexed by animTimer without a clamp, so the sprite must report
            // isMoving before the table runs out. The player is then lifted 50 pixels into state
            // 5, with prevY matched so no sweep covers the lift.
            dy = GameConstants.DUCK_STEPS[animTimer];
            animTimer++;
            if(sprite.isMoving())
            {
                super.posY -= 50;
                super.prevY = super.posY;
                setState((byte)5);
                resolveOverlap();
            }
            break;

        case 15:
        case 19:
            // States 15 and 19 move 12 down and 3 toward the facing side each frame until a tile
            // contact holds them.
            dy = 12;
            if(mode == 8)
            {
                dx = -3;
            } else
            {
                dx = 3;
            }
            break;

        case 16:
            // State 16 freezes motion and both hold counts; the post-move switch decides how to
            // leave it.
            dx = 0;
            dy = 0;
            rightHold = 0;
            leftHold = 0;
            break;

        case 17:
        {
            // State 17 ends on a press of 260, 128 or 512. A side key also turns toward that side
            // with IDLE_STEPS speed. The player is then lifted 7 pixels with prevY one below, so
            // the step reads as upward, and state 36 starts its FALL_STEPS arc.
            boolean jumpKey = GameCore.isKeyPressed(260);
            boolean leftKey = GameCore.isKeyPressed(128);
            boolean rightKey = GameCore.isKeyPressed(512);
            if(!jumpKey && !leftKey && !rightKey)
            {
                break;
            }
            if(leftKey || rightKey)
            {
                setMode(leftKey ? (byte)8 : (byte)2);
                dx = GameConstants.IDLE_STEPS[0] * (isAlternateMode() ? -1 : 1);
            }
            setState((byte)36);
            posY -= 7;
            prevY = posY + 1;
            dy = GameConstants.FALL_STEPS[animIndex];
            if(StageManager.sceneLayer != null)
            {
                StageManager.sceneLayer.setMoving(false);
            }
            break;
        }

        case 20:
            // HURT_STEPS is indexed without a clamp; the post-move switch leaves state 20 once
            // animIndex reaches the table length.
            dy = GameConstants.HURT_STEPS[animIndex];
            dx = mode == 2 ? 3 : -3;
            animIndex++;
            break;

        case 22:
        {
            // State 22 holds still. With the 16392 key down, it walks down from the row below the
            // box to the first non-empty tile in the column under the box's left quarter. It then
            // asks collidesWithActors about the middle half of the box from its top down to that
            // row, and a creature there drops the player into state 27.
            dx = 0;
            dy = 0;
            if(GameCore.isKeyDown(16392))
            {
                boolean canDrop;
                if(state != 27 && state == 22)
                {
                    int inset = hitBox[2] / 4;
                    int startRow;
                    int row = startRow = (posY + hitBox[1] + hitBox[3]) / TileMap.tileHeightDivisor;
                    int column = (posX + hitBox[0] + inset) / TileMap.tileWidthDivisor;
                    boolean searching = true;
                    while(searching && row < StageManager.stageMap.viewHeight)
                    {
                        for(int scan = column; scan <= column; scan++)
                        {
                            if(StageManager.getTile(column, row) != 0)
                            {
                                searching = false;
                                break;
                            }
                        }

                        if(searching)
                        {
                            row++;
                        }
                    }
                    canDrop = StageManager.collidesWithActors((short)(posX + hitBox[0] + inset), (short)(posY + hitBox[1]), (short)(hitBox[2] - inset * 2), (short)(row * TileMap.tileHeightDivisor - posY));
                } else
                {
                    canDrop = false;
                }
                if(canDrop)
                {
                    setState((byte)27);
                    dy = 6;
                    break;
                }
            }
            // Without a creature below, the same key drops the player into state 8, with prevY one
            // above so the sweep reads downward motion.
            if(GameCore.isKeyDown(16392))
            {
                setState((byte)8);
                posY = posY - hitBox[1] + 2;
                prevY = posY - 1;
                dy = GameConstants.CLIMB_STEPS[animIndex];
            }
            break;
        }

        case 23:
        case 36:
            // States 23 and 36 follow ATTACK_DELAYS or FALL_STEPS, with the index stopping at the
            // last entry. While dy is not positive, the held side turns the player, and the left
            // keys take precedence.
            if(state == 23)
            {
                dy = GameConstants.ATTACK_DELAYS[animIndex];
                animIndex++;
                if(animIndex >= GameConstants.ATTACK_DELAYS.length)
                {
                    animIndex = GameConstants.ATTACK_DELAYS.length - 1;
                }
            } else
            {
                dy = GameConstants.FALL_STEPS[animIndex];
                animIndex++;
                if(animIndex >= GameConstants.FALL_STEPS.length)
                {
                    animIndex = GameConstants.FALL_STEPS.length - 1;
                }
            }
            if(dy <= 0)
            {
                if(!GameCore.isKeyDown(1040) && !GameCore.isKeyDown(128))
                {
                    if(!GameCore.isKeyDown(4128) && !GameCore.isKeyDown(512))
                    {
                        break;
                    }
                    mode = 2;
                    break;
                }
                mode = 8;
            }
            break;

        case 24:
            dx = 0;
            dy = 0;
            break;

        case 25:
            // Knockback in state 25 moves the player away from the facing side: mode 8 pushes
            // right and mode 2 left. Frame 0 uses SPEED_STAGE and adds 7 down when hitMask is 1,
            // frame 4 waits for the 2112 key to end the grab, and frame 1 uses JUMP_FORCE_STAGE.
            // animTimer 2 gives 3 and 5 pixels respectively.
            if(animFrame == 0)
            {
                if(animTimer >= SPEED_STAGE.length)
                {
                    animTimer = (byte)(SPEED_STAGE.length - 1);
                }
                dx = SPEED_STAGE[animTimer] * (mode == 8 ? 1 : -1);
                if(hitMask == 1)
                {
                    dy = 7;
                }
            } else
            if(animFrame == 4)
            {
                dx = 0;
                if(GameCore.isKeyPressed(2112))
                {
                    StageManager.setFlagBits(-1);
                    attacking = false;
                }
            } else
            if(animFrame == 1)
            {
                int stageIndex = animTimer >= JUMP_FORCE_STAGE.length ? JUMP_FORCE_STAGE.length - 1 : animTimer;
                dx = JUMP_FORCE_STAGE[stageIndex] * (mode == 8 ? 1 : -1);
            }
            animTimer++;
            break;

        case 26:
            if(chasing)
            {
                updateJump();
                break;
            }
            updateFall();
            break;

        case 27:
            dy = 8;
            break;

        case 29:
            // State 29 rises 11 pixels per frame and moves 8 toward the facing side.
            dy = -11;
            dx = -8;
            if(mode == 2)
            {
                dx = -dx;
            }
            break;

        default:
            break;
        }
        move();
        // Second pass after move: in state 30, weapon 2 steps 1 pixel forward on frames 3 to 16
        // unless superIsBlocked reports a block. It also marks moveFlags, so the sweep checks that
        // side.
        if(state == 30)
        {
            if(weapon == 2 && !isSpriteAnimating())
            {
                int step = 0;
                int frame;
                if((frame = sprite.getLayer()) >= 3 && frame <= 16)
                {
                    step = 1;
                }
                dx = (mode == 8 ? -1 : 1) * step;
                boolean blocked;
                if(!(blocked = superIsBlocked(dx, 10, getHitBox())))
                {
                    posX += dx;
                    moveFlags |= mode == 8 ? 8 : 2;
                } else
                {
                    dx = 0;
                }
            }
        } else
        if(state == 40)
        {
            // States 40 and 41 take both speeds from their tables by animTimer, clamped to the
            // last entry, with the horizontal push set against the facing side.
            dx = (mode == 8 ? 1 : -1) * GameConstants.FALL_STEP_LONG[animTimer >= GameConstants.FALL_STEP_LONG.length ? GameConstants.FALL_STEP_LONG.length - 1 : animTimer];
            dy = GameConstants.JUMP_STEP_MED[animTimer >= GameConstants.JUMP_STEP_MED.length ? GameConstants.JUMP_STEP_MED.length - 1 : animTimer];
            animTimer++;
        } else
        if(state == 41)
        {
            dx = (mode == 8 ? 1 : -1) * GameConstants.JUMP_STEP_LONG[animTimer >= GameConstants.JUMP_STEP_LONG.length ? GameConstants.JUMP_STEP_LONG.length - 1 : animTimer];
            dy = GameConstants.JUMP_STEP_SHORT[animTimer >= GameConstants.JUMP_STEP_SHORT.length ? GameConstants.JUMP_STEP_SHORT.length - 1 : animTimer];
            animTimer++;
        }
        // Boxes and move flags are refreshed after every velocity change, so the stage logic and
        // the sweeps see this frame's animation frame and direction.
        updateBoxes();
        updateMoveFlags();
        // Cutscene run: the player is carried forward and everything else is shifted to match. On
        // the ground, no input moves 9 pixels and scrolls 9, a positive dx adds 4 and scrolls 2,
        // and a negative dx takes 4 and scrolls 10. In the air the scroll is 6, and in stage 2,
        // above y 288, it is 14.
        if(StageManager.cutsceneActive && getState() != 18)
        {
            if(stage == 3)
            {
                if(hitMask == 0)
                {
                    if(dx == 0)
                    {
                        moveFlags |= 2;
                        enemyShift = 9;
                        moveBy(enemyShift, 0);
                        scrollStep = enemyShift;
                    } else
                    if(dx > 0)
                    {
                        moveFlags |= 2;
                        moveBy(4, 0);
                        scrollStep = 2;
                        enemyShift = 2;
                    } else
                    {
                        moveFlags |= 2;
                        moveBy(-4, 0);
                        scrollStep = 10;
                        enemyShift = 10;
                    }
                } else
                {
                    scrollStep = 6;
                    enemyShift = scrollStep;
                }
                if(posY < 288 && hitMask == 0)
                {
                    stage = 2;
                }
            } else
            if(stage == 2)
            {
                scrollStep = 14;
                enemyShift = scrollStep;
                if(posY >= 288 && hitMask == 0)
                {
                    stage = 3;
                }
            }
            ScreenOffset cam;
            // Spawns each map segment once, as it enters the view. Example: with a 960-pixel
            // segment, a 240-pixel screen and the camera at 800, (800 + 240) / 960 is 1, so row 1
            // spawns the first time maxTile is below 1.
            int segment = ((cam = Camera.getPosition()).offsetX + GameConstants.WIDTH) / StageManager.stageMap.getPixelWidth();
            if(maxTile < segment)
            {
                maxTile = segment;
                StageManager.spawnRow(maxTile);
            }
            ScreenOffset cam2 = Camera.getPosition();
            // Creatures more than 300 pixels behind the camera are dropped unless collectible.
            // index steps back after each removal so the next element is not skipped.
            if(GameUtils.isNotEmpty(StageManager.actors))
            {
                for(int index = 0; index < StageManager.actors.size(); index++)
                {
                    Creature creature;
                    if(!StageManager.isCollectible(creature = (Creature)StageManager.actors.elementAt(index)) && creature.posX <= cam2.offsetX - 300)
                    {
                        StageManager.actors.removeElementAt(index);
                        creature.release();
                        index--;
                    }
                }

            }
            if(GameUtils.isNotEmpty(StageManager.actors))
            {
                // minX tracks the leftmost creature at y 288 or more, with 0 meaning none yet. All
                // such creatures move by enemyShift; if even the leftmost is more than 100 pixels
                // past the right edge, the collectibles are moved back by the same amount.
                int minX = 0;
                for(int index = 0; index < StageManager.actors.size(); index++)
                {
                    Creature creature;
                    if((creature = (Creature)StageManager.actors.elementAt(index)).posY >= 288)
                    {
                        if(minX == 0)
                        {
                            minX = creature.posX;
                        }
                        if(minX > creature.posX)
                        {
                            minX = creature.posX;
                        }
                        creature.move(enemyShift, 0);
                    }
                }

                if(minX >= cam2.offsetX + 100 + GameConstants.WIDTH)
                {
                    for(int index = 0; index < StageManager.actors.size(); index++)
                    {
                        Creature creature;
                        if(StageManager.isCollectible(creature = (Creature)StageManager.actors.elementAt(index)))
                        {
                            creature.move(-enemyShift, 0);
                        }
                    }

                }
                // Outside stage 2, ground creatures more than 30 pixels behind the view are moved
                // back by enemyShift, which cancels the shift above. In stage 2, ground creatures
                // up to 100 pixels past the right edge get a second push forward.
                int leftEdge = cam2.offsetX - 30;
                boolean climbing = stage == 2;
                for(int index = 0; index < StageManager.actors.size(); index++)
                {
                    Creature creature = (Creature)StageManager.actors.elementAt(index);
                    if(!climbing && creature.posY >= 288 && creature.posX <= leftEdge)
                    {
                        creature.move(-enemyShift, 0);
                    } else
                    if(climbing && creature.posY >= 288 && creature.posX <= cam2.offsetX + GameConstants.WIDTH + 100)
                    {
                        creature.move(enemyShift, 0);
                    }
                }

            }
            ScreenOffset cam3;
            // Towers get the same treatment, split by spawnHeightLimit instead of y 288. Those
            // above the limit are removed once 300 pixels behind, and those below it move with the
            // scroll.
            int cutoff = (cam3 = Camera.getPosition()).offsetX - 300;
            if(GameUtils.isNotEmpty(StageManager.dropItems))
            {
                for(int index = 0; index < StageManager.dropItems.size(); index++)
                {
                    Actor tower;
                    if((tower = (Tower)StageManager.dropItems.elementAt(index)).posY < StageManager.spawnHeightLimit && tower.posX <= cutoff)
                    {
                        StageManager.dropItems.removeElementAt(index);
                        tower.release();
                        index--;
                    }
                }

            }
            if(GameUtils.isNotEmpty(StageManager.dropItems))
            {
                int minX = 0;
                for(int index = 0; index < StageManager.dropItems.size(); index++)
                {
                    Actor tower;
                    if((tower = (Tower)StageManager.dropItems.elementAt(index)).posY > StageManager.spawnHeightLimit)
                    {
                        if(minX == 0)
                        {
                            minX = tower.posX;
                        }
                        if(minX > tower.posX)
                        {
                            minX = tower.posX;
                        }
                        tower.move(enemyShift, 0);
                    }
                }

                if(minX >= cam3.offsetX + 100 + GameConstants.WIDTH)
                {
                    for(int index = 0; index < StageManager.dropItems.size(); index++)
                    {
                        Actor tower;
                        if((tower = (Tower)StageManager.dropItems.elementAt(index)).posY > StageManager.spawnHeightLimit)
                        {
                            tower.move(-enemyShift, 0);
                        }
                    }

                }
            }
            // placeShip positions the ship for the segments now in view, and maxX keeps the
            // furthest x for drawDecorations.
            placeShip();
            maxX = posX >= maxX ? posX : maxX;
        }
        // Tile collision against the swept hit box, one side at a time
        statusFlags = 0;
        // statusFlags collects this frame's contact bits: 8 left, 2 right, 1 up and 4 down. The
        // hit results start at -1 so later code can tell which sides stopped the player.
        tileY = 0;
        tileX = 0;
        hitSolid = false;
        hitLeft = -1;
        hitRight = -1;
        hitAbove = -1;
        hitBelow = -1;
        int leftTileX = 0;
        int rightTileX = 0;
        statusFlags &= ~8;
        // The left sweep runs only when moveFlags bit 8 is set. It covers the columns between the
        // previous and current left edge, from the right end of that range leftward, and the row
        // order depends on whether the player moved up or down.
        if(collisionOn && (moveFlags & 8) != 0)
        {
            short box[] = hitBox;
            int found = -1;
            int minX = FixedMath.min(posX + box[0], prevX + box[0]);
            int minY = FixedMath.min(prevY + box[1], prevY + box[1]);
            int maxX = FixedMath.max(posX + box[0], prevX + box[0]);
            int maxY = FixedMath.max((prevY + box[1] + box[3]) - 1, (prevY + box[1] + box[3]) - 1) - 1;
            int cellW = TileMap.tileWidthDivisor;
            int cellH = TileMap.tileHeightDivisor;
            int x = maxX;
            int result;
leftScan:
            while(true)
            {
                if(x <= minX - cellW)
                {
                    result = found;
                    break;
                }
                // Taking max(x, minX) makes the last step land exactly on minX. Example: a range
                // of 100 to 130 with 16-pixel cells probes 130, 114 and 100, then x becomes 84,
                // which ends the loop.
                int column = FixedMath.max(x, minX);
                if(prevY > posY)
                {
                    int row;
                    for(int y = maxY; y > minY - cellH; y = row - cellH)
                    {
                        row = FixedMath.max(y, minY);
                        // A probe counts only if resolveTile does not return 0, so tiles it passes
                        // through are skipped and the scan goes on.
                        if((found = probeTile(column, row, (byte)1)) != -1 && resolveTile(found) != 0)
                        {
                            result = found;
                            break leftScan;
                        }
                    }

                } else
                {
                    int row;
                    for(int y = minY; y < maxY + cellH; y = row + cellH)
                    {
                        row = FixedMath.min(y, maxY);
                        if((found = probeTile(column, row, (byte)1)) != -1 && resolveTile(found) != 0)
                        {
                            result = found;
                            break leftScan;
                        }
                    }

                }
                x = column - cellW;
            }
            hitLeft = result;
            leftTileX = tileX;
            // A plain hit snaps the box one empty pixel to the right of the tile. With tileX 6,
            // 16-pixel cells and a box offset of -10, posX becomes 123 and the left edge 113,
            // while the tile ends at 111. Running keeps its dx, and other states stop.
            if(hitLeft != -1)
            {
                if(collisionOn)
                {
                    posX = (tileX + 1) * TileMap.tileWidthDivisor - hitBox[0] + 1;
                }
                if(state != 1)
                {
                    dx = 0;
                }
                statusFlags |= 8;
            }
        }
        // The right sweep mirrors the left one on the box's right edge and probes with direction
        // 2.
        if(collisionOn)
        {
            statusFlags &= ~2;
            if((moveFlags & 2) != 0)
            {
                short box[] = hitBox;
                int found = -1;
                int minX = FixedMath.min(posX + box[0] + box[2] - 1, prevX + box[0] + box[2] - 1);
                int minY = FixedMath.min(prevY + box[1], prevY + box[1]);
                int maxX = FixedMath.max(posX + box[0] + box[2] - 1, prevX + box[0] + box[2] - 1);
                int maxY = FixedMath.max((prevY + box[1] + box[3]) - 1, (prevY + box[1] + box[3]) - 1) - 1;
                int cellW = TileMap.tileWidthDivisor;
                int cellH = TileMap.tileHeightDivisor;
                int x = minX;
                int result;
rightScan:
                while(true)
                {
                    if(x >= maxX + cellW)
                    {
                        result = found;
                        break;
                    }
                    int column = FixedMath.min(x, maxX);
                    if(prevY >= posY)
                    {
                        int row;
                        for(int y = maxY; y > minY - cellH; y = row - cellH)
                        {
                            row = FixedMath.max(y, minY);
                            if((found = probeTile(column, row, (byte)2)) != -1 && resolveTile(found) != 0)
                            {
                                result = found;
                                break rightScan;
                            }
                        }

                    } else
                    {
                        int row;
                        for(int y = minY; y < maxY + cellH; y = row + cellH)
                        {
                            row = FixedMath.min(y, maxY);
                            if((found = probeTile(column, row, (byte)2)) != -1 && resolveTile(found) != 0)
                            {
                                result = found;
                                break rightScan;
                            }
                        }

                    }
                    x = column + cellW;
                }
                hitRight = result;
                rightTileX = tileX;
                // The snap puts the right edge two pixels left of the tile's first column, leaving
                // one empty pixel between them, as on the left side.
                if(hitRight != -1)
                {
                    if(collisionOn)
                    {
                        posX = tileX * TileMap.tileWidthDivisor - hitBox[0] - hitBox[2] - 1;
                    }
                    if(state != 1)
                    {
                        dx = 0;
                    }
                    statusFlags |= 2;
                }
            }
        }
        // The upward sweep covers the top edge between the previous and current y, from the lower
        // of the two upward. The column order follows the horizontal motion.
        if(collisionOn)
        {
            statusFlags &= ~1;
            if((moveFlags & 1) != 0)
            {
                short box[] = hitBox;
                int found = -1;
                int minX = FixedMath.min(posX + box[0], prevX + box[0]);
                int minY = FixedMath.min(posY + box[1], prevY + box[1]);
                int maxX = FixedMath.max(posX + box[0] + box[2] - 1, prevX + box[0] + box[2] - 1);
                int maxY = FixedMath.max(posY + box[1], prevY + box[1]);
                int cellW = TileMap.tileWidthDivisor;
                int cellH = TileMap.tileHeightDivisor;
                int y = maxY;
                int result;
upScan:
                while(true)
                {
                    if(y <= minY - cellH)
                    {
                        result = found;
                        break;
                    }
                    int row = FixedMath.max(y, minY);
                    if(prevX > posX)
                    {
                        int column;
                        for(int x = maxX; x > minX - cellW; x = column - cellW)
                        {
                            column = FixedMath.max(x, minX);
                            if((found = probeTile(column, row, (byte)4)) != -1)
                            {
                                if(resolveTile(found) != 0)
                                {
                                    result = found;
                                    break upScan;
                                }
                                // Resetting found stops a passed-through tile from being reported
                                // as the hit when the scan ends without one.
                                found = -1;
                            }
                        }

                    } else
                    {
                        int column;
                        for(int x = minX; x < maxX + cellW; x = column + cellW)
                        {
                            column = FixedMath.min(x, maxX);
                            if((found = probeTile(column, row, (byte)4)) != -1)
                            {
                                if(resolveTile(found) != 0)
                                {
                                    result = found;
                                    break upScan;
                                }
                                found = -1;
                            }
                        }

                    }
                    y = row - cellH;
                }
                hitAbove = result;
                // The snap puts the box top flush under the tile and stops the rise.
                if(hitAbove != -1)
                {
                    if(collisionOn)
                    {
                        posY = (tileY + 1) * TileMap.tileHeightDivisor - hitBox[1];
                    }
                    dy = 0;
                    statusFlags |= 1;
                }
            }
        }
        // The downward sweep covers the bottom edge between the previous and current y, from the
        // upper of the two downward.
        if(collisionOn)
        {
            statusFlags &= ~4;
            if((moveFlags & 4) != 0)
            {
                short box[] = hitBox;
                int found = -1;
                int minX = FixedMath.min(posX + box[0], prevX + box[0]);
                int minY = FixedMath.min((posY + box[1] + box[3]) - 1, (prevY + box[1] + box[3]) - 1);
                int maxX = FixedMath.max(posX + box[0] + box[2] - 1, prevX + box[0] + box[2] - 1);
                int maxY = FixedMath.max((posY + box[1] + box[3]) - 1, (prevY + box[1] + box[3]) - 1);
                int cellW = TileMap.tileWidthDivisor;
                int cellH = TileMap.tileHeightDivisor;
                int y = minY;
                int result;
downScan:
                while(true)
                {
                    if(y >= maxY + cellH)
                    {
                        result = found;
                        break;
                    }
                    int row = FixedMath.min(y, maxY);
                    if(prevX > posX)
                    {
                        int column;
                        for(int x = maxX; x > minX - cellW; x = column - cellW)
                        {
                            column = FixedMath.max(x, minX);
                            byte resolved;
                            if((found = probeTile(column, row, (byte)8)) != -1 && (resolved = resolveTile(found)) != 0)
                            {
                                result = found;
                                break downScan;
                            }
                        }

                    } else
                    {
                        int column;
                        for(int x = minX; x < maxX + cellW; x = column + cellW)
                        {
                            column = FixedMath.min(x, maxX);
                            byte resolved;
                            if((found = probeTile(column, row, (byte)8)) != -1 && (resolved = resolveTile(found)) != 0)
                            {
                                result = found;
                                break downScan;
                            }
                        }

                    }
                    y = row + cellH;
                }
                hitBelow = result;
                // The snap puts the box's last pixel row on the tile's first pixel row, an overlap
                // of one pixel, so a standing player is still touching the floor on the next
                // frame.
                if(hitBelow != -1)
                {
                    if(collisionOn)
                    {
                        posY = tileY * TileMap.tileHeightDivisor - hitBox[1] - hitBox[3] + 1;
                    }
                    dy = 0;
                    posX = (posX - prevX) * prevY / posY + prevX;
                    statusFlags |= 4;
                }
            }
        }
        // In states 15 and 19, a side hit on a tile with a non-zero low byte drops the player into
        // state 8. The box is placed beside that tile, moved down one cell plus 3 and nudged 5
        // pixels (right in mode 8, left in mode 2), and floor contact is cleared.
        if(state != 18 && (state == 15 || state == 19) && ((statusFlags & 8) != 0 && (hitLeft & 0xffff & 0xff) != 0 || (statusFlags & 2) != 0 && (hitRight & 0xffff & 0xff) != 0))
        {
            setState((byte)8);
            if((statusFlags & 2) != 0)
            {
                posX = rightTileX * TileMap.tileWidthDivisor - (hitBox[0] + hitBox[2]) - 1;
            } else
            if((statusFlags & 8) != 0)
            {
                posX = (leftTileX + 1) * TileMap.tileWidthDivisor - hitBox[0] + 1;
            }
            posY += 3 + TileMap.tileHeightDivisor;
            prevY = posY - 1;
            dx = 0;
            dy = GameConstants.CLIMB_STEPS[animIndex];
            posX += 5 * (mode == 8 ? 1 : -1);
            statusFlags &= ~4;
        }
        // Attacks against creatures and creatures' attacks against the player
        if(!(state == 31 || state == 33 || state == 34 || state == 32))
        {
            Object target = null;
            if(GameUtils.isNotEmpty(StageManager.actors))
            {
                // updateBoxes refreshes maskData and frameData at the current position before the
                // overlap tests.
                updateBoxes();
                for(int index = StageManager.actors.size() - 1; index >= 0; index--)
                {
                    Creature creature;
                    // Creatures are visited from the end of the list. A creature is skipped when
                    // its isVisible() returns true (the same test used elsewhere to remove
                    // entries), when it is dying, or when its pose is 1, 2 or 20.
                    if(!(creature = (Creature)StageManager.actors.elementAt(index)).isVisible() && !creature.isDying() && creature.pose != 1 && creature.pose != 2 && creature.pose != 20)
                    {
                        // Pose 39 cannot be hit by the player but can still hurt the player
                        // further down.
                        boolean immune = creature.pose == 39;
                        if(maskData != null && creature.frameData != null && !immune)
                        {
                            boolean shielded;
                            // A flipped creature whose facing2 is 0 or more blocks every weapon
                            // except the one equal to facing2.
                            if(creature.flipped && creature.facing2 >= 0)
                            {
                                shielded = weapon != creature.facing2;
                            } else
                            {
                                shielded = false;
                            }
                            if(!shielded)
                            {
                                // Each attack box is tested against the creature's body boxes. The
                                // break after a hit ends only the body loop, so the next attack
                                // box is still tested and can hit the same creature again.
                                for(int attackBox = maskData.length - 1; attackBox >= 0; attackBox--)
                                {
                                    int bodyBox = creature.frameData.length - 1;
                                    while(bodyBox >= 0)
                                    {
                                        if(!GameUtils.overlaps(maskData[attackBox], creature.frameData[bodyBox]))
                                        {
                                            bodyBox--;
                                            continue;
                                        }
                                        // The victim turns to face the player, and blinking
                                        // records that a hit landed this frame, which the combo
                                        // and weapon effects below test.
                                        if(creature.posX > posX)
                                        {
                                            creature.setMode((byte)8);
                                        } else
                                        {
                                            creature.setMode((byte)2);
                                        }
                                        Creature victim = creature;
                                        blinking = true;
                                        hitStage = 0;
                                        // For poses 18, 13 and 11, the current attack frame picks
                                        // the reaction variant and hitStage. Example: weapon 1 in
                                        // state 30 on frame 12 lies in 10 to 15, giving variant 1
                                        // and hitStage 2; on frame 6 it would give variant 2 and
                                        // hitStage 1.
                                        if(victim.pose == 18 || victim.pose == 13 || victim.pose == 11)
                                        {
                                            int variant = 0;
                                            int frame = sprite.getLayer();
                                            hitStage = 0;
                                            if(getState() == 3 || getState() == 30)
                                            {
                                                if(weapon == 0)
                                                {
                                                    if(inRange(frame, stageBounds[0][0]))
                                                    {
                                                        variant = 1;
                                                        hitStage = 1;
                                                    }
                                                } else
                                                if(weapon == 1)
                                                {
                                                    if(inRange(frame, stageBounds[1][1]))
                                                    {
                                                        variant = 1;
                                                        hitStage = 2;
                                                    } else
                                                    if(inRange(frame, stageBounds[1][0]))
                                                    {
                                                        variant = 2;
                                                        hitStage = 1;
                                                    }
                                                } else
                                                if(inRange(frame, stageBounds[2][1]))
                                                {
                                                    variant = 1;
                                                    hitStage = 2;
                                                } else
                                                if(inRange(frame, stageBounds[2][0]))
                                                {
                                                    variant = 2;
                                                    hitStage = 1;
                                                }
                                            }
                                            victim.setAnimFrame((byte)variant);
                                        }
                                        // Damage multiplier: 3 when facing2 equals the weapon, 0
                                        // when the creature is flipped otherwise, and 1 in all
                                        // other cases.
                                        int multiplier = 1;
                                        byte victimFacing = victim.facing2;
                                        if(victimFacing == weapon)
                                        {
                                            multiplier = 3;
                                        } else
                                        if(victim.flipped)
                                        {
                                            multiplier = 0;
                                        }
                                        // effectKind depends on the weapon and, in state 30, on
                                        // the frame range, and the counter stores it plus 100 per
                                        // weapon. Example: weapon 1 in state 30 on frame 12 gives
                                        // 4 and a counter of 104.
                                        int effectKind = 0;
                                        int frame = sprite.getLayer();
                                        if(weapon == 0)
                                        {
                                            if(getState() == 30)
                                            {
                                                if(frame < stageBounds[0][0][0])
                                                {
                                                    effectKind = 3;
                                                } else
                                                if(inRange(frame, stageBounds[0][0]))
                                                {
                                                    effectKind = 4;
                                                }
                                            }
                                        } else
                                        if(weapon == 1)
                                        {
                                            effectKind = 1;
                                            if(getState() == 30)
                                            {
                                                if(frame < stageBounds[1][0][0])
                                                {
                                                    effectKind = 3;
                                                } else
                                                if(inRange(frame, stageBounds[1][0]))
                                                {
                                                    effectKind = 2;
                                                } else
                                                if(inRange(frame, stageBounds[1][1]))
                                                {
                                                    effectKind = 4;
                                                }
                                            }
                                        } else
                                        {
                                            effectKind = 2;
                                            if(getState() == 30)
                                            {
                                                if(frame < stageBounds[2][0][0])
                                                {
                                                    effectKind = 3;
                                                } else
                                                if(inRange(frame, stageBounds[2][0]))
                                                {
                                                    effectKind = 3;
                                                } else
                                                if(inRange(frame, stageBounds[2][1]))
                                                {
                                                    effectKind = 4;
                                                }
                                            }
                                        }
                                        victim.setCounter(effectKind + 100 * weapon);
                                        // The hit effect is placed a third of the way down the
                                        // victim's hit box, or 10 pixels above its origin when it
                                        // has no box.
                                        int effectY = victim.posY - 10;
                                        if(victim.getHitBox() != null)
                                        {
                                            effectY = victim.posY + victim.getHitBox()[1] + victim.getHitBox()[3] / 3;
                                        }
                                        // tileKind follows the same rules as effectKind, except
                                        // that the last weapon 1 and weapon 2 ranges give 5 and 6.
                                        int tileKind = 0;
                                        int frame2 = sprite.getLayer();
                                        if(weapon == 0)
                                        {
                                            if(getState() == 30)
                                            {
                                                if(frame2 < stageBounds[0][0][0])
                                                {
                                                    tileKind = 3;
                                                } else
                                                if(inRange(frame2, stageBounds[0][0]))
                                                {
                                                    tileKind = 4;
                                                }
                                            }
                                        } else
                                        if(weapon == 1)
                                        {
                                            tileKind = 1;
                                            if(getState() == 30)
                                            {
                                                if(frame2 < stageBounds[1][0][0])
                                                {
                                                    tileKind = 3;
                                                } else
                                                if(inRange(frame2, stageBounds[1][0]))
                                                {
                                                    tileKind = 2;
                                                } else
                                                if(inRange(frame2, stageBounds[1][1]))
                                                {
                                                    tileKind = 5;
                                                }
                                            }
                                        } else
                                        {
                                            tileKind = 2;
                                            if(getState() == 30)
                                            {
                                                if(frame2 < stageBounds[2][0][0])
                                                {
                                                    tileKind = 3;
                                                } else
                                                if(inRange(frame2, stageBounds[2][0]))
                                                {
                                                    tileKind = 3;
                                                } else
                                                if(inRange(frame2, stageBounds[2][1]))
                                                {
                                                    tileKind = 6;
                                                }
                                            }
                                        }
                                        StageManager.addOverlaySprite(new RepeatingTile(victim.posX, effectY, victim.mode, tileKind));
                                        victim.setReaction((byte)2);
                                        victim.hurt(multiplier * getAttackPower());
                                        // Sorting for the weapon effects: weapon 1 in state 3 goes
                                        // to midItems, and weapon 1 at hitStage 1, its last range
                                        // index, goes to topItems. Weapon 2 in state 3 or 10 at
                                        // level 1 or 2 spawns a pickup at once. Otherwise a
                                        // hitStage equal to the range count, such as 1 for weapon
                                        // 0, puts the victim in laterItems.
                                        if(weapon == 1 && getState() == 3)
                                        {
                                            midItems.addElement(victim);
                                        } else
                                        {
                                            if(weapon == 1)
                                            {
                                                if(hitStage == stageBounds[weapon].length - 1)
                                                {
                                                    topItems.addElement(victim);
                                                    break;
                                                }
                                            }
                                            if(blinking)
                                            {
                                                if(weapon == 2 && victim.facing2 >= 0 && (StageManager.levels[2] == 1 || StageManager.levels[2] == 2) && (getState() == 3 || getState() == 10))
                                                {
                                                    spawnPickup(victim);
                                                    break;
                                                }
                                            }
                                            if(hitStage == stageBounds[weapon].length)
                                            {
                                                laterItems.addElement(victim);
                                            }
                                        }
                                        break;
                                    }
                                }

                            }
                        }
                        // Creature attacks on the player are skipped while blinking after a hit or
                        // dead. The first overlap sets the player's mode opposite to the
                        // creature's, applies the creature's scaled max speed as damage and stops,
                        // so one creature deals at most one hit per frame.
                        if(!flashing && !dead && frameData != null && creature.maskData != null)
                        {
                            int hit = 0;
                            for(int bodyBox = frameData.length - 1; bodyBox >= 0; bodyBox--)
                            {
                                int attackBox = creature.maskData.length - 1;
                                while(attackBox >= 0)
                                {
                                    if(!GameUtils.overlaps(frameData[bodyBox], creature.maskData[attackBox]))
                                    {
                                        attackBox--;
                                        continue;
                                    }
                                    if(creature.mode == 2)
                                    {
                                        setMode((byte)8);
                                    } else
                                    {
                                        setMode((byte)2);
                                    }
                                    creature.blinking = true;
                                    hit = 1;
                                    applyDamage(GameCore.scaleX(creature.getMaxSpeed()));
                                    break;
                                }
                                if(hit == 1)
                                {
                                    break;
                                }
                            }

                        }
                        if(hitBox != null && creature.hitBox != null)
                        {
                            // Dropping in state 27 onto any creature's hit box starts state 28 and
                            // suspends that creature.
                            if(state == 27)
                            {
                                if(GameUtils.overlaps((short)(hitBox[0] + posX), (short)(hitBox[1] + posY), hitBox[2], hitBox[3], (short)(creature.hitBox[0] + creature.posX), (short)(creature.hitBox[1] + creature.posY), creature.hitBox[2], creature.hitBox[3]))
                                {
                                    dy = 0;
                                    setState((byte)28);
                                    creature.setSuspended(true);
                                }
                            } else
                            {
                                int touched;
                                // Touching a pose 43 creature calls its onIdle.
                                if((touched = creature.pose == 43 && GameUtils.overlaps((short)(hitBox[0] + posX), (short)(hitBox[1] + posY), hitBox[2], hitBox[3], (short)(creature.hitBox[0] + creature.posX), (short)(creature.hitBox[1] + creature.posY), creature.hitBox[2], creature.hitBox[3]) ? 1 : 0) != 0)
                                {
                                    creature.onIdle();
                                }
                            }
                        }
                    }
                }

                // When state 28 is reported done, the first enabled creature is released from
                // suspension and hurt by getAttackPower, which is 10000 in this state. The player
                // then moves down by the box offset plus height and falls.
                if(state == 28 && superIsAnimationDone())
                {
                    for(int index = StageManager.actors.size() - 1; index >= 0; index--)
                    {
                        Creature creature;
                        if((creature = (Creature)StageManager.actors.elementAt(index)).isEnabled())
                        {
                            creature.setSuspended(false);
                            creature.hurt(getAttackPower());
                            break;
                        }
                    }

                    posY += hitBox[1] + hitBox[3];
                    setState((byte)8);
                }
            }
        }
        if(StageManager.bossStageActive && getState() != 18)
        {
            // backdropOffset hint: -2, 0 or 2 by the sign of dx outside stages 3 and 4; 12, 16 or
            // 20 in stages 3 and 4 with hitMask 0; and 4 otherwise.
            int hint = 4;
            int value;
            if(stage != 3 && stage != 4)
            {
                value = dx == 0 ? 0 : dx > 0 ? 2 : -2;
                hint = value;
            } else
            if(hitMask == 0)
            {
                value = dx == 0 ? 16 : dx > 0 ? 20 : 12;
                hint = value;
            }
            StageManager.backdropOffset = hint;
            // carryMode 1 pushes the mount at -5, or 2 when the player moves left and -1 when
            // moving right. carryMode 3 holds it still. carryMode 2 sends it at -23, plus or minus
            // 4, until its isVisible reports true, then releases it and clears carryMode.
            if(carryMode == 1 && mount != null)
            {
                mount.dx = -5;
                if(dx < 0)
                {
                    mount.dx = 2;
                } else
                if(dx > 0)
                {
                    mount.dx += 4;
                }
                if(mount != null)
                {
                    mount.onCollide();
                }
            } else
            if(carryMode == 3)
            {
                if(mount != null)
                {
                    mount.dx = 0;
                    mount.onCollide();
                }
            } else
            if(carryMode == 2 && mount != null)
            {
                mount.dx = -23;
                if(dx != 0)
                {
                    mount.dx += dx < 0 ? -4 : 4;
                }
                mount.onCollide();
                if(mount.isVisible())
                {
                    mount.release();
                    mount = null;
                    carryMode = 0;
                }
            }
            // Stage 1 scrolls 8 with hitMask 1 and 24 otherwise, and suspends every creature. In
            // stages 3 and 4, hitMask 1 scrolls 8 and shifts creatures unless carryMode is 1.
            // Otherwise, running right adds 4 to x and running left takes 4, and in both cases
            // creatures in view shift 4 to the right.
            if(stage != 3 && stage != 4)
            {
                if(stage == 1)
                {
                    if(hitMask == 1)
                    {
                        scrollStep = 8;
                    } else
                    {
                        scrollStep = 24;
                    }
                    if(GameUtils.isNotEmpty(StageManager.actors))
                    {
                        for(int index = 0; index < StageManager.actors.size(); index++)
                        {
                            Creature creature;
                            (creature = (Creature)StageManager.actors.elementAt(index)).setSuspended(true);
                        }

                    }
                }
            } else
            if(hitMask == 1)
            {
                scrollStep = 8;
                if(carryMode != 1)
                {
                    shiftEnemies(scrollStep);
                }
            } else
            {
                scrollStep = 0;
                if(dx == 0)
                {
                    scrollStep = 0;
                } else
                if(dx > 0 && getState() == 1 && !hitWall)
                {
                    scrollStep = -4;
                    if(!isKnockedBack())
                    {
                        moveBy(-scrollStep, 0);
                    }
                    if(carryMode != 1)
                    {
                        shiftEnemies(-scrollStep);
                    }
                } else
                if(dx < 0 && !hitWall && getState() == 1)
                {
                    scrollStep = 4;
                    if(!isKnockedBack())
                    {
                        moveBy(-scrollStep, 0);
                    }
                    if(carryMode != 1)
                    {
                        shiftEnemies(scrollStep);
                    }
                }
            }
            // Stage changes: stage 0 becomes 3 when hitMask is 0 and loads the first wave. In
            // stage 3, an empty creature list loads the next wave until seven are loaded. In stage
            // 1, dropping below y 264 leads to stage 3 with the mount sent off if the player is
            // 200 pixels past it, and to stage 4 otherwise. Standing within the mount's box range
            // in stage 3 or 4 gives stage 1.
            if(stage != 3 && stage != 4 || mount == null)
            {
                if(stage == 3)
                {
                    if(StageManager.actors.size() == 0 && !StageManager.playerTriggered && !allWavesLoaded())
                    {
                        loadNextWave();
                        carryMode = 1;
                    }
                } else
                if(stage == 1)
                {
                    if(posY > 264 && posX >= mount.posX + 200)
                    {
                        stage = 3;
                        carryMode = 2;
                        loadNextWave();
                    } else
                    if(posY > 264)
                    {
                        stage = 4;
                        carryMode = 1;
                    }
                } else
                if(stage == 0 && hitMask == 0)
                {
                    stage = 3;
                    touchMode = 0;
                    loadNextWave();
                }
            } else
            if(posX >= mount.hitBox[0] && posX < mount.hitBox[0] + mount.hitBox[2])
            {
                stage = 1;
                carryMode = 3;
            }
            // In stages 1 and 4, creatures at y 264 or more are hurt by their full energy and
            // shift by enemyShift.
            if(GameUtils.isNotEmpty(StageManager.actors) && (stage == 1 || stage == 4))
            {
                for(int index = 0; index < StageManager.actors.size(); index++)
                {
                    Creature creature;
                    if((creature = (Creature)StageManager.actors.elementAt(index)).posY >= 264)
                    {
                        if(creature.energy > 0)
                        {
                            creature.hurt(creature.energy);
                        }
                        creature.move(enemyShift, 0);
                    }
                }

            }
            int hasMount;
            // While there is a mount, towers move by the mount's dx.
            if(GameUtils.isNotEmpty(StageManager.dropItems) && (hasMount = mount != null ? 1 : 0) != 0)
            {
                for(int index = 0; index < StageManager.dropItems.size(); index++)
                {
                    Tower tower;
                    (tower = (Tower)StageManager.dropItems.elementAt(index)).move(mount.dx, 0);
                }

            }
            // The player may not fall more than 350 pixels behind the mount, nor go left of x 40.
            if(mount != null && posX <= mount.posX - 350)
            {
                posX = mount.posX - 350;
                if(posX <= 40)
                {
                    posX = 40;
                }
            }
        }
        // enemyMirrors is rebuilt every frame. Enemies whose isVisible reports true are removed,
        // pose 34 ones are set aside and updated after all the others, and the rest update in
        // place. The list runs backward so removals keep the indexes valid.
        if(GameUtils.isNotEmpty(StageManager.enemyMirrors))
        {
            StageManager.enemyMirrors.removeAllElements();
        }
        if(GameUtils.isNotEmpty(StageManager.enemies))
        {
            for(int index = StageManager.enemies.size() - 1; index >= 0; index--)
            {
                Actor enemy;
                if((enemy = (Actor)StageManager.enemies.elementAt(index)).isVisible())
                {
                    StageManager.enemies.removeElementAt(index);
                    enemy.release();
                } else
                if(enemy.pose == 34)
                {
                    StageManager.enemyMirrors.addElement(enemy);
                } else
                {
                    enemy.onCollide();
                }
            }

        }
        if(GameUtils.isNotEmpty(StageManager.enemyMirrors))
        {
            for(int index = 0; index < StageManager.enemyMirrors.size(); index++)
            {
                Actor enemy;
                (enemy = (Actor)StageManager.enemyMirrors.elementAt(index)).onCollide();
            }

        }
        if(GameUtils.isNotEmpty(StageManager.dropItems))
        {
            for(int index = StageManager.dropItems.size() - 1; index >= 0; index--)
            {
                Tower tower;
                boolean collected;
                // In the cutscene, before killCount reaches 9, collecting a tower above
                // spawnHeightLimit adds to lastY for pose 2 and to health for pose 1.
                if((collected = (tower = (Tower)StageManager.dropItems.elementAt(index)).checkCollision(this)) && StageManager.cutsceneActive && StageManager.killCount < 9 && tower.posY < StageManager.spawnHeightLimit)
                {
                    if(tower.pose == 2)
                    {
                        lastY++;
                    } else
                    if(tower.pose == 1)
                    {
                        health++;
                    }
                }
                if(tower.isVisible())
                {
                    StageManager.dropItems.removeElementAt(index);
                    tower.release();
                }
            }

            // At exactly 9 kills, towers more than 20 pixels outside the view are removed.
            if(StageManager.cutsceneActive && StageManager.killCount == 9)
            {
                ScreenOffset cam4 = Camera.getPosition();
                for(int index = StageManager.dropItems.size() - 1; index >= 0; index--)
                {
                    Actor tower;
                    if((tower = (Tower)StageManager.dropItems.elementAt(index)).posX < cam4.offsetX - 20 || tower.posX >= cam4.offsetX + GameConstants.WIDTH + 20)
                    {
                        tower.release();
                        StageManager.dropItems.removeElementAt(index);
                    }
                }

            }
        }
        // Projectiles update and are removed once done. In cutscene stage 3 they shift with the
        // scroll, or by the player's dx when isAlternateMode holds in state 1.
        if(GameUtils.isNotEmpty(StageManager.mapSprites))
        {
            for(int index = StageManager.mapSprites.size() - 1; index >= 0; index--)
            {
                Creature projectile;
                (projectile = (Creature)StageManager.mapSprites.elementAt(index)).onCollide();
                if(projectile.isVisible())
                {
                    StageManager.mapSprites.removeElementAt(index);
                    projectile.release();
                } else
                if(StageManager.cutsceneActive && stage == 3)
                {
                    int shift = enemyShift;
                    if(isAlternateMode() && getState() == 1)
                    {
                        shift = dx;
                    }
                    projectile.move(shift, 0);
                }
            }

        }
        if(GameUtils.isNotEmpty(StageManager.effects))
        {
            for(int index = StageManager.effects.size() - 1; index >= 0; index--)
            {
                SegmentedEnemy segmented;
                (segmented = (SegmentedEnemy)StageManager.effects.elementAt(index)).onCollide();
                if(segmented.isVisible())
                {
                    segmented.release();
                    StageManager.effects.removeElementAt(index);
                }
            }

        }
        // Weapon effects after the hit lists are filled. With weapon 1 at level 3 and a hit this
        // frame, every living midItems creature without a leader and not blocked gets a Shield as
        // its leader. In state 30, from the second range on, topItems creatures have their leader
        // shown and released.
        if(weapon == 1)
        {
            int frame = sprite.getLayer();
            if(StageManager.levels[1] == 3 && blinking)
            {
                while(0 < midItems.size())
                {
                    Creature creature;
                    if((creature = (Creature)midItems.elementAt(0)).energy > 0 && creature.getLeader() == null && !creature.isBlocked())
                    {
                        Shield drop = new Shield(creature, true, creature.posY);
                        creature.setLeader(drop);
                        StageManager.addMapObject(drop);
                    }
                    midItems.removeElementAt(0);
                }
            } else
            if(getState() == 30)
            {
                if(frame >= stageBounds[weapon][1][0] && StageManager.levels[1] == 3 && blinking)
                {
                    for(int index = 0; index < topItems.size(); index++)
                    {
                        Creature creature;
                        if((creature = (Creature)topItems.elementAt(index)).energy > 0)
                        {
                            if(creature.getLeader() != null)
                            {
                                ((Actor)creature.getLeader()).visible = true;
                                creature.setLocked(false);
                                creature.setLeader((Creature)null);
                            }
                            topItems.removeElementAt(index);
                            index--;
                        }
                    }

                }
            }
        }
        // Weapon 0 fires a ProjectileActor 56 pixels ahead on frame 4 of state 3 or 10, at level 1
        // or more and only when no hit landed this frame. Weapon 1 fires a Shooter 36 pixels ahead
        // on frame 2 in the same way. Both start 12 pixels above the middle of the hit box.
        if(weapon == 0)
        {
            if((getState() == 3 || getState() == 10) && sprite.getLayer() == 4 && !blinking && StageManager.levels[0] >= 1)
            {
                int shotY = posY + hitBox[1] + hitBox[3] / 2 - 12;
                int shotX = posX;
                int direction = mode == 8 ? -1 : 1;
                ProjectileActor projectile;
                StageManager.addMapObject(projectile = new ProjectileActor(shotX + direction * 56, shotY, mode, StageManager.levels[0]));
            }
        } else
        if(weapon == 1 && sprite.getLayer() == 2)
        {
            if((getState() == 3 || getState() == 10) && StageManager.levels[1] >= 1 && !blinking)
            {
                int sparkY = posY + hitBox[1] + hitBox[3] / 2 - 12;
                int sparkX = posX;
                int direction = mode == 8 ? -1 : 1;
                Shooter spark;
                StageManager.addMapObject(spark = new Shooter(mode, sparkX + direction * 36, sparkY, StageManager.levels[1]));
            }
        } else
        if(getState() == 30 && isSpriteAnimating())
        {
            if(weapon == 2 && StageManager.levels[2] == 3 && blinking)
            {
                for(int index = laterItems.size() - 1; index >= 0; index--)
                {
                    Creature creature;
                    spawnPickup(creature = (Creature)laterItems.elementAt(index));
                    laterItems.removeElementAt(index);
                }

            } else
            {
                laterItems.removeAllElements();
            }
        }
        // The 0x10000 key cycles the weapon through 0, 1, 2 and back to 0, and refreshes the HUD.
        if(GameCore.isKeyPressed(0x10000))
        {
            weapon++;
            if(weapon >= 3)
            {
                weapon = 0;
            }
            StageManager.updateHudSprites();
        }
        // Third pass: state transitions from the sweep contact bits. State 40 becomes 41 when
        // there is no contact and isSpriteAnimating reports true, and becomes 14 on floor contact.
        if(state == 40)
        {
            if(statusFlags == 0)
            {
                if(isSpriteAnimating())
                {
                    setState((byte)41);
                }
            } else
            if((statusFlags & 4) != 0)
            {
                setState((byte)14);
            }
        } else
        if(getState() == 25)
        {
            if(animFrame == 1)
            {
                if(isSpriteAnimating() && (statusFlags & 4) != 0)
                {
                    setAnimFrame((byte)0);
                    setState((byte)42);
                    dx = 0;
                }
            } else
            if(animFrame == 0 && hitMask == 1)
            {
                if((statusFlags & 4) != 0)
                {
                    hitMask = 0;
                }
                if(isSpriteAnimating())
                {
                    setState(hitMask == 0 ? (byte)0 : (byte)8);
                    setAnimFrame((byte)0);
                    if(flashEnabled)
                    {
                        flashing = true;
                        flashTimer = 0;
                    }
                }
            } else
            if(animFrame == 0 && hitMask == 0 && (statusFlags & 4) == 0)
            {
                hitMask = 1;
            } else
            if(sprite.isMoving())
            {
                setState((byte)0);
                resolveOverlap();
                dx = 0;
                setAnimFrame((byte)0);
                if(attacking)
                {
                    setState((byte)25);
                    animFrame = 4;
                }
            }
        } else
        {
            // hitMask 0 covers the states without their own vertical motion, and 1 the states that
            // have it.
            switch(hitMask)
            {
            case 0:
            {
                if(state == 3)
                {
                    // Combo from state 3: near the end of the row (the last 3 parts) or at its
                    // end, the 2112 key continues into state 30 only if this attack hit; without a
                    // hit, the end leads to state 37. Example: a 10-part row counts parts 7 to 9
                    // as near the end.
                    boolean nearEnd = !isSpriteAnimating() && sprite.getLayer() >= sprite.getMap().getPartCount(0, phase) - 3;
                    boolean done = isSpriteAnimating();
                    boolean attackKey = GameCore.isKeyDown(2112) || GameCore.isKeyPressed(2112);
                    if(nearEnd && attackKey)
                    {
                        if(blinking)
                        {
                            setState((byte)30);
                        }
                        break;
                    }
                    if(done && attackKey)
                    {
                        if(blinking)
                        {
                            setState((byte)30);
                            break;
                        }
                        setState((byte)37);
                        break;
                    }
                    if(done)
                    {
                        setState((byte)37);
                    }
                    break;
                }
                if(state == 14)
                {
                    // Landing in state 14 ends in state 0 if the standing box fits at the current
                    // spot, and in state 2 otherwise.
                    if(sprite.isMoving())
                    {
                        boolean canStand;
                        if(canStand = canStandUp((byte)0, posX, posY))
                        {
                            setState((byte)0);
                            resolveOverlap();
                            dy = 0;
                            dx = 0;
                            setAnimFrame((byte)0);
                            break;
                        }
                        setState((byte)2);
                    }
                    break;
                }
                if(state == 30)
                {
                    // State 30 returns to 0 when done. From jumpLimits[weapon] on, ground input
                    // may cut it short, for example from frame 17 for weapon 1.
                    int frame = sprite.getLayer();
                    if(isSpriteAnimating())
                    {
                        setState((byte)0);
                        resolveOverlap();
                        break;
                    }
                    if(frame >= jumpLimits[weapon])
                    {
                        handleGroundInput();
                    }
                    break;
                }
                if(state == 37)
                {
                    // State 37 lets ground input take over first; the 2112 key then restarts state
                    // 3, and the end returns to 0.
                    dx = 0;
                    boolean handled;
                    if(!(handled = handleGroundInput()))
                    {
                        if(GameCore.isKeyPressed(2112))
                        {
                            setState((byte)3);
                            break;
                        }
                        if(isSpriteAnimating())
                        {
                            setState((byte)0);
                            resolveOverlap();
                        }
                    }
                    break;
                }
                if(state == 2)
                {
                    // State 2: the 0x10 bit returns to state 0 if there is room. With no
                    // direction, the 2112 key gives state 10, and a missing floor according to
                    // isSolid gives a fall. A direction gives state 7.
                    if(canStandUp((byte)0, posX, posY) && hasInput(16))
                    {
                        setState((byte)0);
                        resolveOverlap();
                        break;
                    }
                    if(!hasInput(2) && !hasInput(8))
                    {
                        if(GameCore.isKeyPressed(2112))
                        {
                            setState((byte)10);
                            break;
                        }
                        if(!isSolid())
                        {
                            setState((byte)8);
                        }
                        break;
                    }
                    setState((byte)7);
                    resolveOverlap();
                    break;
                }
                if(state == 35)
                {
                    // State 35 repeats while a grab is active and otherwise ends in state 2. The
                    // 2112 key during a grab releases it.
                    dx = 0;
                    if(isSpriteAnimating())
                    {
                        if(attacking)
                        {
                            setState((byte)35);
                        } else
                        {
                            setState((byte)2);
                        }
                    }
                    if(attacking && GameCore.isKeyPressed(2112))
                    {
                        releaseGrab();
                    }
                    break;
                }
                if(state == 9)
                {
                    // State 9 ends in state 4 with the jumpBoost speed set when the jump began.
                    if(sprite.isMoving())
                    {
                        setState((byte)4);
                        dx = jumpBoost;
                    }
                    break;
                }
                boolean handled;
                // Idle state 0 hands its input to handleGroundInput, and any transition there ends
                // this switch.
                if(state == 0 && (handled = handleGroundInput()))
                {
                    break;
                }
                if(state == 18)
                {
                    // In state 18, floor contact only sets hitMask.
                    if((statusFlags & 4) != 0)
                    {
                        hitMask = 1;
                    }
                    break;
                }
                // Without floor contact, running becomes a fall with x shifted by the box offset,
                // and states 7, 2 and 0 simply fall.
                if((statusFlags & 4) == 0)
                {
                    if(state == 1)
                    {
                        setState((byte)8);
                        if(mode == 2)
                        {
                            posX -= hitBox[0];
                            prevX = posX;
                        } else
                        {
                            posX -= hitBox[0] + hitBox[2];
                            prevX = posX;
                        }
                        updateBoxes();
                        break;
                    }
                    if(state == 7 || state == 2 || state == 0)
                    {
                        setState((byte)8);
                        break;
                    }
                }
                // Running with dx at 0, after a release or a wall, slides to a stop in state 11.
                if(dx == 0 && state == 1)
                {
                    if(canTurn() && leftHold == 0)
                    {
                        byte held = rightHold;
                    }
                    setState((byte)11);
                    break;
                }
                // State 7 stops moving when the sprite reports isMoving and returns to state 2
                // once both hold counts are 0.
                if(state == 7 && sprite.isMoving())
                {
                    dx = 0;
                    if(leftHold == 0 && rightHold == 0)
                    {
                        setState((byte)2);
                    }
                    break;
                }
                if(state == 21)
                {
                    // Losing all contact in state 21 leaves the slope: the player moves down by
                    // the box offset plus height and 20 pixels toward the facing side, then falls.
                    if(statusFlags == 0)
                    {
                        posY += hitBox[1] + hitBox[3];
                        prevY = posY;
                        posX += mode == 8 ? -20 : 20;
                        prevX += mode == 8 ? -20 : 20;
                        setState((byte)8);
                    }
                }
                break;
            }

            case 1:
                // State 41 becomes state 8 on any contact. Without contact it does so only when
                // reported done, and then with 4 pixels of speed, right in mode 8 and left in mode
                // 2.
                if(state == 41)
                {
                    if(statusFlags == 0)
                    {
                        if(isSpriteAnimating())
                        {
                            setState((byte)8);
                            dx = (mode == 8 ? 1 : -1) << 2;
                        }
                        break;
                    }
                    setState((byte)8);
                    break;
                }
                // Falling: floor contact gives state 14. After the first step, the 2112 key starts
                // the air attack 26 with chasing false and animIndex kept. Within 4 frames of
                // leaving state 4, the 0x10 bit starts state 12 unless hurt is set.
                if(state == 8)
                {
                    if((statusFlags & 4) != 0)
                    {
                        dx = 0;
                        setState((byte)14);
                        break;
                    }
                    if(animIndex > 0 && !inputLocked && GameCore.isKeyPressed(2112))
                    {
                        int savedIndex = animIndex;
                        setState((byte)26);
                        resolveOverlap();
                        chasing = false;
                        animIndex = savedIndex;
                        break;
                    }
                    if(prevState == 4)
                    {
                        stepCounter++;
                        if(stepCounter < 4 && !hurt && hasInput(16))
                        {
                            setState((byte)12);
                            resolveOverlap();
                        }
                    }
                    break;
                }
                // The falling air attack lands into state 14. When done, it repeats on the 2112
                // key or returns to state 8 with animIndex kept.
                if(!chasing && state == 26)
                {
                    if((statusFlags & 4) != 0)
                    {
                        dx = 0;
                        setState((byte)14);
                        break;
                    }
                    if(isSpriteAnimating())
                    {
                        if(!inputLocked && GameCore.isKeyPressed(2112))
                        {
                            setState((byte)26);
                            chasing = false;
                            resolveOverlap();
                            break;
                        }
                        int savedIndex = animIndex;
                        setState((byte)8);
                        animIndex = savedIndex;
                    }
                    break;
                }
                if(state == 12)
                {
                    // State 12 falls on any left, right or top contact, which are the 0xb bits.
                    if((statusFlags & 0xb) != 0)
                    {
                        setState((byte)8);
                        resolveOverlap();
                    }
                    break;
                }
                // This branch covers everything except states 4, 5 and the rising attack. States
                // 23 and 36 fall once a sweep has zeroed dy, and state 36 first moves 12 pixels
                // down.
                if(state != 4 && state != 5 && (state != 26 || !chasing))
                {
                    if(state == 23)
                    {
                        if(dy == 0)
                        {
                            setState((byte)8);
                            break;
                        }
                        if(statusFlags != 0 && dy == 0 && animIndex > 1 && GameConstants.ATTACK_DELAYS[animIndex] > 0)
                        {
                            setState((byte)14);
                            dx = 0;
                        }
                        break;
                    }
                    if(state == 36)
                    {
                        if(dy == 0)
                        {
                            posY += 12;
                            setState((byte)8);
                            break;
                        }
                        if(statusFlags != 0 && dy == 0 && animIndex > 1 && GameConstants.FALL_STEPS[animIndex] > 0)
                        {
                            setState((byte)14);
                            dx = 0;
                        }
                        break;
                    }
                    // State 20 ends when HURT_STEPS runs out, becoming state 15 with x moved by
                    // the box offset and prevX one pixel off, so the next sweep sees horizontal
                    // motion.
                    if(state == 20)
                    {
                        if(animIndex >= GameConstants.HURT_STEPS.length)
                        {
                            setState((byte)15);
                            if(mode == 2)
                            {
                                posX -= hitBox[0] + hitBox[2];
                                prevX = posX - 1;
                                break;
                            }
                            posX -= hitBox[0];
                            prevX = posX + 1;
                        }
                        break;
                    }
                    // State 16 with none of 260, 128 or 512 pressed: the 16392 key drops below
                    // into state 8. The 4128 key gives 38 in mode 2 and 39 in mode 8, and the 1040
                    // key the reverse. A held 2112 key gives 33. A press of any of the three keys
                    // leaves upward into state 23, 20 pixels higher.
                    if(state == 16)
                    {
                        boolean leftKey = GameCore.isKeyPressed(128);
                        boolean rightKey = GameCore.isKeyPressed(512);
                        if(!GameCore.isKeyPressed(260) && !rightKey && !leftKey)
                        {
                            if(GameCore.isKeyPressed(16392))
                            {
                                posY += hitBox[1] + hitBox[3];
                                setState((byte)8);
                                posY += 7;
                                prevY = posY;
                                updateBoxes();
                                break;
                            }
                            if(GameCore.isKeyHeld(4128))
                            {
                                if(mode == 2)
                                {
                                    setState((byte)38);
                                    break;
                                }
                                setState((byte)39);
                                break;
                            }
                            if(GameCore.isKeyHeld(1040))
                            {
                                if(mode == 8)
                                {
                                    setState((byte)38);
                                    break;
                                }
                                setState((byte)39);
                                break;
                            }
                            if(GameCore.isKeyHeld(2112))
                            {
                                setState((byte)33);
                            }
                            break;
                        }
                        if(leftKey)
                        {
                            dx = -GameConstants.IDLE_STEPS[0];
                            mode = 8;
                        } else
                        if(rightKey)
                        {
                            dx = GameConstants.IDLE_STEPS[0];
                            mode = 2;
                        }
                        setState((byte)23);
                        posY -= 20;
                        prevY = posY + 1;
                        dy = GameConstants.ATTACK_DELAYS[animIndex];
                        break;
                    }
                    if(state != 38 && state != 39)
                    {
                        // State 15 falls without contact, the 2112 key starts state 19, and the
                        // end replays state 15 by calling setState with the same state.
                        if(state == 15)
                        {
                            if(statusFlags == 0)
                            {
                                setState((byte)8);
                                resolveOverlap();
                                break;
                            }
                            if(GameCore.isKeyPressed(2112))
                            {
                                setState((byte)19);
                                break;
                            }
                            if(isSpriteAnimating())
                            {
                                setState(getState());
                            }
                            break;
                        }
                        // State 19 falls without contact. From part 4 until done, a held 2112 key
                        // restarts it. When done it returns to state 15 on that row's last part,
                        // and part 2 fires a shot.
                        if(state == 19)
                        {
                            if(statusFlags == 0)
                            {
                                setState((byte)8);
                                resolveOverlap();
                                break;
                            }
                            if(sprite.getLayer() >= 4 && !isSpriteAnimating())
                            {
                                if(GameCore.isKeyHeld(2112))
                                {
                                    setState((byte)19);
                                }
                                break;
                            }
                            if(isSpriteAnimating())
                            {
                                setState((byte)15);
                                sprite.setLayer(sprite.getMap().getPartCount(0, phase) - 1);
                                break;
                            }
                            if(sprite.getLayer() == 2)
                            {
                                fireShot();
                            }
                            break;
                        }
                        if(state != 33 && state != 34)
                        {
                            // State 27 lands by moving down by the box offset plus height and
                            // falling.
                            if(state == 27)
                            {
                                if((statusFlags & 4) != 0)
                                {
                                    posY += hitBox[1] + hitBox[3];
                                    setState((byte)8);
                                }
                                break;
                            }
                            if(state == 31)
                            {
                                // State 31 closes a sixth of the remaining distance to the target
                                // each frame: from x 100 toward 160 it moves 10, then 8, and so
                                // on. It switches to 32 when the sprite reports isMoving.
                                dx = 0;
                                dy = 0;
                                posX += (-posX + targetX) / 6;
                                posY -= (posY - targetY) / 6;
                                if(sprite.isMoving())
                                {
                                    setState((byte)32);
                                }
                                break;
                            }
                            if(state == 32)
                            {
                                // State 32 holds the player 8 pixels right of and 16 above the
                                // target, then places it exactly on the target in state 22.
                                dx = 0;
                                dy = 0;
                                posX = targetX + 8;
                                posY = targetY - 16;
                                if(sprite.isMoving())
                                {
                                    setState((byte)22);
                                    posX = targetX;
                                    posY = targetY;
                                }
                                break;
                            }
                            if(state == 29)
                            {
                                // State 29 lasts up to 12 frames before falling. On stage type 0,
                                // when moving up and right past x 1438 and above y 275, it
                                // searches up to 9 columns right and 9 rows up for the tile value
                                // 1024, the bit the ceiling handler reads. It aims the pull-up at
                                // the middle of that tile's bottom edge.
                                animTimer++;
                                int nearLedge;
                                if((nearLedge = StageManager.getStageType() == 0 && dx > 0 && dy < 0 && posX >= 1438 && posY <= 275 ? 1 : 0) != 0)
                                {
                                    if(state == 29 && dy < 0 && dx > 0)
                                    {
                                        int row = posY / TileMap.tileHeightDivisor;
                                        int column = posX / TileMap.tileWidthDivisor;
search:
                                        for(int scanColumn = column; scanColumn < column + 9; scanColumn++)
                                        {
                                            for(int scanRow = row; scanRow >= row - 8; scanRow--)
                                            {
                                                short tile;
                                                if((tile = StageManager.getTile(scanColumn, scanRow)) != 0 && tile == 1024)
                                                {
                                                    targetX = (scanColumn + 1) * TileMap.tileWidthDivisor - TileMap.tileWidthDivisor / 2;
                                                    targetY = (scanRow + 1) * TileMap.tileHeightDivisor;
                                                    System.out.println((new StringBuffer()).append("XDest/YDest=  ").append(targetX).append("/").append(targetY).toString());
                                                    break search;
                                                }
                                            }

                                        }

                                    }
                                    setState((byte)31);
                                    dx = 0;
                                    dy = 0;
                                    break;
                                }
                                if(animTimer >= 12)
                                {
                                    setState((byte)8);
                                }
                                break;
                            }
                            if(state == 24)
                            {
                                // State 24: from part 1 on, the climb keys start state 29, with x
                                // converted through the box offset before and after the state
                                // change. At the end the facing flips and state 15 starts, and x
                                // is converted to the new box and moved 3 pixels further.
                                boolean climbHeld = GameCore.isKeyDown(260) || GameCore.isKeyDown(mode == 2 ? 4640 : 1168);
                                boolean climbPressed = GameCore.isKeyPressed(260) || GameCore.isKeyPressed(mode == 2 ? 4640 : 1168);
                                if(!climbDone && sprite.getLayer() >= 1 && (climbHeld || climbPressed))
                                {
                                    int offset = mode == 2 ? (int)hitBox[0] : hitBox[0] + hitBox[2];
                                    posX += offset;
                                    setState((byte)29);
                                    int back = mode == 2 ? -hitBox[0] : -(hitBox[0] + hitBox[2]);
                                    posX += back;
                                    prevX = posX;
                                    break;
                                }
                                if(sprite.isMoving())
                                {
                                    climbDone = true;
                                    mode = mode == 8 ? (byte)2 : (byte)8;
                                    int offset = mode == 8 ? (int)hitBox[0] : hitBox[0] + hitBox[2];
                                    posX += offset;
                                    setState((byte)15);
                                    posX -= mode == 8 ? hitBox[0] + 3 : hitBox[0] + hitBox[2] + 3;
                                }
                            }
                            break;
                        }
                        // States 33 and 34 when done: a held 2112 key repeats the state; otherwise
                        // the held direction picks 39 forward or 38 backward, with 33 defaulting
                        // to 38 and 34 to 39. Part 1 fires a shot.
                        if(isSpriteAnimating())
                        {
                            byte nextState;
                            if(GameCore.isKeyHeld(2112))
                            {
                                nextState = state;
                            } else
                            {
                                boolean forward = mode == 2 && GameCore.isKeyHeld(4128) || mode == 8 && GameCore.isKeyHeld(1040);
                                boolean backward = mode == 8 && GameCore.isKeyHeld(4128) || mode == 2 && GameCore.isKeyHeld(1040);
                                if(forward)
                                {
                                    nextState = 39;
                                } else
                                if(backward)
                                {
                                    nextState = 38;
                                } else
                                if(state == 33)
                                {
                                    nextState = 38;
                                } else
                                {
                                    nextState = 39;
                                }
                            }
                            setState(nextState);
                            break;
                        }
                        if(sprite.getLayer() == 1)
                        {
                            fireShot();
                        }
                        break;
                    }
                    // States 38 and 39: a held 2112 key switches to 33 or 34. Without presses, the
                    // 16392 key drops off, and the side keys switch between 38 and 39 by facing. A
                    // press leaves upward into state 23, as from state 16.
                    if(GameCore.isKeyHeld(2112))
                    {
                        setState(state == 38 ? (byte)33 : (byte)34);
                        break;
                    }
                    boolean leftKey = GameCore.isKeyHeld(128);
                    boolean rightKey = GameCore.isKeyHeld(512);
                    if(!GameCore.isKeyPressed(260) && !rightKey && !leftKey)
                    {
                        if(GameCore.isKeyPressed(16392))
                        {
                            posY += hitBox[1] + hitBox[3];
                            setState((byte)8);
                            posY += 7;
                            prevY = posY;
                            updateBoxes();
                            break;
                        }
                        if(GameCore.isKeyPressed(1040))
                        {
                            if(mode == 2 && state == 38)
                            {
                                setState((byte)39);
                                break;
                            }
                            if(mode == 8 && state == 39)
                            {
                                setState((byte)38);
                            }
                            break;
                        }
                        if(GameCore.isKeyPressed(4128))
                        {
                            if(mode == 8 && state == 38)
                            {
                                setState((byte)39);
                                break;
                            }
                            if(mode == 2 && state == 39)
                            {
                                setState((byte)38);
                            }
                        }
                        break;
                    }
                    if(leftKey)
                    {
                        dx = -GameConstants.IDLE_STEPS[0];
                        mode = 8;
                    } else
                    if(rightKey)
                    {
                        dx = GameConstants.IDLE_STEPS[0];
                        mode = 2;
                    }
                    setState((byte)23);
                    posY -= 20;
                    prevY = posY + 1;
                    dy = GameConstants.ATTACK_DELAYS[animIndex];
                    break;
                }
                // A ceiling contact in the rising states ends the rise and starts a fall slightly
                // lower.
                if((statusFlags & 1) != 0)
                {
                    posY += hitBox[1];
                    setState((byte)8);
                    posY = posY - hitBox[1] + 2;
                    prevY = posY - 1;
                    updateBoxes();
                    break;
                }
                // At the end of the step table, states 4, 5 and a finished 26 turn into a fall,
                // and state 5 drops 20 pixels first. The other states reset animIndex and clear
                // chasing.
                if(state != 5 && animIndex >= GameConstants.DEATH_STEPS.length || state == 5 && animIndex >= GameConstants.JUMP_STEPS.length)
                {
                    if(state != 4 && state != 5 && (state != 26 || !isSpriteAnimating()))
                    {
                        chasing = false;
                        animIndex = 0;
                        break;
                    }
                    if(state == 5)
                    {
                        setState((byte)8);
                        posY += 20;
                        prevY = posY;
                        updateBoxes();
                        break;
                    }
                    posY += hitBox[1];
                    setState((byte)8);
                    posY -= hitBox[1];
                    prevY = posY;
                    updateBoxes();
                    break;
                }
                // The 2112 key after the first step starts the rising air attack: from states 4
                // and 5 at once, and from other states only once the current animation is done.
                // chasing true keeps updateJump running, and animIndex is carried over.
                if(animIndex > 0 && !inputLocked && GameCore.isKeyPressed(2112))
                {
                    if(state != 4 && state != 5)
                    {
                        if(superIsAnimationDone())
                        {
                            int savedIndex = animIndex;
                            setState((byte)26);
                            resolveOverlap();
                            chasing = true;
                            animIndex = savedIndex;
                        }
                        break;
                    }
                    int savedIndex = animIndex;
                    setState((byte)26);
                    chasing = true;
                    animIndex = savedIndex;
                    resolveOverlap();
                    break;
                }
                // The rising attack ends in a fall when done.
                if(state == 26 && isSpriteAnimating())
                {
                    posY += hitBox[1];
                    setState((byte)8);
                    posY -= hitBox[1];
                    prevY = posY;
                    updateBoxes();
                }
                break;

            default:
                break;
            }
        }
        // Falling below the map costs all remaining energy.
        if(state != 18 && hitBox != null && posY + hitBox[1] > StageManager.stageMap.getPixelHeight())
        {
            applyDamage(energy);
        }
        // visible marks a finished death here. It is set once state 18 is finished, a life is
        // taken, and either progress resets below zero lives or lives and energy are saved.
        // respawn clears it.
        if(!visible && isFinished())
        {
            visible = true;
            if(--StageManager.lives < 0)
            {
                StageManager.resetProgress();
            } else
            {
                GameCore.teamData[7] = StageManager.lives;
                GameCore.teamData[19] = GameConstants.SPEEDS[GameCore.difficulty];
                if(StageManager.timedOut)
                {
                    GameCore.teamData[6] = 0;
                }
                StageManager.saveItemState();
                GameCore.saveSlots();
            }
        }
        // Twenty frames after death, the game moves to canvas state 21 when no lives remain and
        // respawns otherwise.
        if(visible)
        {
            timer++;
            if(timer >= 20)
            {
                if(StageManager.lives < 0)
                {
                    StageManager.gameCanvas.changeState(21);
                } else
                {
                    respawn();
                }
            }
        }
        // Fall damage and the finishing blow run last, after this frame's state is settled.
        postUpdate();
    }

    public final boolean isFinished()
    {
        // Death is complete once state 18's sprite reports isMoving.
        if(getState() == 18 && sprite.isMoving())
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void respawn()
    {
        // Pauses the stage and rebuilds it. In the cutscene it first restores the coin tiles and
        // then starts again in stage 3 instead of 0. Clearing visible stops the death timer in
        // onCollide.
        StageManager.paused = true;
        super.visible = false;
        System.out.println(" init_again_game ................");
        if(StageManager.cutsceneActive)
        {
            for(int index = 0; index < coinPositions.length; index++)
            {
                StageManager.setTile(coinPositions[index][0], coinPositions[index][1], (short)255);
            }

        }
        StageManager.reloadStage();
        stage = 0;
        if(StageManager.cutsceneActive)
        {
            stage = 3;
        }
        carryMode = 0;
        timer = 0;
    }

    public final void setGrabbed(Creature creature)
    {
        grabbed = creature;
    }

    public final void releaseGrab()
    {
        // Dropping the grab also clears attacking and resets the stage flag bits.
        grabbed = null;
        attacking = false;
        StageManager.setFlagBits(-1);
    }

    // Pushes the player sideways out of solid tiles overlapping the upper body.
    private void pushOutHorizontally()
    {
        // Only rows above the feet row, posY / tileHeight, are tested, so tiles under the player
        // never push it. The first pass scans right from posX and places the right edge two pixels
        // left of a solid column. The second scans left from the updated posX with its own snap.
        // Each break ends only the row loop, so later columns may move posX again.
        tileWidth = TileMap.tileWidthDivisor;
        tileHeight = TileMap.tileHeightDivisor;
        tileRow = super.posY / tileHeight;
        if(getHitBox() != null)
        {
            int left = posX + hitBox[0];
            int right = posX + hitBox[0] + hitBox[2] - 1;
            int top = posY + hitBox[1];
            int bottom = posY;
            for(int x = posX; x / tileWidth <= right / tileWidth; x += tileWidth)
            {
                for(int y = bottom; y / tileHeight >= top / tileHeight; y -= tileHeight)
                {
                    short tile;
                    if(y / tileHeight < tileRow && (tile = StageManager.getTileAtPixel(x, y)) != 0)
                    {
                        posX = (x / tileWidth) * tileWidth - (hitBox[0] + hitBox[2]) - 1;
                        break;
                    }
                }

            }

            for(int x = posX; x / tileWidth >= left / tileWidth; x -= tileWidth)
            {
                for(int y = bottom; y / tileHeight >= top / tileHeight; y -= tileHeight)
                {
                    short tile;
                    if(y / tileHeight < tileRow && (tile = StageManager.getTileAtPixel(x, y)) != 0)
                    {
                        posX = (x / tileWidth) * tileWidth - hitBox[0] + 1;
                        break;
                    }
                }

            }

        }
    }

    // Repeatedly moves the player out of solid tiles until no overlap is found.
    private boolean resolveOverlap()
    {
        // Scans the box one tile row at a time from the top, stopping before the bottom row or the
        // map's second-to-last pixel row. In each row it looks right from posX for a solid tile;
        // if the column below stays solid, the box is pushed left of it, and if the tile at the
        // hit is solid, the box is pushed down below that row. Any push restarts the whole scan.
        if(getHitBox() != null)
        {
            boolean found;
            do
            {
                found = false;
                int cellW = TileMap.tileWidthDivisor;
                int cellH = TileMap.tileHeightDivisor;
                int right = this.posX + hitBox[0] + hitBox[2] - 1;
                int top = super.posY + hitBox[1];
                int bottom;
                if((bottom = super.posY + hitBox[1] + hitBox[3] - 1) >= StageManager.stageMap.getPixelHeight() - 1)
                {
                    bottom = StageManager.stageMap.getPixelHeight() - 2;
                }
                // span is the number of rows checked below a hit: box height / cell height + 1 on
                // the first row and one less on later rows. A 48-pixel box with 16-pixel cells
                // checks 4 rows, then 3.
                int span = 1;
                for(int y = top; y / cellH < bottom / cellH; y += cellH)
                {
                    int hitColumn = 0;
                    if(y == top)
                    {
                        span = hitBox[3] / cellH + 1;
                    } else
                    if(y == top + cellH)
                    {
                        span = hitBox[3] / cellH;
                    }
                    span = span <= 1 ? 1 : span;
                    short below = 0;
                    int x = this.posX;
                    while(x / cellW <= right / cellW)
                    {
                        short tile = StageManager.getTileAtPixel(x, y);
                        below = 0;
                        if(tile == 0)
                        {
                            x += cellW;
                            continue;
                        }
                        // The loop body is empty. It only advances k while the tiles below stay
                        // solid and, for hitMask 0, above the bottom row; below ends at 0 when a
                        // gap stopped it.
                        for(int k = 0; k < span + 1 && (hitMask != 0 || (y + cellH * k) / cellH < bottom / cellH) && (below = StageManager.getTileAtPixel(x, y + cellH * k)) != 0; k++)
                        {
                        }
                        hitColumn = x;
                        if(below != 0)
                        {
                            this.posX = (x / cellW) * cellW - (hitBox[0] + hitBox[2]) - 1;
                        }
                        found = true;
                        break;
                    }
                    if(found && StageManager.getTileAtPixel(hitColumn - (below == 0 ? 0 : cellW), y) != 0)
                    {
                        super.posY = (y / cellH + 1) * cellH - hitBox[1];
                    }
                    // With nothing found on the right, the same test runs leftward from posX - 1
                    // and pushes the box right instead.
                    if(!found)
                    {
                        int left = this.posX + hitBox[0];
                        int hitColumn2 = 0;
                        short below2 = 0;
                        int x2 = this.posX - 1;
                        while(x2 / cellW >= left / cellW)
                        {
                            below2 = 0;
                            short tile2;
                            if((tile2 = StageManager.getTileAtPixel(x2, y)) == 0)
                            {
                                x2 -= cellW;
                                continue;
                            }
                            for(int k = 0; k < span && (hitMask != 0 || (y + cellH * k) / cellH < bottom / cellH) && (below2 = StageManager.getTileAtPixel(x2, y + cellH * k)) != 0; k++)
                            {
                            }
                            if(below2 != 0)
                            {
                                this.posX = (x2 / cellW + 1) * cellW - hitBox[0] + 1;
                            }
                            hitColumn2 = x2;
                            found = true;
                            break;
                        }
                        if(found && StageManager.getTileAtPixel(hitColumn2 + (below2 == 0 ? 0 : cellW), y) != 0)
                        {
                            super.posY = (y / cellH + 1) * cellH - hitBox[1];
                        }
                    }
                    if(found)
                    {
                        break;
                    }
                }

            } while(found);
            // The result is always false; callers use this method only for the position change.
            return false;
        }
        return false;
    }

    private boolean handleGroundInput()
    {
        // Returns true when it changed state, so callers skip their own handling. Priorities: a
        // direction starts a jump (with 0x10) or a run, then the 2112 key an attack, then the 0x20
        // bit state 2, then 0x10 alone a standing jump. Example: 0x10 with the left bit sets
        // jumpBoost to -6, which state 9 uses when it ends.
        dx = 0;
        jumpBoost = 0;
        if(hasInput(10))
        {
            if(hasInput(16))
            {
                setState((byte)9);
                resolveOverlap();
                jumpBoost = hasInput(2) ? -6 : 6;
            } else
            {
                setState((byte)1);
                pushOutHorizontally();
            }
            return true;
        }
        if(GameCore.isKeyPressed(2112))
        {
            setState((byte)3);
            return true;
        }
        if(hasInput(32))
        {
            setState((byte)2);
            return true;
        }
        if(hasInput(16))
        {
            setState((byte)9);
            resolveOverlap();
            return true;
        } else
        {
            return false;
        }
    }

    private static void spawnPickup(Creature creature)
    {
        // Only creatures with energy left get a HitSpark, created at the weapon 2 level.
        if(creature.energy > 0)
        {
            HitSpark pickup;
            StageManager.addMapObject(pickup = new HitSpark(creature, StageManager.levels[2]));
        }
    }

    // Keeps the player inside the slope zone that contains the given tile.
    private void alignToSlope(int column, int row)
    {
        // Finds the first zone whose tile span holds the given tile and pulls the box back inside
        // it diagonally. Example: in mode 8, with the right edge at 610 and the zone's right at
        // 600, x drops by 10 and y grows by 10; mode 2 does the same on the left edge.
        int cellW = TileMap.tileWidthDivisor;
        int cellH = TileMap.tileHeightDivisor;
        int zone;
        for(zone = 0; zone < zones.length && (column < zones[zone][0] / cellW || column > zones[zone][2] / cellW || row < zones[zone][1] / cellH || row > zones[zone][3] / cellH); zone++)
        {
        }
        if(zone < zones.length)
        {
            if(mode == 8)
            {
                int edge;
                if((edge = posX + getHitBox()[0] + getHitBox()[2]) > zones[zone][2])
                {
                    posX -= edge - zones[zone][2];
                    super.posY += edge - zones[zone][2];
                }
                return;
            }
            int edge;
            if((edge = posX + getHitBox()[0]) < zones[zone][0])
            {
                posX += zones[zone][0] - edge;
                super.posY += zones[zone][0] - edge;
            }
        }
    }

    private boolean isDying()
    {
        // Energy is gone but the death state has not been entered yet. onCollide uses it for the
        // finishing blow, and probeTile uses it to turn some tiles into solid 255.
        if(super.energy <= 0 && getState() != 18)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final int getAttackPower()
    {
        // Priority: state 28 gives 10000, stage type 0 the weapon's column 3, state 7 a flat 8,
        // and otherwise the column for the weapon's level. Example: weapon 1 at level 2 gives 24.
        // scale is reset to 1 on each call.
        scale = 1;
        if(state == 28)
        {
            return scale * 10000;
        }
        if(StageManager.getStageType() == 0)
        {
            return scale * phaseDurations[weapon][3];
        }
        if(getState() == 7)
        {
            return 8 * scale;
        }
        return scale * phaseDurations[weapon][StageManager.levels[weapon]];
    }

    // Grabs a ledge tile: turns around on walls or hangs from the edge.
    private int handleLedge(int tile)
    {
        // Acts only on 0x800 tiles outside states 25, 18 and 20; returning the tile tells
        // resolveTile it was handled. From state 29, or from 15 right after 29 with a climb key,
        // the facing flips into state 24 with the box placed 3 pixels off the tile. Otherwise
        // states other than 15 and 19 face the tile, enter state 15 and snap the box top under a
        // solid tile in the top row. x then goes 1 pixel inside the tile's left or right edge.
        int result = -1;
        if(state != 25 && state != 18)
        {
            int column = tileX;
            if(state != 20 && (tile & 0x800) != 0)
            {
                if(!climbDone && state == 29)
                {
                    mode = mode == 2 ? (byte)8 : (byte)2;
                    setState((byte)24);
                    if(mode == 8)
                    {
                        posX = column * TileMap.tileWidthDivisor - (hitBox[0] + hitBox[2]) - 3;
                        prevX = posX + 1;
                    } else
                    if(mode == 2)
                    {
                        posX = (column + 1) * TileMap.tileWidthDivisor - hitBox[0] + 3;
                        prevX = posX - 1;
                    }
                    return tile;
                }
                boolean climbHeld = GameCore.isKeyDown(260) || GameCore.isKeyDown(mode == 2 ? 4128 : 1040);
                boolean climbPressed = GameCore.isKeyPressed(260) || GameCore.isKeyPressed(mode == 2 ? 4128 : 1040);
                if(!climbDone && prevState == 29 && state == 15 && (climbHeld || climbPressed))
                {
                    mode = mode == 2 ? (byte)8 : (byte)2;
                    setState((byte)24);
                    if(mode == 8)
                    {
                        posX = column * TileMap.tileWidthDivisor - (hitBox[0] + hitBox[2]) - 3;
                        prevX = posX + 1;
                    } else
                    if(mode == 2)
                    {
                        posX = (column + 1) * TileMap.tileWidthDivisor - hitBox[0] + 3;
                        prevX = posX - 1;
                    }
                    dx = 0;
                    return tile;
                }
                result = tile;
                int towardRight = isAlternateMode() ? 0 : 1;
                int tileLeft = column * TileMap.tileWidthDivisor;
                int tileRight = (column + 1) * TileMap.tileWidthDivisor;
                if(state == 19)
                {
                    towardRight = isAlternateMode() ? 0 : 1;
                } else
                if(15 != state)
                {
                    int edge;
                    towardRight = (edge = posX + hitBox[0] + hitBox[2] - 1) >= tileLeft && edge < tileRight ? 1 : 0;
                    setMode(towardRight != 0 ? (byte)2 : (byte)8);
                    setState((byte)15);
                    int snapRow = (super.posY + hitBox[1]) / TileMap.tileHeightDivisor;
                    int firstColumn = (posX + hitBox[0]) / TileMap.tileWidthDivisor;
                    int lastColumn = (posX + hitBox[0] + hitBox[2]) / TileMap.tileWidthDivisor;
                    for(int snapColumn = firstColumn; snapColumn <= lastColumn; snapColumn++)
                    {
                        if(StageManager.getTile(snapColumn, snapRow) != 0)
                        {
                            super.posY = (snapRow + 1) * TileMap.tileHeightDivisor - hitBox[1];
                            super.prevY = super.posY;
                            break;
                        }
                    }

                }
                updateBoxes();
                if(towardRight != 0)
                {
                    posX = tileLeft + 1;
                    prevX = posX - 1;
                } else
                {
                    posX = tileRight - 1;
                    prevX = posX + 1;
                }
            }
            return result;
        }
        return -1;
    }

    private void fireShot()
    {
        // The arrow start depends on the state: state 33 shoots forward from 20 pixels ahead,
        // state 34 backward from 20 behind, and state 19 backward from 50 away and 35 above the
        // origin instead of 27 below.
        Arrow shot = null;
        if(state == 33)
        {
            shot = new Arrow(posX + (mode == 8 ? -20 : 20), super.posY + 27, mode);
        } else
        if(state == 34)
        {
            shot = new Arrow(posX + (mode == 8 ? 20 : -20), super.posY + 27, mode == 8 ? (byte)2 : (byte)8);
        } else
        if(state == 19)
        {
            shot = new Arrow(posX + (mode == 2 ? -50 : 50), super.posY - 35, mode == 8 ? (byte)2 : (byte)8);
        }
        StageManager.addMapObject(shot);
    }

    public final void clearDelta()
    {
        // Also zeroes both hold counts, so the next input builds speed from the first step again.
        rightHold = 0;
        leftHold = 0;
        super.clearDelta();
    }

    public final void restartSprite()
    {
        // Pauses the sprite and drops all input state; nothing happens without a sprite.
        if(sprite != null)
        {
            sprite.setPaused(true);
            clearInput();
        }
    }

    public final void clearInput()
    {
        leftHold = 0;
        rightHold = 0;
        walkTicks = 0;
        runTicks = 0;
        inputFlags = 0;
        dx = 0;
    }

    public final boolean isSwingState()
    {
        // Like isAttackState, but without state 7.
        if(getState() != 3 && getState() != 30 && getState() != 26 && getState() != 3)
        {
            return false;
        } else
        {
            return true;
        }
    }

    public final void applyDamage(int amount)
    {
        // Reduces energy and picks the reaction: zero or less is death in state 18. States 2, 7,
        // 35 and 10 go to state 35 with a blink. States 33, 34, 38, 39 and 16 move the player 25
        // pixels back and 40 down into state 40. hitMask 1 goes to state 40, and others go to 25
        // with hitMask 1 kept if it was set. dx and dy are zeroed in every case.
        super.reduceEnergy(amount);
        if(super.energy <= 0)
        {
            setState((byte)18);
        } else
        {
            // When leaving state 20, x is first moved by the old box offset and, once setState has
            // rebuilt the box, moved back by the new one, so the anchor is converted between the
            // two frames.
            if(getState() == 20)
            {
                posX += mode == 2 ? (int)hitBox[0] : hitBox[0] + hitBox[2];
            }
            if(getState() != 2 && getState() != 7 && getState() != 35 && getState() != 10)
            {
                byte current;
                if((current = getState()) == 33 || current == 38 || current == 34 || current == 16 || current == 39)
                {
                    posX += (mode == 2 ? -1 : 1) * 25;
                    posY += 40;
                    setState((byte)40);
                    dy = 0;
                } else
                if(hitMask == 1)
                {
                    setState((byte)40);
                } else
                {
                    byte wasAirborne = hitMask;
                    setState((byte)25);
                    if(wasAirborne == 1)
                    {
                        hitMask = 1;
                    }
                }
            } else
            {
                setState((byte)35);
                flashing = true;
                flashTimer = 0;
            }
            if(prevState == 20)
            {
                posX -= mode == 2 ? (int)hitBox[0] : hitBox[0] + hitBox[2];
                prevX = posX;
            }
        }
        dx = 0;
        dy = 0;
    }

    private void updateJump()
    {
        // DEATH_STEPS drives state 4 and the rising attack, clamped at the last entry. The 0x10
        // bit in state 4 switches to state 12 unless hurt is set, with prevY one below so the
        // frame reads as upward.
        dy = GameConstants.DEATH_STEPS[animIndex >= GameConstants.DEATH_STEPS.length ? GameConstants.DEATH_STEPS.length - 1 : animIndex];
        animIndex++;
        if(!hurt && state == 4 && hasInput(16))
        {
            setState((byte)12);
            super.prevY = super.posY + 1;
            dy = 0;
        }
    }

    private void updateFall()
    {
        // CLIMB_STEPS, with the index clamped after the step, so the last entry repeats for as
        // long as the fall lasts.
        dy = GameConstants.CLIMB_STEPS[animIndex];
        animIndex++;
        if(animIndex >= GameConstants.CLIMB_STEPS.length)
        {
            animIndex = GameConstants.CLIMB_STEPS.length - 1;
        }
    }

    public final void updateBoxes()
    {
        // Rebuilds the boxes for the current row: hitBox is flipped for mode 8, body boxes exist
        // when the frame has at least one grid, and attack boxes when it has two. In sub-stage
        // mode 0, state 28 uses its body boxes as attack boxes.
        if(sprite == null)
        {
            return;
        }
        hitBox = null;
        int flip = mode == 8 ? 2 : 0;
        hitBox = sprite.getMap().getFrameRect(1, phase, 0, 0, 0, 0, flip, 0, 0);
        frameData = null;
        if(sprite.getNextTile() >= 1)
        {
            frameData = (short[][])sprite.getTileGrid(0, posX, super.posY);
        }
        maskData = null;
        if(sprite.getNextTile() >= 2)
        {
            maskData = (short[][])sprite.getTileGrid(1, posX, super.posY);
        }
        if(StageManager.subStageMode == 0 && state == 28)
        {
            maskData = frameData;
        }
    }

    private void loadNextWave()
    {
        // Releases every creature, drop and map object, then sets up the next wave. Wave 1 moves
        // the camera and player forward to segment 6, for example by 4 segments from segment 2.
        // Odd waves create the HazardZone mount once and set carryMode 1. The row sprites are
        // built before levelIndex advances.
        if(StageManager.actors != null)
        {
            while(StageManager.actors.size() > 0)
            {
                Creature creature;
                (creature = (Creature)StageManager.actors.elementAt(0)).release();
                StageManager.actors.removeElementAt(0);
            }
        }
        StageManager.clearVector(StageManager.dropItems);
        if(StageManager.mapObjects != null)
        {
            StageManager.mapObjects.removeAllElements();
        }
        ScreenOffset cam = Camera.getPosition();
        if(levelIndex == 1)
        {
            int segment = StageManager.stageMap.getPixelWidth();
            int count = 6;
            int current;
            if((current = cam.offsetX / segment) < 6)
            {
                count = 6 - current;
            }
            int shift = count * segment;
            cam.offsetX += shift;
            posX += shift;
            prevX = posX;
        }
        if(levelIndex % 2 == 1)
        {
            carryMode = 1;
            if(mount == null)
            {
                mount = new HazardZone(this, cam.offsetX + StageManager.rightBoundary, 385, 600);
            }
            mount.onCollide();
        }
        StageManager.buildRowSprites(levelIndex);
        levelIndex++;
        System.out.println((new StringBuffer()).append("L6_Load :: ").append(StageManager.actors.size()).toString());
    }

    public final void drawBackgroundLayer(Painter g)
    {
        // Screen-space version of drawBackground: scrollX is kept within one strip width of the
        // screen, y is 385 less the camera y, and a second copy fills the right or left gap.
        Painter g2 = g;
        ScreenOffset cam = Camera.getPosition();
        int wobble = StageManager.frameCount % 2 == 0 ? 1 : 0;
        scrollX += scrollStep;
        if(scrollX > GameConstants.WIDTH)
        {
            scrollX -= 662;
        } else
        if(scrollX + 662 < 0)
        {
            scrollX += 662;
        }
        StageManager.stageAnims[3].drawAt(g2, scrollX, (385 - cam.offsetY) + wobble);
        if(scrollX + 662 < GameConstants.WIDTH)
        {
            StageManager.stageAnims[3].drawAt(g2, scrollX + 662, (385 - cam.offsetY) + wobble);
            return;
        }
        if(scrollX > 0)
        {
            StageManager.stageAnims[3].drawAt(g2, scrollX - 662, (385 - cam.offsetY) + wobble);
        }
    }

    public final void drawDecorations(Painter g)
    {
        // Shows the effect ahead of the player when it is 300 pixels behind maxX and the ship is
        // not triggered. Decorations repeat in every segment and are drawn when in view after
        // subtracting the camera's offset within the segment, or when at or left of the wrapped
        // right edge.
        int segment = StageManager.stageMap.getPixelWidth();
        ScreenOffset cam = Camera.getPosition();
        int farBehind;
        if(effects != null && !StageManager.playerTriggered && (farBehind = maxX - posX >= 300 ? 1 : 0) != 0)
        {
            effects.draw(g, (posX - cam.offsetX) + 50, (super.posY - cam.offsetY) - 30);
        }
        int offset = cam.offsetX % segment;
        int offsetEnd = (cam.offsetX + GameConstants.WIDTH) % segment;
        for(int index = 0; index < solidRects.length; index++)
        {
            boolean visible = solidRects[index][0] - offset > -50 && solidRects[index][0] - offset <= GameConstants.WIDTH;
            boolean wrapped = solidRects[index][0] - offsetEnd <= 0;
            if(visible || wrapped)
            {
                StageManager.extraAnim.drawAt(g, solidRects[index][0] - offset, solidRects[index][1] - cam.offsetY);
            }
        }

    }

    public final void drawOverlay(Painter g)
    {
        // Shows the effect at the right of the screen while waiting in stage 3 with carryMode 1,
        // or in stage 4. Without a mount, an animation slides in from the right edge every
        // animPeriod frames. bgOffset drops by scrollSpeed until it passes -30; from 240 at 10 per
        // frame it stops at -40 after 28 frames.
        ScreenOffset cam = Camera.getPosition();
        int waiting;
        int show;
        if(effects != null && (show = (waiting = stage == 3 && carryMode == 1 ? 1 : 0) == 0 && stage != 4 ? 0 : 1) != 0)
        {
            effects.draw(g, GameConstants.WIDTH - 60, GameConstants.HEIGHT / 2);
        }
        if(carryMode == 0)
        {
            animTimer2++;
            if(animTimer2 >= animPeriod)
            {
                animTimer2 = 0;
                bgOffset = GameConstants.WIDTH;
            }
            StageManager.stageAnims[1].drawAt(g, bgOffset, 385 - cam.offsetY);
            StageManager.stageAnims[1].advance();
        }
        if(bgOffset >= -30)
        {
            bgOffset -= scrollSpeed;
        }
    }

    public final void setTouchMode(byte mode5)
    {
        // Modes 3 and 4 start a run to one side through setState, and 5 starts state 5. move
        // enforces them until clearTouchMode.
        touchMode = mode5;
        if(touchMode == 3)
        {
            setMode((byte)2);
            setState((byte)1);
            return;
        }
        if(touchMode == 4)
        {
            setMode((byte)8);
            setState((byte)1);
            return;
        }
        if(touchMode == 5)
        {
            setState((byte)5);
        }
    }

    public final byte getTouchMode()
    {
        return touchMode;
    }

    public final void clearTouchMode()
    {
        touchMode = 0;
    }

    // Moves the ship to the first goal position that is near the visible area.
    private void placeShip()
    {
        // Runs only after the ship is triggered. For each goal in order, the ship goes to the
        // first candidate within 100 pixels of the view. The segment under the camera's left edge
        // is tried when the view spans two segments and maxTile is at least 1, then segment
        // maxTile.
        if(StageManager.playerTriggered)
        {
            ScreenOffset cam = Camera.getPosition();
            int segment = StageManager.stageMap.getPixelWidth();
            for(int index = 0; index < goalPositions.length; index++)
            {
                if(maxTile >= 1 && cam.offsetX / segment < (cam.offsetX + GameConstants.WIDTH) / segment)
                {
                    int x = (cam.offsetX / segment) * segment + goalPositions[index][0];
                    int inView;
                    if((inView = cam.offsetX - 100 <= x && cam.offsetX + GameConstants.WIDTH + 100 >= x ? 1 : 0) != 0)
                    {
                        StageManager.targetActor.posX = x;
                        StageManager.targetActor.posY = goalPositions[index][1];
                        return;
                    }
                }
                int x2 = maxTile * segment + goalPositions[index][0];
                if(cam.offsetX - 100 <= x2 && cam.offsetX + GameConstants.WIDTH + 100 >= x2)
                {
                    StageManager.targetActor.posX = x2;
                    StageManager.targetActor.posY = goalPositions[index][1];
                    return;
                }
            }

        }
    }

    public final void initShip()
    {
        // Clears the coin tiles, creates a ShipActor at the first goal and then positions it for
        // the current view.
        for(int index = 0; index < coinPositions.length; index++)
        {
            StageManager.setTile(coinPositions[index][0], coinPositions[index][1], (short)0);
        }

        StageManager.targetActor = new ShipActor(goalPositions[0][0], goalPositions[0][1], (byte)0);
        placeShip();
    }

    public final void moveBy(int dx, int dy)
    {
        // Moves only horizontally and ignores dy; the boxes follow the new x.
        posX += dx;
        super.posY = super.posY;
        updateBoxes();
    }

    private static void shiftEnemies(int shift)
    {
        // Moves creatures within 10 pixels of the view, except those with pose 8; a shift of zero
        // does nothing.
        if(shift != 0 && GameUtils.isNotEmpty(StageManager.actors))
        {
            ScreenOffset cam = Camera.getPosition();
            for(int index = 0; index < StageManager.actors.size(); index++)
            {
                Creature creature;
                if((creature = (Creature)StageManager.actors.elementAt(index)).pose != 8 && creature.posX >= cam.offsetX - 10 && creature.posX <= cam.offsetX + GameConstants.WIDTH + 10)
                {
                    creature.move(shift, 0);
                }
            }

        }
    }

    private boolean isKnockedBack()
    {
        if(getState() != 25 && getState() != 11)
        {
            return false;
        } else
        {
            return true;
        }
    }

    public final boolean allWavesLoaded()
    {
        if(levelIndex >= 7)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void draw(Painter g)
    {
        // Draws the mount first so the player appears on top, passes the flip for mode bit 8 to
        // the sprite, and counts the blink (32 draws, hidden on odd frames). It advances the
        // sprite and draws the slope effect 30 pixels ahead while wallStuck holds, but only while
        // alive.
        ScreenOffset cam = Camera.getPosition();
        Painter g2 = g;
        if(carryMode != 0 && mount != null)
        {
            mount.draw(g2);
        }
        int flip = 0;
        if((mode & 8) != 0)
        {
            flip = 2;
        }
        sprite.setSpeed(flip);
        if(flashing)
        {
            flashTimer++;
            if(flashTimer >= 32)
            {
                flashing = false;
            }
        }
        if(!dead)
        {
            if(!flashing || (StageManager.frameCount & 1) == 0)
            {
                sprite.drawAt(g, posX - cam.offsetX, super.posY - cam.offsetY);
            }
            sprite.advance();
            if(effects != null && getState() == 21 && wallStuck)
            {
                int direction = mode == 8 ? -1 : 1;
                effects.draw(g, (posX - cam.offsetX) + direction * 30, (super.posY - cam.offsetY) - 40);
            }
        }
    }

    // Classifies the tile under the given pixel for a collision probe in the given direction.
    private int probeTile(int x, int y, byte direction)
    {
        // Direction codes come from the sweeps: 1 left, 2 right, 4 up and 8 down. On normal
        // stages, negative cells clamp to 0 and cells past the map give -1. Tile 8194, and a 0x200
        // tile while running, are returned as they are.
        if(!StageManager.cutsceneActive && !StageManager.bossStageActive)
        {
            int column = x / TileMap.tileWidthDivisor;
            int row = y / TileMap.tileHeightDivisor;
            if(column < 0)
            {
                column = 0;
            }
            if(row < 0)
            {
                row = 0;
            }
            if(column < StageManager.stageMap.viewWidth && row < StageManager.stageMap.viewHeight)
            {
                short tile = StageManager.getTile(column, row);
                tileX = column;
                tileY = row;
                if(tile == 8194)
                {
                    return 8194;
                }
                int result;
                if(tile != 0)
                {
                    if(state == 1 && (tile & 0x200) != 0)
                    {
                        result = tile;
                    } else
                    if((tile & 0xff) == 255)
                    {
                        result = 255;
                    } else
                    if((tile & 0x10) != 0)
                    {
                        if(8 == direction)
                        {
                            result = 16;
                        } else
                        {
                            result = -1;
                        }
                    } else
                    if((tile & 3) != 3 && (tile & 0xc) != 12)
                    {
                        if(tile != 8192 && tile != 16384)
                        {
                            result = tile;
                        } else
                        if((moveFlags & 1) != 0)
                        {
                            result = 255;
                            hitSolid = true;
                        } else
                        {
                            result = tile;
                        }
                    } else
                    if(isDying())
                    {
                        result = 255;
                    } else
                    if(2 != direction && 1 != direction)
                    {
                        result = -1;
                    } else
                    {
                        result = column << 24 | row << 16 | 0x10;
                    }
                } else
                {
                    result = -1;
                }
                return result;
            }
            return -1;
        }
        // On the cutscene and boss stages the row is also clamped to the last row, and tiles with
        // both bits of 3 or of 0xc stop side probes with 16.
        short result = -1;
        int column = x / TileMap.tileWidthDivisor;
        int row = y / TileMap.tileHeightDivisor;
        if(column < 0)
        {
            column = 0;
        }
        if(row < 0)
        {
            row = 0;
        }
        if(row >= StageManager.stageMap.viewHeight)
        {
            row = StageManager.stageMap.viewHeight - 1;
        }
        short tile = StageManager.getTile(column, row);
        tileX = column;
        tileY = row;
        if(tile != 0)
        {
            if((tile & 0xff) == 255)
            {
                result = 255;
            } else
            if((tile & 0x10) != 0)
            {
                if(8 == direction)
                {
                    result = 16;
                } else
                {
                    result = -1;
                }
            } else
            if((tile & 3) != 3 && (tile & 0xc) != 12)
            {
                result = tile;
            } else
            if(2 != direction && 1 != direction)
            {
                result = -1;
            } else
            {
                result = 16;
            }
        }
        return result;
    }

    // Checks whether the standing hit box fits at the given position.
    private boolean canStandUp(byte variant, int x, int y)
    {
        if(!StageManager.cutsceneActive && !StageManager.bossStageActive)
        {
            // Builds the standing box from FRAME_ORDER[0]'s rect, flipped for mode 8, at x and y,
            // and reports false if any non-empty tile lies in the cells it covers that pass the
            // row test. Both branches perform the same test.
            int flip = mode == 8 ? 2 : 0;
            short[] box = sprite.getMap().getFrameRect(1, GameConstants.FRAME_ORDER[0], 0, 0, 0, 0, flip, 0, 0);
            short[] box2 = box;
            box[0] += x;
            box2[1] += y;
            int cellH = TileMap.tileHeightDivisor;
            int bottomRow = (box2[1] + box2[3]) / TileMap.tileHeightDivisor;
            int topRow = box2[1] / TileMap.tileHeightDivisor;
            int leftColumn = box2[0] / TileMap.tileWidthDivisor;
            int rightColumn = (box2[0] + box2[2]) / TileMap.tileWidthDivisor;
            boolean blocked = false;
            for(int row = bottomRow - 1; row >= topRow; row--)
            {
                if(row / cellH < y / cellH)
                {
                    for(int column = leftColumn; column <= rightColumn; column++)
                    {
                        short tile;
                        if((tile = StageManager.getTile(column, row)) != 0)
                        {
                            blocked = true;
                            break;
                        }
                    }

                    if(blocked)
                    {
                        break;
                    }
                }
            }

            if(blocked)
            {
                return false;
            }
            return true;
        }
        int y2 = y;
        int x2 = x;
        int frameIndex = 0;
        int flip = mode == 8 ? 2 : 0;
        short[] box = sprite.getMap().getFrameRect(1, GameConstants.FRAME_ORDER[frameIndex], 0, 0, 0, 0, flip, 0, 0);
        short[] box2 = box;
        box[0] += x2;
        box2[1] += y2;
        int cellH = TileMap.tileHeightDivisor;
        int bottomRow = (box2[1] + box2[3]) / TileMap.tileHeightDivisor;
        int topRow = box2[1] / TileMap.tileHeightDivisor;
        int leftColumn = box2[0] / TileMap.tileWidthDivisor;
        int rightColumn = (box2[0] + box2[2]) / TileMap.tileWidthDivisor;
        boolean blocked = false;
        for(int row = bottomRow - 1; row >= topRow; row--)
        {
            if(row / cellH < y2 / cellH)
            {
                for(int column = leftColumn; column <= rightColumn; column++)
                {
                    short tile;
                    if((tile = StageManager.getTile(column, row)) != 0)
                    {
                        blocked = true;
                        break;
                    }
                }

                if(blocked)
                {
                    break;
                }
            }
        }

        if(blocked)
        {
            return false;
        }
        return true;
    }

    // Reacts to a tile hit; returns 1 when collision handling stops, 0 or 2 otherwise.
    private byte resolveTile(int tile)
    {
        // Tests run in a fixed order, and each clears collisionOn and returns 1 when it takes the
        // tile: death, empty probe, slope, platform, 0x2002 tiles, 0x100 tiles, ceiling, 0x200
        // tiles, ledge. A 0x1000 tile kills but still continues to the later tests. Returning 0
        // makes the sweep go on, and 2 lets the caller snap.
        if(getState() == 18)
        {
            collisionOn = false;
            return 1;
        }
        int deadlyTile = tile;
        // Bit 0x1000 drops energy to 0, starts state 18, copies pendingPhase into savedState and
        // puts the box bottom on the bottom of the tile's row.
        if((deadlyTile & 0x1000) != 0)
        {
            int row = tileY;
            energy = 0;
            setState((byte)18);
            savedState = pendingPhase;
            posY = (row + 1) * TileMap.tileHeightDivisor - (hitBox[1] + hitBox[3]);
            clearDelta();
        }
        if(-1 == tile)
        {
            collisionOn = false;
            return 1;
        }
        int slopeTile = tile;
        int slopeHit = -1;
        int low = slopeTile & 0xffff;
        int slopeResult;
slope:
        {
            // Slope tiles 8192 and 16384 apply only when not moving up. A player not yet sliding
            // is first moved down by the box offset plus height, and the tile is passed on to
            // later tests if the box top then reaches its row. Otherwise 8192 sets mode 8 and
            // 16384 mode 2, with y placed on the diagonal: row 10, column 5, 16-pixel cells and x
            // 90 give y 160 + 96 - 90 = 166 for 8192.
            if(!hitSolid && (moveFlags & 1) == 0)
            {
                if(low == 8192 || low == 16384)
                {
                    slopeHit = slopeTile;
                    int column = tileX;
                    int row = tileY;
                    new StringBuffer().append("\u68c0\u67e545\u5ea6\u6ed1\u52a8\u5757\uff1a\uff1aTILE \u4e3a:").append(column).append("/").append(row).toString();
                    if(21 != state)
                    {
                        posY += hitBox[1] + hitBox[3];
                        if(posY + hitBox[1] >= row * TileMap.tileHeightDivisor)
                        {
                            slopeResult = -1;
                            break slope;
                        }
                    }
                    if(low == 8192)
                    {
                        mode = 8;
                        posY = row * TileMap.tileHeightDivisor + (column + 1) * TileMap.tileWidthDivisor - posX;
                    } else
                    {
                        mode = 2;
                        posY = row * TileMap.tileHeightDivisor - column * TileMap.tileWidthDivisor + posX;
                    }
                    if(21 != state)
                    {
                        setState((byte)21);
                        alignToSlope(column, row);
                    }
                }
                slopeResult = slopeHit;
            } else
            {
                slopeResult = -1;
            }
        }
        if(slopeResult == tile)
        {
            collisionOn = false;
            return 1;
        }
        int platformTile = tile;
        int platformHit = -1;
        // Moving down onto a tile whose low byte is 16, with the feet still above the row's top,
        // stops motion and takes the tile without a snap.
        if((moveFlags & 4) != 0 && (platformTile & 0xff) == 16)
        {
            int row = tileY;
            if(posY + hitBox[1] + hitBox[3] < row * TileMap.tileHeightDivisor)
            {
                platformHit = platformTile;
                clearDelta();
            }
        }
        if(platformHit == tile)
        {
            collisionOn = false;
            return 1;
        }
        int springTile = tile;
        int springHit = -1;
        // Tiles with both bits of 0x2002 start state 17 with the player centred on top of the
        // tile, and set the scene layer moving when there is one.
        if((springTile & 0x2002) == 8194)
        {
            int column = tileX;
            int row = tileY;
            springHit = springTile;
            setState((byte)17);
            if(StageManager.sceneLayer != null)
            {
                StageManager.sceneLayer.setMoving(true);
            }
            int top = row * TileMap.tileHeightDivisor;
            posX = column * TileMap.tileWidthDivisor + TileMap.tileWidthDivisor / 2;
            posY = top;
            clearDelta();
        }
        if(springHit == tile)
        {
            collisionOn = false;
            return 1;
        }
        int ladderTile = tile;
        int ladderHit = -1;
        int ladderResult;
        // 0x100 tiles outside states 25 and 40: if the box top is at or above the tile top, the
        // player is centred on it and state 16 starts, unless the state is 33, 34, 38 or 39.
        // Otherwise ladderHit holds tile - 1, which makes the method return 0 so the sweep passes
        // through.
        if(getState() != 25 && getState() != 40)
        {
            if((ladderTile & 0xffff & 0x100) == 256)
            {
                ladderHit = ladderTile - 1;
                int column = tileX;
                int row;
                int top = (row = tileY) * TileMap.tileHeightDivisor;
                if(posY + hitBox[1] <= top)
                {
                    posX = column * TileMap.tileWidthDivisor + TileMap.tileWidthDivisor / 2;
                    posY = top;
                    ladderHit = ladderTile;
                    if(state != 39 && state != 38 && state != 34 && state != 33)
                    {
                        setState((byte)16);
                    }
                    clearDelta();
                }
            }
            ladderResult = ladderHit;
        } else
        {
            ladderResult = -1;
        }
        int ladderCopy = ladderResult;
        if(ladderResult == tile)
        {
            collisionOn = false;
            return 1;
        }
        if(ladderCopy == tile - 1)
        {
            return 0;
        }
        int ceilingTile = tile;
        int ceilingHit = -1;
        // Rising into a 0x400 tile hangs the player in state 22 right under its row.
        if((moveFlags & 1) != 0 && (ceilingTile & 0x400) == 1024)
        {
            ceilingHit = ceilingTile;
            setState((byte)22);
            int row;
            posY = ((row = tileY) + 1) * TileMap.tileHeightDivisor;
        }
        if(ceilingHit == tile)
        {
            collisionOn = false;
            return 1;
        }
        int climbTile = tile;
        int climbHit = -1;
        int column = tileX;
        // 0x200 tiles: running into one starts state 20 against the tile, with y 5 pixels up and
        // prevY equal to it. State 20 or 29 with a climb key flips the facing into state 24 beside
        // the tile, 3 pixels off for state 20 and flush for state 29.
        if(state == 1 && (climbTile & 0x200) != 0)
        {
            setState((byte)20);
            climbHit = climbTile;
            if(mode == 2)
            {
                posX = column * TileMap.tileWidthDivisor;
                prevX = posX - 1;
            } else
            if(mode == 8)
            {
                posX = (column + 1) * TileMap.tileWidthDivisor;
                prevX = posX + 1;
            }
            dy = GameConstants.HURT_STEPS[0];
            posY -= 6;
            prevY = ++posY;
        } else
        if(!climbDone && state == 20 && (climbTile & 0x200) != 0)
        {
            boolean climbHeld = GameCore.isKeyDown(260) || GameCore.isKeyDown(mode == 2 ? 1168 : 4640);
            boolean climbPressed = GameCore.isKeyPressed(260) || GameCore.isKeyPressed(mode == 2 ? 1040 : 4128);
            if(climbHeld || climbPressed)
            {
                climbHit = climbTile;
                mode = mode == 2 ? (byte)8 : (byte)2;
                setState((byte)24);
                if(mode == 8)
                {
                    posX = column * TileMap.tileWidthDivisor - (hitBox[0] + hitBox[2]) - 3;
                    prevX = posX + 1;
                } else
                if(mode == 2)
                {
                    posX = (column + 1) * TileMap.tileWidthDivisor - hitBox[0] + 3;
                    prevX = posX - 1;
                }
                dx = 0;
            }
        } else
        if(!climbDone && state == 29 && (climbTile & 0x200) != 0)
        {
            boolean climbHeld = GameCore.isKeyDown(260) || GameCore.isKeyDown(mode == 2 ? 4128 : 1040);
            boolean climbPressed = GameCore.isKeyPressed(260) || GameCore.isKeyPressed(mode == 2 ? 4128 : 1040);
            if(climbHeld || climbPressed)
            {
                climbHit = climbTile;
                mode = mode == 2 ? (byte)8 : (byte)2;
                setState((byte)24);
                sprite.setLayer(0);
                if(mode == 8)
                {
                    posX = column * TileMap.tileWidthDivisor - (hitBox[0] + hitBox[2]);
                    prevX = posX;
                } else
                if(mode == 2)
                {
                    posX = (column + 1) * TileMap.tileWidthDivisor - hitBox[0];
                    prevX = posX;
                }
                dx = 0;
            }
        }
        if(climbHit == tile)
        {
            collisionOn = false;
            return 1;
        }
        // Anything else, including a 0x800 tile that handleLedge declined, returns 2.
        int ledgeHit;
        if((ledgeHit = handleLedge(tile)) == tile)
        {
            collisionOn = false;
            return 1;
        }
        return 2;
    }

    private static boolean inRange(int value, byte bounds[])
    {
        // Both bounds are inclusive, and a null range never matches. Example: {4, 9} matches 4 and
        // 9 but not 10.
        if(bounds != null && bounds[0] <= value && bounds[1] >= value)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void release()
    {
        // Frees the shared static sprite sheet, the mount link, the hit lists and the effect
        // before the inherited release.
        if(playerFile != null)
        {
            playerFile.release();
            playerFile = null;
        }
        Actor none = null;
        mount = none;
        if(laterItems != null)
        {
            laterItems.removeAllElements();
            laterItems = null;
        }
        if(midItems != null)
        {
            midItems.removeAllElements();
            midItems = null;
        }
        if(topItems != null)
        {
            topItems.removeAllElements();
            topItems = null;
        }
        if(effects != null)
        {
            effects.release();
            effects = null;
        }
        super.release();
    }

    private boolean superIsBlocked(int dx, int dy, short[] box)
    {
        return !super.checkCollision(dx, dy, box);
    }

    private boolean superIsAnimationDone()
    {
        return super.isSpriteAnimating();
    }
}
