/*
 * Holds one frame record; the stream constructor reads a byte and six shorts in the order kind,
 * origin, size and frame, which differs from the field declaration order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FrameData {
	public short frameX;
	public short frameY;
	public byte kind;
	public short originX;
	public short originY;
	public short sizeX;
	public short sizeY;

	public FrameData() {
	}

	public FrameData(DataInputStream dis) throws IOException {
		kind = dis.readByte();
		originX = dis.readShort();
		originY = dis.readShort();
		sizeX = dis.readShort();
		sizeY = dis.readShort();
		frameX = dis.readShort();
		frameY = dis.readShort();
	}
}
