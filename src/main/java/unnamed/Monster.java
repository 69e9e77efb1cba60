/*
 * Builds an enemy that drifts along a direction taken from its speed angle and damages the first
 * pending object whose hit box overlaps it, then switches to a death animation. The constructor
 * calls clearStatus, which loads the sprite only once and resets the rest.
 */
package unnamed;

final class Monster extends WalkingEnemy {

    public Monster(int x, int y, byte type) {
        // Type 8 passes halfBaseValue doubled to the super constructor; any other type passes 0.
        super(x, y, (type == 8) ? (GameUtils.halfBaseValue << 1) : 0);
        kind = type;
        clearStatus();
    }

    public void clearStatus() {
        width = 1;
        if(sprite == null) {
            sprite = new AiState(GameState.loadMonsterData(4));
        }
        sprite.setColumn(11);
        sprite.setRow(0);
        sprite.setReverse(true);
        refreshCollision();
        // Drift is 12 times the cosine and sine of speed, taken as an angle in degrees.
        driftX = 12 * FixedTrig.cosDegrees(speed);
        driftY = 12 * FixedTrig.sinDegrees(speed);
        energy = 20;
        frameCount = 22;
    }

    public void onLand() {
        // Runs only while visible is false and outside state 3; the first overlap of
        // collisionBoxes[0] with a hit box of an object whose width is not 6 deals frameCount
        // damage (22) once and ends both loops.
        if(!visible && getState2() != 3 && collisionBoxes != null && GameUtils.isNonEmpty(GameState.pendingObjects)) {
            for(int i = 0; i < GameState.pendingObjects.size(); i++) {
                CombatActor actor = (CombatActor)GameState.pendingObjects.elementAt(i);
                if(actor.width != 6 && actor.getHitBoxes() != null) {
                    for(int j = 0; j < actor.hitBoxes.length; j++) {
                        if(GameUtils.rectsOverlap(collisionBoxes[0], actor.hitBoxes[j])) {
                            dead = true;
                            actor.takeDamage2(frameCount);
                            break;
                        }
                    }
                    if(dead) {
                        setState2((byte)3);
                        sprite.setColumn(6);
                        sprite.setRow(0);
                        sprite.setReverse(false);
                        break;
                    }
                }
            }
        }
        if(!visible && !GameState.isInView(posX, posY)) {
            visible = true;
        }
    }
}
