package unnamed;

/**
 * Homing missile effect attached to a target actor.
 *
 * Properties:
 * - State 0x16 on creation
 * - Model ID: 5
 * - Damage depends on the level (0, 10, 25, 2000), tripled against side 2
 * - Damage is dealt once the lifetime has elapsed
 * - Ends when the target is gone, out of energy or the lifetime is over
 */
final class HomingMissile extends Actor {
    // Damage per level
    private static short[] speedSteps = { 0, 10, 25, 2000 };
    private Actor target;  // Target to follow
    /**
     * Must be 0 to 3, since it indexes speedSteps; 3 also selects sprite row 1.
     */
    private byte level;   // Level, indexes speedSteps

    // Lifetime: three seconds of frames
    private static short lifeTicks = (short) (3 * GameScreen.fps);

    public HomingMissile(Actor target, byte level) {
        this.target = target;
        this.level = level;

        this.width = 2;

        // Load homing missile sprite
        if (this.sprite == null) {
            // The sprite must exist before setState2, which sets its column and row.
            this.sprite = new AiState(GameState.loadMonsterData(0x05));
        }

        // Set initial state
        this.frameCount2 = 0;
        this.setState2((byte) 0x16);
    }

    // ===== STATE MACHINE =====
    @Override
    public final void setState2(byte newState) {

                frameCount2 = 0;
        this.state = newState;

        // Load sprite animation
        sprite.setColumn(3);
        this.drawLayer = 1;

        // Animation depends on level
        if (this.level == 3) {
            sprite.setRow(1);
        } else {
            sprite.setRow(0);
        }

        sprite.setReverse(true);
    }

    @Override
    public final void update() {
        this.frameCount2++;

        // Finish when already done or the target is gone
        if (this.visible || target == null || target.isDisposed()) {
            this.visible = true; return;
        }

        // Damage the target once the lifetime has elapsed
        if (target.energy > 0) {
            // This holds once frameCount2 reaches lifeTicks, the same frame the lifetime check
            // below ends the missile, so damage lands only once.
            if (this.frameCount2 / lifeTicks >= 1) {
                // The multiplier is 3 against side 2 and 1 otherwise: level 2 deals 25 * 3 = 75 or
                // 25.
                int damage = 3;
                if (target.side != 2) damage = 1;
                target.takeDamage((speedSteps[level]) * damage);
            }
        }

        // Finish when the target has no energy left
        if (target.energy <= 0) {
            // A target already in state 3 is not told to fall off again.
            if (target.getState() != 3) target.fallOff();
            this.visible = true; return;
        }

        // Finish after the lifetime
        if (this.frameCount2 >= lifeTicks) this.visible = true;
    }

    @Override
    public final boolean isVisible() { return this.visible; }

    @Override
    public final void draw(GameGraphics g) {
        // When not finished, the sprite is drawn at the horizontal center of the target's bounds,
        // 8 px below their top, minus the camera offset.
        if (this.visible || target == null) return;

        // Get camera offset
        Offset pos = Camera.getPosition();

        // Position on target frame
        sprite.drawAt(g, ((Actor) target).posX + target.getBounds()[0] + (target.getBounds()[2] / 2) - pos.offsetX,
            ((Actor) target).posY + target.getBounds()[1] - pos.offsetY + 8);

        sprite.advance();
    }
}
