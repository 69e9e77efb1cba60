/*
 * load decodes an image from a stream and takes its top-left pixel as the colour to treat as
 * transparent. create makes a blank mutable image with a Painter clipped to its full size; only
 * created images have a Painter.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteImage
{


	protected Image image;
	private Painter graphics;
	private int transparentColor;
	private int colorKey;


	private SpriteImage()
	{

	}


	public static final SpriteImage load( InputStream in )
	{
		SpriteImage spriteImage;
		Image image = null;
		spriteImage = null;

		try
		{
			image = Image.createImage( in );
			spriteImage = new SpriteImage();
			int[] buf = new int[ 4 ];
			image.getRGB( buf, 0, 1, 0, 0, 1, 1 );
			spriteImage.transparentColor = buf[ 0 ];
			// Clearing the alpha byte gives a fully transparent key, e.g. 0xFFFF00FF becomes
			// 0x00FF00FF.
			spriteImage.colorKey = spriteImage.transparentColor & 0x00FFFFFF;
			spriteImage.image = image;
		}
		catch ( Exception exc )
		{
			// Any decode failure yields null, so callers must check the result.
			spriteImage = null;
		}
		return spriteImage;
	}


	public static final SpriteImage create( int w, int h )
	{
		SpriteImage spriteImage = new SpriteImage();
		spriteImage.image = Image.createImage( w, h );
		spriteImage.graphics = Painter.create( spriteImage.image.getGraphics(), w, h );
		spriteImage.graphics.setClip( 0, 0, w, h );
		return spriteImage;
	}


	public final Painter getGraphics()
	{
		return this.graphics;
	}


	public final int getWidth()
	{
		return this.image.getWidth();
	}


	public final int getHeight()
	{
		return this.image.getHeight();
	}


	public final void readPixels( int[] buffer, int i, int width, int x, int y, int w, int h )
	{
		this.image.getRGB( buffer, i, width, x, y, w, h );

		// Every entry of buffer is checked, and each match of the transparent colour is replaced
		// with the key.
		for ( int q = 0; q < buffer.length; q++ )
		{
			if ( this.transparentColor == buffer[ q ] )
			{
				buffer[ q ] = this.colorKey;
			}
		}
	}

}
