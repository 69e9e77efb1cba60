/*
 * Moves a platform by velX each update and writes it into the collision tile map. It clears its
 * whole tile row, recomputes its bounds and marks the tiles under it as 255. Pending objects are
 * dragged along, and those overlapping the platform are snapped onto its top. The player is landed
 * on it when their collision rects overlap. Four attack boxes are tested against the player's body
 * boxes and cause damage or a reposition on the first hit.
 */
package unnamed;

final class ScrollingSprite extends PlatformBase {
    private Player2 world;
	private int tileRow;
    private int lifetime = 300;
	
	public ScrollingSprite(Player2 world, int direction, int ignored, int index) {
		super(direction, 216);
		tileRow = 0;
		this.world = world;
	}
	
	public final boolean isOffscreen() {
		Offset camera;
        // lifetime acts only as a fixed 300-unit margin: the platform counts as offscreen once
        // posX + 300 lies left of the camera's left edge minus a quarter view width.
        if (posX + lifetime < (camera = Camera.getPosition()).offsetX - Tuning.quarterWidth) {
			return true;
		} else {
			return false;
		}
	}
	
	public final void prepareSprite() {
        if (animation == null) {
			animation = new AiState(GameState.sceneData);
		}
		animation.setColumn(0);
		refreshCollision();
    }
	
	public final void update() {
		posX += velX;
		// The row comes from the current bounds before they are refreshed; clearing the full row
		// removes last update's solid marks.
		tileRow = bounds[1] / TileMap.collisionTileHeight;
		int column;
		for (column = 0; column < GameState.stageData.columns; column++) {
			GameState.setTile(column, tileRow, (short)0);
		}
		refreshCollision();
		// marks the tiles under the platform as solid
		int lastColumn = (bounds[0] + bounds[2]) / TileMap.collisionTileWidth;
		for (column = bounds[0] / TileMap.collisionTileWidth; column <= lastColumn; column++) {
			GameState.setTile(column, tileRow, (short)255);
		}
		// Shifts bounds one more step ahead of the refreshed position, so the overlap tests below
		// use the next position.
		bounds[0] += velX;
		if (GameUtils.isNonEmpty(GameState.pendingObjects)) {
			for (int i = 0; i < GameState.pendingObjects.size(); i++) {
				short[] rect;
				if ((rect = ((Actor)GameState.pendingObjects.elementAt(i)).getCollisionRect()) != null) {
					// The object's collision rect is moved to world coordinates and copied into
					// tempRect before the overlap test.
					rect[0] = (short)(rect[0] + ((Actor)GameState.pendingObjects.elementAt(i)).posX);
					rect[1] = (short)(rect[1] + ((Actor)GameState.pendingObjects.elementAt(i)).posY);
					
					boolean overlaps;
					if ((bounds != null) && (rect != null)) {
						System.arraycopy((Object)rect, 0, (Object)tempRect, 0, 4);
						overlaps = GameUtils.rectsOverlap(tempRect, bounds);
					}
					else {
						overlaps = false;
					}
					
					if (overlaps) {
						((Actor)GameState.pendingObjects.elementAt(i)).posY = bounds[1];
					}
				}
				((Actor)GameState.pendingObjects.elementAt(i)).moveBy(velX, 0);
			}
		}
		// On overlap the player gets contact flag 4 and is placed 2 units above the platform top.
		if ((bounds != null) && GameUtils.rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], world.getCollisionRect()[0] + ((Actor2)world).posX, world.getCollisionRect()[1] + ((Actor2)world).posY, world.getCollisionRect()[2], world.getCollisionRect()[3])) {
			world.contactFlags |= 4;
			((Actor2)world).posY = bounds[1] - 2;
			world.refreshCollision();
		}
		
		if (attackBoxes != null) {
			world.refreshCollision();
			if (world.bodyBoxes != null) {
				for (int i = 0; i < attackBoxes.length; i++) {
					// Each attack box is shifted by velX before testing so it matches the moved
					// platform.
					attackBoxes[i][0] = (short)(attackBoxes[i][0] + velX);
					for (int j = 0; j < world.bodyBoxes.length; j++) {
						if (GameUtils.rectsOverlap(world.bodyBoxes[j], attackBoxes[i])) {
							// A blinking player is lifted to the platform top with no damage;
							// otherwise they take 50 damage and are pushed 40 units left. The
							// first hit ends the update.
							if (world.isBlinking) {
								((Actor2)world).posY = posY - 84;
								world.setAnimState((byte)2);
								return;
							} else {
								world.setAnimState((byte)2);
								world.handleDamage(50);
								((Actor2)world).posX -= 40;
								return;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Clears the whole row the platform last occupied before the base cleanup runs.
	 */
	public final void clearTiles() {
		for (int column = 0; column < GameState.stageData.columns; column++) {
			GameState.setTile(column, tileRow, (short)0);
		}
		super.clearTiles();
	}
	
	public final void refreshCollision() {
		if (bounds == null) {
			bounds = new short[4];
		}
		bounds[0] = (short)(posX + 40);
		// The platform top sits 84 units above posY; it is 216 wide and one collision tile high.
		bounds[1] = (short)(posY - 84);
		bounds[2] = 216;
		bounds[3] = (short)TileMap.collisionTileHeight;
		if (attackBoxes == null) {
			attackBoxes = new short[4][4];
			attackBoxes[0] = new short[4];
		}
		for (int i = 0; i < attackBoxes.length; i++) {
			// The four boxes step right and up: i = 0..3 gives x offsets 0, 10, 20, 30 and y
			// offsets (i+1)*64/4 = 16, 32, 48, 64 above posY.
			attackBoxes[i][0] = (short)(posX + i * 40 / 4);
			attackBoxes[i][1] = (short)(posY - (i + 1 << 6) / 4);
			attackBoxes[i][2] = 50;
			attackBoxes[i][3] = 16;
		}
	}
	
	public final void draw(GameGraphics g) {
		super.draw(g);
	}
}
