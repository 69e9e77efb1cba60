/*
 * Keeps a column, row and layer selection into a SpriteSheet plus animation counters in one
 * 12-slot short array, draws the selected frame and steps through the layers one tick per call.
 * The setters cascade: a new column resets the row, a new row resets the layer, and a new layer
 * clears the tick counter, pause, finished and hidden slots and re-arms the stop at the last
 * layer. Callers therefore set column, row and layer in that order, and a pause set before the
 * cascade is cleared by it.
 */
package unnamed;

public final class TileAnimator {
    private SpriteSheet map;

    /**
     * Slots: 0 column, 1 row, 2 layer, 4 tick counter, 5 value passed to drawFrame and the rect
     * getters, 6 paused, 7 finished, 8 stop at last layer, 9 hidden, 10 and 11 draw offset.
     */
    private short[] state;

    private SpriteImage[] frames;

    /**
     * The frame array has one entry per sheet image, so setFrame takes indexes below
     * getImageCount.
     */
    public TileAnimator(SpriteSheet mapping) {
        state = new short[12];
        map = mapping;
        frames = new SpriteImage[map.getImageCount()];
    }

    /**
     * After clear, every method except getMap dereferences the nulled fields.
     */
    public final void clear() {
        state = null;
        frames = null;
        map = null;
    }

    public final SpriteSheet getMap() {
        return map;
    }

    public final void setFrame(int frameIndex, SpriteImage image) {
        frames[frameIndex] = image;
    }

    public final void setCol(int columnIndex) {
        state[0] = (short)columnIndex;
        setRow(0);
    }

    public final int getCol() {
        return state[0];
    }

    public final void setRow(int row) {
        state[1] = (short)row;
        setLayer(0);
    }

    public final int getRow() {
        return state[1];
    }

    public final void setLayer(int layer) {
        state[2] = (short)layer;
        state[7] = state[6] = state[9] = state[4] = 0;
        setReverse(false);
    }

    public final int getLayer() {
        return state[2];
    }

    public final void setSpeed(int speed) {
        state[5] = (short)speed;
    }

    public final int getSpeed() {
        return state[5];
    }

    /**
     * false stores 1, which makes advance stop at the last layer; true stores 0, which loops back
     * to layer 0.
     */
    public final void setReverse(boolean reversed) {
        state[8] = (short)(reversed ? 0 : 1);
    }

    public final void setPaused(boolean paused) {
        state[6] = (short)(paused ? 1 : 0);
    }

    public final int getTile() {
        return map.getLayerIndex(state[0], state[1], state[2]);
    }

    public final int getNextTile() {
        return map.getPartValue(state[0], map.getLayerIndex(state[0], state[1], state[2]));
    }

    public final void setOffset(int l, int t) {
        state[10] = (short)l;
        state[11] = (short)t;
    }

    /**
     * True once advance has stopped on the last layer.
     */
    public final boolean isMoving() {
        if(state[7] == 0)
            return false;
        return true;
    }

    public final short[] getTiles(int col, int row, int layer, int speed) {
        return map.getSpriteRect(state[0], state[1], state[2], 0, 0, 0, 0, state[5]);
    }

     public final short[][] getTileGrid(int startCol, int startRow, int colCount) {
        return map.getFrameRects(state[0], state[1], state[2], startCol, startRow, colCount, state[5]);
    }

    public final void draw(Painter painter) {
        drawAt(painter, state[10], state[11]);
    }

     /**
      * Nothing happens while paused or finished, or when the layer is out of range. Each layer
      * holds for frameCount + 1 calls: with frameCount 2 the counter goes 0, 1, 2 and the next
      * call moves to the next layer.
      */
     public final void advance() {
        int layerCount = map.getPartCount(state[0], state[1]);
        if(state[2] >= layerCount)
            return;
        int frameCount = map.getIndexAt(state[0], state[1], state[2]);
        if(state[6] == 0 && state[7] == 0) {
            if(state[4] >= frameCount) {
                state[4] = 0;
                if(state[2] < layerCount - 1) {
                    state[2]++;
                } else {
                    state[2] = 0;
                    // Without looping, the last layer is kept with its counter full and the
                    // finished flag set, so later calls do nothing until setLayer clears it.
                    if(state[8] == 1) {
                        state[2] = (short)(layerCount - 1);
                        state[4] = (short)frameCount;
                        state[7] = 1;
                    }
                }
            } else {
                state[4]++;
            }
        }
    }

    /**
     * Draws at the given point instead of the stored offset, and only while slot 9 is zero.
     */
    public final void drawAt(Painter painter, int l, int t) {
        if(state[9] == 0)
            map.drawFrame(painter, l, t, frames, state[0], state[1], state[2], state[5]);
    }
}
