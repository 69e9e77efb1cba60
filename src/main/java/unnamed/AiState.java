/*
 * Tracks one entity's animation cursor and draws it through a ResourceFile. All state lives in a
 * twelve-slot short array. Index 0 is the column, 1 the row and 2 the frame. Index 4 counts ticks
 * on the current frame, 5 is a count, 6 and 9 are flags that pause stepping or hide drawing, 7 is
 * the done flag, 8 the hold-at-end flag, and 10 and 11 the draw position. Setters cascade:
 * setColumn resets the row, and setRow resets the frame, which clears the timing flags. advance
 * steps the frame once per call using durations from the level, and draw or drawAt renders the
 * current frame with the image slots.
 */
package unnamed;

public final class AiState {
    private short[] values;
    private ImageWrapper[] slots;
    private ResourceFile level;

    public AiState(ResourceFile level) {
        this.values = new short[12];
        this.level = level;
        // The slot array is sized from the level, so setSlot indexes must stay below
        // getSlotCount().
        this.slots = new ImageWrapper[level.getSlotCount()];
    }

    /**
     * After release, every method that reads the array or the level throws NullPointerException.
     */
    public final void release() {
        this.values = null;
        this.slots = null;
        this.level = null;
    }

    public final ResourceFile getLevel() {
        return this.level;
    }

    public final void setSlot(int index, ImageWrapper image) {
        this.slots[index] = image;
    }

    public final void setColumn(int column) {
        this.values[0] = (short)column;
        this.setRow(0);
    }

    public final void setRow(int row) {
        this.values[1] = (short)row;
        this.setFrame(0);
    }

    public final int getRow() {
        return this.values[1];
    }

    /**
     * Starting a frame clears the tick counter, the done flag and both pause flags, and
     * setReverse(false) makes the animation hold its last frame.
     */
    public final void setFrame(int frame) {
        this.values[2] = (short)frame;
        this.values[4] = 0;
        this.values[7] = 0;
        this.values[6] = 0;
        this.values[9] = 0;
        this.setReverse(false);
    }

    public final int getFrame() {
        return this.values[2];
    }

    public final int computeIndex() {
        return this.level.getTileIndex(this.values[0], this.values[1], this.values[2]);
    }

    public final boolean isActive() {
        return this.values[7] != 0;
    }

    /**
     * Storing 0 for true lets advance wrap back to frame 0; storing 1 for false makes it stop on
     * the last frame.
     */
    public final void setReverse(boolean reverse) {
        this.values[8] = (short)(reverse ? 0 : 1);
    }

    public final void setCount(int count) {
        this.values[5] = (short)count;
    }

    public final int getCount() {
        return this.values[5];
    }

    public final void setLooping(boolean looping) {
        this.values[6] = (short)(looping ? 1 : 0);
    }

    public final int computeNext() {
        int index = this.level.getTileIndex(this.values[0], this.values[1], this.values[2]);
        return this.level.getFrameBase(this.values[0], index);
    }

    public final short[][] buildTiles(int x, int y, int extra) {
        return this.level.buildFrame(this.values[0], this.values[1], this.values[2], x, y, extra, this.values[5]);
    }

    public final void draw(GameGraphics g) {
        this.drawAt(g, this.values[10], this.values[11]);
    }

    /**
     * A frame with duration d lasts d + 1 calls, because the counter climbs 0..d and the step
     * happens on the call that finds it at d. With 4 frames and hold set, leaving frame 3 puts the
     * cursor back on 3 with the counter at d and index 7 set, so isActive turns true and later
     * calls change nothing.
     */
    public final void advance() {
        int frameCount = this.level.getFrameCount(this.values[0], this.values[1]);
        // A frame index at or past the frame count is left alone.
        if(this.values[2] >= frameCount) {
        } else {
            int duration = this.level.getFrameDuration(this.values[0], this.values[1], this.values[2]);
            if(this.values[6] == 0 && this.values[7] == 0) {
                if(this.values[4] >= duration) {
                    this.values[4] = 0;
                    if(this.values[2] < frameCount - 1) {
                        ++this.values[2];
                    } else {
                        this.values[2] = 0;
                        // non-repeating animations stop on their last frame
                        if(this.values[8] == 1) {
                            this.values[2] = (short)(frameCount - 1);
                            this.values[4] = (short)duration;
                            this.values[7] = 1;
                        }
                    }
                } else {
                    ++this.values[4];
                }
            }
        }
    }

    public final void drawAt(GameGraphics g, int x, int y) {
        // A nonzero index 9 suppresses drawing.
        if(this.values[9] == 0) {
            this.level.render(g, x, y, this.slots, this.values[0], this.values[1], this.values[2], this.values[5]);
        }
    }
}
