/*
 * Loads a timed note sequence from a binary resource and judges key presses against it while music
 * plays. create returns null if loading throws. restart resets every note, zeroes the clock and
 * starts the music; tick then converts the sound's media time into clock ticks, judges only the
 * note at eventIndex against the listener's beat window and reports hits and misses back to the
 * listener. render asks the listener to draw every note relative to the clock.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class RhythmTrack
{



// Note types and sequence data
	private AnimationState[]	events	= null;
	private String	musicPath;
	private int		eventCount		= 0;
	private int		clock;
	/**
	 * Next unjudged note; every note before it has been hit or missed.
	 */
	private int		eventIndex;
	private RhythmStage listener;

// Media time units per clock tick
	private int		timeDivisor		= 0;
	
	public final int getTimeDivisor()
	{
		return this.timeDivisor;
	}
	private RhythmTrack()
	{
	}
	
	public static RhythmTrack create(String path, String musicPath, RhythmStage listener)
	{
		RhythmTrack o = new RhythmTrack();
		if (o.load(path, musicPath, listener))
		{
			return o;
		}
		return null;
	}
	
	private boolean load(String path, String musicPath, RhythmStage listener)
	{
		boolean success = true;
		this.musicPath	= musicPath;
		this.listener	= listener;
		DataInputStream instream = null;
		try
		{
			InputStream stream = ResourceLoader.openResource(path);
			instream = new DataInputStream(stream);
			
			
// Read the header
			instream.readInt();
			// Header: an ignored int, the note count, an ignored UTF string, then the time
			// divisor; each note record is a key byte, a time int and an ignored int.
			eventCount = instream.readInt();
			instream.readUTF();
			
			timeDivisor = instream.readInt();
			
			this.events = new AnimationState[eventCount];
			for (int n = 0; n < events.length; n++)
			{
				events[n] = new AnimationState();
				events[n].state	= instream.readByte();
				events[n].counter	= instream.readInt();
				instream.readInt();
			}
			instream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			success = false;
		}
		finally
		{
			if (instream != null)
			{
				try
				{
					instream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return success;
	}
	
	public final void restart()
	{
		for (int n = 0; n < events.length; n++)
		{
			events[n].reset();
		}
		clock		= 0;
		eventIndex	= 0;
		SoundManager.stopCurrent();
		SoundManager.play(musicPath, false);
	}
	public final void tick()
	{
		// With the sound stopped the clock keeps its last value; media time 12000 over divisor 500
		// gives clock 24.
		if(SoundManager.isPlaying())
			clock = (int)(SoundManager.getMediaTime() / timeDivisor);
		
// Have all notes been processed?
		if (eventIndex >= events.length)
		{
// Wait for the music to end as well
			if(!SoundManager.isPlaying())
				listener.nextTrack();
			// After the last note, nextTrack is requested on each tick once the music has stopped.
			return;
		}
		
		
		
// Can we possibly hit?
		if (clock > events[eventIndex].counter - listener.getBeatSpan() &&
				clock < events[eventIndex].counter + listener.getBeatSpan())
		{
// Try to hit note
			if (listener.pressedKeyIndex() == events[eventIndex].state)
			{
				// The hit clock is stored for drawing; onHit gets the signed offset, e.g. clock 98
				// on note 100 gives -2.
				events[eventIndex].index = clock;
				listener.onHit(clock - events[eventIndex].counter, events[eventIndex].state);
				events[eventIndex].active = true;
				eventIndex++;
				return;
			}
			
			
// Wrong, miss it
			else if (listener.pressedKeyIndex() != -1)
			{
				// Any other key inside the window misses the note; -1 means no key, leaving the
				// note waiting.
				listener.onMiss();
				events[eventIndex].dirty = true;
				eventIndex++;
				return;
			}
		}
		else if (clock > events[eventIndex].counter + listener.getBeatSpan())
		{
			// With counter 100 and span 5, presses count at clocks 96 to 104, clock 105 matches
			// neither branch, and clock 106 is a miss.
			listener.onMiss();
			events[eventIndex].dirty = true;
			eventIndex++;
		}
	}
	public final void render(Painter g)
	{
		for (int n = 0; n < events.length; n++)
		{
			// Positions are passed as distances from the current clock, including a hit note's
			// recorded hit time.
			listener.drawLane(g, events[n].counter - clock, events[n].state, events[n].active, events[n].index - clock, events[n].dirty);
		}
	}
}
