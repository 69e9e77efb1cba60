package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class RhythmTrack
{



// Note types and sequence data
	private RhythmEvent[]	events	= null;
	private String	musicPath;
	private int		eventCount		= 0;
	private int		clock;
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
			InputStream stream = ResourceLoader.open(path);
			instream = new DataInputStream(stream);
			
			
// Read the header
			instream.readInt();
			eventCount = instream.readInt();
			instream.readUTF();
			
			timeDivisor = instream.readInt();
			
			this.events = new RhythmEvent[eventCount];
			for (int n = 0; n < events.length; n++)
			{
				events[n] = new RhythmEvent();
				events[n].type	= instream.readByte();
				events[n].time	= instream.readInt();
				instream.readInt();
			}
			instream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			success = false;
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
		if(SoundManager.isPlaying())
			clock = (int)(SoundManager.getMediaTime() / timeDivisor);
		
// Have all notes been processed?
		if (eventIndex >= events.length)
		{
// Wait for the music to end as well
			if(!SoundManager.isPlaying())
				listener.nextTrack();
			return;
		}
		
		
		
// Can we possibly hit?
		if (clock > events[eventIndex].time - listener.getBeatSpan() &&
				clock < events[eventIndex].time + listener.getBeatSpan())
		{
// Try to hit note
			if (listener.pressedKeyIndex() == events[eventIndex].type)
			{
				events[eventIndex].position = clock;
				listener.onHit(clock - events[eventIndex].time, events[eventIndex].type);
				events[eventIndex].hit = true;
				eventIndex++;
				return;
			}
			
			
// Wrong, miss it
			else if (listener.pressedKeyIndex() != -1)
			{
				listener.onMiss();
				events[eventIndex].missed = true;
				eventIndex++;
				return;
			}
		}
		else if (clock > events[eventIndex].time + listener.getBeatSpan())
		{
			listener.onMiss();
			events[eventIndex].missed = true;
			eventIndex++;
		}
	}
	public final void render(Painter g)
	{
		for (int n = 0; n < events.length; n++)
		{
			listener.drawLane(g, events[n].time - clock, events[n].type, events[n].hit, events[n].position - clock, events[n].missed);
		}
	}
}
