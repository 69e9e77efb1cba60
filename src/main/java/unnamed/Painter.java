/*
 * Wraps an MIDP Graphics for one screen, keeping its own translation and a clip rectangle clamped
 * to the screen. Each drawing call either goes straight to Graphics or, once enableAlpha is on,
 * copies the pixels into int arrays, applies the tint and the alpha scale, and writes them with
 * drawRGB through drawClipped, which cuts each rectangle to the current clip and the screen. Fonts
 * are static and must be loaded with loadFonts before create, since create selects the medium
 * size. Anchor offsets and the line-stepping state are static, so they are shared by all painters
 * and valid only right after the call that sets them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Painter {
    private static Font fontSmall;
    private static Font fontMedium;
    private static Font fontLarge;
    private Font currentFont;
    private int fontSize;
    /**
     * Written by applyAnchor and read right after it by the caller; the values hold only until the
     * next anchored call.
     */
    private static int anchorOffsetX = 0;
    private static int anchorOffsetY = 0;
    /**
     * Clip rectangle in screen coordinates with the translation already added, clamped by setClip
     * to the screen.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Added to the coordinates passed to the public drawing methods.
     */
    private int translateX;
    private int translateY;
    private Graphics graphics;
    private int maxWidth;
    private int maxHeight;
    /**
     * When set, drawing goes through the pixel path; pixel, alpha and the tint values are set up
     * by enableAlpha.
     */
    private boolean alphaMode;
    private int[] pixelBuffer;
    private int spare;
    /**
     * Per-channel tint factors from toTintValue, in -255..65280; zero leaves the channel
     * unchanged.
     */
    private int tintRed;
    private int tintGreen;
    private int tintBlue;
    /**
     * Alpha scale 0..255: 0 draws nothing in alpha mode, 255 keeps each pixel's own alpha.
     */
    private int alpha;
    private static final short[] ROTATION_ANGLE_MAP = new short[]{0, 90, 8192, 16474, 16384, 16654, 180, 270};
    private static final byte[] ORIENTATION_FLAG_MAP = new byte[]{0, 4, 2, 6, 3, 7, 1, 5};
    /**
     * Stepping state of drawLine, held in static fields and meaningful only during one call.
     */
    private static int stepX;
    private static int stepY;
    private static int deltaX;
    private static int deltaY;
    private static int errorTerm;
    private static boolean steep;
    private static int errorDecrement;
    private static int errorIncrement;
    private static int lineX;
    private static int lineY;
    /**
     * One-pixel buffer for drawPoint, allocated by enableAlpha.
     */
    private int[] pixel;
    /**
     * A 10x10 tile of one color that fillRect stamps over the rectangle.
     */
    private int[] fillBuffer = new int[100];

    private Painter() {}

    /**
     * Only the first call creates the fonts; later calls keep the same Font objects.
     */
    protected static final void loadFonts() {
        if(fontSmall == null) {
            fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
    }

    /**
     * Starts with the clip covering the whole screen, no translation, alpha mode off and the
     * medium font; if loadFonts has not run, setFontSize finds no font and the size stays 0.
     */
    protected static final Painter create(Graphics g, int screenWidth, int screenHeight) {
        Painter painter = new Painter();
        painter.graphics = g;
        painter.maxWidth = screenWidth;
        painter.maxHeight = screenHeight;
        painter.clipX = 0;
        painter.clipY = 0;
        painter.clipWidth = screenWidth;
        painter.clipHeight = screenHeight;
        painter.setFontSize(1);
        painter.translateX = 0;
        painter.translateY = 0;
        painter.alphaMode = false;
        return painter;
    }

    /**
     * Moves the stored clip by the current translation and zeroes the translation: with
     * translation (10, 5) a clip at (0, 0, 50, 50) becomes (10, 5, 50, 50), then clamped to the
     * screen.
     */
    public final void flushTranslation(int screenWidth, int screenHeight) {
        int offsetX = translateX;
        int offsetY = translateY;
        // Zeroed before setClip so that setClip, which adds the translation, does not add it a
        // second time.
        translateX = 0;
        translateY = 0;
        setClip(clipX + offsetX, clipY + offsetY, clipWidth, clipHeight);
    }

    /**
     * Clamps the translated rectangle to the screen and keeps width and height at zero or more:
     * left -5 and width 20 with no translation gives x 0 and width 15, and a rectangle wholly
     * right of the screen gives width 0.
     */
    public final void setClip(int left, int top, int width, int height) {
        clipX = left + translateX;
        clipY = top + translateY;
        int right = clipX + width;
        int bottom = clipY + height;
        clipX = clipX < 0 ? 0 : clipX;
        clipY = clipY < 0 ? 0 : clipY;
        right = right > maxWidth ? maxWidth : right;
        bottom = bottom > maxHeight ? maxHeight : bottom;
        right = right < clipX ? clipX : right;
        bottom = bottom < clipY ? clipY : bottom;
        clipWidth = right - clipX;
        clipHeight = bottom - clipY;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Anchor offsets come from the whole image size; in alpha mode the image is read into a fresh
     * array each call, tinted, scaled and drawn untransformed.
     */
    public final void drawImage(SpriteImage image, int x, int y, int anchor) {
        applyAnchor(image.getWidth(), image.getHeight(), anchor);
        x += anchorOffsetX;
        y += anchorOffsetY;
        if(alphaMode) {
            pixelBuffer = null;
            pixelBuffer = new int[image.getWidth() * image.getHeight()];
            image.readPixels(pixelBuffer, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            // Tinting is skipped at alpha 0 because nothing is drawn then.
            if(alpha != 0)
                if(tintRed != 0 || tintGreen != 0 || tintBlue != 0)
                    for(int i = 0; i < pixelBuffer.length; i++)
                        pixelBuffer[i] = tintPixel(pixelBuffer[i]);

            // At 255 pixels keep their own alpha, since scaling would turn 255 into 254.
            if(alpha != 255 && alpha != 0)
                for(int i = 0; i < pixelBuffer.length; i++)
                    pixelBuffer[i] = applyAlphaToPixel(pixelBuffer[i]);

            if(alpha != 0)
                drawTransformed(pixelBuffer, x + translateX, y + translateY, image.getWidth(), image.getHeight(), 0);

        } else {
            graphics.drawImage(image.image, x + translateX, y + translateY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * In alpha mode the region is copied out, tinted and scaled, then drawn by drawTransformed,
     * whose transform numbering matches the MIDP Sprite TRANS constants that Graphics.drawRegion
     * takes in the direct branch, so both branches give the same orientation.
     */
    public final void drawRegion(SpriteImage source, int sourceX, int sourceY, int regionWidth, int regionHeight,
        int transformOrientation, int targetX, int targetY, int anchor) {
        // transforms above 3 swap the region's width and height
        if(transformOrientation <= 3) {
            applyAnchor(regionWidth, regionHeight, anchor);
        } else {
            applyAnchor(regionHeight, regionWidth, anchor);
        }
        targetX += anchorOffsetX;
        targetY += anchorOffsetY;
        if(alphaMode) {
            if(alpha != 0) {
                pixelBuffer = new int[regionWidth * regionHeight];
                source.readPixels(pixelBuffer, 0, regionWidth, sourceX, sourceY, regionWidth, regionHeight);
                if(tintRed != 0 || tintGreen != 0 || tintBlue != 0)
                    for(int i = 0; i < pixelBuffer.length; i++)
                        pixelBuffer[i] = tintPixel(pixelBuffer[i]);

                if(alpha != 255)
                    for(int i = 0; i < pixelBuffer.length; i++)
                        pixelBuffer[i] = applyAlphaToPixel(pixelBuffer[i]);

                drawTransformed(pixelBuffer, targetX + translateX, targetY + translateY, regionWidth, regionHeight, transformOrientation);
                // The buffer is dropped after each draw; the next call allocates its own.
                pixelBuffer = null;
            }
        } else {
            graphics.drawRegion(source.image, sourceX, sourceY, regionWidth, regionHeight, transformOrientation, targetX + translateX, targetY + translateY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * The offsets move the top-left corner for the anchor: HCENTER wins over RIGHT and VCENTER
     * over BOTTOM, so a width of 31 centred gives -15, while LEFT, TOP or 0 leave them at zero.
     */
    private static void applyAnchor(int imageWidth, int imageHeight, int anchor) {
        anchorOffsetX = anchorOffsetY = 0;
        if((anchor & Graphics.HCENTER) != 0) {
            anchorOffsetX = anchorOffsetX - (imageWidth >> 1);
        } else if((anchor & Graphics.RIGHT) != 0) {
            anchorOffsetX -= imageWidth;
        }

        if((anchor & Graphics.VCENTER) != 0) {
            anchorOffsetY -= imageHeight >> 1;
        } else if((anchor & Graphics.BOTTOM) != 0) {
            anchorOffsetY -= imageHeight;
        }

    }

    /**
     * In alpha mode the region is first copied row by row into a compact width*height array, so
     * the scan width drops out and the tint and alpha steps never change the caller's array.
     */
    public final void drawRGB(int[] rgbData, int offset, int scanWidth, int x, int y, int width, int height, boolean processAlpha) {
        if(alphaMode) {
            if(alpha != 0) {
                int[] pixels = new int[width * height];
                for(int i = 0; i < height; i++)
                    System.arraycopy(rgbData, offset + i * scanWidth, pixels, i * width, width);

                if(tintRed != 0 || tintGreen != 0 || tintBlue != 0)
                    for(int i = 0; i < pixels.length; i++)
                        pixels[i] = tintPixel(pixels[i]);

                if(alpha != 255)
                    for(int i = 0; i < pixels.length; i++)
                        pixels[i] = applyAlphaToPixel(pixels[i]);

                drawTransformed(pixels, x + translateX, y + translateY, width, height, 0);
            }
        } else {
            // Direct mode still goes through drawClipped, passing processAlpha as given.
            drawClipped(rgbData, offset, scanWidth, x + translateX, y + translateY, width, height, processAlpha);
        }
    }

    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public final int getColor() {
        return graphics.getColor();
    }

    /**
     * Components are taken as 0..255; larger values spill into the next channel.
     */
    public final void setRgb(int r, int g, int b) {
        graphics.setColor(r << 16 | g << 8 | b);
    }

    /**
     * Takes screen coordinates with the translation already added and draws the current Graphics
     * color made opaque.
     */
    private final void drawPoint(int x, int y) {
        if(alphaMode) {
            pixel[0] = graphics.getColor() | 0xFF000000;
            if(alpha != 0)
                if(tintRed != 0 || tintGreen != 0 || tintBlue != 0)
                    pixel[0] = tintPixel(pixel[0]);

            if(alpha != 255 && alpha != 0)
                pixel[0] = applyAlphaToPixel(pixel[0]);

            if(alpha != 0)
                drawClipped(pixel, 0, 1, x, y, 1, 1, true);
        } else {
            graphics.drawLine(x, y, x, y);
        }
    }

    /**
     * Alpha mode steps the line itself so each point goes through drawPoint's tint and alpha; the
     * direct branch lets Graphics draw it.
     */
    public final void drawLine(int x1, int y1, int x2, int y2) {
        if(alphaMode) {
            int startX = x1 + translateX;
            int startY = y1 + translateY;
            int endX = x2 + translateX;
            int endY = y2 + translateY;
            stepX = startX < endX ? 1 : -1;
            stepY = startY < endY ? 1 : -1;
            deltaX = Math.abs(endX - startX);
            deltaY = Math.abs(endY - startY);
            // steep is true when the line is wider than tall; then x moves on every step and y
            // only when the error term is not positive.
            steep = deltaX - deltaY > 0;
            if(steep) {
                // From (0, 0) to (4, 2): errorTerm 0, errorDecrement -4, errorIncrement 4, giving
                // the points (0,0), (1,1), (2,1), (3,2), (4,2).
                errorTerm = deltaX - (deltaY << 1);
                errorDecrement = -(deltaY << 1);
                errorIncrement = deltaX - deltaY << 1;
            } else {
                errorTerm = deltaY - (deltaX << 1);
                errorDecrement = -(deltaX << 1);
                errorIncrement = deltaY - deltaX << 1;
            }
            lineX = startX;
            lineY = startY;
            drawPoint(lineX, lineY);
            if(steep) {
                // Ends when x reaches endX, which x moving by stepX on every step guarantees; a
                // line with equal ends draws one point.
                while(lineX != endX)  {
                    if(errorTerm > 0) {
                        errorTerm += errorDecrement;
                        lineX += stepX;
                    } else {
                        errorTerm += errorIncrement;
                        lineX += stepX;
                        lineY += stepY;
                    }
                    drawPoint(lineX, lineY);
                }
            } else {
                 while(lineY != endY) {
                    if(errorTerm > 0) {
                        errorTerm += errorDecrement;
                        lineY += stepY;
                    } else {
                        errorTerm += errorIncrement;
                        lineX += stepX;
                        lineY += stepY;
                    }
                    drawPoint(lineX, lineY);
                }
            }
        } else {
            graphics.drawLine(x1 + translateX, y1 + translateY, x2 + translateX, y2 + translateY);
        }
    }

    /**
     * Negative sizes draw nothing. In alpha mode four one-pixel strips cover the same width+1 by
     * height+1 outline that Graphics.drawRect draws, each corner painted once so translucent
     * corners are not doubled.
     */
    public final void drawRect(int x, int y, int width, int height) {
        if(width < 0 || height < 0)
            return;
        if(alphaMode) {
            fillRect(x, y, width, 1);
            fillRect(x, y + 1, 1, height);
            fillRect(x + width, y, 1, height);
            fillRect(x + 1, y + height, width, 1);
        } else {
            graphics.drawRect(x + translateX, y + translateY, width, height);
        }
    }

    /**
     * In alpha mode one color is worked out once, copied into all 100 buffer cells, and the
     * rectangle is covered with 10x10 stamps from its top-left corner.
     */
    public final void fillRect(int x, int y, int width, int height) {
        if(alphaMode) {
            fillBuffer[0] = graphics.getColor() | 0xFF000000;
            if(alpha != 0)
                if(tintRed != 0 || tintGreen != 0 || tintBlue != 0)
                    fillBuffer[0] = tintPixel(fillBuffer[0]);

            if(alpha != 255 && alpha != 0)
                fillBuffer[0] = applyAlphaToPixel(fillBuffer[0]);

            if(alpha != 0) {
                for(int i = 0; i < fillBuffer.length; i++)
                    fillBuffer[i] = fillBuffer[0];

                int clipStartX = x + translateX < clipX ? clipX : x + translateX;
                int clipStartY = y + translateY < clipY ? clipY : y + translateY;
                int clipEndX = Math.min(x + translateX + width, clipX + clipWidth);
                int clipEndY = Math.min(y + translateY + height, clipY + clipHeight);
                // The Graphics clip is narrowed to the rectangle within the stored clip, so
                // drawClipped trims the last row and column of stamps: width 25 gives 3 columns
                // reaching 30 pixels, of which the last 5 are cut.
                graphics.setClip(clipStartX, clipStartY, clipEndX - clipStartX, clipEndY - clipStartY);
                for(int j = 0; j < width / 10 + 1; j++) {
                    for(int i = 0; i < height / 10 + 1; i++) {
                        drawClipped(fillBuffer, 0, 10, x + translateX + j * 10, y + translateY + i * 10, 10, 10, true);
                    }
                }
                // Restores the stored clip after the narrowing above.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        } else {
            graphics.fillRect(x + translateX, y + translateY, width, height);
        }
    }

    /**
     * Sizes other than 0, 1 and 2 give null.
     */
    private static final Font getFont(int sizeType) {
        switch(sizeType) {
        case 0:
            return fontSmall;

        case 1:
            return fontMedium;

        case 2:
            return fontLarge;
        }
        return null;
    }

    /**
     * An unknown size or an unloaded font leaves fontSize and the Graphics font unchanged.
     */
    public final void setFontSize(int sizeType) {
        currentFont = getFont(sizeType);
        if(currentFont != null) {
            fontSize = sizeType;
            graphics.setFont(currentFont);
        }
    }

    public final int getFontSize() {
        return fontSize;
    }

    /**
     * The anchor is applied from the string width and the fixed height of getFontHeight, and the
     * text is then drawn with TOP | LEFT, one pixel lower for every size.
     */
    public final void drawString(String text, int x, int y, int anchor) {
        applyAnchor(getStringWidth(text), getFontHeight(), anchor);
        int fontOffset = 0;
        switch(fontSize) {
        case 0:
            fontOffset = 1;
            break;

        case 1:
            fontOffset = 1;
            break;

        case 2:
            fontOffset = 1;
            break;
        }
        graphics.drawString(text, x + anchorOffsetX + translateX, y + anchorOffsetY + fontOffset + translateY, 0x10 | Graphics.LEFT);
    }

    /**
     * Fixed heights per size used for anchoring, not read from the Font; an unknown size gives 0.
     */
    public final int getFontHeight() {
        switch(fontSize) {
        case 0:
            return 18;

        case 1:
            return 20;

        case 2:
            return 24;
        }
        return 0;
    }

    /**
     * Needs the fonts from loadFonts; without them getFont returns null here.
     */
    public final int getStringWidth(String text) {
        return getFont(fontSize).stringWidth(text);
    }

    /**
     * Resets alpha to opaque and clears the tint every time alpha mode is turned on.
     */
    public final void enableAlpha() {
        pixel = new int[1];
        alpha = 255;
        spare = 0;
        tintBlue = 0;
        tintGreen = 0;
        tintRed = 0;
        alphaMode = true;
    }

    /**
     * Tint and alpha stay stored but unused until enableAlpha, which resets them.
     */
    public final void disableAlpha() {
        alphaMode = false;
    }

    public final void setTint(int r, int g, int b) {
        tintRed = toTintValue(r);
        tintGreen = toTintValue(g);
        tintBlue = toTintValue(b);
    }

    public final void setAlpha(int p) {
        alpha = p;
        if(alpha < 0)
            alpha = 0;
        if(alpha > 255)
            alpha = 255;
    }

    /**
     * Negative values are clamped to -255 and used as they are; positive ones become 65536 / (256
     * - c) - 256, so 128 gives 256, which doubles a channel in tintChannel, 255 gives 65280, and
     * anything above 255 gives 255.
     */
    private static int toTintValue(int colorValue) {
        if(colorValue < 0)
            return colorValue <= -255 ? -255 : colorValue;
        if(colorValue == 0)
            return 0;
        return colorValue <= 255 ? 65536 / (256 - colorValue) - 256 : 255;
    }

    // A phone's Graphics.drawRGB draws only what lies in the clip; MicroEmulator's writes the whole
    // rectangle into the screen image and throws where it leaves it, so the rectangle is cut here.
    private void drawClipped(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean processAlpha) {
        // The rectangle is cut to the current Graphics clip, which fillRect may have narrowed, and
        // to the screen.
        int left = Math.max(Math.max(x, graphics.getClipX()), 0);
        int top = Math.max(Math.max(y, graphics.getClipY()), 0);
        int right = Math.min(Math.min(x + w, graphics.getClipX() + graphics.getClipWidth()), maxWidth);
        int bottom = Math.min(Math.min(y + h, graphics.getClipY() + graphics.getClipHeight()), maxHeight);
        if(left < right && top < bottom)
            graphics.drawRGB(rgb, offset + (top - y) * scan + (left - x), scan, left, top, right - left, bottom - top, processAlpha);
    }

    // draws the pixels row by row, flipping and transposing them by the transform
    private final void drawTransformed(int[] sourcePixels, int x, int y, int width, int height, int transform) {
        // One row buffer is reused, each row being drawn before the next copy overwrites it.
        int[] tempBuffer = new int[width];
        switch(transform) {
        // An unknown transform draws nothing.
        default:
            break;

        case 0:
            for(int i = 0; i < height; i++) {
                System.arraycopy(sourcePixels, i * width, tempBuffer, 0, width);
                drawClipped(tempBuffer, 0, width, x, y + i, width, 1, true);
            }

            break;

        // Rows drawn bottom up: a vertical flip.
        case 1:
            for(int i = 0; i < height; i++) {
                System.arraycopy(sourcePixels, i * width, tempBuffer, 0, width);
                drawClipped(tempBuffer, 0, width, x, y + height - 1 - i, width, 1, true);
            }

            break;

        // Each row reversed: a horizontal mirror.
        case 2:
            for(int i = 0; i < height; i++) {
                System.arraycopy(sourcePixels, i * width, tempBuffer, 0, width);
                Rng.reverseArray(tempBuffer);
                drawClipped(tempBuffer, 0, width, x, y + i, width, 1, true);
            }

            break;

        // Reversed rows drawn bottom up: a half turn.
        case 3:
            for(int i = 0; i < height; i++) {
                System.arraycopy(sourcePixels, i * width, tempBuffer, 0, width);
                Rng.reverseArray(tempBuffer);
                drawClipped(tempBuffer, 0, width, x, y + height - 1 - i, width, 1, true);
            }

            break;

        // Row i becomes column i drawn top down, a transpose, so the result is height wide and
        // width tall.
        case 4:
            for(int i = 0; i < height; i++) {
                System.arraycopy(sourcePixels, i * width, tempBuffer, 0, width);
                drawClipped(tempBuffer, 0, 1, x + i, y, 1, width, true);
            }

            break;

        // Row 0 becomes the rightmost column: a quarter turn clockwise.
        case 5:
            for(int i = 0; i < height; i++) {
                System.arraycopy(sourcePixels, i * width, tempBuffer, 0, width);
                drawClipped(tempBuffer, 0, 1, x + height - 1 - i, y, 1, width, true);
            }

            break;

        // Reversed rows as columns from the left: a quarter turn counterclockwise.
        case 6:
            for(int i = 0; i < height; i++) {
                System.arraycopy(sourcePixels, i * width, tempBuffer, 0, width);
                Rng.reverseArray(tempBuffer);
                drawClipped(tempBuffer, 0, 1, x + i, y, 1, width, true);
            }

            break;

        // Reversed rows as columns from the right, so the top-left pixel ends at the bottom right.
        case 7:
            for(int i = 0; i < height; i++) {
                System.arraycopy(sourcePixels, i * width, tempBuffer, 0, width);
                Rng.reverseArray(tempBuffer);
                drawClipped(tempBuffer, 0, 1, x + height - 1 - i, y, 1, width, true);
            }

            break;
        }
    }

    /**
     * Keeps the alpha byte and tints the red, green and blue bytes separately.
     */
    private final int tintPixel(int pixel) {
        return (pixel & 0xFF000000) | tintChannel(pixel >>> 16 & 0xFF, tintRed) << 16
            | tintChannel(pixel >>> 8 & 0xFF, tintGreen) << 8
            | tintChannel(pixel & 0xFF, tintBlue);
    }

    /**
     * Adds (c + 1) * t / 256, rounded down by the shift, then clamps to 0..255: c 100 with t 256
     * gives 201, with t -128 gives 49, and with t -255 gives 0.
     */
    private static int tintChannel(int channelValue, int tintAmount) {
        if(tintAmount != 0) {
            channelValue += ((channelValue + 1) * tintAmount) >> 8;
            channelValue = channelValue > 255 ? 255 : channelValue < 0 ? 0 : channelValue;
        }
        return channelValue;
    }

    /**
     * Scales only the alpha byte by alpha / 256 and keeps the color bytes: 255 with alpha 128
     * gives 127.
     */
    private final int applyAlphaToPixel(int pixel) {
        return ((pixel & 0xFF000000) >>> 24) * alpha >> 8 << 24 | pixel & 0xFFFFFF;
    }

}
