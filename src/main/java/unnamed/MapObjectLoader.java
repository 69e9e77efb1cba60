/*
 * Reads a short count and then that many MapObjects from one stream into the public objects array,
 * all sharing the given sprite sheet, and closes the stream however the reading ends.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapObjectLoader {
    public MapObjectLoader(SpriteSheet spriteSheet) {
        level = spriteSheet;
    }

    public final void load(DataInputStream reader) {
        try {
            short count = reader.readShort();
            // Cleared first so that a negative count, which throws on the next line, leaves
            // objects null rather than holding the previous set.
            objects = null;
            objects = new MapObject[count];
            for(int i = 0; i < count; i++) {
                MapObject object = new MapObject(level);
                // MapObject.load catches its own read errors, so a short stream does not end this
                // loop.
                object.load(reader);
                objects[i] = object;
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                reader.close();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    public MapObject[] objects;
    public SpriteSheet level;
}
