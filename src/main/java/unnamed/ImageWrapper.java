/*
 * Wraps a decoded MIDP Image. load returns null instead of throwing when decoding fails, so
 * callers must check the result before calling getWidth or getHeight.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Decoded image wrapper.
 */
public final class ImageWrapper {

    protected Image image;

    private ImageWrapper() {}

    public static final ImageWrapper load(InputStream is) {
        Image decoded = null;
        ImageWrapper wrapper = null;

        try {
            decoded = Image.createImage(is);
            wrapper = new ImageWrapper();
        } catch (Exception e) {
            return null;
        }

        wrapper.image = decoded;
        return wrapper;
    }

    public final int getWidth() {
        return this.image.getWidth();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }
}
