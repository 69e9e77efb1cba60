/*
 * Decides one AI step per tick for an Actor against its animator, and is skipped once that target
 * is removable. When the actor overlaps another, isHittable, canSwim and reachedTarget are tried
 * in that order, and each ends the step. Otherwise onEnd runs before the reachedTarget check.
 */
package unnamed;

final class ActorAi implements Ticker {
    private Actor actor;
    private Actor2 target;

    public ActorAi(Actor actor) {
        this.actor = actor;
        this.target = actor.animator;
    }

    @Override
    public final void think() {
        if (target.isRemovable()) {
            return;
        }

        if (actor.overlapsOther()) {
            if (actor.isHittable()) {
                actor.die();
                return;
            }
            if (actor.canSwim()) {
                // Turn to face the target
                if (actor.renderState == 0x02&& actor.posX > target.posX) {
                    actor.toggleRenderState();
                } else if (actor.renderState == 0x08&& actor.posX < target.posX) {
                    actor.toggleRenderState();
                }

                actor.onHit();
                return;
            }
            if (actor.reachedTarget()) {
                actor.onReset();
                return;
            }
        } else {
            actor.onEnd();

            if (actor.reachedTarget()) {
                actor.onReset();
                return;
            }
        }
    }
}
