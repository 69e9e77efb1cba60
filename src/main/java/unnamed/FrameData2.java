/*
 * Reads a signed-short count, then that many ChunkHeader records in order into frames; an
 * IOException ends the load silently and can leave later slots null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FrameData2
{
	public ChunkHeader[] frames;
	
	public final void load(final DataInputStream stream)
	{
		try
		{
			final int size = stream.readShort();
			this.frames = new ChunkHeader[size];
			for (int i = 0; i < size; ++i)
			{
				final ChunkHeader fd = new ChunkHeader();
				fd.readFrom(stream);
				this.frames[i] = fd;
			}
		}
		catch (IOException ex)
		{}
	}
}
