/*
 * Decides one step for a chasing Creature while its partner is not marked for removal. When
 * vertically aligned, the actor attacks if climbing; otherwise it turns and winds up if isSwimming
 * allows, or else checks arrival at its target. When not aligned, it calls onStop and then checks
 * arrival.
 */
package unnamed;

final class PlayerChaser implements Updatable {

    private Creature actor;
    private Actor player;

    public PlayerChaser(Creature actor) {
        this.actor = actor;
        this.player = actor.partner;
    }

    public final void update() {
        if (!this.player.shouldRemove()) {
            if (this.actor.isCollidingWithTarget()) {
                if (this.actor.isClimbing()) {
                    this.actor.startHurt();
                } else if (this.actor.isSwimming()) {
                    if (this.actor.mode == 2 && this.actor.posX > this.player.posX) {
                        this.actor.toggleMode();
                    } else if (this.actor.mode == 8 && this.actor.posX < this.player.posX) {
                        this.actor.toggleMode();
                    }

                    this.actor.onLanding();
                } else if (this.actor.stopAtTarget()) {
                    this.actor.onReset();
                }
            } else {
                this.actor.onStop();
                if (this.actor.stopAtTarget()) {
                    this.actor.onReset();
                }
            }

        }
    }
}
