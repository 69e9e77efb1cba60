/*
 * Steers a Creature against its partner, captured as target at construction, and does nothing once
 * the target reports shouldRemove. While the owner collides with the target the first matching
 * check wins: falling waits, climbing starts a hurt, swimming turns and lands, else stopAtTarget
 * resets it; out of contact it stops.
 */
package unnamed;

final class EnemyBrain implements Updatable {
   private Creature owner;
   private Actor target;

   public EnemyBrain(Creature owner) {
      this.target = (this.owner = owner).partner;
   }

   public final void update() {
      if(!this.target.shouldRemove()) {
         if(this.owner.isCollidingWithTarget()) {
            if(this.owner.isFalling()) {
               return;
            }

            if(this.owner.isClimbing()) {
               this.owner.startHurt();
               return;
            }

            if(this.owner.isSwimming()) {
               // Toggles only when the target lies behind the owner: left of a mode 2 owner or
               // right of a mode 8 one.
               if(this.owner.mode == 2 && this.owner.posX > this.target.posX) {
                  this.owner.toggleMode();
               } else if(this.owner.mode == 8 && this.owner.posX < this.target.posX) {
                  this.owner.toggleMode();
               }

               this.owner.onLanding();
               return;
            }

            if(this.owner.stopAtTarget()) {
               this.owner.onReset();
               return;
            }
         } else {
            this.owner.onStop();
            if(this.owner.stopAtTarget()) {
               this.owner.onReset();
            }
         }

      }
   }
}
