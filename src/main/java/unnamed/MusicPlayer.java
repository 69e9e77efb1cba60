/*
 * Wraps one MMAPI Player for a sound resource, chosen by file extension, behind an integer state:
 * 0 unrealized, 1 realized, 2 prefetched, 3 started, 4 closed. Each transition method acts only
 * from its expected state and leaves the state unchanged if the Player throws, so callers step it
 * forward one call at a time. As a PlayerListener it stops a looping track when the audio device
 * is lost and restarts it when the device returns.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener
{
	private static final String[] extensions = { ".mid", ".wav", ".mp3" };
	private static final int[] types =
	{
		0, 1, 2
	};
	private static final String[] mimeTypes =
	{
		"audio/midi", "audio/x-wav", "audio/mpeg"
	};
	private static final String[] stateNames =
	{
		"UNREALIZED", "REALIZED", "PREFETCHED", "STARTED", "CLOSED"
	};
	protected String source;
	private int volume;
	private int type;
	private boolean looping;
	private boolean pausedByDevice;
	private int state;
	private Object player;
	private VolumeControl volumeControl;

	/**
	 * endOfMedia drops a one-shot track back to prefetched, which SoundManager reads as finished.
	 */
	public final void playerUpdate( final Player player, final String s, final Object o )
	{
		if( s.equals( "deviceUnavailable" ) )
		{
			if( this.looping )
			{
				this.pausedByDevice = true;
			}
			if( this.state == 3 )
			{
				this.stop();
			}
		}
		else if( s.equals( "deviceAvailable" ) )
		{
			if( this.looping && this.pausedByDevice )
			{
				if( this.state == 2 )
				{
					this.start();
				}
				this.pausedByDevice = false;
			}
		}
		else if( s.equals( "endOfMedia" ) && !this.looping )
		{
			this.state = 2;
		}
	}

	/**
	 * The type comes from the text after the last '.' (code 46), and an unknown extension returns
	 * null. A name without a '.' makes substring throw.
	 */
	public static MusicPlayer create( final String s )
	{
		final String extension = s.substring( s.lastIndexOf( 46 ) );
		int type = -1;
		for( int i = 0 ; i < MusicPlayer.extensions.length ; ++i )
		{
			if( extension.equals( MusicPlayer.extensions[i] ) )
			{
				type = MusicPlayer.types[i];
				break;
			}
		}
		if( type != -1 )
		{
			return new MusicPlayer( s, type );
		}
		return null;
	}

	private MusicPlayer( final String source, final int type )
	{
		this.source = source;
		this.type = type;
		this.looping = false;
		this.state = 0;
		this.pausedByDevice = false;
		this.volume = 100;
	}

	public final void setLooping( final boolean looping )
	{
		this.looping = looping;
	}

	public final boolean isLooping()
	{
		return this.looping;
	}

	/**
	 * An equal value is ignored. A new one is applied at once if a volume control exists;
	 * otherwise prefetch applies it later.
	 */
	public final void setVolume( final int n )
	{
		if( this.volume != n )
		{
			this.volume = Rng.clampPercent( n, 0, 100 );
			if( this.volumeControl != null )
			{
				this.volumeControl.setLevel( this.volume );
			}
		}
	}

	public final int getState()
	{
		return this.state;
	}

	public final void realize()
	{
		switch( this.state )
		{
			case 0:
			case 4:
			{
				try
				{
					// The MIME type uses the same index as the matched extension.
					this.player = Manager.createPlayer( ResourceLoader.openResource( this.source ), MusicPlayer.mimeTypes[this.type] );
					((Player)this.player).realize();
					((Player)this.player).getDuration();
					((Player)this.player).addPlayerListener( this );
					this.state = 1;
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
				}
				break;
			}
		}
	}

	public final void prefetch()
	{
		switch( this.state )
		{
			case 1:
			{
				try
				{
					((Player)this.player).prefetch();
					this.volumeControl = (VolumeControl)((Player)this.player).getControl( "VolumeControl" );
					if( this.volumeControl != null )
					{
						this.volumeControl.setLevel( this.volume );
					}
					this.state = 2;
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
				}
				break;
			}
		}
	}

	public final void start()
	{
		switch( this.state )
		{
			case 2:
			{
				// A loop count of -1 makes the Player repeat indefinitely; 1 plays it once.
				try
				{
					((Player)this.player).setLoopCount( this.looping ? -1 : 1 );
					((Player)this.player).start();
					System.currentTimeMillis();
					this.state = 3;
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
				}
				break;
			}
		}
	}

	public final void stop()
	{
		switch( this.state )
		{
			case 3:
			{
				try
				{
					((Player)this.player).stop();
					this.state = 2;
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
				}
				break;
			}
		}
	}

	public final void deallocate()
	{
		switch( this.state )
		{
			// A started player is stopped first and then falls through to the prefetched case,
			// ending in the realized state.
			case 3:
			{
				this.stop();
			}
			case 2:
			{
				try
				{
					((Player)this.player).deallocate();
					this.volumeControl = null;
					this.state = 1;
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Each case falls through down to the closing step, so close works from every state except
	 * closed itself. Afterwards, realize can create a fresh Player.
	 */
	public final void close()
	{
		switch( this.state )
		{
			case 3:
			{
				this.stop();
			}
			case 2:
			{
				this.deallocate();
			}
			case 0:
			case 1:
			{
				if( this.player != null )
				{
					((Player)this.player).removePlayerListener( this );
					((Player)this.player).close();
					this.volumeControl = null;
				}
				this.player = null;
				this.state = 4;
				break;
			}
		}
	}

	public final long getMediaTime()
	{
		return ((Player)this.player).getMediaTime();
	}
}
