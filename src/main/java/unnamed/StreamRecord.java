/*
 * Reads one record from a big-endian stream, where a kind byte of -1 marks an empty record.
 */
package unnamed;

import java.io.DataInputStream;

public final class StreamRecord {

    // Properties
    public byte kind;
    public short value = -1;
    public byte extra;

    // Methods
    public final void read(DataInputStream input) {
        try {
            kind = input.readByte();
            if (kind != -1) {
                value = input.readShort();
                extra = input.readByte();
            } else {
                value = -1;
                extra = 0;
            }
        } catch (Exception e) {
            // On failure the fields hold empty-record values before the exception is rethrown.
            kind = -1;
            value = -1;
            extra = 0;
            throw new RuntimeException("Failed to read record: " + e);
        }
    }

}
