package unnamed;

final class AttachedSprite extends Actor2 {
	private Actor2 parent;

	public AttachedSprite(Actor2 parent, byte kind, int variant) {
		this.parent = parent;
		this.kind = kind;
		this.sprite = new AiState(GameState.loadMonsterData(5));
		this.sprite.setColumn(0);
		this.sprite.setRow(variant);
	}

	public final void update() {}

	public final void draw(GameGraphics g) {
		Offset cameraOffset = Camera.getPosition();
		// Drawing happens only while a parent exists and visible is still false; once visible
		// turns true, every later call takes the else branch and draws nothing.
		if ( parent != null && !visible ) {
			int count = 0;
			if ( kind == 2 ) count = 2;
			sprite.setCount(count);
			int effectY = ((parent)).posY;
			if ( parent.getBounds() != null ) {
				// For example, posY 100, bounds[1] -20 and bounds[3] 40 give 100 - 20 + 20 = 100.
				effectY = ((parent)).posY + parent.getBounds()[1] + parent.getBounds()[3] / 2;
			}
			sprite.drawAt(g, ((parent)).posX - cameraOffset.offsetX, effectY - cameraOffset.offsetY);
			sprite.advance();
			// After advancing, an active sprite sets visible, so this is its last drawn frame.
			if ( sprite.isActive() ) {
				visible = true;
			}
		} else {
			visible = true;
		}
	}
}
