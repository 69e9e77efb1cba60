package unnamed;

/**
 * Scripted scene: plays an animation next to the player, pushes the player,
 * flashes the screen and finally shows a dialog.
 */
final class StageScene extends BaseActor {
	// Non-null once the animation has been set up
	private TileAnimator animator;

	// Player pushed along and held back during the scene
	private Player2 player;

	// True once the animation is drawn and advanced
	private boolean animating = false;

	// Ticks to wait in state 23 before showing the dialog (2 seconds)
	private int timeout = 2 * GameCore.frameRate;

	// True while the screen flashes
	private boolean blinking2 = false;

	public StageScene(Player2 player) {
		this.player = player;
	}

	@Override
	public final void onCollide() {
		if (getState() == 0) {
			// Player is at X<=1555 and Y>=300: set up the animation
			if (player.posX <= 1555 && player.posY >= 300) {
				if (animator == null) {
					SpriteSheet sheet = new SpriteSheet();
					sheet.load("/k/player.dat", null, new int[] { 0, 1, 2, 3, 4 });
					SpriteImage image = StageManager.player.sprite.getMap().getImage(0);
					animator = new TileAnimator(sheet);
					// Use the player's image 0 as frame 0
					animator.setFrame(0, image);
					SpriteImage b = StageManager.player.sprite.getMap().getImage(2);
					// Use the player's image 2 as frame 4
					animator.setFrame(4, b);
					animator.setRow(2);
					animating = true;
				}
			}
			// Start the scene once the current effect is of type 126
			if (StageManager.effectManager != null && StageManager.effectManager.getNodeId() == 126) {
				setState((byte) 22);
				animator.setRow(0);
			}
		} else if (getState() == 22) {
			if (!animator.isMoving()) {
				if (animator.getLayer() <= 5) {
					int b;
					if ((b = 14 - 4 * animator.getLayer()) <= 0) {
						b = 0;
					}
					player.posX += b;
					player.dead = true;
					StageManager.setFlagBits(0);
				}
				if (animator.getLayer() == 33) {
					// At layer 33 start the blinking
					GameUtils.playMusic(3, false);
					blinking2 = true;
					lives = 3;
				}
				if (lives >= 3) {
					lives++;
					if (lives >= 12) {
						blinking2 = false;
					}
				}
			} else {
				setState((byte) 23);
				animator.setRow(1);
				animator.setReverse(true);
				lives = 0;
			}
		} else if (getState() == 23) {
			lives++;
			if (lives >= timeout) {
				setState((byte) 3);
				StageManager.gameCanvas.changeState(17);
			}
		}
		int limit = 1680 + player.quarterWidth;
		if (player.posX >= limit) {
			player.posX = limit;
		}
	}

	@Override
	public final void draw(Painter g) {
		if (getState() == 22 && blinking2) {
			int b = lives % 4;
			GameUtils.renderScene(g, b >= 2 ? 0 : 16777215);
		}
		if (animating) {
			ScreenOffset offset = Camera.getPosition();
			animator.drawAt(g, 1748 - offset.offsetX, 312 - offset.offsetY);
			animator.advance();
		}
	}
	
	/**
	 * Releases animator and clears references.
	 */
	public final void release() {
		StageManager.disposeSprite(animator);
		animator = null;
		player = null;
	}
}
