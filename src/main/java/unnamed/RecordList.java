/*
 * Reads a signed short count and then that many TileRecords from the stream into entries. On an
 * IOException, any slots not yet read stay null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RecordList {
	public TileRecord[] entries;

	public final void read(DataInputStream f) {
		try {
			int i = f.readShort();
			entries = new TileRecord[i];
			for(int j=0; j<i; j++) {
				TileRecord t = new TileRecord();
				t.read(f);
				entries[j] = t;
			}
		} catch(IOException e) {}
	}
}
