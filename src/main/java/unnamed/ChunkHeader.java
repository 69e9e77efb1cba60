/*
 * Holds one chunk header. readFrom fills it from a stream in a fixed order: code and flags as
 * big-endian shorts, then the offset as an int.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ChunkHeader {

    public short code;
    public short flags;
    private int offset = 0;

    public final void readFrom(DataInputStream dis) throws IOException {
        this.code = dis.readShort();
        this.flags = dis.readShort();
        this.offset = dis.readInt();
    }

    public final int getOffset() {
        return this.offset;
    }
}
