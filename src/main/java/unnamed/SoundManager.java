/*
 * Static sound front end. play only records a request in pending, reusing a cached MusicPlayer by
 * source, and the game loop's update does the work. update swaps pending into current, steps
 * current through realize, prefetch and start one state per call, and closes a one-shot track once
 * it stops. init must run before any other call because it creates both vectors. While pause has
 * set suspended, every update stops the current track until resume.
 */
package unnamed;

import java.util.Vector;

public final class SoundManager
{
	private static Vector sounds;
	private static Vector queue;
	private static int volume;
	private static boolean soundEnabled;
	private static boolean musicEnabled;
	private static boolean suspended;
	private static boolean playing;
	private static MusicPlayer current;
	private static MusicPlayer pending;
	private static MusicPlayer stashed;
	private static MusicPlayer lastRequested;
	private static boolean started;

	protected static void init()
	{
		SoundManager.soundEnabled = true;
		SoundManager.suspended = false;
		SoundManager.sounds = new Vector();
		SoundManager.musicEnabled = true;
		SoundManager.queue = new Vector();
		SoundManager.volume = 100;
	}

	protected static void update()
	{
		for( int i = 0 ; i < SoundManager.sounds.size() ; ++i )
		{
			final MusicPlayer musicPlayer = (MusicPlayer)SoundManager.sounds.elementAt( i );
		}
		if( SoundManager.soundEnabled )
		{
			if( SoundManager.suspended )
			{
				stopCurrent();
			}
			if( SoundManager.pending != null )
			{
				// A different source closes the old player. Requesting the same source keeps it
				// and only restarts the stepping.
				if( SoundManager.current != null && !SoundManager.pending.source.equals( SoundManager.current.source ) )
				{
					SoundManager.current.stop();
					SoundManager.current.deallocate();
					SoundManager.current.close();
				}
				SoundManager.current = SoundManager.pending;
				SoundManager.pending = null;
				SoundManager.started = false;
			}
			// A looping track is stepped on every update, so it is restarted if it drops back to
			// prefetched. A one-shot track is stepped only until it has started.
			if( SoundManager.current != null && ( SoundManager.current.isLooping() || !SoundManager.started ) )
			{
				SoundManager.started = processTrack( SoundManager.current );
			}
			// A started one-shot track that has left state 3 has ended or stopped, so it is
			// released and current is cleared.
			if( SoundManager.current != null && !SoundManager.current.isLooping() && SoundManager.started && SoundManager.current.getState() != 3 )
			{
				SoundManager.playing = false;
				SoundManager.started = false;
				SoundManager.current.deallocate();
				SoundManager.current.close();
				SoundManager.current = null;
			}
		}
		if( SoundManager.musicEnabled )
		{
			// At most one queued track is removed per update: the first one that processTrack
			// reports as playing.
			for( int j = 0 ; j < SoundManager.queue.size() ; ++j )
			{
				if( processTrack( (MusicPlayer)SoundManager.queue.elementAt( j ) ) )
				{
					SoundManager.queue.removeElementAt( j );
					break;
				}
			}
		}
		else
		{
			SoundManager.queue.removeAllElements();
		}
	}

	/**
	 * Repeated calls do nothing until resume. Stopping also drops pending, so a request made just
	 * before the pause is discarded.
	 */
	protected static void pause()
	{
		if( !SoundManager.suspended )
		{
			stopCurrent();
			SoundManager.suspended = true;
		}
	}

	protected static void resume()
	{
		SoundManager.suspended = false;
	}

	/**
	 * Applies to every cached player; processTrack also reapplies it before each start.
	 */
	public static void setVolume( final int volume )
	{
		SoundManager.volume = Rng.clampPercent( volume, 0, 100 );
		for( int i = 0 ; i < SoundManager.sounds.size() ; ++i )
		{
			final MusicPlayer musicPlayer = (MusicPlayer)SoundManager.sounds.elementAt( i );
			musicPlayer.setVolume( SoundManager.volume );
		}
	}

	public static void setSoundEnabled( final boolean soundEnabled )
	{
		SoundManager.soundEnabled = soundEnabled;
		if( !SoundManager.soundEnabled )
		{
			stopCurrent();
		}
	}

	public static void setMusicEnabled( final boolean musicEnabled )
	{
		SoundManager.musicEnabled = musicEnabled;
		if( !SoundManager.musicEnabled )
		{
			SoundManager.queue.removeAllElements();
		}
	}

	/**
	 * Each call overwrites pending, so only the latest call before an update takes effect.
	 */
	public static void play( final String s, final boolean looping )
	{
		SoundManager.pending = null;
		for( int i = 0 ; i < SoundManager.sounds.size() ; ++i )
		{
			final MusicPlayer musicPlayer = (MusicPlayer)SoundManager.sounds.elementAt( i );
			if( musicPlayer.source.equals( s ) )
			{
				SoundManager.pending = musicPlayer;
				break;
			}
		}
		if( SoundManager.pending == null )
		{
			final MusicPlayer create = MusicPlayer.create( s );
			SoundManager.sounds.addElement( create );
			SoundManager.pending = create;
		}
		SoundManager.pending.setLooping( looping );
		SoundManager.playing = true;
		SoundManager.lastRequested = SoundManager.pending;
	}

	public static void stopCurrent()
	{
		if( SoundManager.current != null )
		{
			SoundManager.current.stop();
			SoundManager.current.deallocate();
			SoundManager.current.close();
		}
		SoundManager.playing = false;
		SoundManager.started = false;
		SoundManager.current = null;
		SoundManager.pending = null;
	}

	public static long getMediaTime()
	{
		if( SoundManager.current != null )
		{
			return SoundManager.current.getMediaTime();
		}
		return 0L;
	}

	/**
	 * Re-queues the last requested track only if it loops.
	 */
	public static final void replayLast()
	{
		if( SoundManager.lastRequested != null && SoundManager.lastRequested.isLooping() )
		{
			SoundManager.pending = SoundManager.lastRequested;
		}
	}

	public static final boolean isPlaying()
	{
		return SoundManager.playing;
	}

	/**
	 * Closes every cached player but keeps them in sounds, so a later play can realize them again.
	 */
	public static void releaseAll()
	{
		for( int i = 0 ; i < SoundManager.sounds.size() ; ++i )
		{
			final MusicPlayer musicPlayer = (MusicPlayer)SoundManager.sounds.elementAt( i );
			musicPlayer.close();
		}
		SoundManager.queue.removeAllElements();
		SoundManager.stashed = null;
		SoundManager.pending = null;
		SoundManager.current = null;
	}

	// advances the player one state per call; true once it is playing
	private static boolean processTrack( final MusicPlayer tocheck )
	{
		switch( tocheck.getState() )
		{
			// A closed player is realized again, so a cached track can be replayed after close.
			case 0:
			case 4:
			{
				tocheck.realize();
				break;
			}
			case 1:
			{
				tocheck.prefetch();
				break;
			}
			// Falls through to case 3, so the call that starts the player already returns true.
			case 2:
			{
				tocheck.setVolume( SoundManager.volume );
				tocheck.start();
			}
			case 3:
			{
				return true;
			}
		}
		return false;
	}
}
