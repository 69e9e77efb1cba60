/*
 * Mutable holder of public text style values with defaults; it has no behaviour of its own.
 */
package unnamed;

public final class TextStyle {
    public String name = null;
    public byte kind = 0;
    public byte level = 10;
    public byte flags = 0;
    public byte weight = 50;
    public byte mode = 0;
    public short width = 100;
    public short offsetX = 0;
    public short offsetY = 0;
    public short height;
    public short extra = 0;
}
