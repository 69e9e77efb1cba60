/*
 * Wraps a MIDP Graphics for a fixed 176 by 208 surface, with a clip rectangle clamped to that
 * surface and an offset added to every drawing coordinate. Anchored positions are shifted through
 * computeAnchor, which writes the shared static anchorX and anchorY that the caller reads straight
 * afterwards. Fonts are cached in static fields by initFonts, which must run before setFont or
 * text measuring can find a font. drawSpriteTransformed draws part of an image by clipping to the
 * destination and shifting the whole image, with DirectGraphics applying any flip or rotation.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// An interface to abstract graphics functions to manipulate graphics such as images and the screen. 
public final class GameGraphics {
	
	// Variables
	private int height;	// The height of the drawable screen area in pixels.
	private int width;	// The width of the drawable screen area in pixels.
	
	/**
	 * Creates the shared fonts on the first call only.
	 */
	protected static void initFonts() {
		if (GameGraphics.smallFont == null) {
			GameGraphics.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			GameGraphics.plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			GameGraphics.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		}
	}
	
	private static Font smallFont;
	private static Font plainFont;
	private static Font largeFont;
	private int fontSize;
	private Font currentFont;
	
	private Graphics graphics;
	
	/**
	 * Shared scratch output of computeAnchor, valid only until the next anchored draw.
	 */
	private static int anchorX = 0;
	private static int anchorY = 0;
	private int clipX;	// The X position offset of the clipping rectangle in pixels.
	private int clipY;	// The Y position offset of the clipping rectangle in pixels.
	private int clipHeight;		// The height of the clipping rectangle in pixels.
	private int clipWidth;		// The width of the clipping rectangle in pixels.
	private int offsetX;	// The X offset in pixels to be applied to all drawing operations.
	private int offsetY; // The Y offset in pixels to be applied to all drawing operations.
	
	private GameGraphics() { 
	}
	
	/**
	 * The w and h arguments are not read; the size is fixed at 176 by 208 and the clip starts as
	 * the whole surface.
	 */
	protected static final GameGraphics create(Graphics graphics, int w, int h) {
		GameGraphics gfx = new GameGraphics();
		gfx.graphics = graphics;
		
		gfx.width = 176;
		gfx.height = 208;
		
		gfx.clipX = 0;
		gfx.clipY = 0;
		
		gfx.clipWidth = gfx.width;
		gfx.clipHeight = gfx.height;

		// Before initFonts no font is found, so the underlying font is left unchanged.
		gfx.setFont(GameGraphics.FONT_SMALL);
		
		gfx.offsetX = 0;
		gfx.offsetY = 0;
		
		return gfx;
	}
	
	/**
	 * Folds the offset into the clip origin and zeroes the offset; dx and dy are not read.
	 * Example: clipX 10 with offsetX 5 becomes clipX 15 with offsetX 0.
	 */
	public void clipToOffset(int dx, int dy) {
		int oldOffsetX = offsetX;
		int oldOffsetY = offsetY;
		
		this.offsetX = 0;
		this.offsetY = 0;

		setClip(clipX + oldOffsetX, clipY + oldOffsetY, clipWidth, clipHeight);
	}
	
	public void setClip(int x, int y, int w, int h) {
		// x and y are relative to the offset; the result is clamped to the surface, and its size
		// is never negative. Example: with offset 0, setClip(-10, 0, 50, 300) gives a clip at 0,0
		// that is 40 wide and 208 tall.
		clipX = x + offsetX;
		clipY = y + offsetY;
		
		int right = clipX + w;
		int bottom = clipY + h;
		
		if (clipX < 0) clipX = 0;
		if (clipY < 0) clipY = 0;
		if (right > width) right = width;
		if (bottom > height) bottom = height;
		
		if (right < clipX) right = clipX;
		if (bottom < clipY) bottom = clipY;
		
		clipWidth = (right - clipX);
		clipHeight = (bottom - clipY);

		graphics.setClip(clipX, clipY, clipWidth, clipHeight); // Update the JME's graphics clipping rectangle.
	}
	
	public final int getTopGap() {
		// Top of the clip measured in offset coordinates.
		return clipY - offsetY;
	}
	
	public final int getClipHeight() {
		return clipHeight;
	}
	
	/**
	 * clipX and clipY are destination coordinates that shadow the fields; the anchor uses the full
	 * image size.
	 */
	public void drawSprite(ImageWrapper image, int clipX, int clipY, int anchor) {
		computeAnchor(image.getWidth(), image.getHeight(), anchor);
		
		graphics.drawImage(image.image, clipX + anchorX + offsetX, clipY + anchorY + offsetY, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * transforms maps a transform from 0 to 7 to a code: bit 0 swaps the axes, bit 1 mirrors the
	 * source X and bit 2 mirrors the source Y; the code then indexes rotations for the
	 * DirectGraphics manipulation.
	 */
	private final static short[] rotations = new short[]{0, 90, 8192, 16474, 16384, 16654, 180, 270};
	private final static byte[] transforms = new byte[] { 0, 4, 2, 6, 3, 7, 1, 5 };
	
	public void drawSpriteTransformed(ImageWrapper image, int srcX, int srcY, int srcW, int srcH, int transform, int clipX, int clipY, int anchor) {
		// Transforms above 3 swap width and height when anchoring.
		if (transform <= 3)
			computeAnchor(srcW, srcH, anchor);
		else
			computeAnchor(srcH, srcW, anchor);
		
		int destX = clipX + anchorX + offsetX;
		int destY = clipY + anchorY + offsetY;

		byte dx = transforms[transform];
		
		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
		int w = image.getWidth();
		int h = image.getHeight();
		
		// Mirrors the source rectangle inside the image. Example: image width 30, srcX 2 and srcW
		// 7 give srcX 21.
		if ((dx & 2) > 0) srcX = (w - srcX) - srcW;
		if ((dx & 4) > 0) srcY = (h - srcY) - srcH;
		
		if ((dx & 1) > 0) {
			int tmp = srcY;
			srcY = srcX;
			srcX = w - srcY - srcW;
			
			// With the axes swapped, the destination box is srcH wide and srcW tall.
			graphics.setClip(Math.max(destX, this.clipX), Math.max(destY, this.clipY), Math.min(destX + srcH, this.clipX + this.clipWidth)
					- Math.max(destX, this.clipX), Math.min(destY + srcW, this.clipY + this.clipHeight)
					- Math.max(destY, this.clipY));
			dg.drawImage(image.image, destX - tmp, destY - srcX, 0, rotations[dx]);
		} else {
			// Limits drawing to the destination box inside the clip, then places the whole image
			// so the source rectangle lands in that box.
			graphics.setClip(Math.max(destX, this.clipX), Math.max(destY, this.clipY), Math.min(destX + srcW, this.clipX + this.clipWidth)
					- Math.max(destX, this.clipX), Math.min(destY + srcH, this.clipY + this.clipHeight)
					- Math.max(destY, this.clipY));
			dg.drawImage(image.image, destX - srcX, destY - srcY, 0, rotations[dx]);
		}
	
		// Restores the stored clip so later draws are not cut to this sprite's box.
		graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
	}
	
	private static void computeAnchor(int w, int h, int anchor) {
		// HCENTER wins over RIGHT and VCENTER over BOTTOM. Example: a centred width of 7 gives
		// anchorX -3.
		anchorX = anchorY = 0;
		
		if ((anchor & Graphics.HCENTER) != 0) anchorX -= w >> 1;
		else
		if ((anchor & Graphics.RIGHT) != 0) anchorX -= w;
		
		if ((anchor & Graphics.VCENTER) != 0) anchorY -= h >> 1;
		else
		if ((anchor & Graphics.BOTTOM) != 0) anchorY -= h;
	}

	public void drawRgb(int[] buffer, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha) {
		x += offsetX;
		y += offsetY;
		
		graphics.drawRGB(buffer, offset, scanlength, x, y, w, h, processAlpha);
	}

	public void setColor(int c) {
		graphics.setColor(c);
	}

	public int getColor() {
		return graphics.getColor();
	}

	public void setRgb(int r, int g, int b) {
		// Packs the channels into 0xRRGGBB; 255, 128 and 0 give 0xFF8000.
		int c = ((r << 16) | (g << 8) | b);
		graphics.setColor(c);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
	}

	public void drawRectOutline(int x, int y, int w, int h) {
		// Negative sizes draw nothing.
		if (w < 0 || h < 0) 
			return;
		
		graphics.drawRect(x + offsetX, y + offsetY, w, h);
	}

	public void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x + offsetX, y + offsetY, w, h);
	}
	
	private static final Font fontForSize(int fontSize) {
		// Null for an unknown size or before initFonts.
		Font font = null;
		
		switch (fontSize) {
		case GameGraphics.FONT_SMALL:
			font = GameGraphics.smallFont;
			break;
			
		case GameGraphics.FONT_MEDIUM:
			font = GameGraphics.plainFont;
			break;
			
		case GameGraphics.FONT_LARGE:
			font = GameGraphics.largeFont;
			break;
		}
		
		return font;
	}
	
	public void setFont(int fontSize) {
		Font font = fontForSize(fontSize);
		currentFont = font;
		
		// An unknown size nulls currentFont but leaves fontSize and the graphics font unchanged.
		if (currentFont != null) {
			this.fontSize = fontSize;
			graphics.setFont(currentFont);
		}
	}

	public int getFontSize() {
		return fontSize;
	}

	public void drawText(String text, int clipX, int clipY, int anchor) {
		int textWidth = getTextWidth(text);
		
		// Anchoring uses the fixed heights from getFontHeight, not the font's own metrics.
		computeAnchor(textWidth, getFontHeight(), anchor);

		// Every size shifts text down by one pixel.
		int lineSpacing = 0;
		
		switch (fontSize) {
		case GameGraphics.FONT_SMALL:
			lineSpacing = 1;
			break;
			
		case GameGraphics.FONT_MEDIUM:
			lineSpacing = 1;
			break;
			
		case GameGraphics.FONT_LARGE:
			lineSpacing = 1;
			
			break;
		}
		
		graphics.drawString(text, clipX + anchorX + offsetX, clipY + anchorY + lineSpacing + offsetY, Graphics.LEFT | Graphics.TOP);
	}

	public int getFontHeight() {
		// Fixed pixel heights per size; 0 for any other value.
		switch (fontSize) {
		case GameGraphics.FONT_SMALL:
			return 13;
			
		case GameGraphics.FONT_MEDIUM:
			return 17;
			
		case GameGraphics.FONT_LARGE:
			return 17;
		}
		
		return 0;
	}

	public int getTextWidth(String text) {
		// Needs initFonts to have run, since the cached font is dereferenced.
		Font font = fontForSize(fontSize);
		
		return font.stringWidth(text);
	}

	public static final int FONT_SMALL = 0;
	public static final int FONT_MEDIUM = 1;
	public static final int FONT_LARGE = 2;
}
