/*
 * Loads one stage from resources that share a base path and differ by extension. It reads tile
 * images, animated-tile definitions, a layered tile grid, a collision grid, object layers,
 * enemies, events and items, then draws the visible tiles and overlay objects. load must run
 * before any rendering. Within load, the tile map has to be read before the collision grid,
 * because the collision grid's size comes from mapCols and mapRows. Most loaders catch every
 * exception, so a missing or truncated file leaves that part null, empty or partly filled rather
 * than failing the whole load. release drops all references.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class TileMap {
    /**
     * Filled from the .enemy file, one entry per record; it stays null when that file is missing
     * or holds zero records.
     */
    public CharacterStats[] enemies = null;
    private int mapCols = 0;
    private int mapRows = 0;
    public static int tileWidth = 24;
    public static int tileHeight = 24;
    /**
     * Used only to size the collision grid: a grid unit is tileWidth/tileWidthDivisor tiles, which
     * is one tile with the current values.
     */
    public static int tileWidthDivisor = 24;
    public static int tileHeightDivisor = 24;
    /**
     * Collision grid size in grid units, not pixels; with the current tile values it equals the
     * map's column and row counts.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;
    private int layerCount = 0;
    /**
     * Drives animated-tile frames. render and drawTiles each add one, so a frame drawn through
     * render advances it by two.
     */
    private int frameCounter = 0;
    private Vector imageNames = new Vector();
    /**
     * Indexed [layer][column][row]; each cell holds an image index (kind), a tile index (value)
     * and flag bits (extra).
     */
    private StreamRecord[][][] tileCells;
    private SpriteHolder animations;
    private SpriteImage[] tileImages;
    /**
     * Indexed [x][y] in grid units; cells the .col file does not mention stay 0.
     */
    public short[][] collisionMap;
    private SpriteSheet dataFile;
    /**
     * Loaded from the .flay file only when the .dat sprite sheet loaded; renderOverlay draws its
     * objects.
     */
    private MapObjectLoader flayLayers;
    public SpriteFrame[] events = null;
    public Pose[] items = null;

    public final void load(String path) {
        // Resource paths are looked up through java.lang.Runtime's class, so they must start with
        // '/' to be read from the resource root.
        String mask2 = resolveName(path, ".prop2");
        // The directory part of the path; image names from the .prop2 file are resolved under it.
        String settings2 = path.substring(0, path.lastIndexOf('/'));
        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(mask2);
        DataInputStream dis = new DataInputStream(is);
        try {
            // The count is one signed byte, so at most 127 images; each name is an int byte length
            // followed by UTF-8 bytes.
            byte count = dis.readByte();
            imageNames.removeAllElements();
            tileImages = new SpriteImage[count];
            for (int i = 0; i < count; ++i) {
                byte[] raw = new byte[dis.readInt()];
                dis.readFully(raw);
                String fileName = new String(raw, "UTF-8");
                String fileLabel = fileName;
                int resPos = fileName.indexOf("\\res\\");
                // Keeps only the part after a "\res\" segment. For example
                // "C:\game\res\tiles\a.bmp" becomes "tiles\a.bmp", then "tiles\a.png".
                if (resPos != -1) fileLabel = fileLabel.substring(resPos + 5);
                String fileId = resolveName(fileLabel, ".png");
                imageNames.addElement(fileId);
                tileImages[i] = SpriteImage.load(ResourceLoader.openResource(settings2 + "/" + fileId));
            }
        } catch (Exception ignored) {} finally { closeQuietly(is); }
        // Collision loading needs the column and row counts that loadTileMap sets, so these three
        // calls must stay in this order.
        loadAnimations(path);
        loadTileMap(path);
        loadCollision(path);
        try {
            dataFile = new SpriteSheet();
            // Any path containing "stage2" reads its sprite sheet from "/stage1.dat"; all other
            // paths use their own .dat file.
            int mapNumber = path.indexOf("stage2") >= 0 ? 1 : 0;
            String sourceMap = resolveName(path, ".dat");
            if (mapNumber != 0) sourceMap = resolveName("/stage1", ".dat");
            boolean loadOk = dataFile.load(sourceMap, null, null);
            if (!loadOk) dataFile = null;
        } catch (Exception ignored) {}
        // Object layers need the sprite sheet, so without it they are skipped instead of loaded.
        if (dataFile == null) flayLayers = null;
        else {
            String mapBinary = resolveName(path, ".flay");
            InputStream iStr = null;
            try {
                iStr = Runtime.getRuntime().getClass().getResourceAsStream(mapBinary);
                DataInputStream dIn = new DataInputStream(iStr);
                flayLayers = new MapObjectLoader(dataFile);
                flayLayers.load(dIn);
                dIn.close();
            } catch (Exception e) {
                flayLayers = null;
            } finally {
                closeQuietly(iStr);
            }
        }
        loadEnemies(path);
        loadEvents(path);
        loadItems(path);
    }

    public final void release() {
        int i;
        // Each array is cleared slot by slot before the field is nulled, so anything still holding
        // an array sees no stale entries.
        if (enemies != null) {
            for (i = 0; i < enemies.length; ++i) if (enemies[i] != null) {
                enemies[i].name = null;
                enemies[i] = null;
            }
            enemies = null;
        }
        if (events != null) {
            for (i = events.length - 1; i >= 0; --i) events[i] = null;
            events = null;
        }
        if (items != null) {
            for (i = 0; i < items.length; ++i) items[i] = null;
            items = null;
        }
        if (imageNames != null) {
            imageNames.removeAllElements();
            imageNames = null;
        }
        int index2;
        if (tileCells != null) {
            for (i = tileCells.length - 1; i >= 0; --i) {
                for (index2 = tileCells[i].length - 1; index2 >= 0; --index2) {
                    for (int k = tileCells[i][index2].length - 1; k >= 0; --k)
                        tileCells[i][index2][k] = null;
                    tileCells[i][index2] = null;
                }
                tileCells[i] = null;
            }
            tileCells = null;
        }
        animations = null;
        if (tileImages != null) {
            for (i = 0; i < tileImages.length; ++i) tileImages[i] = null;
            tileImages = null;
        }
        if (collisionMap != null) {
            for (i = collisionMap.length - 1; i >= 0; --i) collisionMap[i] = null;
            collisionMap = null;
        }
        if (dataFile != null) {
            dataFile.release();
            dataFile = null;
        }
        if (flayLayers != null) {
            flayLayers.level = null;
            if (flayLayers.objects != null) {
                for (i = 0; i < flayLayers.objects.length; ++i)
                    if (flayLayers.objects[i] != null) {
                        // Each object's animator is cleared before the object is dropped.
                        flayLayers.objects[i].clearAnimator();
                        flayLayers.objects[i] = null;
                    }
                flayLayers.objects = null;
            }
            flayLayers = null;
        }
    }

    private void loadItems(String path) {
        String src = resolveName(path, ".item");
        InputStream t = null;
        try {
            t = Runtime.getRuntime().getClass().getResourceAsStream(src);
            DataInputStream stream = new DataInputStream(t);
            short count = stream.readShort();
            // On any read failure items becomes null, unlike enemies and events, which keep the
            // entries read before the failure.
            items = new Pose[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new Pose();
                items[i].type = stream.readByte();
                items[i].x = stream.readInt();
                items[i].y = stream.readInt();
            }
            stream.close();
        } catch (Exception e) {
            items = null;
        } finally {
            closeQuietly(t);
        }
    }

    private void loadEvents(String path) {
        String src = resolveName(path, ".event");
        InputStream t = null;
        try {
            t = Runtime.getRuntime().getClass().getResourceAsStream(src);
            DataInputStream stream = new DataInputStream(t);
            int count = stream.readInt();
            events = new SpriteFrame[count];
            // Each SpriteFrame reads its own record from the stream, so the record layout is
            // defined by SpriteFrame.
            for (int i = 0; i < count; ++i) events[i] = new SpriteFrame(stream);
            stream.close();
        } catch (Exception e) { } finally { closeQuietly(t); }
    }

    private void loadEnemies(String path) {
        String src = resolveName(path, ".enemy");
        InputStream t = null;
        try {
            t = Runtime.getRuntime().getClass().getResourceAsStream(src);
            DataInputStream stream = new DataInputStream(t);
            short count = stream.readShort();
            // A zero count returns before allocating, leaving enemies as it was; the stream is
            // still closed in finally.
            if (count == 0) return;
            enemies = new CharacterStats[count];
            for (int i = 0; i < count; ++i) {
                enemies[i] = new CharacterStats();
                // Record layout: UTF name; type, level, flags, health and armor as single bytes;
                // short speed; one skipped byte; then short power, range and cooldown.
                enemies[i].name = stream.readUTF();
                enemies[i].type = stream.readByte();
                enemies[i].level = stream.readByte();
                enemies[i].flags = stream.readByte();
                enemies[i].health = stream.readByte();
                enemies[i].armor = stream.readByte();
                enemies[i].speed = stream.readShort();
                // one byte in the record is not used
                stream.readByte();
                enemies[i].power = stream.readShort();
                enemies[i].range = stream.readShort();
                enemies[i].cooldown = stream.readShort();
            }
            stream.close();
        } catch (Exception e) { } finally { closeQuietly(t); }
    }

    private void loadCollision(String path) {
        String src = resolveName(path, ".col");
        InputStream t = null;
        try {
            t = Runtime.getRuntime().getClass().getResourceAsStream(src);
            DataInputStream stream = new DataInputStream(t);
            RecordList loader = new RecordList();
            loader.read(stream);
            // Example: 40 columns of width 24 with divisor 24 give 40 grid units across.
            int widthUnits = this.mapCols * tileWidth / tileWidthDivisor;
            int heightUnits = this.mapRows * tileHeight / tileHeightDivisor;
            viewWidth = widthUnits;
            viewHeight = heightUnits;
            collisionMap = new short[widthUnits][heightUnits];
            for (int i = 0; i < loader.entries.length; ++i) {
                // Entries past the grid's right or bottom edge are ignored rather than stopping
                // the load.
                if (loader.entries[i].tileX >= widthUnits
                        || loader.entries[i].tileY >= heightUnits) continue;
                collisionMap[loader.entries[i].tileX][loader.entries[i].tileY] = (short) loader.entries[i].getValue();
            }
            stream.close();
        } catch (Exception e) { } finally { closeQuietly(t); }
    }

    private void loadAnimations(String path) {
        String src = resolveName(path, ".tani");
        InputStream t = Runtime.getRuntime().getClass().getResourceAsStream(src);
        // A missing .tani file returns early and leaves any previous animations in place; a read
        // error discards them.
        if (t == null) return;
        DataInputStream stream = new DataInputStream(t);
        try {
            animations = new SpriteHolder();
            byte count = stream.readByte();
            animations.sprites = null;
            // Slots are filled in file order; a tile's value later selects an animation by this
            // index.
            animations.sprites = new EntityList[count];
            for (int i = 0; i < count; ++i) {
                EntityList animation = new EntityList();
                animation.read(stream);
                animations.sprites[i] = animation;
            }
        } catch (Exception e) {
            if (animations != null) animations.sprites = null;
            animations = null;
        } finally {
            closeQuietly(t);
        }
    }

    private void loadTileMap(String path) {
        String src = resolveName(path, ".mmap");
        InputStream t = Runtime.getRuntime().getClass().getResourceAsStream(src);
        if (t == null) return;
        DataInputStream stream = new DataInputStream(t);
        try {
            // Header: byte layer count, int columns, int rows. Cells follow layer by layer, then
            // column by column, with rows innermost.
            layerCount = stream.readByte();
            mapCols = stream.readInt();
            mapRows = stream.readInt();
            tileCells = new StreamRecord[layerCount][this.mapCols][this.mapRows];
            for (int i = 0; i < layerCount; ++i)
                for (int j = 0; j < mapCols; ++j)
                    for (int k = 0; k < mapRows; ++k) {
                        tileCells[i][j][k] = new StreamRecord();
                        tileCells[i][j][k].read(stream);
                    }
        } catch (Exception e) { } finally { closeQuietly(t); }
    }

    public final void render(Painter painter, int viewX, int viewY, int width, int height) {
        frameCounter++;
        // Draws the map region starting at (viewX, viewY), sized width by height, at the painter's
        // origin.
        drawTiles(painter, 0, 0, viewX, viewY, width, height);
    }

    public final void renderOverlay(Painter painter, int x, int y) {
        if (flayLayers != null && flayLayers.objects != null) {
            for (int i = 0; i < flayLayers.objects.length; ++i)
                if (flayLayers.objects[i] != null)
                    flayLayers.objects[i].draw(painter, x, y);
        }
    }

    /**
     * Map size in pixels, e.g. 40 columns times 24 gives 960.
     */
    public final int getPixelWidth() { return mapCols * tileWidth; }

    public final int getPixelHeight() { return mapRows * tileHeight; }

    private static void closeQuietly(InputStream s) {
        if (s == null) return;
        try { s.close(); } catch (Exception ignored) {}
    }

    // Replaces the text after the last '.' (if it is not at the start) with the given suffix
    private static String resolveName(String name, String suffix) {
        // Example: "/maps/stage1.mmap" with ".col" gives "/maps/stage1.col". A name with no dot,
        // or whose only dot is first, just gets the suffix appended.
        int dotIdx = name.indexOf(".");
        int searchIdx;
        while ((searchIdx = name.indexOf(".", dotIdx + 1)) >= 0) dotIdx = searchIdx;
        if (dotIdx >= 1) return name.substring(0, dotIdx) + suffix;
        return name + suffix;
    }

    public final void drawTiles(Painter painter, int destX, int destY, int srcX, int srcY, int width, int height) {
        frameCounter++;
        // Visible tile range. Example: srcX 50 and width 100 give columns 50/24 = 2 through 149/24
        // = 6.
        int startCol = srcX / tileWidth;
        int startRow = srcY / tileHeight;
        int endCol = (srcX + width - 1) / tileWidth;
        int endRow = (srcY + height - 1) / tileHeight;
        // Only the upper ends are clamped to the last column or row.
        if (startCol >= mapCols) startCol = mapCols - 1;
        if (endCol >= mapCols) endCol = mapCols - 1;
        if (startRow >= mapRows) startRow = mapRows - 1;
        if (endRow >= mapRows) endRow = mapRows - 1;
        for (int layer = 0; layer < layerCount; ++layer)
            for (int col = startCol; col <= endCol; ++col)
                for (int row = startRow; row <= endRow; ++row) try {
                    StreamRecord cell = tileCells[layer][col][row];
                    SpriteImage[] imgs = tileImages;
                    int dx = destX + col * tileWidth - srcX;
                    int dy = destY + row * tileHeight - srcY;
                    int stepW = tileWidth;
                    int stepH = tileHeight;
                    SpriteHolder anims = animations;
                    int tick = frameCounter;
                    // Bit 0x80 of extra marks an animated tile: value selects the animation, and
                    // the high four bits of kind shift its starting frame.
                    if ((cell.extra & 0x80) != 0) {
                        // Animated tile: pick the current frame of the referenced animation
                        EntityList anim = anims.sprites[cell.value];
                        // Example: a shift of 3, tick 10, version 4 and 2 parts give (3 + 10) / 4
                        // = 3, then 3 % 2 = frame 1.
                        int frame = ((byte) (cell.kind >> 4) + tick) / anim.version % anim.parts.length;
                        byte flip = (byte) (cell.extra & 3);
                        StreamRecord part = anims.sprites[cell.value].parts[frame];
                        // Builds the draw transform from the two low bits of extra.
                        byte mirror = (flip & 2) != 0 ? (byte) 2 : (byte) 0;
                        if ((flip & 1) != 0) mirror = (byte) (mirror ^ 1);
                        SpriteImage atlas;
                        if (part.value > 0 && part.kind < imgs.length && (atlas = imgs[part.kind]) != null) {
                            // Source position in the atlas, counted row by row. Example: an atlas
                            // 240 wide holds 10 tiles per row, so value 23 is at x 72, y 48.
                            int cols = atlas.getWidth() / stepW;
                            int sx = part.value % cols * stepW;
                            int sy = part.value / cols * stepH;
                            painter.drawRegion(atlas, sx, sy, tileWidth, tileHeight, mirror & 7, dx, dy, 20);
                        }
                    } else if (cell.value > 0) {
                        SpriteImage atlas = null;
                        // Static tiles check kind against both bounds before indexing; a value of
                        // 0 means an empty cell and is not drawn.
                        if (cell.kind < imgs.length && cell.kind >= 0) atlas = imgs[cell.kind];
                        if (atlas != null) {
                            int cols = atlas.getWidth() / stepW;
                            int sx = cell.value % cols * stepW;
                            int sy = cell.value / cols * stepH;
                            if (sx != 0 || sy != 0)
                                painter.drawRegion(atlas, sx, sy, tileWidth, tileHeight, cell.extra & 7, dx, dy, 20);
                        }
                    }
                } catch (Exception e) { }
    }
}
