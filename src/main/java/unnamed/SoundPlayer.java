/*
 * Wraps one MIDP media Player for a resource file with its own state number: 0 unrealized, 1
 * realized, 2 prefetched, 3 started, 4 closed. Each step method acts only in its expected state
 * and moves one step: realize 0/4→1, prefetch 1→2, startPlayback 2→3 and pausePlayback 3→2.
 * deallocate takes 2/3 back to 1, and close ends in 4. A failed step prints the exception and
 * keeps the state, so the caller may try again on a later call. As the player's listener it reacts
 * to device loss and end of media.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    /**
     * EXTENSIONS, TYPES and MIME_TYPES are parallel: index i maps an extension to a type, and that
     * type indexes the MIME type.
     */
    private static final String[] EXTENSIONS;
    private static final int[] TYPES;
    private static final String[] MIME_TYPES;
    protected String fileName;
    private int volume;
    private boolean looping;
    private int type;
    private boolean deviceUnavailable;
    private int state;
    private Object player;
    private VolumeControl volumeControl;
	
	/**
	 * A looping player remembers device loss and is restarted when the device returns if it is
	 * still prefetched. At end of media a non-looping player drops to state 2, which signals its
	 * owner that it has finished.
	 */
	public final void playerUpdate(final Player player, final String s, final Object o) {
        if (s.equals("deviceUnavailable")) {
            if (looping) {
                deviceUnavailable = true;
            }
            if (state == 3) {
                pausePlayback();
            }
            return;
        }
        if (s.equals("deviceAvailable")) {
            if (looping && deviceUnavailable) {
                if (state == 2) {
                    startPlayback();
                }
                deviceUnavailable = false;
            }
            return;
        }
        if (s.equals("endOfMedia")) {
            if (!looping) {
                state = 2;
            }
        }
    }

    /**
     * The extension runs from the last '.' inclusive, e.g. "title.mid" gives ".mid", type 0 and
     * "audio/midi"; an unlisted extension returns null.
     */
    public static SoundPlayer create(final String s) {
        int found = -1;
        final String extension = s.substring(s.lastIndexOf(46));
        for (int i = 0; i < SoundPlayer.EXTENSIONS.length; ++i) {
            if (extension.equals(SoundPlayer.EXTENSIONS[i])) {
                found = SoundPlayer.TYPES[i];
                break;
            }
        }
        if (found != -1) {
            return new SoundPlayer(s, found);
        }
        return null;
    }

    private SoundPlayer(final String fileName, final int type) {
        this.fileName = fileName;
        this.type = type;
        this.looping = false;
        this.state = 0;
        this.deviceUnavailable = false;
        this.volume = 100;
    }

    public final void setLooping(final boolean looping) {
        this.looping = looping;
    }

    public final boolean isLooping() {
        return this.looping;
    }

    /**
     * The check compares before clamping, so any new value is clamped. The level reaches the
     * device only once a VolumeControl exists, i.e. after prefetch.
     */
    public final void setVolume(final int n) {
        if (this.volume != n) {
            this.volume = RandomUtil.clamp(n, 0, 100);
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(this.volume);
            }
        }
    }
	
	public final int getState() {
        return this.state;
    }

    public final void realize() {
        switch (this.state) {
            case 0:
            case 4: {
                try {
					// Creates and realizes the player and registers this listener. On failure a
					// partly built player is closed and the state stays 0 or 4.
					this.player = Manager.createPlayer(AppLifecycle.openResource(this.fileName), SoundPlayer.MIME_TYPES[this.type]);
                    ((Player)(this.player)).realize();
                    ((Player)(this.player)).getDuration();
                    ((Player)(this.player)).addPlayerListener(this);
                    this.state = 1;
                    return;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    if (this.player != null) {
                        ((Player)(this.player)).close();
                        this.player = null;
                    }
                    return;
                }
            }
        }
    }

    public final void prefetch() {
        switch (this.state) {
            case 1: {
                try {
                    ((Player)(this.player)).prefetch();
                    // The control may be absent, in which case the volume is only stored.
                    this.volumeControl = (VolumeControl)((Player)(this.player)).getControl("VolumeControl");
                    if (this.volumeControl != null) {
                        this.volumeControl.setLevel(this.volume);
                    }
                    this.state = 2;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
    }

    public final void startPlayback() {
        switch (this.state) {
            case 2: {
                try {
                    ((Player)(this.player)).setLoopCount(this.looping ? -1 : 1);
                    ((Player)(this.player)).start();
                    System.currentTimeMillis();
                    this.state = 3;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
    }

    public final void pausePlayback() {
        switch (this.state) {
            case 3: {
                try {
                    ((Player)(this.player)).stop();
                    this.state = 2;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
    }

    public final void deallocate() {
        switch (this.state) {
            case 2:
            case 3: {
                // A started player is stopped first so deallocate runs from prefetched. It then
                // ends in state 1, from which prefetch can resume.
                if (this.state == 3) {
                    this.pausePlayback();
                }
                try {
                    ((Player)(this.player)).deallocate();
                    this.volumeControl = null;
                    this.state = 1;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
    }

    public final void close() {
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (this.state == 3) {
                    this.pausePlayback();
                }
                // Close steps down through pause and deallocate before closing. State 4 lets
                // realize build a new player later.
                if (this.state == 2 || this.state == 3) {
                    this.deallocate();
                }
                if (this.player != null) {
                    ((Player)(this.player)).removePlayerListener(this);
                    ((Player)(this.player)).close();
                    if (this.volumeControl != null) {
                        this.volumeControl = null;
                    }
                }
                this.player = null;
                this.state = 4;
                break;
            }
        }
    }

    static {
        EXTENSIONS = new String[] { ".mid", ".wav", ".mp3" };
        TYPES = new int[] { 0, 1, 2 };
        final String[] array = new String[3];
        array[0] = "audio/midi";
        array[1] = "audio/x-wav";
        array[2] = "audio/mpeg";
        MIME_TYPES = array;
        final String[] array2 = new String[5];
        array2[0] = "UNREALIZED";
        array2[1] = "REALIZED";
        array2[2] = "PREFETCHED";
        array2[3] = "STARTED";
        array2[4] = "CLOSED";
    }
}
