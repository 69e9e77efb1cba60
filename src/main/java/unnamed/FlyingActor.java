/*
 * Drives the player ship in the shooting stages: onCollide runs each frame to scroll the camera,
 * read keys, pick a pose state and move within fixed bounds, while draw renders the sprite and
 * counts down the blink after a hit. setState keeps a short history of past states and picks the
 * sprite row, so a hit can show a variant tied to the pose it interrupted. takeDamage leads into
 * the hit state 3 or the falling state 4. The falling state ends by losing a life and reloading
 * the stage.
 */
package unnamed;

/***
 * The ship the player controls in the side-scrolling shooting stages.
 */
public final class FlyingActor extends Actor {

	public FlyingActor(final int xPos, final int yPos) {
		super(-60, 142);
		this.clearStatus();
	}

	public void reset() {
		this.setState((byte) 7);
		
		this.energy = GameConstants.SPEEDS[GameCore.difficulty];
		
		this.maxEnergy = GameConstants.SPEEDS[GameCore.difficulty];
		
		this.speed = 20;
		
		scrollX = 0;
		Camera.position.offsetX = 0;

	}
	private int scrollX = 0;

	/**
	 * State history. Slot 0 holds the state just before the latest setState call, and slots 1 to 6
	 * hold older distinct states, newest first. It is allocated on first use.
	 */
	private byte[] dBf;

	@Override
	public void clearStatus() {

		BattleSystem.loadShootSprite();

		if (sprite == null) {
			sprite = new TileAnimator(BattleSystem.shootSheet);
		}
		
		this.reset();
	}

	public void setState(final byte b) {

		if (dBf == null) {
			dBf = new byte[7];
		}

		if (this.state != b) {

			this.prevState = this.state;
			
			if(dBf.length > 1) {
				for (int i = dBf.length -1; i >=  2; i--) {
	
					dBf[i] = dBf[i - 1];
				}
			}

			dBf[1] = this.prevState;
		}
		dBf[0] = this.state;

		this.state = b;
		this.phase = b;

		if (b == 3) {
			this.phase = 3;

			// dBf[0] is the state being left: a hit while in state 11, 8 or 0 shows row 15, a hit
			// in 10, 7 or 1 shows row 14, and any other state shows row 3.
			if (dBf[0] == 11 || dBf[0] == 8 || dBf[0] == 0) {

				this.phase = 15;
			}
			else if (dBf[0] == 10 || dBf[0] == 7 || dBf[0] == 1) {

				this.phase = 14;
			}

			// Starts the 32-draw blink counted in draw. isBusy reports true until it ends.
			this.recovering = true;
			this.recoverTimer = 0;
		}

		if (sprite != null) {
			sprite.setRow(this.phase);
			sprite.setReverse(false);
		}

		onMove();
	}

	/** Per-frame update: scrolling, input and movement. */
	@Override
	public void onCollide() {
		
		if(this.frozen) {
			return;
		}

		// Dying: the ship falls 13 pixels per frame until isVisible reports it 30 pixels below the
		// view, and then one life is taken.
		if(this.state == 4) {
			this.posY += 13;

			if(isVisible()) {

				if(--StageManager.lives < 0) {
					StageManager.resetProgress();

					StageManager.gameCanvas.changeState(21);
					return;
				}

				GameCore.teamData[7] = StageManager.lives;

				GameCore.teamData[19] = GameConstants.SPEEDS[GameCore.difficulty];
				
				if(StageManager.timedOut)
					GameCore.teamData[6] = 0;

				GameCore.saveSlots();

				StageManager.paused = true;
				StageManager.reloadStage();
			}
			return;
		}

		if(!BattleSystem.isReadyToEnd()) {

			// Advance the background 8 pixels per frame, wrapping at the map width. It is held at
			// 0 while BattleSystem.isRunning().
			scrollX += 8;
			if(scrollX >= StageManager.mapWidth)
				scrollX -= StageManager.mapWidth;

			if(BattleSystem.isRunning()) {
				scrollX = 0;
			}

			Camera.position.offsetX = scrollX;
		}

		if(this.state != 3
				&& this.state != 4){

			if(!BattleSystem.isIdle()) {
				setState((byte) 0);
			}
			else {

				dx = 0;
				dy = 0;
				// key masks: 260 up, 16392 down, 2112 fire, 4128 right, 1040 left
				if (GameCore.isKeyDown(260)) {

					dy = -5;
					if(GameCore.isKeyDown(2112)){
						// True when not already in state 11, or when in it and isSpriteAnimating()
						// reports true. So the pose is re-entered only on that report, not every
						// frame.
						final boolean flag = !(this.state == 11 && (this.state != 11 || !this.isSpriteAnimating()));
						if(flag) {
							setState((byte) 11);
							this.spawnEffectLeft();
						}
					}
					else {
						final boolean flag = this.isSpriteAnimating();
						if(flag){
							setState((byte) 8);
							this.spawnEffectRight();
						}
					}
				}

				else if (GameCore.isKeyDown(16392)) {

					dy = 5;
					if(GameCore.isKeyDown(2112)){
						final boolean flag = !(this.state == 9 && (this.state != 9 || !super.isSpriteAnimating()));
						if(flag) {
							setState((byte) 9);
							this.spawnEffectLeft();
						}
					}
					else {
						final boolean flag = this.isSpriteAnimating();
						if(flag){
							setState((byte) 6);
							this.spawnEffectRight();
						}
					}
				}
				else {
					if(GameCore.isKeyDown(2112)){
						final boolean flag = !(this.state == 10 && (this.state != 10 || !super.isSpriteAnimating()));
						if(flag) {
							setState((byte) 10);
							this.spawnEffectLeft();
						}
					}
					else {
						final boolean flag = this.isSpriteAnimating();
						if(flag){
							setState((byte) 7);
							this.spawnEffectRight();
						}
					}
				}


				if (GameCore.isKeyDown(4128)) {
					dx = 5;
				}
				else if (GameCore.isKeyDown(1040)) {
					dx = -7;
				}

				super.applyMovement();
			}
			onMove();
			updateMoveFlags();

			// Keep the hit box between x 10 and 148: for hitBox[0] 4 and width 20, posX stays
			// within 6 to 124.
			if((this.posX + this.hitBox[0]) < 10) {
				this.posX = 10 - this.hitBox[0];
			}
			else if(this.posX + this.hitBox[0] + this.hitBox[2] >= 148){
				this.posX = (148 - (this.hitBox[0] + this.hitBox[2]));
			}
		}
		else if(this.state == 3
				&& this.isSpriteAnimating()) {

			this.setState((byte) 7);
		}

		this.posY = this.posY <= 60 ? 60 : this.posY;
		this.posY = this.posY >= maxY ? maxY : this.posY;
	}

	/**
	 * Lowest allowed posY, 32 above the screen height.
	 */
	private final int maxY = GameConstants.HEIGHT - 44 + 12;

	public boolean isBusy() {
		return (this.state == 3 || this.state == 4
				|| this.recovering);
	}

	@Override
	public void onMove() {

		if(sprite == null) {
			return;
		}

		hitBox = null;

		// The hit box follows the current sprite frame, so it is refreshed after every state
		// change and movement step.
		hitBox = sprite.getTiles(0, 0, 0, 0);
	}

	@Override
	public boolean isVisible() {
		if(this.getState() == 4){
			if(this.posY >= Camera.position.offsetY + GameConstants.HEIGHT + 30) {
				return true;
			}
		}
		return false;
	}

	private void spawnEffectRight() {

		if(!BattleSystem.isIdle()) {
			return;
		}
		// Spawned 64 pixels right of and 12 below the ship. Nothing is spawned unless BattleSystem
		// is idle.
		BattleSystem.addSprite(new Missile(this.posX + 64, this.posY + 12, 0, (byte) 0, (byte)2));
	}
	private void spawnEffectLeft() {

		if(!BattleSystem.isIdle()) {
			return;
		}
		BattleSystem.addSprite(new Missile(this.posX + 44, this.posY + 27, 0, (byte) 1, (byte)2));
	}

	public void takeDamage(final int damage) {

		super.reduceEnergy(damage);

		// A hit that empties energy enters the falling state only once. A hit the ship survives
		// restarts state 3 and its blink.
		if(this.energy <= 0) {
			if(this.state != 4) {
				this.setState((byte) 4);
			}
		}
		else {
			this.setState((byte) 3);
		}

		dx = 0; dy = 0;

	}

	public void pauseAnimation() {
		if(sprite != null) {
			sprite.setPaused(true);
		}
	}

	@Override
	public void draw(Painter g)
	{
		if(this.recovering) {
			this.recoverTimer++;
			if(this.recoverTimer >= 32) {
				this.recovering = false;
			}
		}

		// blink every other frame while recovering from a hit
		if(!this.dead && (!this.recovering ||
				(StageManager.frameCount & 1) == 0)) {

			this.sprite.drawAt(g, this.posX, this.posY);
			this.sprite.advance();
		}
	}

	private boolean recovering;
	private int recoverTimer;
	public boolean frozen = false;
}
