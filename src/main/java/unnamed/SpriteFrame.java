/*
 * Holds one frame's box and offsets. The stream constructor reads one byte and then six big-endian
 * shorts, 13 bytes in all, in the order type, left, top, right, bottom, offsetX, offsetY.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteFrame
{

	public short top;
	public short bottom;
	public short left;
	public short right;
	public short offsetX;
	public short offsetY;
	public byte type;


	public SpriteFrame()
	{
	}


	public SpriteFrame( DataInputStream in ) throws IOException
	{
		this.type = in.readByte();
		this.left = in.readShort();
		this.top = in.readShort();
		this.right = in.readShort();
		this.bottom = in.readShort();
		this.offsetX = in.readShort();
		this.offsetY = in.readShort();
	}
}
