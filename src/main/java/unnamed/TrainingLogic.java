/*
 * Scripts a training scene. Once the player reaches y 316 or above with no hit mask, it spawns a
 * boss that drifts up and right between two overlay animations. Independently, a small state
 * machine waits for game state 22, then for the player to touch a fixed region, then for a sound
 * effect to finish, and finally switches the game to state 17.
 */
package unnamed;

final class TrainingLogic extends BaseActor {

	public TrainingLogic(GameCanvas game, Player2 player) {

		this.game = game;

		this.player = player;
	}

	/** 1 once the boss has been spawned */
	private byte stage;
	
	private Boss boss;

	@Override
	public void release() {

		// The sprites and the boss exist only after the spawn, so they are released only in stage
		// 1.
		if(stage == 1) {
			introSprite.clear(); introSprite = null;
			outroSprite.clear(); outroSprite = null;
			boss.release(); boss = null;
		}
	}

	@Override
	public void onCollide() {
		if(stage == 1) {
			boss.posX += 3;
			boss.posY -= 2;
		}
		else if(player.posY <= GameUtils.identity(316) &&
				player.hitMask == 0) {
			stage = 1;
			
			boss = new Boss(GameUtils.identity(106),
					GameUtils.identity(350), (byte) 2, 0);
			boss.setState2((byte) 77);
			
			
			SpriteSheet df = new SpriteSheet();
			
			df.load("/npc/n1.dat", null, null);
			
			introSprite = new TileAnimator(df);
			introSprite.setRow(0);
			introSprite.setReverse(true);
			
			outroSprite = new TileAnimator(df);
			outroSprite.setRow(1);
			outroSprite.setReverse(true);
		}
		switch(getState()){
		case 0:
			if(game.getState() == 22) {
				player.setTouchMode((byte) 3);
				setState((byte) 23);
			}
			break;
		case 23:
			if(GameUtils.overlaps(
					player.posX + player.getHitBox()[0],
					player.posY + player.getHitBox()[1],
					player.getHitBox()[2],
					player.getHitBox()[3],
					bounds[0],
					bounds[1],
					bounds[2],
					bounds[3])) {

				setState((byte) 24);

				player.clearTouchMode();
				player.dx = 0;

				StageManager.effectManager.selectNode(14);
			}
			break;

		case 24:
			if(StageManager.effectManager.getNodeId() == -1) {
				game.changeState(17);
				setState((byte) 3);
			}
			break;
		}
	}

	private GameCanvas game;
	private Player2 player;

	private TileAnimator introSprite;
	
	private TileAnimator outroSprite;

	/** x, y, width, height */
	private final short[] bounds = {446, 305, 30, 20};

	@Override
	public void draw(final Painter g) {
		final ScreenOffset p = Camera.getPosition();
		
		if(stage == 1) {
			final int posX = boss.posX - p.offsetX;
			final int posY = boss.posY - p.offsetY;

			// The intro row is drawn before the boss and the outro row after it, so the boss
			// appears between the two layers, both offset 28 left and 14 down.
			introSprite.drawAt(g, posX - 28, posY + 14);
			introSprite.advance();

			boss.draw(g);
			
			outroSprite.drawAt(g, posX - 28, posY + 14);
			outroSprite.advance();
		}
	}
}
