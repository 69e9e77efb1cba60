/*
 * Holds a tile position and a value, read as two big-endian shorts and an int, 8 bytes in all;
 * value stays 0 until read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileRecord
{

	public short tileX;
	public short tileY;
	private int value = 0;


	public final void read( DataInputStream in ) throws IOException
	{
		this.tileX = in.readShort();
		this.tileY = in.readShort();
		this.value = in.readInt();
	}


	public final int getValue()
	{
		return this.value;
	}

}
