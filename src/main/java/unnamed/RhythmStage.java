/*
 * Runs one rhythm stage: loadAssetStep loads one resource per call, and init resets the counters
 * to a fresh run. After that, dispose advances the logic by one tick and draw renders the frame,
 * both switching on the integer state: fade-in, approach and countdown, intro dialog, an optional
 * three-note sequence, track playback, the out-of-health and exit runs, results, and the pause and
 * prompt screens. Each RhythmTrack is created with a reference to this stage, and the public
 * onHit, onMiss, drawLane, getBeatSpan and nextTrack methods are where combo, health, grades and
 * the current track change. Grade tallies, final scores and the current track index are static, so
 * they are shared by every instance. update releases the loaded sprites and images again.
 */
package unnamed;

import com.calvotor.mobile.framework.GameState;

public final class RhythmStage implements GameState {
	/**
	 * One RhythmTrack per track of the stage, sized from trackCounts when loading starts and
	 * indexed by currentTrack.
	 */
	private RhythmTrack[] tracks;
	private TileAnimator heroSprite;
	private TileAnimator laneSprite;
	private SpriteImage[] icons;
	private TileAnimator hudSprite;
	private TileAnimator keyIndicators;
	private TileAnimator gaugeSprite;
	/**
	 * Position in ResourcePaths.stageLayers for the stage; loadAssetStep loads the entry at this
	 * index, then increments it.
	 */
	private int loadIndex;
	private SpriteImage background;
	private SpriteImage groundTile;
	private TileAnimator backgroundSprite;
	private TileAnimator targetSprite;
	private SpriteImage skyTile;
	private SpriteImage titleSprite;
	private SpriteImage subtitleSprite;
	private TileAnimator cheerSprite;
	/**
	 * Frame of the countdown drawn in row 12 of the hero sheet, or -1 when no countdown runs; it
	 * counts 0 to 5 before the intro starts.
	 */
	private int countdown;
	/**
	 * Hero offset along the lane direction. It runs from -200 up to 0 during the approach and
	 * rises past 800 during the exit run; while it is non-zero the hero is drawn with ghost
	 * copies.
	 */
	private int position;
	/**
	 * Frame of the hit animation started by onHit, or -1 when idle; it ends at stateDurations for
	 * the stage and variant.
	 */
	private int flashFrame;
	private int spinFrame;
	private int waitTimer;
	private boolean missFlash;
	/**
	 * Current screen: 1 fade, 2 approach, 3 intro dialog, 4 three-note sequence, 5 playback, 6 out
	 * of health, 7 exit run, 8 leave, 10 results, 11 retry menu, 12 sound prompt, 13 paused.
	 */
	private int state;
	private int stageIndex;
	/**
	 * State to resume when any key leaves the pause screen of state 13.
	 */
	private int previousState;
	/**
	 * Highlight layer for changed score digits: set to 0 by a hit and raised by one per tick up to
	 * 3, which matches the plain layer.
	 */
	private int scoreColor;
	/**
	 * Frame of the bonus flash over the score, 0 or 1 while it shows and 2 when hidden.
	 */
	private int bonusStep;
	/**
	 * Static, so it survives across instances; resetStage sets it back to 0.
	 */
	private static int currentTrack;
	/**
	 * Ticks per display unit scale: 3000000 divided by the first track's time divisor. With a
	 * divisor of 500 this is 6000, so position * 800 / tickScale maps 6000 ticks to 800 units.
	 */
	private int tickScale;
	/**
	 * Ticks advanced per frame: 64 * 1000 divided by the time divisor. A divisor of 500 gives 128.
	 */
	private int beatInterval;
	/**
	 * Four beat intervals (512 for a divisor of 500); onHit splits it into quarters to grade
	 * timing.
	 */
	private int beatSpan;
	private int combo;
	/**
	 * Gauge value on a 0 to 100 scale; a hit adds 2 or 1 and is capped at 100, and a miss
	 * subtracts 10 with a floor of 0. -1 marks that the empty-gauge animation has started in state
	 * 6.
	 */
	private int health;
	/**
	 * Value the gauge bar shows. It falls one unit per tick toward health but jumps straight up
	 * when health rises.
	 */
	private int displayHealth;
	/**
	 * Grade shown in each of three rolling popup slots: 2 best, 1 middle, 0 lowest, 3 hidden.
	 */
	private int[] hitGrades;
	/**
	 * Ticks since each popup slot was filled, capped at 7. The age indexes the digitFrames,
	 * digitAlphas and digitOffsets tables.
	 */
	private int[] laneAges;
	private int laneIndex;
	private int score;
	private int maxCombo;
	private int tempCounter = 0;
	/**
	 * Step of the banner fade that starts at score 100: 0 means not started, 1 to 41 means
	 * drawing, and above 41 the banner is done.
	 */
	private int fadeStep;
	private int fadeAlpha;
	/**
	 * Ticks since the last hit, counting 0 to 2; one tick after it reaches 2, ageLanes hides the
	 * big grade sprite.
	 */
	private int comboStep;
	/**
	 * Grade of the most recent hit for the large popup, 3 when none is shown.
	 */
	private int hitGrade;
	/**
	 * Ticks counted since entering state 6, and reset by nextTrack; drawLane also subtracts it
	 * from lane positions in state 6.
	 */
	private int elapsed;
	/**
	 * Countdown for the three-note sequence of state 4. It starts at 1000, and playback begins
	 * once it reaches 0 or below.
	 */
	private int stageTimer;
	/**
	 * Flag from the constructor. When set, startPlayback first runs the three-note sequence of
	 * state 4; otherwise it starts the track directly.
	 */
	private boolean skipIntro;

	/**
	 * Every per-tick timer here adds 64, such as waitTimer and typeTimer, which matches this
	 * value.
	 */
	public final int getFrameRate() {
		return 64;
	}

	/**
	 * resetStage dereferences heroSprite and tracks[0], which only loadAssetStep assigns, so
	 * loading has to finish before this call.
	 */
	public final void init() {
		this.comboStep = 0;
		rankCounts = new int[4];
		this.keyStates = new int[3];
		this.resetStage();
		GameUtils.updateFade();
	}

	/**
	 * Resyncs the sound manager with the GameCore flags, then clears every animator and drops
	 * every image and track so their memory can be reclaimed. In debug mode it restarts music 0
	 * and reloads the title images.
	 */
	public final void update() {
		int i;
		SoundManager.setSoundEnabled(GameCore.soundFlagA);
		GameUtils.setVolumeLevel(GameCore.spriteFrame);
		this.bannerImage = null;
		this.tracks = null;
		if (this.heroSprite != null) {
			this.heroSprite.clear();
			this.heroSprite = null;
		}
		if (this.laneSprite != null) {
			this.laneSprite.clear();
			this.laneSprite = null;
		}
		if (this.icons != null) {
			for (i = this.icons.length - 1; i >= 0; --i) {
				this.icons[i] = null;
			}
			this.icons = null;
		}
		if (this.hudSprite != null) {
			this.hudSprite.clear();
			this.hudSprite = null;
		}
		if (this.keyIndicators != null) {
			this.keyIndicators.clear();
			this.keyIndicators = null;
		}
		if (this.gaugeSprite != null) {
			this.gaugeSprite.clear();
			this.gaugeSprite = null;
		}
		this.background = null;
		this.groundTile = null;
		if (this.backgroundSprite != null) {
			this.backgroundSprite.clear();
			this.backgroundSprite = null;
		}
		if (this.targetSprite != null) {
			this.targetSprite.clear();
			this.targetSprite = null;
		}
		this.skyTile = null;
		this.titleSprite = null;
		this.subtitleSprite = null;
		if (this.cheerSprite != null) {
			this.cheerSprite.clear();
			this.cheerSprite = null;
		}
		// Requested only after every reference above has been dropped, so those sprites can
		// actually be collected.
		System.gc();
		if (GameCore.debugMode) {
			GameUtils.playMusic(0, true);
			GameCore.instance.loadTitleImages();
		}
	}

	public final void pause() {
		this.showPauseMenu();
	}

	/**
	 * During playback it goes to the retry menu without saving a state to return to. From any
	 * other screen except the two pause screens, it remembers the state in previousState and shows
	 * state 13, so calling it twice does not overwrite previousState.
	 */
	private void showPauseMenu() {
		SoundManager.stopCurrent();
		if (this.state == 5) {
			this.state = 11;
			return;
		}
		if (this.state != 11 && this.state != 13) {
			this.previousState = this.state;
			this.state = 13;
			this.bottomText = "";
			this.topText = "";
		}
	}

	/**
	 * Renders one frame for the current state. Parts of the typewriter dialog also advance here,
	 * so the text speed depends on how often this runs.
	 */
	public final void draw(Painter g) {
		try {
			// 16777215 is 0xFFFFFF, white; the whole 320x240 screen is cleared first.
			g.setColor(16777215);
			g.fillRect(0, 0, 320, 240);
			switch (this.state) {
			case 1: {
				this.drawBackground(g);
				this.drawSceneOverlay(g);
				GameUtils.drawFade(g);
				break;
			}
			case 2: {
				this.drawBackground(g);
				this.drawHero(g);
				this.drawSceneOverlay(g);
				break;
			}
			case 3: {
				this.drawBackground(g);
				this.drawHero(g);
				this.drawSceneOverlay(g);
				this.cheerSprite.setRow(0);
				// introTimer runs 5 to 0 when sliding in and 0 to 5 when sliding out. At 5, row 0
				// sits at y 330 and row 1 at x -180, both off screen; at 0 both rest at their
				// anchors.
				this.cheerSprite.drawAt(g, 0, 240 + 90 * this.introTimer / 5);
				this.cheerSprite.setRow(1);
				this.cheerSprite.drawAt(g, -180 * this.introTimer / 5, 240);
				g.drawImage(this.titleSprite, -this.titleSprite.getHeight() * this.introTimer / 5, 240, 36);
				// Phase 2 is the dialog. The clip at y 183 to 233 shows at most two text lines of
				// the current stage's entry in dialogLines.
				if (this.introPhase == 2) {
					g.setClip(67, 165, 59, 14);
					g.drawImage(this.subtitleSprite, 96, 151, 17);
					g.setClip(100, 183, 140, 50);
					String[] lines = this.dialogLines[this.stageIndex];
					g.setFontSize(0);
					g.setColor(0);
					// While the first line of a block is typing, it is drawn alone at 208. Later,
					// the previous line sits at 208 and the current one at 233, both raised by
					// lineOffset while scrolling.
					if (this.textIndex == this.textLineStart) {
						g.drawString(lines[this.textIndex].substring(0, this.charIndex), 100, 208, 36);
					} else {
						g.drawString(lines[this.textIndex - 1], 100, 208 - (this.lineOffset == -1 ? 0 : this.lineOffset),
								36);
						g.drawString(lines[this.textIndex].substring(0, this.charIndex), 100, 233
								- (this.lineOffset == -1 ? 0 : this.lineOffset), 36);
					}
					// One character is revealed per draw call until the line is complete.
					if (!this.textDone) {
						// "<n>" forces a line break in the dialog
						if (lines[this.textIndex].equals("<n>")) {
							this.lineOffset = -1;
							this.textIndex = this.textIndex + 1;
							this.textLineStart = this.textIndex;
							this.charIndex = 0;
						}
						// A finished first line with no scroll running starts the scroll at once,
						// or ends the dialog if it was the last line. Other finished lines wait on
						// typeTimer first.
						if (lines[this.textIndex] == null || lines[this.textIndex].length() <= 0
								|| this.charIndex >= lines[this.textIndex].length()) {
							if (this.textIndex == this.textLineStart && this.lineOffset == -1) {
								if (this.textIndex < lines.length - 1) {
									this.lineOffset = 0;
								} else {
									this.textDone = true;
								}
							} else {
								// 64 per frame reaches 1000 after 16 frames (16 * 64 = 1024),
								// which is the pause before the next line.
								this.typeTimer += 64;
							}
						} else {
							++this.charIndex;
						}
						if (this.typeTimer >= 1000) {
							this.typeTimer = 0;
							if (this.textIndex < lines.length - 1) {
								this.lineOffset = 0;
							} else {
								this.textDone = true;
							}
						}
						if (this.lineOffset != -1) {
							this.lineOffset += 5;
							if (this.lineOffset >= 25) {
								this.lineOffset = -1;
								this.textIndex = this.textIndex + 1;
								this.charIndex = 0;
							}
						}
					}
					g.setClip(0, 0, 320, 240);
				}
				break;
			}
			case 4: {
				this.drawBackground(g);
				this.drawHero(g);
				this.drawKeys(g);
				// laneTimes are in the same units as stageTimer, so they are converted back to
				// ticks. With a divisor of 500, stageTimer 1000 and laneTimes 600 give 400 * 6000
				// / 800 = 3000 ticks.
				for (int i = 0; i < 3; ++i) {
					this.drawLane(
							g,
							(this.stageTimer - laneTimes[i]) * this.tickScale / 800,
							laneSlots[i],
							this.noteHit[i],
							(this.stageTimer - laneTimes[i]) * this.tickScale / 800,
							false);
				}
				// The target prompt is drawn only while a note waits for its key.
				if (this.noteActive) {
					this.targetSprite.drawAt(g,
							basePositions[this.stageIndex][0] + buttonOffset[0],
							basePositions[this.stageIndex][1] + buttonOffset[1]);
				}
				this.drawCombo(g);
				this.drawKeys(g);
				this.drawScore(g);
				this.drawGauge(g);
				this.drawSceneOverlay(g);
				break;
			}
			case 5: {
				this.drawBackground(g);
				this.tracks[currentTrack].render(g);
				this.drawHero(g);
				this.drawCombo(g);
				this.drawKeys(g);
				this.drawScore(g);
				this.drawGauge(g);
				this.drawSceneOverlay(g);
				// The banner starts on the frame where the score is exactly 100, and only once,
				// since fadeStep then stays non-zero.
				if (this.score == 100 && this.fadeStep == 0) {
					this.fadeStep = 1;
					this.fadeAlpha = 255;
				}
				// The banner is drawn on 41 frames. A tint is applied only while fadeStep is at
				// most 9, after which the last alpha stays.
				if (this.bannerImage != null && this.fadeStep >= 1 && this.fadeStep <= 41) {
					g.enableAlpha();
					if (this.fadeStep <= 9) {
						g.setTint(this.fadeAlpha, this.fadeAlpha, this.fadeAlpha);
					}
					g.drawImage(this.bannerImage, 160, 120, 3);
					g.disableAlpha();
					++this.fadeStep;
					if (this.fadeStep <= 9) {
						// fadeStep is incremented before the lookup, so the first subtraction uses
						// entry 2: 255 - 15 * 255 / 100 = 217. The alpha ends at 156 after entry
						// 9.
						this.fadeAlpha -= fadeDecrements[this.fadeStep] * 255 / 100;
					}
				}
				break;
			}
			case 6: {
				this.drawBackground(g);
				this.tracks[currentTrack].render(g);
				this.drawHero(g);
				this.drawScore(g);
				this.drawGauge(g);
				this.drawSceneOverlay(g);
				break;
			}
			case 7: {
				this.drawBackground(g);
				this.drawHero(g);
				this.drawSceneOverlay(g);
				break;
			}
			case 8: {
				this.drawBackground(g);
				this.drawSceneOverlay(g);
				GameUtils.drawFade(g);
				break;
			}
			case 10: {
				this.drawBackground(g);
				GameCanvas.drawScoreboard(g);
				g.setColor(16777215);
				break;
			}
			// Both pause screens share this layout; only state 13 adds the second line.
			case 11:
			case 13: {
				g.setColor(16777215);
				g.fillRect(0, 0, 320, 240);
				g.setFontSize(0);
				g.setColor(0);
				g.drawString("\u6682\u505c", 160, 120, 17);
				if (this.state == 13) {
					g.drawString("\u8bf7\u6309\u4efb\u610f\u952e", 160, 162, 17);
				}
				g.setColor(0);
				break;
			}
			// Sound prompt: the lines of promptTexts are stacked 22 pixels apart, followed by the
			// two choices.
			case 12: {
				this.drawBackground(g);
				this.drawHero(g);
				GameCanvas.drawSelector(g);
				int y = 0;
				g.setFontSize(0);
				g.setColor(16777215);
				for (y = 0; y < this.promptTexts.length; ++y) {
					g.drawString(this.promptTexts[y], 160, 70 + y * 22, 17);
				}
				y = 70 + 22 * this.promptTexts.length + 25;
				g.drawString("\u662f", 120, y, 17);
				g.drawString("\u5426", 200, y, 17);
				// The box is 24 wide and centered on the chosen label: option 0 gives x 108 around
				// 120, and option 1 gives x 188 around 200.
				g.drawRect(160 + 40 * (this.selectedOption == 0 ? -1 : 1) - 12, y - 2, 24, 24);
				g.setColor(16777215);
				break;
			}
			default:
				break;
			}
			// topText and bottomText are placed by coordinates at the left and right ends of the
			// bottom edge. They are drawn after every state, so dispose sets them per screen.
			g.setFontSize(0);
			if (this.topText != null) {
				g.drawString(this.topText, 0, 240, 36);
			}
			if (this.bottomText != null) {
				g.drawString(this.bottomText, 320, 240, 40);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Puts the stage back to a fresh run: track 0, zero score and combo, health 30, all grades
	 * hidden, and state 1 with fade mode 1.
	 */
	private void resetStage() {
		int i;
		this.laneFlash = new int[3];
		for (i = 0; i < 3; ++i) {
			this.laneFlash[i] = -1;
		}
		// heroSprite has to be loaded by now.
		this.heroSprite.setRow(heroAnim[this.stageIndex]);
		this.heroSprite.setReverse(true);
		this.flashFrame = -1;
		this.scoreColor = 3;
		this.bonusStep = 2;
		currentTrack = 0;
		// Only the first track's divisor sets tickScale; nextTrack later changes beatInterval but
		// not this value.
		this.tickScale = 3000000 / this.tracks[currentTrack].getTimeDivisor();
		this.beatInterval = 64 * 1000 / this.tracks[currentTrack].getTimeDivisor();
		this.beatSpan = this.beatInterval << 2;
		for (i = 0; i < rankCounts.length; ++i) {
			rankCounts[i] = 0;
		}
		this.maxCombo = 0;
		this.combo = 0;
		this.score = 0;
		// 30 is also the base that a retry divides by 3 per retry.
		this.health = 30;
		this.displayHealth = 30;
		for (i = 0; i < 3; ++i) {
			this.keyStates[i] = 3;
		}
		this.hitGrade = 3;
		this.hitGrades = new int[3];
		this.laneAges = new int[3];
		this.laneIndex = 0;
		for (i = 0; i < 3; ++i) {
			this.hitGrades[i] = 3;
		}
		this.missFlash = false;
		GameUtils.setFadeMode(1);
		this.state = 1;
		this.topText = null;
		this.bottomText = null;
		this.fadeStep = 0;
	}

	/**
	 * Advances the logic one tick for the current state. Any exception ends the tick silently,
	 * leaving the state as it was at the throw.
	 */
	public final void dispose() {
		try {
			switch (this.state) {
			// Scrolling keeps running while the fade plays; once GameUtils reports fadeState 0,
			// the approach starts from position -200.
			case 1: {
				this.updateScroll();
				this.updateSceneOverlayScroll();
				GameUtils.updateFade();
				if (GameUtils.fadeState != 0) {
					return;
				}
				this.spinFrame = 0;
				this.position = -200;
				this.countdown = -1;
				this.waitTimer = -1;
				this.state = 2;
				return;
			}
			case 2: {
				this.updateScroll();
				this.updateAnimations();
				this.updateSceneOverlayScroll();
				// Starting at -200 and adding beatInterval per tick, a divisor of 500 (128 per
				// tick) needs 2 ticks, and the overshoot is clamped to 0.
				if (this.position < 0) {
					this.position += this.beatInterval;
				}
				if (this.position >= 0 && this.waitTimer == -1) {
					this.position = 0;
					this.waitTimer = 0;
				}
				// 64 per tick passes 2000 on the 32nd tick (32 * 64 = 2048), and then the
				// countdown starts.
				if (this.waitTimer != -1) {
					this.waitTimer += 64;
					if (this.waitTimer > 2000) {
						this.countdown = 0;
						this.waitTimer = -1;
					}
				}
				// The countdown shows frames 0 to 5 and switches to the intro when it hits 6.
				if (this.countdown != -1) {
					++this.countdown;
					if (this.countdown == 6) {
						this.countdown = -1;
						this.introTimer = 5;
						this.introPhase = 1;
						this.state = 3;
					}
				}
				return;
			}
			case 3: {
				this.updateScroll();
				this.updateAnimations();
				switch (this.introPhase) {
				// introTimer counts 5 down to 0 as the sprites slide in, then the typewriter
				// variables are reset for the dialog.
				case 1: {
					this.introTimer = this.introTimer - 1;
					if (this.introTimer != 0) {
						break;
					}
					this.textIndex = 0;
					this.textLineStart = 0;
					this.charIndex = 0;
					this.textDone = false;
					this.introPhase = 2;
					this.lineOffset = -1;
					break;
				}
				// Leaving the dialog needs both the full text shown and key code 2112 pressed.
				case 2: {
					if (!this.textDone) {
						break;
					}
					if (!FeatureFlags.isPressed(2112)) {
						break;
					}
					this.introTimer = 0;
					this.introPhase = 3;
					break;
				}
				// The sprites slide back out over 5 ticks; phase 0 means the intro is over.
				case 3: {
					++this.introTimer;
					if (this.introTimer == 5) {
						this.introPhase = 0;
					}
					break;
				}
				default:
					break;
				}
				this.updateSceneOverlayScroll();
				if (this.introPhase != 0) {
					return;
				}
				// Prepares the three-note sequence whether or not it will be used: stageTimer
				// 1000, note 0 next, and no note hit.
				this.stageTimer = 1000;
				this.noteActive = false;
				this.noteIndex = 0;
				this.noteHit = new boolean[3];
				for (int i = 0; i < 3; ++i) {
					this.noteHit[i] = false;
				}
				// With sound already on, playback starts. Otherwise the player is asked first in
				// state 12.
				if (GameCore.soundFlagA) {
					this.startPlayback();
					return;
				}
				this.state = 12;
				GameCanvas.resetSelection();
				return;
			}
			// Three-note sequence. While a note is waiting, scrolling, animations and stageTimer
			// all freeze until the right key is pressed.
			case 4: {
				if (!this.noteActive) {
					this.updateScroll();
					this.updateAnimations();
					this.ageLanes();
					this.tickScoreDisplay();
					this.updateGauge();
					this.updateSceneOverlayScroll();
				}
				this.updateKeyStates();
				if (!this.noteActive) {
					// With a divisor of 500 this subtracts 128 * 800 / 6000 = 17 per tick, so 1000
					// runs out after 59 ticks unless a note pauses it.
					this.stageTimer -= this.beatInterval * 800 / this.tickScale;
					// A note becomes active once stageTimer falls to its laneTimes plus its weight
					// converted to the same units. For note 0 with a divisor of 500: 600 + 4 * 128
					// * 800 / 6000 = 668.
					if (this.noteIndex < 3 && this.stageTimer
							- laneTimes[this.noteIndex]
							- laneWeights[this.noteIndex]
									* this.beatInterval * 800
									/ this.tickScale <= 0 && !this.noteHit[this.noteIndex]) {
						this.noteActive = true;
						this.targetSprite.setRow(targetAnim[this.noteIndex]);
						this.targetSprite.setReverse(true);
					}
				} else {
					// Only the key at index laneSlots of the note in keyCodes counts; any other
					// key is ignored and the note keeps waiting.
					this.targetSprite.advance();
					if (this.pressedKeyIndex() == laneSlots[this.noteIndex]) {
						this.noteHit[this.noteIndex] = true;
						// Passing weight times beatInterval makes onHit's quarter equal the
						// weight: weight 4 grades lowest, weight 2 also lowest, and weight 0 best.
						this.onHit(
								laneWeights[this.noteIndex] * this.beatInterval,
								laneSlots[this.noteIndex]);
						// In state 4, updateKeyStates ignores raw presses, so only this line
						// flashes a key indicator, chosen through laneTracks.
						this.keyStates[laneTracks[this.noteIndex]] = 0;
						++this.noteIndex;
						this.noteActive = false;
					}
				}
				// This check runs even while a note is waiting, but stageTimer does not move then.
				if (this.stageTimer <= 0) {
					this.tracks[currentTrack].restart();
					this.state = 5;
				}
				return;
			}
			// Normal playback: the current track ticks itself, and health reaching 0 moves to
			// state 6 inside updateAnimations.
			case 5: {
				this.updateScroll();
				this.updateAnimations();
				this.ageLanes();
				this.updateKeyStates();
				this.tickScoreDisplay();
				this.updateGauge();
				this.updateSceneOverlayScroll();
				this.tracks[currentTrack].tick();
				// Key code 2 opens the retry menu of state 11 through showPauseMenu.
				if (FeatureFlags.isPressed(2)) {
					this.showPauseMenu();
				}
				this.topText = null;
				this.bottomText = null;
				return;
			}
			case 6: {
				this.updateScroll();
				// After out of health, scrolling continues until elapsed passes 1000 display units
				// (about 59 ticks with a divisor of 500), then the exit run starts.
				if (this.state == 6 && this.elapsed * 800 / this.tickScale > 1000) {
					this.elapsed = 0;
					this.state = 7;
				}
				this.elapsed += this.beatInterval;
				this.updateAnimations();
				this.tickScoreDisplay();
				this.updateGauge();
				this.updateSceneOverlayScroll();
				return;
			}
			case 7: {
				this.updateScroll();
				this.updateAnimations();
				this.updateSceneOverlayScroll();
				// The hero moves 1.5 beat intervals per tick until position passes 800, or 840 on
				// stage 2.
				this.position += this.beatInterval * 3 / 2;
				int x = 800;
				if (this.stageIndex == 2) {
					x = 840;
				}
				if (this.position > x) {
					this.state = 10;
					GameCanvas.resetSelection();
					SoundManager.stopCurrent();
					// Final scores: 200 per combo of the best run plus 80, 50 and 30 per graded
					// hit. maxCombo 12 with grade counts 10, 5 and 3 gives 2400 + 800 + 250 + 90 =
					// 3540.
					scores[1] = rankCounts[0] * 80;
					scores[2] = rankCounts[1] * 50;
					scores[3] = rankCounts[2] * 30;
					scores[0] = this.maxCombo * 200;
					int total = scores[0] + scores[1] + scores[2] + scores[3];
					// Outside debug mode the total is added to GameCore.teamData[8] and saved. In
					// debug mode it goes into the ranked table instead.
					if (!GameCore.debugMode) {
						GameCore.teamData[8] += total;
						GameCore.saveSlots();
						StageManager.scoreBreakdown[4] = total;
						return;
					}
					StageManager.scoreBreakdown[4] = total;
					int i = 0;
					// insert the total into the descending high score table
					while (i < GameCore.levelRanks[1].length) {
						if (total >= GameCore.levelRanks[1][i]) {
							if (i <= GameCore.levelRanks[1].length - 1) {
								// Entries from i down are shifted one place, dropping the last, so
								// the table stays sorted high to low with the stage index kept
								// alongside.
								int j = GameCore.levelRanks[1].length - 1;
								while (j > i) {
									GameCore.levelRanks[1][j] = GameCore.levelRanks[1][j - 1];
									GameCore.levelScores[j] = GameCore.levelScores[j - 1];
									--j;
								}
							}
							GameCore.levelRanks[1][i] = total;
							GameCore.levelScores[i] = this.stageIndex;
							GameCore.saveLevelData();
							return;
						}
						++i;
					}
				}
				return;
			}
			// Stops any playing sound and hands control back to GameCore's entry state.
			case 8: {
				if (SoundManager.isPlaying()) {
					SoundManager.stopCurrent();
				}
				ResourceLoader.setEntryState(GameCore.instance);
				return;
			}
			// Results screen: key code 2113 starts fade mode 2 and moves to state 8.
			case 10: {
				this.topText = "\u786e\u5b9a";
				this.bottomText = null;
				if (FeatureFlags.isPressed(2113)) {
					this.position = 0;
					this.state = 8;
					GameUtils.setFadeMode(2);
				}
				return;
			}
			// Retry menu: key code 2 quits to the entry state, and key code 2113 restarts the
			// stage from state 1.
			case 11: {
				this.bottomText = "\u9000\u51fa\u6311\u6218";
				this.topText = "\u91cd\u65b0\u6311\u6218";
				if (FeatureFlags.isPressed(2)) {
					ResourceLoader.setEntryState(GameCore.instance);
					return;
				}
				if (!FeatureFlags.isPressed(2113)) {
					return;
				}
				// Each retry divides 30 by 3 once per retry so far: 10, 3, 1, then 0, which is
				// clamped to 1. retryCount is never reset here.
				++this.retryCount;
				this.resetStage();
				GameUtils.updateFade();
				this.health = 30;
				for (int i = 0; i < this.retryCount; ++i) {
					this.health /= 3;
				}
				this.health = this.health <= 0 ? 1 : this.health;
				this.displayHealth = this.health;
				return;
			}
			// Any key returns to the saved state.
			case 13: {
				this.topText = null;
				this.bottomText = null;
				if (!FeatureFlags.isPressed(-1) && !(null != null & ((SyncChecker) null).checkFlag())) {
					return;
				}
				this.state = this.previousState;
				return;
			}
			// Sound prompt: key code 5168 flips the choice, and key code 2113 confirms it.
			case 12: {
				this.topText = "\u786e\u5b9a";
				this.bottomText = null;
				if (FeatureFlags.isPressed(5168)) {
					this.selectedOption = this.selectedOption == 0 ? 1
							: 0;
					return;
				}
				if (FeatureFlags.isPressed(2113)) {
					// Option 0 turns sound on, marks GameCore.soundFlagA, and turns music off if
					// soundFlagB was set. Option 1 enables sound at volume 0.
					if (this.selectedOption == 0) {
						GameCore.soundFlagA = true;
						SoundManager.setSoundEnabled(true);
						if (GameCore.soundFlagB) {
							GameCore.soundFlagB = false;
							SoundManager.setMusicEnabled(false);
						}
					} else {
						SoundManager.setSoundEnabled(true);
						SoundManager.setVolume(0);
					}
					this.topText = null;
					this.bottomText = null;
					this.startPlayback();
					return;
				}
				return;
			}
			default:
				return;
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Either runs the three-note sequence first, whose end restarts the track itself, or restarts
	 * the current track and plays.
	 */
	private void startPlayback() {
		if (this.skipIntro) {
			this.state = 4;
			return;
		}
		this.tracks[currentTrack].restart();
		this.state = 5;
	}

	/**
	 * Moves to the next track and recomputes its beat timing. After the last track it records the
	 * best combo and starts the exit run.
	 */
	public final void nextTrack() {
		if (currentTrack < this.tracks.length - 1) {
			++currentTrack;
			// tickScale stays at the first track's value, so only beatInterval and beatSpan follow
			// the new divisor.
			this.beatInterval = 64 * 1000 / this.tracks[currentTrack].getTimeDivisor();
			this.beatSpan = this.beatInterval << 2;
			this.tracks[currentTrack].restart();
			return;
		}
		// A combo still running at the end counts toward maxCombo.
		if (this.maxCombo < this.combo) {
			this.maxCombo = this.combo;
		}
		this.elapsed = 0;
		this.state = 7;
	}

	/**
	 * Returns the index in keyCodes of the first key pressed, checked in array order, or -1 when
	 * none is.
	 */
	public final int pressedKeyIndex() {
		for (int i = 0; i < keyCodes.length; ++i) {
			if (!FeatureFlags.isPressed(keyCodes[i])) {
				continue;
			}
			return i;
		}
		return -1;
	}

	/**
	 * Draws one lane object at a position given in ticks. type picks the icon, passed switches to
	 * the attack animation, and fixedPos allows the idle animation before the object starts
	 * moving.
	 */
	public final void drawLane(Painter g, int position, byte type, boolean passed, int passedPos, boolean fixedPos) {
		// Types map to icons 1, 0 and 2, the same mapping that onHit uses for variant.
		switch (type) {
		case 0: {
			this.laneSprite.setFrame(0, this.icons[1]);
			break;
		}
		case 1: {
			this.laneSprite.setFrame(0, this.icons[0]);
			break;
		}
		case 2: {
			this.laneSprite.setFrame(0, this.icons[2]);
			break;
		}
		default:
			break;
		}
		switch (this.stageIndex) {
		case 0: {
			this.laneSprite.setSpeed(7);
			break;
		}
		default:
			break;
		}
		// Objects outside -200 to 800 display units are skipped. With tickScale 6000 that is a
		// position range of -1500 to 6000 ticks.
		if (position * 800 / this.tickScale <= -200
				|| position * 800 / this.tickScale >= 800) {
			return;
		}
		// In state 6 the lanes keep moving by the ticks counted since running out of health.
		if (this.state == 6) {
			position -= this.elapsed;
		}
		if (!passed) {
			if (fixedPos) {
				// While fewer than idleFrames whole beats remain before position reaches
				// -beatSpan, the idle animation plays, with its frame from that beat count.
				if (-(position + this.beatSpan) / this.beatInterval < idleFrames[this.stageIndex]) {
					this.laneSprite.setRow(idleAnim[this.stageIndex]);
					this.laneSprite.setLayer(
							(-(position + this.beatSpan) / this.beatInterval % idleFrames[this.stageIndex]
									+ idleFrames[this.stageIndex]) % idleFrames[this.stageIndex]);
					this.laneSprite.drawAt(g,
							basePositions[this.stageIndex][0] + position
									* laneSpeeds[this.stageIndex][0]
									/ this.tickScale
									+ laneOrigins[this.stageIndex][0],
							basePositions[this.stageIndex][1]
									+ position
									* laneSpeeds[this.stageIndex][1]
									/ this.tickScale
									+ laneOrigins[this.stageIndex][1]);
					return;
				}
			}
			// Adding the frame count before the second modulo keeps negative positions in range:
			// -700 / 128 = -5, then (-5 % 6 + 6) % 6 = 1.
			this.laneSprite.setRow(moveAnim[this.stageIndex]);
			this.laneSprite.setLayer(
					(position / this.beatInterval % moveFrames[this.stageIndex] + moveFrames[this.stageIndex])
							% moveFrames[this.stageIndex]);
			this.laneSprite.drawAt(g,
					basePositions[this.stageIndex][0] + position
							* laneSpeeds[this.stageIndex][0]
							/ this.tickScale
							+ laneOrigins[this.stageIndex][0],
					basePositions[this.stageIndex][1]
							+ position
							* laneSpeeds[this.stageIndex][1]
							/ this.tickScale
							+ laneOrigins[this.stageIndex][1]);
		} else if (-passedPos / this.beatInterval < attackFrames[this.stageIndex]) {
			this.laneSprite.setRow(attackAnim[this.stageIndex]);
			this.laneSprite.setLayer(
					(-passedPos / this.beatInterval % attackFrames[this.stageIndex] + attackFrames[this.stageIndex])
							% attackFrames[this.stageIndex]);
			this.laneSprite.drawAt(g,
					basePositions[this.stageIndex][0] + position
							* laneSpeeds[this.stageIndex][0]
							/ this.tickScale
							+ laneOrigins[this.stageIndex][0],
					basePositions[this.stageIndex][1]
							+ position
							* laneSpeeds[this.stageIndex][1]
							/ this.tickScale
							+ laneOrigins[this.stageIndex][1]);
		}
	}

	/**
	 * Four beat intervals of the current track.
	 */
	public final int getBeatSpan() {
		return this.beatSpan;
	}

	/**
	 * Clears the combo, counts a miss in rankCounts[3], and takes 10 health with a floor of 0.
	 * missFlash greys the hero on the next draw.
	 */
	public final void onMiss() {
		this.combo = 0;
		rankCounts[3] = rankCounts[3] + 1;
		this.health -= 10;
		if (this.health < 0) {
			this.health = 0;
		}
		this.missFlash = true;
	}

	/**
	 * Grades a hit by which quarter of beatSpan the absolute timing falls in, then starts the hit
	 * animation for the given type. Only outside state 4 does a hit raise combo, score and health.
	 */
	public final void onHit(int timing, int type) {
		int absoluteTiming = FixedMath.abs(timing);
		boolean isRhythm = this.state != 4;
		// the grade is the quarter of the beat span the timing falls into
		if (isRhythm) {
			++this.combo;
			if (this.maxCombo < this.combo) {
				this.maxCombo = this.combo;
			}
			++this.score;
			this.scoreColor = 0;
			// True when the score's tens digit has just increased: 10 through 90 in each hundred.
			// At 100 the tens digit wraps from 9 to 0, so it does not trigger there.
			if (this.score > 1 && this.score / 10 % 10 > (this.score - 1) / 10 % 10) {
				this.bonusStep = 0;
			}
			this.comboStep = 0;
			// Popups cycle through three slots; the newest is written into the next slot and its
			// age restarts.
			this.laneIndex = (this.laneIndex + 1) % 3;
			this.laneAges[this.laneIndex] = 0;
			// With beatSpan 512: timing 100 gives 400 / 512 = 0 (best, +2 health), 200 gives 1
			// (+1), and 300 gives 2 (no health change). Timing of 512 or more gives quarter 4 or
			// above, which counts the combo and score here but no grade.
			if ((absoluteTiming << 2) / this.beatSpan == 0) {
				this.health += 2;
				rankCounts[0] = rankCounts[0] + 1;
				this.hitGrade = 2;
				this.hitGrades[this.laneIndex] = 2;
			} else if ((absoluteTiming << 2) / this.beatSpan == 1) {
				++this.health;
				this.hitGrade = 1;
				this.hitGrades[this.laneIndex] = 1;
				rankCounts[1] = rankCounts[1] + 1;
			} else if ((absoluteTiming << 2) / this.beatSpan == 2
					|| (absoluteTiming << 2) / this.beatSpan == 3) {
				this.health = this.health;
				rankCounts[2] = rankCounts[2] + 1;
				this.hitGrade = 0;
				this.hitGrades[this.laneIndex] = 0;
			}
		} else {
			this.comboStep = 0;
			this.laneIndex = (this.laneIndex + 1) % 3;
			this.laneAges[this.laneIndex] = 0;
			if ((absoluteTiming << 2) / this.beatSpan == 0) {
				rankCounts[0] = rankCounts[0] + 1;
				this.hitGrade = 2;
				this.hitGrades[this.laneIndex] = 2;
			} else if ((absoluteTiming << 2) / this.beatSpan == 1) {
				this.hitGrade = 1;
				this.hitGrades[this.laneIndex] = 1;
				rankCounts[1] = rankCounts[1] + 1;
			} else if ((absoluteTiming << 2) / this.beatSpan == 2
					|| (absoluteTiming << 2) / this.beatSpan == 4
					|| (absoluteTiming << 2) / this.beatSpan == 3) {
				rankCounts[2] = rankCounts[2] + 1;
				this.hitGrade = 0;
				this.hitGrades[this.laneIndex] = 0;
			}
		}
		// Health is capped at 100 after any gain.
		if (this.health > 100) {
			this.health = 100;
		}
		// variant picks the hit animation row and its length for the stage.
		switch (type) {
		case 0: {
			this.variant = 1;
			break;
		}
		case 1: {
			this.variant = 0;
			break;
		}
		case 2: {
			this.variant = 2;
			break;
		}
		default:
			break;
		}
		// Starting flashFrame at 0 also starts the trail chain in updateAnimations one tick later.
		this.flashFrame = 0;
		this.heroSprite.setReverse(false);
	}

	/**
	 * Loads the next resource of the stage and returns false, or returns true once every entry is
	 * done. It is meant to be called repeatedly until it returns true.
	 */
	public final boolean loadAssetStep() {
		int resourceId;
		String path;
		// The first call also sizes the arrays, loads the tile map for stage 2, and loads the
		// score banner if it is not already held.
		if (this.loadIndex == 0) {
			this.tracks = new RhythmTrack[trackCounts[this.stageIndex]];
			this.icons = new SpriteImage[3];
			if (this.stageIndex == 2) {
				Camera.setMap(new TileMap(), 320, 240);
				try {
					Camera.loadMap("/stage6");
				} catch (Exception exception) {
					// empty catch block
				}
			}
			if (this.bannerImage == null) {
				path = "/100kill/ui/100.png";
				this.bannerImage = SpriteImage.load(ResourceLoader.openResource("/100kill/ui/100.png"));
			}
		}
		// Resource ids select which field receives the loaded asset; ids not listed are skipped.
		if (this.loadIndex < ResourcePaths.stageLayers[this.stageIndex].length) {
			try {
				resourceId = ResourcePaths.stageLayers[this.stageIndex][this.loadIndex];
				path = ResourcePaths.resourcePaths[resourceId];
				switch (resourceId) {
				case 0:
				case 3:
				case 6: {
					this.tracks[0] = RhythmTrack.create(path,
							ResourcePaths.resourcePaths[trackSoundIds[this.stageIndex]],
							this);
					break;
				}
				case 1:
				case 4:
				case 7: {
					this.tracks[1] = RhythmTrack.create(path,
							ResourcePaths.resourcePaths[trackSoundIds[this.stageIndex]],
							this);
					break;
				}
				case 2:
				case 5:
				case 8: {
					this.tracks[2] = RhythmTrack.create(path,
							ResourcePaths.resourcePaths[trackSoundIds[this.stageIndex]],
							this);
					break;
				}
				case 17: {
					SpriteSheet sheet = new SpriteSheet();
					sheet.load(path, null, null);
					this.hudSprite = new TileAnimator(sheet);
					break;
				}
				case 19: {
					SpriteSheet sheet = new SpriteSheet();
					sheet.load(path, null, this.extraData);
					this.gaugeSprite = new TileAnimator(sheet);
					this.gaugeSprite.setFrame(0, SpriteImage.load(ResourceLoader.openResource(ResourcePaths.resourcePaths[28])));
					break;
				}
				case 18: {
					SpriteSheet sheet = new SpriteSheet();
					sheet.load(path, null, null);
					this.keyIndicators = new TileAnimator(sheet);
					break;
				}
				case 22: {
					this.skyTile = SpriteImage.load(ResourceLoader.openResource(path));
					break;
				}
				case 21: {
					this.groundTile = SpriteImage.load(ResourceLoader.openResource(path));
					break;
				}
				case 20:
				case 23:
				case 24: {
					this.background = SpriteImage.load(ResourceLoader.openResource(path));
					// On stage 1 the background is copied into a 240x130 image shifted up 45
					// pixels, so its top 45 rows are dropped.
					if (this.stageIndex != 1) {
						break;
					}
					SpriteImage img = SpriteImage.create(240, 130);
					Painter g = img.getGraphics();
					g.drawImage(this.background, 0, -45, 0);
					this.background = null;
					this.background = img;
					break;
				}
				case 35: {
					SpriteSheet sheet = new SpriteSheet();
					sheet.load(path, null, null);
					this.targetSprite = new TileAnimator(sheet);
					break;
				}
				case 14: {
					this.icons[0] = SpriteImage.load(ResourceLoader.openResource(path));
					break;
				}
				case 15: {
					this.icons[1] = SpriteImage.load(ResourceLoader.openResource(path));
					break;
				}
				case 16: {
					this.icons[2] = SpriteImage.load(ResourceLoader.openResource(path));
					break;
				}
				case 12: {
					SpriteSheet sheet = new SpriteSheet();
					sheet.load(path, null, null);
					this.heroSprite = new TileAnimator(sheet);
					break;
				}
				case 13: {
					SpriteSheet sheet = new SpriteSheet();
					sheet.load(path, null, this.extraData);
					this.laneSprite = new TileAnimator(sheet);
					break;
				}
				case 34: {
					SpriteSheet sheet = new SpriteSheet();
					sheet.load(path, null, this.extraData);
					this.cheerSprite = new TileAnimator(sheet);
					break;
				}
				case 32: {
					this.titleSprite = SpriteImage.load(ResourceLoader.openResource(path));
					break;
				}
				case 33: {
					this.subtitleSprite = SpriteImage.load(ResourceLoader.openResource(path));
					break;
				}
				case 9:
				case 10: {
					SpriteSheet sheet = new SpriteSheet();
					sheet.load(path, null, null);
					this.backgroundSprite = new TileAnimator(sheet);
					break;
				}
				case 11: {
					SpriteSheet sheet = new SpriteSheet();
					sheet.load(path, null, null);
					this.backgroundSprite = new TileAnimator(sheet);
					break;
				}
				default:
					break;
				}
			} catch (Exception exception) {
				// empty catch block
			}
			// Failures are swallowed above, so a resource that fails to load leaves its field null
			// while loading still advances.
			++this.loadIndex;
			return false;
		}
		return true;
	}

	/**
	 * Whole-percent progress: 5 of 20 entries gives 25.
	 */
	public final int getLoadProgress() {
		if (this.loadIndex < ResourcePaths.stageLayers[this.stageIndex].length) {
			return this.loadIndex * 100 / ResourcePaths.stageLayers[this.stageIndex].length;
		}
		return 100;
	}

	/**
	 * Only records the stage and the flag; resources come later from loadAssetStep.
	 */
	public RhythmStage(int type, boolean skipRhythm) {
		int[] slotOrder = {1, 2, 0};
		this.fadeStep = 0;
		this.fadeAlpha = 0;
		this.stageIndex = type;
		this.loadIndex = 0;
		this.skipIntro = skipRhythm;
	}

	/**
	 * Per-tick scrolling of the stage background. It reads the background's size, so that image
	 * has to be loaded.
	 */
	private void updateScroll() {
		// Java's remainder keeps the sign, so bgOffset stays between -661 and 0.
		this.bgOffset -= 9;
		this.bgOffset %= 662;
		++this.frameCounter;
		// Each axis has a period in frames and a step. Stage 1 moves x by -2 and y by +1 every
		// frame, and the other stages do not move.
		if (this.frameCounter % scrollRates[this.stageIndex][0][0] == 0) {
			this.scrollX += scrollRates[this.stageIndex][0][1];
		}
		if (this.frameCounter % scrollRates[this.stageIndex][1][0] == 0) {
			this.scrollY += scrollRates[this.stageIndex][1][1];
		}
		// Adding the width before the modulo keeps the result between 0 and width - 1 for steps
		// smaller than the width.
		this.scrollX = (this.scrollX + this.background.getWidth())
				% this.background.getWidth();
		this.scrollY = (this.scrollY + this.background.getHeight())
				% this.background.getHeight();
		this.backgroundSprite.advance();
	}

	/**
	 * Tiles the background from index -1 so the wrapped edge is covered, then adds the
	 * stage-specific layers.
	 */
	private void drawBackground(Painter g) {
		int x;
		int y;
		for (x = -1; x < tileCounts[this.stageIndex][0]; ++x) {
			for (y = -1; y < tileCounts[this.stageIndex][1]; ++y) {
				g.drawImage(this.background, this.scrollX
						+ x * this.background.getWidth(), this.scrollY
						+ y * this.background.getHeight(), 20);
			}
		}
		switch (this.stageIndex) {
		case 0: {
			g.drawImage(this.groundTile, 0, 240, 36);
			for (x = this.groundTile.getWidth(); x < 320; x += this.groundTile.getWidth()) {
				g.drawImage(this.groundTile, x, 240, 36);
			}
			for (x = 0; x < 6; ++x) {
				g.drawRegion(this.skyTile, 0, x * 33, x * 33, 53, 0,
						0, x * 53, 20);
			}
			this.backgroundSprite.drawAt(g, 64, 0);
			return;
		}
		case 1: {
			this.backgroundSprite.drawAt(g, 80, 240);
			return;
		}
		case 2: {
			this.backgroundSprite.setCol(2);
			this.backgroundSprite.setRow(1);
			this.backgroundSprite.setLayer(0);
			// Two copies 662 apart cover the gap as bgOffset wraps.
			this.backgroundSprite.drawAt(g, this.bgOffset, 280);
			this.backgroundSprite.drawAt(g, this.bgOffset + 662, 280);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Stage 2 only: flipFrame alternates 0 and 1, and sceneOffset moves 20 per tick and wraps at
	 * 3840.
	 */
	private void updateSceneOverlayScroll() {
		if (this.stageIndex == 2) {
			++this.flipFrame;
			this.flipFrame = (this.flipFrame + 2) % 2;
			this.sceneOffset -= 20;
			this.sceneOffset %= 3840;
		}
	}

	/**
	 * Draws the stage 2 foreground layer from column 1 of the background sheet.
	 */
	private void drawSceneOverlay(Painter g) {
		if (this.stageIndex == 2) {
			this.backgroundSprite.setCol(1);
			this.backgroundSprite.setRow(0);
			this.backgroundSprite.setLayer(this.flipFrame);
			this.backgroundSprite.drawAt(g, this.sceneOffset + 320, 240);
		}
	}

	/**
	 * Advances the looping hero frame, the hit animation and its trails. It also moves playback to
	 * state 6 once health reaches 0.
	 */
	private void updateAnimations() {
		++this.spinFrame;
		this.spinFrame %= 6;
		int i = 0;
		for (i = 0; i < 3; ++i) {
			// Each running trail advances and stops at the same length as the hit animation.
			if (this.laneFlash[i] != -1) {
				++this.laneFlash[i];
				if (this.laneFlash[i] >= stateDurations[this.stageIndex][this.variant]) {
					this.laneFlash[i] = -1;
				}
			}
		}
		// each trail copy starts one frame after the one in front of it
		i = 0;
		while (i < 3) {
			if (i == 2) {
				if (this.flashFrame == 1) {
					this.laneFlash[2] = 0;
				}
			} else if (this.laneFlash[i + 1] == 1) {
				this.laneFlash[i] = 0;
			}
			++i;
		}
		// With a length of 4, flashFrame runs 0 to 3. Trail 2 starts on the tick after the hit,
		// trail 1 a tick later, trail 0 a tick after that, and drawHero shows trails only while
		// flashFrame is running.
		if (this.flashFrame != -1) {
			++this.flashFrame;
			if (this.flashFrame >= stateDurations[this.stageIndex][this.variant]) {
				this.flashFrame = -1;
			}
		}
		// Only playback checks health here, so running out in other states does not trigger this.
		if (this.state == 5 && this.health <= 0) {
			this.flashFrame = -1;
			this.state = 6;
			this.elapsed = 0;
		}
		this.heroSprite.advance();
	}

	/**
	 * Draws the countdown, then either the idle hero, with ghosts while position is non-zero, or
	 * the hit animation with its trails.
	 */
	private void drawHero(Painter g) {
		int i;
		// The countdown is drawn at the hero position plus a per-stage offset.
		if (this.countdown != -1) {
			this.heroSprite.setRow(12);
			this.heroSprite.setLayer(this.countdown);
			this.heroSprite.drawAt(g, stagePositions[this.stageIndex][0]
					+ spriteOffsets[this.stageIndex][0],
					stagePositions[this.stageIndex][1]
							+ spriteOffsets[this.stageIndex][1]);
		}
		switch (this.stageIndex) {
		case 0: {
			this.heroSprite.setSpeed(7);
			break;
		}
		default:
			break;
		}
		if (this.flashFrame == -1) {
			this.heroSprite.setRow(heroAnim[this.stageIndex]);
			this.heroSprite.setLayer(this.spinFrame);
			// Three copies at alphas 32, 64 and 128, each offset along the lane, then the solid
			// sprite on top.
			if (this.position != 0) {
				g.enableAlpha();
				for (i = 0; i < 3; ++i) {
					g.setAlpha(laneColors[i]);
					this.heroSprite.drawAt(g, stagePositions[this.stageIndex][0]
							+ laneOffsets[this.stageIndex][i][0]
							+ this.position * laneSpeeds[this.stageIndex][0]
									/ this.tickScale,
							stagePositions[this.stageIndex][1]
									+ laneOffsets[this.stageIndex][i][1]
									+ this.position * laneSpeeds[this.stageIndex][1]
											/ this.tickScale);
				}
				g.disableAlpha();
				this.heroSprite.drawAt(g, stagePositions[this.stageIndex][0]
						+ this.position * laneSpeeds[this.stageIndex][0] / this.tickScale,
						stagePositions[this.stageIndex][1] + this.position
								* laneSpeeds[this.stageIndex][1] / this.tickScale);
			} else {
				// missFlash greys one frame only and is cleared as soon as it has been drawn.
				if (this.missFlash) {
					g.enableAlpha();
					g.setTint(200, 200, 200);
				}
				this.heroSprite.drawAt(g, stagePositions[this.stageIndex][0],
						stagePositions[this.stageIndex][1]);
				if (this.missFlash) {
					g.disableAlpha();
					this.missFlash = false;
				}
			}
		} else {
			// Hit trails use the same alpha ladder; the hit frame and the stop overlay are drawn
			// over them.
			g.enableAlpha();
			for (i = 0; i < 3; ++i) {
				if (this.laneFlash[i] == -1) continue;
				g.setAlpha(laneColors[i]);
				this.heroSprite.setRow(stateFrames[this.stageIndex][this.variant]);
				this.heroSprite.setLayer(this.laneFlash[i]);
				this.heroSprite.drawAt(g, stagePositions[this.stageIndex][0],
						stagePositions[this.stageIndex][1]);
			}
			g.disableAlpha();
			if (this.missFlash) {
				g.enableAlpha();
				g.setTint(200, 200, 200);
			}
			this.heroSprite.setRow(stateFrames[this.stageIndex][this.variant]);
			this.heroSprite.setLayer(this.flashFrame);
			this.heroSprite.drawAt(g, stagePositions[this.stageIndex][0],
					stagePositions[this.stageIndex][1]);
			this.heroSprite.setRow(stopAnim[this.stageIndex]);
			this.heroSprite.setLayer(this.spinFrame);
			this.heroSprite.drawAt(g, stagePositions[this.stageIndex][0],
					stagePositions[this.stageIndex][1]);
			if (this.missFlash) {
				g.disableAlpha();
				this.missFlash = false;
			}
		}
	}

	/**
	 * Ages the popups once per tick. The big grade hides one tick after comboStep reaches 2, and a
	 * slot hides once its age reaches 7.
	 */
	private void ageLanes() {
		if (this.comboStep < 2) {
			++this.comboStep;
		} else {
			this.hitGrade = 3;
		}
		for (int i = 0; i < 3; ++i) {
			if (this.laneAges[i] < 7) {
				++this.laneAges[i];
				continue;
			}
			this.hitGrades[i] = 3;
		}
	}

	/**
	 * Draws the large grade sprite and then the three rolling popups.
	 */
	private void drawCombo(Painter g) {
		this.hudSprite.setCol(0);
		if (this.hitGrade == 3) {
			this.hudSprite.setRow(0);
			this.hudSprite.setLayer(0);
		} else {
			this.hudSprite.setRow(1 + this.hitGrade);
			this.hudSprite.setLayer(this.comboStep);
		}
		this.hudSprite.drawAt(g, basePositions[this.stageIndex][0], basePositions[this.stageIndex][1]);
		for (int i = 0; i < 3; ++i) {
			// The slot after laneIndex is the oldest, so the newest popup, at laneIndex, is drawn
			// last, on top.
			int slot = (this.laneIndex + 1 + i) % 3;
			if (this.hitGrades[slot] == 3) continue;
			this.hudSprite.setCol(1);
			this.hudSprite.setRow(14 - this.hitGrades[slot]);
			this.hudSprite.setLayer(digitFrames[this.laneAges[slot]]);
			g.enableAlpha();
			g.setAlpha(digitAlphas[this.laneAges[slot]]);
			this.hudSprite.drawAt(g, basePositions[this.stageIndex][0] + 58, basePositions[this.stageIndex][1] - digitOffsets[this.laneAges[slot]]);
			g.disableAlpha();
		}
	}

	/**
	 * Each key indicator counts up from 0 to 2 after a press.
	 */
	private void updateKeyStates() {
		int i = 0;
		while (i < 3) {
			if (this.keyStates[i] < 2) {
				++this.keyStates[i];
			}
			++i;
		}
		// Raw presses are ignored in state 4, so only correct notes flash a key there.
		if (this.state != 4) {
			if (FeatureFlags.isPressed(1040)) {
				this.keyStates[0] = 0;
			}
			if (FeatureFlags.isPressed(2112)) {
				this.keyStates[1] = 0;
			}
			if (FeatureFlags.isPressed(4128)) {
				this.keyStates[2] = 0;
			}
		}
	}

	/**
	 * A value below 2 shows the pressed animation at that frame; otherwise the idle row is shown.
	 */
	private void drawKeys(Painter g) {
		int i = 0;
		while (i < 3) {
			if (this.keyStates[i] < 2) {
				this.keyIndicators.setRow(keyFrames[i][1]);
				this.keyIndicators.setLayer(this.keyStates[i]);
			} else {
				this.keyIndicators.setRow(keyFrames[i][0]);
				this.keyIndicators.setLayer(0);
			}
			this.keyIndicators.drawAt(g, keyPositions[this.stageIndex][i][0], keyPositions[this.stageIndex][i][1]);
			++i;
		}
	}

	/**
	 * Moves the digit highlight and the bonus flash one step toward their resting values.
	 */
	private void tickScoreDisplay() {
		if (this.scoreColor < 3) {
			++this.scoreColor;
		}
		if (this.bonusStep < 2) {
			++this.bonusStep;
		}
	}

	/**
	 * Draws the score panel, the bonus flash, and the digits, each 16 pixels left of the previous
	 * one.
	 */
	private void drawScore(Painter g) {
		this.hudSprite.setCol(1);
		this.hudSprite.setRow(0);
		this.hudSprite.setLayer(0);
		this.hudSprite.drawAt(g, 275, 27);
		int value = this.score;
		int previous = this.score - 1;
		int x = 275;
		if (this.bonusStep < 2) {
			this.hudSprite.setRow(11);
			this.hudSprite.setLayer(this.bonusStep);
			this.hudSprite.drawAt(g, 275, 27);
		}
		// digits right to left; unchanged digits use the plain frame
		do {
			x -= 16;
			this.hudSprite.setRow(1 + value % 10);
			// Going from 20 to 21, the units digit 1 differs from 0 and is highlighted, while the
			// tens digit 2 matches and uses plain layer 3. At score 0, previous is -1, and -1 % 10
			// is -1, so the 0 uses scoreColor.
			this.hudSprite.setLayer(value % 10 == previous % 10 ? 3 : this.scoreColor);
			this.hudSprite.drawAt(g, x, 27);
			value /= 10;
			previous /= 10;
		} while (value > 0);
	}

	/**
	 * The gauge bar eases down one unit per tick, and in state 6 it drives the empty-gauge
	 * animation.
	 */
	private void updateGauge() {
		if (this.displayHealth > this.health) {
			--this.displayHealth;
		} else if (this.displayHealth < this.health) {
			this.displayHealth = this.health;
		}
		// Once both values reach 0, row 3 is started and health becomes -1, so this setup runs
		// only once, and later ticks only advance it.
		if (this.state == 6) {
			if (this.health == 0 && this.displayHealth == 0) {
				this.gaugeSprite.setRow(3);
				this.gaugeSprite.setReverse(false);
				this.gaugeSprite.setLayer(0);
				this.health = -1;
				return;
			}
			if (this.health == -1) {
				this.gaugeSprite.advance();
			}
		}
	}

	/**
	 * Draws the frame and two clipped fills: the lagging displayHealth layer under the current
	 * health layer.
	 */
	private void drawGauge(Painter g) {
		if (this.state == 6 && this.health == -1) {
			if (!this.gaugeSprite.isMoving()) {
				this.gaugeSprite.drawAt(g, 0, 0);
				return;
			}
		} else {
			this.gaugeSprite.setRow(0);
			this.gaugeSprite.drawAt(g, 0, 0);
			// The fill is 80 pixels tall from y 11. displayHealth 30 gives a top of 11 + 56 = 67
			// and a height of 24.
			g.setClip(7, 11 + 80 * (100 - this.displayHealth) / 100, 4, 80 - 80 * (100 - this.displayHealth) / 100);
			this.gaugeSprite.setRow(2);
			this.gaugeSprite.drawAt(g, 0, 0);
			g.setClip(7, 11 + 80 * (100 - this.health) / 100, 4, 80 - 80 * (100 - this.health) / 100);
			this.gaugeSprite.setRow(1);
			this.gaugeSprite.drawAt(g, 0, 0);
			g.setClip(0, 0, 320, 240);
		}
	}

	/**
	 * Key codes checked by pressedKeyIndex, by index.
	 */
	private static final int[] keyCodes = {1040, 2112, 4128};
	public static final String[] rankLabels = {"\u6700\u5927\u8fde\u51fb", "\u5b8c\u7f8e\u51fb\u6740", "\u4f18\u79c0\u51fb\u6740", "\u4e00\u822c\u51fb\u6740"};
	/**
	 * Results of the last stage: index 0 is the combo bonus and 1 to 3 are the grade scores; index
	 * 4 is not set here.
	 */
	public static int[] scores = new int[5];
	private int retryCount = 0;
	private int selectedOption = 0;
	private int[] extraData = new int[0];
	private static int[] trackCounts = {3, 3, 3};
	private static int[] trackSoundIds = {25, 26, 27};
	private static int[][] tileCounts = {{1, 1}, {2, 4}, {1, 1}};
	private static int[][][] scrollRates = {{{1, 0}, {1, 0}}, {{1, -2}, {1, 1}}, {{1, 0}, {1, 0}}};
	private int[] laneFlash;
	private int variant;
	/**
	 * Hit tallies by grade: 0 best, 1 middle, 2 lowest, 3 misses. They are static and cleared by
	 * resetStage.
	 */
	private static int[] rankCounts;
	private static int[] heroAnim = {5, 5, 0};
	private static int[] stopAnim = {11, 11, 10};
	private static int[][] stateFrames = {{7, 8, 9}, {7, 8, 9}, {2, 3, 4}};
	/**
	 * Lengths of the hit animation per stage and variant; flashFrame and the trails end at these
	 * values.
	 */
	private static int[][] stateDurations = {{4, 4, 4}, {4, 4, 4}, {4, 4, 4}};
	private static int[][] stagePositions = {{114, 50}, {124, 211}, {40, 160}};
	/**
	 * Alphas of the three ghost and trail copies, faintest first.
	 */
	private static int[] laneColors = {32, 64, 128};
	private static int[][][] laneOffsets = {{{-14, -24}, {-12, -21}, {-8, -14}}, {{-24, 14}, {-21, 12}, {-14, 8}}, {{-28, 0}, {-24, 0}, {-16, 0}}};
	private static int[][] spriteOffsets = {{50, 15}, {15, -50}, {15, -50}};
	private static int[] moveAnim = {2, 2, 0};
	private static int[] idleAnim = {3, 3, 1};
	private static int[] attackAnim = {5, 5, 4};
	private static int[] moveFrames = {6, 6, 6};
	private static int[] idleFrames = {6, 6, 6};
	private static int[] attackFrames = {5, 5, 5};
	/**
	 * Lane direction per stage in pixels per tickScale ticks. Stage 0 moves 200 right and 346 down
	 * per tickScale ticks.
	 */
	private static int[][] laneSpeeds = {{200, 346}, {346, -200}, {500, 0}};
	private static int[][] laneOrigins = {{-6, 50}, {50, 35}, {14, 50}};
	/**
	 * Popup tables indexed by age 0 to 7: frame, rise in pixels, and alpha.
	 */
	private static int[] digitFrames = {0, 1, 2, 3, 4, 4, 4, 4, 4};
	private static int[] digitOffsets = {0, 0, 2, 4, 6, 8, 10, 12};
	private static int[] digitAlphas = {255, 255, 225, 200, 175, 150, 125, 100, 75};
	private int[] keyStates;
	private static int[][] keyFrames = {{0, 1}, {2, 3}, {4, 5}};
	private static int[][][] keyPositions = {{{80, 188}, {136, 172}, {192, 188}}, {{81, 37}, {137, 21}, {193, 37}}, {{81, 29}, {137, 13}, {193, 29}}};
	private static int[][] basePositions = {{152, 78}, {146, 139}, {65, 111}};
	/**
	 * Per-note tables for the three-note sequence: laneTimes trigger times, laneSlots key index,
	 * laneWeights beats of timing, targetAnim prompt row, laneTracks key indicator.
	 */
	private static int[] laneTimes = {600, 400, 200};
	private static byte[] laneSlots = {0, 2, 1};
	private static int[] laneWeights = {4, 2, 0};
	private static int[] targetAnim = {8, 9, 2};
	private static int[] laneTracks = {0, 2, 1};
	private static int[] buttonOffset = {42, -28};
	private String[] promptTexts = {"\u8be5\u6a21\u5f0f\u9700\u8981\u60a8\u914d\u5408", "\u97f3\u4e50\u7684\u8282\u594f", "\u662f\u5426\u6253\u5f00\u80cc\u666f\u97f3\u4e50?"};
	private SpriteImage bannerImage;
	private boolean[] noteHit;
	private int noteIndex;
	private boolean noteActive;
	private int frameCounter;
	private int scrollX;
	private int scrollY;
	private String topText;
	private String bottomText;
	private int lineOffset;
	private int typeTimer;
	private int introPhase;
	private int introTimer;
	private int textLineStart;
	private int textIndex;
	private int charIndex;
	private boolean textDone;
	private String[][] dialogLines = {{"\uff01\uff01\u6709\u57cb\u4f0f\uff1f", "<n>", "\u522b\u5c0f\u770b\u4eba\u4e86\uff01", "\u6765\u5427\uff01\uff01"}, {"\uff01\uff01\u662f\u63f4\u5175\u5417\uff1f", "\u600e\u4e48\u6765\u5f97\u90a3\u4e48\u5feb\uff1f"}, {"\u6765\u5427\uff01\u8ba9\u4f60\u4eec\u5c1d", "\u5c1d\u9b3c\u5f71\u5200\u7684\u5389\u5bb3\uff01"}};
	/**
	 * Percent of 255 taken off the banner alpha at each fade step.
	 */
	private static int[] fadeDecrements;
	/**
	 * Horizontal offset of the stage 2 layer, kept between -661 and 0 by updateScroll.
	 */
	private int bgOffset;
	private int flipFrame;
	private int sceneOffset;

	static {
		int[] keyOrder = {2112, 1040, 4128};
		fadeDecrements = new int[]{0, 30, 15, 10, 5, 4, 3, 2, 1, 0};
	}

}
