/*
 * Abstract MIDlet base that keeps the first started instance as a static singleton and passes
 * platform start, pause and destroy calls on to ResourceLoader. Subclasses supply the entry
 * GameState and may override the suspend and rotation hooks.
 */
package com.calvotor.mobile.framework;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.FeatureFlags;
import unnamed.Painter;
import unnamed.ResourceLoader;

public abstract class MFMain extends MIDlet
{
	private static MFMain fInstance = null;

	public static final MFMain getInstance()
	{
		return fInstance;
	}

	public abstract GameState getEntryGameState();

	public final void destroyApp( boolean _unconditional )
	{
		ResourceLoader.requestExit();
		System.gc();
	}

	public final void pauseApp()
	{
		ResourceLoader.pause();
	}

	public final void startApp()
	{
		// Only the first startApp call registers the instance and starts the loader, so a resume
		// after a pause does nothing here.
		if( fInstance == null )
		{
			fInstance = this;
			ResourceLoader.start();
		}
	}

	public void drawDeviceRotated( Graphics _g, int _oldWidth, int _oldHeight ) {}

	public boolean logicDeviceSuspend()
	{
		if( FeatureFlags.isPressed( 0x841 ) )
		{
			return true;
		}

		return false;
	}

	public void drawDeviceSuspend( Painter painter )
	{
		// A fixed 320 by 240 area is cleared to black, then white text is drawn once at its centre
		// and once at its bottom-left corner.
		painter.setClip( 0, 0, 320, 240 );
		painter.setColor( 0 );
		painter.fillRect( 0, 0, 320, 240 );
		painter.setFontSize( 0 );
		painter.setColor( 0xFFFFFF );
		painter.drawString("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed", 160, 120, Graphics.HCENTER|Graphics.VCENTER );
		painter.drawString("\u786e\u8ba4", 0, 240, Graphics.LEFT|Graphics.BOTTOM );
	}
}
