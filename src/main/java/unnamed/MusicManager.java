/*
 * Controls music through a cache of SoundPlayer objects, one per file name. play() only queues a
 * pending player. update(), called repeatedly, swaps the pending player in and steps the current
 * one one state per call through realize, prefetch and start. It then closes a non-looping track
 * once it leaves the started state. stop, pause and setEnabled(false) close the current player and
 * drop the pending one.
 */
package unnamed;

import java.util.Vector;

public final class MusicManager {
    private static int volume = 0;
    private static boolean enabled;
    private static Vector sounds;
    private static boolean playing;
    private static SoundPlayer current;
    private static SoundPlayer lastRequested;
    private static SoundPlayer pending;
    private static boolean paused;
    private static boolean started;
	
	protected static void init() {
		enabled = true;
        paused = false;
        sounds = new Vector();
        volume = 100;
	}

    protected static void update() {
        for (int i = 0; i < MusicManager.sounds.size(); ++i) {
            MusicManager.sounds.elementAt(i);
        }
        if (!enabled) {
            return;
        }
        // While paused, every update calls stop, which also discards any pending request before it
        // can be swapped in.
        if (paused) {
            stop();
        }
        if (MusicManager.pending != null) {
            // When pending is the same file, the cached object is reused as is instead of being
            // closed.
            if (MusicManager.current != null && !MusicManager.pending.fileName.equals(MusicManager.current.fileName)) {
                MusicManager.current.pausePlayback();
                MusicManager.current.deallocate();
                MusicManager.current.close();
            }
            MusicManager.current = MusicManager.pending;
            MusicManager.pending = null;
            MusicManager.started = false;
        }
        // Looping players are stepped on every update, so one dropped back to prefetched (e.g. by
        // a device-unavailable pause) is started again. Non-looping ones are stepped only until
        // started.
        if (MusicManager.current != null && (MusicManager.current.isLooping() || !MusicManager.started)) {
            // advances the player one step towards playing
            switch (MusicManager.current.getState()) {
                case 0:
                case 4: {
                    MusicManager.current.realize();
                    MusicManager.started = false;
                    break;
                }
                case 1: {
                    MusicManager.current.prefetch();
                    MusicManager.started = false;
                    break;
                }
                // Falls through into case 3, so started is set right after startPlayback is
                // called.
                case 2: {
                    MusicManager.current.setVolume(MusicManager.volume);
                    MusicManager.current.startPlayback();
                }
                case 3: {
                    MusicManager.started = true;
                    break;
                }
                default: {
                    MusicManager.started = false;
                    break;
                }
            }
        }
        // Example: a non-looping track reaches end of media, its state becomes 2, and the next
        // update closes it and clears playing.
        if (MusicManager.current != null && !MusicManager.current.isLooping() && MusicManager.started && MusicManager.current.getState() != 3) {
            MusicManager.playing = false;
            MusicManager.started = false;
            MusicManager.current.pausePlayback();
            MusicManager.current.deallocate();
            MusicManager.current.close();
            MusicManager.current = null;
        }
    }

    /**
     * The guard makes repeated pause calls cheap; resume only clears the flag, so music comes back
     * only through play or replayLast.
     */
    protected static void pause() {
        if (!MusicManager.paused) {
            stop();
            MusicManager.paused = true;
        }
    }

    protected static void resume() {
        MusicManager.paused = false;
    }

    public static void setVolume(final int level) {
        // Clamps to 0..100 (e.g. 150 becomes 100) and pushes the level to every cached player, not
        // just the current one.
        MusicManager.volume = RandomUtil.clamp(level, 0, 100);
        final int size = MusicManager.sounds.size();
        for (int i = 0; i < size; ++i) {
            ((SoundPlayer)MusicManager.sounds.elementAt(i)).setVolume(MusicManager.volume);
        }
    }

    public static void setEnabled(final boolean enabled) {
        MusicManager.enabled = enabled;
        if (!enabled) {
            stop();
        }
    }

    /**
     * Looks up the cache by exact file name and creates and caches a new player on a miss; the
     * request takes effect on the next update.
     */
    public static void play(final String name, final boolean loop) {
        MusicManager.pending = null;
        int i = 0;
        while (i < MusicManager.sounds.size()) {
            final SoundPlayer sound = (SoundPlayer)MusicManager.sounds.elementAt(i);
            if (sound.fileName.equals(name)) {
                MusicManager.pending = sound;
                break;
            }
            ++i;
        }
        if (MusicManager.pending == null) {
            final SoundPlayer created = SoundPlayer.create(name);
            MusicManager.sounds.addElement(created);
            MusicManager.pending = created;
        }
        MusicManager.pending.setLooping(loop);
        MusicManager.playing = true;
        MusicManager.lastRequested = MusicManager.pending;
    }

    public static void stop() {
        if (MusicManager.current != null) {
            MusicManager.current.pausePlayback();
            MusicManager.current.deallocate();
            MusicManager.current.close();
        }
        MusicManager.playing = false;
        MusicManager.started = false;
        MusicManager.current = null;
        MusicManager.pending = null;
    }

    /**
     * Only a looping last request is re-queued; a one-shot sound is not replayed.
     */
    public static final void replayLast() {
        if (MusicManager.lastRequested != null && MusicManager.lastRequested.isLooping()) {
            MusicManager.pending = MusicManager.lastRequested;
        }
    }

    public static final boolean isPlaying() {
        return MusicManager.playing;
    }

    /**
     * Closes every cached player but keeps them in the vector, so a later play can reopen them.
     */
    public static void releaseAll() {
        for (int i = 0; i < MusicManager.sounds.size(); ++i) {
            ((SoundPlayer)MusicManager.sounds.elementAt(i)).close();
        }
        MusicManager.pending = null;
        MusicManager.current = null;
    }
}
