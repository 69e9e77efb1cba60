/*
 * Per-update decision step for an Actor, using the target read from the owner once at
 * construction. Nothing happens while that target is removable. If the owner overlaps the target,
 * it calls die() when hittable, else turns toward the target and calls onHit when isOpaque, else
 * keeps patrolling. Otherwise onEnd runs before the patrol-end check.
 */
package unnamed;

final class Controller implements Updatable {

    public Controller(Actor owner) {
        this.owner = owner;
        target = owner.target;
    }

    public final void step() {
        if (target.isRemovable()) return;

        if (owner.overlapsOther()) {
            if (owner.isHittable()) {
                owner.die();
            }
            else if (owner.isOpaque()) {
                if (owner.renderState == 2 && ((Actor2)owner).posX > ((Actor2)target).posX) owner.toggleRenderState();
                else if (owner.renderState == 8 && ((Actor2)owner).posX < ((Actor2)target).posX) owner.toggleRenderState();
                owner.onHit();
            }
            else {
                if (owner.reachedTarget()) owner.onReset();
            }
        }
        else {
            owner.onEnd();
            if (owner.reachedTarget()) owner.onReset();
        }
    }

    private Actor owner;
    private Actor2 target;
}
