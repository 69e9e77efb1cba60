/*
 * Holds a camera scroll offset that draw code subtracts from world positions.
 */
package unnamed;

public final class ScreenOffset {
   public int offsetX = 0;
   public int offsetY = 0;
}
