/*
 * Reads a list from a stream: a count byte, a version byte, then that many StreamRecord entries in
 * order.
 */
package unnamed;

import java.io.DataInputStream;

public final class EntityList {
   public StreamRecord[] parts = null;
   public byte version = 1;

   public final void read(DataInputStream ds) {
      try {
         byte size = ds.readByte();
         this.version = ds.readByte();
         this.parts = null;
         this.parts = new StreamRecord[size];

         for (int i = 0; i < size; i++) {
            StreamRecord sa = new StreamRecord();
            sa.read(ds);
            this.parts[i] = sa;
         }
      } catch (Exception e) {
         // Any failure is rethrown as a RuntimeException carrying only its text.
         throw new RuntimeException(e.toString());
      }
   }
}
