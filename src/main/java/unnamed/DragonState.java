/*
 * Runs a scripted dragon sequence through numbered states, advanced by update() and rendered by
 * draw(). State 0 waits until the world is ready and no pending objects remain. It then loads the
 * dragon animation, pauses the game, unbinds the camera and enters 99. The sequence goes 99, 94,
 * 98, 100 and 95, each waiting on the camera, a message box or the dragon's position. It ends in
 * state 3, marking the exit reached and sending event 23.
 */
package unnamed;

final class DragonState extends BaseActor {
    /**
     * Only element [0][0] is read: the dragon's target x is the camera's left offset plus twice
     * the view width, e.g. 480 units ahead with a 240-wide view.
     */
    private static short[][] spawnOffsets = {{ (short)(Tuning.viewWidth << 1) }, { 160, 320 }};
    private Player2 world;
    private AiState dragonSprite;
    private int targetX;
    private int targetY;
    private SpriteStage effect;
	
	public DragonState(Player2 world) {
		short[] offsets = {0, -24, 34};
		effect = null;
		
		this.world = world;
	}
	
	public final void update() {
		switch (getState()) {
			case 0:
				if (world.isReady()) {
					// The sequence starts only once the pending object list is empty, so every
					// leftover object is gone before monster data is released.
					if (GameState.pendingObjects.size() == 0) {
						world.setAnimState((byte)2);
						GameState.releaseMonsterData();
						
						setState((byte)99);
						// The effect exists only during state 99; it is cleared and nulled on the
						// switch to 94.
						effect = new SpriteStage(4128, true);
						Offset camera = Camera.getPosition();
						AnimationData data = new AnimationData();
						data.load("/monster/dragon.dat", null, new int[]{0});
						dragonSprite = new AiState(data);
						dragonSprite.setRow(1);
						dragonSprite.setReverse(true);
						targetX = camera.offsetX + spawnOffsets[0][0];
						targetY = 156;
						GameState.paused = true;
						Camera.bounded = false;
						GameState.setFlags(4388);
					}
				}
				break;
			case 94:
				// height is reused as a frame counter here; it was reset to 0 when state 94 was
				// entered.
				height++;
				if (Camera.scrollModeX == 0) {
					setState((byte)98);
					GameState.messageBox.show(2);
				}
				break;
			case 95:
				if (((Actor2)world).posX >= Camera.boundMaxX - 40) {
					world.exitReached = true;
					world.clearPendingMove();
					setState((byte)3);
					GameState.controller.sendEvent(23);
				}
				break;
			case 96:
			case 97:
			default:
				break;
			case 98:
				// The state holds at 98 until getResult returns -1, then the dragon switches to
				// row 11 and starts rising.
				if (GameState.messageBox.getResult() == -1) {
					setState((byte)100);
					dragonSprite.setRow(11);
				}
				break;
			case 99:
				{
					// Compares the dragon's x relative to the camera with a threshold 110 short of
					// the view width, shifted by Camera.offsetX. The camera keeps scrolling until
					// this holds.
					if (targetX - Camera.position.offsetX <= Tuning.viewWidth - 110 + Camera.offsetX) {
						setState((byte)94);
						GameState.paused = true;
						effect.clear();
						effect = null;
						GameState.setFlags(0);
						world.clearPendingMove();
						((Actor2)world).velX = 0;
						height = 0;
					}
				}
				break;
			case 100:
				// Moves up 30 units per update, e.g. from 156 with the camera top at 0: 126, 96,
				// 66, 36, 6, -24, so six updates before release.
				targetY -= 30;
				if (targetY < Camera.position.offsetY) {
					dragonSprite.getLevel().release();
					dragonSprite.release();
					dragonSprite = null;
					setState((byte)95);
					Camera.bounded = true;
					Offset camera;
					// Re-bounds the camera to exactly the current view rectangle, locking the
					// screen where the dragon left it.
					Camera.setBounds((camera = Camera.getPosition()).offsetX, camera.offsetY, camera.offsetX + Tuning.viewWidth, camera.offsetY + Tuning.viewHeight);
					world.setPendingMove((byte)3);
				}
		}
	}
	
	/**
	 * The animation advances once per draw call, so its speed follows the draw rate rather than
	 * the update rate.
	 */
	private void drawDragon(GameGraphics g) {
		Offset camera = Camera.getPosition();
		dragonSprite.drawAt(g, targetX - camera.offsetX, targetY - camera.offsetY);
		dragonSprite.advance();
	}
	
	public final void draw(GameGraphics g) {
		switch (getState()) {
			// Case 99 draws the effect and then falls through, so the dragon is drawn as well.
			case 99:
				Offset camera = Camera.getPosition();
				// The effect is anchored to the player, 33 units right and 34 units above its
				// position.
				effect.draw(g, ((Actor2)world).posX + 33 - camera.offsetX, ((Actor2)world).posY - 34 - camera.offsetY);
			case 94:
			case 96:
			case 97:
			case 98:
			case 100:
				drawDragon(g);
				break;
			default:
		}
	}
}
