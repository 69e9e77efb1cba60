/*
 * Holds the playback fields for one animation; construction and reset() clear only the active and
 * dirty flags.
 */
package unnamed;

public final class AnimationState
{
	byte state = -1;
    int counter = 0;
    int index = 0;
    boolean active;
    boolean dirty;
    AnimationState()
    {
        reset();
    }

    final void reset()
    {
        active = false;
        dirty = false;
    }
}
