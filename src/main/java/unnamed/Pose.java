package unnamed;

/**
 * Simple container for a type and X,Y positions.
 */
public final class Pose {
    
    /** X coordinate */
    public int x;
    
    /** Y coordinate */
    public int y;
    /**
     * Type value. Nothing here restricts its range.
     */
    public byte type;
}
