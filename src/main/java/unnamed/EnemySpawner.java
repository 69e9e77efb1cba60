/*
 * Simulates up to ten drifting objects held in parallel arrays indexed by slot. Each update
 * increments tick. Phase 0 fills the first free slot among 0 to 4 every 25 ticks and among 5 to 9
 * every 16 ticks. Phase 1 fills only slots 5 to 9. Both phases fall through into the motion step,
 * which phase 2 runs alone. Phase 3 marks every slot dead.
 */
package unnamed;

final class EnemySpawner {
   private short areaWidth = (short)GameConstants.WIDTH;
   private short areaHeight = (short)GameConstants.HEIGHT;
   private int tick;
   public int phase;
   public int spawnCount;
   public boolean[] alive;
   public int[] xs;
   public int[] ages;
   public int[] frames;
   private int[] speeds;

   public EnemySpawner() {
      this.tick = 0;
      this.phase = 0;
      this.spawnCount = 0;
      this.alive = new boolean[10];
      this.xs = new int[10];
      this.ages = new int[10];
      this.frames = new int[10];
      this.speeds = new int[10];
      this.tick = 0;
      this.phase = 0;
   }

   public final void update() {
      this.tick++;
      switch (this.phase) {
         case 0:
         case 1:
            if (this.phase == 0) {
               if (this.tick % 25 == 0) {
                  // At most one slot is filled per timer: the first one that is not alive.
                  for (int slot = 0; slot < 5; slot++) {
                     if (!this.alive[slot]) {
                        this.frames[slot] = Rng.randomBelow(7);
                        // X is 60 plus Rng.randomBelow(areaWidth - 120). Speed magnitude is 20
                        // plus Rng.randomBelow(20), with a random sign.
                        this.xs[slot] = (short)(Rng.randomBelow(this.areaWidth - 120) + 60);
                        this.ages[slot] = 0;
                        this.speeds[slot] = (short)((Rng.randomBelow(20) + 20) * (Rng.randomBelow(2) == 0 ? 1 : -1));
                        this.alive[slot] = true;
                        break;
                     }
                  }
               }

               if (this.tick % 16 == 0) {
                  for (int slot = 5; slot < 10; slot++) {
                     if (!this.alive[slot]) {
                        this.frames[slot] = Rng.randomBelow(7);
                        this.xs[slot] = (short)(Rng.randomBelow(this.areaWidth - 120) + 60);
                        // Starting at -10, these entries take two or three ticks longer to pass
                        // areaHeight.
                        this.ages[slot] = -10;
                        this.speeds[slot] = (short)((Rng.randomBelow(20) + 20) * (Rng.randomBelow(2) == 0 ? 1 : -1));
                        this.alive[slot] = true;
                        break;
                     }
                  }
               }
            } else if (this.tick % 16 == 0) {
               for (int slot = 5; slot < 10; slot++) {
                  if (!this.alive[slot]) {
                     this.frames[slot] = Rng.randomBelow(7);
                     this.xs[slot] = (short)(Rng.randomBelow(this.areaWidth - 120) + 60);
                     this.ages[slot] = 0;
                     this.speeds[slot] = (short)((Rng.randomBelow(20) + 20) * (Rng.randomBelow(2) == 0 ? 1 : -1));
                     this.alive[slot] = true;
                     break;
                  }
               }
            }
         case 2:
            for (int slot = 0; slot < 10; slot++) {
               if (this.alive[slot]) {
                  // Age grows by 4 each tick, and the slot dies once age exceeds areaHeight.
                  this.ages[slot] += 4;
                  // Speed counts toward zero while x moves 2 the opposite way; for example, speed
                  // 25 moves x left 50 pixels over 25 ticks. At zero, a new speed of 5 plus
                  // Rng.randomBelow(4), with a random sign, is drawn.
                  if (this.speeds[slot] == 0) {
                     this.speeds[slot] = (short)((Rng.randomBelow(4) + 5) * (Rng.randomBelow(2) == 0 ? 1 : -1));
                  } else if (this.speeds[slot] > 0) {
                     this.speeds[slot]--;
                     this.xs[slot] -= 2;
                  } else if (this.speeds[slot] < 0) {
                     this.speeds[slot]++;
                     this.xs[slot] += 2;
                  }

                  if (this.ages[slot] > this.areaHeight) {
                     this.alive[slot] = false;
                  }

                  // On odd ticks the frame index steps through 0 to 6 and wraps.
                  if (this.tick % 2 == 1) {
                     this.frames[slot] = (this.frames[slot] + 1 + 7) % 7;
                  }
               }
            }
            break;
         case 3:
            for (int slot = 0; slot < 10; slot++) {
               this.alive[slot] = false;
            }
      }
   }
}
