/*
 * Reads one placed map object (type, group, variant, a flag and a packed position) from a stream
 * and drives a TileAnimator bound to the shared sprite sheet. draw places it relative to the
 * camera and steps its animation by one tick.
 */
package unnamed;

import java.io.DataInputStream;

public final class MapObject {
    private byte typeId = -1;
    private byte group = -1;
    private byte variant = -1;
    private boolean visible = true;
    private short posX = 0;
    private short posY = 0;
    private TileAnimator animator = null;

    public final void clearAnimator() {
        animator = null;
    }

    public MapObject(SpriteSheet spriteSheet) {
        animator = new TileAnimator(spriteSheet);
        animator.setPaused(true);
    }

    public final void load(DataInputStream in) {
        try {
            typeId = in.readByte();
            group = in.readByte();
            variant = in.readByte();
            visible = in.readBoolean();
            posX = in.readShort();
            posY = in.readShort();
        } catch(Exception e) {}
        // The setters run in this order because each one resets the ones after it, and setLayer
        // also clears the pause set in the constructor.
        animator.setCol(typeId);
        animator.setRow(group);
        animator.setLayer(variant);
        animator.setReverse(visible);
        animator.setOffset(posX & 0x7FFF, posY & 0x7FFF);
        // Bit 15 of each coordinate is a flag: posX (short)0x8010 gives x 16 and flag 2, and both
        // flags are OR-ed into the animator's slot 5, which drawFrame receives.
        int flipX = posX >> 15 != 0 ? 2 : 0;
        int flipY = posY >> 15 != 0 ? 4 : 0;
        animator.setSpeed(flipX | flipY);
    }

    public final void draw(Painter painter, int cameraX, int cameraY) {
        int drawX = (posX & 0x7FFF) - cameraX;
        int drawY = (posY & 0x7FFF) - cameraY;
        animator.drawAt(painter, drawX, drawY);
        animator.advance();
    }
}
