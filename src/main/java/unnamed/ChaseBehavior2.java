package unnamed;

import java.util.Vector;

/**
 * Each update turns the enemy toward the partner captured at construction and keeps it in state
 * 12, or calls startHurt when isClimbing reports true. It does nothing while the target is being
 * removed or the enemy is falling or hidden, and nothing when both share the same x.
 */
final class ChaseBehavior2 implements Updatable{

	/** The vector is unused. */
	public ChaseBehavior2(final Vector v,
			final Creature enemy) {
		
		this.enemy = enemy;

		target = this.enemy.partner;
	}

	private Creature enemy;

	private Actor target;

	@Override
	public void update() {
		if(target.shouldRemove()) {
		}
		else if(enemy.isFalling()) {
			
		}
		else if(enemy.isClimbing()) {
			enemy.startHurt();
		}
		else if(!enemy.hidden) {
			if(enemy.posX < target.posX) {

				enemy.setMode((byte) 2);

				if(enemy.getStateCode() != 12) {

					enemy.setState2((byte) 12);
				}
			}
			else if(enemy.posX > target.posX) {

				enemy.setMode((byte) 8);

				if(enemy.getStateCode() != 12) {
					enemy.setState2((byte) 12);
				}
			}
		}
	}
}
