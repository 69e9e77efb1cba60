/*
 * Static scrolling view over a TileMap. setMap and loadMap must run first, because every update
 * and draw method returns at once while hasMap is false. Each frame, updateFull or updateLimited
 * moves position toward the target Actor and then clamps it to the map or to optional bounds. An
 * axis either snaps to the target or, while its transition flag is 1, eases toward it. The draw
 * methods read position, or the separate wrapOffset, to render tiles. setTarget and setFocusX/Y
 * switch an axis to easing whenever the goal changes.
 */
package unnamed;

public final class Camera
{
	private static int viewWidth = 240;
	private static int viewHeight = 300;
	private static Actor target;
	/**
	 * 0 makes the view snap to the target on each update; 1 makes it ease until it reaches the
	 * goal or a clamp stops it.
	 */
	public static int transitionX = 0;
	private static int transitionY = 0;
	public static ScreenOffset position = new ScreenOffset();
	private static boolean frozen;
	private static boolean inactive = false;
	private static TileMap tileMap;
	private static int mapWidth;
	private static int mapHeight;
	private static boolean hasMap = false;
	public static boolean hasBounds = false;
	public static int boundsLeft;
	private static int boundsTop;
	public static int boundsRight;
	private static int boundsBottom;
	private static boolean wrapHorizontal = false;
	/**
	 * Screen offset at which the target is held: at first half the default view width (120) and
	 * half the default view height (150).
	 */
	public static int focusX = Camera.viewWidth >> 1;
	private static int focusY = Camera.viewHeight >> 1;
	/**
	 * Horizontal scroll used only by drawScrolling; setMap resets it.
	 */
	private static int wrapOffset = 0;

	public static void setMap( final TileMap tileMap2, final int width, final int height )
	{
		Camera.tileMap = tileMap2;
		Camera.viewWidth = width;
		Camera.viewHeight = height;
		Camera.wrapOffset = 0;
	}

	/**
	 * Any load failure is rethrown unchecked, carrying only the exception text. The map pixel
	 * sizes are read only after a successful load.
	 */
	public static void loadMap( final String s )
	{
		try
		{
			Camera.tileMap.load( s );
			Camera.hasMap = true;
		}
		catch( Exception ex )
		{
			throw new RuntimeException( ex.toString() );
		}
		Camera.mapWidth = Camera.tileMap.getPixelWidth();
		Camera.mapHeight = Camera.tileMap.getPixelHeight();
	}

	public static void release()
	{
		if( Camera.tileMap != null )
		{
			Camera.tileMap.release();
			Camera.hasMap = false;
		}
		// reset clears position and bounds but keeps the target, the focus and the map sizes.
		reset();
		System.gc();
	}

	public static void reset()
	{
		Camera.position.offsetY = 0;
		Camera.position.offsetX = 0;
		Camera.hasBounds = false;
		Camera.boundsRight = ( Camera.boundsLeft = 0 );
		Camera.boundsBottom = ( Camera.boundsTop = 0 );
	}

	public static void setTarget( final Actor target )
	{
		// A null target is cleared without touching the transition flags. A new, different target
		// starts easing on both axes, and any target unfreezes the camera.
		if( target == null )
		{
			Camera.target = null;
			return;
		}
		if( Camera.target != target )
		{
			Camera.transitionX = 1;
			Camera.transitionY = 1;
		}
		Camera.target = target;
		Camera.inactive = false;
		Camera.frozen = false;
	}

	public static void setBounds( final int left, final int top, final int right, final int bottom )
	{
		Camera.hasBounds = true;
		Camera.boundsLeft = left;
		Camera.boundsTop = top;
		Camera.boundsRight = right;
		Camera.boundsBottom = bottom;
	}

	/**
	 * Snaps at once and ends any easing, clamping to the map only and ignoring bounds. Example:
	 * target x 500, focusX 120, map 800, view 240 gives 380, which is inside the 0 to 560 range.
	 */
	public static void followTarget()
	{
		if( Camera.target != null )
		{
			Camera.transitionX = 0;
			Camera.transitionY = 0;
			Camera.position.offsetX = Camera.target.getPosX() - focusX;
			Camera.position.offsetX = ( ( Camera.position.offsetX <= 0 ) ? 0 : Camera.position.offsetX );
			if( Camera.position.offsetX > Camera.mapWidth - Camera.viewWidth )
			{
				Camera.position.offsetX = Camera.mapWidth - Camera.viewWidth;
			}
			Camera.position.offsetY = Camera.target.getCenterY() - focusY;
			Camera.position.offsetY = ( ( Camera.position.offsetY <= 0 ) ? 0 : Camera.position.offsetY );
			if( Camera.position.offsetY > Camera.mapHeight - Camera.viewHeight )
			{
				Camera.position.offsetY = Camera.mapHeight - Camera.viewHeight;
			}
		}
	}

	public static void setFrozen( final boolean frozen )
	{
		Camera.frozen = frozen;
	}

	public static void setWrapHorizontal( final boolean wrapHorizontal )
	{
		Camera.wrapHorizontal = wrapHorizontal;
	}

	/**
	 * Unlike updateFull, X is clamped only to the bounds, when they are set. It is never clamped
	 * to the map edges and never centred on a narrow map. Y behaves as in updateFull without
	 * bounds.
	 */
	public static void updateLimited()
	{
		if( Camera.target == null || Camera.frozen )
		{
			return;
		}
		if( !Camera.hasMap )
		{
			return;
		}
		followX();
		if( Camera.hasBounds )
		{
			if( Camera.position.offsetX < Camera.boundsLeft )
			{
				Camera.position.offsetX = Camera.boundsLeft;
				Camera.transitionX = 0;
			}
			else if( Camera.position.offsetX > Camera.boundsRight - Camera.viewWidth )
			{
				Camera.position.offsetX = Camera.boundsRight - Camera.viewWidth;
				Camera.transitionX = 0;
			}
		}
		if( Camera.mapHeight < Camera.viewHeight )
		{
			// Centres a short map: a map 200 high in a 300 view gives an offset of 50.
			Camera.position.offsetY = ( Camera.viewHeight - Camera.mapHeight ) / 2;
		}
		else
		{
			followY();
			if( Camera.position.offsetY < 0 )
			{
				Camera.position.offsetY = 0;
				Camera.transitionY = 0;
			}
			else if( Camera.position.offsetY > Camera.mapHeight - Camera.viewHeight )
			{
				Camera.position.offsetY = Camera.mapHeight - Camera.viewHeight;
				Camera.transitionY = 0;
			}
		}
		final ScreenOffset position = Camera.position;
		final int offsetX = position.offsetX;
		final ScreenOffset position2 = Camera.position;
		final int offsetY = position2.offsetY;
	}

	public static void tick()
	{
	}

	/**
	 * For each axis, a map smaller than the view is centred. Otherwise the camera follows the
	 * target and is clamped to the bounds if they are set, or else to the map. Any clamp ends
	 * easing on that axis.
	 */
	public static void updateFull()
	{
		if( Camera.target == null || Camera.frozen )
		{
			return;
		}
		if( !Camera.hasMap )
		{
			return;
		}
		if( Camera.mapWidth < Camera.viewWidth )
		{
			Camera.position.offsetX = ( Camera.viewWidth - Camera.mapWidth ) / 2;
		}
		else
		{
			followX();
			if( !Camera.hasBounds )
			{
				if( Camera.position.offsetX < 0 )
				{
					Camera.position.offsetX = 0;
					Camera.transitionX = 0;
				}
				else if( Camera.position.offsetX > Camera.mapWidth - Camera.viewWidth )
				{
					Camera.position.offsetX = Camera.mapWidth - Camera.viewWidth;
					Camera.transitionX = 0;
				}
			}
			else if( Camera.position.offsetX < Camera.boundsLeft )
			{
				Camera.position.offsetX = Camera.boundsLeft;
				Camera.transitionX = 0;
			}
			else if( Camera.position.offsetX > Camera.boundsRight - Camera.viewWidth )
			{
				Camera.position.offsetX = Camera.boundsRight - Camera.viewWidth;
				Camera.transitionX = 0;
			}
		}
		if( Camera.mapHeight < Camera.viewHeight )
		{
			Camera.position.offsetY = ( Camera.viewHeight - Camera.mapHeight ) / 2;
		}
		else
		{
			followY();
			if( !Camera.hasBounds )
			{
				if( Camera.position.offsetY < 0 )
				{
					Camera.position.offsetY = 0;
					Camera.transitionY = 0;
				}
				else if( Camera.position.offsetY > Camera.mapHeight - Camera.viewHeight )
				{
					Camera.position.offsetY = Camera.mapHeight - Camera.viewHeight;
					Camera.transitionY = 0;
				}
			}
			else if( Camera.position.offsetY < Camera.boundsTop )
			{
				Camera.position.offsetY = Camera.boundsTop;
				Camera.transitionY = 0;
			}
			else if( Camera.position.offsetY > Camera.boundsBottom - Camera.viewHeight )
			{
				Camera.position.offsetY = Camera.boundsBottom - Camera.viewHeight;
				Camera.transitionY = 0;
			}
		}
		final ScreenOffset position = Camera.position;
		final int offsetX = position.offsetX;
		final ScreenOffset position2 = Camera.position;
		final int offsetY = position2.offsetY;
	}

	/**
	 * A changed focus starts easing on X so the view glides to the new framing. Setting the same
	 * value leaves the current mode unchanged.
	 */
	public static void setFocusX( final int focusX )
	{
		if( Camera.focusX != focusX )
		{
			Camera.transitionX = 1;
		}
		Camera.focusX = focusX;
	}

	public static void setFocusY( final int focusY )
	{
		if( Camera.focusY != focusY )
		{
			Camera.transitionY = 1;
		}
		Camera.focusY = focusY;
	}

	private static void followX()
	{
		Camera.target.getPosX();
		switch( Camera.transitionX )
		{
			case 0:
			{
				Camera.position.offsetX = Camera.target.getPosX() - focusX;
				return;
			}
			case 1:
			{
				// ease towards the goal by a fifth of the distance plus a small constant step
				final int goal = ( Camera.target.getPosX() - Camera.focusX < 0 ) ? 0 : Camera.target.getPosX() - Camera.focusX;
				// The goal is floored at 0 but not capped. n2 is a fifth of the distance scaled by
				// 100, and the step is its whole part plus 2 toward the goal. Example: goal 100
				// from offset 0 gives n2 2000 and a step of 22.
				final int n2 = ( goal - Camera.position.offsetX ) * 100 / 5;
				Camera.position.offsetX += n2 / 100 + ( n2 == 0 ? 0 : ( n2 > 0 ? 2 : -2 ) );
				// The product is zero or negative once the offset has reached or passed the goal,
				// and that ends easing. A zero distance ends it at once.
				if( n2 * ( goal * 100 - Camera.position.offsetX * 100 ) <= 0 )
				{
					Camera.transitionX = 0;
					return;
				}
				break;
			}
		}
	}

	private static void followY()
	{
		Camera.target.getCenterY();
		switch( Camera.transitionY )
		{
			case 0:
			{
				Camera.position.offsetY = Camera.target.getCenterY() - focusY;
				return;
			}
			case 1:
			{
				// ease towards the goal by a fifth of the distance plus a small constant step
				final int goal = ( Camera.target.getCenterY() - Camera.focusY < 0 ) ? 0 : Camera.target.getCenterY() - Camera.focusY;
				final int n2 = ( goal - Camera.position.offsetY ) * 100 / 5;
				Camera.position.offsetY += n2 / 100 + ( n2 == 0 ? 0 : ( n2 > 0 ? 2 : -2 ) );
				if( n2 * ( goal * 100 - Camera.position.offsetY * 100 ) <= 0 )
				{
					Camera.transitionY = 0;
					return;
				}
				break;
			}
		}
	}

	/**
	 * True when nothing drives the camera or neither axis is easing.
	 */
	public static boolean isAtRest()
	{
		return ( Camera.target == null || Camera.frozen ) || ( Camera.transitionX == 0 && Camera.transitionY == 0 );
	}

	public static ScreenOffset getPosition()
	{
		return Camera.position;
	}

	/**
	 * Draws with horizontal wrap-around. The empty loop lifts a negative offset into range by
	 * adding map widths. Drawing then starts at n modulo the width, and if the view crosses the
	 * map's right edge the rest is drawn from column 0.
	 */
	public static void draw( final Painter g )
	{
		if( !Camera.hasMap )
		{
			return;
		}
		int n;
		for( n = Camera.position.offsetX ; n < 0 ; n += Camera.mapWidth )
		{

		}
		Camera.tileMap.drawTiles( g, 0, 0, ( n % Camera.mapWidth ), Camera.position.offsetY, Camera.viewWidth, Camera.viewHeight );
		// Example: map 800, view 240, offset -100 gives n 700. The first 100 pixels are drawn from
		// column 700, then 140 pixels from column 0 starting at screen x 100.
		final int n2 = n / Camera.mapWidth;
		if( ( n + Camera.viewWidth ) / Camera.mapWidth > n2 )
		{
			Camera.tileMap.drawTiles( g, Camera.mapWidth - n % Camera.mapWidth, 0, 0, Camera.position.offsetY, Camera.viewWidth - ( ( n2 + 1 ) * Camera.mapWidth - n ), Camera.viewHeight );
		}
	}

	/**
	 * n2 is the destination y. With wrapHorizontal set and the offset past mapWidth - viewWidth,
	 * the width is cut to what remains of the map, so nothing is drawn beyond its right edge.
	 */
	public static void drawClipped( final Painter g, int n, final int n2 )
	{
		if( !Camera.hasMap )
		{
			return;
		}
		if( Camera.wrapHorizontal )
		{
			if( Camera.position.offsetX > Camera.mapWidth - Camera.viewWidth )
			{
				Camera.tileMap.drawTiles( g, 0, n2, Camera.position.offsetX, Camera.position.offsetY, Camera.mapWidth - Camera.position.offsetX, Camera.viewHeight );
			}
			else
			{
				Camera.tileMap.drawTiles( g, 0, n2, Camera.position.offsetX, Camera.position.offsetY, Camera.viewWidth, Camera.viewHeight );
			}
		}
		else
		{
			Camera.tileMap.drawTiles( g, n = 0, n2, Camera.position.offsetX, Camera.position.offsetY, Camera.viewWidth, Camera.viewHeight );
		}
	}

	/**
	 * Scrolls by its own wrapOffset instead of position.offsetX. The argument is added only after
	 * drawing, so a positive value moves the view right by that much each frame.
	 */
	public static void drawScrolling( final Painter g, final int wrapOffset )
	{
		if( !Camera.hasMap )
		{
			return;
		}
		int n;
		// Once the offset reaches a full map width it is reduced by one width, and only render is
		// called for that frame.
		if( Camera.wrapOffset >= Camera.mapWidth )
		{
			Camera.wrapOffset -= Camera.mapWidth;
			Camera.tileMap.render( g, Camera.wrapOffset, Camera.position.offsetY, Camera.viewWidth, Camera.viewHeight );
		}
		else if( Camera.wrapOffset + Camera.viewWidth > Camera.mapWidth )
		{
			final int n2 = -Camera.wrapOffset + Camera.mapWidth;
			Camera.tileMap.render( g, Camera.wrapOffset, Camera.position.offsetY, n2, Camera.viewHeight );
			Camera.tileMap.drawTiles( g, n2, 0, 0, Camera.position.offsetY, Camera.wrapOffset + Camera.viewWidth - Camera.mapWidth, Camera.viewHeight );
		}
		else
		{
			// A negative offset is lifted into range here before drawing.
			while( Camera.wrapOffset < 0 )
			{
				Camera.wrapOffset += Camera.mapWidth;
			}
			final int n3 = -Camera.wrapOffset + Camera.mapWidth;
			Camera.tileMap.render( g, Camera.wrapOffset, Camera.position.offsetY, n3, Camera.viewHeight );
			if( Camera.wrapOffset + Camera.viewWidth - Camera.mapWidth > ( n = 0 ) )
			{
				Camera.tileMap.drawTiles( g, n3, 0, 0, Camera.position.offsetY, Camera.wrapOffset + Camera.viewWidth - Camera.mapWidth, Camera.viewHeight );
			}
		}
		Camera.wrapOffset += wrapOffset;
	}

	/**
	 * Passes the camera position to the map's overlay pass, with no wrap handling.
	 */
	public static void render( final Painter g )
	{
		if( !Camera.hasMap )
		{
			return;
		}
		Camera.tileMap.renderOverlay( g, Camera.position.offsetX, Camera.position.offsetY );
	}
}
