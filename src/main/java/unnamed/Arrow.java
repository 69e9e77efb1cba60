/*
 * A projectile enemy moving at 12 along the speed2 angle. It damages the first creature its mask
 * touches and then switches to its impact state 3.
 */
package unnamed;

final class Arrow extends WanderingEnemy {

	public Arrow(final int xPos, final int yPos, final byte kind) {
		super(xPos, yPos, (kind == 8 ? GameUtils.halfVolumeLevel << 1 : 0));
		this.mode = kind;
		clearStatus();
	}

	@Override
	public void clearStatus() {
		this.pose = 1;

		if(this.sprite == null) {
			this.sprite = new TileAnimator(StageManager.loadMonsterResource(4));
		}

		this.sprite.setCol(11);
		this.sprite.setRow(0);
		this.sprite.setReverse(true);

		onMove();

		speedX = 12 * FixedMath.cos(speed2);
		speedY = 12 * FixedMath.sin(speed2);

		this.energy = 20;
		
		// speed also serves as the damage dealt on contact in onPostUpdate.
		this.speed = 22;
	}

	@Override
	public void onPostUpdate() {

		if(!this.visible && getStateCode() != 3
				&& this.maskData != null
				&& GameUtils.isNotEmpty(StageManager.actors)) {
			{
				for(int i = 0; i < StageManager.actors.size(); i++){
					final Creature b = (Creature) StageManager.actors.elementAt(i);

					if(b.pose == 6
							|| b.getFrameData() == null) {
						continue;
					}

					for(int j = 0; j < b.frameData.length; j++) {
						// Only the first matching frame rectangle counts, and the outer break then
						// ends the scan, so one call damages at most one creature.
						if(GameUtils.overlaps(maskData[0], b.frameData[j])) {
							this.blinking = true;
							b.hurt(this.speed);
							break;
						}
					}

					if(blinking) {
						this.setState2((byte) 3);

						this.sprite.setCol(6);
						this.sprite.setRow(0);
						this.sprite.setReverse(false);
						break;
					}
				}
			}
		}

		// Once the arrow leaves the screen, visible is set, which turns off all further hit
		// checks.
		if(!visible) {

			if(!StageManager.isOnScreen(posX, posY)) {
				visible = true;
			}
		}
	}
}
