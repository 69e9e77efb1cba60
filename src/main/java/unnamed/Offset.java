package unnamed;

/**
 * Simple coordinate pair, used for the camera offset (offsetX, offsetY).
 */
public final class Offset {
    /**
     * Both fields start at 0, meaning no shift.
     */
    public int offsetX = 0;
    public int offsetY = 0;

}
