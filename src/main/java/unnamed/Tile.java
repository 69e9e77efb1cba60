package unnamed;

/**
 * Represents a single tile data unit.
 */
public final class Tile {

    /**
     * Starts at zero, unlike index, which starts at -1.
     */
    public byte category;

    /** -1 when unset */
    public short index = -1;
    
    /**
     * Starts at zero, and this class enforces no range.
     */
    public byte count;
}
