/*
 * Draws up to two layered animators, both loaded from monster resource 6, at one position and
 * advances each one per draw. setKey chooses their rows and speeds. clear and release drop both
 * animators, after which draw does nothing.
 */
package unnamed;

final class SpriteStage {
    private TileAnimator primary;
    private TileAnimator secondary;
    private boolean visible = false;

    public SpriteStage(int requestedStyle, boolean visible) {
        this.primary = new TileAnimator(StageManager.loadMonsterResource(6));
        // Neither constructor argument is read; visible is forced to true and feeds every
        // setReverse call.
        this.visible = true;
        // The requested style is ignored; style 4128 is always used.
        int style = 4128;
        setKey(style);
    }

    /**
     * Applies a style: 128 and 512 also give secondary a row, 4128 sets primary only.
     */
    public final void setKey(int style) {
        if (style == '\u0080') {
            if (this.secondary == null) {
                this.secondary = new TileAnimator(StageManager.loadMonsterResource(6));
            }

            this.primary.setRow(5);
            this.secondary.setRow(1);
            this.secondary.setSpeed(2);
            this.secondary.setReverse(this.visible);
        } else if (style == 4128) {
            this.primary.setRow(14);
        } else if (style == 512) {
            if (this.secondary == null) {
                this.secondary = new TileAnimator(StageManager.loadMonsterResource(6));
            }

            this.primary.setRow(7);
            this.secondary.setRow(1);
            this.secondary.setSpeed(0);
            this.secondary.setReverse(this.visible);
        }

        this.primary.setReverse(this.visible);
    }

    public final void draw(Painter g, int x, int y) {
        // secondary is drawn and advanced before primary on each call.
        if (this.secondary != null) {
            this.secondary.drawAt(g, x, y);
            this.secondary.advance();
        }

        if (this.primary != null) {
            this.primary.drawAt(g, x, y);
            this.primary.advance();
        }
    }

    /**
     * setKey must not be called after this, since it dereferences primary unconditionally.
     */
    public final void clear() {
        this.primary = null;
        this.secondary = null;
    }

    public final void release() {
        clear();
    }
}
