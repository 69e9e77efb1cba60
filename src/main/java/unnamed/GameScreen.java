/*
 * Runs a splash-and-title sequence as a state machine: update() advances run_state once per frame,
 * and draw() renders from the same state and the t1 substate, so the caller should alternate them
 * with update first. The intro state loads the soft-key strip, logo and prompt images and the
 * first preload. The load state loads one more preload per call, then prepares the MIDI player,
 * then waits out INTRO_DELAY. The title state waits for the pressStart or pressOk flags. The start
 * state plays a three-slot animation, then frees everything and returns 3. updateMenu and
 * drawPromo run a separate promo screen keyed on statusbar, and openPlatformLink acts on openLink.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen {

	/**
	 * Pixels moved per count of intro_time in the first start-animation substate, so after 4
	 * counts the images sit 20 pixels below centre.
	 */
	private static final int	ANIM_STEP		= 5;
	private static final int	INTRO_DELAY		= 2000;
	private static final int	START_DELAY		= 3000;
	private static final int	STATE_INTRO		= 0;
	private static final int	STATE_LOAD		= 1;
	private static final int	STATE_TITLE		= 2;
	private static final int	STATE_START		= 3;
	/**
	 * Height of one soft-key band in the soft-key strip; offy chooses which band shows.
	 */
	private static final int	SOFT_BTN_HEIGHT	= 17;
	/**
	 * Band indexes for the left and right soft keys on the promo screen, not coordinates.
	 */
	private static final int	PROMO_OFF_X		= 3;
	private static final int	PROMO_OFF_Y		= 4;
	/**
	 * Indexes into img_res (roll0, roll1, roll2 in SOFT_PRELOAD) for the blinking phases of the
	 * slot animation.
	 */
	private static final int	ANM_PLAY		= 6;
	private static final int	ANM_READY2		= 7;
	private static final int	ANM_READY3		= 8;
	private static final int	LOGO_Y_OFF		= 10;
	/**
	 * Milliseconds per bounce step in the final slot phase.
	 */
	private static final int	INT_DELT1		= 50;
	/**
	 * Caps dt so a stall cannot skip animation phases; on the first call last_time is 0, so the
	 * huge difference is cut to 100.
	 */
	private static final int	MAX_DELTA_TIME	= 100;
	private static final String	LINK_ADDRESS	= "http://games.example/gamecms/go/jpgd";
	private static final String	soft_addr		= "/standard/soft.png";
	private static final String	last			= "/standard/last.png";
	private static final String	logoTitle		= "/standard/gamelogo.png";
	private static final String	press_tip		= "/standard/sound.png";
	private static final String	press_img		= "/standard/star.png";

	private static SpriteImage	softImage;
	private static SpriteImage	lastImage;

	/**
	 * Band index per soft key, [0] left and [1] right; 0 hides the key.
	 */
	private static int[]		offy			= new int[2];
	private static boolean		openLink		= false;
	private static boolean		donepress		= false;
	private static boolean		press_start		= false;
	private static boolean		press_ok		= false;
	private static SpriteImage	logoImage;
	private static SpriteImage	img_startLogo;
	private static SpriteImage	img_pressStart;
	private static SpriteImage[] img_res;

	/**
	 * draw relies on these positions: 3 is the backdrop, 0, 4 and 5 the dropping images, 6 to 8
	 * the blink frames, and loopind picks 2, 0, 1 as final images.
	 */
	private static final String[] SOFT_PRELOAD		= { "/standard/cmcc.png", "/standard/sp.png", "/standard/cp.png", "/standard/bg.png", "/standard/des0.png", "/standard/des1.png",
			"/standard/roll0.png", "/standard/roll1.png", "/standard/roll2.png"												};

	private static int			intro_time;
	private static int			load_index;
	private static Player		smid_s;
	private static boolean		smid_doplay;
	private static int			run_state;
	private static int			t1;
	private static boolean		blinkOn			= false;
	/**
	 * Per-slot countdowns in milliseconds; slot 2 starts longest, so its reaching zero means every
	 * slot has finished.
	 */
	private static int[]		aniFraming		= new int[3];
	/**
	 * Final image index into img_res for each of the three slots.
	 */
	private static int[]		loopind			= { 2, 0, 1 };
	private static int			statusbar		= 0;
	private static long			last_time;
	private static long			this_time;
	private static long			dt;
	private static int			logi_timer		= 0;

	public static void pressStart() {
		press_start = true;
	}

	public static void pressOk() {
		press_ok = true;
	}

	public static void enableLink() {
		openLink = true;
	}

	private static void setOffy(int l, int r) {
		offy[0] = l;
		offy[1] = r;
	}

	private static void drawStatus(Painter g, int w, int h) {
		if (softImage == null) return;
		
		g.setClip(0, h - SOFT_BTN_HEIGHT, w, SOFT_BTN_HEIGHT);
		// With the clip on the bottom band, drawing the strip at h - offy*17 shows rows
		// (offy-1)*17 to offy*17, so offy 1 shows band 0, offy 2 shows band 1, and offy 0 puts the
		// strip below the clip.
		g.drawImage(softImage, 0, h - offy[0] * SOFT_BTN_HEIGHT, 20);
		g.drawImage(softImage, w, h - offy[1] * SOFT_BTN_HEIGHT, 24);
		// Restores the full clip so later drawing is not confined to the soft-key band.
		g.setClip(0, 0, w, h);
	}

	public static int getState() {
		return run_state;
	}

	/**
	 * Returns 0 normally, 1 or 2 when the title is left with or without sound, and 3 when the
	 * start animation ends.
	 */
	public static int update() {
		this_time = System.currentTimeMillis();
		dt = this_time - last_time;
		if (dt > MAX_DELTA_TIME) dt = MAX_DELTA_TIME;

		// 1: started with sound, 2: started without sound, 3: intro finished
		int result = 0;

		switch (run_state) {
		case STATE_INTRO:
			// Allocated on every pass through the intro and released at the end of the start
			// state, so each new run reloads everything.
			img_res = new SpriteImage[SOFT_PRELOAD.length];
			setOffy(0, 0);

			// A failed load skips the rest of this block and leaves those images null.
			try {
				softImage = SpriteImage.load(ResourceLoader.openResource(soft_addr));
				logoImage = SpriteImage.load(ResourceLoader.openResource(logoTitle));
				img_pressStart = SpriteImage.load(ResourceLoader.openResource(press_tip));
				img_startLogo = SpriteImage.load(ResourceLoader.openResource(press_img));

				img_res[0] = SpriteImage.load(ResourceLoader.openResource(SOFT_PRELOAD[0]));
			} catch (Exception e) {}

			logi_timer = 0;
			intro_time = 0;
			t1 = 0;
			// Staggered so slot 1 stops at 1000 ms, slot 0 at 1500 and slot 2 at 2000.
			aniFraming[0] = 1500;
			aniFraming[1] = 1000;
			aniFraming[2] = 2000;
			// Index 0 was already loaded above.
			load_index = 1;
			run_state = STATE_LOAD;

			break;
		case STATE_LOAD:
			// Loading time counts toward INTRO_DELAY, so the logo shows at least 2000 ms in total.
			intro_time += dt;

			// Loading one image per call spreads the nine preloads over eight frames.
			if (load_index < SOFT_PRELOAD.length) {
				try {
					img_res[load_index] = SpriteImage.load(ResourceLoader.openResource(SOFT_PRELOAD[load_index]));
				} catch (Exception e) {
					e.printStackTrace();
				}

				load_index++;
			} else if (smid_s == null && load_index == SOFT_PRELOAD.length) {
				try {
					smid_s = Manager.createPlayer(Runtime.getRuntime().getClass().getResourceAsStream("/standard/sound.mid"), "audio/midi");
					smid_s.realize();
					smid_s.prefetch();
				} catch (Exception e) {}

				load_index++;
			} else if (intro_time >= INTRO_DELAY) {
				// intro_time is reused by the start state, first as a frame count and then as a
				// timer.
				load_index = 0;
				intro_time = 0;
				run_state = STATE_TITLE;

				// Shows band 0 on the left key and band 1 on the right.
				setOffy(1, 2);
			}

			break;
		case STATE_TITLE:
			// If both flags are set in one frame, start with sound wins.
			if (press_start) {
				smid_doplay = true;
				run_state = STATE_START;

				setOffy(0, 0);

				result = 1;
			} else if (press_ok) {
				smid_doplay = false;
				run_state = STATE_START;

				setOffy(0, 0);
				result = 2;
			}
			break;
		case STATE_START:
			switch (t1) {
			case 0:
				// logi_timer sums milliseconds while intro_time counts calls for the drop offset;
				// with dt capped at 100, passing 100 takes at least two calls.
				logi_timer += dt;
				intro_time++;

				if (logi_timer > 100) {
					if (smid_doplay) {
						try {
							smid_s.start();
						} catch (Exception e) {}

						smid_doplay = false;
					}

					t1 = 1;
				}
				break;
			case 1:
				// A slot can go negative by up to one dt and is set to 0 on the next call, so
				// aniFraming[2] == 0 may be seen one frame after the time runs out.
				for (int i = 0; i < 3; i++)
					if (aniFraming[i] > 0)
						aniFraming[i] -= dt;
					else
						aniFraming[i] = 0;

				if (aniFraming[2] == 0) t1 = 2;

				break;
			case 2:
				intro_time += dt;
				if (intro_time > START_DELAY) {
					// Frees all images and the player and returns to STATE_INTRO, whose code
					// resets t1, the timers and the countdowns for a fresh run.
					softImage = logoImage = img_pressStart = img_startLogo = null;

					for (int i = 0; i < img_res.length; i++)
						img_res[i] = null;

					img_res = null;

					if (smid_s != null) smid_s.close();

					smid_s = null;

					System.gc();

					run_state = STATE_INTRO;
					result = 3;
				}
				break;
			}
			break;
		}

		// Flags are cleared after every call, so a press counts only if it arrives before the next
		// update and is dropped in any state but the title.
		last_time = this_time;
		clearPressFlags();

		return result;
	}

	public static void draw(Painter g, int w, int h) {
		int cx = w >> 1;
		int cy = h >> 1;

		g.setColor(0);
		g.fillRect(0, 0, w, h);

		switch (run_state) {
		// Falls through on purpose: the title draws the prompt and then the same logos as the load
		// state.
		case STATE_TITLE:
			g.drawImage(img_pressStart, cx, h - SOFT_BTN_HEIGHT, 33);
		case STATE_LOAD:
			g.drawImage(logoImage, cx, cy - LOGO_Y_OFF, 33);
			g.drawImage(img_startLogo, cx, cy + LOGO_Y_OFF, 17);
			break;
		case STATE_START:
			g.drawImage(img_res[3], cx, cy, 3);
			switch (t1) {
			case 0:
				// cx - 52 and w / 2 + 52 use the same centre, because w >> 1 equals w / 2 for a
				// non-negative width.
				g.drawImage(img_res[0], cx - 52, cy + intro_time * ANIM_STEP, 3);
				g.drawImage(img_res[4], cx, cy + intro_time * ANIM_STEP, 3);
				g.drawImage(img_res[5], w / 2 + 52, cy + intro_time * ANIM_STEP, 3);

				drawStatus(g, w, h);

				// Returning here avoids drawing the soft keys a second time below.
				return;
			case 1:
			case 2:
				// Toggles once per draw call, so the blink rate follows the frame rate.
				blinkOn = !blinkOn;

				for (int i = 0; i < 3; i++) {
					// Above 800 ms a slot alternates frames 6 and 7; from 200 to 800 it flashes
					// frame 8 every other frame; at 200 or less it shows its final image with a
					// bounce.
					if (aniFraming[i] > 800) {
						if (blinkOn) g.drawImage(img_res[ANM_PLAY], cx + 52 * (i - 1), cy - 9, 3);
						else g.drawImage(img_res[ANM_READY2], cx + 52 * (i - 1), cy - 9, 3);
					} else if (aniFraming[i] > 200) {
						if (blinkOn) g.drawImage(img_res[ANM_READY3], cx + 52 * (i - 1), cy - 9, 3);
					} else {
						// Offset is aniFraming/50*2: 200 gives 8, 150 gives 6, 100 gives -2 by the
						// special case, 50 to 99 give 2, and below 50 give 0.
						int k_offy = 0;

						if (aniFraming[i] / INT_DELT1 == 2) k_offy = -2;
						else k_offy = aniFraming[i] / INT_DELT1 * 2;

						g.drawImage(img_res[loopind[i]], cx + 52 * (i - 1), cy - 7 + k_offy, 3);
					}
				}

				drawStatus(g, w, h);
				return;
			}

			break;
		}

		drawStatus(g, w, h);
	}

	/**
	 * Returns 1 while the promo is up and 0 once it is dismissed.
	 */
	public static int updateMenu(boolean first) {
		switch (statusbar) {
		case 0:
			try {
				softImage = SpriteImage.load(ResourceLoader.openResource(soft_addr));
				lastImage = SpriteImage.load(ResourceLoader.openResource(last));
			} catch (Exception e) {}

			statusbar = 1;
			// Left key shows band 2 and right key band 3.
			setOffy(PROMO_OFF_X, PROMO_OFF_Y);
			break;
		case 1:
			if (press_start) {
				// Returning here skips clearPressFlags, so the pressed flag is still set
				// afterward.
				openLink = true;
				clearImages();

				return 0;
			} else if (press_ok) {
				clearImages();

				return 0;
			}

			break;
		}

		clearPressFlags();

		return 1;
	}

	public static void drawPromo(Painter g, int w, int h) {
		g.setColor(0);
		g.fillRect(0, 0, w, h);

		if (lastImage != null) g.drawImage(lastImage, w >> 1, 0, 17);

		drawStatus(g, w, h);

		switch (statusbar) {
		case 1:
			// Each '|' ends a line, and "||" yields a blank line.
			String mout = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f|\u5c3d\u5728\u6e38\u620f\u9891\u9053||wap.games.example";
			g.setFontSize(0);
			g.setColor(0xffffff);
			String disp = null;
			int skippos = 0;
			int io = w >> 1;
			// Text starts three font heights above the centre.
			int yk = (h >> 1) - 3 * g.getFontHeight();

			// each '|' starts a new centered line
			while (mout.indexOf("|") != -1) {
				int pri;

				// A leading separator draws an empty line and drops just that character.
				if ((pri = mout.indexOf("|")) == 0) {
					disp = "";
					mout = mout.substring(1);
				} else {
					disp = mout.substring(0, pri);
					mout = mout.substring(pri + 1);
				}

				g.drawString(disp, io, yk + skippos * g.getFontHeight(), 17);

				skippos++;
			}

			// Text after the last separator is drawn as the final line.
			g.drawString(mout, io, yk + skippos * g.getFontHeight(), 17);
			break;
		}
	}

	/**
	 * Acts only if enableLink or the promo's start key set openLink; a failed request is ignored.
	 */
	public static void openPlatformLink(MIDlet midlet) {
		if (openLink) {
			try {
				midlet.platformRequest(LINK_ADDRESS);
			} catch (Exception e) {}
		}
	}

	private static void clearImages() {
		lastImage = softImage = null;
	}

	private static void clearPressFlags() {
		press_start = press_ok = false;
	}
}
