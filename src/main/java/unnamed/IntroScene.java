package unnamed;

// A scripted scene that plays an animation of the player.
final class IntroScene extends BaseActor {
	private boolean loaded;
	private AiState animation;
	private Player2 player;
	private int duration;
	private boolean flashing;
	
	// Constructor
	public IntroScene(Player2 player) {
		loaded = false;
		
		duration = 2 * GameScreen.fps;
		
		flashing = false;
		this.player = player;
		
		loadAnimation(); // Load the necessary graphics.
	}

	/*
	 *  Loads the animation graphics.
	 */
	private void loadAnimation() {
		// Loads only while animation is null, so the call from update does nothing once the
		// constructor has loaded it.
		if (animation == null) { // The animation was not loaded yet.
			ResourceFile file = new ResourceFile();
			file.load("/k/player.dat", null, new int[] { 0, 1, 2, 3, 4 });
			ImageWrapper image = GameState.player.resources.getImages().getImage(0);
			
			animation = new AiState(file);
			
			// Setup the animation's initial frame.
			animation.setSlot(0, image);
			animation.setRow(2);
			
			loaded = true;
		}
	}

	/*
	 *  Updates the player's animation according to the current state.
	 */
	public final void update() {
		if (getState() == 0) {
			// Load the animation once the player is inside this area.
			if (player.posX <= 131 && player.posY >= 74)
				loadAnimation();

			// Stop at a certain point.
			if (player.posX >= 162) {
				setState((byte) 22);
				animation.setRow(0);
			}

		} else
			
		if (getState() == 22) {
			// While the row is still playing, drive the player from its frames; once it finishes,
			// switch to state 23.
			if (!animation.isActive()) {
				// Update the player's position based on the current frame.
				if (animation.getFrame() <= 5) {
				// Frames 0 to 5 push the player 14, 10, 6, 2, 0 and 0 pixels; the clamp stops
				// negative steps.
				int speed = 14 - 4 * animation.getFrame();
				if (speed <= 0) speed = 0;
						
				player.posX += speed;
				player.alive = true;
				
				GameState.setFlags(0);
				}
				
				if (animation.getFrame() == 33) {					
					// Play the music and start flashing the screen.
					GameUtils.playMusic(3, false);
					flashing = true;
					timer = 3;
				}
				
				// The counter only runs once frame 33 has set it to 3; flashing ends when it
				// reaches 12.
				if (timer >= 3) {
					timer++;
					
					if (timer >= 12) flashing = false;
				}
				
			} else {
				setState((byte) 23);
				animation.setRow(1);
				animation.setReverse(true);
				timer = 0;
			}

		} else
		
		if (getState() == 23) {
		    timer++;

		    // Mark this intro scene for deletion after a while.
			if (timer >= duration) {
				setState((byte) 3);
				GameState.controller.postEvent(17);
			}
		}
		
		// Applies in every state, keeping the player at or left of 1680 plus player.quarterScreen.
		int limit = 1680 + player.quarterScreen;
		if (player.posX >= limit) player.posX = limit;
	}

	/*
	 *  Draws the screen flash and the animation.
	 */
	public final void draw(GameGraphics g) {
		if (getState() == 22 && flashing) {
			// Timer values 0 and 1 modulo 4 flash white, 2 and 3 black.
			int frameIndex = timer % 4;
			int color = 0xffffff;
			if (frameIndex >= 2) color = 0; 
			
			GameUtils.renderScreen(g, color);
		}
		
		if (loaded) {
			Offset cam = Camera.getPosition();
			
			animation.drawAt(g, -cam.offsetX + 192, 157 - cam.offsetY);
			// Frames advance on draw, not update, so the frame checks in update depend on how
			// often draw runs.
			animation.advance(); // Advance the animation's current frame.
		}
	}

	/*
	 *  Releases the memory used.
	 */
	public final void releaseSprite() {
		GameState.disposeSprite(animation);
		animation = null;
		player = null;
	}
}
