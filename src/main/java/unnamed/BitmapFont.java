/*
 * Loads a bitmap font from a resource and draws strings with it. The constructor reads the
 * character range and charset, the line metrics, and per glyph a packed source rectangle, x and y
 * offsets and an advance. It then reads an embedded image that becomes the glyph atlas. drawString
 * measures the string, shifts the start by the anchor bits, then copies each glyph's rectangle
 * from the atlas and advances the pen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class BitmapFont
{
    private final int   firstChar; 
    private final int lastChar;
    private final String charset;
    private int          ascent;
    private int          descent;
    private int          lineHeight;
    private final int     glyphCount;  
    private final int[] glyphCodes;  
    private final byte[] glyphOffsetX;  
    private final byte[] glyphOffsetY;  
    private byte[] glyphAdvance;  
    private SpriteImage spriteSet;
    private final int[] charIndex;
    /**
     * Staging buffer shared by all fonts: at least 2500 bytes, grown when an image is larger, and
     * reused by later loads.
     */
    private static byte[] sharedBuffer;

    public BitmapFont(final String name) throws IOException {
        final DataInputStream dataInputStream = new DataInputStream(ResourceLoader.openResource(name));
        this.firstChar = dataInputStream.readUnsignedShort();
        this.lastChar = dataInputStream.readUnsignedShort();
        this.charset = dataInputStream.readUTF();
        // The direct table covers at most 128 codes from firstChar and excludes lastChar; for
        // example, 32 to 127 gives codes 32 to 126.
        int rangeSize = this.lastChar - this.firstChar;
        if (rangeSize > 128) {
            rangeSize = 128;
        }
        this.charIndex = new int[rangeSize];
        int i = 0;
        int code = this.firstChar;
        while (i < rangeSize) {
            this.charIndex[i] = this.charset.indexOf((char)code);
            ++i;
            ++code;
        }
        this.ascent = dataInputStream.readByte();
        this.descent = dataInputStream.readByte();
        // For example, an ascent byte of -10 and a descent of 3 give a line height of 13.
        this.lineHeight = this.descent - this.ascent;

        this.glyphCount = dataInputStream.readUnsignedShort();
        this.glyphCodes = new int[this.glyphCount];
        for (int j = 0; j < this.glyphCount; ++j) {
            this.glyphCodes[j] = dataInputStream.readInt();
        }

        this.glyphOffsetX = new byte[this.glyphCount];
        dataInputStream.readFully(this.glyphOffsetX);
        this.glyphOffsetY = new byte[this.glyphCount];
        dataInputStream.readFully(this.glyphOffsetY);
        this.glyphAdvance = new byte[this.glyphCount];
        dataInputStream.readFully(this.glyphAdvance);
        // The format needs a zero byte between the glyph tables and the image; any other value
        // rejects the font.
        if (dataInputStream.readByte() != 0) {
            throw new IllegalArgumentException();
        }

        final DataInputStream imageStream = dataInputStream;
        final int imageLength = dataInputStream.readUnsignedShort();
        if(sharedBuffer == null || sharedBuffer.length < imageLength) sharedBuffer = new byte[(imageLength > 2500) ? imageLength : 2500];
        imageStream.readFully(sharedBuffer, 0, imageLength);

        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(sharedBuffer);
        this.spriteSet = SpriteImage.load(byteArrayInputStream);
        dataInputStream.close();
    }

    /**
     * Returns the charset position of c, or -1 when c is absent; codes outside the table fall back
     * to searching the charset.
     */
    private int glyphIndex(final char c)
    {
        final int offset = c - this.firstChar;
        if (offset >= 0 && offset < this.charIndex.length) {
            return this.charIndex[offset];
        }
        return this.charset.lastIndexOf(c);
    }

    public final void drawString(final Painter painter, final String s, int x, int y, final int anchor) {
        // Unknown characters add no width here and are skipped when drawing, so measurement and
        // drawing agree.
        int width = 0;
        final int length = s.length();
        final char[] chars = s.toCharArray();
        for (int i = 0; i < length; ++i) {
            final int glyphIndex;
            if ((glyphIndex = this.glyphIndex(chars[i])) != -1) {
                width += this.glyphAdvance[glyphIndex];
            }
        }
        // 0x1 centres the text on x, 0x8 ends it at x, 0x2 moves down by half the line height less
        // 2, and 0x10 moves down a full line height.
        if ((anchor & 0x1) != 0x0) {
            x -= width >> 1;
        }
        if ((anchor & 0x8) != 0x0) {
            x -= width;
        }
        if ((anchor & 0x2) != 0x0) {
            y += (this.lineHeight >> 1) - 2;
        }
        if ((anchor & 0x10) != 0x0) {
            y += this.lineHeight;
        }
        for (int j = 0; j < length; ++j) {
            final int glyph;
            if ((glyph = this.glyphIndex(chars[j])) != -1) {
                // source x, y, width and height of the glyph packed into one int
                final int packed = this.glyphCodes[glyph];
                // Bits 0-8 give x and 9-17 give y (0 to 511); 18-24 give width and 25-31 height (0
                // to 127). For example, 10 | 20<<9 | 8<<18 | 12<<25 is an 8 by 12 glyph at (10,
                // 20).
                painter.drawRegion(this.spriteSet, packed & 0x1FF, packed >> 9 & 0x1FF, packed >> 18 & 0x7F, packed >> 25 & 0x7F, 0, x + this.glyphOffsetX[glyph], y + this.glyphOffsetY[glyph], 20);
                x += this.glyphAdvance[glyph];
            }
        }
    }
}
